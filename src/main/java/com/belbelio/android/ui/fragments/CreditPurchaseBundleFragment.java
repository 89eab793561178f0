/*
 * Shows the bundles on offer for one bundle type and area, together with the user's current
 * bundles of that kind, and runs a purchase. onAttach reads the arguments built by getBundle into
 * mBundleType and mArea, and onCreateView uses them for the title and flag. onViewCreated shows a
 * progress dialog and calls updateScreen, whose callback fills the offer buttons through
 * updateBundle and the owned list through updateBalance(List). Tapping an offer asks for
 * confirmation and then calls buyBundle. On success, the no-argument updateBalance refreshes
 * credit, sets result 2 and finishes the host activity; errors are shown with showMessage.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.belbelio.android.ui.adapter.BuyBundleBalanceAdapter;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.StringUtils;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.CreditBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreditPurchaseBundleFragment extends BaseFragment {

    /**
     * Argument key for the bundle type; getBundle writes it and onAttach reads it.
     */
    public static final String INTENT_KEY_BUNDLE_TYPE = "bundle_type";

    /**
     * Argument key for the area code, which is used as a country code.
     */
    public static final String INTENT_KEY_BUNDLE_AREA = "area";

    private int mBundleType;

    private String mArea;

    private ZalteriaTextView mBundleName;

    private ListView mListView;

    private LayoutInflater mLayoutInflater;

    private BuyBundleBalanceAdapter mAdapter;

    private LinearLayout mBundleLayout;

    private ZalteriaTextView mBundleValidity;

    private ImageView mCountryFlag;

    private LinearLayout mEmptyLayout;

    private View mView;

    /**
     * Builds the arguments this fragment expects. The area is stored with putSerializable and read
     * back with getString, which yields the same String value.
     */
    public static Bundle getBundle(int type, String area) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_KEY_BUNDLE_TYPE, type);
        bundle.putSerializable(INTENT_KEY_BUNDLE_AREA, area);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        // The inflater and the adapter are created here, so onCreateView relies on onAttach having
        // run first.
        mLayoutInflater = LayoutInflater.from(activity);
        mAdapter = new BuyBundleBalanceAdapter(activity);
        // Without arguments, mBundleType keeps its default of 0 and mArea stays null.
        if (bundle != null) {
            mBundleType = bundle.getInt(INTENT_KEY_BUNDLE_TYPE, 0);
            mArea = bundle.getString(INTENT_KEY_BUNDLE_AREA);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_bundle_purchase, null);

        mCountryFlag = (ImageView) mView.findViewById(R.id.img_country_flag);
        mBundleName = (ZalteriaTextView) mView.findViewById(R.id.bundle_name);
        mBundleValidity = (ZalteriaTextView) mView.findViewById(R.id.bundle_validity);
        mBundleLayout = (LinearLayout) mView.findViewById(R.id.bundle_layout);
        mEmptyLayout = (LinearLayout) mView.findViewById(R.id.empty_view);
        mListView = (ListView) mView.findViewById(R.id.list_view);
        mListView.setAdapter(mAdapter);
        // Validity is blank until updateBundle fills it from the first offered bundle.
        mBundleValidity.setText("");

        // The area is treated as a country code, so getDisplayCountry gives the country name in
        // the device's language for the title.
        Locale loc = new Locale("", mArea);

        // bundle types: 0 minutes, 1 SMS, 2 data, others combined
        if (mBundleType == 0) {
            mBundleName.setText(StringUtils.formatStringResource(R.string
                    .BUNDLES_No_of_minutes_bundles, loc.getDisplayCountry()));
        } else if (mBundleType == 1) {
            mBundleName.setText(StringUtils.formatStringResource(R.string
                            .BUNDLES_No_of_sms_bundles,
                    loc.getDisplayCountry()));
        }
        else if (mBundleType == 2) {
            mBundleName.setText(StringUtils.formatStringResource(R.string
                            .BUNDLES_No_of_data_bundles,
                    loc.getDisplayCountry()));
        }
        else {
            mBundleName.setText(StringUtils.formatStringResource(R.string.BUNDLES_No_of_combined_bundles,loc.getDisplayCountry()));
        }
        // Flag resources are looked up by the lower-cased area, e.g. "FR" becomes "fr".
        int resId = VykeUtils.getCountryFlagResId(mArea.toLowerCase());
        mCountryFlag.setImageResource(resId);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        InviteHelper.showAvailableBalance(mView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This progress dialog is dismissed inside updateScreen's callback.
        ProgressDialogHelper.showProgress(mActivity);
        // Passing false means no balance-debit message is shown when the results arrive.
        updateScreen(false);
    }

    private class OnViewItemClickListener implements View.OnClickListener {

        private String mId;

        public OnViewItemClickListener(String id) {
            mId = id;
        }

        @Override
        public void onClick(View v) {
            // A purchase starts only after the user confirms; the cancel button has no listener,
            // so cancelling just closes the dialog.
            DialogUtils.createStringConfirmDialog(getActivity(), VykeUtils.getString(R.string
                    .BUNDLES_Balance_debit_from_msg), VykeUtils.getString(R.string.COMMON_ok),
                    new CustomDialog.PositiveClickListener() {

                        @Override
                        public void onClick() {
                            // This progress dialog is dismissed in the error branch below or by
                            // the no-argument updateBalance after success.
                            ProgressDialogHelper.showProgress(mActivity);
                            InnerAPI.getVykeManager().buyBundle(mId, new Callbacks.VoidCallback() {

                                @Override
                                public void onError(final int code, String message) {
                                    // If the fragment has left its activity, the error is dropped.
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProgressDialogHelper.dismissProgress();
                                            // Code 920 opens the buy-credits dialog with the
                                            // insufficient-balance message; every other code shows
                                            // the generic error.
                                            if (code == 920) {
                                                InviteHelper.showBuyCreditsDialog(R.string
                                                                .BUNDLES_Insufficient_balance_msg,
                                                        mActivity, false);
                                            } else {
                                                showMessage(VykeUtils.getString(R.string
                                                        .COMMON_Error_occured));
                                            }
                                        }
                                    });

                                }

                                @Override
                                public void onSuccess() {
                                    final Activity activity = getActivity();
                                    // When detached, the credit balance is still refreshed, but no
                                    // result is set and nothing is finished.
                                    if (activity == null) {
                                        VykeUtils.refreshCreditBalance();
                                        return;
                                    }
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Calls the no-argument overload, which closes this
                                            // screen with result code 2.
                                            updateBalance();
                                        }
                                    });

                                }
                            });

                        }
                    }, VykeUtils.getString(R.string.COMMON_cancel),
                    null);
        }

    }

    /**
     * Shows the user's existing bundles, or the empty layout when the list is null or empty. The
     * cast requires the callback to deliver an ArrayList; any other List type would throw
     * ClassCastException.
     */
    private void updateBalance(List<CreditBundle> balances) {
        if (balances == null || balances.size() == 0) {
            mEmptyLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mAdapter.setValues((ArrayList<CreditBundle>) balances);
        }
    }

    private void updateBundle(List<CreditBundle> bundles) {
        // Offer rows are cleared before rebuilding, so a repeated call does not duplicate buttons.
        mBundleLayout.removeAllViews();
        if (bundles != null && bundles.size() > 0) {
            String text = VykeUtils.getString(R.string.BUNDLES_No_of_valid_days_in_bundle_android);
            // Validity comes from the first bundle only. A unit of "D" in either case uses the
            // days text and any other unit uses months; e.g. validity 30 with unit "d" formats as
            // 30 plus the days label.
            String unit = bundles.get(0).getUnit().equalsIgnoreCase("D") ? VykeUtils
                    .getString(R.string.COMMON_Days) : VykeUtils.getString(R.string.COMMON_Months);
            text = String.format(text, bundles.get(0).getValidity(), unit);
            mBundleValidity.setText(text);
            for (int i = 0; i < bundles.size(); i++) {
                CreditBundle bundle = bundles.get(i);
                // type 3 bundles get no purchase button
                if (bundle.getType() == 3) {
                    continue;
                }
                View view = mLayoutInflater.inflate(R.layout.row_fragment_bundle, null);
                ZalteriaButton btn = (ZalteriaButton) view.findViewById(R.id.bundle_btn);
                ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity, mActivity
                        .getResources().getColor(R.color.green_button_color));
                VykeUtils.setBackgroundCompat(btn, buttonDrawable.getFlatStateDrawable());
                // Types 0 and 1 format minutes and SMS; every other type that reaches here,
                // including 2, uses the data text with getData().
                if (bundle.getType() == 0) {
                    text = String.format(VykeUtils.getString(R.string
                            .BUNDLES_Add_minutes_for_price), bundle.getMinutes(), bundle.getPrice());
                } else if (bundle.getType() == 1) {
                    text = String.format(VykeUtils.getString(R.string
                            .BUNDLES_Add_sms_for_price), bundle.getSms(), bundle.getPrice());
                } else {
                    text = String.format(VykeUtils.getString(R.string
                            .BUNDLES_Add_data_for_price), bundle.getData(), bundle.getPrice());
                }
                btn.setText(text);
                // Each button carries its bundle's id, which the confirm dialog passes to
                // buyBundle.
                btn.setOnClickListener(new OnViewItemClickListener(bundle.getId()));
                mBundleLayout.addView(view);
            }
        }
    }

    /**
     * When fromBalance is true, the debit message is shown before the results are applied;
     * onViewCreated passes false.
     */
    private void updateScreen(final boolean fromBalance) {
        InnerAPI.getVykeManager().getBundle(mBundleType, mArea, new IAVykeModuleManager
                .GetBundleCallback() {
            @Override
            public void onResult(final int errorCode, final List<CreditBundle> bundles, final
            List<CreditBundle> balance) {

                // A callback that arrives after the fragment has left its activity is ignored, and
                // the progress dialog is not touched.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.dismissProgress();
                        if(fromBalance) {
                            showMessage(VykeUtils.getString(R.string.BUNDLES_Balance_debit_from_msg));
                        }
                        // Only 200 fills the screen. Codes 986 and 980 show fixed English
                        // messages, and any other code shows the generic error.
                        if (errorCode == 200) {
                            updateBundle(bundles);
                            updateBalance(balance);
                        } else if (errorCode == 986) {
                            showMessage("Invalid Area code");
                        } else if (errorCode == 980) {
                            showMessage("Invalid type");
                        } else {
                            showMessage(VykeUtils.getString(R.string.COMMON_Error_occured));
                        }

                    }
                });
            }
        });
    }

    /**
     * Both buttons only close the dialog, because their listeners are empty.
     */
    public void showMessage(String s) {
        DialogUtils.createStringConfirmDialog(getActivity(), s, VykeUtils.getString(R.string.COMMON_ok),
                new CustomDialog.PositiveClickListener() {

                    @Override
                    public void onClick() {

                    }
                }, VykeUtils.getString(R.string.COMMON_cancel),
                new CustomDialog.NegativeClickListener() {

                    @Override
                    public void onClick() {

                    }
                });

    }

    /**
     * Runs after a successful purchase. It dismisses the purchase progress, refreshes the credit
     * balance and sets result code 2, which CreditBundleFragments checks for to rebuild its bundle
     * list, and then closes the screen.
     */
    private void updateBalance() {
        ProgressDialogHelper.dismissProgress();
        VykeUtils.refreshCreditBalance();
        getActivity().setResult(2);
        getActivity().finish();
    }

}
