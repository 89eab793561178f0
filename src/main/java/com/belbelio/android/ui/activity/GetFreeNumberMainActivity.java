/*
 * Decides on creation whether to show a free-number offer or skip it. If the SDK reports more than
 * one profile, or the VN_Support_Free flag is off, it starts the main screen and then onboarding
 * and finishes. Otherwise it starts onboarding and shows the offer with two buttons. Both buttons
 * open the main screen and finish; the get-number button also opens the purchase screen.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.fragments.PurchaseProfileFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.List;

/**
 * Offers a free number to users with at most one profile; everyone else
 * goes straight to the main screen.
 */
public class GetFreeNumberMainActivity extends AppCompatActivity {

    /**
     * Asks the app's screen resolver for screen 1 and starts it. Every exit path calls this before
     * starting anything else, so the main screen sits below whatever is started next.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this,
                AppState.getInstance().createScreenResolver()
                        .getScreen(1));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List profileList = ZalteriaSDK.getProfileManager().getAllProfile();
        // && binds tighter than ||, so a null profile list with free support on takes the offer
        // branch. For example, 2 profiles skip the offer, and 1 profile with the flag true shows
        // it.
        if (profileList != null && profileList.size() > 1 || !getResources().getBoolean(R.bool.VN_Support_Free)) {

            openMainScreen();
            Intent onboardingIntent = new Intent(this, OnBoardingScreenActivity.class);
            startActivity(onboardingIntent);
            finish();
        } else {
            // This activity is not finished here, so the offer stays underneath onboarding.
            Intent intent = new Intent(this, OnBoardingScreenActivity.class);
            startActivity(intent);

            setContentView(R.layout.activity_get_free_number_main);

            if(!InviteHelper.isTablet(this))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            final ZalteriaButton trialButton = ZalteriaButton.class.cast(findViewById(R.id.later));
            final ZalteriaButton signInButton = ZalteriaButton.class.cast(findViewById(R.id.get_free_number));

            // The later button only opens the main screen and closes the offer.
            trialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openMainScreen();
                    finish();
                }
            });

            VykeUtils.setBackgroundCompat(signInButton,
                    new ButtonDrawable(this, VykeUtils.getColorById(R.color.green_button_color)).getFlatStateDrawable());
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMainScreen();

                    // Passes the Google-only purchase bundle so the purchase screen is restricted
                    // to that flow; finish() then drops the offer from the back stack.
                    Intent intent = new Intent(GetFreeNumberMainActivity.this, PurchaseProfileActivity.class);
                    intent.putExtras(PurchaseProfileFragment.getGoogleOnlyPurchaseBundle());
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
