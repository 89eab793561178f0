package com.belbelio.android.ui.activity;

import static com.zalteria.sdk.android.LocalBackend.eventually;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.belbelio.android.StartApp;
import com.belbelio.android.ui.fragments.ConversationFragment;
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
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    /** Robolectric's MediaRecorder, remembering the latest one the app sets up (named in robolectric.properties) */
    @Implements(MediaRecorder.class)
    public static class LatestRecorder extends ShadowMediaRecorder {
        static ShadowMediaRecorder latest;
        /** set by a test: start or stop throws, as on a device with the microphone busy, or with no audio in yet */
        static boolean startFails, stopFails;

        @Implementation
        @Override
        protected void start() {
            if (startFails) throw new IllegalStateException("start failed");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            if (stopFails) throw new RuntimeException("stop failed");
            super.stop();
        }

        @Implementation
        @Override
        protected void setAudioSource(int source) {
            latest = this;
            super.setAudioSource(source);
        }
    }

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
                text.append(((TextView) rows.getChildAt(i).findViewById(id)).getText()).append(id == R.id.msg_price ? "\n" : " | ");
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
     * a card the other user sends shows in the conversation; a touch on the card opens its numbers
     * with call and SMS prices, and it goes to the contacts app to be saved
     */
    @Test
    public void receivedCardIsSavedAsContact() throws Exception {
        ImPeer peer = other();
        DeviceContacts.install();
        File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mary.vcf");
        Files.writeString(card.toPath(), "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Kila;Mary;;;\r\nFN:Mary Kila\r\n"
                + "TEL;CELL:+67571234567\r\nTEL;HOME:+6753211234\r\nEND:VCARD\r\n");
        long chatId = receive(peer, SimpleCrypto.md5("card" + System.nanoTime()), card, "contact", ".vcf");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, new Intent()
                .putExtras(ConversationFragment.getBundle(chatId, false))).setup().get();
        ListView list = chat.findViewById(R.id.listview_message_detail);
        // binding the card's row fetches the card, and then the row shows its name (the list's last row is its footer)
        eventually(() -> "Mary Kila".equals(((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.vcf_contact_name)).getText().toString()));
        StartApp.draw(chat);
        touch(chat, list.getChildAt(0).findViewById(R.id.contact_layout));
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(VCFDetailActivity.class.getName(), opened.getComponent().getClassName());
        VCFDetailActivity screen = Robolectric.buildActivity(VCFDetailActivity.class, opened).setup().get();
        eventually(() -> rows(screen).split("\n").length == 2);
        assertEquals("Mary Kila", ((TextView) screen.findViewById(R.id.contact_detail_contact_nametv)).getText().toString());
        String[] rows = rows(screen).split("\n");
        assertTrue(rows[0], rows[0].matches("\\+67571234567 \\| .*\\d.* \\| .*\\d.*"));
        assertTrue(rows[1], rows[1].matches("\\+6753211234 \\| .*\\d.* \\| .*\\d.*"));

        screen.findViewById(R.id.save_btn).performClick();
        Intent save = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, save.getAction());
        assertEquals("text/x-vcard", save.getType());
        assertEquals(ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).get(0)
                .getAttachment(), save.getData().getPath());
        peer.close();
    }

    /** the record button of a chat's sound tab records the voice message at 16 kHz */
    @Test
    public void aVoiceMessageIsRecordedAt16kHz() {
        ImPeer peer = other();
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        ConversationActivity chat = soundTab(chatId);
        View record = chat.findViewById(R.id.audio_start);
        press(record);
        assertEquals(16000, LatestRecorder.latest.getAudioSamplingRate());
        press(record); // and the recording stops
        peer.close();
    }

    /** stopping and at once recording again starts a new count on the record bar */
    @Test
    public void aTakeRecordedAgainRightAfterStoppingCountsItsSeconds() {
        ImPeer peer = other();
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        ConversationActivity chat = soundTab(chatId);
        View record = chat.findViewById(R.id.audio_start);
        press(record);
        eventually(() -> elapsed(record).equals("00:01"));
        press(record); // stop
        press(record); // and record again
        eventually(() -> elapsed(record).isEmpty()); // the new take's second 0
        eventually(() -> elapsed(record).equals("00:01"));
        press(record);
        peer.close();
    }

    /** the time so far that the record bar shows ("00:01"), as it draws it; empty before a second has passed */
    private static String elapsed(View bar) {
        StringBuilder shown = new StringBuilder();
        bar.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (text.matches("\\d\\d:\\d\\d")) shown.append(text);
            }
        });
        return shown.toString();
    }

    /** a take whose start fails (the microphone is busy) frees its recorder, and the next press records */
    @Test
    public void aTakeWhoseStartFailsIsReleasedAndTheNextPressRecords() {
        ImPeer peer = other();
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        ConversationActivity chat = soundTab(chatId);
        View record = chat.findViewById(R.id.audio_start);
        LatestRecorder.startFails = true;
        try {
            press(record);
        } finally {
            LatestRecorder.startFails = false;
        }
        ShadowMediaRecorder failed = LatestRecorder.latest;
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, failed.getState());
        press(record);
        assertTrue(LatestRecorder.latest != failed && LatestRecorder.latest.getState() == ShadowMediaRecorder.STATE_RECORDING);
        press(record);
        peer.close();
    }

    /** a take stopped before any audio came in (its stop throws) frees the recorder and is not posted */
    @Test
    public void aTakeWhoseStopFailsIsReleasedAndNotPosted() {
        ImPeer peer = other();
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        ConversationActivity chat = soundTab(chatId);
        View record = chat.findViewById(R.id.audio_start);
        press(record);
        LatestRecorder.stopFails = true;
        try {
            press(record);
        } finally {
            LatestRecorder.stopFails = false;
        }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, LatestRecorder.latest.getState());
        chat.findViewById(R.id.audio_post).performClick();
        AtomicBoolean queued = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued.set(true)); // runs after any send task the post queued
        eventually(queued::get);
        assertTrue(ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Self, 1).isEmpty());
        peer.close();
    }

    /** a video still recording when its screen was left is sent by the button on return */
    @Test
    public void aVideoRecordingLeftAndResumedIsSentByItsButton() {
        ImPeer peer = other();
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        Camera.CameraInfo back = new Camera.CameraInfo(); // the device's camera, which this host lacks
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityController<MsgVideoRecorder> recorder = Robolectric.buildActivity(MsgVideoRecorder.class,
                MsgVideoRecorder.getIntent(chatId, -1, chat, false, null)).setup();
        View button = recorder.get().findViewById(R.id.record);
        button.performClick();
        recorder.pause().resume();
        button.performClick();
        eventually(() -> !ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Self, 1).isEmpty());
        assertEquals(ZKMessage.AttachmentType.VIDEO, ZalteriaSDK.getIMManager().getChatById(chatId)
                .getLatestMessages(ZKMessage.SenderType.Self, 1).get(0).getAttachmentType());
        assertTrue(recorder.get().isFinishing());
        recorder.pause().stop().destroy();
        peer.close();
    }

    /** the chat's screen opened on its sound tab, with the microphone allowed */
    private static ConversationActivity soundTab(long chatId) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, new Intent()
                .putExtras(ConversationFragment.getBundle(chatId, false))).setup().get();
        chat.findViewById(R.id.msg_tab_mic).performClick();
        return chat;
    }

    /** a press and release on the record bar (drawn over an empty text, it has no width to aim at) */
    private static void press(View bar) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** a finger's tap on the middle of a view, delivered to its window as the screen delivers it */
    private static void touch(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * the other user's app sends a file: sealed with the message's id, put to S3, then the message;
     * returns the device's chat with that user once the message is there
     */
    private static long receive(ImPeer peer, String id, File file, String attachmentType, String extension) throws Exception {
        File sealed = new File(file.getPath() + ".enc");
        EncryptionUtil.encrypt(file, sealed, id);
        KeyManager keys = KeyManager.INSTANCE;
        Base64.Decoder b64 = Base64.getDecoder();
        new AmazonS3Client(new BasicAWSCredentials(new String(b64.decode(keys.getCustomAccessKey())),
                new String(b64.decode(keys.getCustomSecretKey())))).putObject(new String(b64.decode(keys.getS3Bucket())),
                SimpleCrypto.md5(id), sealed);
        peer.send("op", "msg", "chat", ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber(), "id", id, "group", false,
                "message", new JSONObject().put("type", "im").put("attachmentType", attachmentType)
                        .put("attachmentName", id + extension).put("enc", "AES"));
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
        eventually(() -> !ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).isEmpty());
        return chatId;
    }

    /** the device's user and one other, over IM, with the app allowed to read and write storage */
    private static ImPeer other() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return ImPeer.users(1)[0];
    }

    /** a contact picked from the device's contacts goes to the other user, who opens the card */
    @Test
    public void contactCardReachesTheOtherSide() throws Exception {
        ImPeer peer = other();
        DeviceContacts.install();
        DeviceContacts.add("Mary", "Kila", "+67571234567");
        long chatId = ZalteriaSDK.getIMManager().composeChatWithParticipantId(peer.number);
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
        assertTrue(rows(screen), rows(screen).startsWith("+67571234567 | "));
        peer.close();
    }

    /** an image the other user sends is downloaded, opened in the media viewer and saved to Downloads */
    @Test
    public void mediaViewerSavesAReceivedImage() throws Exception {
        ImPeer peer = other();
        String id = SimpleCrypto.md5("photo" + System.nanoTime());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long chatId = receive(peer, id, photo, "image", ".jpg");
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
    }

    /**
     * an ordinary image (no self-destruct time) opened in the media viewer before it is downloaded
     * shows once the download is done, and stays: no countdown deletes it
     */
    @Test
    public void mediaViewerKeepsAnOrdinaryImageDownloadedWhileOpen() throws Exception {
        ImPeer peer = other();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        long chatId = receive(peer, SimpleCrypto.md5("photo" + System.nanoTime()), photo, "image", ".jpg");
        ZKMessage received = ZalteriaSDK.getIMManager().getChatById(chatId).getLatestMessages(ZKMessage.SenderType.Others, 1).get(0);
        assertEquals(0, received.getValidFor());

        MsgImageViewActivity viewer = Robolectric.buildActivity(MsgImageViewActivity.class,
                new Intent().putExtras(MsgImageViewFragment.getBundle(received.getId(), chatId))).setup().get();
        received.downloadAttachment();
        eventually(() -> viewer.findViewById(R.id.normalImage).getVisibility() == View.VISIBLE);
        // a countdown's first tick is due at once; two seconds is well past it
        long past = System.currentTimeMillis() + 2000;
        eventually(() -> System.currentTimeMillis() > past);
        assertNotNull("the image was deleted", InnerAPI.getIMManager().queryMessageById(received.getId()));
        assertFalse("the viewer closed", viewer.isFinishing());
        peer.close();
    }
}
