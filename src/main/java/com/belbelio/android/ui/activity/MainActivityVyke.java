/*
 * Home screen activity: on first creation it adds NewHomeScreenFragment, refreshes the
 * call-through number and checks its launch intent for notification flags. openFromNotification is
 * reached from both onCreate and onNewIntent. It may first switch the current profile, then start
 * one follow-up screen chosen from the intent's extras.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belbelio.android.NotificationHelper;
import com.belbelio.android.ui.fragments.NewHomeScreenFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

/**
 * The home screen: hosts NewHomeScreenFragment and opens the list a notification points at.
 */
public class MainActivityVyke extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.single_fragment_container);
        // After a recreation the fragment manager restores the earlier fragment itself, so adding
        // it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NewHomeScreenFragment(), FRAGMENT_TAG).commit();
        }
        // the network switch and local-access calls read the call-through number
        InnerAPI.getVykeManager().updateCallThroughNumber();
        // This runs only on first creation, so a rotation does not reopen the list.
        if (savedInstanceState == null) {
            openFromNotification(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see this intent, not the one the activity was launched with.
        setIntent(intent);
        openFromNotification(intent);
    }

    private void openFromNotification(Intent intent) {
        // && binds tighter than ||, so this returns when the intent is null or all three flags are
        // false; one true flag is enough to go on.
        if (intent == null || !intent.getBooleanExtra("IS_FROM_NOTIFICATION", false)
                && !intent.getBooleanExtra(NotificationHelper.EXTRA_IS_MISSED_CALL, false)
                && !intent.getBooleanExtra("is_for_rewards", false)) {
            return;
        }
        String profileId = intent.getStringExtra("BR_PROFILE_ID");
        if (!TextUtils.isEmpty(profileId)) {
            Profile profile = ZalteriaSDK.getProfileManager().getProfileForProfileId(profileId);
            if (profile != null) {
                ZalteriaSDK.getProfileManager().setCurrentProfile(profile);
            }
        }
        // The first true flag wins: is_for_im opens item 5, then is_for_sms 27, voice mail 28,
        // missed call 4, and rewards the dialog. An intent with only IS_FROM_NOTIFICATION set
        // opens nothing here.
        Intent next = null;
        if (intent.getBooleanExtra("is_for_im", false)) {
            next = MainMenuItemsActivity.getMainMenuItemIntent(this, 5);
        } else if (intent.getBooleanExtra("is_for_sms", false)) {
            next = MainMenuItemsActivity.getMainMenuItemIntent(this, 27);
        } else if (intent.getBooleanExtra("is_for_voice_mail", false)) {
            next = MainMenuItemsActivity.getMainMenuItemIntent(this, 28);
        } else if (intent.getBooleanExtra(NotificationHelper.EXTRA_IS_MISSED_CALL, false)) {
            next = MainMenuItemsActivity.getMainMenuItemIntent(this, 4);
        } else if (intent.getBooleanExtra("is_for_rewards", false)) {
            next = new Intent(this, RewardsDialogActivity.class);
        }
        if (next != null) {
            startActivity(next);
        }
    }
}
