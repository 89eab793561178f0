/*
 * Shows the user's current credit bundles, taken from the cached balance, and offers buttons to
 * buy minute, SMS or data bundles. onCreateView inflates the layout, hides the data button and
 * wires each buy button to openCountryView with its bundle type. onResume then refreshes the
 * balance header and rebuilds the list through updateBundleList. Each row whose bundle has a first
 * area gets an OnBundleClickListener, which opens the purchase screen through gotoBundleTransfer
 * with request code 1. onActivityResult rebuilds the list when that screen returns result code 2.
 * updateBundleList uses the views found in onCreateView, so the view must exist before it runs.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.Locale;

public class CreditBundleFragments extends BaseFragment{

    private ZalteriaButton  mBuySMSButton;
    private ZalteriaButton mBuyMinButton;
    private ZalteriaButton mBuyDataButton;
    private LinearLayout mBundleList;
    private LinearLayout mBundleView;
    private ZalteriaTextView mEmptyBundleView;
    /**
     * Root view kept so onResume can hand it to InviteHelper.showAvailableBalance.
     */
    private View mView;

    @Override
    public void onResume() {
        super.onResume();
        // The balance header is refreshed on every resume, so it catches changes made on other
        // screens.
        InviteHelper.showAvailableBalance(mView);
        // The list is rebuilt on every resume from the cached balance, not only on first display.
        updateBundleList();
    }

    /**
     * Passes the bundle type and area code in extras built by
     * CreditPurchaseBundleFragment.getBundle; request code 1 is the value onActivityResult checks
     * for.
     */
    private void gotoBundleTransfer(int type, String country) {
        // 35: purchase bundle screen
        Intent intent = SimpleDefaultActivity.getIntent(
                getActivity(), 35);
        intent.putExtras(CreditPurchaseBundleFragment.getBundle(type, country));
        startActivityForResult(intent, 1);
    }

    /**
     * Started without a result, so after a purchase made through the country screen this list is
     * refreshed only by onResume.
     */
    private void openCountryView(int type) {
        // 34: bundle country screen
        Intent intent = SimpleDefaultActivity.getIntent(getActivity(), 34);
        intent.putExtras(CreditBundleCountryFragment.getBundle(type));
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1) {
            // Result code 2 is what CreditPurchaseBundleFragment sets after a successful purchase,
            // just before it finishes.
            if(resultCode == 2) {
                updateBundleList();
            }
        }
    }

    private void updateBundleList() {
        // Reads only the cached balance and makes no request; a null balance falls through to the
        // empty state at the end.
        BalanceInfo balance = InnerAPI.getVykeManager().getCachedBalance();
        if(balance != null) {
            ArrayList<CreditBundle> mList = balance.getBundleList();
            // The data button is hidden in onCreateView and is shown only here, for a USIM
            // balance; nothing else reveals it.
            if(balance.isUsim()){
                mBuyDataButton.setVisibility(View.VISIBLE);
            }
            // A null or empty bundle list shows the empty message instead of the list container.
            if(mList == null || mList.size() <= 0) {
                mEmptyBundleView.setVisibility(View.VISIBLE);
                mBundleView.setVisibility(View.GONE);
            }else {
                mEmptyBundleView.setVisibility(View.GONE);
                mBundleView.setVisibility(View.VISIBLE);
                // Old rows are cleared first because this runs on every resume and after a
                // purchase result; without it rows would pile up.
                mBundleList.removeAllViews();
                for (int i = 0; i < mList.size(); i++) {
                    CreditBundle bundle = mList.get(i);
                    // Null entries produce no row.
                    if(bundle == null) {
                        continue;
                    }
                    View bundleView = LayoutInflater.from(getActivity()).inflate(R.layout.row_name_with_right_arrow,null);
                    TextView bundleName = (TextView)bundleView.findViewById(R.id.name);
                    String name = "";
                    // Without a usable first area, the bundle's own name is shown; for example, an
                    // empty areas list shows getName().
                    if(bundle.getAreas() == null || bundle.getAreas().size() <= 0 || TextUtils.isEmpty(bundle.getAreas().get(0))) {
                        name = bundle.getName();
                    }else {
                        // A Locale with an empty language and the area as country lets
                        // getDisplayCountry give the localised country name, e.g. "FR" shows as
                        // "France" in an English locale.
                        Locale locale = new Locale("", bundle.getAreas().get(0));
                        // bundle types: 0 minutes, 1 SMS, 2 data
                        if(bundle.getType() == 0) {
                            name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_minutes), locale.getDisplayCountry(),bundle.getOriginalMinutes());
                        }else if (bundle.getType() == 1) {
                            name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_sms), locale.getDisplayCountry(),bundle.getOriginalSMS());
                        }else if (bundle.getType() == 2) {
                            name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_data), locale.getDisplayCountry(),bundle.getOriginalData());
                        }else {
                            // Any other type takes the first non-empty amount, checking minutes,
                            // then SMS, then data; if all are empty the name stays "".
                            if(bundle.getMinutes() > 0) {
                                name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_minutes), locale.getDisplayCountry(),bundle.getOriginalMinutes());
                            }else if (bundle.getSms() > 0) {
                                name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_sms), locale.getDisplayCountry(),bundle.getOriginalSMS());
                            }else if (TextUtils.isEmpty(bundle.getData()) == false){
                                name = String.format(VykeUtils.getString(R.string.BUNDLES_Total_data), locale.getDisplayCountry(),bundle.getOriginalData());
                            }
                        }
                    }
                    bundleName.setText(name);
                    bundleView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    // Only bundles with a first area are clickable into a purchase; the rest have
                    // their listener cleared, since a reused or inflated row should not keep an
                    // old one.
                    if(bundle.getAreas() != null && bundle.getAreas().size() > 0 && !TextUtils.isEmpty(bundle.getAreas().get(0))) {
                        bundleView.setOnClickListener(new OnBundleClickListener(bundle.getType(),bundle.getAreas().get(0)));
                    }else {
                        bundleView.setOnClickListener(null);
                    }
                    mBundleList.addView(bundleView);
                }
            }
        }else {
            mEmptyBundleView.setVisibility(View.VISIBLE);
            mBundleView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_credit_bundle_main,null);
        mBuySMSButton = (ZalteriaButton)mView.findViewById(R.id.buy_sms_button);
        mBuyMinButton = (ZalteriaButton)mView.findViewById(R.id.buy_min_button);
        mBuyDataButton = (ZalteriaButton)mView.findViewById(R.id.buy_data_button);
        mBundleList = (LinearLayout)mView.findViewById(R.id.bundle_list);
        mBundleView = (LinearLayout)mView.findViewById(R.id.bundles_view);
        mEmptyBundleView = (ZalteriaTextView)mView.findViewById(R.id.empty_bundle_view);
        // Hidden by default; updateBundleList shows it only for USIM balances.
        mBuyDataButton.setVisibility(View.GONE);

        // Each button gets its own ButtonDrawable, so no two buttons share one drawable instance.
        ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity, mActivity.getResources().getColor(
            R.color.color_button_color));
        VykeUtils.setBackgroundCompat(mBuySMSButton, buttonDrawable.getFlatStateDrawable());

        buttonDrawable = new ButtonDrawable(mActivity, mActivity.getResources().getColor(
                R.color.color_button_color));
        VykeUtils.setBackgroundCompat(mBuyMinButton, buttonDrawable.getFlatStateDrawable());

        buttonDrawable = new ButtonDrawable(mActivity, mActivity.getResources().getColor(
                R.color.color_button_color));
        VykeUtils.setBackgroundCompat(mBuyDataButton, buttonDrawable.getFlatStateDrawable());

        mBuySMSButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Type 1 is the SMS type, matching the type codes used in updateBundleList.
                openCountryView(1);

            }
        });

        mBuyMinButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Type 0 is the minutes type.
                openCountryView(0);

            }
        });

        mBuyDataButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Type 2 is the data type.
                openCountryView(2);

            }
        });
        return mView;
    }
    /**
     * Holds one row's bundle type and first area, so that tapping the row opens the purchase
     * screen for that pair.
     */
    class OnBundleClickListener implements View.OnClickListener {

        private String mBundleAre;
        private int mBundleType;

        public OnBundleClickListener(int type,String are) {
            mBundleType = type;
            mBundleAre = are;
        }

        @Override
        public void onClick(View v) {
            gotoBundleTransfer(mBundleType, mBundleAre);
        }

    }

}
