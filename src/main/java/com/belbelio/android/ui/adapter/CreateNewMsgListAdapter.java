/*
 * Drives a contact picker list where each row can select one or more mobile numbers of a contact
 * for a new message. bindView reads the contact from the cursor, finds a number to show and
 * attaches two click listeners, one on the checkbox and one on the row. A click on a contact with
 * exactly one usable number toggles it directly; any other count opens a dialog whose rows toggle
 * single numbers. The selection lives in static maps shared by every instance, and owners are told
 * of changes through OnAdaperItemClicked. After each change notifyDataSetChanged makes bindView
 * recompute the checkbox states.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.util.image.ContactImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.CheckBoxDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class CreateNewMsgListAdapter extends ContactBaseAdapter {
	private static final String TAG = CreateNewMsgListAdapter.class.getName();
	/**
	 * Selected numbers per contact id; static, so the selection outlives the adapter and is shared
	 * by every instance until clearList() or removeSelectedConatct() runs.
	 */
	private static HashMap<Long, ArrayList<ContactIdentifier>> mSelcetedZKConatct = new HashMap<>();
	/**
	 * Selected numbers, keyed by the getValue() string alone, so the same number under two
	 * contacts shares one entry.
	 */
	private static HashMap<String, ContactIdentifier> mSelectedNumber = new HashMap<String, ContactIdentifier>();
	/**
	 * Per-instance cache of the number bindView found for a contact id; only non-empty values are
	 * stored.
	 */
	private HashMap<Long, String> mMobileNumberCache = new HashMap<Long, String>();
	/**
	 * Static contact id to display name map, filled when a checkbox listener is built and read by
	 * getSelectedParticipants().
	 */
	private static HashMap<Long, String> mNameCache = new HashMap<Long, String>();
	/**
	 * Per-instance cache of getContactIdentifiers() results, keyed by contact id.
	 */
	private HashMap<Long, ArrayList<ContactIdentifier>> mCachedIdentifiers = new HashMap<>();
	
	/**
	 * Owner callbacks, called after the shared selection has been changed for a number.
	 */
	public interface OnAdaperItemClicked {
		void onItemAdded(String name, String number, long contactId);
		void onItemRemoved(String number, long contactId);
	}
	
	private OnAdaperItemClicked mAdaperItemClicked; 
	/**
	 * When true, only Zalteria numbers are offered: isZalteria() in bindView and isSameReseller()
	 * in getContactIdentifiers().
	 */
	private boolean mIsForZalteriaContact = false;
	
	public CreateNewMsgListAdapter(Context context, Cursor cur, boolean autoRequery, OnAdaperItemClicked adaperItemClicked, ContactImageLoader imgLoader, boolean forZalteriaContact) {
		super(context, cur, autoRequery, imgLoader);
		mAdaperItemClicked = adaperItemClicked;
		mIsForZalteriaContact = forZalteriaContact;
	}
	
	/**
	 * Resets all static selection state, which affects every instance; the per-instance number and
	 * identifier caches are left as they are.
	 */
	public static void clearList() {
		mSelcetedZKConatct.clear();
		mSelectedNumber.clear();
		mNameCache.clear();
	}
	
	// Mobile numbers of the contact, cached per contact id
	private ArrayList<ContactIdentifier> getContactIdentifiers(Contact mZkContact) {
		// Keeps non-null identifiers that have a non-empty number and a MOBILE number type. In
		// Zalteria mode they must also be isSameReseller(). An empty result is cached too, and the
		// cache is never refreshed while this adapter lives.
		ArrayList<ContactIdentifier> mIdentifiersToShowInDialog = null;
		if (mCachedIdentifiers.containsKey(mZkContact.getContactId())) {
			mIdentifiersToShowInDialog = mCachedIdentifiers.get(mZkContact.getContactId());
		} else {
			// The cast requires readIdentifiersOfContact to return an ArrayList, or a
			// ClassCastException is thrown.
			ArrayList<ContactIdentifier> mIdentifiers = (ArrayList<ContactIdentifier>) ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mZkContact);
			mIdentifiersToShowInDialog = new ArrayList<>();

			for (int i = 0; i < mIdentifiers.size(); i++) {
				ContactIdentifier id = mIdentifiers.get(i);
				if (id != null) {
					String value = id.getValue();
					
					if (!TextUtils.isEmpty(value)) {

						if (!mIsForZalteriaContact || id.isSameReseller()) {
							// The number type is classified from the string value alone.
							if (InnerAPI.getContactsManager()
									.getPhoneNumberType(value) == CallController.PhoneNumberType.MOBILE) {
								mIdentifiersToShowInDialog.add(id);
							}
						}
					}	
				}

			}
			mCachedIdentifiers.put(mZkContact.getContactId(), mIdentifiersToShowInDialog);
		}
		return mIdentifiersToShowInDialog;
	}
	
	/**
	 * Builds a cancelable, untitled dialog whose list is bound to the row's checkbox, so a tapped
	 * number can update that checkbox and then dismiss the dialog.
	 */
	private void showDialog(final ArrayList<ContactIdentifier> mIdentifiersToShowInDialog, Contact mZkContact, final CheckBox mCheckBox) {
		LayoutInflater layoutInflater = null;
		final Dialog dialog;
		dialog = new Dialog(mContext);
		layoutInflater = LayoutInflater.from(mContext);
		View listLayout = layoutInflater.inflate(
				R.layout.multi_number_contact_selection_list_row, null);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(listLayout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
        ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
        DialogListAdapter dialogListAdapter = new DialogListAdapter(
                dialog, mIdentifiersToShowInDialog, mZkContact, mCheckBox);
                	listView.setAdapter(dialogListAdapter);
		dialog.show();
	}
	
	/**
	 * Both listeners hold the same contact and number. The row listener reads the checkbox before
	 * any toggle, while the checkbox listener reads it after its own toggle.
	 */
	private void updateCheckBox(CheckBox mCheckBox, Contact contact, String mobileNumber, View mView) {
		mCheckBox.setClickable(true);
		mCheckBox.setOnClickListener(new OnCheckBoxCheckListener(mCheckBox, contact, mobileNumber));
		mView.setOnClickListener(new ViewClickListener (mCheckBox, contact, mobileNumber));
	}
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		Contact zkContact = null;
		
		zkContact = ZalteriaSDK.getContactsManager()
                .readContactFromCursor(cursor);
		
		// A contact that cannot be read ends the bind before any of the row's views are touched.
		if (zkContact == null) {
			return;
		}
		final ZalteriaTextView contactNameTxt =   (ZalteriaTextView) convertView.findViewById(R.id.contact_name);
    	final BezelImageView contactImage =  (BezelImageView) convertView.findViewById(R.id.contactImage);
    	final CheckBox mCheckBox = (CheckBox) convertView.findViewById(R.id.select_contact);
    	mCheckBox.setButtonDrawable(new CheckBoxDrawable(mContext).getStateDrawable());
    	View mView = convertView.findViewById(R.id.dim_view);
    	
    	// The dim overlay is hidden on every bind, so recycled rows never show it.
    	mView.setVisibility(View.GONE);

    	loadImage(zkContact, contactImage, cursor.getPosition());
    	
    	// The check state comes only from the static selection, so it stays correct when a row is
    	// recycled or rebound.
    	if (mSelcetedZKConatct.containsKey(zkContact.getContactId())) {
    		mCheckBox.setChecked(true);
    	}else {
    		mCheckBox.setChecked(false);
    	}
    	
    	// A missing or empty cached value means the identifiers are read again on this bind.
    	String mobileNumber = mMobileNumberCache.get(zkContact.getContactId());
    	
    	if (TextUtils.isEmpty(mobileNumber)) {
    		List<ContactIdentifier> mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(zkContact);
        	if (mIdentifiers != null && mIdentifiers.size() > 0) {
        		String value = null;
        		// Picks the first non-null identifier; in Zalteria mode, the first isZalteria() one.
        		// This filter differs from getContactIdentifiers(), which uses isSameReseller()
        		// and MOBILE.
        		for (int i = 0; i < mIdentifiers.size(); i++) {
        			ContactIdentifier id = mIdentifiers.get(i);
        			if (id != null) {
        				if (!mIsForZalteriaContact) {
        					value = id.getValue();
        					break;
        				} else if (id.isZalteria()) {
        					value = id.getValue();
        					break;
        				}
        			}
        		}
        		// With no usable number, neither the checkbox nor the row is made clickable for
        		// this contact.
        		if (TextUtils.isEmpty(value)) {
    				mCheckBox.setClickable(false);
    				convertView.setClickable(false);
    			} else {
    				mobileNumber = value;
    				mMobileNumberCache.put(zkContact.getContactId(), mobileNumber);
    				updateCheckBox(mCheckBox, zkContact, mobileNumber, convertView);
    			}
        	} else {
        		mCheckBox.setClickable(false);
        		convertView.setClickable(false);
        	}
    	} else {
    		// A cached number skips the identifier read but still rebinds the listeners to this
    		// row's views.
    		updateCheckBox(mCheckBox, zkContact, mobileNumber, convertView);
    	}
    	
    	// The name is set last and is reached only when the contact was read.
    	contactNameTxt.setText(zkContact.getDisplayName());
	}
		
	/**
	 * Handles taps on the checkbox itself. One usable number toggles the selection directly, and
	 * any other count, including none, opens the number dialog.
	 */
	public class OnCheckBoxCheckListener implements View.OnClickListener {
		CheckBox mCheckBox;
		Contact mZkContact;
		String mMobileNumber;
		
		OnCheckBoxCheckListener(CheckBox checkBox, Contact contact, String mobileNumber) {
			mCheckBox = checkBox;
			mZkContact = contact;
			mMobileNumber = mobileNumber;
			// getSelectedParticipants() takes names only from this cache, which is shared by
			// every instance like the selection.
			if (!mNameCache.containsKey(mZkContact.getContactId())) {
				mNameCache.put(mZkContact.getContactId(), mZkContact.getDisplayName());
			}
		}

		@Override
		public void onClick(View v) {
			ArrayList<ContactIdentifier> mIdentifiersToShowInDialog;
			mIdentifiersToShowInDialog = getContactIdentifiers(mZkContact);
			
			// v is the checkbox, and CompoundButton toggles before onClick runs, so isChecked
			// is the state after this click.
			boolean isChecked = ((CheckBox) v).isChecked();
			 if (isChecked) {
				 // Example: a contact with one mobile number gets that one-element list stored as
				 // its selection, its value recorded in mSelectedNumber, and onItemAdded called
				 // with that number.
				 if (mIdentifiersToShowInDialog.size() == 1) {
					mSelcetedZKConatct.put(mZkContact.getContactId(), mIdentifiersToShowInDialog);
					// The checkbox value set here is replaced after notifyDataSetChanged, when
					// bindView sets it from mSelcetedZKConatct.
					mCheckBox.setChecked(false);
					mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(),mIdentifiersToShowInDialog.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.put(mIdentifiersToShowInDialog.get(0).getValue(), mIdentifiersToShowInDialog.get(0));
				} else {
					showDialog(mIdentifiersToShowInDialog, mZkContact, mCheckBox);
				}
			} else {
				 // Unchecking with one number removes both the contact entry and its number, then
				 // reports the removal.
				 if (mIdentifiersToShowInDialog.size() == 1) {
					mSelcetedZKConatct.remove(mZkContact.getContactId());
					mCheckBox.setChecked(true);
					mAdaperItemClicked.onItemRemoved(mIdentifiersToShowInDialog.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.remove(mIdentifiersToShowInDialog.get(0).getValue());
				} else {
					showDialog(mIdentifiersToShowInDialog, mZkContact, mCheckBox);
				}
			 }
			 // Rebinding is what makes the visible checkboxes match the updated selection.
			 CreateNewMsgListAdapter.this.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Counts selected contacts, not numbers. A contact with two chosen numbers adds one to this
	 * count.
	 */
	public int getSelctedNoOfParticipants() {
		return mSelcetedZKConatct.size();
	}
	
	/**
	 * Builds one Participant per selected identifier. Example: contact 7 with two chosen numbers
	 * gives two participants, both with id 7 and the name cached for 7. A contact whose checkbox
	 * listener was never built has no cached name, so its display name is null.
	 */
	public ArrayList<Participant> getSelectedParticipants() {
		ArrayList<Participant> participants = new ArrayList<Participant>();
		Set<Entry<Long, ArrayList<ContactIdentifier>>> mEntrySet = mSelcetedZKConatct.entrySet();
		for (Entry<Long, ArrayList<ContactIdentifier>> entry : mEntrySet) {
			long contactId = entry.getKey();
			if (entry.getValue() == null) {
				continue;
			}
			ArrayList<ContactIdentifier> mIdentifiersSelected = entry.getValue();
			if (mIdentifiersSelected == null) {
				continue;
			} 
			for (int i = 0; i < mIdentifiersSelected.size(); i++) {
				ContactIdentifier id = mIdentifiersSelected.get(i);
				if (id != null) {
					Participant p = new Participant();
					p.setContactId(contactId);
					p.setDisplayName(mNameCache.get(contactId));
					p.setMobileNumber(id.getValue());
					participants.add(p);
				}
			}
		}
		return participants;
	}
		
	/**
	 * Handles taps on the whole row. The checkbox has not toggled yet, so the test is the reverse
	 * of the one in OnCheckBoxCheckListener: unchecked means the contact is being added.
	 */
	public class ViewClickListener implements View.OnClickListener {
		CheckBox mCheckBox;
		Contact mZkContact;
		String mMobileNumber;
		
		ViewClickListener(CheckBox checkBox, Contact contact, String mobileNumber) {
			mCheckBox = checkBox;
			mZkContact = contact;
			mMobileNumber = mobileNumber;
		}

		@Override
		public void onClick(View v) {
			ArrayList<ContactIdentifier> mIdentifiersToShowInDialog;
			mIdentifiersToShowInDialog = getContactIdentifiers(mZkContact);
			
			boolean isChecked = mCheckBox.isChecked();
			 if (!isChecked) {
				 if (mIdentifiersToShowInDialog.size() == 1) {
					mSelcetedZKConatct.put(mZkContact.getContactId(), mIdentifiersToShowInDialog);
					// As in the checkbox listener, bindView later sets the final check state from
					// the selection.
					mCheckBox.setChecked(false);
					mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(),mIdentifiersToShowInDialog.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.put(mIdentifiersToShowInDialog.get(0).getValue(), mIdentifiersToShowInDialog.get(0));
				} else {
					showDialog(mIdentifiersToShowInDialog, mZkContact, mCheckBox);
				}
			} else {
				 if (mIdentifiersToShowInDialog.size() == 1) {
					mSelcetedZKConatct.remove(mZkContact.getContactId());
					mCheckBox.setChecked(true);
					mAdaperItemClicked.onItemRemoved(mIdentifiersToShowInDialog.get(0).getValue(), mZkContact.getContactId());
					mSelectedNumber.remove(mIdentifiersToShowInDialog.get(0).getValue());
				} else {
					showDialog(mIdentifiersToShowInDialog, mZkContact, mCheckBox);
				}
			 }
			 CreateNewMsgListAdapter.this.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Lists a contact's candidate numbers inside the picker dialog. Each row shows whether its
	 * number is already selected and toggles it when tapped.
	 */
	private class DialogListAdapter extends BaseAdapter {
		private Dialog mDialog;
		ArrayList<ContactIdentifier> mIdentifiers;
		private Contact mZKContact;
	    private CheckBox mCheckBox;

	    public DialogListAdapter(Dialog dialog,ArrayList<ContactIdentifier> participants, Contact mContact, CheckBox checkBox) {
			this.mIdentifiers = participants;
			mZKContact = mContact;
			mCheckBox = checkBox;
			mDialog = dialog;
		}

		@Override
		public int getCount() {
			return mIdentifiers.size();
		}

		@Override
		public Object getItem(int position) {
			return mIdentifiers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A new row is inflated for every position, and the recycled view is ignored. Dialog
			// lists are short.
			view = LayoutInflater.from(CreateNewMsgListAdapter.this.mContext).inflate(
					R.layout.number_selection_row, null);

			ContactIdentifier id = mIdentifiers.get(position);
			
			TextView tv = (TextView) view.findViewById(R.id.profile_name);
			ImageView selectionTag = (ImageView) view
					.findViewById(R.id.selected_item);
			
			
			tv.setText(id.getValue());

				// The tag is shown when the number is selected under any contact, because
				// mSelectedNumber is keyed by the number's value.
				if (mSelectedNumber.containsKey(id.getValue())) {
					selectionTag.setVisibility(View.VISIBLE);
				} else {
					selectionTag.setVisibility(View.GONE);
				}

			view.setOnClickListener(new RowClickListener(id, mZKContact));

			return view;
		}

		/**
		 * Toggles one number: it removes the number if it is already selected anywhere, and
		 * otherwise adds it to this dialog's contact.
		 */
		class RowClickListener implements View.OnClickListener {
			ContactIdentifier mIdentifier;
			Contact mContact;

			public RowClickListener(ContactIdentifier id, Contact contact) {
				mIdentifier = id;
				mContact = contact;
			}

			@Override
			public void onClick(View v) {
				String key = mIdentifier.getValue();

				// Identifiers without a value are ignored, since the value is the mSelectedNumber
				// key.
				if (TextUtils.isEmpty(key)) {
					return;
				}

				if (mSelectedNumber.containsKey(key)) {
					// The number may have been chosen under another contact that shares it; it is
					// removed from that contact's selection.
					ContactIdentifier picked = mSelectedNumber.remove(key);
					// The owner is found from the stored identifier's contact id, which may differ
					// from this dialog's contact.
					ArrayList<ContactIdentifier> idArray = mSelcetedZKConatct
							.get(picked.getContactId());

					if (idArray != null) {
						for (int i = 0; i < idArray.size(); i++) {
							ContactIdentifier c = idArray.get(i);
							// Matching is by identifier id, not by value, so only that contact's
							// own entry for the number is removed.
							if (c.getIdentifierId() == picked
									.getIdentifierId()) {
								idArray.remove(i);
							}
						}

						// When a contact's last number is removed, its entry is dropped so that
						// bindView no longer shows it as checked.
						if (idArray.size() == 0) {
							mSelcetedZKConatct
									.remove(picked.getContactId());
							
							mCheckBox.setChecked(true);
						} else {
							mSelcetedZKConatct.put(picked.getContactId(), idArray);
							mCheckBox.setChecked(false);
						}
					} else {
						mCheckBox.setChecked(true);
					}

					// The removal is reported for the contact that owned the number.
					mAdaperItemClicked.onItemRemoved(key,
							picked.getContactId());
				} else {

					// Adding appends to this contact's existing list, or starts a new list on its
					// first number. Example: picking a second number leaves the contact with a
					// two-element list.
					ArrayList<ContactIdentifier> idArray = mSelcetedZKConatct
							.get(mZKContact.getContactId());

					if (idArray == null) {
						idArray = new ArrayList<ContactIdentifier>();
					}
					
					idArray.add(mIdentifier);
					
					mSelectedNumber.put(key, mIdentifier);
					
					mSelcetedZKConatct.put(mZKContact.getContactId(), idArray);
					mCheckBox.setChecked(false);
					
					mAdaperItemClicked.onItemAdded(
							mZKContact.getDisplayName(), key,
							mZKContact.getContactId());
				}

				// The outer list is rebound so checkboxes follow the new selection, and then the
				// dialog closes after a single pick.
				CreateNewMsgListAdapter.this.notifyDataSetChanged();
				if (mDialog != null) {
					mDialog.dismiss();
				} else {
					notifyDataSetChanged();
				}
			}

		}
	}


	/**
	 * Each new row is inflated without a parent; bindView fills it in later.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.msg_select_contact_row, null);
		return v;
	}

	/**
	 * The contact and its numbers are cleared from the selection, and the item callback is not
	 * invoked.
	 */
	public void removeSelectedConatct(long contactId) {
		// The contact's numbers are also removed from mSelectedNumber, so dialog tags and later
		// toggles no longer see them; the name cache keeps its entry.
		ArrayList<ContactIdentifier> removed = mSelcetedZKConatct.remove((Long)contactId);
		if (removed != null) {
			for (ContactIdentifier id : removed) {
				if (id != null) {
					mSelectedNumber.remove(id.getValue());
				}
			}
		}
		// Rebinding clears the checkbox of the removed contact.
		notifyDataSetChanged();
	}
	
	
}
