/*
 * Walks the app's sign-up flow screen by screen in Robolectric against a backend server started
 * once for the class. Screens are chained by next(), which takes the intent a screen started from
 * its shadow and builds that activity class. Every screen built through open() is recorded in
 * opened so closeScreens can destroy it after the test. signOut runs before each test because the
 * SDK's account state persists between tests, and it also resets the terms flag. register and
 * signUpToHome go through country choice, number entry, an SMS delivered as a system broadcast,
 * code entry and the screens after verification. returningUser instead prepares an account
 * directly through the SDK and signs out, so the UI sees a number the backend already holds.
 */
package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.ErrorMessages;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.model.CountryInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The start of the app: sign-up by phone number and SMS code, terms, permissions, the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Called once before the first test; the helpers below reach the same server through
     * LocalBackend.server().
     */
    @BeforeClass
    public static void startBackend() {
        LocalBackend.server();
    }

    /** each test starts on a phone whose user is signed out (the SDK's singletons outlive a test) */
    @Before
    public void signOut() {
        // A logout is needed only when an account is present, and userNeedsRegistration being
        // false means one is.
        if (!ZalteriaSDK.getAccountManager().userNeedsRegistration()) {
            LocalBackend.Result<Void> out = new LocalBackend.Result<>();
            ZalteriaSDK.getAccountManager().logout(out);
            // The result code is read without a check here, unlike the registrations below, which
            // compare it to 0.
            out.code();
        }
        // Clearing the flag makes TermsActivity show again; theTermsAreAcceptedOnce checks that
        // accepting sets it back to true.
        AppPreferences.getInstance().putBoolean("accepted_terms", false);
    }

    /**
     * The list is static and shared by every test, but closeScreens empties it after each one, so
     * it holds only the current test's screens.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** closes the screens a test opened, so that none outlives it (the home screen listens to the SDK) */
    @After
    public void closeScreens() {
        // Screens are destroyed in the order they were opened, each through pause, stop and
        // destroy.
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the screen is recorded before anything else can
        // fail, so closeScreens still reaches it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        T activity = screen.get();
        // Idling the main looper lets work posted during the lifecycle steps run before the test
        // reads the screen.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** the next activity the given one started, opened as Android would */
    private static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call yields
        // the next start. The peek calls elsewhere leave the intent in place for this method.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return open(type, intent);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    private static void clickDialogButton(int id) {
        // Acts on the most recently shown dialog, then idles so the button's effects are done on
        // return.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** the phone network delivers an SMS (one UCS-2 SMS-DELIVER PDU) as Android broadcasts it */
    private static void deliverSms(String text) {
        // UTF-16 big-endian is the UCS-2 byte order, so every character takes two bytes; for
        // example, a 20-character text gives a 40-byte body.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // A fixed header ends in a single length byte, so this builds one PDU whose body is at
        // most 255 bytes, that is 127 characters.
        pdu.writeBytes(new byte[] {0, 0x04, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 0x08,
                0x62, 0x21, 0x71, 0x20, 0, 0, 0, (byte) body.length});
        pdu.writeBytes(body);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The pdus extra is an array of byte arrays, one per PDU, and the format extra names how
        // to parse them; this is the shape of the SMS_RECEIVED broadcast.
        sms.putExtra("pdus", new Object[] {pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The broadcast goes to the app's registered receivers, and idling lets the receiver run
        // before the caller reads the code field.
        ShadowLooper.idleMainLooper();
    }

    /** the text of the last SMS ("sms") or voice call ("voice") the backend sent to the number */
    private static String last(String kind, String number) {
        // The loop walks the whole outbox and overwrites text on every match, so the last message
        // of that kind wins; the result is null if there is none.
        String text = null;
        for (Map<String, Object> m : LocalBackend.server().outbox(number)) {
            if (kind.equals(m.get("kind"))) text = (String) m.get("text");
        }
        return text;
    }

    /**
     * register sets this to the request intent of the verification screen, and signUpToHome
     * returns the result under it. It is static because the helpers that share it are static.
     */
    private static Intent verificationRequest;

    /** Registration screen: pick Australia, enter the number, confirm; returns the verification screen */
    private static Activity register(Activity registration, String number) {
        // Tapping the country code starts the country list for a result; the peek keeps the intent
        // queued for next() to open.
        registration.findViewById(R.id.registration_mobileno_country_code_container).performClick();
        Intent pick = shadowOf(registration).peekNextStartedActivityForResult().intent;
        Activity countries = next(registration);
        ListView list = countries.findViewById(android.R.id.list);
        // The country list fills asynchronously, so the test waits for at least one row before
        // scanning.
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // All rows are scanned with no break, and only rows whose country code is AU are clicked.
        // If none matched, the isFinishing check below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CountryInfo) list.getAdapter().getItem(i)).getCountryCode().equals("AU")) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        assertTrue(countries.isFinishing());
        // The picker's result code and data go back to the registration screen under the original
        // request, as Android does when the picker returns.
        shadowOf(registration).receiveResult(pick, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals("+61", ((TextView) registration.findViewById(R.id.registration_mobileno_country_code)).getText().toString());

        ((EditText) registration.findViewById(R.id.registration_mobileno_mobile_number)).setText("0" + number.substring(3));
        registration.findViewById(R.id.registration_mobileno_btn_continue).performClick();
        // Continuing raises a confirmation dialog, and its positive button sends the request.
        clickDialogButton(R.id.buttonPositive);
        // The request is answered asynchronously, so the test waits until the registration screen
        // has started the verification screen.
        eventually(() -> shadowOf(registration).peekNextStartedActivity() != null);
        // The intent is only peeked, so it stays queued for next() in the following line.
        verificationRequest = shadowOf(registration).peekNextStartedActivityForResult().intent;
        return next(registration);
    }

    private static void enterCode(Activity verification) {
        EditText code = verification.findViewById(R.id.etVerificationCode);
        // The keyboard's Done action on the code field submits it; the field must already hold the
        // code.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void signsUpWithTheSmsCodeAndReachesHome() {
        signUpToHome(LocalBackend.newNumber());
    }

    /** signs the number up through the screens, from the launcher to the home screen */
    private static Activity signUpToHome(String number) {
        Activity registration = open(RegistrationActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity verification = register(registration, number);
        // The backend's last SMS to the number is delivered to the device, and the screen is then
        // expected to have filled in the code it read from it.
        deliverSms(last("sms", number));
        EditText code = verification.findViewById(R.id.etVerificationCode);
        assertEquals(LocalBackend.code(last("sms", number)), code.getText().toString());
        enterCode(verification);
        eventually(verification::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        assertFalse(ZalteriaSDK.getAccountManager().userNeedsRegistration());

        // Returning RESULT_OK under the saved verification request moves the registration screen
        // on to the terms screen.
        shadowOf(registration).receiveResult(verificationRequest, Activity.RESULT_OK, null);
        Activity terms = next(registration);
        assertEquals(TermsActivity.class, terms.getClass());
        terms.findViewById(R.id.accept).performClick();
        Activity permissions = next(terms);
        assertEquals(InitPermissionActivity.class, permissions.getClass());
        permissions.findViewById(R.id.later).performClick();
        // The free-number offer starts onboarding first; onboarding is opened here only to check
        // its class, and the next start from the offer must be the home screen.
        Activity offer = next(permissions);
        assertEquals(GetFreeNumberMainActivity.class, offer.getClass());
        Activity onboarding = next(offer);
        assertEquals(OnBoardingScreenActivity.class, onboarding.getClass());
        if (!offer.isFinishing()) offer.findViewById(R.id.later).performClick(); // the free-number offer: one profile at most
        Activity home = next(offer);
        assertEquals(MainActivityVyke.class, home.getClass());
        return home;
    }

    @Test
    public void theOnboardingPagesAreSwipedThroughToTheExit() {
        Activity onboarding = open(OnBoardingScreenActivity.class, new Intent());
        ViewPager pager = onboarding.findViewById(R.id.pager);
        View frame = onboarding.getWindow().getDecorView();
        // The loop runs until the activity finishes, and page counts drags, so the current item
        // must match the number of drags made so far.
        for (int page = 0; !onboarding.isFinishing(); page++) {
            assertEquals(page, pager.getCurrentItem());
            pager.beginFakeDrag();
            // The drag moves left by 0.6 of the pager's width, past halfway, so on release the
            // pager settles one page forward.
            pager.fakeDragBy(-0.6f * pager.getWidth());
            pager.endFakeDrag();
            // One second of looper time lets the settle animation run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The draw goes onto an off-screen bitmap of the window's size.
            frame.draw(new Canvas(Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888))); // the pager settles
        }
        assertEquals(2, pager.getCurrentItem()); // the last content page, dragged past halfway to the exit
    }

    /**
     * a number whose account the backend already holds: signed up through the SDK with the customer
     * id the registration screen gives (the number as typed), given what the test adds, signed out
     */
    private String returningUser(Runnable signedIn) {
        String number = LocalBackend.newNumber();
        LocalBackend.Result<Void> registered = new LocalBackend.Result<>();
        // The customer id is the national form that register types, for example 0412345678 for
        // +61412345678.
        ZalteriaSDK.getAccountManager().registerPhoneNumber(number, "AU", "0" + number.substring(3), "", registered);
        assertEquals(0, registered.code());
        LocalBackend.Result<Void> validated = new LocalBackend.Result<>();
        // The code comes from the SMS the backend sends to the number, read through LocalBackend
        // rather than the device.
        ZalteriaSDK.getAccountManager().validateRegistration(LocalBackend.code(LocalBackend.receiveSms(number)), validated);
        assertEquals(0, validated.code());
        // The test's extra setup runs while signed in, so whatever it creates belongs to this
        // account on the server.
        signedIn.run();
        // Signing out again leaves the account on the backend, so the UI flow later starts from
        // registration with a known number.
        signOut();
        return number;
    }

    @Test
    public void homeListsTheProfilesFromTheServer() {
        String number = returningUser(() -> {
            LocalBackend.Result<Void> created = new LocalBackend.Result<>();
            new Profile.ProfileBuilder("London line").setCountry("GB").setCallback(created).create();
            assertEquals(0, created.code());
        });
        RecyclerView list = signUpToHome(number).findViewById(R.id.recycler_view);
        // Two items are expected: the profile made in returningUser's setup, shown first, and one
        // other.
        eventually(() -> list.getChildCount() == 2 && "London line".contentEquals(
                ((TextView) list.getChildAt(0).findViewById(R.id.profile_item_title)).getText()));
    }

    @Test
    public void aReturningUserGetsTheCodeByVoiceCall() {
        String number = returningUser(() -> { });
        LocalBackend.Result<Void> registered = new LocalBackend.Result<>();
        // Registering again while signed out starts a new verification, so the verification screen
        // has a code pending.
        ZalteriaSDK.getAccountManager().registerPhoneNumber(number, "AU", "0" + number.substring(3), "", registered);
        assertEquals(0, registered.code());
        Activity verification = open(ConfirmVerificationActivity.class,
                ConfirmVerificationActivity.getIntent(RuntimeEnvironment.getApplication(), number, "AU"));
        View voice = verification.findViewById(R.id.btnVoiceValidation);
        // The 40000 ms timeout leaves 10 s beyond the countdown for the button to enable.
        eventually(voice::isEnabled, 40000); // once the 30 s countdown is over
        voice.performClick();
        // The confirmation dialog appears asynchronously after the click, and its content view may
        // come later still.
        eventually(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        assertEquals(VykeUtils.getString(R.string.SMSCODE_voice_validation_api_successful),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        ((EditText) verification.findViewById(R.id.etVerificationCode)).setText(LocalBackend.code(last("voice", number)));
        enterCode(verification);
        eventually(verification::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
        assertFalse(ZalteriaSDK.getAccountManager().userNeedsRegistration());
    }

    @Test
    public void aWrongCodeIsRefusedAndTheScreenStays() {
        String number = LocalBackend.newNumber();
        LocalBackend.Result<Void> registered = new LocalBackend.Result<>();
        // Dropping the first character, for example +61412345678 to 61412345678, gives a different
        // customer id from the national form used by returningUser.
        ZalteriaSDK.getAccountManager().registerPhoneNumber(number, "AU", number.substring(1), "", registered);
        assertEquals(0, registered.code());
        Activity verification = open(ConfirmVerificationActivity.class,
                ConfirmVerificationActivity.getIntent(RuntimeEnvironment.getApplication(), number, "AU"));
        String code = LocalBackend.code(last("sms", number));
        EditText field = verification.findViewById(R.id.etVerificationCode);
        // This changes the fourth character by adding one, modulo 10: 1234 becomes 1235 and 1239
        // becomes 1230. Any characters after the fourth are dropped.
        field.setText(code.substring(0, 3) + (char) ('0' + (code.charAt(3) - '0' + 1) % 10));
        enterCode(verification);
        // The error dialog must be showing and have its content view before the text can be
        // compared.
        eventually(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        // The text is filled in later still, so it is polled until it equals the message for error
        // code 201.
        eventually(() -> ErrorMessages.messageForCode(201).equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString()));
        assertFalse(verification.isFinishing());
        assertNull(LocalBackend.server().account(number)); // no account made for the number
    }

    @Test
    public void theTermsAreAcceptedOnce() {
        // Signs a user up without the UI, so the registration screen has an account to skip past.
        LocalBackend.signUp();
        // On a signed-up device with the terms flag cleared by signOut, the launcher's
        // registration screen goes straight to terms.
        Activity terms = next(open(RegistrationActivity.class, new Intent(Intent.ACTION_MAIN)));
        assertEquals(TermsActivity.class, terms.getClass());
        terms.findViewById(R.id.accept).performClick();
        assertTrue(AppPreferences.getInstance().getBoolean("accepted_terms", false));
        // With the flag now set, a second launch starts the home screen directly.
        Activity again = open(RegistrationActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivityVyke.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
