/*
 * Dialog that adds one of a contact's identifiers to a contact list, or removes it from one.
 * onAttach loads the contact from the id in the arguments. onCreateView goes straight to the list
 * step when there is exactly one identifier; otherwise it shows a number-choice step, headed by a
 * free-call row when any identifier has isZalteria set. Choosing a number sets
 * mSelectedIdentifierId, mSelectedNumber and mSelectedZalteria, which the list rows and the Enter
 * key then use; mDynamicLayout is cleared and refilled at each step. Detaching notifies the host
 * activity through OnListUpdateListener.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;

import java.util.ArrayList;
import java.util.List;

public  class AddToListDialogFragment extends BaseDialogFragment
{	
	private Contact mZkContact;
	/**
	 * Argument key holding the contact id; getFragment writes it and onAttach reads it.
	 */
	private static final String BUNDLE_CONTACT_ID = "contact_id"; 
	/**
	 * Container whose children are replaced at each step: first the number rows, then the list
	 * rows plus a footer.
	 */
	private LinearLayout mDynamicLayout;
	private List<ContactIdentifier> mIdentifiers;
	private ArrayList<ZKContactGroup> mGroupList;
	/**
	 * True when any identifier has isZalteria set; it adds the free-call header above the number
	 * rows.
	 */
	private boolean mHasZalteriaUser;
	/**
	 * Identifier chosen in the number step, or the only one; together with mSelectedNumber,
	 * mSelectedName and mSelectedZalteria it describes the entry that is looked up, added or
	 * removed in each list.
	 */
	private long mSelectedIdentifierId;
	private ZalteriaEditText mNewNameEditText;
	private String mSelectedNumber;
	private String mSelectedName;
	private boolean mSelectedZalteria;
	/**
	 * Text-field footer, inflated once and reused; null until it is first shown.
	 */
	private View mEditTextRow;
	private OnListUpdateListener mOnListUpdateListener;
	private Drawable mThemeDrawable;
	private int mFooterDrawableId;
	/**
	 * Add-new-list footer row, built once and re-added each time the footer is restored.
	 */
	private View mAddNewListRow;
	/**
	 * Posts the delayed keyboard request in addEditTextFooter.
	 */
	private Handler myHandler = new Handler ( );
	

	
	/**
	 * One row per identifier; tapping a row selects it as a non-Zalteria entry and replaces the rows
	 * with the list view. With no identifiers nothing is added.
	 */
	private void addContactNumberRow()
	{
		mDynamicLayout.removeAllViews();
		// The header goes in first, so it sits above the number rows.
		if (mHasZalteriaUser) addVocaUserNumberHeader();
		for (int i = 0; mIdentifiers!=null && i<mIdentifiers.size(); i++ )
		{
			final ContactIdentifier identifier = mIdentifiers.get(i); 
			// The last row hides its divider; for example, with 3 identifiers only rows 0 and 1
			// get one.
			boolean bDivider = i!= mIdentifiers.size() - 1 ;
			View row = getListRow(identifier.getValue(), R.drawable.voca_dial_pad, 0, 0, bDivider);
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mSelectedIdentifierId =  identifier.getIdentifierId();
					mSelectedNumber  = identifier.getValue();
					mSelectedZalteria = false;
					addGroupNameView ( );
					
				}
			});
			
			mDynamicLayout.addView(row);
		}
	}
	/**
	 * Rebuilds the layout as one row per contact list, ticks the lists that already hold the
	 * selected identifier, then appends the new-list footer.
	 */
	private void addGroupNameView()
	{
		mGroupList = InnerAPI.getContactsManager().getAllContactLists();
	
		//clear the Layout to add new Rows
		mDynamicLayout.removeAllViews();
		
		if(mGroupList != null && mGroupList.size() != 0)
		for (int i = 0; mGroupList!= null  && i<mGroupList.size(); i++ )
		{
			final ZKContactGroup zKContactGroup = mGroupList.get(i); 
			
			long rowId = InnerAPI.getContactsManager().readRowIdOfFirstMatchedItemInContactGroup(zKContactGroup.getGroupId(), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria);
			String groupName = VykeUtils.getGroupDisplayName(zKContactGroup);
			View row = null;
			// A row id of 0 or more means the selected identifier is already in this list; a
			// negative id means it is not.
			if ( rowId>=0 ) {
				row = getListRow(groupName, 0, R.drawable.ic_right_tick,VykeUtils.getResources().getColor(R.color.list_item_header_color) ,true);
			} else {
				row = getListRow(groupName, 0, 0,VykeUtils.getResources().getColor(R.color.contact_group_popup_text) ,true);
			}
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)									
				{
					
					// Membership is read again on click, so the toggle acts on the current state
					// rather than the state when the row was drawn.
					long rowId = InnerAPI.getContactsManager().readRowIdOfFirstMatchedItemInContactGroup(zKContactGroup.getGroupId(), mSelectedIdentifierId, mSelectedNumber, mSelectedZalteria);
					
					// If the entry is present, its row is removed; if not, a new entry is added
					// with the contact id and the selected identifier, number, name and flag.
					// Either way the dialog then closes.
					if ( rowId>=0 ) {
						InnerAPI.getContactsManager().removeRowFromContactGroup(rowId);
					} else {
					long contactId = mZkContact.getContactId();
					ZKSubItemInContactGroup zKSubItemInContactGroup = new ZKSubItemInContactGroup(zKContactGroup.getGroupId(), contactId, mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria);
					InnerAPI.getContactsManager().addIdentifierToContactList (zKSubItemInContactGroup);
					}
					dismiss();
				}
			});
			
			mDynamicLayout.addView(row);
		}
		
		// With lists shown, the footer gets a bottom-rounded background; with an empty list it
		// stands alone and gets a fully rounded one. A null list also takes the bottom-rounded
		// background.
		if(mGroupList == null || mGroupList.size() != 0)
		{
			mFooterDrawableId = R.drawable.bottom_round_white_bg;
		}
		else
		{
			mFooterDrawableId = R.drawable.round_corner_white_bg;
		}
		addNewListFooter();
	}
	/**
	 * Stores the contact id in the fragment arguments, which Android keeps when the fragment is
	 * re-created.
	 */
	public static AddToListDialogFragment getFragment (long contactId ) 
	{
		Bundle args = new Bundle();
		args.putLong(BUNDLE_CONTACT_ID,contactId);
		AddToListDialogFragment fragment = new AddToListDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@SuppressLint("InflateParams")
	private View getListRow(String rowText, int leftImgId, int rightImgId, int textColor, boolean needDivider)
	{
		View groupRowView = mLayoutInflator.inflate(R.layout.contact_list_popup_dialog_row,null);

		ZalteriaTextView nameTextView= (ZalteriaTextView) groupRowView.findViewById(R.id.contact_list_popup_dialog_row_nametv);
		if(textColor != 0)
		{
			nameTextView.setTextColor(textColor);
		}
		nameTextView.setText(rowText);

		if(leftImgId != 0)
		{
			ImageView leftImage = (ImageView)groupRowView.findViewById(R.id.contact_list_popup_dialog_row_leftimagev);
			// The free-call icon is shown with the themed drawable
			if(leftImgId == R.drawable.ic_free_call)
			{
				leftImage.setImageDrawable(mThemeDrawable);
			}
			else
				leftImage.setImageResource(leftImgId);
			leftImage.setVisibility(View.VISIBLE);
		}

		if(rightImgId != 0)
		{
			ImageView rightImage = (ImageView)groupRowView.findViewById(R.id.contact_list_popup_dialog_row_rightimagev);
			rightImage.setImageResource(rightImgId);
			rightImage.setVisibility(View.VISIBLE);
		}	
		if(!needDivider)
		{
			groupRowView.findViewById(R.id.contact_list_popup_dialog_row_footer_view).setVisibility(View.GONE);
		}
	
		return groupRowView;
	}
	/**
	 * Selects the first identifier with isZalteria set; if there is none, the click does nothing.
	 */
	private void addVocaUserNumberHeader()
	{
		final View row = getListRow(VykeUtils.getString(R.string.COMMON_free_call), R.drawable.ic_free_call, 0, ThemeManager.getThemeBaseColor(), true);
		row.setBackgroundResource(R.drawable.top_round_white_normal);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < mIdentifiers.size(); i++) {
					ContactIdentifier identifier = mIdentifiers.get(i);
					if (!identifier.isZalteria()) continue;

					mSelectedIdentifierId =  identifier.getIdentifierId();
					mSelectedNumber  = identifier.getValue();
					mSelectedZalteria = true;
					addGroupNameView ( );
					break;
				}
			}
		});
		mDynamicLayout.addView(row);
	}
	
	/**
	 * Swaps the text-field footer back to the add-new-list row. That row is reused, so it must be
	 * detached before it is added again; callers do this either through removeAllViews in
	 * addGroupNameView or by having replaced it in addEditTextFooter.
	 */
	private void addNewListFooter()
	{
		if(mEditTextRow != null)
		{
				mDynamicLayout.removeView(mEditTextRow);
		}
		
		if(mAddNewListRow == null)
		{
			mAddNewListRow = getListRow(VykeUtils.getString(R.string.COMMON_add_new_list), R.drawable.ic_add_group, 0, 0, false);
			mAddNewListRow.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					addEditTextFooter();	
				}
			});
			
		}
		mDynamicLayout.addView(mAddNewListRow);
	}
	@SuppressLint("InflateParams")
	private void addEditTextFooter()
	{
		
		// Removes the add row so that only the text field shows as the footer.
		mDynamicLayout.removeView(mAddNewListRow);

		if(mEditTextRow == null)
		{
			mEditTextRow = mLayoutInflator.inflate(R.layout.contact_list_popup_edittext_row,null);
			mNewNameEditText = (ZalteriaEditText)mEditTextRow.findViewById(R.id.contact_list_popup_edittext_row_et);

		}
		
		// Clears any name typed before the field was last hidden.
		mNewNameEditText.setText("");
		mDynamicLayout.addView(mEditTextRow);
		// Shows the keyboard after 500 ms, giving the field time to attach and take focus; it does
		// nothing if the fragment has lost its activity by then.
		myHandler.postDelayed( new Runnable ( ){
			public void run ( ) {

				final Activity activity = getActivity();
				if (activity == null) return;
				final InputMethodManager imm = (InputMethodManager) activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput (mNewNameEditText, InputMethodManager.SHOW_IMPLICIT);

			}
		}, 500 );
		mNewNameEditText.requestFocus ( );
		
	}
	
	private void hideKeyBoard()
	{
		if (mEditTextRow!=null) {
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(mEditTextRow.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void setDialogOnKeyListener()
	{
		getDialog().setOnKeyListener( new DialogInterface.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
		        // Only key-down events are handled, so each press acts once.
		        if ( event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		            case KeyEvent.KEYCODE_ENTER:
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            
		            // Before the text field has ever been shown, Enter breaks out and returns
		            // false, leaving the key to default handling.
		            if (mNewNameEditText == null) break;
		            // Creates a list with the typed name and uses its id as the target group for
		            // the new entry.
		            long groupId = VykeUtils.createUniqueContactGroup(mNewNameEditText.getText().toString());
					long contactId = mZkContact.getContactId();
					ZKSubItemInContactGroup zKSubItemInContactGroup = new ZKSubItemInContactGroup(groupId, contactId, mSelectedIdentifierId, mSelectedNumber, mSelectedName, mSelectedZalteria);
					InnerAPI.getContactsManager().addIdentifierToContactList (zKSubItemInContactGroup);
					hideKeyBoard();
					dismiss();
		            
		                return true;

		                case KeyEvent.KEYCODE_BACK:
		                // Back while the text field is the last child returns to the add-new-list
		                // row; otherwise it closes the dialog. Returning true consumes the key in
		                // both cases.
		                if(mDynamicLayout.getChildAt(mDynamicLayout.getChildCount()-1) == mEditTextRow)
		                {
		                	addNewListFooter();
		                }
		                else{			                	
		                	dismiss();
		                }
		                return true;

		                default:
		                break;
		            }
		        }
		        return false;
		    }
		});
	}
	private void showUpdate()
	{
		// Without a listener, nothing is notified.
		if(mOnListUpdateListener != null)
		{
			mOnListUpdateListener.onListUpdated();
		}
	}
	
	static public interface OnListUpdateListener
	{
		public void onListUpdated();
	}
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if(bundle == null) dismiss();
		long contactId = bundle.getLong(BUNDLE_CONTACT_ID);
		
		// If the contact is not found, the dialog is dismissed, and onCreateView then builds no
		// content because mZkContact is null.
		mZkContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);
		if(mZkContact == null)
		{
			dismiss();
		}
		
		// The host activity must implement OnListUpdateListener; otherwise this cast throws
		// ClassCastException.
		mOnListUpdateListener = (OnListUpdateListener)activity;
		mThemeDrawable = ThemeManager.getThemedDrawable(R.drawable.ic_call_white);

	}
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
	{
		// Kept for getListRow and addEditTextFooter, which inflate later rows.
		mLayoutInflator = inflator;
		View view= inflator.inflate(R.layout.contact_popup_dialog_layout, null);
		mDynamicLayout = (LinearLayout)view.findViewById(R.id.contact_popup_dialog_dynamic_layout);
		if(mZkContact != null)
		{
			mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mZkContact);
			
			
			// Stops at the first identifier with isZalteria set.
			for (int i = 0; mIdentifiers!=null && i<mIdentifiers.size(); i++ )
			{
				if(mIdentifiers.get(i).isZalteria())
				{
					mHasZalteriaUser = true;
					break;
				}
			}

			mSelectedName = mZkContact.getDisplayName();
			
			// A single identifier skips the number choice; mSelectedZalteria keeps its current value,
			// false by default.
			if(mIdentifiers != null && mIdentifiers.size()==1)			
			{
				
					{
						mSelectedIdentifierId = mIdentifiers.get(0).getIdentifierId();
						mSelectedNumber = mIdentifiers.get(0).getValue();
						addGroupNameView();
					}
			}
			else
			 addContactNumberRow();		
			
			// The key listener is installed only when the contact was loaded and the content was
			// built.
			setDialogOnKeyListener();
		}
	return view;

	}
	@Override
	public void onDetach()
	{
		super.onDetach();
		// The host is notified on every detach, whether or not any list changed.
		showUpdate ();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		// Calls the target fragment's onResume directly so it can refresh after the dialog closes.
		if (getTargetFragment() != null) {
			getTargetFragment().onResume();
		}
	}

}
