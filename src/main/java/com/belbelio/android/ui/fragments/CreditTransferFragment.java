/*
 * Lets the user enter an amount and send credit to the contact whose name and number arrive as
 * fragment arguments. onAttach reads those arguments and picks the currency, from the cached
 * balance or a default code. onViewCreated binds the views, keeps an amount preview in step with
 * each edit, and routes the transfer button to validateAndTransfer. That method checks the
 * contact, the amount text and the cached balance, asks for confirmation, then calls
 * transferCredit; success runs updateBalance. The success dialog and the buy-credit path both
 * broadcast INTENT_FILTER_CLOSE_SCREEN, so the contact picker's activity finishes along with this
 * one.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.j.ButtonDrawable;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;

import java.util.Currency;

public class CreditTransferFragment extends BaseFragment {
    /**
     * Argument keys shared by getBundle, which writes them, and onAttach, which reads them back.
     */
    public static final String INTENT_SELECTED_CONTACT_NAME = "name";

    public static final String INTENT_SELECTED_CONTACT_NUMBER = "number";

    public static final String INTENT_FILTER_SELECT_CONTACT = "intent_select_contact";

    private ZalteriaTextView mSentToContactName;

    /**
     * Set only from the arguments in onAttach; validateAndTransfer refuses to proceed while this
     * or mSelectedNumber is null or empty.
     */
    private String mSelectedName;

    private String mSelectedNumber;

    private View mView;

    private ZalteriaTextView mAmount;

    private ZalteriaButton mTransferButton;

    private RelativeLayout mCreditTransferToLayout;

    private ZalteriaEditText mCreditTransferAmount;

    /**
     * Derived in onAttach from mCurrencyCode; only its symbol is used, for the currency label and
     * the amount preview.
     */
    private Currency mDefaultCurrency;

    /**
     * Sent unchanged to transferCredit; it is uppercased only for the Currency lookup in onAttach.
     */
    private String mCurrencyCode;

    /**
     * CreditTransferContactSelectionFragment's receiver finishes its own activity on this
     * broadcast; it calls getActivity, so it must run while this fragment is attached.
     */
    private void closeContactSelectionScreen() {
        Intent intent = new Intent(
                CreditTransferContactSelectionFragment.INTENT_FILTER_CLOSE_SCREEN);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * A null name or number is stored as is and later stops validateAndTransfer with a toast.
     */
    public static Bundle getBundle(String name, String number) {
        Bundle args = new Bundle();
        args.putString(INTENT_SELECTED_CONTACT_NAME, name);
        args.putString(INTENT_SELECTED_CONTACT_NUMBER, number);
        return args;
    }

    /**
     * Joins the currency symbol and the raw field text with no formatting, so symbol "€" and text
     * "12.5" show "€12.5", and an empty field shows just "€".
     */
    private void updateAmount() {

        mAmount.setText(mDefaultCurrency.getSymbol()
                + mCreditTransferAmount.getText().toString());
    }

    /**
     * UI work is posted through runOnUiThread because this is called from the transfer callback.
     * If the screen was left while the transfer ran, only the balance is refreshed.
     */
    private void updateBalance() {
        if (getActivity() == null) {
            VykeUtils.refreshCreditBalance();
            return;
        }
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ProgressDialogHelper.dismissProgress();
                VykeUtils.refreshCreditBalance();
                DialogUtils
                        .createMessageDialogWithListener(
                                getActivity(),
                                R.string.CREDITS_Successfull_transfer_msg,
                                new CustomDialog.PositiveClickListener() {

                                    @Override
                                    public void onClick() {
                                        // Broadcasting before finish closes the contact picker
                                        // too, so the user returns past both screens.
                                        closeContactSelectionScreen();
                                        getActivity().finish();
                                    }
                                });
            }
        });
    }

    /**
     * Checks run in order, and each one that fails returns early: contact present, amount text
     * present, amount parses as a float, and enough cached balance. Only then is a confirmation
     * dialog shown, and the transfer itself starts from that dialog's positive button.
     */
    private void validateAndTransfer() {
        if (TextUtils.isEmpty(mSelectedName)
                || TextUtils.isEmpty(mSelectedNumber)) {
            Toast.makeText(getActivity(),
                    R.string.CREDITS_TRANSFER_validate_contact,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String amount = mCreditTransferAmount.getText().toString();
        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(getActivity(),
                    R.string.CREDITS_TRANSFER_validate_amount,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        float amountValue;
        try {
            // The parsed value is used only for the balance comparison; transferCredit receives
            // the original text in amount.
            amountValue = Float.parseFloat(amount);
        } catch (NumberFormatException e) {
            // Text such as "." that the decimal field accepts but is not a number.
            Toast.makeText(getActivity(),
                    R.string.CREDITS_TRANSFER_validate_amount,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // insufficient funds on senders account
        final BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;
        // A missing cached balance skips this check entirely. The test is strict, so balance 10
        // with amount "10" passes, while "10.5" opens the insufficient-balance dialog.
        if (balanceInfo != null
                && balanceInfo.getBalanceValue() < amountValue) {
            DialogUtils.createStringConfirmDialog(getActivity(),
                    VykeUtils.getString(R.string.BUNDLES_Insufficient_balance_msg),
                    VykeUtils.getString(R.string.COMMON_Buy),
                    new CustomDialog.PositiveClickListener() {

                        @Override
                        public void onClick() {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Opens another SimpleDefaultActivity screen, then closes the
                                    // contact picker and this screen, so returning from it does
                                    // not land back on the transfer form.
                                    Intent intent = SimpleDefaultActivity
                                            .getIntent(
                                                    getActivity(),
                                                    43);
                                    startActivity(intent);
                                    closeContactSelectionScreen();
                                    getActivity().finish();
                                }
                            });

                        }
                    }, VykeUtils.getString(R.string.COMMON_cancel), null);
            return;
        }
        DialogUtils.createStringConfirmDialog(getActivity(),
                VykeUtils.getString(R.string.CREDITS_Credit_from_acount_msg),
                VykeUtils.getString(R.string.COMMON_ok),
                new CustomDialog.PositiveClickListener() {

                    @Override
                    public void onClick() {
                        // The progress dialog stays up until the success path (updateBalance) or
                        // the error path below dismisses it.
                        ProgressDialogHelper
                                .showProgress(getActivity());
                        // The currency code comes from onAttach and the amount is the unparsed
                        // field text checked above.
                        InnerAPI.getVykeManager().transferCredit(
                                mSelectedNumber,
                                mCurrencyCode,
                                amount,
                                new Callbacks.VoidCallback() {

                                    @Override
                                    public void onError(int errorCode,
                                                        String errorMessage) {
                                        // Only a generic message is shown. errorCode and
                                        // errorMessage are not displayed. The screen stays open so
                                        // the user can try again; a screen already left shows
                                        // nothing.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        getActivity()
                                                .runOnUiThread(
                                                        new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                ProgressDialogHelper
                                                                        .dismissProgress();
                                                                DialogUtils
                                                                        .createMessageDialog(
                                                                                getActivity(),
                                                                                R.string.COMMON_Error_occured);
                                                            }
                                                        });
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // updateBalance copes with being called off the main
                                        // thread and with the fragment having been detached.
                                        updateBalance();

                                    }
                                });
                    }
                }, VykeUtils.getString(R.string.COMMON_cancel), null);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments are read here, before onViewCreated, which shows mSelectedName in the
        // recipient field.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            mSelectedName = bundle.getString(INTENT_SELECTED_CONTACT_NAME);
            mSelectedNumber = bundle.getString(INTENT_SELECTED_CONTACT_NUMBER);
        }
        // The cached balance's currency is preferred, so the amount is entered in the same
        // currency the balance check compares against.
        BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;
        if (balanceInfo != null) {
            mCurrencyCode = balanceInfo.getCurrencyCode();
        } else {
            mCurrencyCode = CurrencySymbols.resolveCurrencyCode(VykeUtils
                    .getDefaultCurrencyCode());
        }
        // Currency.getInstance expects an ISO 4217 code and throws IllegalArgumentException for
        // one it does not know, so the code is uppercased first.
        mDefaultCurrency = Currency.getInstance(mCurrencyCode.toUpperCase());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_credit_transfer, null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mView is assigned in onViewCreated, which runs before onResume, so the balance display
        // has a view to fill.
        InviteHelper.showAvailableBalance(mView);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mView = view;

        mCreditTransferToLayout = (RelativeLayout) view
                .findViewById(R.id.credit_transfer_to_layout);
        mSentToContactName = (ZalteriaTextView) view
                .findViewById(R.id.credit_transfer_to);
        mSentToContactName.setText(mSelectedName);
        mAmount = (ZalteriaTextView) view.findViewById(R.id.amount);
        ZalteriaTextView currency = ((ZalteriaTextView) view
                .findViewById(R.id.currency));

        currency.setText(mDefaultCurrency.getSymbol());

        mCreditTransferAmount = (ZalteriaEditText) view
                .findViewById(R.id.credit_transfer_amount);

        mTransferButton = (ZalteriaButton) view.findViewById(R.id.transfer_button);
        // Builds a drawable in color_button_color and sets its flat state as the transfer button's
        // background.
        ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity,
                mActivity.getResources()
                        .getColor(R.color.color_button_color));

        VykeUtils.setBackgroundCompat(mTransferButton, buttonDrawable.getFlatStateDrawable());

        mCreditTransferToLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


            }
        });
        mTransferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validateAndTransfer();
            }
        });
        mCreditTransferAmount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The preview is refreshed on every edit, including deletions.
                updateAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The initial call shows the symbol in the preview before the user types anything.
        updateAmount();
    }
}
