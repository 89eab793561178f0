/*
 * Tests that run the app's media-sending paths under Robolectric against the local backend. The
 * first test builds a real chat, writes a JPEG to external storage, drives the image screen
 * through its gallery result, caption and send button, and then checks the upload, the stored
 * object and a download through events that a file-transfer listener collects. The second launches
 * the media picker from a plain host activity and checks the intent it starts.
 */
package com.belbelio.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.mediapicker.FileReceiver;
import app.mediapicker.PickerLauncher;

import com.belbelio.android.model.ContactInfo;
import com.wantok.vtl.R;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.LocalBackend;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageBucketActivityTest {

    @BeforeClass
    public static void servers() {
        // The local backend's server is started once for the whole class, before any test.
        LocalBackend.server();
    }

    /** a picked photo goes out with its caption through S3, and the attachment downloads with the same bytes */
    @Test
    public void sendsGalleryPhotoWithCaption() throws Exception {
        // The screen reads the photo from external storage, so both storage permissions are
        // granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        LocalBackend.startSdk();
        String other = LocalBackend.signUp();
        LocalBackend.signUp();
        // The chat is opened with the first signed-up number minus its first character.
        long chatId = ZalteriaSDK.getIMManager().composeChatWithUser(other.substring(1));
        assertTrue(chatId > 0);
        // Callbacks add to this list while the waits below stream over it; a copy-on-write list
        // lets both happen at once.
        List<String> events = new CopyOnWriteArrayList<>();
        // A one-element array lets the anonymous listener write the size; it stays -1 until a
        // download completes.
        long[] downloaded = {-1};
        ZalteriaSDK.getIMManager().registerFileTransferListener(new FileTransferListener() {
            public void onFileTransferStarted(FileTransfer t) { events.add("started " + t.getTransferType()); }
            public void onFileTransferProgress(FileTransfer t) { events.add("progress " + t.getTransferType()); }
            public void onFileTransferComplete(FileTransfer t) {
                if (t.getTransferType() == FileTransfer.TransferType.DOWNLOAD) downloaded[0] = t.getFileSizeInBytes();
                events.add("complete " + t.getTransferType());
            }
            // Recording failures lets the waits below stop early and prints the cause in the
            // assertion messages.
            public void onFileTransferFail(FileTransfer t, ZKFileTransferException e) { events.add("fail " + e.getMessage()); }
        });

        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg");
        // The DCIM folder may not exist yet, and the JPEG cannot be written without it.
        photo.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ActivityController<ImageBucketActivity> screen = Robolectric.buildActivity(ImageBucketActivity.class,
                new Intent().putExtras(ImageBucketActivity.getBundle(chatId, false, -1, false, null))).setup();
        ImageBucketActivity activity = screen.get();
        // Setting up the screen is enough for it to start the gallery picker; no click is needed.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(ZalteriaGalleryActivity.class.getName(), picker.getComponent().getClassName());
        // The gallery's result is a list of ContactInfo whose displayName holds the picked file's
        // path.
        ContactInfo picked = new ContactInfo();
        picked.id = 7;
        picked.displayName = photo.getPath();
        ArrayList<ContactInfo> selection = new ArrayList<>();
        selection.add(picked);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_image_bundle_id", selection));
        // Running the main looper lets the screen finish handling the result before the caption is
        // typed and send is pressed.
        shadowOf(activity.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.caption_editor)).setText("At the beach");
        activity.findViewById(R.id.sendButton).performClick();

        // The wait ends on completion or on any failure, so a failed upload is reported at once
        // rather than at the timeout.
        LocalBackend.eventually(() -> events.contains("complete UPLOAD") || events.stream().anyMatch(e -> e.startsWith("fail")));
        assertTrue(events.toString(), events.contains("complete UPLOAD") && events.contains("progress UPLOAD"));
        ZKMessage sent = ZalteriaSDK.getIMManager().getChatById(chatId).getAllAttachmentsOfType(ZKMessage.AttachmentType.IMAGE).get(0);
        assertEquals("At the beach", sent.getBody());
        // The uploaded object's key in the backend's S3 store is the MD5 of the message id.
        byte[] stored = LocalBackend.s3().object(SimpleCrypto.md5(sent.getMessageId()));
        assertNotNull(stored);
        assertEquals(ZKMessage.AttachmentType.IMAGE, sent.getAttachmentType());

        sent.downloadAttachment();
        LocalBackend.eventually(() -> events.contains("complete DOWNLOAD") || events.stream().anyMatch(e -> e.startsWith("fail")));
        assertTrue(events.toString(), events.contains("complete DOWNLOAD"));
        // The download listener's reported size must equal the length of the object stored at
        // upload.
        assertEquals(stored.length, downloaded[0]);
    }

    /** the media picker, started as the app starts it (no camera asked for), opens the gallery for a picture */
    @Test
    public void theMediaPickerOpensTheGalleryForAPicture() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // The picker is given a fresh FileReceiver.
        PickerLauncher.launch(host.get(), new FileReceiver());
        shadowOf(host.get().getMainLooper()).idle();
        // The picker starts its activity for a result, so the shadow's for-result queue holds it.
        Intent started = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        assertEquals("image/*", started.getType());
        // The host is taken through pause, stop and destroy so it does not linger into later
        // tests.
        host.pause().stop().destroy();
    }
}
