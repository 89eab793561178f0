/*
 * Lists the payment methods returned by the account manager and opens the credit top-up screen for
 * the one the user picks. onCreateView inflates the layout and finds the row container.
 * onViewCreated shows a cancelable progress dialog and requests the methods. The callback moves to
 * the UI thread to dismiss the dialog and, on success, hands the list to showPaymentMethods. Each
 * row carries an OnItemClickListener holding its PaymentMethod, which goes to the top-up screen
 * through CreditFragment.getBundle; on error only the dialog is dismissed and the container stays
 * empty.
 */
package com.belbelio.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import java.util.List;

public class CreditPaymentTypeFragment extends BaseFragment {

    private View mView;
    private LinearLayout mMethodContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_credit_payment_type, null);
        mMethodContainer = (LinearLayout) mView.findViewById(R.id.methods_container);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the balance header each time the screen comes back to the front.
        InviteHelper.showAvailableBalance(mView);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The second argument makes the progress dialog cancelable, so the user can dismiss it
        // while the request is still running.
        ProgressDialogHelper.showCancelableProgress(getActivity(),true);
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            @Override
            public void onError(int error, String message) {
                // If the fragment has no activity when the callback arrives, the result is dropped
                // and nothing on screen changes.
                if (mActivity != null) {
                    // Dialog and view work is posted to the UI thread, whichever thread delivers
                    // the callback.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.dismissProgress();
                        }
                    });
                }
            }

            @Override public void onSuccess(final List<PaymentMethod> packages) {
                if (mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressDialogHelper.dismissProgress();
                            showPaymentMethods(packages);
                        }
                    });
                }

            }
        });
    }

    /**
     * Appends one row per method without clearing the container, so each call adds to rows already
     * present; the order of the list is kept.
     */
    void showPaymentMethods(final List<PaymentMethod> packages) {
        for (int i = 0; i < packages.size(); i++) {
            PaymentMethod method = packages.get(i);
            View root = LayoutInflater.from(mActivity).inflate(R.layout
                    .fragment_credit_payment_type_item, null);
            TextView paymentType = (TextView) root.findViewById(R.id.payment_method_text);
            String methodDescription = method.getDescription();
            // Known ids, matched case-insensitively, get a localised label; for example "cc" or
            // "CC" shows the credit/debit card text, and any other id keeps the server's
            // description.
            if(method.getId().equalsIgnoreCase("CC")){
                methodDescription = VykeUtils.getString(R.string.CREDITS_Top_up_Credit_Debit_text);
            }else if(method.getId().equalsIgnoreCase("PP")){
                methodDescription = VykeUtils.getString(R.string.CREDITS_Top_up_paypal_text);
            }else if(method.getId().equalsIgnoreCase("ZEYI")){
                methodDescription = VykeUtils.getString(R.string.CREDITS_Top_up_app_wallet);
            }else if(method.getId().equalsIgnoreCase("IA")){
                methodDescription = VykeUtils.getString(R.string.CREDITS_Top_up_google_inapp_purcahse);
            }
                        paymentType.setText(methodDescription);
            mMethodContainer.addView(root);
            // The listener captures this row's PaymentMethod, so each row opens top-up for its own
            // method.
            root.setOnClickListener(new OnItemClickListener(method));
        }
    }

    /**
     * Opens the top-up screen for the method it was built with.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private PaymentMethod paymentMethod;

        public OnItemClickListener(PaymentMethod packages) {
            this.paymentMethod = packages;
        }

        @Override
        public void onClick(View v) {
            // 8: credit top-up screen
            Intent intent = SimpleDefaultActivity.getIntent(getActivity(),
                    8);
            // The chosen method travels to the top-up screen inside extras built by
            // CreditFragment.getBundle.
            intent.putExtras(CreditFragment.getBundle(paymentMethod));
            startActivity(intent);
        }
    }
}
