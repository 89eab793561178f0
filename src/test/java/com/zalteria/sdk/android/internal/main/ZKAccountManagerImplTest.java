/*
 * drives the account service through a local backend: registering a number and validating the code
 * from its SMS, asking for a voice code in a chosen language, logging in and checking the SIP and
 * IM settings stored in SettingsManager, and listing supported countries together with the country
 * guessed from the caller's address. Validation codes are read from the backend's outbox for the
 * number, through receiveSms and code or from outbox entries directly, so right, wrong and stale
 * codes can be fed back to validateRegistration. Each test starts the SDK itself; the registration
 * tests use a fresh number from newNumber, while the login test uses an account created by signUp.
 */
package com.zalteria.sdk.android.internal.main;

import static com.zalteria.sdk.android.LocalBackend.code;
import static com.zalteria.sdk.android.LocalBackend.receiveSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.zalteria.sdk.android.AccountService;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.LocalBackend.Result;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.model.SipContainer.SipContainerEnum;
import com.zalteria.sdk.android.internal.common.model.XmppContainer.XmppContainerEnum;
import com.zalteria.sdk.android.model.CountryInfo;
import com.zalteria.sdk.android.model.LanguageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZKAccountManagerImplTest {

    private static final AccountService accounts() {
        return ZalteriaSDK.getAccountManager();
    }

    /**
     * submits a code and returns the code reported to its callback: the tests expect 0 for the
     * current code and 201 for a wrong or outdated one.
     */
    private static int validate(String code) {
        Result<Void> validated = new Result<>();
        accounts().validateRegistration(code, validated);
        return validated.code();
    }

    private static String register() {
        String number = LocalBackend.newNumber();
        Result<Void> registered = new Result<>();
        // the third argument is the number without its first character; that same trimmed form is
        // what getRegisteredPhoneNumber and getUserId must return after validation. The test stops
        // here unless the backend answers 0.
        accounts().registerPhoneNumber(number, "AU", number.substring(1), "fcm", registered);
        assertEquals(0, registered.code());
        return number;
    }

    @Test
    public void registersANumberAndValidatesTheCodeOfItsSms() {
        LocalBackend.startSdk();
        String number = register();
        String code = code(receiveSms(number));
        // keeps the first three characters and replaces the fourth with the next digit mod 10, so
        // 4821 becomes 4822 and 4829 becomes 4820; any characters after the fourth are dropped,
        // and the code must have at least four characters.
        String wrong = code.substring(0, 3) + (char) ('0' + (code.charAt(3) - '0' + 1) % 10);
        // the wrong code must be refused before the right one is accepted, so a failed attempt
        // must not block a later correct one.
        assertEquals(201, validate(wrong));
        assertEquals(0, validate(code));
        assertFalse(accounts().userNeedsRegistration());
        assertEquals(number.substring(1), accounts().getRegisteredPhoneNumber());
        assertEquals(number.substring(1), ZKAccountManagerImpl.getInstance().getUserId());
    }

    @Test
    public void voiceCodeComesInTheChosenLanguageAndStalesTheSmsCode() {
        Backend server = LocalBackend.startSdk();
        String number = register();
        // the first outbox entry for the number is taken as the SMS sent at registration.
        String smsCode = code((String) server.outbox(number).get(0).get("text"));
        Result<List<LanguageInfo>> languages = new Result<>();
        accounts().getLanguagesAvailableForVoiceValidation(new AccountService.LanguagesCallback() {
            public void onError(int errorCode, String description) {
                languages.set(errorCode, null);
            }

            public void onSuccess(ArrayList<LanguageInfo> list) {
                languages.set(0, list);
            }
        });
        List<LanguageInfo> list = languages.value();
        // the last listed language is chosen, so the requested code comes from the service's own
        // list; the list must not be empty.
        String chosen = list.get(list.size() - 1).getLanguageCode();

        Result<Void> called = new Result<>();
        accounts().makeCallToDeviceWithLanguageCode(chosen, called);
        assertEquals(0, called.code());
        List<Map<String, Object>> outbox = server.outbox(number);
        // the newest outbox entry, after the registration SMS, must be a voice entry in the chosen
        // language; its text then supplies the code.
        Map<String, Object> call = outbox.get(outbox.size() - 1);
        assertEquals("voice", call.get("kind"));
        assertEquals(chosen, call.get("language"));

        // once the voice code has gone out, the earlier SMS code must fail with 201 and only the
        // voice code validates.
        assertEquals(201, validate(smsCode));
        assertEquals(0, validate(code((String) call.get("text"))));
    }

    @Test
    public void logsInAndGetsTheSipAndImSettings() {
        Backend server = LocalBackend.startSdk();
        String number = LocalBackend.signUp();
        SettingsManager settings = SettingsManager.getInstance();
        String token = settings.getUserToken(), customerId = settings.getCustomerId();
        // captured before login so the later check can require login to replace it.
        String firstImPassword = settings.retrieveXmppContainer().safeGetValue(XmppContainerEnum.password);

        Result<Void> loggedIn = new Result<>();
        // logs in with the customer id and token that sign-up already stored, plus a name, an
        // email and the push type, and expects 0.
        accounts().login(number, "AU", customerId, token, "Kila", "kila@example.com", "fcm", loggedIn);
        assertEquals(0, loggedIn.code());
        // the SIP outbound proxy and the IM server must both equal the host part of the backend's
        // URL, and the SIP URL must start with the trimmed number followed by @.
        String host = URI.create(server.url()).getHost();
        assertEquals(host, settings.retrieveSipContainer().safeGetValue(SipContainerEnum.outboundProxy));
        assertTrue(settings.retrieveSipContainer().safeGetValue(SipContainerEnum.sipUrl).startsWith(number.substring(1) + "@"));
        assertEquals(host, settings.retrieveXmppContainer().safeGetValue(XmppContainerEnum.server));
        String imPassword = settings.retrieveXmppContainer().safeGetValue(XmppContainerEnum.password);
        assertFalse(imPassword.isEmpty());
        // login must leave a non-empty IM password that differs from the one held before.
        assertNotEquals(firstImPassword, imPassword);

        Result<Void> refused = new Result<>();
        // a token JSON carrying a different token value, sent with no name or email, must be
        // refused with 107.
        accounts().login(number, "AU", customerId, "{\"token\":\"not-the-token\"}", null, null, "fcm", refused);
        assertEquals(107, refused.code());
    }

    @Test
    public void listsSupportedCountriesAndTheCountryOfTheCallersAddress() {
        LocalBackend.startSdk();
        Result<List<CountryInfo>> countries = new Result<>();
        accounts().getSupportedCountries(new AccountService.CountriesCallback() {
            public void onError(int errorCode, String description) {
                countries.set(errorCode, null);
            }

            public void onSuccess(ArrayList<CountryInfo> list) {
                countries.set(0, list);
            }
        });
        List<String> names = new ArrayList<>();
        // each country becomes a code+ISD string, so the list can be searched for AU+61 and PG+675
        // and printed on failure.
        for (CountryInfo c : countries.value()) names.add(c.getCountryCode() + "+" + c.getIsdCode());
        assertTrue(names.toString(), names.contains("AU+61") && names.contains("PG+675"));

        Result<CountryInfo> here = new Result<>();
        accounts().getProbableCountryBasedOnIPAddress(new Callbacks.SingleCallback<CountryInfo>() {
            public void onSuccess(CountryInfo country) {
                here.set(0, country);
            }

            public void onError(int errorCode, String errorMessage) {
                here.set(errorCode, null);
            }
        });
        // the country found from the caller's address must be PG with ISD code 675.
        assertEquals("PG", here.value().getCountryCode());
        assertEquals("675", here.value().getIsdCode());
    }
}
