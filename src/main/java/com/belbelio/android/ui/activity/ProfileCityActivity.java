/*
 * Hosts a ProfileCityFragment under a toolbar titled State or City, chosen from the "category"
 * extra. The activity relays a selection: when a child started with
 * PurchaseProfileActivity.REQUEST_CODE_CITY returns RESULT_OK with data, its "city_key" and
 * "city_state" extras are copied into a new intent and this activity finishes with RESULT_OK. The
 * home button finishes without setting a result.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.ProfileCityFragment;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class ProfileCityActivity extends BaseActivity {

    private ProfileCityFragment profileCityFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All three conditions must hold. Otherwise the result is ignored and this screen stays
        // open.
        if (resultCode == RESULT_OK && data != null && PurchaseProfileActivity.REQUEST_CODE_CITY == requestCode) {
            VNStateCity selectedcity = (VNStateCity) data.getSerializableExtra("city_key");
            VNStateCity selectedstate = (VNStateCity) data.getSerializableExtra("city_state");
            // These branches only log. A null city or state is still passed on in the result.
            if(selectedcity != null)
                Log.d("MMweew","City not null "+selectedcity.getName());
            else
                Log.d("MMewwe","City is null ");

            if(selectedstate != null)
                Log.d("MMwerwe","state not null "+selectedstate.getName());
            else
                Log.d("MMweewews","state is null ");

            // Only these two extras are carried over, so any other extras in data are not
            // forwarded.
            Intent resultIntent =  new Intent()  ;
            resultIntent.putExtra("city_key", selectedcity);
            resultIntent.putExtra("city_state", selectedstate);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        // Extras must be present, since the category is read from them below.
        Bundle extras = getIntent().getExtras();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView titleTextView = (ZalteriaTextView) findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        getSupportActionBar().setTitle("");
        updateBackArrowColor();

        if (savedInstanceState == null) {
            profileCityFragment = new ProfileCityFragment();
            profileCityFragment.setArguments(extras);

            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, profileCityFragment).commit();
        } else {
            // After recreation the fragment manager has restored the fragment, so it is found in
            // content_frame rather than created again.
            profileCityFragment = (ProfileCityFragment)  getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        // category is an ordinal of VNStateCity.Category, and a missing key gives 0, the first
        // constant. An index outside the enum throws ArrayIndexOutOfBoundsException. A category
        // other than State or City leaves the title unset.
        int category = extras.getInt("category",0);
        VNStateCity.Category cat = VNStateCity.Category.values()[category];
        if(cat == VNStateCity.Category.State)
            titleTextView.setText(VykeUtils.getString(R.string.CREATE_PROFILE_State_title));

        if(cat == VNStateCity.Category.City)
            titleTextView.setText(VykeUtils.getString(R.string.CREATE_PROFILE_City_title));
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
