package com.zalteria.sdk.android.internal.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.vyke.BalanceInfo;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.model.CallRates;
import com.zalteria.sdk.android.model.CreditInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PaymentUtilsTest {

    /**
     * credit::set fits the callback because Result.set takes an error code and a value; a non-zero
     * code fails the test before the value is read.
     */
    private static float credit(String currency) {
        Result<CreditInfo> credit = new Result<>();
        ZalteriaSDK.getAccountManager().getBalance(currency, credit::set);
        assertEquals(0, credit.code());
        return credit.value().getCredit();
    }

    @Test
    public void readsTheBalanceAndItsExpiry() {
        Backend server = LocalBackend.startSdk();
        String number = LocalBackend.signUp();
        BigDecimal balance = (BigDecimal) server.account(number).get("balance");
        assertEquals("AUD", server.account(number).get("currency"));
        assertEquals(balance.floatValue(), credit("AUD"), 0.001f);
        // USD credit is the AUD balance divided by 1.5; for example, a balance of 15 AUD reads as
        // 10 USD.
        assertEquals(balance.floatValue() / 1.5f, credit("USD"), 0.01f);

        Result<Date> expiry = new Result<>();
        ZalteriaSDK.getAccountManager().getExpiryDate(expiry::set);
        assertEquals(0, expiry.code());
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(expiry.value());
        // The expiry is compared by calendar day only: 180 days after today, formatted yyyy-MM-dd
        // in the US locale.
        assertEquals(LocalDate.now().plusDays(180).toString(), day);

        Result<BalanceInfo> info = new Result<>();
        IAVykeModuleManagerImpl.getInstance().getBalance(info::set);
        // This lower-level manager reports success with 200, not 0.
        assertEquals(200, info.code());
        assertEquals("AUD", info.value().getCurrencyCode());
        assertEquals(balance.floatValue(), info.value().getBalanceValue(), 0.001f);
    }

    @Test
    public void fetchesCallPricesForAllCountriesInTheAskedCurrency() {
        LocalBackend.startSdk();
        LocalBackend.signUp();
        Map<String, Map<String, Float>> prices = new HashMap<>();
        for (String currency : new String[] {"USD", "AUD"}) {
            Result<List<CallRates>> rates = new Result<>();
            ZalteriaSDK.getAccountManager().getCallPricesForAllCountriesFromNetwork(currency, new AccountService.CallPricesCallback() {
                public void onError(int errorCode, String description) {
                    rates.set(errorCode, null);
                }

                public void onSuccess(ArrayList<CallRates> list) {
                    rates.set(0, list);
                }
            });
            Map<String, Float> byCountry = new HashMap<>();
            // value() waits for the callback; each country code maps to its mobile rate.
            for (CallRates r : rates.value()) byCountry.put(r.getCountryCode(), r.getRateMobile());
            prices.put(currency, byCountry);
            // The locally read list must have as many entries as the one just fetched in the same
            // currency.
            assertEquals(rates.value().size(), PaymentUtils.getCallPricesForAllCountriesLocally(currency).size());
        }
        assertEquals(5, prices.get("USD").size());
        // AU is 0.05 in USD and 0.075 in AUD, the same 1.5 ratio as the balance test.
        assertEquals(0.05f, prices.get("USD").get("AU"), 0.0001f);
        assertEquals(0.075f, prices.get("AUD").get("AU"), 0.0001f);
        assertNotNull(prices.get("AUD").get("PG"));
    }

    @Test
    public void anEmptyCurrencyIsAnsweredOnceWithoutAFetch() throws InterruptedException {
        LocalBackend.startSdk();
        LocalBackend.signUp();
        AtomicInteger answers = new AtomicInteger();
        AtomicInteger code = new AtomicInteger();
        List<Throwable> fetchFailures = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Records only uncaught exceptions from threads named "Reading calling prices"; the
        // earlier default handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            if ("Reading calling prices".equals(t.getName())) fetchFailures.add(e);
        });
        try {
            // An empty currency must be answered exactly once, with INVALID_PARAMETER, and any
            // fetch thread it started must end without an uncaught exception.
            ZalteriaSDK.getAccountManager().getCallPricesForAllCountriesFromNetwork("", new AccountService.CallPricesCallback() {
                public void onError(int errorCode, String description) {
                    code.set(errorCode);
                    answers.incrementAndGet();
                }

                public void onSuccess(ArrayList<CallRates> list) {
                    answers.incrementAndGet();
                }
            });
            // a fetch would run on the thread of this name, started before the call returned
            for (Thread t : LocalBackend.threads("Reading calling prices")) t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(1, answers.get());
        assertEquals(ErrorCodes.INVALID_PARAMETER, code.get());
        assertEquals("[]", fetchFailures.toString());
    }

    @Test
    public void pricesAskedWhileOneFetchRunsAreAnsweredForEachNumber() throws Exception {
        Backend server = LocalBackend.startSdk();
        LocalBackend.signUp();
        String[] numbers = {"+61400000001", "+447400123456"};
        List<Result<String>> answers = new ArrayList<>();
        List<AccountService.CallPriceCallback> callers = new ArrayList<>(); // queued callbacks are held weakly
        Field queued = PaymentUtils.class.getDeclaredField("mCurrenyObservers");
        queued.setAccessible(true);
        // the stand-in answers no request while its lock is held, so the first fetch of the
        // uncached currency stays in flight until both queries wait on it
        synchronized (server) {
            for (String number : numbers) {
                Result<String> answer = new Result<>();
                answers.add(answer);
                AccountService.CallPriceCallback caller = new AccountService.CallPriceCallback() {
                    public void onError(int errorCode, String description) {
                        answer.set(errorCode, null);
                    }

                    public void onSuccess(List<Float> prices, String country, boolean onNet,
                            CallController.PhoneNumberType type, String currency, String phoneNumber) {
                        answer.set(0, country + " " + phoneNumber + " " + prices);
                    }
                };
                callers.add(caller);
                ZalteriaSDK.getAccountManager().queryCallPriceForPhoneNumber(number, "GBP", caller);
            }
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // Reads the list size while holding PaymentUtils.class's monitor, and waits up to
                // ten seconds, polling every 10 ms, for one entry per number.
                synchronized (PaymentUtils.class) {
                    if (((List<?>) queued.get(null)).size() == numbers.length) break;
                }
                assertTrue("both queries wait on the fetch", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        }
        // Once the lock is released, the single fetch answers each waiting query with its own
        // country, number and GBP price: AU 0.04 and GB 0.048.
        assertEquals("AU +61400000001 [0.04]", answers.get(0).value());
        assertEquals("GB +447400123456 [0.048]", answers.get(1).value());
        // Keeps the callbacks strongly reachable until both answers have been read, so garbage
        // collection cannot drop them from the weakly held queue before they are called.
        Reference.reachabilityFence(callers);
    }

    @Test
    public void paymentMethodsAndTopUpsTheServerRefusesAnswerAnError() {
        LocalBackend.startSdk();
        LocalBackend.signUpElsewhere(LocalBackend.signUp()); // this install's token is no longer accepted
        Result<List<PaymentMethod>> methods = new Result<>();
        InnerAPI.getAccountManager().getPaymentTypes(new IAAccountManager.GetPaymentMethodCallback() {
            public void onError(int error, String message) {
                methods.set(error, null);
            }

            public void onSuccess(List<PaymentMethod> list) {
                methods.set(0, list);
            }
        });
        Result<List<TopUpPackage>> topUps = new Result<>();
        InnerAPI.getAccountManager().getTopUpPackagesFromNetwork("AUD", new IAAccountManager.GetTopUpPackagesCallback() {
            public void onError(int error, String message) {
                topUps.set(error, null);
            }

            public void onSuccess(List<TopUpPackage> list) {
                topUps.set(0, list);
            }
        });
        // Both refusals arrive as UNKNOWN_ERROR rather than as an empty successful list; code()
        // blocks until each callback has run.
        assertEquals(ErrorCodes.UNKNOWN_ERROR, methods.code());
        assertEquals(ErrorCodes.UNKNOWN_ERROR, topUps.code());
    }
}
