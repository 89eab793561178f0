/*
 * End-to-end call tests that run the app under Robolectric against a LocalBackend server started
 * once for the class. Most tests start the SDK, call signUpCalleeAndCaller (which resets
 * per-process state and signs up two accounts), and then drive the app's activities as a user
 * would. They wait for results with until, which keeps delivering ZalteriaService start intents
 * and main-looper tasks while the engine's own threads run in real time. The fields service, me
 * and home hold one test's state. After every test, callEnded waits until no call is current, so a
 * call cannot spill into the next test.
 */
package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import backend.Backend;

import com.belbelio.android.receiver.CallCallReceiverReceiver;
import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.FreeCallFailDialogActivity;
import com.belbelio.android.ui.activity.MainActivityVyke;
import com.belbelio.android.ui.activity.NetworkSwitchActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.belbelio.android.ui.fragments.InCallFragment;
import com.belbelio.android.util.AppPreferences;
import com.belbelio.android.util.VykeUtils;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallController.CallEvent;
import com.zalteria.sdk.android.CallIntentReader;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.call.ZKSipProcessHandler;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.innerapi.vyke.IAVykeModuleManagerImpl;
import com.zalteria.sdk.android.internal.service.ZalteriaService;

import se.nordevo.keysip.app.SipEventApp;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * Built on the first ZalteriaService start intent that runAndroid sees, then reused for each
     * later intent in the same test; JUnit makes a new test instance per test, so each test starts
     * with none.
     */
    private ServiceController<ZalteriaService> service;
    /**
     * The caller's number on this device, set by signUpCalleeAndCaller; callingOnesOwnNumberIsBusy
     * dials it.
     */
    private String me;
    /**
     * Keeps an activity started so that ZalteriaSDK counts the app as in the foreground;
     * toBackground stops it.
     */
    private ActivityController<Activity> home;

    @BeforeClass
    public static void startStandIns() {
        // Runs once, before any test in the class.
        LocalBackend.server();
    }

    /** runs what Android would: the services the app started, and the main thread's queue */
    private void runAndroid() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        // getNextStartedService removes each intent as it returns it, so intents for other
        // services are dropped and the loop ends when none are left.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!ZalteriaService.class.getName().equals(next.getComponent().getClassName())) continue;
            // The service is created once, so later intents reach the same instance, as they would
            // in a real process.
            if (service == null) service = Robolectric.buildService(ZalteriaService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
        }
        // Runs every main-thread task that is due now; tasks posted with a delay wait until until
        // moves the clock on.
        ShadowLooper.idleMainLooper();
    }

    private void until(BooleanSupplier condition) {
        // The deadline is real time, because the SIP engine and the backend answer from threads
        // that do not follow Robolectric's clock.
        long end = System.currentTimeMillis() + LocalBackend.WAIT_MILLIS;
        while (true) {
            runAndroid();
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round waits 20 ms of real time for background threads, then moves the main
            // looper's clock by the same 20 ms so delayed UI tasks also become due; a task delayed
            // 2 s needs about 100 rounds.
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** real time, for the engine's threads (SystemClock.sleep only moves Robolectric's clock) */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting the wait end early.
            throw new AssertionError(e);
        }
    }

    private static void tap(View key) {
        long now = SystemClock.uptimeMillis();
        // A full press (down, then up at the same instant at the view's origin) goes through the
        // view's touch dispatch, so the key's touch handling runs as it would for a finger.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * A new process, as Android starts one: the previous test's SIP stack (bound to that test's
     * Application) is gone, and the manifest's lifecycle-process provider starts, which tells the
     * SDK whether the app is in the foreground (Robolectric starts no providers, and the owner is a
     * static that the previous test left counting its activities). A call that a failed test left up
     * went with its process.
     */
    private static void startProcess() {
        // Stopping the stack first keeps the previous test's engine from sending events into this
        // test's Application.
        ZKSipProcessHandler.getInstance().stopSip();
        // Clearing the singleton's call lets hasCurrentCall start false even if an earlier test
        // failed mid-call.
        ReflectionHelpers.setField(CallManager.getInstance(), "currentCall", null);
        Object owner = ProcessLifecycleOwner.get();
        // Zero counters with both sent flags true match an owner that has seen no activity, so the
        // next activity that starts moves the process to the foreground.
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        // The authority must match the manifest's provider; starting the initializer attaches the
        // owner to this test's Application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.wantok.vtl.lifecycle-process");
    }

    /**
     * With the app on screen (in the background the SDK stops its service and SIP once IM has
     * loaded), the callee signs up (and stays logged in on its device), then this device signs up
     * as the caller
     */
    private String signUpCalleeAndCaller(Backend server) {
        startProcess();
        // setup runs the activity through create, start and resume, which the lifecycle owner
        // counts as the app coming to the foreground.
        home = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ZalteriaSDK.isAppInForeground());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        // The callee signs up before the caller, so the account left active on this device is the
        // caller's.
        String callee = LocalBackend.signUp();
        me = LocalBackend.signUp();
        // The SIM profile appears once the caller's sign-up has finished on the device; only then
        // can calls be placed.
        until(() -> ZalteriaSDK.getProfileManager().getSimProfile() != null);
        return callee;
    }

    /** the next test starts once the call has ended here and the screens have heard it */
    @After
    public void callEnded() {
        // This also runs after a failed test, so a test that leaves a call up fails here on
        // timeout instead of leaking it.
        until(() -> !CallManager.getInstance().hasCurrentCall());
    }

    /** dials from the dial pad and opens the call screen it starts */
    private CallInScreenActivity dial(String number) {
        // Screen id 3 opens the dial pad, whose number field and call key the test uses.
        Intent screen = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 3);
        Activity pad = Robolectric.buildActivity(SimpleDefaultActivity.class, screen).setup().get();
        ((TextView) pad.findViewById(R.id.dialnumbertv)).setText(number);
        // The number is set straight into the field, so only the call key needs a press.
        tap(pad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
        Intent call = shadowOf(pad).getNextStartedActivity();
        assertEquals(CallInScreenActivity.class.getName(), call.getComponent().getClassName());
        // Building the screen from the started intent hands it the intent's extras, as Android
        // would; the controller is dropped because only the activity is used.
        ActivityController<CallInScreenActivity> controller = Robolectric.buildActivity(CallInScreenActivity.class, call).setup();
        return controller.get();
    }

    /** the call screen the app opened last */
    private static CallInScreenActivity callScreen(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started after the previous one.
        Intent call = shadowOf(from).getNextStartedActivity();
        assertEquals(CallInScreenActivity.class.getName(), call.getComponent().getClassName());
        return Robolectric.buildActivity(CallInScreenActivity.class, call).setup().get();
    }

    private static String status(Activity call) {
        // The header shows the call timer as mm:ss once connected, or a status such as the busy
        // title before that.
        return ((TextView) call.findViewById(R.id.call_header_callduration_tv)).getText().toString();
    }

    private static CallLog lastCall() {
        return ZalteriaSDK.getCallHistoryManager().getLastCallLog();
    }

    @Test
    public void dialsARegisteredUserWhoAnswersAndTheCallEndsInRecentCalls() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        CallInScreenActivity call = dial(callee);
        // A start time is set only once the call is answered.
        until(() -> CallManager.getInstance().getCallStartTime() > 0);
        // The duration check below expects 1, which this real pause of a little over one second
        // sets up.
        pause(1100);
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertTrue(call.isFinishing());
        until(() -> lastCall() != null && lastCall().getLastDuration() == 1);
        // The message argument prints the logged value if the ending does not match.
        assertTrue(lastCall().getValue(), lastCall().getValue().endsWith(callee.substring(1)));
        assertEquals(CallLog.CallType.OUTGOING, lastCall().getCallType());
        // An answered call must leave the callee no missed call on the server.
        assertTrue(((List<?>) server.account(callee).get("missedCalls")).isEmpty());
    }

    /** a video call to a blocked number is refused with one Blocked event, as a voice call is */
    @Test
    public void aVideoCallToABlockedNumberPostsOneBlockedEvent() {
        String callee = signUpCalleeAndCaller(LocalBackend.startSdk());
        until(() -> ZalteriaSDK.getIMManager().hasIMConnection()); // blocking is sent over IM
        assertTrue(ZalteriaSDK.getIMManager().blockUserPhoneNumber(callee));
        // Waits for the block to be confirmed locally, because the call is refused only once the
        // number counts as blocked.
        until(() -> ZalteriaSDK.getIMManager().isPhoneNumberBlocked(callee));
        List<CallEvent> heard = new ArrayList<>();
        BroadcastReceiver events = new BroadcastReceiver() {
            public void onReceive(Context context, Intent event) {
                // Only each event's type is kept, so the final check compares the whole sequence.
                heard.add(CallIntentReader.getEventType(event));
            }
        };
        ZalteriaSDK.getTelephonyManager().registerTelephonyEventReceiver(home.get(), events);
        ZalteriaSDK.getTelephonyManager().makeVideoCall(callee, true);
        until(() -> !heard.isEmpty());
        // After the first event, the test waits a little longer in real time and runs Android
        // again, so a duplicate Blocked event would be caught.
        pause(200);
        runAndroid();
        // Unregistering before the asserts removes the receiver even when an assert fails.
        ZalteriaSDK.getTelephonyManager().unregisterEventReceiver(home.get(), events);
        assertEquals(List.of(CallEvent.Blocked), heard);
        assertFalse(CallManager.getInstance().hasCurrentCall());
    }

    /** the call screen turned during a call (recreated, as on rotation) holds one in-call screen */
    @Test
    public void theCallScreenRecreatedDuringACallHoldsOneInCallScreen() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        VykeUtils.makeCall(home.get(), callee, null, false);
        // The call screen is built from the intent that makeCall started from the home activity.
        ActivityController<CallInScreenActivity> screen = Robolectric.buildActivity(CallInScreenActivity.class,
                shadowOf(home.get()).getNextStartedActivity()).setup();
        until(() -> CallManager.getInstance().getCallStartTime() > 0);
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // fragment manager restores the fragments it held; a screen that added its in-call
        // fragment again would count two.
        screen.recreate();
        long inCall = screen.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InCallFragment).count();
        // The call is ended before the assert, so a failing count still hangs up.
        screen.get().findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertEquals(1, inCall);
    }

    @Test
    public void aNumberTypedOnTheDialPadShowsItsCountrysPrice() {
        LocalBackend.startSdk();
        // Only the caller is needed, because the price lookup does not call anyone.
        LocalBackend.signUp();
        Intent screen = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 3);
        Activity pad = Robolectric.buildActivity(SimpleDefaultActivity.class, screen).setup().get();
        // Indexed by digit, so keys[digit - '0'] finds the key: '7' is index 7, the seven key.
        int[] keys = {R.id.dialpad_keyboard_digit_zero, R.id.dialpad_keyboard_digit_one, R.id.dialpad_keyboard_digit_two,
                R.id.dialpad_keyboard_digit_three, R.id.dialpad_keyboard_digit_four, R.id.dialpad_keyboard_digit_five,
                R.id.dialpad_keyboard_digit_six, R.id.dialpad_keyboard_digit_seven, R.id.dialpad_keyboard_digit_eight,
                R.id.dialpad_keyboard_digit_nine};
        ((TextView) pad.findViewById(R.id.dialnumbertv)).setText("");
        // Every character of the new number except the first is typed key by key, so the price
        // lookup runs as it does when a user types.
        for (char digit : LocalBackend.newNumber().substring(1).toCharArray()) tap(pad.findViewById(keys[digit - '0']));
        TextView price = pad.findViewById(R.id.tvAmountPerCall);
        // The test expects LocalBackend's new numbers to be priced under the country shown as
        // Australia.
        until(() -> price.getText().toString().startsWith("Australia - "));
    }

    @Test
    public void inCallControlsReachTheEngine() {
        Backend server = LocalBackend.startSdk();
        CallInScreenActivity call = dial(signUpCalleeAndCaller(server));
        // The status shows mm:ss only once the call has connected and its timer runs.
        until(() -> status(call).matches("\\d\\d:\\d\\d"));
        // Moving the main looper's clock two seconds moves the timer two seconds as well, which is
        // why the next line expects exactly 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", status(call));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.call_option_pad_layout_speaker).performClick();
        call.findViewById(R.id.call_option_pad_layout_mute).performClick();
        // Waits because the speaker setting reaches AudioManager asynchronously.
        until(audio::isSpeakerphoneOn);
        call.findViewById(R.id.call_option_pad_layout_keypad).performClick();
        // Records what the far end has heard so far, so only the two keys pressed next are
        // compared.
        String heard = SipEventApp.farEndDigits();
        call.findViewById(R.id.dialpad_keyboard_digit_four).performClick();
        call.findViewById(R.id.dialpad_keyboard_hash).performClick();
        until(() -> SipEventApp.farEndDigits().equals(heard + "4#"));
        TextView hold = call.findViewById(R.id.call_hold_button_text);
        call.findViewById(R.id.call_option_pad_layout_hold).performClick();
        // The hold label turning white shows that the engine put the call on hold.
        until(() -> hold.getCurrentTextColor() == call.getColor(R.color.white));
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        until(() -> !CallManager.getInstance().hasCurrentCall());
    }

    @Test
    public void aCallToAnOfflineUserEndsUnansweredAsAMissedCallThere() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        // Signed off, the callee cannot answer, so the call must end unanswered.
        server.signOff(callee);
        CallInScreenActivity call = dial(callee);
        // Both conditions are needed: the screen closing here, and the server recording the missed
        // call.
        until(() -> call.isFinishing() && !((List<?>) server.account(callee).get("missedCalls")).isEmpty());
        Map<?, ?> missed = (Map<?, ?>) ((List<?>) server.account(callee).get("missedCalls")).get(0);
        assertEquals(callee.substring(1), missed.get("profileNumber"));
    }

    @Test
    public void aCallToAnUnknownNumberClosesTheCallScreen() {
        Backend server = LocalBackend.startSdk();
        signUpCalleeAndCaller(server);
        // A fresh number that nobody signed up with.
        CallInScreenActivity unknown = dial(LocalBackend.newNumber());
        until(() -> unknown.isFinishing() && !CallManager.getInstance().hasCurrentCall());
    }

    @Test
    public void callingOnesOwnNumberIsBusy() {
        signUpCalleeAndCaller(LocalBackend.startSdk());
        CallInScreenActivity call = dial(me);
        until(() -> status(call).equals(VykeUtils.getString(R.string.CALL_is_busy_title)));
        // The busy screen stays open until the user ends the call.
        assertFalse(call.isFinishing());
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        until(() -> call.isFinishing() && !CallManager.getInstance().hasCurrentCall());
    }

    @Test
    public void aPaidCallWithNoCreditOffersToBuyCredits() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        LocalBackend.Result<Void> sent = new LocalBackend.Result<>();
        // Sends the caller's whole balance, in its own currency, to the callee, which leaves the
        // caller no credit for a paid call.
        InnerAPI.getVykeManager().transferCredit(callee, String.valueOf(server.account(me).get("currency")),
                server.account(me).get("balance").toString(), sent);
        // The test takes result code 0 as a completed transfer.
        assertEquals(0, sent.code());
        CallInScreenActivity call = dial(callee);
        // Waits until the dialog exists and its content view is inflated, so the text check cannot
        // hit null.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        assertEquals(VykeUtils.getString(R.string.CALL_insufficient_balance_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.content)).getText().toString());
        assertFalse(call.isFinishing());
        // Refused for credit, the call never reached the callee.
        assertTrue(((List<?>) server.account(callee).get("missedCalls")).isEmpty());
    }

    /** a contact's picture (the call screen shows it) */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Draws an 8 by 8 image, black because a new BufferedImage's pixels are zero, and
            // encodes it as PNG with the JVM's ImageIO.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    @Test
    public void aFreeCallToAContactWhoIsOfflineOffersTheFreeCallFailedDialog() {
        Backend server = LocalBackend.startSdk();
        // Installed before sign-up, so the contact added below goes into a contacts store that the
        // SDK reads.
        DeviceContacts.install();
        String callee = signUpCalleeAndCaller(server);
        ContentValues photo = new ContentValues();
        // add returns the raw contact id that the photo row is attached to.
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, DeviceContacts.add("Ann", "Friend", callee));
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        ZalteriaSDK.getContactsManager().forceSyncContact();
        // The free-call path needs the backend to confirm that the contact shares the caller's
        // reseller.
        LocalBackend.eventually(() -> InnerAPI.getContactsManager().isSameReseller(callee));
        server.signOff(callee);
        VykeUtils.makeCall(home.get(), callee, "Ann Friend", false);
        CallInScreenActivity call = callScreen(home.get());
        // An array holds the started intent because the lambda can only assign into an effectively
        // final variable.
        Intent[] failed = new Intent[1];
        until(() -> (failed[0] = shadowOf(call).getNextStartedActivity()) != null);
        assertEquals(FreeCallFailDialogActivity.class.getName(), failed[0].getComponent().getClassName());
        FreeCallFailDialogActivity dialog = Robolectric.buildActivity(FreeCallFailDialogActivity.class, failed[0]).setup().get();
        DialogFragment fragment = (DialogFragment) dialog.getSupportFragmentManager().findFragmentByTag("free_call_failed_dialog");
        ListView numbers = fragment.getDialog().findViewById(R.id.listView);
        // The list is filled in asynchronously, so the test waits for the contact's single number.
        until(() -> numbers.getAdapter().getCount() == 1);
        assertTrue(String.valueOf(numbers.getAdapter().getItem(0)).endsWith(callee.substring(1)));
    }

    /** NotificationHelper's ids: the ringing call, and a profile's missed calls (tagged with its profile id) */
    private static final int INCOMING_CALL = 36, MISSED_CALL = 32;

    private static Notification notification(String tag, int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing with that tag and id is posted, which the waits rely on.
        return shadowOf(manager).getNotification(tag, id);
    }

    /** the user leaves the app: its last activity stops */
    private void toBackground() {
        home.pause().stop();
        // ProcessLifecycleOwner reports the stop only after a short delay, so the clock moves on a
        // second before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ZalteriaSDK.isAppInForeground());
    }

    /** with the app in the background, a peer calls the device, which shows the incoming-call notification */
    private String aPeerRings(Backend server) {
        String peer = signUpCalleeAndCaller(server);
        toBackground();
        // Retries until the server reports the invite as TRUE; null and FALSE both mean try again.
        until(() -> Boolean.TRUE.equals(server.sipInvite(peer, me)));
        until(() -> notification(null, INCOMING_CALL) != null);
        return peer;
    }

    @Test
    public void aPeersCallOpensTheCallScreenWhereItIsAnswered() {
        Backend server = LocalBackend.startSdk();
        String peer = aPeerRings(server);
        // The notification's full-screen intent opens the call screen, as Android would for a
        // ringing call.
        Intent fullScreen = shadowOf(notification(null, INCOMING_CALL).fullScreenIntent).getSavedIntent();
        CallInScreenActivity call = Robolectric.buildActivity(CallInScreenActivity.class, fullScreen).setup().get();
        call.findViewById(R.id.incall_screen_answerCall_layout).performClick();
        until(() -> CallManager.getInstance().getCallStartTime() > 0);
        // While in a call, a second caller's invite is refused.
        assertEquals(Boolean.FALSE, server.sipInvite(LocalBackend.newNumber(), me));
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        until(() -> lastCall() != null && lastCall().getCallType() == CallLog.CallType.INCOMING);
    }

    @Test
    public void aPeersCallRingsInTheNotificationAndIsDeclinedThere() {
        Backend server = LocalBackend.startSdk();
        String peer = aPeerRings(server);
        // The notification title is the peer's number.
        assertEquals(peer, String.valueOf(notification(null, INCOMING_CALL).extras.getCharSequence(Notification.EXTRA_TITLE)));
        // An explicit broadcast to the receiver declines the ringing call.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), CallCallReceiverReceiver.class));
        until(() -> !CallManager.getInstance().hasCurrentCall() && notification(null, INCOMING_CALL) == null);
    }

    @Test
    public void aCallThePeerGivesUpOnIsAMissedCallUntilDeletedFromRecentCalls() {
        Backend server = LocalBackend.startSdk();
        String peer = signUpCalleeAndCaller(server);
        // The app stays in the foreground here, so the call arrives without a notification.
        until(() -> Boolean.TRUE.equals(server.sipInvite(peer, me)));
        until(() -> CallManager.getInstance().hasCurrentCall());
        // The peer gives up before anyone answers, which makes the call a missed call.
        server.sipCancel(peer, me);
        String profile = ZalteriaSDK.getProfileManager().getActiveProfile().getProfileId();
        until(() -> notification(profile, MISSED_CALL) != null);
        // Screen id 4 opens recent calls; opening it clears the missed-call notification, as the
        // next assert checks.
        Intent screen = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 4);
        Activity recent = Robolectric.buildActivity(SimpleDefaultActivity.class, screen).setup().get();
        assertNull(notification(profile, MISSED_CALL));
        ListView list = recent.findViewById(R.id.recentcall_listView);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.recent_call_row_contact_name_tv);
        assertTrue(name.getText().toString(), name.getText().toString().endsWith(peer.substring(1)));
        // The red name marks the row as a missed call.
        assertEquals(recent.getColor(R.color.alert_red_text_color), name.getCurrentTextColor());
        row.findViewById(R.id.delete_btn_container).performClick();
        // Deleting the row empties the list.
        until(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void inLocalAccessModeTheCallGoesThroughTheBackendsCallThroughNumber() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        // a new process has no call-through number until the home screen asks the backend for it
        ReflectionHelpers.setStaticField(IAVykeModuleManagerImpl.class, "mCallThroughNumber", null);
        // The main activity's startup asks the backend for the call-through number.
        ActivityController<MainActivityVyke> main = Robolectric.buildActivity(MainActivityVyke.class).setup();
        until(() -> InnerAPI.getVykeManager().getCallThroughNumber() != null);
        FragmentActivity modes = Robolectric.buildActivity(NetworkSwitchActivity.class).setup().get();
        ((DialogFragment) modes.getSupportFragmentManager().findFragmentByTag("network_switch")).getDialog()
                .findViewById(R.id.local_access_layout).performClick();
        // The finally block restores network mode 0 and destroys the main activity, so later tests
        // run in the default mode whatever happens here.
        try {
            Intent screen = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                    .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 3);
            Activity pad = Robolectric.buildActivity(SimpleDefaultActivity.class, screen).setup().get();
            ((TextView) pad.findViewById(R.id.dialnumbertv)).setText(callee);
            tap(pad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
            Intent[] dial = new Intent[1];
            // In this mode the call key starts a dial intent to the call-through number instead of
            // a VoIP call screen.
            until(() -> (dial[0] = shadowOf(pad).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_DIAL, dial[0].getAction());
            assertEquals("tel:61280001000", dial[0].getDataString());
            // The backend's first call request must be a call-through to the callee's number
            // without its first character.
            Map<?, ?> request = (Map<?, ?>) ((List<?>) server.account(me).get("callRequests")).get(0);
            assertEquals("callthrough", request.get("kind"));
            assertEquals(callee.substring(1), request.get("dest"));
        } finally {
            AppPreferences.getInstance().putInt(AppPreferences.KEY_NETWORK_MODE, 0);
            main.pause().stop().destroy();
        }
    }
}
