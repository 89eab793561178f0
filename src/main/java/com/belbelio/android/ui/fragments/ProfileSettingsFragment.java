/*
 * Shows the active profile's settings screen and sends each row tap to the screen or action behind
 * it. onAttach loads the active profile and listens for local "image" broadcasts. onCreateView
 * binds the views and hides rows by profile type: SIM profiles lose availability, rename, delete
 * and country, and other profiles lose change-number. Each onResume calls update, which reloads
 * the profile and redraws the name, number, photo and expiry; once the expiry has passed, the
 * editing rows lose their click handlers. Image-download and profile-update listeners are
 * registered in onStart and removed in onStop, and both re-run update on the UI thread.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.CropImageActivity;
import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.widget.ZalteriaAutoResizeTextView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaRoundImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.CustomDialog;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ProfileManager;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.FileTransfer;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the permission callback so that the media-permission result for REQUEST_CODE_GALLERY
 * comes back here once onAttach has called setPermissionListener(this).
 */
public class ProfileSettingsFragment extends BaseFragment implements BaseFragment.OnPermissionRequestCallbackListener {

	private static final String TAG = ProfileSettingsFragment.class.getSimpleName();
	/**
	 * Replaced with the ProfileManager's active profile on attach, on every update and in the
	 * profile-update callback; when that returns null, the host activity is finished.
	 */
	private Profile mCurrentProfile;
	private ZalteriaRoundImageView mUserImageV;
	private ImageView mCountryFlagImg;
	private ZalteriaTextView mCountryTv;
	private ZalteriaAutoResizeTextView mProfileNameTv;
	private ZalteriaAutoResizeTextView mProfileNumberTv;
	private ZalteriaTextView mChangePhotoTv;
	private ImageView mAvailabiltyStatusImg;
	private RelativeLayout mAvailabilityLayout;
	private RelativeLayout mChangePhotoLayout;
	private RelativeLayout mVoiceMailLayout;
	private RelativeLayout mRenameLayout;
	private RelativeLayout mDeleteProfileLayout;
	private RelativeLayout mChangeNumberLayout;
	/**
	 * Matched in onActivityResult to pick out the crop screen's result from any other activity
	 * result.
	 */
	private static final int GET_IMAGE_REQ_CODE = 921;
	/**
	 * Path of the chosen image, taken from a "file" extra; once set, onActivityResult ignores
	 * later crop results because it only acts while this is empty.
	 */
	private String mImageUrl;
	private ProfileAttachmentListener mListener;
	/**
	 * Passed to requestPermissions for the gallery and matched again in
	 * onRequestedPermissionsResult.
	 */
	public static final int REQUEST_CODE_GALLERY = 2;
	private RelativeLayout mExpireView;
	private ZalteriaTextView mTvExpireDate;
	private ZalteriaButton mBtnRenew;
	private ProfileUpdateListener mProfileUpdateListener;
	/**
	 * Shown only while the profile is expired.
	 */
	private View mExpireHideView;

	private View mAvailabilityLine;
	private View mVoiceMailLine;
	private View mRenameLine;
	private View mDeleteProfileLine;
	private View mChangeNumberLine;



	/**
	 * Registered for the "image" action in onAttach and removed in onDetach; it applies a picked
	 * image the same way onActivityResult does, but without checking whether mImageUrl is already
	 * set.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without a "file" extra are ignored.
			if (intent != null && intent.hasExtra("file")) {
				mImageUrl = intent.getStringExtra("file");
				Uri outputFileUri = Uri.fromFile(new File(mImageUrl));
				mCurrentProfile.updateProfileImage(outputFileUri);
				mUserImageV.setImageURI(Uri.parse(mImageUrl));
			}
		}
	};

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_profile_settings, null);

		mCountryFlagImg = v.findViewById(R.id.imgCountryFlag);
		mCountryTv = v.findViewById(R.id.country_name);
		mChangePhotoTv = v.findViewById(R.id.change_photo_text);
		mAvailabiltyStatusImg = v.findViewById(R.id.status_action_image);
		mUserImageV = v.findViewById(R.id.contact_detail_ContactImage);
		mUserImageV.setBorderWidth(VykeUtils.dpToPx(1.0F));
		mUserImageV.setBorderColor(ContextCompat.getColor(getActivity(), R.color.profile_item_border_color));

		InviteHelper.resizeRoundImage(mUserImageV, this.mActivity);

		mAvailabilityLayout = v.findViewById(R.id.availability_layout);
		mChangePhotoLayout = v.findViewById(R.id.change_photo_layout);
		mVoiceMailLayout = v.findViewById(R.id.voice_mail_layout);
		mRenameLayout = v.findViewById(R.id.rename_layout);
		mDeleteProfileLayout = v.findViewById(R.id.delete_profile_layout);
		mChangeNumberLayout = v.findViewById(R.id.change_number_layout);
		mExpireView = v.findViewById(R.id.expire_view);
		mTvExpireDate = v.findViewById(R.id.tvExpireDate);
		mBtnRenew = v.findViewById(R.id.btnRenew);
		mExpireHideView = v.findViewById(R.id.hide_layout);

		mAvailabilityLine = v.findViewById(R.id.availability_line);
		mVoiceMailLine = v.findViewById(R.id.voice_mail_line);
		mRenameLine = v.findViewById(R.id.rename_line);
		mDeleteProfileLine = v.findViewById(R.id.delete_profile_line);
		mChangeNumberLine = v.findViewById(R.id.change_number_line);

		mProfileNameTv = v.findViewById(R.id.profile_name);
		mProfileNumberTv = v.findViewById(R.id.profile_number);

		// onAttach has normally loaded the profile already; if there is still none, the host is
		// finished and the view is returned with no listeners wired.
		if (mCurrentProfile == null) {
			mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
			if (mCurrentProfile == null) {
				getActivity().finish();
				return v;
			}
		}

		// SIM profiles keep only change-number, change-photo and, when the
		// VN_SETTINGS_vm_support_for_sim_profile flag is true, voicemail; the country row is
		// hidden too.
		if (mCurrentProfile.isSimProfile()) {
			mAvailabilityLayout.setVisibility(View.GONE);
			mAvailabilityLine.setVisibility(View.GONE);

			if (!getActivity().getResources().getBoolean(R.bool.VN_SETTINGS_vm_support_for_sim_profile)) {
				mVoiceMailLayout.setVisibility(View.GONE);
				mVoiceMailLine.setVisibility(View.GONE);
			} else {
				mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
			}

			mDeleteProfileLayout.setVisibility(View.GONE);
			mDeleteProfileLine.setVisibility(View.GONE);
			mRenameLayout.setVisibility(View.GONE);
			mRenameLine.setVisibility(View.GONE);
			v.findViewById(R.id.country_layout).setVisibility(View.GONE);
		} else {
			mChangeNumberLayout.setVisibility(View.GONE);
			mChangeNumberLine.setVisibility(View.GONE);

			// When mActivity is set and VN_SETTING_show_delete is false, only the delete row is
			// hidden, and its click listener is still attached below.
			if (mActivity != null && !mActivity.getResources().getBoolean(R.bool.VN_SETTING_show_delete)) {
				mDeleteProfileLayout.setVisibility(View.GONE);
			}
			v.findViewById(R.id.country_layout).setVisibility(View.VISIBLE);

			mRenameLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Rename));
			mDeleteProfileLayout.setOnClickListener(new ProfileItemClickListener(ITEM.DeleteProfile));
			mAvailabilityLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Availability));
			mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
		}

		mChangePhotoLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));
		mUserImageV.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));

		mBtnRenew.setOnClickListener(new ProfileItemClickListener(ITEM.Renew));
		v.findViewById(R.id.information_layout).setOnClickListener(new ProfileItemClickListener(ITEM.Information));

		String country = mCurrentProfile.getCountry();
		// A Locale with an empty language and the profile's country code; getDisplayCountry
		// returns that region's name in the device's default locale, so "FR" gives "France" on an
		// English device.
		Locale loc = new Locale("", country);
		String countryName = loc.getDisplayCountry();
		mCountryTv.setText(countryName);

		mCountryFlagImg.setImageResource(VykeUtils.getCountryFlagResId(country));

		// The change-number row gets no click handler on either branch.
		mChangeNumberLayout.setOnClickListener(null);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		if(mListener == null){
			mListener = new ProfileAttachmentListener();
		}
		ZalteriaSDK.getProfileManager().registerProfileImageDownloadListener(mListener);

		if(mProfileUpdateListener == null){
			mProfileUpdateListener = new ProfileUpdateListener();
		}

		ZalteriaSDK.getProfileManager().registerProfileUpdateListener(mProfileUpdateListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mListener != null) {
			ZalteriaSDK.getProfileManager().unregisterProfileImageDownloadListener(mListener);
			mListener = null;
		}

		if(mProfileUpdateListener != null) {
			ZalteriaSDK.getProfileManager().unregisterProfileUpdateListener(mProfileUpdateListener);
			mProfileUpdateListener = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		update();
	}

	/**
	 * In dual pane the Renew item opens in the detail pane; otherwise SimpleDefaultActivity starts
	 * with screen code 41 and the profile's country in the "Country" extra.
	 */
	private void moveToRenewPage() {
		if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
			((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(ProfileSettingsFragment.ITEM.Renew);
		} else {
			Intent i = SimpleDefaultActivity.getIntent(getActivity(), 41);
			Bundle bundle = new Bundle();
			bundle.putString("Country", mCurrentProfile.getCountry());
			i.putExtras(bundle);
			getActivity().startActivity(i);
		}
	}

	/**
	 * The crop screen's result comes back to onActivityResult with GET_IMAGE_REQ_CODE.
	 */
	private void startActivityForImage() {
		final Intent intentGetImage = new Intent(getActivity(), CropImageActivity.class);
		startActivityForResult(intentGetImage, GET_IMAGE_REQ_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the first image is taken this way, because mImageUrl is never cleared here; a null
		// result or one with no "file" extra is ignored.
		if (requestCode == GET_IMAGE_REQ_CODE && TextUtils.isEmpty(mImageUrl)) {
			if (data != null) {
				if (data.hasExtra("file")) {
					mImageUrl = data.getStringExtra("file");
					Uri outputFileUri = Uri.fromFile(new File(mImageUrl));
					mCurrentProfile.updateProfileImage(outputFileUri);
					mUserImageV.setImageURI(Uri.parse(mImageUrl));
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		updateProfile();
		LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver, new IntentFilter("image"));
		setPermissionListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is kept across configuration changes, so mCurrentProfile and mImageUrl
		// survive while the views are rebuilt.
		setRetainInstance(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Stops after updateProfile when there is no profile, because the host is already finishing
	 * and the view fields would have nothing to show.
	 */
	private void update() {
		Log.d(TAG, "update: ");
		updateProfile();
		if (mCurrentProfile == null) {
			return;
		}
		updateValues();
	}

	/**
	 * Always overwrites the field and returns nothing, so callers must check mCurrentProfile for
	 * null themselves.
	 */
	private void updateProfile() {
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		if (mCurrentProfile == null) {
			getActivity().finish();
		}
	}

	/**
	 * SIM profiles hide the expiry block. Otherwise the profile's own expiry string is used, but
	 * when PROFILE_SETTING_show_bundle_expire_time and SUPPORT_LIMITED_UNLIMITED_PURCHASE are both
	 * true and balance info has bundles, the first bundle's expiry replaces it.
	 */
	private void updateExpireDetails() {

		if (mCurrentProfile.isSimProfile()) {
			mExpireView.setVisibility(View.GONE);
			mTvExpireDate.setText("");
			mExpireHideView.setVisibility(View.GONE);
		} else {
			mExpireView.setVisibility(View.VISIBLE);
			String expireDate = mCurrentProfile.getExpire();

			// Prefer the first credit bundle's expiry over the profile's own expiry when configured
			if (getActivity().getResources().getBoolean(
					R.bool.PROFILE_SETTING_show_bundle_expire_time)) {
				BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;

				if (balanceInfo != null && this.mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)){
					if(balanceInfo.getBundleList().size() > 0){
						expireDate 			= balanceInfo.getBundleList().get(0).getExpiry();
					}
				}
			}

			// The pattern has no zone, so the string is read in the device's default time zone; a
			// string that doesn't fit leaves expireTime null, which hides the block below.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			Date expireTime = null;

			try {
				expireTime = sdf.parse(expireDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (expireTime != null) {
				// Counts as expired unless the current time is strictly before the parsed instant,
				// so the exact expiry moment already counts as expired.
				boolean isExpired = true;

				long millis = expireTime.getTime();

				if (System.currentTimeMillis() < millis) {
					isExpired = false;
				}

				// Expired profiles get the overlay, and the rename, availability, voicemail and
				// photo taps are removed; in dual pane the detail pane is cleared too, so no
				// editor stays open.
				if (isExpired) {
					// Expired profiles cannot be edited until renewed
					mTvExpireDate.setText(VykeUtils.getString(R.string.COMMON_Expired));
					mExpireHideView.setVisibility(View.VISIBLE);
					mRenameLayout.setOnClickListener(null);
					mAvailabilityLayout.setOnClickListener(null);
					mVoiceMailLayout.setOnClickListener(null);
					mChangePhotoLayout.setOnClickListener(null);
					mUserImageV.setOnClickListener(null);

					if (mActivity instanceof MainMenuItemsActivity && ((MainMenuItemsActivity) mActivity).isDualPane()) {
						((MainMenuItemsActivity) mActivity).showEmptyScreenInDetailPane();
					}

				} else {
					// The stored year-month-day-time value is shown as day-month-year only,
					// appended after the "expires" string.
					SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MM-yyyy");
					String expireOn = displayFormat.format(expireTime);

					mTvExpireDate.setText(VykeUtils.getString(R.string.COMMON_expires)
							+ " " + expireOn);

					mExpireHideView.setVisibility(View.GONE);
					// Handlers are attached again on each non-expired update, so the rows work
					// again after a renewal without rebuilding the view.
					mRenameLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Rename));
					mAvailabilityLayout.setOnClickListener(new ProfileItemClickListener(ITEM.Availability));
					mVoiceMailLayout.setOnClickListener(new ProfileItemClickListener(ITEM.VoiceMail));
					mChangePhotoLayout.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));
					mUserImageV.setOnClickListener(new ProfileItemClickListener(ITEM.ChangePhoto));

				}
			} else {
				// An expiry that can't be parsed hides the block and leaves the current click
				// handlers unchanged.
				mExpireView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A SIM profile shows a fixed string in place of a name. A profile image with a non-empty path
	 * is shown; otherwise the initials of the shown name are drawn at 18sp and the label asks to
	 * add a photo.
	 */
	private void updateValues() {
		String name;

		if (mCurrentProfile.isSimProfile()) {
			name = VykeUtils.getString(R.string.MENU_SIM_no_text);
		} else {
			name = mCurrentProfile.getProfileName();
		}


		// Run before the text fields are set; for non-SIM profiles it also decides which rows stay
		// clickable.
		updateExpireDetails();

		mProfileNameTv.setText(name);
		mProfileNumberTv.setText("+" + mCurrentProfile.getProfileNumber());

		InviteHelper.setAvailabilityIcon(mCurrentProfile, mAvailabiltyStatusImg);

		Uri imageUri = mCurrentProfile.getProfileImageUri();
		if (imageUri != null && !TextUtils.isEmpty(imageUri.getPath())) {
			mChangePhotoTv.setText(VykeUtils.getString(R.string.SETTINGS_Change_photo));
			mUserImageV.setImageURI(imageUri);
			mUserImageV.setBorderColor(ContextCompat.getColor(getActivity(), R.color.profile_item_border_color));
		} else {
			mChangePhotoTv.setText(VykeUtils.getString(R.string.SETTINGS_Add_photo));
			if (!TextUtils.isEmpty(name)) {
				String init = StringUtils.getInitials(name);
				mUserImageV.setCharValue(init);
				mUserImageV.setCharTextSize((int) VykeUtils.spToPx(18.0F), false);
			}
		}
	}

	@Override
	public void onRequestedPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                         @NonNull int[] grantResults) {

		// Only the gallery request is handled; it checks the missing media permissions again
		// instead of reading grantResults, and opens the picker only when none are missing.
		switch (requestCode) {
			case REQUEST_CODE_GALLERY: {
				if (PermissionUtils.getMissingMediaPermissions(getActivity()).isEmpty()) {
					startActivityForImage();
				}
				break;
			}
		}
	}

	/**
	 * Marks only the row whose item is open in the detail pane; any other item clears all three
	 * rows.
	 */
	private void updateSelectedViewState(ITEM item) {
		mAvailabilityLayout.setSelected(item == ITEM.Availability);
		mVoiceMailLayout.setSelected(item == ITEM.VoiceMail);
		mRenameLayout.setSelected(item == ITEM.Rename);
	}

	/**
	 * Identifies the action behind each row and is also passed to showSettingMenuItemsInDualPane.
	 */
	public enum ITEM {
		Availability,
		VoiceMail,
		ChangePhoto,
		Rename,
		DeleteProfile,
		ChangeNumber,
		Renew,
		Information

	}

	/**
	 * Only completion matters here: it re-runs update on the UI thread so that a downloaded
	 * profile image is shown.
	 */
	private class ProfileAttachmentListener implements FileTransferListener {
		@Override
		public void onFileTransferStarted(FileTransfer fileTransfer) {
		}

		@Override
		public void onFileTransferFail(FileTransfer fileTransfer, ZKFileTransferException e) {
		}

		@Override
		public void onFileTransferComplete(FileTransfer fileTransfer) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ProfileSettingsFragment.this.update();
				}
			});
		}

		@Override
		public void onFileTransferProgress(FileTransfer fileTransfer) {
		}
	}

	/**
	 * Fetches the active profile again and redraws on the UI thread; update then reloads it a
	 * second time.
	 */
	private class ProfileUpdateListener implements ProfileManager.ProfileUpdateListener
	{


		@Override
		public void profileUpdated() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
					ProfileSettingsFragment.this.update();
				}
			});
		}

	}

	/**
	 * One instance per row, each holding the ITEM its tap runs.
	 */
	public class ProfileItemClickListener implements View.OnClickListener {
		private ITEM mItem;

		public ProfileItemClickListener(ITEM item) {
			mItem = item;
		}

		@Override
		public void onClick(View view) {
			// In dual-pane mode these items open in the detail pane instead of a new screen
			if (mActivity instanceof MainMenuItemsActivity && (mItem == ITEM.Availability || mItem ==
					ITEM.Rename || mItem == ITEM.VoiceMail) &&
					((MainMenuItemsActivity) mActivity).isDualPane()) {
				((MainMenuItemsActivity) mActivity).showSettingMenuItemsInDualPane(mItem);
				updateSelectedViewState(mItem);
				return;
			}

			// Stays null for the cases that return early and for DeleteProfile, which only opens a
			// dialog; ChangeNumber has no case, so its tap does nothing.
			Intent intent = null;
			switch (mItem) {
				case Availability:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 36);
					break;
				case VoiceMail:
					intent = new Intent(getActivity(), SimpleDefaultActivity.class);
					intent.putExtras(ProfileVoiceMailFragment.getVoiceMailMainBundle(false));
					break;
				case ChangePhoto:


					// If any media permission is missing, it is requested with
					// REQUEST_CODE_GALLERY and the picker waits for the permission callback;
					// otherwise the picker opens at once.
					List<String> missingPermissions = PermissionUtils.getMissingMediaPermissions(getActivity());

					if (!missingPermissions.isEmpty()) {
						// Copies the list into an array of the same size, which requestPermissions
						// needs.
						String[] array  = new String[missingPermissions.size()];
						array =  missingPermissions.toArray(array);

						androidx.core.app.ActivityCompat.requestPermissions(getActivity(),
								array,
								REQUEST_CODE_GALLERY);
						return;
					}

					startActivityForImage();
					return;
				case Rename:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 26);
					break;
				case Information:
					intent = SimpleDefaultActivity.getIntent(getActivity(), 45);
					break;
				case DeleteProfile:
					if (mCurrentProfile == null) {
						return;
					}
					// On confirm, a progress dialog is shown and the profile is deleted; success
					// dismisses it and finishes the host, while an error only dismisses it and
					// leaves this screen open.
					CustomDialog.PositiveClickListener listener = new CustomDialog.PositiveClickListener() {
						@Override
						public void onClick() {
							ProgressDialogHelper.showProgress(mActivity);

							mCurrentProfile.deleteProfile(new Callbacks.VoidCallback() {
								@Override
								public void onSuccess() {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ProgressDialogHelper.dismissProgress();
											getActivity().finish();
										}
									});
								}

								@Override
								public void onError(int errorCode, String errorMessage) {
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ProgressDialogHelper.dismissProgress();
										}
									});
								}
							});
						}
					};
					// The cancel button has no listener, so cancelling only closes the dialog.
					DialogUtils.createConfirmDialog(getActivity(), R.string.SETTINGS_Delete_profile_confirmation_alert_msg, R.string.COMMON_yes, listener, R.string.COMMON_cancel,
							null);
					break;
				case Renew:
					// With limited/unlimited purchase support, screen code 30 opens; otherwise
					// moveToRenewPage picks between the dual pane and its own screen.
					if (mActivity.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
						intent = SimpleDefaultActivity.getIntent(mActivity, 30);
					} else {
						moveToRenewPage();
						return;
					}
					break;
			}

			// Only cases that built an Intent reach this start call.
			if (intent != null) {
				getActivity().startActivity(intent);
			}
		}
	}
}
