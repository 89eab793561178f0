/*
 * Shows and changes the active profile's voicemail setting through two clickable rows, in one of
 * two modes chosen by a boolean argument. In the main mode, row 1 shows On or Off and opens the
 * on/off chooser, and row 2 opens greeting setup and is enabled only while voicemail is on. In the
 * chooser mode, the rows turn voicemail on or off, and a tick marks the current state. onAttach
 * reads the mode and caches the On/Off strings before onCreateView uses them. onResume loads the
 * profile that onClick and updateScreen depend on.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belbelio.android.ui.activity.MainMenuItemsActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ProfileVoiceMailFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Argument key for the mode flag; getVoiceMailMainBundle writes it and onAttach reads it.
	 */
	private static final String BUNDLE_IS_ON_OFF_SCREEN = "is_on_off_screen";
	private RelativeLayout mFirstLayout;
	private RelativeLayout mSecondLayout;
	private ZalteriaTextView mFirstViewTxt;
	private ZalteriaTextView mSecondViewTxt;
	private ImageView mFirstImage;
	private ImageView mSecondImage;
	/**
	 * False means the main screen; true means the on/off chooser.
	 */
	private boolean mIsOnOffScreen = false;
	/**
	 * Assigned only in onResume; updateScreen and onClick dereference it, so they rely on onResume
	 * having run first.
	 */
	private Profile mCurrentProfile;
	private String mOnString;
	private String mOffString;
	/**
	 * Set as view tags on the two row layouts and compared in onClick; the values only need to
	 * differ from each other.
	 */
	private static final int TAG_ROW_1 = 0;
	private static final int TAG_ROW_2 = 2;

	/**
	 * Besides the mode flag, the bundle carries a fixed "id" of 38. onClick builds it with true to
	 * open the chooser screen.
	 */
	public static Bundle getVoiceMailMainBundle(boolean isOnOffScreen) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(BUNDLE_IS_ON_OFF_SCREEN, isOnOffScreen);
		bundle.putInt("id", 38);
		return bundle;
	}

	/**
	 * Main mode: row 1 reports On/Off, and the greeting row is enabled in normal text colour only
	 * when voicemail is on; otherwise it is disabled and drawn in the sub-text colour.
	 */
	private void updateMainScreen(boolean isEnable) {
		mFirstViewTxt.setText(isEnable ? mOnString : mOffString);
		mSecondLayout.setEnabled(isEnable);
		mSecondViewTxt
				.setTextColor(isEnable ? VykeUtils.getResources().getColor(
						R.color.text_color) : VykeUtils.getResources()
						.getColor(R.color.sub_text_color));
	}

	/**
	 * Chooser mode: highlights the row that matches the state and shows only its tick. For
	 * example, false gives row 1 the sub-text colour with its tick gone, and row 2 the normal
	 * colour with its tick visible.
	 */
	private void updateOnOffScreen(boolean isEnable) {
		mFirstViewTxt
				.setTextColor(isEnable ? VykeUtils.getResources().getColor(
						R.color.text_color) : VykeUtils.getResources()
						.getColor(R.color.sub_text_color));
		mSecondViewTxt
				.setTextColor(!isEnable ? VykeUtils.getResources().getColor(
						R.color.text_color) : VykeUtils.getResources()
						.getColor(R.color.sub_text_color));
		mFirstImage.setVisibility(isEnable ? View.VISIBLE : View.GONE);
		mSecondImage.setVisibility(isEnable ? View.GONE : View.VISIBLE);
	}

	/**
	 * Only the Default and Custom settings count as on; any other value is shown as off.
	 */
	private void updateScreen() {
		Profile.VoiceMailSetting voiceSettings = mCurrentProfile.getVoiceMailSetting();
		boolean isEnabled = false;
		if (voiceSettings == Profile.VoiceMailSetting.Default
				|| voiceSettings == Profile.VoiceMailSetting.Custom) {
			isEnabled = true;
		}
		if (mIsOnOffScreen) {
			updateOnOffScreen(isEnabled);
		} else {
			updateMainScreen(isEnabled);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		// Without arguments, the fragment stays in the main mode.
		if (null != bundle) {
			mIsOnOffScreen = bundle.getBoolean(BUNDLE_IS_ON_OFF_SCREEN, false);
		}
		mOnString = VykeUtils.getString(R.string.COMMON_On);
		mOffString = VykeUtils.getString(R.string.COMMON_Off);
	}

	@Override
	public void onClick(View view) {
		// Both rows get an Integer tag in onCreateView, so this unboxing relies on clicks coming
		// only from those rows.
		final int tag = (Integer) view.getTag();
		if (tag == TAG_ROW_1) {
			if (mIsOnOffScreen) {
				mCurrentProfile.enableDefaultVoiceMail();
			} else {
				// On a dual-pane MainMenuItemsActivity, the host shows the chooser in its own pane
				// and the return skips updateScreen; otherwise a separate activity is started with
				// chooser arguments.
				if (mActivity instanceof MainMenuItemsActivity) {
					if (((MainMenuItemsActivity) mActivity).isDualPane()) {
						((MainMenuItemsActivity) mActivity)
								.showProfileVoiceMailOnOffInDualPane();
						return;
					}
				}
				Intent intent = new Intent(getActivity(),
						SimpleDefaultActivity.class);
				intent.putExtras(getVoiceMailMainBundle(true));
				startActivity(intent);
			}
		} else if (tag == TAG_ROW_2) {
			if (mIsOnOffScreen) {
				// In the chooser, row 2 switches voicemail off, mirroring row 1 enabling the
				// default voicemail.
				mCurrentProfile.disableVoiceMail();
			} else {
				if (mActivity instanceof MainMenuItemsActivity) {
					if (((MainMenuItemsActivity) mActivity).isDualPane()) {
						((MainMenuItemsActivity) mActivity)
								.showSetProfileVoiceMailInDualPane();
						return;
					}
				}
				Intent intent = new Intent(getActivity(),
						SimpleDefaultActivity.class);
				// In the main mode, row 2 opens greeting setup, using
				// ProfileSetVoiceMailFragment's arguments.
				intent.putExtras(ProfileSetVoiceMailFragment.getBundle());
				startActivity(intent);
			}
		}
		// Re-reads the profile so the text, colours and ticks follow the change made just above.
		updateScreen();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the mode flag and the cached strings across configuration
		// changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_voice_mail_main,
				null);
		mFirstLayout = (RelativeLayout) view
				.findViewById(R.id.voice_mail_row_1);
		mFirstViewTxt = (ZalteriaTextView) view
				.findViewById(R.id.voice_mail_row_1_txt);
		mFirstImage = (ImageView) view
				.findViewById(R.id.voice_mail_row_1_img);
		mSecondLayout = (RelativeLayout) view
				.findViewById(R.id.voice_mail_row_2);
		mSecondViewTxt = (ZalteriaTextView) view
				.findViewById(R.id.voice_mail_row_2_txt);
		mSecondImage = (ImageView) view
				.findViewById(R.id.voice_mail_row_2_img);

		int iconTint = VykeUtils
				.getColorById(R.color.voice_mail_tick_icon_color);
		mFirstImage.setImageDrawable(ThemeManager.getTintedDrawable(
				R.drawable.ic_tick, iconTint));
		mSecondImage.setImageDrawable(ThemeManager.getTintedDrawable(
				R.drawable.ic_tick, iconTint));
		mFirstLayout.setTag(TAG_ROW_1);
		mSecondLayout.setTag(TAG_ROW_2);

		mFirstLayout.setOnClickListener(this);
		mSecondLayout.setOnClickListener(this);
		// In the chooser the row labels are fixed, and updateScreen sets the ticks. In the main
		// mode both ticks are hidden here, because updateMainScreen never touches the images.
		if (mIsOnOffScreen) {
			mFirstViewTxt.setText(mOnString);
			mSecondViewTxt.setText(mOffString);
		} else {
			mFirstViewTxt.setText(mOnString);
			mSecondViewTxt.setText(VykeUtils
					.getString(R.string.COMMON_Greetings));
			mFirstImage.setVisibility(View.GONE);
			mSecondImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The profile is fetched on every resume, so a change made in the separately started
		// chooser shows up on return.
		mCurrentProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
		updateScreen();
	}

}
