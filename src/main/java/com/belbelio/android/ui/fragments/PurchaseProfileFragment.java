/*
 * Lets the user pick a country, an optional state and city, and a duration for a virtual number,
 * then gets the number either through the SDK profile builder (free or paid with credits) or
 * through a Google Play in-app purchase. onViewCreated wires the views, fetches the country list
 * and opens the billing connection. The country callback fills in default selections. Each
 * duration change clears the cached Play product and, once billing is connected, looks it up
 * again. A Play purchase goes to the server for verification, is consumed on success, and the
 * consume callback closes the host activity. The selection fields, skuDetail and
 * isBillingConnected are shared by the UI handlers and the asynchronous callbacks.
 */
package com.belbelio.android.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belbelio.android.ui.activity.ProfileCityActivity;
import com.belbelio.android.ui.activity.ProfileCountryActivity;
import com.belbelio.android.ui.activity.ProfileDurationActivity;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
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
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Selections live in the m-prefixed fields and are written to the saved state bundle.
 * setRetainInstance keeps the fragment object itself, so fields such as mCountries also survive
 * view recreation.
 */
public class PurchaseProfileFragment extends BaseFragment {

    /**
     * Server error codes compared in OnPurchaseProfileListener.onError; 920 shares the default
     * branch, so any unlisted code also shows the insufficient-balance message.
     */
    private final static int USAGE_EXCEEDED = 945;
    private final static int NUMBER_UNAVAILABLE = 943;

    private final static int IN_SUFFICIENT_BALANCE = 920;

    /**
     * Argument keys read in onAttach and written by getPurchaseBundle and
     * getGoogleOnlyPurchaseBundle.
     */
    public static final String BUNDLE_KEY_IS_FOR_FREE = "isForFree";
    public static final String BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE = "onlyGooglePurchase";

    private static final String KEY_COUNTRY_LIST = "country_list";
    /**
     * Keys under which the current selections are saved in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String KEY_SELECTED_COUNTRY = "selected_country";
    private static final String KEY_SELECTED_STATE = "selected_state";
    private static final String KEY_SELECTED_CITY = "selected_city";
    private static final String KEY_SELECTED_DURATION = "selected_duration";
    private static final String KEY_SELECTED_AMOUNT = "selected_amount";

    /**
     * Filled by the getVirtualNumberCountries callback and handed to the country picker; null
     * until that callback runs.
     */
    private ArrayList<VNCountry> mCountries;
    private VNCountry mSelectedCountry;
    private VNStateCity mSelectedCity;
    private VNStateCity mSelectedState;
    private VNDuration mSelectedDuration;
    /**
     * Text shown in the amount view: the duration's price in paid mode, or the upper-cased free
     * label.
     */
    private String mSelectedAmount;

    private ZalteriaTextView mCountryTv;
    private ZalteriaTextView mCityTv;
    private ZalteriaTextView mStateTv;
    private ZalteriaTextView mDurationTv;

    private ZalteriaTextView mAmountTv;
    private ZalteriaButton mPurchaseButton, mGooglePurchaseButton;
    private ZalteriaEditText mProfileName;

    private RelativeLayout mCityLayout;
    private View mCityLayoutLine;


    private RelativeLayout mStateLayout;
    private View mStateLayoutLine;

    private RelativeLayout mDurationLayout;
    private View mDurationLine;

    /**
     * Starts from the fragment arguments, but setCountry overwrites it with the chosen country's
     * isFreeVN flag, so the country decides the mode once one is set.
     */
    private boolean mIsForFree = false;
    /**
     * When true, the credit purchase button is hidden and only the Google Play button can be used.
     */
    private boolean mIsForGoogleOnlyPurcahse = false;

    /**
     * Keeps both purchase buttons enabled only while the profile name has visible text; for
     * example "  " trims to length 0 and disables both.
     */
    private TextWatcher mProfileNameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mProfileName.getText().toString().trim().length() > 0) {
                mPurchaseButton.setEnabled(true);
                mGooglePurchaseButton.setEnabled(true);
            } else {
                mPurchaseButton.setEnabled(false);
                mGooglePurchaseButton.setEnabled(false);
            }
        }
    };
    // Google Play Billing
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;
    /**
     * Created in handleGooglePlayPurchase during onViewCreated and released in onDestroyView, so
     * it is only usable while the view exists.
     */
    private BillingClient billingClient = null;
    private long purchaseStartedId = -1;

    /**
     * Play product that matches the selected duration's purchase id. updateDuration and
     * getAvailableProductFromGooglePlay reset it before every lookup, and while it is null the
     * Google button's click does nothing.
     */
    private SkuDetails skuDetail = null;
    /**
     * Set by the billing state listener; updateDuration skips the product lookup until it is true,
     * and onBillingSetupFinished runs that lookup once setup succeeds.
     */
    private boolean isBillingConnected = false;

    // Google Play Billing
    void consumePurchase(final Purchase purchase) {
        // Consumes a verified purchase by its token so the same in-app product can be bought
        // again. The progress dialog shown here is dismissed in the response callback. Only an OK
        // response closes the host activity; any other code just removes the dialog and leaves the
        // screen open.
        ProgressDialogHelper.showProgress(requireActivity());
        Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                ProgressDialogHelper.dismissProgress();
                Timber.d("billingResult.getResponseCode() %s", billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getActivity().finish();
                    Timber.d("onConsumeResponse() called with: billingResult = [" + billingResult + "], purchaseToken = [" + purchaseToken + "]");
                }

            }
        };
        billingClient.consumeAsync(params, consumeListener);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Both flags stay false when the fragment was created without arguments.
        Bundle args = getArguments();
        if (null != args) {
            mIsForFree = args.getBoolean(BUNDLE_KEY_IS_FOR_FREE, false);
            mIsForGoogleOnlyPurcahse = args.getBoolean(BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the country list and selections across configuration
        // changes, while the views are rebuilt and onViewCreated runs again.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_purchase_profile, null);

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the billing connection opened for this view; onViewCreated builds a new client
        // the next time a view is created.
        billingClient.endConnection();
        purchasesUpdatedListenerHelper = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The SDK value types are stored with putSerializable, so they must be Serializable; null
        // selections are stored as null and skipped on restore.
        outState.putSerializable(KEY_SELECTED_COUNTRY, mSelectedCountry);
        outState.putSerializable(KEY_SELECTED_STATE, mSelectedState);
        outState.putSerializable(KEY_SELECTED_CITY, mSelectedCity);
        outState.putSerializable(KEY_SELECTED_DURATION, mSelectedDuration);
        // Stored as a Serializable but read back with getString, which works because a String is
        // Serializable.
        outState.putSerializable(KEY_SELECTED_AMOUNT, mSelectedAmount);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every view reference must be assigned before updateDurationVisibility runs below,
        // because it changes the duration row, both buttons and the amount view.
        mCountryTv = (ZalteriaTextView) view.findViewById(R.id.country);
        mCityTv = (ZalteriaTextView) view.findViewById(R.id.city);
        mStateTv = (ZalteriaTextView) view.findViewById(R.id.state);
        mDurationTv = (ZalteriaTextView) view.findViewById(R.id.duration);

        mAmountTv = (ZalteriaTextView) view.findViewById(R.id.amount);

        mPurchaseButton = (ZalteriaButton) view.findViewById(R.id.purchase_button);
        mGooglePurchaseButton = (ZalteriaButton) view.findViewById(R.id.google_purchase_button);
        mProfileName = (ZalteriaEditText) view.findViewById(R.id.profile_name);
        mProfileName.addTextChangedListener(mProfileNameTextWatcher);

        mCityLayout = (RelativeLayout) view.findViewById(R.id.city_layout);
        mCityLayoutLine = view.findViewById(R.id.city_layout_line);
        // State and city rows start hidden; selectedState, selectedCity or setCityStateVisibility
        // show them once a country with states is chosen.
        mCityLayout.setVisibility(View.GONE);
        mCityLayoutLine.setVisibility(View.GONE);

        mStateLayout = (RelativeLayout) view.findViewById(R.id.state_layout);
        mStateLayoutLine = view.findViewById(R.id.state_layout_line);
        mStateLayout.setVisibility(View.GONE);
        mStateLayoutLine.setVisibility(View.GONE);

        // Both buttons take their background from the same drawable, built from the app's button
        // colour.
        ButtonDrawable buttonDrawable = new ButtonDrawable(mActivity,
                VykeUtils.getColorById(R.color.color_button_color));
        VykeUtils.setBackgroundCompat(mPurchaseButton, buttonDrawable.getFlatStateDrawable());
        VykeUtils.setBackgroundCompat(mGooglePurchaseButton, buttonDrawable.getFlatStateDrawable());

        RelativeLayout countryLayout = (RelativeLayout) view.findViewById(R.id.country_layout);
        mDurationLayout = (RelativeLayout) view.findViewById(R.id.duration_layout);
        mDurationLine = view.findViewById(R.id.duration_divider);
        mDurationLayout.setVisibility(View.GONE);
        mDurationLine.setVisibility(View.GONE);

        // Sets the free-mode or paid-mode layout. On a first view creation billing is not yet
        // connected, so updateDuration stops before any Play lookup.
        updateDurationVisibility();

        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started from the host activity, so its result goes to the
                // activity's onActivityResult under REQUEST_CODE_COUNTRY and not to this fragment.
                Intent intent = new Intent(getActivity(), ProfileCountryActivity.class);
                intent.putExtras(ProfileCountryFragment.getProfileCountryBundle(mCountries, mSelectedCountry, null, null));
                getActivity().startActivityForResult(intent, PurchaseProfileActivity.REQUEST_CODE_COUNTRY);
            }
        });

        mStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the state picker only when the selected country has at least one state;
                // otherwise the click does nothing.
                if (mSelectedCountry != null && mSelectedCountry.getStates() != null && mSelectedCountry.getStates().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
                    // The category ordinal tells the shared city/state picker which level is being
                    // chosen; the current state and city are passed along as the preselection.
                    intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedCountry.getStates(), mSelectedState, mSelectedCity, VNStateCity.Category.State.ordinal()));
                    getActivity().startActivityForResult(intent, PurchaseProfileActivity.REQUEST_CODE_CITY);
                }
            }
        });

        mCityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists the cities under the selected state, using the same activity and request
                // code as the state picker; only the category ordinal differs.
                if (mSelectedState != null && mSelectedState.getSubItem() != null && mSelectedState.getSubItem().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
                    intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedState.getSubItem(), mSelectedState, mSelectedCity, VNStateCity.Category.City.ordinal()));
                    getActivity().startActivityForResult(intent, PurchaseProfileActivity.REQUEST_CODE_CITY);
                }
            }
        });

        mDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedCountry != null && mSelectedCountry.getDurations() != null) {
                    Intent intent = new Intent(getActivity(), ProfileDurationActivity.class);
                    // The map works as a set of ids already added. The first duration with each id
                    // is kept, so ids 3, 5, 3 give a list of the first 3 entry and 5, in their
                    // original order.
                    HashMap<Integer, Integer> uniqueList = new HashMap<>();
                    ArrayList<VNDuration> durationList = new ArrayList<>();
                    /**
                     * Display Unique Duration by ID
                     */
                    for (int i = 0; i < mSelectedCountry.getDurations().size(); i++) {
                        VNDuration vnDuration = mSelectedCountry.getDurations().get(i);
                        if (!uniqueList.containsKey(vnDuration.getId())) {
                            durationList.add(vnDuration);
                            uniqueList.put(vnDuration.getId(), vnDuration.getId());
                        }
                    }

                    // The current duration goes both into the picker bundle and as the separate
                    // "duration_key" extra.
                    intent.putExtras(ProfileDurationFragment.getProfileBundle(mSelectedDuration, durationList));
                    intent.putExtra("duration_key", mSelectedDuration);
                    getActivity().startActivityForResult(intent, PurchaseProfileActivity.REQUEST_CODE_DURATION);
                }
            }
        });

        // In Google-only mode the credit button is removed, so a purchase is possible only after a
        // matching Play product has been found.
        if (mIsForGoogleOnlyPurcahse) {
            mPurchaseButton.setVisibility(View.GONE);
        }

        mPurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Free numbers are created right away. Paid ones first show a confirmation, with a
                // country-specific text for the codes "ca" and "us" (either case) and the generic
                // message for all others.
                if (mIsForFree) {
                    doPurchaseProfile();
                } else {
                    String msg = VykeUtils.getString(R.string.PURCHASE_PROFILE_confirmation_msg);
                    if (mSelectedCountry != null) {
                        if (mSelectedCountry.getCode().equalsIgnoreCase("ca"))
                            msg = VykeUtils.getString(R.string.PURCHASE_PROFILE_CANADA_alert);
                        else if (mSelectedCountry.getCode().equalsIgnoreCase("us"))
                            msg = VykeUtils.getString(R.string.PURCHASE_PROFILE_US_alert);
                    }

                    // Only OK starts the purchase; cancel has no listener and just closes the
                    // dialog.
                    DialogUtils.createStringConfirmDialog(getActivity(),
                            msg,
                            VykeUtils.getString(R.string.COMMON_ok),
                            new CustomDialog.PositiveClickListener() {
                                @Override
                                public void onClick() {
                                    doPurchaseProfile();
                                }
                            },
                            VykeUtils.getString(R.string.COMMON_cancel),
                            null);


                }
            }
        });


        mGooglePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stays inert until getAvailableProductFromGooglePlay has stored a matching
                // product. skuDetail is only set by a lookup that ran with a duration selected,
                // which the getId call below depends on.
                if (skuDetail == null) {
                    return;
                }

                String profileName = mProfileName.getText().toString();
                if (TextUtils.isEmpty(profileName) || (null == mSelectedCountry)) {
                    return;
                }
                // Duplicate names are rejected here, before any Play purchase starts, with the
                // same trimmed check as doPurchaseProfile.
                if (VykeUtils.profileNameExists(profileName.trim())) {
                    DialogUtils.createStringMessageDialog(getActivity(), VykeUtils.getString(R.string.RENAME_Duplicate_profile_name_msg));
                    return;
                }

                String countryCode = mSelectedCountry.getCode();
                String duration = String.valueOf(mSelectedDuration.getId());
                String city = null;
                if (mSelectedCity != null) {
                    city = String.valueOf(mSelectedCity.getId());
                }


                Timber.d("onItemClicked: " + skuDetail.getSku());

                // Opens the Play purchase screen. The returned BillingResult only tells whether
                // the flow launched and is just logged; the purchase outcome arrives in
                // PurchasesUpdatedListenerHelper.onPurchasesUpdated.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
                BillingResult responseCode = billingClient.launchBillingFlow(requireActivity(), flowParams);
                Timber.d("onItemClicked: responseCode " + responseCode.getResponseCode() + " purchaseStartedId " + purchaseStartedId);
            }
        });

        // Runs on every view creation; updateInitialSetup leaves an existing country selection
        // alone, so a restored or retained choice is kept.
        goGetVirtualNumberCountries();

        // Billing is set up after the views exist because its callbacks show or hide the Google
        // purchase button.
        handleGooglePlayPurchase();

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores in dependency order. setCountry comes first because it sets mIsForFree and the
        // duration row's visibility, then state, then city, and the duration last so
        // updateDuration sees the restored mode. Entries that are missing or of the wrong type are
        // skipped.
        if (savedInstanceState != null) {
            mSelectedAmount = savedInstanceState.getString(KEY_SELECTED_AMOUNT);

            Object object;
            object = savedInstanceState.getSerializable(KEY_SELECTED_COUNTRY);
            if (object != null && object instanceof VNCountry) {
                VNCountry country = (VNCountry) object;
                setCountry(country);
            }

            object = savedInstanceState.getSerializable(KEY_SELECTED_STATE);
            if (object != null && object instanceof VNStateCity) {
                VNStateCity stateCity = (VNStateCity) object;
                selectedState(stateCity);
            }

            object = savedInstanceState.getSerializable(KEY_SELECTED_CITY);
            if (object != null && object instanceof VNStateCity) {
                VNStateCity stateCity = (VNStateCity) object;
                selectedCity(stateCity);
            }

            object = savedInstanceState.getSerializable(KEY_SELECTED_DURATION);
            if (object != null && object instanceof VNDuration) {
                VNDuration duration = (VNDuration) object;
                setDuration(duration);
            }
        }

    }

    /**
     * Requires a non-null country. It leaves the state, city and duration untouched, so callers
     * that switch countries must reset them.
     */
    public void setCountry(VNCountry country) {

        mSelectedCountry = country;
        mIsForFree = country.isFreeVN();
        // A Locale with an empty language and the country code yields the localized country name,
        // for example "GB" gives "United Kingdom" in an English locale.
        Locale loc = new Locale("", mSelectedCountry.getCode());
        mCountryTv.setText(loc.getDisplayCountry());
        updateDurationVisibility();
    }

    private void goGetVirtualNumberCountries() {
        // The progress dialog shown here is dismissed in the UI-thread runnable. If the fragment
        // has no activity when the result arrives, the result is dropped.
        ProgressDialogHelper.showProgress(getActivity());
        InnerAPI.getVykeManager().getVirtualNumberCountries(new IAVykeModuleManager.GetVirtualNumberCallback() {

            @Override
            public void onResult(int status, final List<VNCountry> vnCountries) {

                if (mActivity == null) {
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.dismissProgress();

                        // The cast needs the returned list to be an ArrayList at runtime,
                        // otherwise it throws ClassCastException.
                        mCountries = (ArrayList<VNCountry>) vnCountries;
                        updateInitialSetup();
                    }
                });

            }
        });
    }

    /**
     * Picks defaults only when no country is selected yet: the country with code GB, else the
     * first in the list; then that country's first state, that state's first city, and the
     * country's first duration. For [US, GB, CA] it picks GB, and for [US, CA] it picks US. A null
     * or empty list shows an error dialog whose OK closes the activity.
     */
    private void updateInitialSetup() {
        if (null != mSelectedCountry) {
            return;
        }


        VNCountry country = null;

        if (mCountries != null && mCountries.size() > 0) {
            country = mCountries.get(0);
            for (VNCountry mCountry : mCountries) {
                if (mCountry.getCode().equalsIgnoreCase("GB")) {
                    country = mCountry;
                    break;
                }
            }

            if (null != country) {
                setCountry(country);

                // A country without states hides both rows; with states, a missing city list
                // passes null to selectedCity, which hides only the city row.
                if (null != country.getStates() && country.getStates().size() > 0) {
                    VNStateCity state;
                    VNStateCity city = null;
                    state = country.getStates().get(0);
                    selectedState(state);
                    if (null != state.getSubItem() && state.getSubItem().size() > 0) {
                        city = state.getSubItem().get(0);
                    }
                    selectedCity(city);
                } else {
                    setCityStateVisibility(true, true);
                }
                // A country without durations passes null, so the duration shows "-" and
                // doPurchaseProfile stops before create in paid mode.
                VNDuration duration = null;
                if (null != country.getDurations() && country.getDurations().size() > 0) {
                    duration = country.getDurations().get(0);
                }
                setDuration(duration);
            } else {
                setCityStateVisibility(true, true);
            }
        } else {
            DialogUtils.createMessageDialogWithListener(getActivity(), R.string.ERROR_service_unavailable_text,
                    new CustomDialog.PositiveClickListener() {
                        @Override
                        public void onClick() {
                            getActivity().finish();
                        }
                    });
        }
    }

    /**
     * A null state hides the state row, and setState then clears the selection but leaves the old
     * label text in place.
     */
    public void selectedState(VNStateCity state) {

        if (null == state) {
            setStateVisibility(true);
        } else {
            setStateVisibility(false);
        }

        setState(state);
    }

    /**
     * The first flag hides or shows the state row and the second the city row; true means hide.
     */
    private void setCityStateVisibility(boolean isStateCityEmpty, boolean isStateEmpty) {
        setStateVisibility(isStateCityEmpty);
        setCityVisibility(isStateEmpty);
    }


    /**
     * Hides the row together with its divider line so no stray separator remains.
     */
    private void setStateVisibility(boolean isEmpty) {
        mStateLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mStateLayoutLine.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void setCityVisibility(boolean isEmpty) {
        mCityLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mCityLayoutLine.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    public void setState(VNStateCity state) {

        // A null state clears the selection but keeps the previous name in mStateTv.
        mSelectedState = state;
        if (mSelectedState != null) {
            mStateTv.setText(mSelectedState.getName());
        }
    }

    /**
     * Like selectedState: null hides the city row and clears the selection, while the previous
     * label text stays.
     */
    public void selectedCity(VNStateCity city) {

        if (null == city) {
            setCityVisibility(true);
        } else {
            setCityVisibility(false);
        }

        setCity(city);
    }

    public void setCity(VNStateCity city) {
        mSelectedCity = city;
        if (mSelectedCity != null) {
            mCityTv.setText(mSelectedCity.getName());
        }
    }

    /**
     * Every duration change goes through updateDuration, which drops the cached Play product so an
     * old product cannot be bought for the new duration.
     */
    public void setDuration(VNDuration duration) {
        mSelectedDuration = duration;
        updateDuration();
    }

    private void updateDuration() {
        // Cleared first so the Google button's click does nothing until a lookup for the current
        // duration succeeds.
        skuDetail = null;
        if (null == mSelectedDuration) {
            mDurationTv.setText("-");
            // In free mode the amount keeps the free label set by updateDurationVisibility; only
            // paid mode blanks it.
            if (!mIsForFree) {
                mAmountTv.setText("");
            }
            return;
        }
        // The free label replaces the price whenever mIsForFree is true.
        mSelectedAmount = mIsForFree ? VykeUtils.getString(R.string.CREDITS_free).toUpperCase() : mSelectedDuration.getPrice();

        String unitTemp;
        // Only the unit "M", trimmed and in either case, counts as months; every other unit, empty
        // or null included, counts as days. For example duration 3 with unit "m " shows "3" plus
        // the plural month text, and duration 1 with unit "D" shows "1" plus the singular day
        // text.
        if (!TextUtils.isEmpty(mSelectedDuration.getUnit()) &&
                ("M".equalsIgnoreCase(mSelectedDuration.getUnit().trim()))) {
            unitTemp = (mSelectedDuration.getDuration() == 1) ? VykeUtils.getString(R.string.COMMON_Month) : VykeUtils.getString(R.string.COMMON_Months);
        } else {
            unitTemp = (mSelectedDuration.getDuration() == 1) ? VykeUtils.getString(R.string.COMMON_Day) : VykeUtils.getString(R.string.COMMON_Days);
        }

        mDurationTv.setText(mSelectedDuration.getDuration() + " " + unitTemp);
        mAmountTv.setText(mSelectedAmount);

        // Before billing connects, the lookup is left to onBillingSetupFinished, which calls
        // updateGooglePurchaseButton itself.
        if (!isBillingConnected) {
            return;
        }
        updateGooglePurchaseButton();
    }


    /**
     * UI Updation
     **/
    private void updateDurationVisibility() {

        // Free mode hides the duration row and the Google button and labels the credit button as
        // getting a number. Paid mode shows the duration row and refreshes the duration text,
        // amount and Play lookup through updateDuration.
        if (mIsForFree) {

            mDurationLine.setVisibility(View.GONE);
            mGooglePurchaseButton.setVisibility(View.GONE);
            mDurationLayout.setVisibility(View.GONE);
            mPurchaseButton.setText(VykeUtils.getString(R.string.CREATE_PROFILE_Get_number_text));

            mSelectedAmount = VykeUtils.getString(R.string.CREDITS_free).toUpperCase();
            mAmountTv.setText(mSelectedAmount);

        } else {

            mDurationLine.setVisibility(View.VISIBLE);
            mDurationLayout.setVisibility(View.VISIBLE);
            mPurchaseButton.setText(VykeUtils.getString(R.string.PROFILE_Purchase_with_credit_text));
            updateDuration();
        }
    }

    /**
     * Create profile
     **/

    private void doPurchaseProfile() {
        // Both checks return silently. The duplicate check uses the trimmed name, but the builder
        // receives the name as typed.
        String profileName = mProfileName.getText().toString();
        if (TextUtils.isEmpty(profileName) || (null == mSelectedCountry)) {
            return;
        }

        if (VykeUtils.profileNameExists(profileName.trim())) {
            DialogUtils.createStringMessageDialog(getActivity(), VykeUtils.getString(R.string.RENAME_Duplicate_profile_name_msg));
            return;
        }
        Profile.ProfileBuilder profileBuilder = new Profile.ProfileBuilder(profileName);
        // City name and id, and the state name, are sent only when selected; the country code is
        // required and was checked above.
        if (null != mSelectedCity) {
            profileBuilder.setCity(mSelectedCity.getName());
            profileBuilder.setCityId(mSelectedCity.getId());
        }

        if (null != mSelectedState) {
            profileBuilder.setState(mSelectedState.getName());
        }

        profileBuilder.setCountry(mSelectedCountry.getCode());
        profileBuilder.setCallback(new OnPurchaseProfileListener());

        // Paid mode needs a duration id and returns before create without one. Free mode sends no
        // duration even if one is selected.
        if (!mIsForFree) {
            if (null != mSelectedDuration) {
                profileBuilder.setDurationId(mSelectedDuration.getId());
            } else {
                return;
            }
        }
        profileBuilder.create();

        // The progress dialog is dismissed by OnPurchaseProfileListener on success or error.
        ProgressDialogHelper.showProgress(getActivity());
    }

    /**
     * Purchase voice number
     **/
    private class OnPurchaseProfileListener implements Callbacks.VoidCallback {

        /**
         * Results from the profile builder are moved onto the UI thread before dialogs are shown.
         * 945 and 943 get their own messages, and every other code, 920 included, shows the
         * insufficient-balance prompt.
         */
        @Override
        public void onError(final int errorCode, String errorReason) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ProgressDialogHelper.dismissProgress();
                    switch (errorCode) {

                        case USAGE_EXCEEDED:
                            DialogUtils.createStringMessageDialog(mActivity, VykeUtils.getString(R.string.CREATE_PROFILE_Usage_exceeded_msg));
                            break;

                        case NUMBER_UNAVAILABLE:
                            DialogUtils.createStringMessageDialog(mActivity, VykeUtils.getString(R.string.CREATE_PROFILE_Area_unavailable));
                            break;

                        case IN_SUFFICIENT_BALANCE:
                        default:
                            InviteHelper.showInsufficientBalance(mActivity);
                            break;
                    }
                }
            });
        }

        @Override
        public void onSuccess() {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The credit balance is refreshed after success because a paid number is
                    // charged in credits. A free number shows a message first and closes on OK; a
                    // paid one closes at once.
                    ProgressDialogHelper.dismissProgress();
                    VykeUtils.refreshCreditBalance();
                    if (mIsForFree) {
                        DialogUtils.createStringMessageDialogWithListener(mActivity,
                                VykeUtils.getString(R.string.CREATE_PROFILE_Free_vn_msg),
                                new CustomDialog.PositiveClickListener() {
                                    @Override
                                    public void onClick() {
                                        getActivity().finish();
                                    }
                                });
                    } else {
                        getActivity().finish();
                    }
                }
            });

        }
    }

    /**
     * Shows a dialog titled with the app name; its positive listener is empty, so pressing OK does
     * nothing beyond what the dialog itself does.
     */
    private void showAlert(String msg) {
        DialogUtils.createTitledStringDialogWithListener(getActivity(), VykeUtils.getString(R.string.APP_name), msg, new CustomDialog.PositiveClickListener() {
            @Override
            public void onClick() {
            }
        });
    }

    /*
     *
     *  GOOGLE PLAY SERVICE INTEGRATION */

    private void handleGooglePlayPurchase() {

        // The helper is registered as the purchase listener before building the client, so
        // purchases started with launchBillingFlow report back to it. Only an OK setup marks
        // billing as connected and starts the product lookup. A disconnect only clears the flag,
        // so later duration changes skip the lookup.
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        billingClient = BillingClient.newBuilder(requireActivity())
                .setListener(purchasesUpdatedListenerHelper)
                .enablePendingPurchases()
                .build();

        BillingClientStateListener stateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isBillingConnected = true;
                    updateGooglePurchaseButton();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isBillingConnected = false;
                Timber.d("onBillingServiceDisconnected() called");
            }
        };
        billingClient.startConnection(stateListener);

    }

    /**
     * Handles a purchase of this product that is still held from an earlier attempt.
     * queryPurchases returns the owned in-app purchases, and the loop stops at the first one whose
     * first product id matches, case-insensitively, whatever its state. A PURCHASED one that is
     * already acknowledged is consumed directly; pending or other states are left alone.
     */
    private void handleUnConsumedPurchase(SkuDetails skuDetails) {

        if (skuDetails == null) {
            Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }

        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Timber.d("handleUnConsumedPurchase:getResponseCode %s", result.getResponseCode());
        Timber.d("handleUnConsumedPurchase:getPurchasesList size %s",
                result.getPurchasesList() != null ? result.getPurchasesList().size() : 0);
        Timber.d("handleUnConsumedPurchase:getDebugMessage %s", result.getBillingResult().getDebugMessage());

        if (result.getPurchasesList() != null) {
            for (int i = 0; i < result.getPurchasesList().size(); i++) {
                Purchase purchase = result.getPurchasesList().get(i);
                Timber.d("getUnConsumedPurchase:purchase %s state is %s", purchase.toString(), purchase.getPurchaseState());

                if (skuDetails.getSku().equalsIgnoreCase(purchase.getSkus().get(0))) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        if (purchase.isAcknowledged()) {
                            consumePurchase(purchase);
                        } else {
                            // Send Purchase Information to Server To Verify, If Success, (0) then consume it.
                            verifyFromServer(purchase);
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Requires a selected country and duration. The country, city and duration sent with the
     * purchase are whatever the screen shows when this runs. An empty name becomes "No-Name-" plus
     * the country code, such as "No-Name-GB"; a name of only spaces is not empty here and is sent
     * unchanged.
     */
    private void verifyFromServer(final Purchase purchase) {
        ProgressDialogHelper.showProgress(requireActivity());
        Timber.d("purchase jsonvalue %s", purchase.getOriginalJson());
        String profileName = mProfileName.getText().toString();
        String countryCode = mSelectedCountry.getCode();
        String durationId = String.valueOf(mSelectedDuration.getId());
        String city = null;
        if (mSelectedCity != null) {
            city = String.valueOf(mSelectedCity.getId());
        }
        if (profileName.equalsIgnoreCase("")) {
            profileName = "No-Name-" + countryCode;
        }
        // The first product id of the purchase identifies it to the server, together with its
        // token and package name.
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getSkus().get(0),
                purchase.getPurchaseToken(),
                purchase.getPackageName(),
                profileName,
                countryCode,
                city,
                durationId,
                null, new Callbacks.IntCallback() {
                    @Override
                    public void onError(int status, String errorReason) {
                        // No dialog is touched when the fragment has lost its activity; otherwise
                        // any error removes the progress dialog and shows the verification failure
                        // alert.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressDialogHelper.dismissProgress();
                                    showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_verification));
                                }
                            });
                        }
                    }

                    @Override
                    public void onSuccess(final int result) {
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Timber.d("Result is %s", result);
                                    // Only a result of 0 counts as verified and leads to
                                    // consumption; consumePurchase shows its own progress dialog
                                    // and dismisses it when consumption finishes. Any other value
                                    // shows the failure alert.
                                    if (result == 0) {
                                        consumePurchase(purchase);
                                    } else {
                                        ProgressDialogHelper.dismissProgress();
                                        showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_verification));
                                    }
                                }
                            });
                        }
                    }
                });

    }

    private void updateGooglePurchaseButton() {

        // Hidden first, so the button appears only after a lookup for the current duration returns
        // a matching product; a duration without a purchase id keeps it hidden.
        mGooglePurchaseButton.setVisibility(View.GONE);
        // If we have an ID, query Google Play for the product.
        if (mSelectedDuration != null && !TextUtils.isEmpty(mSelectedDuration.getGooglePurchaseId())) {
            getAvailableProductFromGooglePlay();
        }
    }

    private void getAvailableProductFromGooglePlay() {

        // Asks Play about a single in-app product, the selected duration's purchase id.
        skuDetail = null;
        List<String> skuList = new ArrayList<>();
        skuList.add(mSelectedDuration.getGooglePurchaseId());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], skuDetailsList = [" + skuDetailsList + "]");
                // The match is checked against the duration selected when the response arrives. On
                // a match the product is stored, the button shown, and any unfinished earlier
                // purchase of it is handled.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        SkuDetails details = skuDetailsList.get(i);
                        if (details.getSku().equalsIgnoreCase(mSelectedDuration.getGooglePurchaseId())) {
                            skuDetail = details;
                            mGooglePurchaseButton.setVisibility(View.VISIBLE);
                            handleUnConsumedPurchase(details);
                            break;
                        }
                    }

                }
            }
        });
    }

    /**
     * Google Play In App Purchase Utils Class
     **/

    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {

        /**
         * Each purchase in an OK result is sent to the server through verifyFromServer. A user
         * cancel shows its own alert. Every other code, and an OK result with a null list, shows
         * the general Play failure alert.
         */
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Timber.d("onPurchasesUpdated() called with: billingResult = [" + billingResult + "], purchases = [" + purchases + "]");
            Timber.d("onPurchasesUpdated: %s", billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    Timber.d("onPurchasesUpdated:with Ok %s", purchase.toString());
                    verifyFromServer(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Timber.d("onPurchasesUpdated: BillingClient.BillingResponseCode.USER_CANCELED");
                showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_google_play_user_canceled));
            } else {
                Timber.d("onPurchasesUpdated: Failure");
                showAlert(VykeUtils.getString(R.string.PROFILE_failure_from_google_play));
            }
        }
    }


    /**
     * Sets only the free flag; the Google-only flag stays false in onAttach.
     */
    public static Bundle getPurchaseBundle(boolean isForFree) {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_FOR_FREE, isForFree);
        return args;
    }

    /**
     * Sets only the Google-only flag; the free flag reads as false in onAttach until setCountry
     * takes it from the country.
     */
    public static Bundle getGoogleOnlyPurchaseBundle() {
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_FOR_GOOGLE_ONLY_PURCHASE, true);
        return args;
    }


}
