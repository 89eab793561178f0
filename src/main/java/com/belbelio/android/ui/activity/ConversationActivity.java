/*
 * Hosts a ConversationFragment, built from the launching intent's extras, under a toolbar whose
 * title text view is set through setTile. When the intent is flagged is_for_message, it first
 * makes a profile the active SDK profile: the one named by BR_PROFILE_ID, or the SIM profile when
 * that extra is empty. On tablets it may instead forward to the main menu screen. A fresh launch
 * builds the fragment, while a recreated activity only looks it up again. A new intent restarts
 * the whole activity with the new extras.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.ui.fragments.ConversationFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;

public class ConversationActivity extends BaseActivity {
	private static final String TAG = ConversationActivity.class.getSimpleName();

	private ConversationFragment mConversationFragment;

	private ZalteriaTextView mTitleTV;

	private void updateFragment(Intent intent) {
		if (intent == null) {
			finish();
		} else {
			mConversationFragment = new ConversationFragment();
			mConversationFragment.setArguments(intent.getExtras());

			FragmentManager fm = getSupportFragmentManager();

			final boolean isForMessage = intent.getBooleanExtra("is_for_message", false);
			if (isForMessage) {
				String profileId = intent.getStringExtra("BR_PROFILE_ID");
				LocalLog.verbose(TAG, "profileId : " + profileId);
				Profile activeProfile = ZalteriaSDK.getProfileManager().getActiveProfile();
				Profile profileToSwitch = null;
				// An empty or missing id falls back to the SIM profile, and that profile's id is
				// copied into profileId so the case-insensitive comparison below has a value to
				// test.
				if (!TextUtils.isEmpty(profileId)) {
					profileToSwitch = ZalteriaSDK.getProfileManager().getProfileForProfileId(profileId);
				} else {
					profileToSwitch = ZalteriaSDK.getProfileManager().getSimProfile();
					profileId = profileToSwitch.getProfileId();
				}

				if (!profileId.equalsIgnoreCase(activeProfile.getProfileId())) {
					ZalteriaSDK.getProfileManager().setCurrentProfile(profileToSwitch);
				}
			}

			if (InviteHelper.isTablet(this) && isForMessage && intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				Intent i = null;
				// The first matching flag wins, checked in the order is_for_im, is_for_sms,
				// is_for_voice_mail, and each maps to its own fixed menu item number; with none of
				// them, i stays null and this activity stays open.
				if (bundle.containsKey("is_for_im")) {
					i = MainMenuItemsActivity.getMainMenuItemIntent(this, 5);
				} else if (bundle.containsKey("is_for_sms")) {
					i = MainMenuItemsActivity.getMainMenuItemIntent(this, 27);
				} else if (bundle.containsKey("is_for_voice_mail")) {
					i = MainMenuItemsActivity.getMainMenuItemIntent(this, 28);
				}
				if (null != i) {
					startActivity(i);
					finish();
				}

			}

			fm.beginTransaction().add(R.id.content_frame, mConversationFragment).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results reach the fragment only through this forward, so the reference must point at the
		// instance that is actually shown.
		if (mConversationFragment != null) {
			mConversationFragment.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
		setContentView(R.layout.activity_simple_default_screen_with_padding);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTitleTV = (ZalteriaTextView) findViewById(R.id.title);
		mTitleTV.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle("");

		// On recreation the fragment manager restores the earlier fragment itself, so adding a new
		// one would stack a duplicate; only the reference is recovered.
		if (savedInstanceState == null) {
			updateFragment(getIntent());
		} else {
			mConversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
		}
		updateBackArrowColor();
	};

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LocalLog.verbose(TAG, "onNewIntent : ");
		// Rather than updating the shown conversation in place, this instance is finished and a
		// new one is started with the new intent's extras, so onCreate rebuilds the fragment from
		// them.
		finish();

		final Intent i = new Intent(this, ConversationActivity.class);
		intent.getExtras().getBoolean("IS_FROM_NOTIFICATION", false);
		i.putExtras(intent.getExtras());
		startActivity(i);
	}

	public void setTile(String title) {
		mTitleTV.setText(title);
	}
}
