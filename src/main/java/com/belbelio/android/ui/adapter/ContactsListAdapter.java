/*
 * Renders contact rows and sends taps on them to a ContactItemSelectedListener. bindView reads
 * each cursor row as an international or a regular contact, depending on the screen. It then shows
 * or hides the free-call and message areas by registration, active profile and reseller, and
 * attaches fresh click listeners. Rows are recycled, so bindView resets every optional view before
 * deciding what to show. In dual-pane mode mLastSelectedContactID is shared between binding,
 * clicks and setLastSelectedContactId, and any change to it triggers notifyDataSetChanged so that
 * only the matching row appears selected.
 */
package com.belbelio.android.ui.adapter;

import androidx.cursoradapter.widget.CursorAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.fragments.SubContactFragment;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.LocalLog;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.ZKIntlContact;
import com.zalteria.sdk.android.Contact;

public class ContactsListAdapter extends CursorAdapter {
	private SubContactFragment.CONTACT_SCREEN mCurrentScreen;
	private Activity mActivity;
	private ContactItemSelectedListener mSelectedListener;
	private Profile mCurrentProfile;
	/**
	 * -1 means no row is selected, because no contact ID is expected to match it.
	 */
	private long mLastSelectedContactID = -1;

	/**
	 * Set only in the constructor, and only when the host activity is a MainMenuItemsActivity, so
	 * any other host keeps single-pane behaviour.
	 */
	private boolean mIsDualPane = false;

	/**
	 * Tinted once per adapter and shared by every row that newView inflates.
	 */
	private final Drawable mMsgIconDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_chat,
			VykeUtils.getColorById(R.color.call_msg_icon_color));

	private final Drawable mCallIconDrawable = ThemeManager.getTintedDrawable(R.drawable.ic_call,
			VykeUtils.getColorById(R.color.call_msg_icon_color));

	public ContactsListAdapter(Activity context, Cursor cursor, boolean autoRequery, SubContactFragment.CONTACT_SCREEN currentScreen, ContactItemSelectedListener listener) {
		super(context, cursor, autoRequery);
		this.mCurrentScreen = currentScreen;
		this.mActivity = context;
		this.mSelectedListener = listener;
		// The active profile is captured at construction, so later profile switches do not change
		// which action areas bindView shows.
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();

		if(mActivity instanceof MainMenuItemsActivity)
			mIsDualPane = ((MainMenuItemsActivity)mActivity).isDualPane();
	}

	private boolean mIsListMoving;
	private boolean isListMoving() {
		return mIsListMoving;
	}
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		LocalLog.verbose("MM", "bindView");
		final Contact contactItem;
		// International rows come from the inner API and yield ZKIntlContact objects, which the
		// delete handler below skips.
		if (mCurrentScreen == SubContactFragment.CONTACT_SCREEN.INTERNATIONAL) {

			contactItem = InnerAPI.getContactsManager().readIntlContactFromCursor(cursor);

		} else {
			contactItem = ZalteriaSDK.getContactsManager().readContactFromCursor(cursor);
		}

		ViewHolder holder = (ViewHolder) view.getTag();

		// Recycled rows may carry the previous contact's state, so these views are hidden first,
		// and nothing later in bindView shows them again.
		holder.contactImage.setImageBitmap(null);
		holder.contactImage.setVisibility(View.GONE);
		holder.amoutTextView.setVisibility(View.GONE);
		holder.imgMobileLayout.setVisibility(View.GONE);
		holder.mobileImV.setVisibility(View.GONE);

		boolean isRegisteredUser;
		if(contactItem.isZalteriaUser()) {
			isRegisteredUser = true;
		}else {
			isRegisteredUser = false;
		}

		// Both areas need a registered user and a SIM profile. Example: a registered user from
		// another reseller gets the free-call area but no message area, and an unregistered user
		// gets neither.
		if(isRegisteredUser && mCurrentProfile != null && mCurrentProfile.isSimProfile()) {
			holder.imgFreeCallLayout.setVisibility(View.VISIBLE);
			if(!contactItem.isSameReseller()) {
				holder.imgMessageLayout.setVisibility(View.GONE);
			} else {
				holder.imgMessageLayout.setVisibility(View.VISIBLE);
			}
		}else {
			holder.imgMessageLayout.setVisibility(View.GONE);
			holder.imgFreeCallLayout.setVisibility(View.GONE);
		}

		// New listeners are created on every bind so each one holds this row's contact and not the
		// contact of a view's earlier use.
		holder.imgFreeCallLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.FREE, contactItem));
		holder.imgMessageLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.MESSAGE, contactItem));
		holder.conDetailLayout.setOnClickListener(new OnRowItemClickListener(SubContactFragment.ROW_ITEM.DETAIL, contactItem));
		holder.deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectedListener.closeOpenedItem();
				// Deletion touches only contacts that are not international, then asks the
				// listener to refresh the list, because the cursor does not update by itself here.
				if(!(contactItem instanceof ZKIntlContact)) {
					VykeUtils.deleteContact(VykeApplication.getInstance().getContentResolver(), contactItem.getContactId());

					mSelectedListener.updateList();
				}
			}
		});

		holder.tvContactName.setText(contactItem.getDisplayName());

		// Every layout in the row is compared with the same selected ID, so a whole row is
		// highlighted or none of it is.
		if(mIsDualPane){
			holder.conDetailLayout.setSelected(mLastSelectedContactID == contactItem.getContactId());
			holder.imgFreeCallLayout.setSelected(mLastSelectedContactID == contactItem.getContactId());
			holder.imgMessageLayout.setSelected(mLastSelectedContactID == contactItem.getContactId());
			holder.imgMobileLayout.setSelected(mLastSelectedContactID == contactItem.getContactId());
		}
		else{
			holder.conDetailLayout.setSelected(false);
			holder.imgFreeCallLayout.setSelected(false);
			holder.imgMessageLayout.setSelected(false);
			holder.imgMobileLayout.setSelected(false);
		}
	}

	public void listMoving(){
		mIsListMoving = true;
	}

	public void listMovingStoped(){
		mIsListMoving = false;
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
		// Inflated with a null parent, which is why the lint warning is suppressed.
		View view = LayoutInflater.from(context).inflate(R.layout.contact_screen_group_row, null);


		ViewHolder holder = new ViewHolder();

		// Icons are the same for every row, so they are set once here and not on each bind.
		holder.freeIcon = (ImageView) view.findViewById(R.id.imgFreeCall);
		holder.freeIcon.setVisibility(View.VISIBLE);
		holder.freeIcon.setImageDrawable(mCallIconDrawable);

		holder.freeMsgIcon = (ImageView) view.findViewById(R.id.imgMessage);
		holder.freeMsgIcon.setImageDrawable(mMsgIconDrawable);

		holder.amoutTextView  = (TextView)view.findViewById(R.id.tvAmountPerCall);
		holder.tvContactName  = (TextView)view.findViewById(R.id.tvContactName);
		holder.contactImage = (ImageView) view.findViewById(R.id.contactImage);
		holder.mobileImV  = (ImageView) view.findViewById(R.id.imgMobile);

		holder.imgMessageLayout = (LinearLayout) view.findViewById(R.id.imgMessageLayout);
		holder.imgFreeCallLayout = (LinearLayout) view.findViewById(R.id.imgFreeCallLayout);
		holder.imgMobileLayout = (LinearLayout) view.findViewById(R.id.imgMobileLayout);
		holder.deleteLayout = (LinearLayout) view.findViewById(R.id.delete_btn_container);
		holder.conDetailLayout = (LinearLayout) view.findViewById(R.id.contactdetaillayout);
		view.setTag(holder);

		return view;
	}

	private class OnRowItemClickListener implements View.OnClickListener {
		private SubContactFragment.ROW_ITEM mItem;
		private Contact mContact;

		public OnRowItemClickListener(SubContactFragment.ROW_ITEM item, Contact contact){
			this.mItem = item;
			this.mContact = contact;
		}

		@Override
		public void onClick(View v) {
			// A tap while any item is open only closes that item, and the row's action does not
			// run.
			if(mSelectedListener.hasOpenedItem()) {
				mSelectedListener.closeOpenedItem();
			}else {
				switch(mItem) {
					// A free call does not move the selection, while DETAIL and MESSAGE do in
					// dual-pane mode and redraw the list so the highlight follows the tap.
					case FREE:
						mSelectedListener.makeFreeCalls(mContact);
						break;
					case DETAIL:
						mSelectedListener.openDeatilPage(mContact);
						if(mIsDualPane){
							mLastSelectedContactID = mContact.getContactId();
							notifyDataSetChanged();
						}
						break;
					case MESSAGE:
						mSelectedListener.sendMessage(mContact);
						if(mIsDualPane){
							mLastSelectedContactID = mContact.getContactId();
							notifyDataSetChanged();
						}
						break;
				}
			}
		}
	}

	/**
	 * Filled by newView and read back through the view tag by bindView.
	 */
	static class ViewHolder {
		LinearLayout imgMessageLayout;
		LinearLayout imgFreeCallLayout;
		LinearLayout imgMobileLayout;
		LinearLayout deleteLayout;
		LinearLayout conDetailLayout;
		ImageView freeIcon;
		ImageView freeMsgIcon;
		TextView amoutTextView;
		TextView freeCallText;
		TextView tvContactName;
		ImageView contactImage;
		ImageView mobileImV;
	}

	/**
	 * Supplied by the host. hasOpenedItem and closeOpenedItem gate every row action, and
	 * updateList is called after a delete.
	 */
	public interface ContactItemSelectedListener {
		boolean hasOpenedItem();
		void closeOpenedItem();
		void makeFreeCalls(Contact contact);
		void sendMessage(Contact contact);
		void openDeatilPage(Contact contact);
		void updateList();
	}


	/**
	 * Redraws only on change. Example: with 5 selected, passing 5 does nothing, and passing 7
	 * stores 7 and calls notifyDataSetChanged.
	 */
	public void setLastSelectedContactId(long contactID){
		final long originContactID = mLastSelectedContactID;
		mLastSelectedContactID = contactID;

		if(mLastSelectedContactID != originContactID) notifyDataSetChanged();
	}

}
