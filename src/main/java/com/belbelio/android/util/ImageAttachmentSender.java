/*
 * Sends a list of picked images or videos as messages in one chat and reports completion to a
 * SendSuccessListener. When forNewMsg is set, the chat is first created from the participants.
 * Videos are built and sent at once, and the listener fires right away. Images are stored in
 * pendingImages keyed by list index and handed to the SDK for compression. Each compression
 * callback sends one message with a preview and bumps processedCount; once that count equals the
 * number of pending images, the listener runs on the UI thread two seconds later. Throughout, a
 * ContactInfo's displayName carries the media file path and its email carries the caption.
 */
package com.belbelio.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.SparseArray;

import com.belbelio.android.model.ContactInfo;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageAttachmentSender implements IMManager.CompressionListener {

    /**
     * Called on the calling thread right after a video batch, or on the UI thread after the last
     * image of a batch has been processed.
     */
    public interface SendSuccessListener {
        public void onSendSuccess ();
    }

    private long chatId;
    /**
     * This value is passed to every message's setValidFor. The -1 default is always overwritten by
     * the constructor.
     */
    private int expireTime = -1;
    private boolean isVideo = false;
    private boolean forNewMsg = false;
    private ArrayList<Participant> participants;
    /**
     * Keys are positions in the list given to sendSelectedImages. They double as the SDK
     * compression process ids, so each callback finds its item by key.
     */
    private SparseArray<ContactInfo> pendingImages = new SparseArray<ContactInfo>();
    /**
     * Counts images that have finished, whether sent or skipped. It is never reset, and completion
     * compares it with pendingImages.size().
     */
    private int processedCount = 0;
    private SendSuccessListener sendSuccessListener;
    private Activity activity;

    public ImageAttachmentSender(Activity activity, long chatId, boolean isVideo, int expiryTime, boolean forNewMsg, ArrayList<Participant> participants,  SendSuccessListener sendSuccessListener) {
        this.chatId = chatId;
        this.isVideo = isVideo;
        this.expireTime = expiryTime;
        this.forNewMsg = forNewMsg;
        this.participants = participants;
        this.activity = activity;
        this.sendSuccessListener = sendSuccessListener;
    }

    private void incrementProcessedCount () {
        processedCount++;
        // The test is equality, not >=, so the listener is scheduled once, when the last pending
        // image finishes.
        if (pendingImages.size() == processedCount) {
            notifySuccessDelayed();
        }
    }

    private byte[] limitImageSize(byte [] imageBytes) {
        //ensure thumb file is below maximum size
        int IMAGE_MAX_SIZE = 1048576;
        if(imageBytes == null) {
            return null;
        }
        // Only previews over 1048576 bytes are recompressed. A 2,000,000-byte preview goes through
        // compressImageBytes; a 900,000-byte one is returned unchanged.
        if (imageBytes.length > IMAGE_MAX_SIZE) {
            return compressImageBytes(imageBytes);
        } else {
            return imageBytes;
        }
    }

    /**
     * Returns null on any failure, including a file that cannot be decoded. The height is 64 and
     * the width is ratio × 64 (at least 1), so a 1600×1200 image gives 85×64.
     */
    @SuppressLint("UseValueOf") private byte[] createThumbnail(String path) {
        byte [] thumb = null;
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            Float _width = new Float(bitmap.getWidth());
            Float _height = new Float(bitmap.getHeight());
            Float ratio = _width/_height;
            Bitmap reduced = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (ratio * 64)), 64, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            reduced.compress(Bitmap.CompressFormat.JPEG, 5, stream);
            thumb = stream.toByteArray();
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return thumb;
    }

    private void sendCompressedImage(int processId, String pathOfImage, String originalPath) {
        ContactInfo bucket = pendingImages.get(processId);
        // Passes the item's displayName as the original file and the caller's third argument as
        // the caption. That is how bucket.email from the callbacks becomes the message body.
        sendImageMessage(processId, pathOfImage, bucket.displayName, originalPath);
    }

    private byte[] compressImageBytes(byte [] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // An undecodable array makes decodeByteArray return null. The NullPointerException
            // that compress then throws is caught below, so the result is null.
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int quality = 5;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
            byte [] array = stream.toByteArray();
            return array;
        } catch (Exception e) {
            return null;
        }

    }

    private void sendImageMessage(int processId, String pathOfImage, String originalPath, String originalDescription) {
        byte [] thumb = null;
        // Every exit from this method calls incrementProcessedCount once, including these skips,
        // so a missing path still counts toward completion.
        if (originalPath == null || pathOfImage == null) {
            incrementProcessedCount();
            return;
        }
        ExifInterface exif = null;
        try {
            // EXIF is read from the original file, not the compressed copy, so a thumbnail
            // embedded there is preferred when present.
            exif = new ExifInterface(originalPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (exif != null && exif.hasThumbnail()) {
            thumb = exif.getThumbnail();
        } else {
            thumb = createThumbnail(pathOfImage);
        }

        // Without any thumbnail the image is skipped rather than sent without a preview.
        if (thumb == null) {
            incrementProcessedCount();
            return;
        }
        thumb = limitImageSize(thumb);
        ChatMessageBuilder builder = new ChatMessageBuilder(chatId);
        builder.setAttachmentFile(pathOfImage, ZKMessage.AttachmentType.IMAGE);
        builder.setAttachmentPreview(thumb);
        builder.setValidFor(this.expireTime);
        builder.setBody(originalDescription);
        builder.send();
        incrementProcessedCount();
    }

    private void sendVideoMessage(ContactInfo bucket) {
        ChatMessageBuilder builder = new ChatMessageBuilder(chatId);
        builder.setBody(bucket.email);
        builder.setAttachmentFile(bucket.displayName, ZKMessage.AttachmentType.VIDEO);
        // The thumbnail is made from the file path in displayName. If none can be made, the
        // message still goes out, just with no preview.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(bucket.displayName, android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 20, stream);
            byte [] imgBytes = stream.toByteArray();
            builder.setAttachmentPreview(imgBytes);
        }
        builder.setValidFor(this.expireTime);
        builder.send();
    }

    private void notifySuccessDelayed () {
        // The TimerTask runs on the timer's own background thread after 2000 ms, so runOnUiThread
        // is needed before calling the listener.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendSuccessListener.onSendSuccess();
                    }
                });
            }
        }, 2000);
    }

    public void sendSelectedImages(List<ContactInfo> imageBucketInfos) {

        if (forNewMsg) {
            // The chat is created before the list is checked, so an empty list still creates a
            // chat. A negative id stops the method before anything is sent.
            chatId = ChatParticipants.createChat(this.participants, this.activity, false);
            if (chatId < 0) {
                return;
            }
        }

        if (imageBucketInfos == null || imageBucketInfos.size() <= 0) {
            return;
        }

        for (int i = 0; i < imageBucketInfos.size(); i++) {
            ContactInfo bucket = imageBucketInfos.get(i);
            if (isVideo) {
                sendVideoMessage(bucket);
            } else {
                pendingImages.put(i, bucket);
            }
        }

        // Videos skip compression, so success is reported straight after the loop.
        if (isVideo) {
            sendSuccessListener.onSendSuccess();
            return;
        }

        // Every image is stored before any compression starts. This means pendingImages.size() is
        // already final when callbacks begin counting against it.
        for (int i = 0; i < pendingImages.size(); i++) {
            int key = pendingImages.keyAt(i);
            ContactInfo bucket = pendingImages.get(key);
            ZalteriaSDK.getIMManager().compressImage(this,bucket.displayName,key);
        }
    }


    @Override
    public void onCompressCompleted(int processId, String pathOfImage) {
        ContactInfo bucket = pendingImages.get(processId);
        // The compressed file becomes the attachment, and bucket.email becomes the caption.
        sendCompressedImage(processId, pathOfImage, bucket.email);
    }

    @Override
    public void onCompressFailed(int processId, int releation, String msg) {
        ContactInfo bucket = pendingImages.get(processId);
        // On failure, the original file in displayName is sent uncompressed, so the image still
        // counts toward completion.
        sendCompressedImage(processId, bucket.displayName, bucket.email);
    }
}
