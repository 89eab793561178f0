/*
 * Drives the new-message screens in Robolectric against a backend server brought up once for the
 * class, and checks what arrives on another user's connection. Each test first makes a peer with
 * other(). It fills the device address book with DeviceContacts, using addNumber for extra numbers
 * on one contact. Where it needs it, it syncs contacts and waits with eventually until the SDK
 * marks the peer's number as a user. It then builds a picker activity into screen and clicks list
 * rows, dialog rows and the send button. close() tears screen down after each test, and a passing
 * test ends by closing the peer's connection.
 */
package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.adapter.CreateNewMsgListAdapter;
import com.belbelio.android.ui.adapter.MsgContactSelectionAdapter;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    /**
     * Holds the one activity a test builds. JUnit makes a new instance per test, so it starts null
     * each time and close() skips it if the test failed before building a screen.
     */
    private ActivityController<?> screen;

    /**
     * Runs once before the first test, so every test here talks to the server this call brings up.
     */
    @BeforeClass
    public static void server() {
        LocalBackend.server();
    }

    @After
    public void close() {
        // Pauses, stops and destroys the activity in lifecycle order so it does not outlive its
        // test; the null check covers a test that failed before assigning screen.
        if (screen != null) screen.pause().stop().destroy();
    }

    /** the device's user and another, with the app allowed to read contacts */
    private static ImPeer other() {
        // Every test in this class calls other() first, so the contacts setup happens before any
        // DeviceContacts.add or addNumber call.
        DeviceContacts.install();
        // users(1) returns an array, and only its first element is used as the other party.
        return ImPeer.users(1)[0];
    }

    /** adds another mobile number to a contact DeviceContacts.add made */
    private static void addNumber(long rawContact, String number) {
        // Builds a Data row tied to an existing raw contact id, so the number becomes one more
        // phone entry of that same contact rather than a new contact.
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawContact);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Marked TYPE_MOBILE; the landline test below adds bob's number this way and expects it to
        // be the one picked.
        phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        // Inserted through the application's content resolver, which is the provider the app's
        // contact queries read.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /** a finger's tap on a view, as the touch screen delivers it */
    private static void tap(View view) {
        // Both events carry the same down time, so they form one gesture; the up event is stamped
        // 50 ms later, short enough to count as a tap, at point (1, 1) just inside the view's
        // corner.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // On ACTION_UP a View posts its click to the main looper; idling it runs the click
        // listener before tap returns, so callers can assert right after.
        ShadowLooper.idleMainLooper();
    }

    /** a contact picked on the new-chat screen gets the typed text; the conversation opens */
    @Test
    public void newChatToAPickedContactReachesThem() throws Exception {
        // The test waits until the contacts cache marks bob's number as a user before opening the
        // picker, so his row is there once the list loads.
        ImPeer bob = other();
        DeviceContacts.add("Bob", "Peer", bob.number);
        ZalteriaSDK.getContactsManager().forceSyncContact();
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(bob.number));
        // An empty intent opens the picker without the SMS bundle that a later test passes, so the
        // picker runs in the mode used for a new chat.
        screen = Robolectric.buildActivity(MsgContactSelectionActivity.class, new Intent()).setup();
        MsgContactSelectionActivity picker = (MsgContactSelectionActivity) screen.get();
        ListView list = picker.findViewById(R.id.listview_select_contacts);
        // The adapter is set and filled asynchronously; a count of 1 means bob's row is the only
        // one.
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // A fresh row is built for position 0 and clicked directly; the click goes through the
        // adapter's handler without the row being attached to a window.
        list.getAdapter().getView(0, null, list).performClick();
        ((EditText) picker.findViewById(R.id.text_editor)).setText("hello from a new chat");
        // The send button is checked only after a contact is picked and text is typed, since both
        // precede the send.
        assertTrue(picker.findViewById(R.id.send_button).isEnabled());
        picker.findViewById(R.id.send_button).performClick();

        // bob.next waits on bob's connection for the first event whose ev field is msg, passing
        // over other events.
        JSONObject got = bob.next(e -> e.optString("ev").equals("msg"));
        assertEquals("hello from a new chat", got.getJSONObject("message").getString("body"));
        // After sending, the picker starts the conversation screen and finishes itself, as the
        // next assertion checks.
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());
        bob.close();
    }

    /** a number typed on the new-SMS screen gets the SMS, sent through the IM server under the active profile */
    @Test
    public void newSmsToATypedNumberGoesOut() throws Exception {
        ImPeer bob = other();
        // The SMS screen gets its extras from getCreateNewSMSBundle(false), the same call the
        // shared-number test uses.
        screen = Robolectric.buildActivity(CreateNewMsgActivity.class,
                new Intent().putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(false))).setup();
        CreateNewMsgActivity sms = (CreateNewMsgActivity) screen.get();
        // The test waits for the account balance to reach AppState before it types the recipient
        // and the text.
        eventually(() -> AppState.getInstance().balanceInfo != null);
        ((EditText) sms.findViewById(R.id.phone_retv)).setText(bob.number + ",");
        ((EditText) sms.findViewById(R.id.sms_text_editor)).setText("an sms");
        sms.findViewById(R.id.sms_send_button).performClick();

        JSONObject got = bob.next(e -> e.optString("ev").equals("msg")).getJSONObject("message");
        assertEquals("an sms", got.getString("body"));
        assertEquals("sms", got.getString("type"));
        // The recipients field holds the number without its first character; for example,
        // +61412345678 reaches the server as 61412345678.
        assertEquals(bob.number.substring(1), got.getString("recipients"));
        assertTrue(sms.isFinishing());
        bob.close();
    }

    /** a contact whose first number is a landline is picked under their one mobile number, and unpicked again */
    @Test
    public void aContactIsPickedUnderTheirMobileNumberNotAnEarlierLandline() throws Exception {
        ImPeer bob = other();
        // The landline goes in first through DeviceContacts.add, and bob's number is then added to
        // the same raw contact, so the contact has two numbers in that order.
        long raw = DeviceContacts.add("Bob", "Peer", "+61293744000");
        addNumber(raw, bob.number);
        ZalteriaSDK.getContactsManager().forceSyncContact();
        // Only bob's number, the second one, belongs to a user, and that is what the sync must
        // mark.
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(bob.number));
        screen = Robolectric.buildActivity(MsgContactSelectionActivity.class, new Intent()).setup();
        ListView list = screen.get().findViewById(R.id.listview_select_contacts);
        // Two numbers still give one row, because both belong to one contact.
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        MsgContactSelectionAdapter adapter = (MsgContactSelectionAdapter) list.getAdapter();
        adapter.getView(0, null, list).performClick();
        // getSelectedNumber is keyed by number, so its only key must be bob's mobile, not the
        // landline.
        assertEquals(Set.of(bob.number), adapter.getSelectedNumber().keySet());
        // A second click on a newly built row for the same position toggles the pick off. This
        // shows the selection is kept in the adapter, not in the row view.
        adapter.getView(0, null, list).performClick();
        assertTrue(adapter.getSelectedNumber().isEmpty());
        bob.close();
    }

    /** on the SMS picker, a row that the list reuses for a contact with no number to text picks nobody when tapped */
    @Test
    public void aReusedRowOfAContactWithoutANumberToTextPicksNobody() throws Exception {
        ImPeer bob = other();
        DeviceContacts.add("Bob", "Peer", bob.number);
        // Carl gets a fresh number with no account, so only bob becomes a user after the sync.
        DeviceContacts.add("Carl", "Stranger", LocalBackend.newNumber());
        ZalteriaSDK.getContactsManager().forceSyncContact();
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(bob.number));
        // With the SMS bundle, the picker lists both contacts, not only users, so the list should
        // count two rows.
        screen = Robolectric.buildActivity(MsgContactSelectionActivity.class,
                new Intent().putExtras(MsgContactSelectionFragment.getCreateNewSMSBundle(false))).setup();
        ListView list = screen.get().findViewById(R.id.listview_select_contacts);
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        MsgContactSelectionAdapter adapter = (MsgContactSelectionAdapter) list.getAdapter();
        View row = adapter.getView(0, null, list);
        // The row order is not assumed: carl is set to the position, 0 or 1, whose name starts
        // with Carl.
        int carl = ((TextView) row.findViewById(R.id.contact_name)).getText().toString().startsWith("Carl") ? 0 : 1;
        // the list hands a scrolled-off row back to the adapter for another position, as a ListView does
        row = adapter.getView(1 - carl, null, list);
        // Bob's bound row is passed as convertView for carl's position, so the adapter must rebind
        // a view that last showed bob. The assertion that follows checks the name was rebound.
        row = adapter.getView(carl, row, list);
        assertEquals("Carl Stranger", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).addView(row);
        ShadowLooper.idleMainLooper();
        tap(row);
        // After the real tap on the rebound row, the adapter counts no participants, bob included.
        assertEquals(0, adapter.getSelctedNoOfParticipants());
        bob.close();
    }

    /** a number two contacts share, picked under one and unpicked in the other's picker, is no longer a recipient */
    @Test
    public void aSharedNumberUnpickedUnderTheOtherContactIsNoLongerARecipient() throws Exception {
        ImPeer bob = other();
        String shared = LocalBackend.newNumber();
        // Ann and Ben each get the shared number plus one number of their own, so each contact has
        // two numbers and its row opens a dialog listing them.
        addNumber(DeviceContacts.add("Ann", "Home", shared), LocalBackend.newNumber());
        addNumber(DeviceContacts.add("Ben", "Home", shared), LocalBackend.newNumber());
        // This screen lists contacts without any sync or user check, so both contacts appear as
        // two rows.
        screen = Robolectric.buildActivity(CreateNewMsgActivity.class,
                new Intent().putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(false))).setup();
        ListView list = screen.get().findViewById(R.id.listview_select_contacts);
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        CreateNewMsgListAdapter adapter = (CreateNewMsgListAdapter) list.getAdapter();
        // Contact 0's dialog taps the shared number once, then contact 1's dialog taps the same
        // number again. The final check expects the second tap to undo the first, since both tap
        // one number.
        for (int contact = 0; contact < 2; contact++) {
            adapter.getView(contact, null, list).performClick();
            // The latest dialog is the number list that the row click just opened.
            Dialog picker = ShadowDialog.getLatestDialog();
            ListView numbers = picker.findViewById(R.id.dialoglist);
            // Every number row is built and scanned, and only the row whose text equals the shared
            // number is clicked.
            for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
                View row = numbers.getAdapter().getView(i, null, numbers);
                if (shared.equals(((TextView) row.findViewById(R.id.profile_name)).getText().toString())) {
                    row.performClick();
                }
            }
        }
        assertTrue(adapter.getSelectedParticipants().isEmpty());
        bob.close();
    }
}
