/*
 * Decides between the registration flow and moving on. When the SDK account manager reports that
 * registration is needed, RegistrationFragment is shown. Otherwise the user is forwarded straight
 * away. moveToMainView is the single exit: it opens the terms screen until terms are accepted, and
 * after that screen 1 of the screen resolver. It then closes this activity. A successful result
 * from the verification screen also leads into moveToMainView.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.fragments.RegistrationFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.InviteHelper;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;

public class RegistrationActivity extends BaseActivity{

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it shows the platform's
     * resolution dialog for a user-fixable error, or closes the activity, and returns false in
     * both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    public void moveToMainView()
    {
        // `accepted_terms` defaults to false, so until it is stored as true, every exit goes
        // through the terms screen.
        boolean needToAcceptPrivacy = !AppPreferences.getInstance().getBoolean("accepted_terms", Boolean.FALSE);
        if (!needToAcceptPrivacy)
        {
            Intent intent = new Intent(RegistrationActivity.this, AppState.getInstance().createScreenResolver().getScreen(1));
            startActivity(intent);
        }else {
            Intent intent = new Intent(RegistrationActivity.this, TermsActivity.class);
            startActivity(intent);
        }
        // Finishing after either launch removes registration from the back stack.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful verification moves on. A cancelled verification leaves the user on the
        // registration screen.
        if (requestCode == RegistrationFragment.REQUEST_CODE_FOR_VERIFICATION_SCREEN && resultCode == Activity.RESULT_OK) {
            moveToMainView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        if (ZalteriaSDK.getAccountManager().userNeedsRegistration()) {
            setContentView(R.layout.single_fragment_container);

            if (!InviteHelper.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            if (savedInstanceState == null) {
                RegistrationFragment registrationFragment = new RegistrationFragment();
                registrationFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, registrationFragment).commit();
            }
            // Set each time the registration screen is built, including after recreation.
            AppPreferences.getInstance().putBoolean("need_to_update_reward", true);
        }else {
            moveToMainView();
        }
    }

}
