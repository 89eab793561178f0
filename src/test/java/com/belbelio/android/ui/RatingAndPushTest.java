/*
 * Robolectric tests for the rating dialog's store link, an FCM custom-message push, and the notice
 * shown when a contact signs up. The two notification tests start the SDK on the local backend.
 * They then use notified, which repeatedly runs pending main-looper work and scans the shadow
 * NotificationManager for a notification with the expected text.
 */
package com.belbelio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.belbelio.android.FCMListenerService;
import com.belbelio.android.ui.activity.RatingDialogActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IASettings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class RatingAndPushTest {

    @BeforeClass
    public static void backend() {
        LocalBackend.server();
    }

    @Test
    public void theRatingDialogOpensTheStorePage() {
        // setup() takes the activity through resume, by which point the dialog fragment tagged
        // rating_dialog is expected to be showing.
        RatingDialogActivity activity = Robolectric.buildActivity(RatingDialogActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rating_dialog");
        dialog.getDialog().findViewById(R.id.btn_invite_friends).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from the app's own package name, so the check follows
        // whatever application id the build uses.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void aCustomMessagePushReachesItsNotification() {
        LocalBackend.startSdk();
        // The push is delivered to a signed-up user, which this test's SDK start does not provide
        // by itself.
        LocalBackend.signUp();
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        // messageType carries the text that the notification is expected to show, and pushType
        // selects the custom-message case.
        service.onMessageReceived(new RemoteMessage.Builder("fcm@example.com").addData("pushType", "CUSTOM_MSG")
                .addData("messageType", "Half-price calls to PNG today").addData("terminatingNumber", "61412000000").build());
        notified("Half-price calls to PNG today");
    }

    /** waits for a notification with the text (others come and go: a sign-up's award has its own) */
    private static void notified(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBackend.eventually(() -> {
            // Pending main-thread work, including delayed tasks, is run on every poll, so
            // notifications posted through the looper become visible to the check.
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            return shadowOf(manager).getAllNotifications().stream()
                    .anyMatch(n -> text.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }

    /** a number in the user's uploaded address book signs up: the IM server tells the device, which shows it (rewards: ContactsScreenTest) */
    @Test
    public void aContactWhoSignsUpIsNotified() {
        ImPeer.users(0);
        DeviceContacts.install();
        String ann = LocalBackend.newNumber();
        // Saved as Ann Friend, and the expected notice below uses that same first and last name
        // joined by a space.
        DeviceContacts.add("Ann", "Friend", ann);
        ZalteriaSDK.getContactsManager().forceSyncContact();
        // The upload is confirmed when the customer's addressBook at the server contains the
        // number without its first character.
        LocalBackend.eventually(() -> LocalBackend.server().account(IASettings.getCustomerId()).get("addressBook").toString()
                .contains(ann.substring(1)));
        LocalBackend.signUpElsewhere(ann);
        // The expected text is the joined-app string resource formatted with the contact's display
        // name and the app name.
        notified(String.format(RuntimeEnvironment.getApplication().getString(R.string.COMMON_User_joined_to_app),
                "Ann Friend", RuntimeEnvironment.getApplication().getString(R.string.APP_name)));
    }
}
