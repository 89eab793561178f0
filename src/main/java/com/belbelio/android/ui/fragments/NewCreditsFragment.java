/*
 * Shows the credits menu, with rows for top-up, credit bundle, credit transfer and vouchers, each
 * backed by an OnItemClickListener that carries its ITEM value. onCreateView always hides the
 * voucher row, hides the bundle and transfer rows according to boolean resources, and attaches
 * listeners only to the rows that stay visible. A click either starts a SimpleDefaultActivity
 * screen directly, asks for contacts permissions first, or fetches a voucher page URL and opens it
 * in a web view. onResume refreshes the balance shown in the kept root view.
 */
package com.belbelio.android.ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.permission.PermissionCallback;
import app.permission.PermissionHelper;

import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NewCreditsFragment extends BaseFragment {

    /**
     * Root view kept so that onResume can pass it to InviteHelper to show the balance.
     */
    private View mView;

    private enum ITEM {
        TopUp, CreditsBundle, CreditsTransfer, Vouchers
    }

    private class OnItemClickListener implements View.OnClickListener {
        private ITEM mItem;

        public OnItemClickListener(ITEM name) {
            mItem = name;
        }

        @Override
        public void onClick(View v) {
            // Stays null for Vouchers and CreditsTransfer, which start their screens later from
            // callbacks. Only TopUp and CreditsBundle are started by the check at the end.
            Intent intent = null;
            switch (mItem) {
                case Vouchers:
                    openRedeemVouchers();
                    break;
                case TopUp:
                    intent = SimpleDefaultActivity.getIntent(getActivity(), 43);
                    break;
                case CreditsBundle:
                    intent = SimpleDefaultActivity.getIntent(getActivity(), 33);
                    break;
                case CreditsTransfer:
                    // Credit transfer opens only after both contacts permissions are granted. A
                    // denial or a never-ask-again answer does nothing, so the tap has no visible
                    // effect.
                    PermissionHelper.requestPermissions(requireActivity(),
                            new String[]{Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.WRITE_CONTACTS},
                            new PermissionCallback() {
                                @Override
                                public void granted() {
                                    Intent intent = SimpleDefaultActivity
                                            .getIntent(getActivity(), 31);
                                    startActivity(intent);
                                }

                                @Override
                                public void denied(@NotNull List<String> denied) {
                                }
                                @Override
                                public void neverAskAgain(@NotNull List<String> neverAskAgain) {
                                }
                            });
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    private void openRedeemVouchers() {
        // The progress dialog is dismissed in both callbacks, so it closes whether the request
        // succeeds or fails.
        ProgressDialogHelper.showProgress(getActivity());
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork("0",
                new IAAccountManager.GetBuyProductDetailCallback() {

                    @Override
                    public void onSuccess(String pict) {
                        ProgressDialogHelper.dismissProgress();
                        // An empty URL opens nothing. Otherwise the fixed query
                        // "&pt=VR&ua=android" is appended to the returned URL, and the result is
                        // shown in GeneralWebview under the redeem voucher title.
                        if (!TextUtils.isEmpty(pict)) {
                            Intent mIntent = GeneralWebview.getIntent(pict + "&pt=VR&ua=android",
                                    VykeUtils.getString(R.string.CREDITS_Redeem_voucher_text), false, mActivity);
                            startActivity(mIntent);
                        }
                    }

                    @Override
                    public void onError(int paramInt, String paramString) {
                        ProgressDialogHelper.dismissProgress();
                    }
                });
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_credits, null);
        mView = view;
        LinearLayout topUpItem = (LinearLayout) view.findViewById(R.id.credits_top_up);
        LinearLayout bundleItem = (LinearLayout) view.findViewById(R.id.credits_bundle);
        LinearLayout vouchersItem = (LinearLayout) view.findViewById(R.id.vouchers);
        View vouchersDivider = view.findViewById(R.id.vouchers_divider);
        View bundleDivider = view.findViewById(R.id.bundle_divider);
        View creditTransferLineDivider = view.findViewById(R.id.credits_transfer_divider);
        LinearLayout creditTransferLayout = (LinearLayout) view.findViewById(R.id.credits_transfer);

        topUpItem.setOnClickListener(new OnItemClickListener(ITEM.TopUp));
        // The voucher row and its divider are hidden in every case and get no listener.
        vouchersItem.setVisibility(View.GONE);
        vouchersDivider.setVisibility(View.GONE);
        // Each optional row is either shown with its listener or hidden together with its divider,
        // depending on the boolean resource for that feature.
        if (!VykeUtils.getResources().getBoolean(R.bool.enable_purchase_bundle)) {
            bundleItem.setVisibility(View.GONE);
            bundleDivider.setVisibility(View.GONE);
        } else {
            bundleItem.setOnClickListener(new OnItemClickListener(ITEM.CreditsBundle));
        }
        boolean bCreditTransfer = VykeUtils.getResources().getBoolean(
                R.bool.enable_credit_transfer);
        if (!bCreditTransfer) {
            creditTransferLayout.setVisibility(View.GONE);
            creditTransferLineDivider.setVisibility(View.GONE);
        } else {
            creditTransferLayout.setOnClickListener(new OnItemClickListener(ITEM.CreditsTransfer));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the balance is refreshed after returning from any screen opened
        // here.
        InviteHelper.showAvailableBalance(mView);
    }

}
