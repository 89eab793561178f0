package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;
import com.belbelio.android.ui.fragments.ShareContactFragment;
import com.belbelio.android.ui.fragments.VCFDetailFragment;
import com.belbelio.android.util.VykeUtils;
import com.jaltebex.keys.KeyManager;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.DeviceContacts;
import com.zalteria.sdk.android.ImPeer;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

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

    /**
     * Android starts the manifest's providers (the process lifecycle one among them), and a chat
     * stays in front while pickers and viewers come and go; else the SDK takes the app for
     * backgrounded and ends IM.
     */
    private static ActivityController<Activity> chatInFront() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        ActivityController<Activity> chat = Robolectric.buildActivity(Activity.class).setup();
        // what coming to the foreground starts, in case the SDK stopped IM before the app counted as in front
        ZKAccountManagerImpl.getInstance().forceLoginAndStartIMAndSIP(1);
        eventually(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        return chat;
    }

    /**
     * the chat closes: the app goes to the background and the SDK stops its services after its
     * delay, leaving the process as the other tests leave it
     */
    private static void leave(ActivityController<Activity> chatScreen) throws InterruptedException {
        chatScreen.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Thread.sleep(6500);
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
        ActivityController<Activity> chatScreen = chatInFront();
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
        leave(chatScreen);
    }

    /** an image the other user sends is downloaded, opened in the media viewer and saved to Downloads */
    @Test
    public void mediaViewerSavesAReceivedImage() throws Exception {
        LocalBackend.startSdk();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        String other = LocalBackend.signUp();
        String me = LocalBackend.signUp();
        ActivityController<Activity> chatScreen = chatInFront();
        ImPeer peer = new ImPeer(other);
        eventually(() -> ZalteriaSDK.getIMManager().hasIMConnection());

        // the other user's app: the photo, encrypted with its message id, goes to S3, then the message
        String id = SimpleCrypto.md5("photo" + System.nanoTime());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File sealed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.enc");
        EncryptionUtil.encrypt(photo, sealed, id);
        KeyManager keys = KeyManager.INSTANCE;
        java.util.Base64.Decoder b64 = java.util.Base64.getDecoder();
        new AmazonS3Client(new BasicAWSCredentials(new String(b64.decode(keys.getCustomAccessKey())),
                new String(b64.decode(keys.getCustomSecretKey())))).putObject(new String(b64.decode(keys.getS3Bucket())),
                SimpleCrypto.md5(id), sealed);
        peer.send("op", "msg", "chat", me.substring(1), "id", id, "group", false, "message", new JSONObject()
                .put("type", "im").put("attachmentType", "image").put("attachmentName", id + ".jpg").put("enc", "AES"));

        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(other);
        eventually(() -> !ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).isEmpty());
        ZKMessage received = ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).get(0);
        received.downloadAttachment();
        eventually(() -> ZalteriaSDK.getIMManager().getChatById(chatId)
                .getLatestMessages(ZKMessage.SenderType.Others, 1).get(0).getAttachment() != null);

        MsgImageViewActivity viewer = Robolectric.buildActivity(MsgImageViewActivity.class,
                new Intent().putExtras(MsgImageViewFragment.getBundle(received.getId(), chatId))).setup().get();
        assertTrue(shadowOf(viewer).clickMenuItem(R.id.save));
        assertTrue(viewer.isFinishing());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                VykeUtils.getAppName() + "_" + id + ".jpg");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(saved.toPath()));
        peer.close();
        leave(chatScreen);
    }

    /**
     * Play services can't answer here: the share screen gets no fix and says so, sending nothing;
     * a location the other user sends arrives with its coordinates and opens in the map screen,
     * where the maps library shows its notice.
     */
    @Test
    public void locationWithoutPlayServices() throws Exception {
        LocalBackend.startSdk();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String other = LocalBackend.signUp();
        String me = LocalBackend.signUp();
        ActivityController<Activity> chatScreen = chatInFront();
        ImPeer peer = new ImPeer(other);
        eventually(() -> ZalteriaSDK.getIMManager().hasIMConnection());
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(other);

        MsgLocationShareActivity share = Robolectric.buildActivity(MsgLocationShareActivity.class,
                new Intent().putExtras(MsgLocationShareActivity.getBundle(chatId, false, null))).setup().get();
        share.findViewById(R.id.share_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        assertTrue(share.isFinishing());
        assertTrue(ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Self, 1).isEmpty());

        peer.send("op", "msg", "chat", me.substring(1), "id", SimpleCrypto.md5("place" + System.nanoTime()), "group", false,
                "message", new JSONObject().put("type", "im").put("attachmentType", "location").put("lat", -9.4438).put("lon", 147.1803));
        eventually(() -> !ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).isEmpty());
        ZKMessage place = ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).get(0);
        assertEquals(ZKMessage.AttachmentType.LOCATION, place.getAttachmentType());
        ShowMapActivty map = Robolectric.buildActivity(ShowMapActivty.class,
                new Intent().putExtras(ShowMapActivty.getBundle(place.getLatitude(), place.getLongitude()))).setup().get();
        assertEquals(-9.4438, map.getIntent().getDoubleExtra("intent_latitude", 0), 1e-9);
        assertEquals(147.1803, map.getIntent().getDoubleExtra("intent_longitude", 0), 1e-9);
        TextView notice = (TextView) ((ViewGroup) ((ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map)
                .getView()).getChildAt(0)).getChildAt(0);
        assertTrue(notice.getText().toString(), notice.getText().toString().contains("Google Play services"));
        peer.close();
        leave(chatScreen);
    }
}
