/*
 * Runs the credit purchase screen: it shows the current balance and expiry date, a row for each of
 * up to three destination countries with the minutes that balance buys there, and a list of
 * packages to buy. The payment method passed in the arguments picks one of two paths in
 * onViewCreated. The "IA" id uses the Play Billing client: it loads the server product list,
 * matches it to SKU details, has each purchase verified by the server and then consumes it. Any
 * other id lists top-up packages and opens a purchase URL in a webview. Background callbacks post
 * their view work through mActivity.runOnUiThread and drop their result once mActivity is null.
 */
package com.belbelio.android.ui.fragments;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.belbelio.android.app.AppState;
import com.belbelio.android.contract.UserCreditListener;
import com.belbelio.android.model.CountryOption;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.TransactionHistoryActivity;
import com.belbelio.android.ui.adapter.CreditHomeListAdapter;
import com.belbelio.android.ui.adapter.GoogleProductClickListener;
import com.belbelio.android.ui.adapter.GoogleProductCreditAdapter;
import com.belbelio.android.ui.adapter.GoogleProductItem;
import com.belbelio.android.util.AppConstants;
import com.belbelio.android.util.CurrencySymbols;
import com.belbelio.android.util.DateTextUtils;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.util.InviteHelper;
import com.belbelio.android.util.LocalLog;
import com.belbelio.android.util.ProgressDialogHelper;
import com.belbelio.android.util.VykeUtils;
import com.belbelio.android.util.billing.BillingHelper;
import com.belbelio.android.util.billing.SignatureVerifier;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.CustomDialog;
import com.belbelio.android.widget.ZalteriaTextView;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.PurchaseDetails;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import timber.log.Timber;

public class CreditFragment extends BaseFragment implements UserCreditListener, CreditHomeListAdapter.OnCreditAdapterActionListener {

    public static final int RC_REQUEST = 100001;
    private static final String TAG = CreditFragment.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Argument key under which getBundle stores the PaymentMethod and onAttach reads it back.
     */
    public static final String BUNDLE_PAYMENT_TYPE = "bundle_payment_type";

    private ZalteriaTextView mTvAvailableAmount;
    private ZalteriaTextView mTvExpireDate;
    private ListView mListView;
    private RecyclerView recyclerView;
    private CreditHomeListAdapter mHomeListAdapter;
    private GoogleProductCreditAdapter adapter;

    private LayoutInflater mInflater;
    private LinearLayout llTopCreditView;
    private LinearLayout llTopBannar;
    /**
     * Last balance value taken from AppState.balanceInfo by setUserCredit, and 0 until one
     * arrives. Country rows turn it into minutes, and the banner passes it to the detail screen.
     */
    private float mAvailableAmount = 0F;
    private TypingProgressBar mAvailableAmtProgress;
    private TypingProgressBar mListProgress;
    private TypingProgressBar mPackageProgress;
    /**
     * Stays null unless the arguments carry a method, yet onViewCreated and onSelected read its
     * id, so the fragment must be created with getBundle arguments.
     */
    private PaymentMethod paymentMethod = null;
    private TextView noPackageErrorTv = null;
    private TextView explanationText = null;
    private BillingHelper mHelper;
    /**
     * Stays -1 in this class and only appears in the click log.
     */
    private long purchaseStartedId = -1;
    /**
     * Built only on the "IA" path and otherwise null. Every product click and purchase query goes
     * through it, and onDestroyView ends its connection.
     */
    private BillingClient billingClient = null;
    /**
     * Receives purchase results from the billing client; onDestroyView drops this reference.
     */
    private PurchasesUpdatedListenerHelper purchasesUpdatedListenerHelper;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInflater = LayoutInflater.from(activity);
        Bundle bundle = getArguments();

        if (bundle != null)
            paymentMethod = (PaymentMethod) bundle.getSerializable(BUNDLE_PAYMENT_TYPE);

        // The adapter reports package taps back through onSelected on this fragment.
        mHomeListAdapter = new CreditHomeListAdapter(activity, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets onOptionsItemSelected receive taps; onCreateOptionsMenu adds no items itself.
        setHasOptionsMenu(true);


    }

    @Override
    public void setUserCredit(final float userCredit, final String currency) {
        if (mActivity == null || !isAdded() || isRemoving()) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final BalanceInfo balanceInfo = AppState.getInstance().balanceInfo;

                // With no BalanceInfo yet, the progress stays visible and the amount text is left
                // as it was.
                if (balanceInfo != null) {
                    // The numeric balance is stored even when the text below shows bundle status,
                    // so the country rows still get a value to compute minutes from.
                    mAvailableAmount = balanceInfo.getBalanceValue();
                    mAvailableAmtProgress.setVisibility(View.GONE);
                    // When the limited/unlimited flag is set, the label shows bundle state, not
                    // money: a non-empty bundle list shows the unlimited text, and an empty or
                    // null list shows the purchase-required text.
                    if (VykeUtils.getResources().getBoolean(R.bool.SUPPORT_LIMITED_UNLIMITED_PURCHASE)) {
                        if (balanceInfo.getBundleList() != null && balanceInfo.getBundleList().size() != 0) {
                            mTvAvailableAmount.setText(VykeUtils.getString(R.string.BUNDLES_Purchased_unlimited));
                        } else {
                            mTvAvailableAmount.setText(VykeUtils.getString(R.string.EMPTY_Bundle_purchase_required));
                        }
                    } else {
                        mTvAvailableAmount.setText(balanceInfo.getFormattedBalance());
                    }
                }
            }
        });
    }

    /**
     * Moves the contacts query and the local rate lookup off the UI thread. All view updates that
     * follow are posted back through runOnUiThread.
     */
    private void getCountryInThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTopCountries();
            }
        }).start();
    }

    /**
     * Sorts the top countries and keeps the first three. The counter starts at 1 and breaks after
     * the third add, so five countries give three options and two give two. A null list stops
     * here, and the package progress is left as it is.
     */
    private void getTopCountries() {
        ArrayList<IAContactsManager.TopCountry> topCountryList = InnerAPI.getContactsManager().queryTopCountries();
        if (topCountryList != null) {
            InviteHelper.sortCountries(topCountryList);
            ArrayList<CountryOption> creditCountries = new ArrayList<>();
            int i = 1;
            for (final IAContactsManager.TopCountry country : topCountryList) {
                LocalLog.verbose(TAG, country.countryCode + " : " + country.contactCount);
                CountryOption opt = new CountryOption();
                opt.topCountry = country;
                creditCountries.add(opt);
                if (i == 3) {
                    break;
                }
                i++;
            }
            getPriceForAllCountried(creditCountries);
        }
    }

    /**
     * Fills prices in two passes. Cached local rates are used first when present, then the network
     * result rebuilds the rows; each pass replaces the rows because updateForTopCallingPrices
     * removes old views. A network error only hides the package progress, so any rows from local
     * rates stay.
     */
    private void getPriceForAllCountried(final ArrayList<CountryOption> finalCreditCountries) {
        VykeRates rates = InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(VykeUtils.getDefaultCurrencyCode());
        if (rates != null) {
            populatePricesForAllCountries(rates, finalCreditCountries);
        }
        // The local lookup takes the raw default currency code, while the network request and the
        // detail screen use the resolved code.
        String currency = CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode());
        InnerAPI.getVykeManager().getCallPricesForAllCountriesFromNetwork(currency, new IAVykeModuleManager.GetCallPricesCallback() {
            @Override
            public void onSuccess(VykeRates rates) {
                populatePricesForAllCountries(rates, finalCreditCountries);
            }

            @Override
            public void onError(int i, String s) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPackageProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Builds the final country list on the UI thread from rates keyed first by country code and
     * then by rate type such as "MOBILE".
     */
    private void populatePricesForAllCountries(final VykeRates rates, final ArrayList<CountryOption> finalCreditCountries) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<CountryOption> mFinalOption = new ArrayList<>();
                Map<String, String> existing = new HashMap<>();
                HashMap<String, HashMap<String, Double>> allRates = rates.getRates();

                for (int i = 0; i < finalCreditCountries.size(); i++) {
                    CountryOption option = finalCreditCountries.get(i);
                    IAContactsManager.TopCountry country = option.topCountry;

                    // Codes are upper-cased to match the rate map's keys. A country with no entry
                    // gets null rates; it is still listed but produces no row later.
                    String code = country.countryCode.toUpperCase();

                    HashMap<String, Double> countryRate = allRates.get(code);

                    CountryOption topCountryOption = new CountryOption();
                    topCountryOption.topCountry = country;
                    topCountryOption.rates = countryRate;
                    topCountryOption.countryCode = code;

                    mFinalOption.add(topCountryOption);

                    // Records each code already taken so the default list below does not add the
                    // same country twice.
                    existing.put(code, code);

                }

                // Pads to three entries by walking credit_array in order and matching each default
                // to rate keys case-insensitively. For example, with one top country GB and
                // defaults gb, in, us: gb is skipped as already present, in and us are added, the
                // size reaches 3 and both loops stop.
                if (finalCreditCountries.size() < 3) {
                    // Fill up to three entries from the default country list.
                    String[] creditDefaults = VykeUtils.getResources().getStringArray(R.array.credit_array);

                    for (int i = 0; i < creditDefaults.length; i++) {
                        for (Map.Entry<String, HashMap<String, Double>> entrySet : allRates.entrySet()) {

                            String key = entrySet.getKey().toLowerCase();
                            String value = creditDefaults[i].toLowerCase();

                            if (key.equalsIgnoreCase(value)) {
                                // exist is true when the code is absent from existing, so only
                                // codes not yet listed are added. Default entries get no
                                // topCountry.
                                boolean exist = TextUtils.isEmpty(existing.get(key.toUpperCase()));
                                if (exist) {
                                    CountryOption option = new CountryOption();
                                    option.rates = entrySet.getValue();
                                    option.countryCode = entrySet.getKey();
                                    mFinalOption.add(option);

                                }
                            }
                            // The inner check stops the scan of rate entries; the outer check then
                            // stops the walk through the defaults.
                            if (mFinalOption.size() == 3) {
                                break;
                            }
                        }
                        if (mFinalOption.size() == 3) {
                            break;
                        }
                    }
                }
                updateForTopCallingPrices(mFinalOption);
            }
        });
    }

    @SuppressLint("InflateParams")
    private void updateForTopCallingPrices(final ArrayList<CountryOption> finalCreditCountries) {

        mPackageProgress.setVisibility(View.GONE);

        if (finalCreditCountries != null && finalCreditCountries.size() > 0) {
            llTopCreditView.setVisibility(View.VISIBLE);

            llTopCreditView.removeAllViews();
            for (int i = 0; i < finalCreditCountries.size(); i++) {

                HashMap<String, Double> rate = finalCreditCountries.get(i).rates;
                if (rate == null) {
                    continue;
                }

                // Inflated with no parent, so the row layout's own root layout params are not
                // applied before addView.
                View view = mInflater.inflate(R.layout.credit_home_top_item_row, null);

                ImageView imgCountry = (ImageView) view.findViewById(R.id.img_country_flag);
                ZalteriaTextView remAmount = (ZalteriaTextView) view.findViewById(R.id.tv_country_rem_amount);
                ZalteriaTextView tvArrow = (ZalteriaTextView) view.findViewById(R.id.tv_country_arrow);
                ZalteriaTextView tvCountryName = (ZalteriaTextView) view.findViewById(R.id.tv_country_name);

                String code = finalCreditCountries.get(i).countryCode;
                int resId = VykeUtils.getCountryFlagResId(code);

                imgCountry.setImageResource(resId);
                // A locale with an empty language and only the country code makes
                // getDisplayCountry give the country name in the device language.
                Locale loc = new Locale("", code);

                // The minutes shown come from the stored balance and the country's "MOBILE" rate.
                remAmount.setText(DateTextUtils.formatMinutesCount(mAvailableAmount, rate.get("MOBILE")));
                // The arrow is taken from an HTML entity and set as plain text.
                tvArrow.setText((Html.fromHtml("&rarr;")).toString());
                tvCountryName.setText(loc.getDisplayCountry());

                llTopCreditView.addView(view);
            }

        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_credits, null);

        mTvAvailableAmount =  view.findViewById(R.id.tv_available_amount);
        noPackageErrorTv = view.findViewById(R.id.no_package_error);

        // Initialize progress bars.
        mAvailableAmtProgress =  view.findViewById(R.id.avialable_amount_progress);
        mPackageProgress = (TypingProgressBar) view.findViewById(R.id.package_progress);
        mListProgress = (TypingProgressBar) view.findViewById(R.id.list_progress);

        mAvailableAmtProgress.setVisibility(View.VISIBLE);
        mListProgress.setVisibility(View.VISIBLE);
        mTvExpireDate =  view.findViewById(R.id.tv_expire_day);

        mListView =  view.findViewById(R.id.lv_credit_home);
        recyclerView = view.findViewById(R.id.credit_recyclerview);
        GoogleProductClickListener listener = new GoogleProductClickListener() {
            @Override
            public void onItemClicked(@NotNull GoogleProductItem item) {
                Timber.d("onItemClicked: %s", item.getSkuDetails());
                Timber.d("onItemClicked: %s", item.getZKGoogleInAppProduct());
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(item.getSkuDetails()).build();

                BillingResult billingResult = billingClient.launchBillingFlow(requireActivity(), params);
                Timber.d("onItemClicked: responseCode " + billingResult.getResponseCode() +
                        " purchaseStartedId " + purchaseStartedId);
            }
        };

        // Filled by updateSkuDetailsInUI once Play SKU details are matched to server products.
        adapter = new GoogleProductCreditAdapter(listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);

        llTopCreditView =  view.findViewById(R.id.ll_top_credit_view);
        llTopCreditView.setVisibility(View.GONE);
        mPackageProgress.setVisibility(View.VISIBLE);

        llTopBannar = (LinearLayout) view.findViewById(R.id.ll_bannar);
        // Opens the credit detail screen with the current balance and the resolved currency code
        // as extras.
        llTopBannar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mActivity, CreditDetailActivity.class);
                intent.putExtra("INTENT_DATA_AVAILABLE_AMOUNT", mAvailableAmount);
                intent.putExtra("INTENT_DATA_CURRENCY_CODE", CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode()));
                mActivity.startActivity(intent);
            }
        });


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (billingClient != null) {
            billingClient.endConnection();
        }
        purchasesUpdatedListenerHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(mActivity, TransactionHistoryActivity.class));
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mZalteriaCreditBroadCastReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        setUserCredit(AppState.getInstance().creditAmount, AppState.getInstance().creditDisplay);

        // Populate balance.
        VykeUtils.refreshCreditBalance();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppConstants.ACTION_UPDATE_CREDIT_INFO);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mZalteriaCreditBroadCastReceiver, intentFilter);
        updateDetails();
    }

    /**
     * Starts the country and price lookup on its own thread and requests the expiry date at the
     * same time; the two finish independently.
     */
    private void updateDetails() {
        AccountService accountService = ZalteriaSDK.getAccountManager();
        getCountryInThread();
        accountService.getExpiryDate(new AccountService.ExpiryDateCallback() {
            @Override
            public void onResult(int i, final Date expiryDate) {
                // A non-zero result code or a null date leaves the expiry text unchanged.
                if (i != 0 || expiryDate == null) {
                    return;
                }
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the medium date format from the user's locale settings.
                        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(mActivity);
                        String dateString = VykeUtils.getString(R.string.COMMON_expires) + " " + dateFormat.format(expiryDate);
                        mTvExpireDate.setText(dateString);
                    }
                });

            }
        });
    }

    @Override
    public void onSelected(TopUpPackage packageInfo) {
        ProgressDialogHelper.showProgress(getActivity());
        InnerAPI.getAccountManager().getBuyProductDetailFromNetwork(packageInfo.getPackageId(), new IAAccountManager.GetBuyProductDetailCallback() {
            @Override
            public void onSuccess(final String url) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.dismissProgress();
                        // An empty URL only removes the progress and opens nothing.
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }

                        String title = VykeUtils.getString(R.string.CREDITS_Top_up_text);
                        // CC, PP and ZEYI get fixed titles, and any other id uses the method's
                        // description, so the initial top-up title is always replaced.
                        if (paymentMethod.getId().equalsIgnoreCase("CC")) {
                            title = VykeUtils.getString(R.string.CREDIT_Title);
                        } else if (paymentMethod.getId().equalsIgnoreCase("PP")) {
                            title = VykeUtils.getString(R.string.CREDITS_Top_up_paypal_text);
                        } else if (paymentMethod.getId().equalsIgnoreCase("ZEYI")) {
                            title = VykeUtils.getString(R.string.CREDITS_DETAIL_app_wallet);
                        } else {
                            title = paymentMethod.getDescription();
                        }

                        // Appends the method id and "android" as query parameters, so the server
                        // URL is expected to carry a query already. For example, u?id=1 with id PP
                        // becomes u?id=1&pt=PP&ua=android.
                        String urlValue = url + "&pt=" + paymentMethod.getId() + "&ua=" + "android";

                        LocalLog.verbose(TAG, "title = " + title);
                        LocalLog.verbose(TAG, "url = " + urlValue);
                        Intent intent = GeneralWebview.getIntent(urlValue, title, false, mActivity);

                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onError(int error, String reason) {
                // On failure the progress is removed and no message is shown.
                ProgressDialogHelper.dismissProgress();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        explanationText = view.findViewById(R.id.explanation_text);
        if ("IA".equalsIgnoreCase(paymentMethod.getId())) {
            handleGooglePlayPurchase();
            mListView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            explanationText.setVisibility(View.VISIBLE);
        } else {
            handleWebPurchase();
            mListView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            explanationText.setVisibility(View.GONE);
        }

    }

    /**
     * Finishes purchases that were paid but not consumed, for example after the app closed
     * mid-purchase. Owned in-app purchases are matched to the listed products by their first SKU,
     * case-insensitively. Only PURCHASED ones are handled, and matching stops at the first product
     * per purchase. Products not on the list are left alone.
     */
    private void handleUnConsumedPurchase(List<GoogleProductItem> zkProducts) {
        if (zkProducts == null || zkProducts.size() == 0) {
            Timber.d("handleUnConsumedPurchase: We dont have product to verify");
            return;
        }

        Purchase.PurchasesResult purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Timber.d("handleUnConsumedPurchase:getResponseCode %s", purchases.getResponseCode());
        Timber.d("handleUnConsumedPurchase:getPurchasesList size %s",
                purchases.getPurchasesList() == null ? 0 : purchases.getPurchasesList().size());
        Timber.d("handleUnConsumedPurchase:getDebugMessage %s", purchases.getBillingResult().getDebugMessage());

        // A null purchase list, for example on a failed query, ends the check with nothing done.
        if (purchases.getPurchasesList() == null) return;

        for (int i = 0; i < purchases.getPurchasesList().size(); i++) {
            Purchase p = purchases.getPurchasesList().get(i);
            Timber.d("getUnConsumedPurchase:purchase %s state is %s", p.toString(), p.getPurchaseState());
            for (int j = 0; j < zkProducts.size(); j++) {
                SkuDetails skuDetails = zkProducts.get(j).getSkuDetails();
                if (skuDetails.getSku().equalsIgnoreCase(p.getSkus().get(0))) {
                    // An acknowledged purchase is consumed straight away; an unacknowledged one
                    // is checked with the server first, and consumePurchase runs only if the
                    // server returns 0.
                    if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        /*We need to verify the the purchase and consume if needed*/
                        if(p.isAcknowledged()) {
                            consumePurchase(p);
                        } else {
                            verifyFromServer(p);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sends the first SKU, token and package name to the server. Result 0 leads to
     * consumePurchase, which manages the progress from then on. Any other result or an error only
     * removes the progress. Both new purchases and leftover unconsumed ones come through here.
     */
    private void verifyFromServer(final Purchase purchase) {
        ProgressDialogHelper.showProgress(mActivity);
        InnerAPI.getVykeManager().verifyGooglePurchase(purchase.getSkus().get(0), purchase.getPurchaseToken(), purchase.getPackageName(), new Callbacks.IntCallback() {
            @Override
            public void onSuccess(final int i) {
                // Once the host activity is gone the result is dropped, and the progress shown
                // above is never dismissed here.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("verifyFromServer result code : %s", i);
                        if (i == 0) {
                            consumePurchase(purchase);
                        } else {
                            ProgressDialogHelper.dismissProgress();
                        }
                    }
                });
            }

            @Override
            public void onError(final int i, final String s) {
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("VErify server failed code " + i + " message " + s);
                        ProgressDialogHelper.dismissProgress();
                    }
                });
            }
        });
    }

    /**
     * Consuming makes the product purchasable again. The progress is shown again and removed on
     * any response. Only an OK response shows the success dialog; a failed consume stays owned and
     * is tried again by handleUnConsumedPurchase the next time the product list loads.
     */
    void consumePurchase(final Purchase purchase) {
        /* Consume success or failure we need to dimiss the progress */
        ProgressDialogHelper.showProgress(requireActivity());
        Timber.d("consumePurchase() called with: purchase = [" + purchase + "]");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        ConsumeResponseListener onConsumeResponse = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String tokenValue) {
                ProgressDialogHelper.dismissProgress();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    purchaseSuccessMessage();
                }
            }
        };
        billingClient.consumeAsync(consumeParams, onConsumeResponse);
    }

    /**
     * Does nothing without a host activity. The dialog's button asks for a fresh balance, which
     * reaches the label through the broadcast receiver.
     */
    private void purchaseSuccessMessage() {
        if (mActivity == null) {
            return;
        }
        DialogUtils.createPositiveDialog(mActivity, R.string.PURCHASESUCCESS_payment_success_title, R.string.PURCHASESUCCESS_google_payment_success_body, R.string.COMMON_thank_you, new CustomDialog.PositiveClickListener() {
            @Override
            public void onClick() {
                VykeUtils.refreshCreditBalance();
            }
        });
    }

    /**
     * Collects the server's purchase ids and asks Play for their in-app SKU details. An empty id
     * list only hides the progress and returns, so callers must set any error text themselves.
     */
    private void getAvailableProductFromGooglePlay(final List<PurchaseDetails> products) {
        List<String> skuList = new ArrayList<>();

        for (int i = 0; i < products.size(); i++) {
            skuList.add(products.get(i).getPurchaseId());
        }

        if (skuList.size() == 0) {
            mListProgress.setVisibility(View.GONE);
            return;
        }

        SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder();
        skuParams.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(skuParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Timber.d("onSkuDetailsResponse() called with: billingResult = [" + billingResult + "], skuDetailsList = [" + skuDetailsList + "]");
                mListProgress.setVisibility(View.GONE);
                // A null or empty detail list means none of the server ids are sold on Play, so
                // the no-package text replaces the explanation.
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    noPackageErrorTv.setVisibility(View.GONE);
                    explanationText.setVisibility(View.VISIBLE);
                    List<GoogleProductItem> zkProductList = new ArrayList<>();
                    for (int j = 0; j < skuDetailsList.size(); j++) {
                        SkuDetails details = skuDetailsList.get(j);
                        // Each returned SKU is paired with every server product of the same id,
                        // ignoring case. A server product with no Play details gets no item, and a
                        // duplicated id gives one item per copy.
                        for (int i = 0; i < products.size(); i++) {
                            if (details.getSku().equalsIgnoreCase(products.get(i).getPurchaseId())) {
                                zkProductList.add(new GoogleProductItem(details, products.get(i)));
                            }
                        }
                    }
                    updateSkuDetailsInUI(zkProductList);
                } else {
                    noPackageErrorTv.setVisibility(View.VISIBLE);
                    explanationText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * A null list clears the adapter and skips the purchase check. Otherwise the products are
     * shown and then checked against owned unconsumed purchases.
     */
    private void updateSkuDetailsInUI(List<GoogleProductItem> zkProductList) {
        mListProgress.setVisibility(View.GONE);
        if (zkProductList == null) {
            adapter.updateList(new ArrayList<GoogleProductItem>());
        } else {

            adapter.updateList(zkProductList);
            handleUnConsumedPurchase(zkProductList);
        }
    }

    /**
     * Fetches the product list from the server. A null list or a finishing activity drops the
     * result, which leaves the list progress visible.
     */
    private void getAvailableSkuIdFromVyke() {

        InnerAPI.getVykeManager().getGoogleInAppProducts(new Callbacks.ListCallback<PurchaseDetails>() {
            @Override
            public void onSuccess(final List<PurchaseDetails> list) {
                if (list == null || mActivity == null || mActivity.isFinishing()) {
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("list Google product list size : %s", list.size());
                        getAvailableProductFromGooglePlay(list);
                    }
                });
            }

            @Override
            public void onError(final int i, final String s) {
                if (mActivity == null || mActivity.isFinishing()) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passing an empty list hides the list progress, then the no-package text
                        // is shown. Error code 945 swaps in the exceed-limit text.
                        getAvailableProductFromGooglePlay(new ArrayList<PurchaseDetails>());
                        noPackageErrorTv.setVisibility(View.VISIBLE);
                        explanationText.setVisibility(View.GONE);

                        if (i == 945) {
                            noPackageErrorTv.setText(R.string.CREDITS_exceed_limit);
                        }
                        Timber.d("onError() called with: code = [" + i + "], message = [" + s + "]");
                    }
                });
            }
        });
    }



    /**
     * Builds a billing client whose purchase results go to PurchasesUpdatedListenerHelper, with
     * pending purchases enabled, and connects. Only a successful setup goes on to load the product
     * list. A disconnect is only logged.
     */
    private void handleGooglePlayPurchase() {
        purchasesUpdatedListenerHelper = new PurchasesUpdatedListenerHelper();
        billingClient = BillingClient.newBuilder(requireActivity()).setListener(purchasesUpdatedListenerHelper).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Timber.d("onBillingSetupFinished() called with: billingResult = [" + billingResult + "]");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Timber.d(TAG, "onBillingSetupFinished: ");
                    getAvailableSkuIdFromVyke();
                } else {
                    // Play is unavailable (for example no Play Store on the device), so no product
                    // can be listed or bought: the list progress gives way to the no-package text.
                    mListProgress.setVisibility(View.GONE);
                    noPackageErrorTv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.d("onBillingServiceDisconnected() called");
            }
        });
    }

    public boolean isValidPurchase(String base64PublicKey, String signedData, String signature) {
        return SignatureVerifier.verifyPurchase(base64PublicKey, signedData, signature);
    }

    /**
     * Sorts the given list in place by price on the UI thread and hands it to the package adapter.
     * It returns at once without a host activity.
     */
    private void updateList(final List<TopUpPackage> packages) {
        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListProgress.setVisibility(View.GONE);
                Collections.sort(packages, new TopUpPackageComparator());
                mHomeListAdapter.setPackages(packages);
            }
        });
    }

    /**
     * Ignores the intent's contents and re-reads the balance from AppState, so any credit update
     * broadcast repaints from the same source.
     */
    private BroadcastReceiver mZalteriaCreditBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            setUserCredit(AppState.getInstance().creditAmount, AppState.getInstance().creditDisplay);
        }

    };

    /**
     * Binds the package adapter and asks for top-up packages in the resolved currency. The call's
     * return value is shown right away through updateList, and a later successful network result
     * replaces it. An error changes nothing.
     */
    private void handleWebPurchase() {
        // Bind list adapter.
        mListView.setAdapter(mHomeListAdapter);

        String currency = CurrencySymbols.resolveCurrencyCode(VykeUtils.getDefaultCurrencyCode());

        updateList(InnerAPI.getAccountManager().getTopUpPackagesFromNetwork(currency, new IAAccountManager.GetTopUpPackagesCallback() {
            @Override
            public void onSuccess(final List<TopUpPackage> packages) {

                if (mActivity == null) {
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateList(packages);
                    }
                });
            }

            @Override
            public void onError(int i, String s) {

            }

        }));
    }

    public enum PaymentType {
        CreditCard,
        Paypal,
        None
    }

    /**
     * Builds the argument bundle that carries the payment method; onAttach reads it back under the
     * same key.
     */
    public static Bundle getBundle(PaymentMethod method) {
        Bundle argument = new Bundle();
        argument.putSerializable(BUNDLE_PAYMENT_TYPE, method);
        return argument;
    }

    /**
     * Orders packages by the price string from getPriceFromFES, compared as numbers. For example,
     * "9.5" sorts before "10", which plain text order would reverse. If either price fails to
     * parse, the two strings are compared as text.
     */
    public class TopUpPackageComparator implements Comparator<TopUpPackage> {

        @Override
        public int compare(TopUpPackage packageOne, TopUpPackage packageTwo) {
            try {
                Double paymentOne = Double.parseDouble(packageOne.getPriceFromFES());
                Double paymentTwo = Double.parseDouble(packageTwo.getPriceFromFES());
                return paymentOne.compareTo(paymentTwo);
            } catch (Exception ignored) {
                return packageOne.getPriceFromFES().compareTo(packageTwo.getPriceFromFES());
            }
        }

    }

    /**
     * Receives the result of each purchase flow launched from a product click. On OK with a list,
     * every purchase in PURCHASED state goes to server verification. Pending purchases,
     * cancellations and errors are only logged here; a pending one is handled by
     * handleUnConsumedPurchase once it is PURCHASED and the products load again.
     */
    public class PurchasesUpdatedListenerHelper implements PurchasesUpdatedListener {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
            Timber.d("onPurchasesUpdated %s", billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        verifyFromServer(purchase);
                    }
                }
            }
        }
    }

}
