/*
 * Backs a cursor-driven contact list in which the user picks phone numbers, either by ticking a
 * row or by choosing among several mobile numbers in a dialog. bindView reads each Contact from
 * the cursor and finds a usable number. It then either wires click listeners or locks the row when
 * the contact is already a participant. The row, checkbox and dialog-row click paths share two
 * selection maps: contact id to picked identifiers, and number string to identifier. Each add or
 * remove is reported to the OnAdaperItemClicked callback and then refreshes the list, so bindView
 * redraws ticks from the map. Callers can read or replace both selection maps and the set of
 * already-added participants.
 */
package com.belbelio.android.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.belbelio.android.util.DialogUtils;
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
import java.util.Map;

public class MsgContactSelectionAdapter extends ContactBaseAdapter {

  private OnAdaperItemClicked mAdaperItemClicked;
  private boolean mIsForCreateSMS;
  /**
   * Number shown per contact id. Only non-empty numbers are stored, so a contact without one is
   * looked up again on every bind.
   */
  private HashMap<Long, String> mMobileNumberCache = new HashMap<Long, String>();
  /**
   * Display names per contact id, filled when a checkbox listener is built.
   * getSelectedParticipants reads names from here.
   */
  private HashMap<Long, String> mNameCache = new HashMap<Long, String>();
  private static final String TAG  = MsgContactSelectionAdapter.class.getName();
  /**
   * Filtered identifier lists per contact id from getContactIdentifiers. An empty list is cached
   * too, so the SDK is read once per contact.
   */
  private HashMap<Long, ArrayList<ContactIdentifier>> mCachedIdentifiers = new HashMap<Long, ArrayList<ContactIdentifier>>();
  /**
   * Selection state: contact id to the identifiers picked for it. Its key set decides each row's
   * tick, and its size is the selected count.
   */
  private HashMap<Long, ArrayList<ContactIdentifier>> mSelcetedZKConatct = new HashMap<Long, ArrayList<ContactIdentifier>>();
  /**
   * Picked numbers keyed by the number string across all contacts, so a number shared by two
   * contacts has a single entry. The dialog uses it to mark picked rows.
   */
  private HashMap<String, ContactIdentifier> mSelectedNumber = new HashMap<String, ContactIdentifier>();
  /**
   * Participants already in the conversation, keyed by the contact id as a string (contact 42 is
   * "42"). Such rows are shown dimmed and locked.
   */
  private HashMap<String, Participant> mAddedParticipantMap = new HashMap<String, Participant>();
  
  /**
   * isForSms limits usable numbers to identifiers for which isSameReseller() is true.
   */
  public MsgContactSelectionAdapter(Context context, Cursor c, boolean autoQuery, OnAdaperItemClicked adapterItemClick, ContactImageLoader imageLoader, boolean isForSms){
    super(context, c, autoQuery, imageLoader);
    mAdaperItemClicked = adapterItemClick;
    mIsForCreateSMS = isForSms;
  }

  /**
   * Counts contacts, not numbers: one contact with two picked numbers adds one.
   */
  public int getSelctedNoOfParticipants() {
    return mSelcetedZKConatct.size();
  }
  
  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    
    final Contact zkContact = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
    if (zkContact == null) {
      return;
    }
    ZalteriaTextView tvContactName = (ZalteriaTextView) view.findViewById(R.id.contact_name);
    BezelImageView ivContactImage = (BezelImageView) view.findViewById(R.id.contactImage);
    CheckBox cbSelectContact = (CheckBox) view.findViewById(R.id.select_contact);
    
    cbSelectContact.setButtonDrawable(new CheckBoxDrawable(mContext).getStateDrawable());
    final View dimView_wrong = view.findViewById(R.id.dim_view);
    loadImage(zkContact, ivContactImage, cursor.getPosition());
    // The tick comes only from the selection map. After a listener calls notifyDataSetChanged, the
    // rebind overwrites any setChecked the listener made.
    if (mSelcetedZKConatct.containsKey(zkContact.getContactId())) {
      cbSelectContact.setChecked(true);
    } else {
      cbSelectContact.setChecked(false);
    }
    long contactId = zkContact.getContactId();
    String number = mMobileNumberCache.get(contactId);
    // On a cache miss the first non-null identifier wins. Its value may still be empty, which the
    // check below catches.
    if (TextUtils.isEmpty(number)) {
      List<ContactIdentifier> identifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(zkContact);
      number = null;
      if (identifiers != null && identifiers.size() > 0) {
        // first usable number; for SMS only numbers of the same reseller count
        for (int i = 0; i < identifiers.size(); i++) {
          ContactIdentifier identifier = identifiers.get(i);
          if (identifier != null && (!mIsForCreateSMS || identifier.isSameReseller())) {
            number = identifier.getValue();
            break;
          }
        }
        if (TextUtils.isEmpty(number)) {
          // A contact with no usable number cannot be ticked, nor its row tapped.
          cbSelectContact.setClickable(false);
          view.setClickable(false);
        } else {
          mMobileNumberCache.put(contactId, number);
          updateCheckBox(cbSelectContact, zkContact, number, dimView_wrong, view);
        }
      } else {
        cbSelectContact.setClickable(false);
        view.setClickable(false);
      }
    } else {
      // With a cached number the listeners are still rebuilt, because CursorAdapter rebinds
      // recycled row views to other contacts.
      updateCheckBox(cbSelectContact, zkContact, number, dimView_wrong, view);
    }
    tvContactName.setText(zkContact.getDisplayName());
  }

  
  /**
   * Rows whose contact is already a participant are ticked, made unclickable and covered by the
   * dim view. All other rows get fresh row and checkbox listeners carrying this contact and
   * number, and the dim view is hidden in case a recycled row had shown it.
   */
  private void updateCheckBox(CheckBox cbSelectContact, Contact zkContact, String number
      , View dimView_wrong, View view) {
    if (!mAddedParticipantMap.containsKey(""+zkContact.getContactId())) {
      cbSelectContact.setClickable(true);
      cbSelectContact.setOnClickListener(new OnCheckBoxCheckListener(cbSelectContact, zkContact, number));
      view.setOnClickListener(new ViewClickListener(cbSelectContact, zkContact, number));
      dimView_wrong.setVisibility(View.GONE);
    } else {
      cbSelectContact.setChecked(true);
      cbSelectContact.setClickable(false);
      view.setClickable(false);
      dimView_wrong.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return LayoutInflater.from(context).inflate(R.layout.msg_select_contact_row, null);
  }
  
  /**
   * Returns the live map, not a copy, so callers that edit it change what the adapter shows.
   */
  public HashMap<Long, ArrayList<ContactIdentifier>> getSelectedZKContact() {
    return mSelcetedZKConatct;
  }
  
  /**
   * onItemAdded receives the display name, the number and the contact id; onItemRemoved receives
   * the number and the contact id.
   */
  public interface OnAdaperItemClicked{
    void onItemAdded(String name, String mobileNumber, long contactId);
    void onItemRemoved(String mobileNumber, long contactId);
  }
  
  /**
   * Builds one Participant per non-null picked identifier, so a contact with two picked numbers
   * yields two entries. Both share its id and its name from mNameCache, which is null if no
   * checkbox listener was ever built for that contact.
   */
  public ArrayList<Participant> getSelectedParticipants() {
    ArrayList<Participant> participants = new ArrayList<Participant>();
    for (Map.Entry<Long, ArrayList<ContactIdentifier>> iterator : mSelcetedZKConatct.entrySet()) {
      long contactId = iterator.getKey();
      if (iterator.getValue() == null) {
        continue;
      }
      ArrayList<ContactIdentifier> assoicatedIdentifer = iterator.getValue();
      if (assoicatedIdentifer == null) {
        continue;
      }
      for(int i = 0; i < assoicatedIdentifer.size(); i++) {
        ContactIdentifier identifier = assoicatedIdentifer.get(i);
        if (identifier == null) {
          continue;
        }
        Participant participant = new Participant();
        participant.setContactId(contactId);
        participant.setDisplayName(mNameCache.get(contactId));
        participant.setMobileNumber(identifier.getValue());
        participants.add(participant);
        
      }
      
    }
    
    return participants;
    
  }
  
  /**
   * Lists one contact's candidate numbers in the pick dialog. Each row shows a marker when its
   * number is already in mSelectedNumber, and tapping a row toggles that number.
   */
  private class DialogListAdapter extends BaseAdapter {
    
    ArrayList<ContactIdentifier> mIdentifiers;
    private Contact mZKContact;
    private CheckBox mCheckBox;
    private Dialog mDialog;
    
    public DialogListAdapter(Dialog dialog, ArrayList<ContactIdentifier> participants, Contact contact
        , CheckBox checkBox) {
      mIdentifiers = participants;
      mZKContact = contact;
      mCheckBox = checkBox;
      mDialog = dialog;
    }
    
    @Override
    public int getCount() { return mIdentifiers.size();}

    @Override
    public Object getItem(int position) { return mIdentifiers.get(position); }

    @Override
    public long getItemId(int position) { return position;}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // A fresh row is inflated on every call; convertView is not reused.
      convertView = LayoutInflater.from(mContext).inflate(R.layout.number_selection_row, null);
      ContactIdentifier identifier = mIdentifiers.get(position);
      TextView tvName = (TextView) convertView.findViewById(R.id.profile_name);
      ImageView ivSelectedItem = (ImageView) convertView.findViewById(R.id.selected_item);
      tvName.setText(identifier.getValue());
      if (mSelectedNumber.containsKey(identifier.getValue())) {
        ivSelectedItem.setVisibility(View.VISIBLE);
      } else {
        ivSelectedItem.setVisibility(View.GONE);
      }
      convertView.setOnClickListener(new RowClickListener(identifier, mZKContact));
      return convertView;
    }
    
    class RowClickListener implements View.OnClickListener {

      ContactIdentifier mIdentifier;
      Contact mContact;
      /**
       * Holds the identifier of one dialog row and the contact the dialog was opened for.
       */
      public RowClickListener(ContactIdentifier identifier, Contact contact) {
        mIdentifier = identifier;
        mContact = contact;
      }
      
      @Override
      public void onClick(View v) {
        // toggle this number's selection for the contact
        String number = mIdentifier.getValue();
        if (TextUtils.isEmpty(number)) {
          return ;
        }
        
        if (mSelectedNumber.containsKey(number)) {
          // The number may have been picked under another contact that shares it; it is unpicked
          // there.
          ContactIdentifier picked = mSelectedNumber.remove(number);
          //handle for checkBox also
          ArrayList<ContactIdentifier> selectedIdentifiers = mSelcetedZKConatct.get(picked.getContactId());
          // Walks the holding contact's list and drops entries whose identifier id matches the
          // picked one. When the list empties, the contact leaves the selection map, so its row
          // shows unticked on rebind.
          if (selectedIdentifiers != null) {
            for (int i = 0; i < selectedIdentifiers.size(); i++) {
              if (selectedIdentifiers.get(i).getIdentifierId() == picked.getIdentifierId()) {
                selectedIdentifiers.remove(i);
              }
            }
            if (selectedIdentifiers.size() == 0) {
              mSelcetedZKConatct.remove(picked.getContactId());
              mCheckBox.setChecked(true);
            } else {
              mSelcetedZKConatct.put(picked.getContactId(), selectedIdentifiers);
              mCheckBox.setChecked(false);
            }
          } else {
            mCheckBox.setChecked(true);
          }
          // The removal is reported under the contact that held the number, which may differ from
          // the dialog's contact.
          mAdaperItemClicked.onItemRemoved(number, picked.getContactId());
        } else {
          // Adding appends to this contact's existing list, or starts a new one, and records the
          // number in both maps before reporting it.
          ArrayList<ContactIdentifier> selectedIdentifiers = mSelcetedZKConatct.get(mZKContact.getContactId());
          if (selectedIdentifiers == null) {
            selectedIdentifiers = new ArrayList<ContactIdentifier>();
          }
          selectedIdentifiers.add(mIdentifier);
          mSelectedNumber.put(number, mIdentifier);
          mSelcetedZKConatct.put(mZKContact.getContactId(), selectedIdentifiers);
          
          mCheckBox.setChecked(false);
          mAdaperItemClicked.onItemAdded(mZKContact.getDisplayName(), number, mZKContact.getContactId());
        }
        
        // Refreshes the contact list so ticks follow the maps. showDialog always passes a dialog,
        // so it closes after each tap and one tap picks or unpicks one number; the else branch
        // would only refresh the dialog's own list.
        MsgContactSelectionAdapter.this.notifyDataSetChanged();
        if (mDialog != null) {
          mDialog.dismiss();
        } else {
          notifyDataSetChanged();
        }
      }
    }
    
  }
  
  /**
   * Returns this contact's numbers that are non-empty and mobile by the SDK's number type, and in
   * SMS mode also same reseller; results are cached per contact id. This filter is stricter than
   * the one in bindView, so a row that displays a number can still yield an empty list here, which
   * showDialog answers with an alert.
   */
  private ArrayList<ContactIdentifier> getContactIdentifiers(Contact zkContact) {
    ArrayList<ContactIdentifier> contactIdentifiers;
    if (!mCachedIdentifiers.containsKey(zkContact.getContactId())) {
      // The cast and the loop below rely on the SDK returning a non-null ArrayList for this
      // contact.
      ArrayList<ContactIdentifier> identifiers = (ArrayList<ContactIdentifier>) ZalteriaSDK.getContactsManager().readIdentifiersOfContact(zkContact);
      contactIdentifiers = new ArrayList<ContactIdentifier>();
      for (int i = 0; i < identifiers.size(); i++) {
        ContactIdentifier identifier = identifiers.get(i);
        if (identifier != null) {
          String number = identifier.getValue();
          if (!TextUtils.isEmpty(number) && (!mIsForCreateSMS || identifier.isSameReseller())
              && InnerAPI.getContactsManager().getPhoneNumberType(number) ==
                  CallController.PhoneNumberType.MOBILE) {
            contactIdentifiers.add(identifier);
          }
        }
      }
      mCachedIdentifiers.put(zkContact.getContactId(), contactIdentifiers);
    } else {
      contactIdentifiers = mCachedIdentifiers.get(zkContact.getContactId());
    }
    return contactIdentifiers;
  }
  
  /**
   * Handles taps on the row body. A row tap does not toggle the checkbox, so isChecked() here is
   * the state before the tap: unticked means add.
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
      final ArrayList<ContactIdentifier> contactIdentifiers = getContactIdentifiers(mZkContact);
      // With exactly one number it is selected or deselected directly. Zero or several numbers
      // open the dialog, which shows an alert on zero.
      if (!mCheckBox.isChecked()) {
        if (contactIdentifiers.size() == 1) {
          // The cached list itself is stored as the selection, so the selection map and
          // mCachedIdentifiers hold the same list object for this contact.
          mSelcetedZKConatct.put(mZkContact.getContactId(), contactIdentifiers);
          mCheckBox.setChecked(false);
          mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(), contactIdentifiers.get(0).getValue(), mZkContact.getContactId());
          mSelectedNumber.put(contactIdentifiers.get(0).getValue(), contactIdentifiers.get(0));
        } else {
          showDialog(contactIdentifiers, mZkContact, mCheckBox);
        }
      } else {
        if (contactIdentifiers.size() == 1) {
          mSelcetedZKConatct.remove(mZkContact.getContactId());
          mCheckBox.setChecked(true);
          mAdaperItemClicked.onItemRemoved(contactIdentifiers.get(0).getValue(), mZkContact.getContactId());
          mSelectedNumber.remove(contactIdentifiers.get(0).getValue());
        } else {
          showDialog(contactIdentifiers, mZkContact, mCheckBox);
        }
      }
      notifyDataSetChanged();
    }
  }
  
  /**
   * Handles taps on the checkbox itself. A CheckBox toggles before its click listener runs, so
   * isChecked() on v is the new state: checked means add. Building the listener also records the
   * contact's display name for getSelectedParticipants.
   */
  public class OnCheckBoxCheckListener implements View.OnClickListener {

    CheckBox mCheckBox;
    Contact mZkContact;
    String mMobileNumber;
    OnCheckBoxCheckListener(CheckBox checkBox, Contact contact, String mobileNumber) {
      mCheckBox = checkBox;
      mZkContact = contact;
      mMobileNumber = mobileNumber;
      if (!mNameCache.containsKey(mZkContact.getContactId())) {
        mNameCache.put(mZkContact.getContactId(), mZkContact.getDisplayName());
      }
    }
    @Override
    public void onClick(View v) {
      final ArrayList<ContactIdentifier> contactIdentifiers = getContactIdentifiers(mZkContact);
      CheckBox checkBox = (CheckBox) v;
      if (checkBox.isChecked()) {
        if (contactIdentifiers.size() == 1) {
          mSelcetedZKConatct.put(mZkContact.getContactId(), contactIdentifiers);
          mCheckBox.setChecked(false);
          mAdaperItemClicked.onItemAdded(mZkContact.getDisplayName(), contactIdentifiers.get(0).getValue(), mZkContact.getContactId());
          mSelectedNumber.put(contactIdentifiers.get(0).getValue(), contactIdentifiers.get(0));
        } else {
          showDialog(contactIdentifiers, mZkContact, mCheckBox);
        }
      } else {
        if (contactIdentifiers.size() == 1) {
          mSelcetedZKConatct.remove(mZkContact.getContactId());
          mCheckBox.setChecked(true);
          mAdaperItemClicked.onItemRemoved(contactIdentifiers.get(0).getValue(), mZkContact.getContactId());
          mSelectedNumber.remove(contactIdentifiers.get(0).getValue());
        } else {
          showDialog(contactIdentifiers, mZkContact, mCheckBox);
        }
      }
      notifyDataSetChanged();
    }
    
  }
  
  /**
   * Drops a contact from the selection and frees each of its numbers in mSelectedNumber. An
   * unknown id only triggers the refresh, and no callback is made here.
   */
  public void removeSelectedConatct(long contactId) {
    ArrayList<ContactIdentifier> removed = mSelcetedZKConatct.remove(contactId);
    if (removed != null) {
      for (ContactIdentifier id : removed) {
        if (id != null) {
          mSelectedNumber.remove(id.getValue());
        }
      }
    }
    notifyDataSetChanged();
  }
  
  /**
   * Opens a titleless, cancelable dialog that lists the given identifiers through
   * DialogListAdapter. An empty list shows an alert instead and leaves the selection unchanged.
   */
  private void showDialog(final ArrayList<ContactIdentifier> participants, final Contact contact
      , final CheckBox checkBox) {
    if ( participants.size() == 0 || participants.isEmpty()) {
      DialogUtils.createMessageDialog(mContext, R.string.ALERT_couldnt_create_conversation);
      return;
    }
    final Dialog dialog = new Dialog(mContext);
    
    View dialog_view = LayoutInflater.from(mContext).inflate(
        R.layout.multi_number_contact_selection_list_row, null);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(dialog_view);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      
      @Override
      public void onCancel(DialogInterface dialogInterface) {
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      
      @Override
      public void onDismiss(DialogInterface dialogInterface) {
      }
    });
    ListView listView = (ListView) dialog.findViewById(R.id.dialoglist);
    DialogListAdapter adapter = new DialogListAdapter(dialog, participants, contact, checkBox);
    listView.setAdapter(adapter);
    dialog.show();
  }

  /**
   * Replaces the map reference, so the caller's map is used and edited directly. mSelectedNumber
   * is left as it was and no refresh happens, so the two maps agree only if the caller also sets
   * mSelectedNumber to match.
   */
  public void setSelectedZKContact(HashMap<Long, ArrayList<ContactIdentifier>> selectedZKConatct) {
    mSelcetedZKConatct = selectedZKConatct;
  }

  /**
   * Returns the live map, not a copy.
   */
  public HashMap<String, ContactIdentifier> getSelectedNumber() {
    return mSelectedNumber;
  }

  public void setSelectedNumber(HashMap<String, ContactIdentifier> selectedNumber) {
    mSelectedNumber = selectedNumber;
  }
  
  /**
   * A null map is replaced by an empty one so updateCheckBox can call containsKey on it. The
   * refresh redraws rows with the new locks.
   */
  public void setAddedParticipants(HashMap<String, Participant> participantMap) {
    mAddedParticipantMap = participantMap;
    if (participantMap == null) {
      mAddedParticipantMap = new HashMap<String, Participant>();
    }
    notifyDataSetChanged();
  }

}
