package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    @BeforeClass
    public static void servers() {
        LocalBackend.server();
    }

    /** the rows a card screen shows: number, call price and SMS price, one line each */
    private static String rows(VCFDetailActivity screen) {
        LinearLayout rows = screen.findViewById(R.id.contact_detail_dynamic_layout);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[] {R.id.contact_detail_row_number_textview, R.id.call_price, R.id.msg_price}) {
                text.append(((TextView) rows.getChildAt(i).findViewById(id)).getText()).append(id == R.id.msg_price ? "\n" : " ");
            }
        }
        return text.toString();
    }

    /** the card screen as the conversation opens a received card */
    private static VCFDetailActivity openCard(File card) {
        VCFDetailActivity screen = Robolectric.buildActivity(VCFDetailActivity.class,
                new Intent().putExtras(VCFDetailFragment.getBundle(card.getPath()))).setup().get();
        eventually(() -> !rows(screen).isEmpty());
        return screen;
    }

    /** a received card shows its numbers with call and SMS prices and goes to the contacts app to be saved */
    @Test
    public void receivedCardIsSavedAsContact() throws Exception {
        LocalBackend.startSdk();
        LocalBackend.signUp();
        DeviceContacts.install();
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mary.vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kila;Mary;;;\r\nFN:Mary Kila\r\n"
                + "TEL;CELL:+67571234567\r\nTEL;HOME:+6753211234\r\nEND:VCARD\r\n");
        VCFDetailActivity screen = openCard(card);
        eventually(() -> rows(screen).split("\n").length == 2);
        assertEquals("Mary Kila", ((TextView) screen.findViewById(R.id.contact_detail_contact_nametv)).getText().toString());
        String[] rows = rows(screen).split("\n");
        assertTrue(rows[0], rows[0].matches("\\+67571234567 36\\.0c.+ 13\\.5c.+"));
        assertTrue(rows[1], rows[1].matches("\\+6753211234 27\\.0c.+ 13\\.5c.+"));

        screen.findViewById(R.id.save_btn).performClick();
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        assertEquals("text/x-vcard", save.getType());
        assertEquals(Uri.fromFile(card), save.getData());
    }

    /** a contact picked from the device's contacts goes to the other user, who opens the card */
    @Test
    public void contactCardReachesTheOtherSide() throws Exception {
        LocalBackend.startSdk();
        DeviceContacts.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        String other = LocalBackend.signUp();
        LocalBackend.signUp();
        // Android starts the manifest's providers (the process lifecycle one among them), and the chat stays
        // in front while the picker is up; else the SDK takes the app for backgrounded and ends IM.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<Activity> chatScreen = Robolectric.buildActivity(Activity.class).setup();
        ImPeer peer = new ImPeer(other);
        eventually(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        DeviceContacts.add("Mary", "Kila", "+67571234567");
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(other);
        ShareContactActivity picker = Robolectric.buildActivity(ShareContactActivity.class,
                new Intent().putExtras(ShareContactFragment.getBundle(chatId, false, null))).setup().get();
        ListView list = picker.findViewById(R.id.contact_screen_list);
        eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(picker.isFinishing());

        JSONObject got = peer.next(e -> e.optString("ev").equals("msg"));
        assertEquals("contact", got.getJSONObject("message").getString("attachmentType"));
        File downloaded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloaded");
        Files.write(downloaded.toPath(), LocalBackend.s3().object(SimpleCrypto.md5(got.getString("id"))));
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "received.vcf");
        EncryptionUtil.decrypt(downloaded, card, got.getString("id"));
        VCFDetailActivity screen = openCard(card);
        assertEquals("Mary Kila", ((TextView) screen.findViewById(R.id.contact_detail_contact_nametv)).getText().toString());
        assertTrue(rows(screen), rows(screen).startsWith("+67571234567 36.0c"));
        peer.close();
        chatScreen.pause().stop().destroy();
    }
}
