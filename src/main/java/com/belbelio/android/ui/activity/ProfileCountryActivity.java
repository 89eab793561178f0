/*
 * Hosts a ProfileCountryFragment under a toolbar titled Country, locked to portrait on phones.
 * When a child started with PurchaseProfileActivity.REQUEST_CODE_CITY returns RESULT_OK with data,
 * the activity relays "city_key" and "city_state" together with the country currently selected in
 * the fragment, then finishes with RESULT_OK. The home button finishes without setting a result.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.ProfileCountryFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class ProfileCountryActivity extends BaseActivity {

    ProfileCountryFragment mProfileCountryFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold. Otherwise the result is ignored and this screen stays
        // open.
        if (resultCode == RESULT_OK && data != null && PurchaseProfileActivity.REQUEST_CODE_CITY == requestCode) {
            VNStateCity selectedcity = (VNStateCity) data.getSerializableExtra("city_key");
            VNStateCity selectedstate = (VNStateCity) data.getSerializableExtra("city_state");

            Intent resultIntent =  new Intent()  ;
            resultIntent.putExtra("city_key", selectedcity);
            resultIntent.putExtra("city_state", selectedstate);
            // The country is read from the fragment when the result arrives, so it reflects the
            // user's latest choice.
            resultIntent.putExtra("country_key", mProfileCountryFragment.getSelectedCountry());
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The extras are handed to the fragment as they are and may be null.
        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(VykeUtils.getString(R.string.CREATE_PROFILE_Country_title));
        getSupportActionBar().setTitle("");
        updateBackArrowColor();

        if (savedInstanceState == null) {
            mProfileCountryFragment = new ProfileCountryFragment();
            mProfileCountryFragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mProfileCountryFragment).commit();
        } else {
            // After recreation the field is reassigned from content_frame, so onActivityResult
            // reads the live fragment's selection.
            mProfileCountryFragment = (ProfileCountryFragment)  getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen. Every item returns true, so all items count as handled.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

        }
        return true;
    }

}
