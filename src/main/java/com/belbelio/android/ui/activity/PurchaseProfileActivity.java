/*
 * Hosts the profile-purchase form fragment under a toolbar and feeds it the selections that picker
 * screens send back. onCreate sets up the title, the home icon and an optional skip button, then
 * creates the fragment or finds the one restored after recreation. onActivityResult tells the
 * pickers apart by request code and passes the country, city, state and duration objects from the
 * result extras into that fragment. The `isForFree` launch extra replaces the home icon with a
 * skip button, and both of them close the screen.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.belbelio.android.ui.fragments.PurchaseProfileFragment;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ThemeManager;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

public class PurchaseProfileActivity extends BaseActivity {
    public static final String INTENT_VALUE_CITY_KEY = "city_key";
    public static final String INTENT_VALUE_STATE_KEY = "city_state";
    public static final String INTENT_VALUE_DURATION_KEY = "duration_key";
    public static final String INTENT_VALUE_CATEGORY_KEY = "category";

    public static final String INTENT_VALUE_COUNTRY_KEY = "country_key";
    public static final String INTENT_VALUE_CATEGORY_LIST = "category_list";
    public static final String INTENT_VALUE_DURATION_LIST_KEY = "duration_list_key";
    public static final String INTENT_VALUE_COUNTRY = "country";

    /**
     * Request codes for the country, city and duration pickers. onActivityResult branches on them,
     * so they must stay distinct.
     */
    public static final int REQUEST_CODE_COUNTRY = 1001;
    public static final int REQUEST_CODE_CITY = 1002;
    public static final int REQUEST_CODE_DURATION = 1003;

    /**
     * Either created fresh in onCreate or looked up in the container after recreation.
     * onActivityResult writes every picker result into it.
     */
    PurchaseProfileFragment mPurchaseProfileFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and results without an intent are ignored, so the form keeps its current
        // selection.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_COUNTRY) {

                // getSerializableExtra returns null for a missing key, so a country result without
                // city or state clears those fields in the form.
                VNStateCity city = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_CITY_KEY);
                VNStateCity state = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_STATE_KEY);

                VNCountry country = (VNCountry) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_COUNTRY_KEY);
                // A country result replaces the whole location: country, city, state and the
                // duration below.
                mPurchaseProfileFragment.setCountry(country);

                mPurchaseProfileFragment.selectedCity(city);
                mPurchaseProfileFragment.selectedState(state);

                VNDuration duration = null;
                // The duration falls back to the country's first offered duration. For durations
                // [A, B] the form gets A, and a null or empty list sets it to null.
                if (country.getDurations() != null && country.getDurations().size() > 0) {
                    duration = country.getDurations().get(0);
                }
                mPurchaseProfileFragment.setDuration(duration);
            } else if (requestCode == REQUEST_CODE_CITY) {
                // A city result changes only city and state. The country and duration already in
                // the form stay as they are.
                VNStateCity city = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_CITY_KEY);
                VNStateCity state = (VNStateCity) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_STATE_KEY);

                mPurchaseProfileFragment.selectedCity(city);
                mPurchaseProfileFragment.selectedState(state);
            } else if (requestCode == REQUEST_CODE_DURATION) {
                VNDuration duration = (VNDuration) data.getSerializableExtra(PurchaseProfileActivity.INTENT_VALUE_DURATION_KEY);
                mPurchaseProfileFragment.setDuration(duration);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);
        setContentView(R.layout.activity_purchase_profile);

        // Phones are locked to portrait, while tablets keep free rotation.
        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Bundle extras = getIntent().getExtras();
        ZalteriaTextView titleView = findViewById(R.id.title);
        ZalteriaButton skipButton = findViewById(R.id.skip_btn);
        // The skip button is hidden by default and shown only for an `isForFree` launch further
        // down.
        skipButton.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(VykeUtils.getString(R.string.COMMON_add_profile));
        updateBackArrowColor();
        // The fragment is added only on first creation. After recreation the fragment manager has
        // already restored it, so adding it again would stack a second copy. The restored one is
        // found by its container id instead.
        if (savedInstanceState == null) {
            mPurchaseProfileFragment = new PurchaseProfileFragment();
            mPurchaseProfileFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, mPurchaseProfileFragment).commit();
        } else {
            mPurchaseProfileFragment = (PurchaseProfileFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        ImageView homeIcon = findViewById(R.id.home_icon);
        homeIcon.setImageDrawable(ThemeManager.getTintedDrawable(R.drawable.ic_home, VykeUtils.getColorById(R.color.menu_icon_color)));
        homeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // In free mode, skip closes the screen just like the home icon. The icon is made INVISIBLE
        // rather than GONE, so its space in the toolbar is kept.
        if (extras != null && extras.getBoolean("isForFree", false))
        {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            homeIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar up arrow closes the screen. Returning true for every item consumes all
            // menu selections.
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
