package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belbelio.android.app.AppState;
import com.belbelio.android.ui.fragments.CreateNewSmsBaseFragment;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {

    private ActivityController<?> screen;

    @BeforeClass
    public static void server() {
        LocalBackend.server();
    }

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /** the device's user and another, with the app allowed to read contacts */
    private static ImPeer other() {
        DeviceContacts.install();
        return ImPeer.users(1)[0];
    }

    /** a contact picked on the new-chat screen gets the typed text; the conversation opens */
    @Test
    public void newChatToAPickedContactReachesThem() throws Exception {
        ImPeer bob = other();
        DeviceContacts.add("Bob", "Peer", bob.number);
        ZalteriaSDK.getContactsManager().forceSyncContact();
        eventually(() -> ContactsZalteriaInfoCacher.isPhoneNumberZalteriaUser(bob.number));
        screen = Robolectric.buildActivity(MsgContactSelectionActivity.class, new Intent()).setup();
        MsgContactSelectionActivity picker = (MsgContactSelectionActivity) screen.get();
        ListView list = picker.findViewById(R.id.listview_select_contacts);
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        ((EditText) picker.findViewById(R.id.text_editor)).setText("hello from a new chat");
        assertTrue(picker.findViewById(R.id.send_button).isEnabled());
        picker.findViewById(R.id.send_button).performClick();

        JSONObject got = bob.next(e -> e.optString("ev").equals("msg"));
        assertEquals("hello from a new chat", got.getJSONObject("message").getString("body"));
        assertEquals(ConversationActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picker.isFinishing());
        bob.close();
    }

    /** a number typed on the new-SMS screen gets the SMS, sent through the IM server under the active profile */
    @Test
    public void newSmsToATypedNumberGoesOut() throws Exception {
        ImPeer bob = other();
        screen = Robolectric.buildActivity(CreateNewMsgActivity.class,
                new Intent().putExtras(CreateNewSmsBaseFragment.getCreateNewSMSBundle(false))).setup();
        CreateNewMsgActivity sms = (CreateNewMsgActivity) screen.get();
        eventually(() -> AppState.getInstance().balanceInfo != null);
        ((EditText) sms.findViewById(R.id.phone_retv)).setText(bob.number + ",");
        ((EditText) sms.findViewById(R.id.sms_text_editor)).setText("an sms");
        sms.findViewById(R.id.sms_send_button).performClick();

        JSONObject got = bob.next(e -> e.optString("ev").equals("msg")).getJSONObject("message");
        assertEquals("an sms", got.getString("body"));
        assertEquals("sms", got.getString("type"));
        assertEquals(bob.number.substring(1), got.getString("recipients"));
        assertTrue(sms.isFinishing());
        bob.close();
    }
}
