package com.belbelio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.Backend;

import com.belbelio.android.ui.activity.CallInScreenActivity;
import com.belbelio.android.ui.activity.SimpleDefaultActivity;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.CallLog;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.ZalteriaService;

import se.nordevo.keysip.app.SipEventApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private ServiceController<ZalteriaService> service;

    @BeforeClass
    public static void startStandIns() {
        LocalBackend.server();
    }

    /** runs what Android would: the services the app started, and the main thread's queue */
    private void runAndroid() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!ZalteriaService.class.getName().equals(next.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(ZalteriaService.class, next).create();
            service.withIntent(next).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    private void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runAndroid();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** real time, for the engine's threads (SystemClock.sleep only moves Robolectric's clock) */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void tap(View key) {
        long now = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** the callee signs up (and stays logged in on its device), then this device signs up as the caller */
    private String signUpCalleeAndCaller(Backend server) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        String callee = LocalBackend.signUp();
        LocalBackend.signUp();
        runAndroid();
        return callee;
    }

    /** dials from the dial pad and opens the call screen it starts */
    private CallInScreenActivity dial(String number) {
        Intent screen = new Intent(RuntimeEnvironment.getApplication(), SimpleDefaultActivity.class)
                .putExtra(SimpleDefaultActivity.BUNDLE_SCREEN_ID, 3);
        Activity pad = Robolectric.buildActivity(SimpleDefaultActivity.class, screen).setup().get();
        ((TextView) pad.findViewById(R.id.dialnumbertv)).setText(number);
        tap(pad.findViewById(R.id.dialpad_keyboard_voip_call_imv));
        Intent call = shadowOf(pad).getNextStartedActivity();
        assertEquals(CallInScreenActivity.class.getName(), call.getComponent().getClassName());
        ActivityController<CallInScreenActivity> controller = Robolectric.buildActivity(CallInScreenActivity.class, call).setup();
        return controller.get();
    }

    private static String status(Activity call) {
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
        until(() -> CallManager.getInstance().getCallStartTime() > 0);
        pause(1100);
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        assertTrue(call.isFinishing());
        until(() -> lastCall() != null && lastCall().getLastDuration() == 1);
        assertTrue(lastCall().getValue(), lastCall().getValue().endsWith(callee.substring(1)));
        assertEquals(CallLog.CallType.OUTGOING, lastCall().getCallType());
        assertTrue(((List<?>) server.account(callee).get("missedCalls")).isEmpty());
        // the next test dials only once the call screen's manager has heard the call end
        until(() -> !CallManager.getInstance().hasCurrentCall());
    }

    @Test
    public void inCallControlsReachTheEngine() {
        Backend server = LocalBackend.startSdk();
        CallInScreenActivity call = dial(signUpCalleeAndCaller(server));
        until(() -> status(call).matches("\\d\\d:\\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:02", status(call));
        AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        call.findViewById(R.id.call_option_pad_layout_speaker).performClick();
        call.findViewById(R.id.call_option_pad_layout_mute).performClick();
        until(audio::isSpeakerphoneOn);
        call.findViewById(R.id.call_option_pad_layout_keypad).performClick();
        String heard = SipEventApp.farEndDigits();
        call.findViewById(R.id.dialpad_keyboard_digit_four).performClick();
        call.findViewById(R.id.dialpad_keyboard_hash).performClick();
        until(() -> SipEventApp.farEndDigits().equals(heard + "4#"));
        TextView hold = call.findViewById(R.id.call_hold_button_text);
        call.findViewById(R.id.call_option_pad_layout_hold).performClick();
        until(() -> hold.getCurrentTextColor() == call.getColor(R.color.white));
        call.findViewById(R.id.incall_screen_endCall_layout).performClick();
        until(() -> !CallManager.getInstance().hasCurrentCall());
    }

    @Test
    public void aCallToAnOfflineUserEndsUnansweredAsAMissedCallThere() {
        Backend server = LocalBackend.startSdk();
        String callee = signUpCalleeAndCaller(server);
        server.signOff(callee);
        CallInScreenActivity call = dial(callee);
        until(() -> call.isFinishing() && !((List<?>) server.account(callee).get("missedCalls")).isEmpty());
        Map<?, ?> missed = (Map<?, ?>) ((List<?>) server.account(callee).get("missedCalls")).get(0);
        assertEquals(callee.substring(1), missed.get("profileNumber"));
    }

    @Test
    public void aCallToAnUnknownNumberClosesTheCallScreen() {
        Backend server = LocalBackend.startSdk();
        signUpCalleeAndCaller(server);
        CallInScreenActivity unknown = dial(LocalBackend.newNumber());
        until(() -> unknown.isFinishing() && !CallManager.getInstance().hasCurrentCall());
    }
}
