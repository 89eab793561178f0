/*
 * Collects a first name, last name, mobile number and optional photo, and writes them as a new
 * device contact. onAttach reads an optional prefilled number from the arguments and registers a
 * local receiver for "image" broadcasts, which onDestroy unregisters; onCreateView builds the form
 * in between. The photo comes from CropImageActivity after media permissions are checked, and it
 * arrives either as that broadcast or as an activity result carrying a "file" extra. Saving needs
 * the contacts permission and a non-blank number. Afterwards the host either shows the contact or
 * gets a broadcast and is finished.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.jaltebex.VykeApplication;
import com.wantok.vtl.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class NewContactFragment extends BaseFragment implements View.OnClickListener,
	BaseFragment.OnPermissionRequestCallbackListener {

	private ScrollView mScrollView;
	private ZalteriaEditText mFirstNameEt;
	private ZalteriaEditText mLastNameEt;
	private ZalteriaEditText mMobileNumberEt;
	private ZalteriaButton mSaveBtn;
	private ZalteriaRoundImageView mUserImage;
	/**
	 * The number needs at least one non-space character to enable saving, so "   " trims to length
	 * 0 and disables the button.
	 */
	private final int MOBILENO_MIN_LENGTH = 1;
	private static final int GET_IMAGE_REQ_CODE = 362;
	/**
	 * Takes the cropped image path from the "file" extra, shows the image and marks a photo to be
	 * saved. Intents without that extra are ignored.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("file")) {
					mImageUrl = intent.getStringExtra("file");
					mUserImage.setImageURI(Uri.parse(mImageUrl));
					mContactPhotoAdded = true;
				}
			}
		}
	};
	private String mImageUrl;
	private boolean mContactPhotoAdded;

	private static final String INTENT_NUMBER = "number";
	private String autofillNumber = null;

	/**
	 * Arguments read in onAttach. A non-empty number prefills the mobile field and enables the
	 * save button.
	 */
	public static Bundle getExtraBundle(String number) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_NUMBER, number);
		return bundle;
	}

	private void initLayout(View v) {
		mFirstNameEt = (ZalteriaEditText) v.findViewById(R.id.new_contact_first_name);
		mScrollView = (ScrollView) v.findViewById(R.id.new_contact_layout_main_container);
		mLastNameEt = (ZalteriaEditText) v.findViewById(R.id.new_contact_last_name);
		mMobileNumberEt = (ZalteriaEditText) v.findViewById(R.id.new_contact_mobile_number);
		setFocusChangeListener(mLastNameEt);
		setFocusChangeListener(mMobileNumberEt);

		if (!TextUtils.isEmpty(autofillNumber)) {
			mMobileNumberEt.setText(autofillNumber);
		}

		mSaveBtn = (ZalteriaButton) v.findViewById(R.id.new_contact_layout_savebtn);

		// The text is set before the watcher is added further down, so the watcher never sees the
		// prefilled number and the button is enabled here directly. With no prefill, only the text
		// colour is set, and the enabled state is whatever the layout defines.
		if (!TextUtils.isEmpty(autofillNumber)) {
			mSaveBtn.setEnabled(true);
		} else {
			mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
		}
		ButtonDrawable flatDrawable = new ButtonDrawable(mActivity,
				mActivity.getResources().getColor(R.color.color_button_color));
		VykeUtils.setBackgroundCompat(mSaveBtn, flatDrawable.getFlatStateDrawable());
		mUserImage = (ZalteriaRoundImageView) v.findViewById(R.id.edit_image_header_contactImage);
		mMobileNumberEt.addTextChangedListener(editTextWatcher);
		mSaveBtn.setOnClickListener(this);
		mUserImage.setOnClickListener(this);
	}

	private boolean saveContact() {
		// Returns false when PermissionUtils reports the contacts permission as not held. onClick
		// then neither leaves the screen nor broadcasts.
		if (!PermissionUtils.requestContactsPermission(getActivity(), 20)) {
			return false;
		}

		byte[] img = null;
		// Only a photo the user picked is stored. The shown bitmap is encoded as PNG, which is
		// lossless, so the quality value 100 has no effect. Without a photo img stays null.
		if (mContactPhotoAdded) {
			BitmapDrawable drawable = (BitmapDrawable) mUserImage.getDrawable();
			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				img = stream.toByteArray();
			}
		}

		// The names and number are passed untrimmed, and the returned result decides in onClick
		// whether the screen moves on.
		return VykeUtils.createContact(mActivity.getContentResolver(), mFirstNameEt.getText().toString(),
				mLastNameEt.getText().toString(), mMobileNumberEt.getText().toString(),
				img);

	}

	/**
	 * When the given field gains focus, the scroll view moves its content up by one row height,
	 * bringing the next part of the form into view.
	 */
	private void setFocusChangeListener(View v) {
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View mView, boolean isfocus) {
				if (isfocus) {
					mScrollView.smoothScrollBy(0, (int) VykeUtils.getResources().getDimension(
							R.dimen.new_contact_layout_data_container_row_height));
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		// A retained instance keeps mImageUrl and mContactPhotoAdded through configuration changes
		// such as rotation, because the fragment object is not recreated.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		final View view = inflater.inflate(R.layout.new_contact_layout, null);
		initLayout(view);
		// The keyboard opens on the first name field only on first creation, not when the view is
		// rebuilt from saved state.
		if (savedInstanceState == null) {
			openKeyPad(mFirstNameEt, mActivity);
		}
		return view;
	}

	private TextWatcher editTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Rechecks the trimmed number on every edit and switches the button's enabled state
			// and text colour together.
			if (mMobileNumberEt.getText().toString().trim().length() >= MOBILENO_MIN_LENGTH) {
				mSaveBtn.setEnabled(true);
				mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_btn_text_color));
			} else {
				mSaveBtn.setEnabled(false);
				mSaveBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	public void hideKeypad() {
		// There is nothing to hide without an activity or a focused view. The focused view
		// supplies the window token the input manager needs.
		if (mActivity == null) {
			return;
		}
		View view = mActivity.getCurrentFocus();

		if (view == null) {
			return;
		}

		InputMethodManager iim = (InputMethodManager) mActivity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		iim.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeypad();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		Bundle bundle = getArguments();
		if (bundle != null) {
			autofillNumber = bundle.getString(INTENT_NUMBER);
		}

		// Registered at attach time so a broadcast sent while CropImageActivity is in front still
		// reaches this fragment. It is paired with the unregister in onDestroy.
		LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("image"));
		setPermissionListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.new_contact_layout_savebtn:
			// A failed or permission-blocked save leaves the form open with its contents.
			if (saveContact()) {
				Activity activity = mActivity;
				// A MainMenuItemsActivity host shows the new contact in place. Any other host gets
				// the "com.belbelio._new_contact" broadcast and is finished.
				if (activity instanceof MainMenuItemsActivity) {
					((MainMenuItemsActivity) activity).showLastSelectedContact();
				} else {
					Intent intent = new Intent("com.belbelio._new_contact");
					LocalBroadcastManager.getInstance(VykeApplication.getInstance())
							.sendBroadcast(intent);
					getActivity().finish();
				}
			}
			break;
		case R.id.edit_image_header_contactImage:
			// Any missing media permission is requested first. The picker then opens from
			// onRequestedPermissionsResult once REQUEST_CODE_503 comes back.
			List<String> missingPermissions = PermissionUtils.getMissingMediaPermissions(getActivity());
			if (!missingPermissions.isEmpty()) {
				ActivityCompat.requestPermissions(getActivity(), missingPermissions.toArray(new String[missingPermissions.size()]),
						PermissionUtils.REQUEST_CODE_503);
			} else {
				startActivityForImage();
			}
			break;
		}
	}

	private void startActivityForImage() {
		final Intent intent = new Intent(getActivity(), CropImageActivity.class);
		startActivityForResult(intent, GET_IMAGE_REQ_CODE);
	}

	public void openKeyPad(View view, Context context) {
		if (view == null || context == null) {
			return;
		}
		// The view takes focus first so the forced soft keyboard is attached to it.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button finishes the whole host activity.
		case android.R.id.home:
			getActivity().finish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GET_IMAGE_REQ_CODE) {
			// The result's "file" extra is used only while no image path is set. Once the
			// broadcast or an earlier result has set mImageUrl, later results here leave the photo
			// unchanged.
			if (TextUtils.isEmpty(mImageUrl)) {
				if (data != null) {
					if (data.hasExtra("file")) {
						mImageUrl = data.getStringExtra("file");
						mUserImage.setImageURI(Uri.parse(mImageUrl));
						mContactPhotoAdded = true;
					}
				}

			}
		}
	}

	@Override
	public void onRequestedPermissionsResult(final int requestCode, @NonNull final String[] results,
			@NonNull final int[] res) {
		// The permission state is queried again rather than read from res, so the picker opens
		// only when every media permission is now held. Any denial leaves the form as it was.
		if (requestCode == PermissionUtils.REQUEST_CODE_503) {
			List<String> missingPermission = PermissionUtils.getMissingMediaPermissions(getActivity());
			if (missingPermission.isEmpty()) {
				startActivityForImage();
			}
		}
	}
}
