/*
 * Walks the app's credit screens against LocalBackend. Most tests sign up an account, open a
 * screen the way the app does (mostly SimpleDefaultActivity by screen id) and click through its
 * lists and dialogs. Each checks the outcome both on screen and in the backend account's balance
 * and records. Screens started by a click are taken from Robolectric's started-activity queue and
 * built in turn, and picker results are passed back by hand with receiveResult. Waits go through
 * LocalBackend.eventually because the app loads its data asynchronously.
 */
package com.belbelio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.StartApp;
import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.ui.activity.CurrencySelectionActivity;
import com.belbelio.android.ui.activity.GeneralWebview;
import com.belbelio.android.ui.activity.ProfileCityActivity;
import com.belbelio.android.ui.activity.ProfileCountryActivity;
import com.belbelio.android.ui.activity.PurchaseProfileActivity;
import com.belbelio.android.ui.activity.TransactionHistoryActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.CreditFragment;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** The credit screens through the backend stand-in, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class CreditScreensTest {

    @BeforeClass
    public static void startStandIns() {
        // Starts the server once for the class, before any test signs up.
        LocalBackend.server();
    }

    /** a SimpleDefaultActivity screen by its resolver id, as SimpleDefaultActivity.getIntent builds it */
    private static ActivityController<SimpleDefaultActivity> open(int screen, Intent extras) {
        // The screen id goes in first; extras are merged after it, so an extras bundle holding the
        // same key would replace it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, screen);
        if (extras != null) intent.putExtras(extras);
        // setup runs the whole create-to-resume lifecycle, so the returned screen is already
        // showing.
        return Robolectric.buildActivity(SimpleDefaultActivity.class, intent).setup();
    }

    private static Intent topUp(String method) {
        // The same string serves as both arguments of the payment method.
        return new Intent().putExtras(CreditFragment.getBundle(new PaymentMethod(method, method)));
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void creditHomeShowsTheBalanceAndAWebTopUpStaysUnpaid() throws Exception {
        String number = LocalBackend.signUp();
        BigDecimal balance = (BigDecimal) LocalBackend.server().account(number).get("balance");
        // Cleared so the wait below sees the balance loaded for this account, not one left by an
        // earlier test.
        AppState.getInstance().balanceInfo = null;
        ActivityController<SimpleDefaultActivity> credits = open(30, null);
        LocalBackend.eventually(() -> AppState.getInstance().balanceInfo != null);
        // Pausing and resuming makes the screen read the balance that arrived after it was
        // created.
        credits.pause().resume();
        // The label is "A$" followed by BigDecimal's toString, so the scale matters: a balance of
        // 10.00 must show as A$10.00.
        assertEquals("A$" + balance, text(credits.get(), R.id.tvAvailableAmount));

        credits.get().findViewById(R.id.credits_top_up).performClick();
        Intent methods = shadowOf(credits.get()).getNextStartedActivity();
        Activity methodScreen = Robolectric.buildActivity(SimpleDefaultActivity.class, methods).setup().get();
        ViewGroup list = methodScreen.findViewById(R.id.methods_container);
        // The method list fills asynchronously; two methods are expected, and the first is chosen.
        LocalBackend.eventually(() -> list.getChildCount() == 2);
        list.getChildAt(0).performClick();
        Activity products = Robolectric.buildActivity(SimpleDefaultActivity.class,
                shadowOf(methodScreen).getNextStartedActivity()).setup().get();
        ListView packages = products.findViewById(R.id.lv_credit_home);
        LocalBackend.eventually(() -> packages.getAdapter().getCount() == 2);
        // getView builds the row afresh, and the click goes to its top_layout, which starts the
        // purchase.
        packages.getAdapter().getView(0, null, packages).findViewById(R.id.top_layout).performClick();
        // A one-slot array lets the lambda hand the started intent out of the wait.
        Intent[] web = new Intent[1];
        LocalBackend.eventually(() -> (web[0] = shadowOf(products).getNextStartedActivity()) != null);
        String url = web[0].getStringExtra("INENT_DATA_URL");
        Activity page = Robolectric.buildActivity(GeneralWebview.class, web[0]).setup().get();
        // The web screen loads exactly the URL it was given.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.generalwebview)).getLastLoadedUrl());
        // The order page is fetched directly from the backend, and its text reports the order as
        // unpaid.
        try (InputStream order = new URL(url).openStream()) {
            assertTrue(new String(order.readAllBytes(), StandardCharsets.UTF_8).contains("Status: unpaid"));
        }
        // equals, not compareTo, is enough here because an untouched balance is read back from the
        // same source with the same scale.
        assertEquals(balance, LocalBackend.server().account(number).get("balance"));
    }

    /** the balance banner opens what the balance buys in each country: minutes to mobiles and landlines, SMS */
    @Test
    public void theBalanceOpensWhatItBuysInEachCountry() {
        LocalBackend.signUp();
        // The screen opened next reads the cached balance, so it is filled first.
        refreshBalance();
        Activity credits = open(8, topUp("IA")).get();
        credits.findViewById(R.id.ll_bannar).performClick();
        Activity detail = Robolectric.buildActivity(CreditDetailActivity.class, shadowOf(credits).getNextStartedActivity()).setup().get();
        ListView list = detail.findViewById(R.id.list);
        // Rows arrive asynchronously; at least five countries are expected.
        LocalBackend.eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
        // Drawing measures and lays out the window at the display's size, so the widths checked
        // below are real rather than zero.
        StartApp.draw(detail);
        // The first child may be a row without the minutes field, in which case the second row is
        // checked.
        View row = list.getChildAt(0).findViewById(R.id.tv_mobile_mins) != null ? list.getChildAt(0) : list.getChildAt(1);
        for (int id : new int[] {R.id.tv_mobile_mins, R.id.tv_landline_mins, R.id.tv_sms}) {
            TextView value = row.findViewById(id);
            // The regex wants digits, a space, then text: "120 mins" passes, while "mins" or an
            // empty string fails.
            assertTrue(value.getText() + " is " + value.getWidth() + " px wide",
                    value.getText().toString().matches("\\d+ .+") && value.getWidth() > 0);
        }
    }

    @Test
    public void aPlayPurchaseCannotStartWhereThePlayStoreIsMissing() {
        LocalBackend.signUp();
        Activity play = open(8, topUp("IA")).get();
        // Once loading ends, the missing-package error must be visible.
        LocalBackend.eventually(() -> play.findViewById(R.id.list_progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, play.findViewById(R.id.no_package_error).getVisibility());
    }

    @Test
    public void globalRatesListTheBackendsCountries() {
        LocalBackend.signUp();
        Activity rates = open(9, null).get();
        ListView list = rates.findViewById(R.id.list);
        LocalBackend.eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
        // The progress stub is hidden once the list has loaded.
        assertEquals(View.GONE, rates.findViewById(R.id.listview_viewstub_progress).getVisibility());

        rates.findViewById(R.id.currency_main_layout).performClick();
        // The same intent is handed back with the result below so that it matches the request.
        Intent pick = shadowOf(rates).getNextStartedActivityForResult().intent;
        Activity currencies = Robolectric.buildActivity(CurrencySelectionActivity.class, pick).setup().get();
        ListView codes = currencies.findViewById(android.R.id.list);
        // The row at position 1 is expected to select AUD, as the last check shows.
        codes.getAdapter().getView(1, null, codes).performClick();
        shadowOf(rates).receiveResult(pick, shadowOf(currencies).getResultCode(), shadowOf(currencies).getResultIntent());
        assertEquals("AUD " + VykeUtils.getString(R.string.RATES_per_minute), text(rates, R.id.currency));
    }

    private static BigDecimal balance(String number) {
        return (BigDecimal) LocalBackend.server().account(number).get("balance");
    }

    /** the cached balance the credit screens read, for the user signed in now */
    private static void refreshBalance() {
        // Cleared first so the wait ends only when a fresh balance for the current user has
        // arrived.
        AppState.getInstance().balanceInfo = null;
        VykeUtils.refreshCreditBalance();
        LocalBackend.eventually(() -> AppState.getInstance().balanceInfo != null);
    }

    private static Dialog answer(int button) {
        // Clicks a button of the most recent dialog and returns that dialog so its message can
        // still be read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        return dialog;
    }

    @Test
    public void aTransferMovesCreditAndOnePastTheBalanceIsRefused() {
        // The second sign-up is the signed-in sender; the first is only the recipient.
        String recipient = LocalBackend.signUp(), sender = LocalBackend.signUp();
        BigDecimal senderStart = balance(sender), recipientStart = balance(recipient);
        refreshBalance();
        Activity screen = open(32, new Intent().putExtra("name", "Friend").putExtra("number", recipient)).get();
        TextView amount = screen.findViewById(R.id.credit_transfer_amount);
        // One more than the whole balance, e.g. 10.00 becomes 11.00; toPlainString keeps it free
        // of exponent notation.
        amount.setText(senderStart.add(BigDecimal.ONE).toPlainString());
        screen.findViewById(R.id.transfer_button).performClick();
        // The refusal dialog is dismissed with its negative button, and no credit moves.
        Dialog refused = answer(R.id.buttonNegative);
        assertEquals(VykeUtils.getString(R.string.BUNDLES_Insufficient_balance_msg),
                ((TextView) refused.findViewById(R.id.content)).getText().toString());
        assertEquals(senderStart, balance(sender));

        // "." is not a number: the amount is refused with a toast, not a crash
        amount.setText(".");
        screen.findViewById(R.id.transfer_button).performClick();
        // A lone dot cannot be parsed, and the refusal shows as a toast.
        assertEquals(VykeUtils.getString(R.string.CREDITS_TRANSFER_validate_amount), ShadowToast.getTextOfLatestToast());
        assertEquals(senderStart, balance(sender));

        amount.setText("5");
        screen.findViewById(R.id.transfer_button).performClick();
        answer(R.id.buttonPositive);
        // compareTo ignores scale, so 5.00 and 5 compare as equal where equals would not.
        LocalBackend.eventually(() -> balance(sender).compareTo(senderStart.subtract(new BigDecimal(5))) == 0);
        assertEquals(0, recipientStart.add(new BigDecimal(5)).compareTo(balance(recipient)));
        // wait for the success dialog, so the app's callback does not run on into the next test
        LocalBackend.eventually(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown.findViewById(R.id.content);
            return shown.isShowing() && message != null
                    && VykeUtils.getString(R.string.CREDITS_Successfull_transfer_msg).equals(message.getText().toString());
        });
    }

    /** a transfer still running when its screen is left goes through, and its answer finds no screen to crash on */
    @Test
    public void aTransferAnsweredAfterItsScreenIsLeftGoesThroughWithoutACrash() throws Exception {
        String recipient = LocalBackend.signUp(), sender = LocalBackend.signUp();
        BigDecimal senderStart = balance(sender);
        refreshBalance();
        ActivityController<SimpleDefaultActivity> screen =
                open(32, new Intent().putExtra("name", "Friend").putExtra("number", recipient));
        ((TextView) screen.get().findViewById(R.id.credit_transfer_amount)).setText("5");
        // The handler runs on background threads, so the list must allow adding from any thread.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception from the transfer's thread is collected instead of ending the
        // run; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            java.util.Set<Thread> transfers;
            // the backend answers no request while its lock is held, so the screen is left first
            synchronized (LocalBackend.server()) {
                screen.get().findViewById(R.id.transfer_button).performClick();
                answer(R.id.buttonPositive);
                // Taken while the request is still blocked, so the transfer thread is alive to be
                // caught here.
                transfers = LocalBackend.threads("Transfer");
                screen.pause().stop().destroy();
            }
            // Joining after the lock is released lets each transfer finish, within
            // LocalBackend.WAIT_MILLIS.
            for (Thread transfer : transfers) transfer.join(LocalBackend.WAIT_MILLIS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means no thread crashed once the screen was gone.
        assertEquals(List.of(), crashes);
        assertEquals(0, senderStart.subtract(new BigDecimal(5)).compareTo(balance(sender)));
        // the progress shown when the transfer started belongs to the screen left; it is closed
        // here, as the next test's screens would otherwise close it on a window gone with this test
        com.belbelio.android.util.ProgressDialogHelper.dismissProgress();
    }

    @Test
    public void aBundleBoughtWithCreditLowersTheBalanceAndShowsInTheList() {
        String number = LocalBackend.signUp();
        BigDecimal start = balance(number);
        refreshBalance();
        ActivityController<SimpleDefaultActivity> bundles = open(33, null);
        ViewGroup owned = bundles.get().findViewById(R.id.bundle_list);
        // A fresh account owns no bundles before the purchase.
        assertEquals(0, owned.getChildCount());
        bundles.get().findViewById(R.id.buy_min_button).performClick();
        Activity areas = Robolectric.buildActivity(SimpleDefaultActivity.class,
                shadowOf(bundles.get()).getNextStartedActivity()).setup().get();
        ListView list = areas.findViewById(R.id.list_view);
        // Two areas are expected, and the first leads to the offer screen.
        LocalBackend.eventually(() -> list.getAdapter().getCount() == 2);
        list.getAdapter().getView(0, null, list).performClick();
        Intent offer = shadowOf(areas).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(SimpleDefaultActivity.class, offer).setup().get();
        ViewGroup offers = screen.findViewById(R.id.bundle_layout);
        // The area shows one offer, bought through the confirmation dialog.
        LocalBackend.eventually(() -> offers.getChildCount() == 1);
        offers.getChildAt(0).findViewById(R.id.bundle_btn).performClick();
        answer(R.id.buttonPositive);
        // The purchase screen closes itself once the purchase is done.
        LocalBackend.eventually(screen::isFinishing);
        // The bundle costs 6.00 of credit.
        assertEquals(0, start.subtract(new BigDecimal("6.00")).compareTo(balance(number)));

        // back on the bundle list once the balance the purchase screen refreshes has come in
        LocalBackend.eventually(() -> {
            // Each poll pauses and resumes the list so it rebuilds from the refreshed balance.
            bundles.pause().resume();
            return owned.getChildCount() > 0;
        });
        // The row names the area and its 100 minutes through the app's own format string.
        assertEquals(String.format(VykeUtils.getString(R.string.BUNDLES_Total_minutes), "Australia", 100),
                ((TextView) owned.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // the offer screen lists the bought bundle with its expiry
        ListView bought = Robolectric.buildActivity(SimpleDefaultActivity.class, offer).setup().get().findViewById(R.id.list_view);
        LocalBackend.eventually(() -> bought.getAdapter().getCount() == 1);
        assertEquals(java.time.LocalDate.now().plusDays(30).format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")),
                ((TextView) bought.getAdapter().getView(0, null, bought).findViewById(R.id.bundle_expires)).getText().toString());
    }

    /** the row of a picker screen's list at a position, as the list shows it */
    private static View row(Activity picker, int position) {
        // getView builds the row fresh, so it works whether or not the list has been laid out.
        ListView list = picker.findViewById(R.id.list_view);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void aVirtualNumbersCountryStateAndCityArePickedOnTheirScreens() {
        LocalBackend.signUp();
        Activity buy = Robolectric.buildActivity(PurchaseProfileActivity.class).setup().get();
        // The screen fills in its default country asynchronously before the country picker can be
        // used.
        LocalBackend.eventually(() -> text(buy, R.id.country).length() > 0);
        buy.findViewById(R.id.country_layout).performClick();
        Intent pickCountry = shadowOf(buy).getNextStartedActivityForResult().intent;
        Activity countries = Robolectric.buildActivity(ProfileCountryActivity.class, pickCountry).setup().get();
        assertEquals("Australia", ((TextView) row(countries, 0).findViewById(R.id.name)).getText().toString());
        row(countries, 0).performClick();
        Intent pickState = shadowOf(countries).getNextStartedActivityForResult().intent;
        Activity states = Robolectric.buildActivity(ProfileCityActivity.class, pickState).setup().get();
        row(states, 0).performClick();
        Intent pickCity = shadowOf(states).getNextStartedActivityForResult().intent;
        Activity cities = Robolectric.buildActivity(ProfileCityActivity.class, pickCity).setup().get();
        row(cities, 0).performClick();
        // Results go back from the innermost picker outwards, so each screen has its child's
        // choice before its own result is passed up.
        shadowOf(states).receiveResult(pickCity, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        shadowOf(countries).receiveResult(pickState, shadowOf(states).getResultCode(), shadowOf(states).getResultIntent());
        shadowOf(buy).receiveResult(pickCountry, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        // The state is read from the country picker's result, the same value the purchase screen
        // received.
        VNStateCity state = (VNStateCity) shadowOf(countries).getResultIntent().getSerializableExtra("city_state");
        assertEquals(state.getName(), text(buy, R.id.state));
        assertEquals(state.getSubItem().get(0).getName(), text(buy, R.id.city));
    }

    @Test
    public void aVirtualNumberBoughtWithCreditBecomesAProfileAndRenews() {
        String number = LocalBackend.signUp();
        BigDecimal start = balance(number);
        // Fetches the countries through the inner API; the first one is used as Australia, which
        // the profile check below relies on.
        LocalBackend.Result<List<VNCountry>> countries = new LocalBackend.Result<>();
        InnerAPI.getVykeManager().getVirtualNumberCountries(countries::set);
        VNCountry au = countries.value().get(0);

        Activity buy = Robolectric.buildActivity(PurchaseProfileActivity.class).setup().get();
        LocalBackend.eventually(() -> text(buy, R.id.country).length() > 0);
        buy.findViewById(R.id.country_layout).performClick();
        VNStateCity state = au.getStates().get(0);
        // The pickers are bypassed by answering the country request directly with the country,
        // state and city extras.
        shadowOf(buy).receiveResult(shadowOf(buy).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("country_key", au).putExtra("city_state", state).putExtra("city_key", state.getSubItem().get(0)));
        ((TextView) buy.findViewById(R.id.profile_name)).setText("Sydney");
        buy.findViewById(R.id.purchase_button).performClick();
        answer(R.id.buttonPositive);
        LocalBackend.eventually(buy::isFinishing);
        // The price of the first duration, which is the amount charged for the purchase.
        BigDecimal monthly = new BigDecimal(au.getDurations().get(0).getPrice());
        assertEquals(0, start.subtract(monthly).compareTo(balance(number)));
        Profile vn = null;
        // Picks the profile named Sydney; vn stays null if none exists, and the next line then
        // fails.
        for (Profile p : ZalteriaSDK.getProfileManager().getAllProfile()) if ("Sydney".equals(p.getProfileName())) vn = p;
        assertEquals("AU", vn.getCountry());
        // With one virtual number bought, the account's only profile record is the one sold, and
        // it holds the chosen state and city.
        Map<?, ?> sold = (Map<?, ?>) ((Map<?, ?>) LocalBackend.server().account(number).get("profiles")).values().iterator().next();
        assertEquals(List.of(state.getName(), state.getSubItem().get(0).getName()), List.of(sold.get("state"), sold.get("city")));

        // The renew screen works on the current profile, so the new number is made current first.
        ZalteriaSDK.getProfileManager().setCurrentProfile(vn);
        Activity renew = open(41, new Intent().putExtra("Country", "AU")).get();
        ListView durations = renew.findViewById(R.id.list_view);
        // One row is expected for each duration the country offers.
        LocalBackend.eventually(() -> durations.getAdapter().getCount() == au.getDurations().size());
        durations.getAdapter().getView(0, null, durations).findViewById(R.id.purchase_view).performClick();
        Activity item = Robolectric.buildActivity(SimpleDefaultActivity.class, shadowOf(renew).getNextStartedActivity()).setup().get();
        item.findViewById(R.id.purchase_button).performClick();
        answer(R.id.buttonPositive);
        LocalBackend.eventually(item::isFinishing);
        // The renewal costs another monthly price, so two have been taken in all.
        assertEquals(0, start.subtract(monthly).subtract(monthly).compareTo(balance(number)));
    }

    @Test
    public void transactionHistoryShowsNoResultsWhileTheSdkHoldsNone() {
        Activity history = Robolectric.buildActivity(TransactionHistoryActivity.class).setup().get();
        // With no transactions held by the SDK, the list is empty and the empty-state text is
        // shown instead.
        assertEquals(0, ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(VykeUtils.getString(R.string.TRANSACTIONS_no_results), text(history, R.id.contact_screen_viewstub_text));
        // the progress dialog the screen opens with does not stay up over it
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse("a progress dialog stays up", shown.isShowing());
    }
}
