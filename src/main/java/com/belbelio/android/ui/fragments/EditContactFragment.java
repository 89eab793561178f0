/*
 * Lets the user edit one contact. onAttach loads the contact whose id is in the fragment
 * arguments, and onCreateView builds a vertical list of editable rows: first name, last name, then
 * one phone-style row for each identifier, under a round photo header. Each row view carries an
 * EditContactTag holding its original value. saveContact compares the edited text against that
 * value and hands the names, the changed identifiers and an optional PNG of a newly picked photo
 * to VykeUtils.updateContact. Row text is kept by row position in mEditViewStateSparseArray, which
 * getRowLayout, onSaveInstanceState and onViewStateRestored all index the same way. A new photo
 * arrives either as the CropImageActivity result or as a local "image" broadcast carrying a "file"
 * extra.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EditContactFragment extends BaseFragment implements View.OnClickListener, BaseFragment.OnPermissionRequestCallbackListener {
	private static final String BUNDLE_CONTACT_ID = "contact_id";
	/**
	 * Matches the crop screen's result in onActivityResult.
	 */
	private static final int GET_IMAGE_REQ_CODE = 21;
	private static final String KEY_STATE_OF_VIEW  = "state_of_view";
	private static final String KEY_IMAGE_URL = "image_url";
	private Contact mContact;
	private ZalteriaButton mSaveBtn;
	private ScrollView mScrollView;
	/**
	 * Position of the next row built by getRowLayout; onCreateView resets it to 0 so the indices
	 * follow the mDynamicLayout child order.
	 */
	private int mViewCounter = 0;
	private List<ContactIdentifier> mIdentifiers;
	private String mImageUrl;
	/**
	 * Set only once a new photo has been chosen; saveContact encodes the photo only when this is
	 * true.
	 */
	private boolean mContactPhotoEdited;

	private LinearLayout mDynamicLayout;
	private ZalteriaRoundImageView mUserImageV;

	/**
	 * Whether the contact already had a photo when the header was built; passed through to
	 * updateContact unchanged.
	 */
	private boolean mPhotoPresent;

	/**
	 * Row text keyed by row position: 0 is the first name, 1 the last name, and 2 onward the
	 * identifiers in list order.
	 */
	private SparseArray<SaveState> mEditViewStateSparseArray;

	/**
	 * Builds the arguments that onAttach reads; a contactId of -1 makes onAttach finish the
	 * activity.
	 */
	public static Bundle getBundle(long contactId) {
		Bundle bundle = new Bundle();
		bundle.putLong(BUNDLE_CONTACT_ID,  contactId);
		return bundle;
	}

	/**
	 * Inflates one editable row and records its text at position mViewCounter. If the sparse array
	 * already holds an entry at that position, as when a retained instance rebuilds its view, that
	 * text replaces the value passed in, so edits survive. A drawableId of -1 hides the row icon.
	 */
	private View getRowLayout(String value, int drawableId, boolean haveHorizontalDivider, int inputType, String hint) {
		View view = mLayoutInflater.inflate(R.layout.edit_contact_row, null);

		if(!haveHorizontalDivider) {
			view.findViewById(R.id.edit_contact_row_horizontal_divider).setVisibility(View.GONE);
		}

		ZalteriaEditText editText = (ZalteriaEditText)view.findViewById(R.id.edit_contact_row_edit_text);
		editText.setHint(hint);
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Scrolls the list down by one row height each time a field gains focus.
					int scroll = (int) VykeUtils.getResources().getDimension(R.dimen.edit_contact_row_height);
					mScrollView.smoothScrollBy(0,scroll);
				}
			}
		});
		ImageView imageView = (ImageView)view.findViewById(R.id.edit_contact_row_imv);
		editText.setInputType(inputType);
		editText.setHint(hint);

		if(mEditViewStateSparseArray.get(mViewCounter,null) != null) {
			value = mEditViewStateSparseArray.get(mViewCounter).value;
		}

		editText.setText(value);

		if(drawableId == -1) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImageResource(drawableId);
		}

		// Stores the text actually shown at this position and advances the counter, so the next
		// row takes the next index.
		mEditViewStateSparseArray.put(mViewCounter,new SaveState(value));
		mViewCounter++;
		return view;
	}
	/**
	 * Binds the views and styles the save button; the photo, the click listeners and the rows are
	 * set up only when a contact was loaded.
	 */
	private void initLayout(View view) {
		mDynamicLayout = (LinearLayout) view.findViewById(R.id.edit_contact_layout_dynamic_layout);
		mScrollView = (ScrollView) view.findViewById(R.id.edit_contact_scrollview);
		mUserImageV = (ZalteriaRoundImageView) view.findViewById(R.id.edit_image_header_contactImage);
		mSaveBtn = (ZalteriaButton)view.findViewById(R.id.edit_contact_layout_savebtn);
		ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity,mActivity.getResources().getColor(R.color.green_button_color));
		VykeUtils.setBackgroundCompat(mSaveBtn, buttonDrawable.getFlatStateDrawable());
		if(mContact != null) {

			InputStream photoStream = VykeUtils.getContactPhotoStream(mContact.getContactId(), false);
			// The stream is decoded first and then closed; a null bitmap (no photo) switches the
			// header to a bordered placeholder.
			Bitmap contactImage = BitmapFactory.decodeStream(photoStream);
			if (photoStream != null) {
				try {
					photoStream.close();
				} catch (IOException ignored) {
				}
			}
			if(contactImage != null){
				mUserImageV.setImageBitmap(contactImage);
				mUserImageV.setVisibility(View.VISIBLE);
				mPhotoPresent = true;
			} else {
				mPhotoPresent = false;
				mUserImageV.setCharValue("E_M_P_T_Y");
				mUserImageV.setBorderColor(VykeUtils.getColorById(R.color.empty_image_char_border_color));
				mUserImageV.setBorderWidth(3.0f);

			}


			mSaveBtn.setOnClickListener(this);
			mUserImageV.setOnClickListener(this);
			// The same identifier list is searched by id in saveContact to map edited rows back to
			// identifiers.
			mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(mContact);
			populateContactRows();
		}
	}

	/**
	 * Rows are added in the fixed order that saveContact relies on: first name at child 0, last
	 * name at child 1, then each identifier in list order.
	 */
	private void populateContactRows() {
		if(mContact != null) {
			String firstName = VykeUtils.getContactFirstName(mContact.getContactId());
			String lastName = VykeUtils.getContactLastName(mContact.getContactId());

			View firstNameV = getRowLayout(firstName, -1, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, VykeUtils.getString(R.string.COMMON_first_name));
			EditContactTag firstnameT = new EditContactTag(firstName, false);
			firstnameT.isFirstName = true;
			firstNameV.setTag(firstnameT);
			mDynamicLayout.addView(firstNameV);

			View lastNamev = getRowLayout(lastName, -1, true, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, VykeUtils.getString(R.string.COMMON_last_name));
			EditContactTag familyNameT = new EditContactTag(lastName, false);
			familyNameT.isFamilyName = true;
			lastNamev.setTag(familyNameT);
			mDynamicLayout.addView(lastNamev);
		}

		for(int i = 0; mIdentifiers != null && i < mIdentifiers.size(); i++) {
			ContactIdentifier contactIdentifier = mIdentifiers.get(i);
			View view = null;
			// The last identifier row hides its divider; with three identifiers, i = 0 and i = 1
			// keep it and i = 2 drops it.
			if(i == mIdentifiers.size() -1) {
				view = getRowLayout(contactIdentifier.getValue(), R.drawable.zc_ic_phone_26dp_gr, false, InputType.TYPE_CLASS_PHONE, null);
			} else {
				view = getRowLayout(contactIdentifier.getValue(), R.drawable.zc_ic_phone_26dp_gr, true, InputType.TYPE_CLASS_PHONE, null);
			}

			// The tag keeps the identifier's value as read and its id, which saveContact uses to
			// detect a change and find the identifier.
			EditContactTag editContactTag = new EditContactTag(contactIdentifier.getValue(),true);
			editContactTag.id = contactIdentifier.getIdentifierId();
			view.setTag(editContactTag);
			mDynamicLayout.addView(view);
		}
	}

	/**
	 * Every row from index 2 on is treated as an identifier. A row counts as changed when its text
	 * differs from the tag's value, ignoring case. A null stored value is treated as empty. Only
	 * changed identifiers get the new value and are passed on. Saving is attempted only when the
	 * first name is non-empty or at least one identifier row has text.
	 */
	private void saveContact() {
		// Rows 0 and 1 hold the first and last name; the remaining rows hold the identifiers.
		final View firstNameV = mDynamicLayout.getChildAt(0);
		String firstName = ((ZalteriaEditText)firstNameV.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();

		final View lastNameV = mDynamicLayout.getChildAt(1);
		String lastName = ((ZalteriaEditText)lastNameV.findViewById(R.id.edit_contact_row_edit_text)).getText().toString();
		boolean isEmpty = true;

		ArrayList<ContactIdentifier> identifiers = new ArrayList<ContactIdentifier>();

		for(int i = 2; i < mDynamicLayout.getChildCount(); i++) {
			View view = mDynamicLayout.getChildAt(i);
			ZalteriaEditText zalteriaEditText = (ZalteriaEditText)mDynamicLayout.getChildAt(i).findViewById(R.id.edit_contact_row_edit_text);
			String value = zalteriaEditText.getText().toString();
			if(!TextUtils.isEmpty(value)) {
				isEmpty = false;
			}

			EditContactTag editContactTag = (EditContactTag)view.getTag();
			ContactIdentifier identifier = null;
			// Linear search of the identifiers read in initLayout for the one whose id equals the
			// row tag's id.
			for (ContactIdentifier contactIdentifier : mIdentifiers) {
				if (contactIdentifier.getIdentifierId() == editContactTag.id) {
					identifier = contactIdentifier;
					break;
				}
			}

			String oldValue = editContactTag.value;
			if(TextUtils.isEmpty(oldValue)) {
				oldValue = "";
			}
			// A stored "+123" and a typed "+123" count as unchanged, so that identifier is left
			// out of the update list.
			if(!oldValue.equalsIgnoreCase(value)) {
				identifier.setValue(value);
				identifiers.add(identifier);
			}
		}


		byte[] btmap = null;
		// Only a photo picked during this session is compressed, as lossless PNG, into the bytes
		// for updateContact; otherwise null is passed.
		if(mContactPhotoEdited) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) mUserImageV.getDrawable();
			if (bitmapDrawable != null) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				btmap = stream.toByteArray();
			}
		}

		if(!TextUtils.isEmpty(firstName) || !isEmpty) {
			if (VykeUtils.updateContact(mActivity.getContentResolver(), mContact.getContactId(), firstName, lastName, identifiers, btmap, mPhotoPresent) == true) {
				// Dual-pane hosts show the updated contact in the detail pane. Otherwise the
				// activity finishes with RESULT_OK and the contact id.
				if (mActivity instanceof  MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
					((MainMenuItemsActivity)mActivity).showContactDetailsInDetailPane(mContact,true);
				} else {
					Intent intent = new Intent();
					intent.putExtra("bundle_data_contact_id", mContact.getContactId());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		}
	}

	private void startActivityForImage() {
		// Its result is recognized in onActivityResult by GET_IMAGE_REQ_CODE.
		startActivityForResult(new Intent(getActivity(), CropImageActivity.class), GET_IMAGE_REQ_CODE);
	}

	/**
	 * Hides the soft keyboard for whichever view holds focus; returns without action when detached
	 * or when nothing has focus.
	 */
	public void hideKeypad() {
		if (mActivity == null) {
			return;
		}

		View targetView = mActivity.getCurrentFocus();
		if (targetView == null) {
			return;
		}

		InputMethodManager imManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imManager.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Accepts the crop result only while no image path is recorded, so a path already set by
		// the broadcast or by restored state is kept.
		if (requestCode == GET_IMAGE_REQ_CODE && TextUtils.isEmpty(mImageUrl)) {
			if (data != null && data.hasExtra("file")) {
				mImageUrl = data.getStringExtra("file");
				mUserImageV.setImageURI(Uri.parse(mImageUrl));
				mContactPhotoEdited = true;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle bundle = getArguments();
		if (bundle == null) {
			activity.finish();
		}

		// An id of -1 finishes the activity and returns before the receiver is registered.
		long contactId = bundle.getLong(BUNDLE_CONTACT_ID);
		if(contactId == -1) {
			activity.finish();
			return;
		}

		mContact = ZalteriaSDK.getContactsManager().readContactByContactId(contactId);
		if(mContact == null) {
			activity.finish();
		}
		// Registered here and unregistered in onDetach, so broadcasts reach the fragment only
		// while it is attached.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("image"));
		setPermissionListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.edit_contact_layout_savebtn) {
			saveContact();
		} else {
			// Tapping the photo first requests any missing media permissions; the picker opens
			// directly only when none are missing, and otherwise onRequestedPermissionsResult
			// opens it.
			if(v.getId() == R.id.edit_image_header_contactImage){
				List<String> permissionList = PermissionUtils.getMissingMediaPermissions(getActivity());
				if(!permissionList.isEmpty()){
					ActivityCompat.requestPermissions(getActivity(),
							permissionList.toArray(new String[permissionList.size()]),
							PermissionUtils.REQUEST_CODE_503);
				} else {
					startActivityForImage();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// Keeping the instance across configuration changes keeps the sparse array too, which
		// getRowLayout reads when the view is rebuilt.
		setRetainInstance(true);

		mEditViewStateSparseArray =  new SparseArray<SaveState>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View view = inflater.inflate(R.layout.edit_contact_layout, null);
		// Resetting lets rebuilt rows reuse indices 0, 1, 2 and so on in the same order as the
		// saved entries.
		mViewCounter = 0;
		initLayout(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeypad();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestedPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {

		// Re-checks the missing permissions instead of reading grantResults; the picker opens only
		// when nothing is still missing.
		if(requestCode == PermissionUtils.REQUEST_CODE_503){
			List<String> permissionList = PermissionUtils.getMissingMediaPermissions(getActivity());
			if(permissionList.isEmpty()){
				startActivityForImage();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Overwrites each position with the row's current text, so the saved array matches what is
		// on screen.
		for(int i = 0 ; i < mDynamicLayout.getChildCount(); i++) {
			ZalteriaEditText zalteriaEditText = (ZalteriaEditText)mDynamicLayout.getChildAt(i).findViewById(R.id.edit_contact_row_edit_text);
			String value = zalteriaEditText.getText().toString();
			SaveState saveState = new SaveState(value);
			mEditViewStateSparseArray.put(i, saveState);
		}
		outState.putSparseParcelableArray(KEY_STATE_OF_VIEW,mEditViewStateSparseArray);
		outState.putString(KEY_IMAGE_URL,mImageUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Runs after onCreateView has rebuilt the rows, so each saved text goes back into the row
		// at the same position.
		if (savedInstanceState != null) {
			mEditViewStateSparseArray = savedInstanceState.getSparseParcelableArray(KEY_STATE_OF_VIEW);

			if(mEditViewStateSparseArray != null) {
				for (int i = 0; i < mDynamicLayout.getChildCount(); i++) {
					SaveState state = mEditViewStateSparseArray.get(i, null);
					if (state != null) {
						ZalteriaEditText zalteriaEditText = (ZalteriaEditText) mDynamicLayout.getChildAt(i).findViewById(R.id.edit_contact_row_edit_text);
						zalteriaEditText.setText(state.value);
					}
				}
			}
			mImageUrl = savedInstanceState.getString(KEY_IMAGE_URL);
			// A restored image path is shown again and counted as an edit, so saveContact will
			// encode it.
			if(!TextUtils.isEmpty(mImageUrl)) {
				mUserImageV.setImageURI(Uri.parse(mImageUrl));
				mContactPhotoEdited = true;
			}
		}
	}

	/**
	 * Unlike onActivityResult, this replaces any image path already recorded.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null && intent.hasExtra("file")) {
				mImageUrl = intent.getStringExtra("file");
				mUserImageV.setImageURI(Uri.parse(mImageUrl));
				mContactPhotoEdited = true;
			}
		}
	};


	/**
	 * Per-row tag. value is the text as first read from the contact, id is the identifier id for
	 * number rows, and the name flags mark rows 0 and 1.
	 */
	class EditContactTag {
		public EditContactTag(String value, boolean isNumber) {
			this.value = value;
			this.isNumber = isNumber;
		}
		boolean isFirstName;
		boolean isFamilyName;
		boolean isNumber;
		long id;
		String value;
	}

	/**
	 * Parcelable holder for one row's text so the sparse array can go into the saved-state Bundle;
	 * the Parcel constructor must read the single string that writeToParcel writes.
	 */
	public static class SaveState implements Parcelable {
		protected SaveState(Parcel in) {
			value = in.readString();
		}
		public SaveState(String value) {
			this.value = value;
		}
		public String value;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(value);
		}

		public static final Creator<SaveState> CREATOR = new Creator<SaveState>() {
			@Override
			public SaveState createFromParcel(Parcel in) {
				return new SaveState(in);
			}

			@Override
			public SaveState[] newArray(int size) {
				return new SaveState[size];
			}
		};
	}
}
