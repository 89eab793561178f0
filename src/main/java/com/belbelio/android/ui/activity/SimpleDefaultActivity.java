/*
 * Generic host that shows any fragment the app's screen resolver returns for an integer screen id,
 * under a toolbar title derived from that id. getIntent builds the launch intent with the id.
 * Callers may add extras that both the title lookup and the fragment read. onCreate reads the id,
 * computes the title, logs a screen view, and hides the title view when the title is empty. On
 * first creation it adds the resolved fragment with the intent extras as its arguments.
 */
package com.belbelio.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.IScreenResolver;
import com.belbelio.android.ui.fragments.FaqFragment;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import java.util.Locale;

public class SimpleDefaultActivity extends BaseActivity {

    /**
     * A missing id defaults to 0 in onCreate. 0 has no title case, so the title comes out empty.
     */
    public static final String BUNDLE_SCREEN_ID = "id";
    private static final String TAG = SimpleDefaultActivity.class.getSimpleName();
    private IScreenResolver mDefaultScreenResolver;

    /**
     * Additional extras can be put on the returned intent. The fragment receives them, and several
     * title cases read them.
     */
    public static Intent getIntent(Activity activity, final int screenId) {
        Intent intent = new Intent(activity, SimpleDefaultActivity.class);
        intent.putExtra(BUNDLE_SCREEN_ID, screenId);
        return intent;
    }

    // Maps a screen id of the screen resolver to the toolbar title.
    private String getTitleFromFragmentId(int id) {
        String title;
        switch (id) {
            // Bundle type 0 gives the minutes title, 1 the SMS title and anything else the data
            // title. A missing `bundleType` reads 0, so minutes is the default. For example,
            // bundleType 2 gives the data title.
            case 34:
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    int bundleType = extras.getInt("bundleType", 0);
                    if (bundleType == 0) {
                        title = VykeUtils.getString(R.string.BUNDLES_Minutes_bundles_title);
                    } else if (bundleType == 1) {
                        title = VykeUtils.getString(R.string.BUNDLES_SMS_bundles_title);
                    } else {
                        title = VykeUtils.getString(R.string.BUNDLES_Data_bundles_title);
                    }
                } else {
                    title = "";
                }
                break;
            case 9:
                title = VykeUtils.getString(R.string.MENU_rates);
                break;
            case 24:
                title = VykeUtils.getString(R.string.SUPPORT_title);
                break;
            case 37:
                Bundle extra = getIntent().getExtras();
                if (extra != null) {
                    // `screen` holds an ordinal of FaqFragment.FAQScreen and defaults to Main. Any
                    // FAQ screen other than Main or HowItWorks gets an empty title, which onCreate
                    // hides.
                    int screenId = extra.getInt("screen", FaqFragment.FAQScreen.Main.ordinal());

                    if (screenId == FaqFragment.FAQScreen.Main.ordinal()) {
                        title = VykeUtils.getString(R.string.SUPPORT_FAQ);
                    } else if (screenId == FaqFragment.FAQScreen.HowItWorks.ordinal()) {
                        title = VykeUtils.getString(R.string.FAQ_how_it_works);
                    } else {
                        title = "";
                    }
                } else {
                    title = "";
                }
                break;
            case 36:
                title = VykeUtils.getString(R.string.SETTINGS_Availability);
                break;
            case 30:
                title = VykeUtils.getString(R.string.CREDIT_Title);
                break;
            case 31:
                title = VykeUtils.getString(R.string.CREDITS_Transfer_text);
                break;
            case 32:
                title = VykeUtils.getString(R.string.CREDITS_Transfer_text);
                break;
            case 38:
                title = VykeUtils.getString(R.string.MENU_VoiceMail_text);
                break;
            case 33:
                title = VykeUtils.getString(R.string.BUNDLES_Bundles_text);
                break;
            case 39:
                title = VykeUtils.getString(R.string.COMMON_Greetings);
                break;
            // The top-up title is the default, and the payment method id in `bundle_payment_type`
            // overrides it without regard to case. For example, id "pp" gives the PayPal title.
            // Unknown ids show the method's own description.
            case 8: {
                Bundle args = getIntent().getExtras();
                title = VykeUtils.getString(R.string.CREDITS_Top_up_text);
                if (args != null) {
                    PaymentMethod paymentMethod = (PaymentMethod) args.getSerializable("bundle_payment_type");
                    if (paymentMethod.getId().equalsIgnoreCase("CC")) {
                        title = VykeUtils.getString(R.string.CREDIT_Title);
                    } else if (paymentMethod.getId().equalsIgnoreCase("PP")) {
                        title = VykeUtils.getString(R.string.CREDITS_Top_up_paypal_text);
                    } else if (paymentMethod.getId().equalsIgnoreCase("ZEYI")) {
                        title = VykeUtils.getString(R.string.CREDITS_DETAIL_app_wallet);
                    } else {
                        title = paymentMethod.getDescription();
                    }
                }
            }
            break;
            case 43:
                title = VykeUtils.getString(R.string.CREDITS_Top_up_text);
                break;
            case 44:
                title = VykeUtils.getString(R.string.BACKUP_imports_export_title);
                break;
            case 45:
                title = VykeUtils.getString(R.string.info_title);
                break;
            case 35:
                // `area` is used as a region code, and its country name in the device language
                // fills one of four templates chosen by `bundle_type`. For example, area "FR" with
                // type 1 gives the SMS-remaining text naming France. Types above 2 use the
                // combined template.
                Bundle bundleDetailArgs = getIntent().getExtras();
                if (bundleDetailArgs != null) {
                    int type = bundleDetailArgs.getInt("bundle_type", 0);
                    String area = bundleDetailArgs.getString("area");
                    Locale locale = new Locale("", area);
                    if (type == 0) {
                        title = StringUtils.formatStringResource(R.string.BUNDLES_Area_minutes, locale.getDisplayCountry());
                    } else if (type == 1) {
                        title = StringUtils.formatStringResource(R.string.COMMON_SMS_remaining, locale.getDisplayCountry());
                    } else if (type == 2) {
                        title = StringUtils.formatStringResource(R.string.COMMON_Data_remaining, locale.getDisplayCountry());
                    } else {
                        title = StringUtils.formatStringResource(R.string.BUNDLES_No_of_combined_bundles, locale.getDisplayCountry());
                    }
                } else {
                    title = "";
                }
                break;
            case 26:
                title = VykeUtils.getString(R.string.SETTINGS_Rename);
                break;

            case 41:
                title = VykeUtils.getString(R.string.RENEW_PROFILE_title);
                break;

            case 42:
                title = VykeUtils.getString(R.string.RENEW_PROFILE_title);
                break;

            // Any unlisted id, including the 0 default, gets an empty title, so no title is shown.
            default:
                title = "";
                break;
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.style.AppBaseThemeOverlay, true);

        setContentView(R.layout.activity_simple_default_screen);

        if (!InviteHelper.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Intent intent = getIntent();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int id = intent.getIntExtra(BUNDLE_SCREEN_ID, 0);

        String title = getTitleFromFragmentId(id);
        // The screen view is logged even when the title is empty, with the class name as tag.
        AnalyticsTracker.logScreenView(title, TAG);

        ZalteriaTextView titleView = (ZalteriaTextView) findViewById(R.id.title);
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        // Blanks the action bar's own title so only the custom title view shows text.
        getSupportActionBar().setTitle("");

        mDefaultScreenResolver = AppState.getInstance().createScreenResolver();

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {

            Fragment fragment = mDefaultScreenResolver.getFragment(id);
            // The fragment gets the whole intent extras, including the screen id.
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
        updateBackArrowColor();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
