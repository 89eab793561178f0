/*
 * Shows a dialog listing the phone numbers of the contacts that match a called number, each with
 * its call price, and places a call when a row is tapped. The number arrives in the fragment
 * arguments built by getBundle, and onAttach reads it. Once the view exists, a background contact
 * lookup hands its results to onGotContacts, which reads each contact's identifiers and starts one
 * price query per identifier. A shared callback caches each price and counts the responses. When
 * the count reaches the number of identifiers, it rebuilds the rows on the UI thread, and
 * detaching the fragment notifies the host activity.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.util.AppConstants;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.PriceFormat;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactIdentifier;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;
import java.util.List;

public class UserBusyDialogFragment extends DialogFragment {
    private Button btnCancel;
    private String calledNumber;
    /**
     * Filled by the price callback and read by getRowlayout, keyed by phone number string.
     */
    private HashMap<String, ZalteriaPhoneNumberDetails> mCachedPrices = new HashMap<>();
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    /**
     * Identifiers of the contact most recently handled in onGotContacts; both the response counter
     * and the row builder use its size.
     */
    List<ContactIdentifier> mIdentifiers;
    private String mContactName;
    private LinearLayout mDynamicLayout;
    /**
     * Counts price responses, successes and errors alike, since the last query round began; a
     * round resets it to 0.
     */
    private int updatedCount = 0;

    /**
     * Builds the arguments this fragment expects; onAttach reads the same key back.
     */
    public static Bundle getBundle(String called_number) {
        Bundle args = new Bundle();
        args.putString(AppConstants.EXTRA_PHONE_NUMBER, called_number);
        return args;
    }

    /**
     * Inflates one row for an identifier, with its background and divider chosen by the row's
     * position. A drawable argument of 0 keeps the layout's own background, and a false
     * isUpDivider hides the divider.
     */
    private View getRowlayout(final ContactIdentifier identifier, int left_bg_drawable, int right_bg_drawable, boolean isUpDivider) {
        View rowLayout = null;

        LayoutInflater inflater = mLayoutInflater;
        rowLayout = inflater.inflate(R.layout.user_busy_dialog_row, null);

        TextView num_tv = (ZalteriaTextView) rowLayout.findViewById(R.id.contact_detail_row_number_textview);
        TextView name_tv = (ZalteriaTextView) rowLayout.findViewById(R.id.contact_detail_row_name_textview);
        String value = identifier.getValue();
        String price = "";

        // A price is shown only when one is cached for this number and the identifier is a Zalteria
        // one. Otherwise the price text stays empty.
        ZalteriaPhoneNumberDetails details = mCachedPrices.get(value);
        if (details != null && identifier.isZalteria()) {
            Float priceFl = details.price;
            if (priceFl != null) {
                price = PriceFormat.formatAmount(priceFl, 3, true, true, details.currency, false);
            }
        }

        name_tv.setVisibility(View.VISIBLE);
        num_tv.setVisibility(View.VISIBLE);

        // The name view shows the identifier value and the number view shows the price string,
        // which stays empty when no price was cached.
        String displayNam = identifier.getValue();

        name_tv.setText(displayNam);
        num_tv.setText(price);

        if (left_bg_drawable != 0) {
            LinearLayout leftLayout = rowLayout.findViewById(R.id.contact_detail_row_left_layout);
            leftLayout.setBackgroundResource(left_bg_drawable);
        }
        LinearLayout clickLayout = null;
        if (right_bg_drawable != 0) {
            clickLayout = rowLayout.findViewById(R.id.contact_detail_row_right_layout);
            clickLayout.setBackgroundResource(right_bg_drawable);
        }
        if (!isUpDivider) {
            View divider = rowLayout.findViewById(R.id.contact_detail_row_divider_view);
            divider.setVisibility(View.GONE);
        }

        // Middle rows pass no right background, so the view is looked up here; this keeps every
        // row's right side clickable.
        if (clickLayout == null)
            clickLayout = rowLayout.findViewById(R.id.contact_detail_row_right_layout);

        clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call uses the contact name from the last contact handled, then the dialog
                // closes.
                VykeUtils.makeCall(getActivity(), identifier.getValue(), mContactName, true);
                dismiss();
            }
        });
        return rowLayout;

    }

    /**
     * Clears and rebuilds all rows from mIdentifiers, choosing rounded corners by position. With
     * three identifiers, index 0 gets top corners and a divider, index 1 gets default backgrounds
     * and a divider, and index 2 gets bottom corners and no divider. A single identifier gets
     * fully rounded sides and no divider.
     */
    private void populateContactRow() {
        if (mDynamicLayout != null)
            mDynamicLayout.removeAllViews();

        for (int j = 0; mIdentifiers != null && j < mIdentifiers.size(); j++) {
            final ContactIdentifier identifier = mIdentifiers.get(j);
            View row;
            if (mIdentifiers.size() == 1)//single item
            {
                row = getRowlayout(identifier, R.drawable.left_round_gray, R.drawable.right_round_white_bg, false);
            } else {
                if (j == 0)//first
                {
                    row = getRowlayout(identifier, R.drawable.left_top_round_gray, R.drawable.right_top_round_white_bg, true);
                } else if (j == mIdentifiers.size() - 1)//last
                {
                    row = getRowlayout(identifier, R.drawable.left_bottom_round_gray, R.drawable.right_bottom_round_white_bg, false);
                } else//middle
                {
                    row = getRowlayout(identifier, 0, 0, true);
                }
            }

            mDynamicLayout.addView(row);
        }
    }

    /**
     * Starts one round of price queries, one per non-null identifier in the default currency, all
     * sharing one callback. The rows are rebuilt only once the response count equals
     * mIdentifiers.size().
     */
    private void queryPricesForIdentifiers() {
        updatedCount = 0;
        AccountService accountService = ZalteriaSDK.getAccountManager();

        AccountService.CallPriceCallback callback = new AccountService.CallPriceCallback() {
            @Override
            public void onError(int code, String message) {
                updatedCount++;
                if (updatedCount == mIdentifiers.size()) {
                    // The rebuild is posted through runOnUiThread so that the views are changed on
                    // the activity's UI thread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateContactRow();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(List<Float> prices, String country, boolean isUserCountry, CallController.PhoneNumberType phoneNumberType, String currency, String phoneNumber) {
                float max_price = 0;
                // An empty price list caches nothing but still counts as a response, so that row
                // shows no price.
                if (prices.size() > 0) {
                    ZalteriaPhoneNumberDetails details = new ZalteriaPhoneNumberDetails();
                    details.country = country;
                    details.currency = currency;
                    details.isUserCountry = isUserCountry;
                    details.phoneNumber = phoneNumber;
                    details.phoneType = phoneNumberType;
                    // The last entry of the list is stored, so for prices [0.05, 0.12] the row
                    // shows 0.12.
                    max_price = prices.get(prices.size() - 1);
                    details.price = max_price;

                    // The cache is keyed by the number the price service returns. getRowlayout
                    // looks it up by identifier.getValue(), so a price appears only when both
                    // strings match exactly.
                    mCachedPrices.put(phoneNumber, details);
                }

                updatedCount++;
                if (updatedCount == mIdentifiers.size()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            populateContactRow();
                        }
                    });
                }
            }
        };

        if (mIdentifiers != null) {
            for (int i = 0; i < mIdentifiers.size(); i++) {
                ContactIdentifier temp_id = mIdentifiers.get(i);
                if (temp_id != null) {
                    accountService.queryCallPriceForPhoneNumber((temp_id.getValue()), VykeUtils.getDefaultCurrencyCode(), callback);
                }
            }
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the runOnUiThread calls in the callbacks and for the listener cast in onDetach.
        mActivity = activity;
        Bundle b = getArguments();
        if (b != null) {
            calledNumber = b.getString(AppConstants.EXTRA_PHONE_NUMBER);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
        // The dialog is shown without a title bar, using the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View dialogView = inflater.inflate(R.layout.userbusy_dialogfragment, null);
        mDynamicLayout = dialogView.findViewById(R.id.userbusy_dynamic_layout);
        // With an empty number no lookup runs, so the dialog shows only its cancel button.
        if (!TextUtils.isEmpty(calledNumber)) {
            ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(calledNumber, new Callbacks.ListCallback<Contact>() {
                @Override
                public void onSuccess(List<Contact> list) {
                    UserBusyDialogFragment.this.onGotContacts(list);
                }

                // A lookup error is ignored, so the row area stays empty.
                @Override
                public void onError(int code, String message) {

                }
            });
        }
        btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialogView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tells the host that the dialog has ended, so BusyDialogActivity can finish. The host must
     * implement ZalteriaBusyDialogCancelListener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((ZalteriaBusyDialogCancelListener) mActivity).onFinishDialog();
    }

    /**
     * Runs on the UI thread. Each contact overwrites mContactName and mIdentifiers and starts a
     * new price round, so later callbacks and row clicks use the last contact in the list. A null
     * or empty list changes nothing.
     */
    public void onGotContacts(final List<Contact> contacts) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contacts != null && contacts.size() > 0) {
                    for (int i = 0; i < contacts.size(); i++) {
                        Contact contact = contacts.get(i);
                        mContactName = contact.getDisplayName();
                        mIdentifiers = ZalteriaSDK.getContactsManager().readIdentifiersOfContact(contact);
                        queryPricesForIdentifiers();
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This lookup also reports through onGotContacts, which starts a new price round that
        // resets the response count.
        if (!TextUtils.isEmpty(calledNumber)) {
            ZalteriaSDK.getContactsManager().getContactsMatchingPhoneNumberInBackground(calledNumber, new Callbacks.ListCallback<Contact>() {
                @Override
                public void onSuccess(List<Contact> list) {
                    UserBusyDialogFragment.this.onGotContacts(list);
                }

                @Override
                public void onError(int code, String message) {

                }
            });
        }
    }

    /**
     * The host activity implements this interface; onDetach casts the activity to it and calls
     * onFinishDialog.
     */
    public interface ZalteriaBusyDialogCancelListener {
        void onFinishDialog();
    }

    /**
     * Price details for one number as returned by the price service; getRowlayout reads only price
     * and currency.
     */
    class ZalteriaPhoneNumberDetails {
        float price;
        String phoneNumber;
        String country;
        String currency;
        boolean isUserCountry;
        CallController.PhoneNumberType phoneType;
    }
}
