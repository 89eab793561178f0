/*
 * Moves files between the device and an S3 bucket for chat attachments, voicemails, profile
 * images, contact images and group avatars. Each public download or upload call fills a
 * ZKFileTransferOperationImpl, wraps it in an S3DownloaderTask or S3UploaderTask, registers the
 * task in mTaskMap under a key, and submits it to the S3 thread pool. While a task runs, the AWS
 * progress listener forwards byte counts to a sync listener chosen by category, and on a completed
 * or failed event it calls updateOnSuccess or sendFailureStatus, which update the DAOs.
 * cancelTransfer stops a registered task, and the next checkForCancellationAndSendStatus call
 * turns that into a USER_CANCELED failure. A finished profile or group-avatar upload starts its
 * thumbnail upload through mProfileImageThumbnailMap.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.ContentResolver;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ObservableTask;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.util.ZalteriaS3ThreadPool;
import com.zalteria.sdk.android.internal.im.AttachmentSyncListener;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileSyncListener;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKFileTransferException.FileTransferErrorType;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransfer.TransferState;
import com.zalteria.sdk.android.FileTransfer.TransferType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZKAmazonS3Manager implements ZKFileTransferManager
{
    private static final String TAG = "[SDK] -" + ZKAmazonS3Manager.class.getSimpleName();
    private static final boolean DBG = false;

    /**
     * Background job that fetches one object and writes it to a local file. The public download
     * methods register it in mTaskMap and then hand it to the thread pool. execute only fetches
     * the object and copies its bytes; the database work for success is started from the progress
     * listener when the SDK reports a completed event.
     */
    private class S3DownloaderTask extends ObservableTask
    {
        /**
         * Shared with the progress listener, which adds to it and mirrors its value into the
         * operation's transferedBytes field.
         */
        private ZKFileTransferOperationImpl operation;
        /**
         * Running byte total for this task. It is set to 0 just before the request is sent, so the
         * count covers only the bytes of this request.
         */
        private long mTransferedSize;

        S3DownloaderTask(ZKFileTransferOperationImpl operation)
        {
            this.operation = operation;
        }

        @Override
        protected void execute()
        {
            // Captured here so the anonymous listener's failure branch can mark message rows as
            // failed.
            final IMMessageDAO messageDao = IMMessageDAO.getInstance();

            // only a task that is still running starts the transfer
            if (getState() == 1)
            {
                try
                {
                    // The object key comes from operation.getKey(). For the Attachment category
                    // that is the MD5 of the message ID, and for every other category it is the
                    // name as given. The bucket is read from the config helper each time a request
                    // is built.
                    GetObjectRequest getRequest = new GetObjectRequest(getBucket(), operation.getKey());

                    // The listener and updateOnSuccess branch on getTransferType(), so the
                    // direction must be set before the request runs.
                    operation.type = TransferType.DOWNLOAD;

                    // The SDK calls this listener on its own thread while the request is in
                    // progress. Each event first adds its byte delta and publishes progress. If
                    // the task was stopped, checkForCancellationAndSendStatus throws, so the
                    // category handling for that event is skipped. The exception is swallowed at
                    // the end of this listener, so a stop is not raised from here.
                    getRequest.setGeneralProgressListener(new ProgressListener() {

                        @Override
                        public void progressChanged(ProgressEvent p)
                        {
                            try
                            {
                                // The events carry deltas, not totals. For example, events of
                                // 4096, 4096 and 1024 bytes produce transferedBytes values of
                                // 4096, 8192 and 9216 in turn.
                                mTransferedSize += p.getBytesTransferred();
                                operation.transferedBytes = mTransferedSize;

                                // The progress callback is sent for every event, including the
                                // started, completed and failed events handled below.
                                checkForCancellationAndSendStatus(getState(), operation);

                                // Success is handled only here. updateOnSuccess does the
                                // per-category database and listener work for a finished download.
                                if (p.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE)
                                {
                                    updateOnSuccess(operation);
                                }
                                else if (p.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE)
                                {
                                    // do nothing
                                }
                                else if (p.getEventCode() == ProgressEvent.STARTED_EVENT_CODE)
                                {
                                    // queue item state: 2 = ongoing
                                    if (operation.category == ZKFileTransferManager.Category.ContactImage
                                            || operation.category == ZKFileTransferManager.Category.ContactImageThumbnail) {
                                        // Contact image queue rows are keyed by uniqueId alone,
                                        // using the download queue type.
                                        ContactImageQueueDAO.getInstance().updateQueueItemState(operation.uniqueId,
                                                ContactImageQueueDAO.TYPE_DOWNLOAD,
                                                ContactImageQueueDAO.STATE_STARTED);
                                        ProfileSyncListener.getInstance().onTransferStarted(operation);
                                    }
                                    else if (operation.category == ZKFileTransferManager.Category.GroupChatAvatar
                                            || operation.category == ZKFileTransferManager.Category.GroupChatThumbnail) {
                                        // Group avatar queue rows are keyed by uniqueId
                                        // concatenated with the URL held in fileName. This is the
                                        // same string downloadFile uses as the mTaskMap key. The
                                        // literal 3 used as the type is the same value
                                        // updateOnSuccess passes when it deletes the row.
                                        ContactImageQueueDAO.getInstance().updateQueueItemState(
                                                operation.uniqueId + operation.fileName,
                                                3,
                                                ContactImageQueueDAO.STATE_STARTED);
                                        AvatarSyncListener.getInstance().onTransferStarted(operation);
                                    }
                                    else {
                                        AttachmentSyncListener.getInstance().onTransferStarted(operation);
                                    }
                                }
                                else if (p.getEventCode() == ProgressEvent.FAILED_EVENT_CODE)
                                {
                                    // A single UNKNOWN exception is built for every category. Its
                                    // message is the enum constant's name.
                                    ZKFileTransferException e = new ZKFileTransferException(FileTransferErrorType.UNKNOWN.toString(), FileTransferErrorType.UNKNOWN);
                                    if (operation.category == Category.Attachment)
                                    {
                                        // For attachments, fileName holds the message ID, so it is
                                        // used directly as the row key. The row is marked as not
                                        // downloaded and its state is set to Failed.
                                        messageDao.updateDownloadState(operation.fileName, false);
                                        messageDao.updateMessage(operation.fileName,
                                                ZKMessage.MessageState.Failed.ordinal());


                                        AttachmentSyncListener.getInstance().onTransferFailed(operation, e);
                                    }
                                    else if (operation.category == Category.ProfileImage)
                                    {
                                        // Profile images are reported through sendFailureStatus
                                        // with a null exception, so ProfileSyncListener receives
                                        // null for this case.
                                        sendFailureStatus(operation, null);
                                    }
                                    else if (operation.category == ZKFileTransferManager.Category.VoiceMail) {
                                        // A voicemail operation carries the attachment name, so
                                        // the owning message ID is looked up before the row is
                                        // updated.
                                        String msgId = messageDao.getMsgIdUsingAttachmentName(operation.fileName);
                                        messageDao.updateDownloadState(msgId, false);
                                        messageDao.updateMessage(msgId,
                                                ZKMessage.MessageState.Failed.ordinal());
                                    }
                                    else if (operation.category == ZKFileTransferManager.Category.ContactImage
                                            || operation.category == ZKFileTransferManager.Category.ContactImageThumbnail) {
                                        // queue item state: 3 = failed
                                        ContactImageQueueDAO.getInstance().updateQueueItemState(operation.uniqueId,
                                                ContactImageQueueDAO.TYPE_DOWNLOAD,
                                                ContactImageQueueDAO.STATE_FAILED);
                                        // Dropping the composite key lets the same contact image
                                        // be requested again. The finally block in execute also
                                        // removes it.
                                        mTaskMap.remove(operation.uniqueId + operation.fileName);
                                    }
                                    else if (operation.category == ZKFileTransferManager.Category.GroupChatAvatar
                                            || operation.category == ZKFileTransferManager.Category.GroupChatThumbnail) {
                                        // Uses the same composite key and type literal as the
                                        // started branch above, so this marks the same queue row
                                        // as failed.
                                        ContactImageQueueDAO.getInstance().updateQueueItemState(
                                                operation.uniqueId + operation.fileName,
                                                3,
                                                ContactImageQueueDAO.STATE_FAILED);
                                        AvatarSyncListener.getInstance().onTransferFailed(operation, e);
                                        mTaskMap.remove(operation.uniqueId + operation.fileName);
                                    }
                                    else
                                    {
                                        messageDao.updateDownloadState(operation.fileName, false);
                                        messageDao.updateMessage(operation.fileName,
                                                ZKMessage.MessageState.Failed.ordinal());
                                        AttachmentSyncListener.getInstance().onTransferFailed(operation, e);
                                    }
                                }
                                else
                                {
                                    // Any other event code, such as a plain byte-transfer event,
                                    // only forwards progress by category. These events therefore
                                    // reach a listener twice: once from the cancellation check
                                    // above and once here.
                                    if ((operation.category == ZKFileTransferManager.Category.ProfileImage)
                                            || (operation.category == Category.ProfileImageThumbnail))
                                    {
                                        ProfileSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                    else if (operation.category == ZKFileTransferManager.Category.GroupChatAvatar
                                            || operation.category == Category.GroupChatThumbnail) {
                                        AvatarSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                    else
                                    {
                                        AttachmentSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                }
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    });

                    // The counter is reset before getObject, which is when the listener starts
                    // firing.
                    mTransferedSize = 0;
                    // getObject returns the metadata and an open content stream. The body is read
                    // by the copy loop below.
                    S3Object object = mAmazonS3Client.getObject(getRequest);
                    ObjectMetadata metadata = object.getObjectMetadata();

                    // Setting STARTED and publishing progress here also acts as a cancellation
                    // check. If the task was stopped during the request, this throws, and the
                    // outer catch reports USER_CANCELED.
                    operation.state = TransferState.STARTED;
                    checkForCancellationAndSendStatus(getState(), operation);

                    // The Content-Length from the metadata becomes the total size that listeners
                    // compare transferedBytes against.
                    long size = metadata.getContentLength();
                    operation.fileSizeInBytes = size;
                    InputStream inputStream = object.getObjectContent();

                    if (operation.isNeedEncryption() &&
                            (operation.category != ZKFileTransferManager.Category.Attachment)) {
                        inputStream = decrypt(inputStream, operation.fileName);
                    }

                    // downloadedFilePath is used as a directory prefix for four categories, and a
                    // file name is appended. For example, an Attachment with fileName "m1" and
                    // extension ".jpg" is written to the prefix plus "m1.jpg". When the extension
                    // is empty, the name is completed from the attachment type instead. For any
                    // other category, downloadedFilePath is used unchanged as the full path.
                    String path = operation.downloadedFilePath;

                    if (operation.category == ZKFileTransferManager.Category.Attachment) {
                        if (TextUtils.isEmpty(operation.extension)) {
                            path += operation.fileName +
                                    ZKFileUtil.getFileExtension(operation.getAttachmentType());
                        }
                        else {
                            path += operation.fileName + operation.extension;
                        }
                    }
                    else if (operation.category == Category.ProfileImage) {
                        // Only the text after the last '/' is kept. When there is no '/',
                        // lastIndexOf returns -1 and the whole name is used.
                        String fileName = operation.fileName.substring(operation.fileName.lastIndexOf
                                ("/") + 1);
                        path += fileName +
                                ZKFileUtil.getFileExtension(AttachmentType.IMAGE);
                    }
                    else if (operation.category == ZKFileTransferManager.Category.ProfileVoiceMail) {
                        path += operation.fileName;
                    }
                    else if (operation.category == ZKFileTransferManager.Category.VoiceMail) {
                        path += operation.fileName;
                    }
                    File file = new File(path);

                    FileOutputStream fos = null;
                    try
                    {
                        // createNewFile returns false if the file already exists. That result is
                        // ignored, and FileOutputStream truncates the existing file anyway.
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        // Copies the body in 4096-byte chunks until read returns -1 at the end of
                        // the stream, writing only the nread bytes of each chunk.
                        byte[] buf = new byte[4096];
                        int nread = 0;

                        while ((nread = inputStream.read(buf)) != -1)
                        {
                            fos.write(buf, 0, nread);
                        }
                        fos.flush();
                    }
                    finally
                    {
                        // Both streams are closed even when the copy fails, and close errors are
                        // ignored. This releases the HTTP connection and the file handle without
                        // hiding the original exception.
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e1)
                        {
                        }
                        if (fos != null)
                        {
                            try
                            {
                                fos.close();
                            }
                            catch (IOException e1)
                            {
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // user cancelled the transfer
                    e.printStackTrace();
                    // Raised by checkForCancellationAndSendStatus once the task has been stopped.
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.USER_CANCELED);
                    sendFailureStatus(operation, e1);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any other exception, including an IOException from the copy loop or an SDK
                    // runtime exception, is reported as UNKNOWN.
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.UNKNOWN);
                    sendFailureStatus(operation, e1);
                } finally {
                    // For contact images, the entry is removed under the same uniqueId-plus-URL
                    // key that downloadFile registered, so the image can be requested again.
                    if (operation.category == ZKFileTransferManager.Category.ContactImage ||
                            operation.category == ZKFileTransferManager.Category.ContactImageThumbnail){
                        if (!TextUtils.isEmpty(operation.uniqueId)) {
                            mTaskMap.remove(operation.uniqueId + operation.fileName);
                        }
                    }
                    // Removes the entry registered under the plain key. downloadAttachmentFile and
                    // downloadFile use that key for non-image categories, and those callers rely
                    // on this removal to allow a retry.
                    mTaskMap.remove(operation.fileName);
                }
            }
        }
    }

    
    /**
     * Background job that reads a local content Uri and stores it as one S3 object. Like the
     * downloader, it reports success only through its progress listener. For attachments and
     * voicemails, updateOnSuccess removes the mTaskMap entry; this task does not remove it itself.
     */
    private class S3UploaderTask extends ObservableTask
    {
        private ZKFileTransferOperationImpl operation;
        /**
         * Running byte total for this upload. It is reset just before the request is built and is
         * updated only by the listener.
         */
        private long mTransferedSize;

        public S3UploaderTask(ZKFileTransferOperationImpl operation)
        {
            this.operation = operation;
        }

        @Override
        protected void execute()
        {
            // only a task that is still running starts the transfer
            if (getState() == 1)
            {
                // Declared outside the try block so the finally block can close it on every path.
                InputStream inputStream = null;
                try
                {
                    ContentResolver resolver = ZalteriaSDK.getContext().getContentResolver();
                    // The size is held as an int. It becomes the Content-Length unless the
                    // encryption branch below replaces it.
                    int size = ImageUtil.fileSize(operation.filePath);

                    // The MIME type is derived from the Uri path and sent as the object's
                    // Content-Type.
                    String mimeType = ImageUtil.getMimeType(operation.filePath.getPath());

                    // Marks the transfer started and checks for cancellation before any stream is
                    // opened. A task stopped while queued ends here with USER_CANCELED.
                    operation.state = TransferState.STARTED;
                    checkForCancellationAndSendStatus(getState(), operation);

                    // ContentResolver throws FileNotFoundException for a Uri it cannot open. The
                    // first catch below maps that to FILE_NOT_VALID.
                    inputStream = resolver.openInputStream(operation.filePath);

                    operation.type = TransferType.UPLOAD;

                    // A second check right after opening the stream, so a stop issued during the
                    // open ends the task before any network traffic.
                    checkForCancellationAndSendStatus(getState(), operation);

                    ObjectMetadata metadata = new ObjectMetadata();

                    metadata.setContentType(mimeType);

                    PutObjectRequest putRequest = null;
                    CipherInputStream cipherInputStream = null;

                    if (operation.isNeedEncryption() &&
                            (operation.category != ZKFileTransferManager.Category.Attachment)) {
                        // encrypt returns a two-element array: the wrapping CipherInputStream and
                        // the padded output size.
                        Object[] results = encrypt(inputStream, size, operation.fileName);

                        cipherInputStream = (CipherInputStream)results[0];
                        size = (Integer)results[1];
                    }
                    // S3 needs the declared length to match the bytes the body stream yields, so
                    // this must be the final size.
                    metadata.setContentLength(size);

                    operation.fileSizeInBytes = size;

                    // A last cancellation check before the request is built.
                    checkForCancellationAndSendStatus(getState(), operation);
            
                    mTransferedSize = 0;

                    // The request body is the cipher stream when the encryption branch above
                    // produced one, and otherwise the raw resolver stream.
                    if (operation.isNeedEncryption() &&
                            (operation.category != ZKFileTransferManager.Category.Attachment)) {
                        putRequest = new PutObjectRequest(getBucket(), operation.getKey(),
                                cipherInputStream, metadata);
                    }
                    else {
                        putRequest = new PutObjectRequest(getBucket(), operation.getKey(),
                                inputStream, metadata);
                    }

                    // Follows the same pattern as the download listener: add the delta, run the
                    // cancellation check, then act on the event code. Unlike the download
                    // listener, upload failures for every category go through sendFailureStatus.
                    putRequest.setGeneralProgressListener(new ProgressListener()
                    {
                        @Override
                        public void progressChanged(ProgressEvent p)
                        {
                            try
                            {
                                // As with downloads, the events carry byte deltas. Summing them
                                // gives the running total that listeners read.
                                mTransferedSize += p.getBytesTransferred();
                                operation.transferedBytes = mTransferedSize;

                                checkForCancellationAndSendStatus(getState(), operation);

                                if (p.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE)
                                {
                                    updateOnSuccess(operation);
                                }
                                else if (p.getEventCode() == ProgressEvent.CANCELED_EVENT_CODE)
                                {
                                    // do nothing
                                }
                                else if (p.getEventCode() == ProgressEvent.STARTED_EVENT_CODE)
                                {
                                    // queue item state: 2 = ongoing
                                    if (operation.category == Category.ProfileImage ||
                                            operation.category == Category.ProfileImageThumbnail)
                                    {
                                        // Profile uploads mark their queue row as started under
                                        // the upload type, keyed by uniqueId.
                                        ProfileSyncListener.getInstance().onTransferStarted(operation);

                                        ContactImageQueueDAO.getInstance().
                                                updateQueueItemState (operation.uniqueId,
                                                        ContactImageQueueDAO.TYPE_UPLOAD,
                                                ContactImageQueueDAO.STATE_STARTED);
                                    }
                                    else if (operation.category == Category.GroupChatAvatar ||
                                            operation.category == Category.GroupChatThumbnail) {
                                        // Group avatar uploads use GROUP_CHAT_AVATAR_UPLOAD, keyed
                                        // by uniqueId alone. updateOnSuccess deletes that same row
                                        // after the thumbnail upload finishes.
                                        ContactImageQueueDAO.getInstance().
                                                updateQueueItemState(operation.uniqueId,
                                                        ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD,
                                                        ContactImageQueueDAO.STATE_STARTED);
                                        AvatarSyncListener.getInstance().onTransferStarted(operation);
                                    }
                                    else
                                    {
                                        AttachmentSyncListener.getInstance().onTransferStarted(operation);
                                    }
                                }
                                else if (p.getEventCode() == ProgressEvent.FAILED_EVENT_CODE)
                                {
                                    ZKFileTransferException e = new ZKFileTransferException(FileTransferErrorType.UNKNOWN.toString(), FileTransferErrorType.UNKNOWN);
                                    // The listener passes an UNKNOWN-typed exception, so failure
                                    // listeners always receive an exception for upload failures.
                                    sendFailureStatus(operation, e);
                                }
                                else
                                {
                                    // Other events only forward progress by category, in addition
                                    // to the callback already sent by the cancellation check.
                                    if ((operation.category == Category.ProfileImage)
                                            || (operation.category == Category.ProfileImageThumbnail))
                                    {
                                        ProfileSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                    else if (operation.category == Category.GroupChatAvatar
                                            || operation.category == Category.GroupChatThumbnail) {
                                        AvatarSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                    else
                                    {
                                        AttachmentSyncListener.getInstance().onProgressChanged(operation);
                                    }
                                }
                            }
                            catch (InterruptedException e) {
                                // A stop detected inside the listener is printed and swallowed
                                // here, not propagated to putObject.
                                e.printStackTrace();
                            }
                        }
                    });
                    // putObject blocks until the upload ends. Success is seen through the
                    // listener's completed event, and failures surface as the exceptions caught
                    // below.
                    mAmazonS3Client.putObject(putRequest);
                }
                catch (FileNotFoundException e)
                {
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.FILE_NOT_VALID);
                    sendFailureStatus(operation, e1);
                }
                catch (IOException e)
                {
                    // Other I/O failures while reading or sending are reported as network
                    // problems.
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.NETWORK_PROBLEM);
                    sendFailureStatus(operation, e1);
                }
                catch (InterruptedException e)
                {
                    // user cancelled the transfer
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.USER_CANCELED);
                    sendFailureStatus(operation, e1);
                }

                catch (Exception e)
                {
                    // The catch-all also covers SDK runtime exceptions and a failed encryption
                    // setup, all reported as UNKNOWN.
                    ZKFileTransferException e1 = new ZKFileTransferException(e.getMessage(),
                            FileTransferErrorType.UNKNOWN);
                    sendFailureStatus(operation, e1);
                }
                finally
                {
                    // Only the resolver stream opened in this method is closed here. Closing it is
                    // skipped when the Uri could not be opened.
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException e1)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Callers pass the task's current getState(). A value of 3 raises InterruptedException, which
     * execute converts into a USER_CANCELED failure. Otherwise one progress callback is sent:
     * ProfileImage and its thumbnail go to ProfileSyncListener, GroupChatAvatar and its thumbnail
     * go to AvatarSyncListener, and every other category, including contact images and voicemail,
     * goes to AttachmentSyncListener.
     */
    private void checkForCancellationAndSendStatus(int state, ZKFileTransferOperationImpl operation) throws InterruptedException
    {
        // state 3: the task has been stopped
        if (state == 3)
        {
            throw new InterruptedException();
        }
        else
        {
            if ((operation.category == Category.ProfileImage) ||
                    (operation.category == Category.ProfileImageThumbnail))
            {
                ProfileSyncListener.getInstance().onProgressChanged(operation);
            }
            else if (operation.category == Category.GroupChatAvatar ||
                    operation.category == Category.GroupChatThumbnail) {
                AvatarSyncListener.getInstance().onProgressChanged(operation);
            }
            else
            {
                AttachmentSyncListener.getInstance().onProgressChanged(operation);
            }
        }
    }

    /**
     * Mutable record for one transfer. The public manager methods and the tasks write its fields
     * directly, and listeners read it through the FileTransfer interface. The same object travels
     * from the entry method through the task, the listener, updateOnSuccess and sendFailureStatus.
     */
    private class ZKFileTransferOperationImpl implements FileTransfer
    {
        /**
         * Holds the message ID for attachments, the URL for profile, contact and group downloads,
         * and the possibly prefixed remote name for profile uploads. It is also used to build the
         * S3 key.
         */
        private String fileName;
        /**
         * The local source for uploads. It is also the key used to look up the pending thumbnail
         * in mProfileImageThumbnailMap.
         */
        private Uri filePath;
        /**
         * A directory prefix for the categories that append a name in the downloader, and a
         * complete target path for the rest.
         */
        private String downloadedFilePath;
        /**
         * Cumulative bytes reported by progress events. fileSizeInBytes below is the expected
         * total.
         */
        private long transferedBytes;
        private long fileSizeInBytes;
        private FileTransfer.TransferState state;
        private FileTransfer.TransferType type;
        private Category category;
        private AttachmentType attachmentType;
        private String extension;
        /**
         * Set only by downloadAttachmentFile and uploadAttachmentFile. It is read through
         * isNeedEncryption and directly in updateOnSuccess.
         */
        private boolean needEnc = false;
        /**
         * -1 means the database ID has not been resolved yet. See getMsgId.
         */
        private long msgPKId = -1;
        /**
         * User, contact or group identifier for image and avatar transfers. It stays null for
         * attachment transfers.
         */
        private String uniqueId = null;

        @Override
        public long getTransferedBytes()
        {
            return transferedBytes;
        }

        @Override
        public TransferState getState()
        {
            return state;
        }

        @Override
        public String getUrl()
        {
            // Returns fileName, so for image downloads this is the remote URL, and for attachments
            // it is the message ID.
            return fileName;
        }

        @Override
        public TransferType getTransferType()
        {
            return type;
        }

        @Override
        public long getFileSizeInBytes()
        {
            return fileSizeInBytes;
        }

        @Override
        public long getMsgId()
        {
            // Resolves lazily and caches the result. A lookup that returns a negative value leaves
            // msgPKId negative, so the lookup is repeated on the next call.
            if (msgPKId < 0){
                String payload = getMessageID();
                msgPKId = IMMessageDAO.getInstance().getPKIdUsingMsgId(BaseMediaHandler.replaceUrlFromMessageId(category, payload));
            }
            return msgPKId;
        }

        @Override
        public String getUniqueId() {
            return uniqueId;
        }

        String getMessageID()
        {
            return this.fileName;
        }

        @Override
        public String getDownloadedFilePath()
        {
            return downloadedFilePath;
        }
        
        public Category getCategory()
        {
            return this.category;
        }

        public AttachmentType getAttachmentType()
        {
            return this.attachmentType;
        }

        public void setCategory(Category category) {
            this.category = category;
        }
        
        boolean isNeedEncryption() {
            // True only when the category is Attachment and needEnc was set.
            return ((this.category == Category.Attachment) && this.needEnc);
        }

        private String getKey()
        {
            // Attachments are stored under the MD5 of the message ID, so uploads and downloads of
            // the same message use the same key. Other categories use the name unchanged.
            if (isNeedEncryption() || (this.category == Category.Attachment)) {
                return SimpleCrypto.md5(getMessageID());
            }
            else {
                return getMessageID();
            }
        }
    }

    /**
     * AES in CBC mode with PKCS7 padding. The same transformation is used for encrypt and decrypt,
     * so both sides produce matching streams.
     */
    public static final String ENCRYPT_ALGO = "AES/CBC/PKCS7Padding";
    public static final String ENCRYPT_KEY_NAME = "AES";

    private static String mCustomizedBucket;

    /**
     * Active tasks keyed by message ID or name, or by uniqueId plus URL for image downloads. It is
     * used to reject duplicate downloads and to find tasks for cancelTransfer. The synchronized
     * wrapper makes each call atomic, but a containsKey check followed by a put is still two
     * separate calls.
     */
    private Map<String, ObservableTask> mTaskMap;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile ZKAmazonS3Manager instance;

    /**
     * Built once in the constructor and shared by every task running in the pool.
     */
    private AmazonS3Client mAmazonS3Client;

    // Global iv
    public static final byte[] IV = { -114, 18, 57, -100, 7, 114, 111, 90, -114, 18, 57, -100, 7,
            114, 111, 90 };

    private ZKAmazonS3Manager()
    {
        super();

        ClientConfiguration config = new ClientConfiguration();

        // The client retries a failed request up to 3 times. The connection and socket timeouts
        // are 50000 ms each, so a stalled read gives up after 50 seconds.
        config.setMaxErrorRetry(3);
        config.setConnectionTimeout(50000);
        config.setSocketTimeout(50000);

        // Credentials are read only when the singleton is created, so later config changes do not
        // reach the existing client.
        String accessKey = ZKConfigHelper.getInstance().getS3AccessKey();
        String secret = ZKConfigHelper.getInstance().getS3SecretKey();

        BasicAWSCredentials credential = new BasicAWSCredentials(accessKey, secret);

        mAmazonS3Client = new AmazonS3Client(credential, config);
        // Pool threads remove entries while caller threads add them, which is why the map is
        // wrapped in a synchronized view.
        mTaskMap = Collections.synchronizedMap(new HashMap<String, ObservableTask>());
    }

    public static ZKAmazonS3Manager getInstance()
    {
        // The first check avoids locking once the instance exists. The second check inside the
        // lock stops two threads from each building a client.
        if (instance == null)
        {
            synchronized (ZKAmazonS3Manager.class)
            {
                if (instance == null)
                {
                    instance = new ZKAmazonS3Manager();
                }
            }
        }

        return instance;
    }

    public void cancelTransfer(String mesgId)
    {
        // The key must have the same form used at registration: the message ID, or uniqueId plus
        // URL for image downloads. An unknown key is ignored. Stopping is not immediate: the task
        // ends at its next cancellation check, once its state reads 3.
        ObservableTask task = mTaskMap.get(mesgId);
        if (task != null)
        {
            task.stop();
        }
    }

    public void downloadAttachmentFile(String key, String targetFilePath,
                                       String extension, AttachmentType attachmentType, boolean needEnc)
    {
        // Without external storage permission the call returns silently, and no task or listener
        // callback is produced.
        if (!PermissionHelper
                .hasExternalFileAccessPermission(ZalteriaSDK.getContext())) {
            return;
        }
        ZKFileTransferOperationImpl operation = new ZKFileTransferOperationImpl();
        // A download already registered under this key is not started twice. The entry is removed
        // in the downloader's finally block.
        if (mTaskMap.containsKey(key)) {
            return;
        }
        // For attachments, the S3 key and every message DAO update derive from this message ID.
        operation.fileName = key;
        if (!mTaskMap.containsKey(key)) {
            operation.downloadedFilePath = targetFilePath;
            operation.attachmentType = attachmentType;
            operation.type = TransferType.DOWNLOAD;
            operation.category = Category.Attachment;
            operation.needEnc = needEnc;
            operation.extension = extension;

            S3DownloaderTask task = new S3DownloaderTask(operation);
            // The entry is put before execute. If the order were reversed, a fast task could run
            // its finally-block removal first and leave a stale entry that would block every later
            // download of this key.
            mTaskMap.put(key, task);
            ZalteriaS3ThreadPool.getInstance().execute(task);
        }
    }

    public void downloadFile(String key, String targetFilePath, String url,
                             AttachmentType attachmentType, Category category)
    {
        if (!PermissionHelper
                .hasExternalFileAccessPermission(ZalteriaSDK.getContext())) {
            return;
        }
        ZKFileTransferOperationImpl operation = new ZKFileTransferOperationImpl();
        // s is the mTaskMap key. It stays the plain key for message-based categories and becomes
        // key plus URL for profile, contact and group images.
        String s = key;
        if ((category != ZKFileTransferManager.Category.ProfileImage) &&
                (category != ZKFileTransferManager.Category.ContactImage) &&
                (category != ZKFileTransferManager.Category.ContactImageThumbnail) &&
                (category != Category.GroupChatAvatar) &&
                (category != Category.GroupChatThumbnail)) {
            if (mTaskMap.containsKey(key)) {
                return;
            }
            operation.fileName = key;
        }
        else {
            // Example: key "g1" with url "a/b.jpg" is registered as "g1a/b.jpg". This matches the
            // uniqueId + fileName string that the removal and queue-update code builds from the
            // operation.
            s = key + url;
            if (mTaskMap.containsKey(s)) {
                return;
            }
            // For image categories the URL becomes fileName, and so becomes the S3 key, while the
            // caller's key is kept as uniqueId.
            operation.fileName = url;
            operation.uniqueId = key;
        }
        if (!mTaskMap.containsKey(s)) {
            operation.downloadedFilePath = targetFilePath;
            operation.attachmentType = attachmentType;
            operation.type = TransferType.DOWNLOAD;
            operation.category = category;
            S3DownloaderTask task = new S3DownloaderTask(operation);
            // Registered before submission for the same ordering reason as in
            // downloadAttachmentFile.
            mTaskMap.put(s, task);
            ZalteriaS3ThreadPool.getInstance().execute(task);
        }
    }

    public boolean isOnProgress(String key)
    {
        // Callers must pass the key in the same form used at registration, or the answer is false.
        return mTaskMap.containsKey(key);
    }

    public void pauseAllTransfers()
    {
    }

    public void pauseTransfer(String mesgId)
    {
    }

    public void resumeAllTransfers()
    {
    }

    public void resumeTransfer(String mesgId)
    {
    }

    public void setFileTransferListener(String mesgId, FileTransferListener listener)
    {
    }

    @Override
    public void uploadAttachmentFile(Uri filePath,
                                     String fileName,
                                     boolean needEncryption)
    {
        // This path has no permission check and no duplicate check.
        ZKFileTransferOperationImpl operation = new ZKFileTransferOperationImpl();

        operation.fileName = fileName;
        operation.filePath = filePath;
        operation.type = TransferType.UPLOAD;
        operation.category = Category.Attachment;
        operation.needEnc = needEncryption;

        S3UploaderTask task = new S3UploaderTask(operation);
        // A second upload under the same fileName replaces the map entry, so cancelTransfer then
        // reaches only the newer task.
        mTaskMap.put(fileName, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    public void uploadFile(Uri filePath, String fileName, Category category)
    {
        // needEnc keeps its default of false, so the S3 key depends only on the category.
        ZKFileTransferOperationImpl operation = new ZKFileTransferOperationImpl();

        operation.fileName = fileName;
        operation.filePath = filePath;
        operation.type = TransferType.UPLOAD;
        operation.category = category;

        S3UploaderTask task = new S3UploaderTask(operation);
        mTaskMap.put(fileName, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    /**
     * Maps a main image Uri to the thumbnail Uri waiting to be uploaded after it. updateOnSuccess
     * reads it when the main upload completes.
     */
    private HashMap<Uri, Uri> mProfileImageThumbnailMap = new HashMap<Uri, Uri>();
    public void uploadGroupChatAvatar(Uri profileFile, Uri thumbnailFilePath,
                                 String profileFileName, String uniqueId)
    {
        // The thumbnail is recorded before the main upload starts, so it is already present when
        // the completed event arrives.
        mProfileImageThumbnailMap.put(profileFile, thumbnailFilePath);

        // Call the upload
        uploadProfile(profileFile, profileFileName, ZKFileTransferManager.Category
                .GroupChatAvatar, uniqueId);
    }

    public void uploadProfile(Uri profileFile, Uri thumbnailFilePath,
            String profileFileName, String uniqueId)
    {
        // Same chaining as uploadGroupChatAvatar, but the main upload runs as ProfileImage and is
        // followed by a ProfileImageThumbnail upload.
        mProfileImageThumbnailMap.put(profileFile, thumbnailFilePath);

        // Call the upload
        uploadProfile(profileFile, profileFileName, Category.ProfileImage,
        uniqueId);
    }

    public void uploadProfile(Uri filePath, String fileName, Category category,
                              String uniqueId)
    {
        ZKFileTransferOperationImpl operation = new ZKFileTransferOperationImpl();

        // A non-empty category prefix is prepended to the name, and the prefixed name becomes both
        // the S3 key and the mTaskMap key. updateOnSuccess later keeps only the text after the
        // last '/', so the chained thumbnail upload starts from the bare name and receives its own
        // prefix here.
        String prefix = BaseMediaHandler.getUploadMediaPrefix(category);
        if (!TextUtils.isEmpty(prefix)) {
            fileName = prefix + fileName;
        }
        operation.uniqueId = uniqueId;
        operation.fileName = fileName;
        operation.filePath = filePath;
        operation.type = TransferType.UPLOAD;
        operation.category = category;

        S3UploaderTask task = new S3UploaderTask(operation);
        mTaskMap.put(fileName, task);
        ZalteriaS3ThreadPool.getInstance().execute(task);
    }

    public void cancelAllTransfers() {
    }

    private String getId(String key)
    {
        // Returns null for an empty key.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // The result is the text before "_" only when the key splits into exactly two parts. For
        // example, "abc_def" gives "abc", while "a_b_c" and "abc" give null.
        String[] array = key.split("_");
        if ((array == null) ||
                (array.length != 2)) {
            return null;
        }
        return array[0];
    }

    // this is called when the transfer is completed successfully
    private void updateOnSuccess(ZKFileTransferOperationImpl operation)
    {
        // Runs on the SDK's listener thread when a completed event arrives. It branches first on
        // category and then on direction. Categories not named here get no completion handling.
        if ((operation.category == Category.Attachment) || (operation.category ==
                Category.VoiceMail)) {
            IMMessageDAO messageDao = IMMessageDAO.getInstance();

            // For attachments the name is the message ID. A voicemail carries an attachment name,
            // so its message ID is looked up first.
            String id = operation.fileName;
            if (operation.category == ZKFileTransferManager.Category.VoiceMail) {
                id = messageDao.getMsgIdUsingAttachmentName(id);
            }
            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                // Update the download state
                messageDao.updateDownloadState(id, true);
                // Example: id "m1" with an image attachment type produces "m1" followed by that
                // type's extension.
                String fileName = id + ZKFileUtil
                        .getFileExtension(operation
                                .getAttachmentType());
                if (!operation.needEnc) {
                    AttachmentMediaHandler.getInstance().encryptFromTemp(id, fileName,
                            operation.attachmentType);
                }
                messageDao.updateMessage(id,
                        ZKMessage.MessageState.Delivered.ordinal());

                AttachmentSyncListener.getInstance().onTransferCompleted(
                        operation);
            }
            else {
                // The upload branch marks the transfer completed and frees its map key. It then
                // sets the message to Sending and records the upload flag. A status row is
                // inserted with empty fields and the current time in milliseconds as text. Finally
                // the message is sent, so the upload is recorded before the send begins.
                operation.state = TransferState.COMPLETED;
                mTaskMap.remove(id);

                ZKMessageImpl msg = messageDao.getMessageById(id);

                messageDao.updateMessage(id,
                        MessageState.Sending.ordinal());
                messageDao.updateUploadstate(msg.getId(), true);
                IMMessageStatusDAO.getInstance().insertMessageStatus(id, "",
                        "", MessageState.Sending.ordinal(),
                        "" + System.currentTimeMillis());


                ZKIMManagerImpl.getInstance().sendMessage(msg, id,
                        false);

                AttachmentSyncListener.getInstance().onTransferCompleted(
                        operation);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.ProfileImage) {
            // Without a uniqueId there is no profile to update, so the method returns without
            // notifying any listener.
            String userId = operation.uniqueId;

            if (TextUtils.isEmpty(userId)) {
                return;
            }

            // Strips any remote prefix. For example, "x/u1.jpg" becomes "u1.jpg".
            String fileName = operation.fileName.substring(operation.fileName.lastIndexOf("/") + 1);

            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                String uploadStringPath = fileName +
                        ZKFileUtil
                                .getFileExtension(AttachmentType
                                        .IMAGE);
                // The downloaded file is passed to the profile handler by its name plus the image
                // extension. The returned path is stored in the profile row.
                String filePath = ProfileImageHandler.getInstance().encryptFromTemp(uploadStringPath,
                        operation.category);

                // update profile dao
                ProfileDAO.getInstance().updateProfileImageUsingProfileId(userId, filePath,
                        1);

                ProfileSyncListener.getInstance().onTransferCompleted(operation);
            }
            else {
                // A finished main upload starts the thumbnail upload with the same bare name and
                // uniqueId. When no thumbnail was recorded for this Uri, the chain stops here
                // without a completion callback.
                Uri temp = mProfileImageThumbnailMap.get(operation.filePath);
                if (temp == null) {
                    return;
                }
                uploadProfile(temp, fileName, ZKFileTransferManager.Category
                        .ProfileImageThumbnail, operation.uniqueId);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.ProfileImageThumbnail) {
            String userId = operation.uniqueId;

            if (TextUtils.isEmpty(userId)) {
                return;
            }

            String fileName = operation.fileName.substring(operation.fileName.lastIndexOf("/") + 1);

            // The thumbnail upload is the last step of a profile change. It stores the avatar path
            // built from the original-avatar directory plus the bare name, along with the remote
            // name, and then deletes the upload queue row that the uploader marked as started.
            if (operation.getTransferType() == TransferType.UPLOAD) {
                String avatarPathName = BaseMediaHandler.getOriginalAvatarPath() + fileName;

                ZKProfileManagerImpl.getInstance().updateProfileImage(userId,
                        avatarPathName, operation.fileName);
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(operation.uniqueId,
                        ContactImageQueueDAO.TYPE_UPLOAD);
            }
            else {
                String uploadStringPath = fileName +
                        ZKFileUtil
                                .getFileExtension(AttachmentType
                                        .IMAGE);
                ProfileImageHandler.getInstance().encryptFromTemp(uploadStringPath,
                        operation.category);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.GroupChatAvatar) {
            // Group avatar handling follows the profile pattern but uses uniqueId as the group ID.
            String groupId = operation.uniqueId;

            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            String fileName = operation.fileName.substring(operation.fileName.lastIndexOf("/") + 1);

            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                String uploadStringPath = fileName +
                        ZKFileUtil
                                .getFileExtension(AttachmentType
                                        .IMAGE);
                // Deletes the queue row under the same uniqueId-plus-URL key and type literal that
                // the downloader used to mark it started.
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.uniqueId + operation.fileName,
                        3);

                GroupAvatarHandler.getInstance().encryptFromTemp(uploadStringPath,
                        operation.category);

                AvatarSyncListener.getInstance().onTransferCompleted(operation);
                String path = operation.downloadedFilePath;
                // false marks this as the full avatar. The thumbnail branch below passes true.
                AvatarSyncListener.getInstance().onAvatarUpdateSuccess(groupId, false, path);
            }
            else {
                Uri temp = mProfileImageThumbnailMap.get(operation.filePath);
                if (temp == null) {
                    return;
                }
                // A finished group avatar upload chains to the GroupChatThumbnail upload, the same
                // way as profile images.
                uploadProfile(temp, fileName, ZKFileTransferManager.Category
                        .GroupChatThumbnail, operation.uniqueId);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            String groupId = operation.uniqueId;

            if (TextUtils.isEmpty(groupId)) {
                return;
            }

            String fileName = operation.fileName.substring(operation.fileName.lastIndexOf("/") + 1);

            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                String uploadStringPath = fileName +
                        ZKFileUtil
                                .getFileExtension(AttachmentType
                                        .IMAGE);

                GroupAvatarHandler.getInstance().encryptFromTemp(uploadStringPath,
                        operation.category);

                ContactImageQueueDAO.getInstance().deleteFromImageQueue(
                        operation.uniqueId + operation.fileName,
                        3);

                AvatarSyncListener.getInstance().onTransferCompleted(operation);
                String path = operation.downloadedFilePath;
                AvatarSyncListener.getInstance().onAvatarUpdateSuccess(groupId, true,
                        path);
            }
            else {
                // update group dao by using the uniqueId
                ZKIMManagerImpl.getInstance().updateGroupAvatarImage(groupId, fileName);
                // The cached bitmap is dropped so the next read picks up the new avatar.
                AvatarImageCache.getInstance().removeBitmapFromCache(groupId);

                // Clears the GROUP_CHAT_AVATAR_UPLOAD row that the uploader marked as started.
                ContactImageQueueDAO.getInstance().deleteFromImageQueue(operation.uniqueId,
                        ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.ProfileVoiceMail) {
            // The user ID is not stored in uniqueId here. It is parsed from the name: "u1_vm_7"
            // splits on "_vm_" into "u1" and "7", giving "u1". A name without exactly one
            // separator, or with an empty first part, is ignored.
            String userId = operation.fileName;
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            String[] arr = userId.split("_vm_");
            if ((arr == null) ||
                    (arr.length != 2)){
                return;
            }
            userId = arr[0];
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            if (operation.getTransferType() == TransferType.DOWNLOAD) {
                String fileName = operation.fileName;
                String filePath = ProfileImageHandler.getInstance().encryptFromTemp(fileName,
                    operation.category);

                // update profile dao
                ProfileDAO.getInstance().updateProfileVoiceMail(userId, filePath);
            }
            else {
                // The uploaded name is saved in the profile under the "vm_path" field.
                ZKProfileManagerImpl.getInstance().updateProfile(userId,
                        "vm_path",
                        operation.fileName);
            }
        }
        else if ((operation.category == ZKFileTransferManager.Category.ContactImage) ||
                (operation.category == ZKFileTransferManager.Category.ContactImageThumbnail)) {
            String userId = operation.uniqueId;

            // Both the URL and the contact ID are needed to name the file and find its rows.
            if (TextUtils.isEmpty(operation.fileName) || TextUtils.isEmpty(userId)) {
                return;
            }

            String fileName = operation.fileName.substring(operation.fileName.lastIndexOf("/") + 1);

            // The local name is the URL's last segment, a ".", and the extension taken from the
            // download path.
            String uploadStringPath = fileName + "." + FileUtils
                    .getFileExtension(operation.downloadedFilePath);
            ProfileImageHandler.getInstance().encryptFromTemp(uploadStringPath,
                    operation.category);

            ZalteriaConnectionDAO.getInstance().updateProfileImage(operation.uniqueId,
                    fileName);
            ContactImageQueueDAO.getInstance().deleteFromImageQueue(operation.uniqueId,
                    ContactImageQueueDAO.TYPE_DOWNLOAD);
            // Frees the composite map key so the contact image can be fetched again.
            mTaskMap.remove(operation.uniqueId + operation.fileName);

            ProfileSyncListener.getInstance().onTransferCompleted(operation);
            // The contact is looked up by "+" followed by uniqueId. A result of -1 means no
            // matching contact, so the avatar callback is skipped.
            String addr = "+" + operation.uniqueId;
            long contactId = ZKAddressBookAccessor.getContactAccessor().
                    getContactIdFromNumber(addr);

            if (contactId == -1) {
                return;
            }

            ContactAvatarSyncListener.getInstance().onAvatarUpdateSuccess(operation.uniqueId,
                    contactId, (operation.category == Category.ContactImageThumbnail),
                    operation.downloadedFilePath);
        }
    }

    private void sendFailureStatus(final ZKFileTransferOperationImpl operation, final ZKFileTransferException e)
    {
        // Mirrors updateOnSuccess by category. Categories not matched here, such as
        // ProfileImageThumbnail and ProfileVoiceMail, get no failure handling.
        if ((operation.category == Category.Attachment) ||
                (operation.category == Category.VoiceMail))
        {
            IMMessageDAO messageDao = IMMessageDAO.getInstance();

            String id = operation.fileName;
            if (operation.category == Category.VoiceMail) {
                id = messageDao.getMsgIdUsingAttachmentName(id);
            }
            // The message is marked Failed before listeners run, so a listener that reads the row
            // sees the failed state.
            messageDao.updateMessage(id, ZKMessage.MessageState.Failed.ordinal());
            operation.state = TransferState.FAILED;
            AttachmentSyncListener.getInstance().onTransferFailed(operation, e);
        }
        else if (operation.category == Category.ProfileImage)
        {
            String contactId = operation.uniqueId;

            // Without a contact ID there is no row to update, and no listener is notified.
            if (TextUtils.isEmpty(contactId)) {
                return;
            }

            ProfileSyncListener.getInstance().onTransferFailed(operation, e);
            // The profile's image sync status is set to -1.
            ProfileDAO.getInstance().updateProfileImageSyncStatus(contactId,
                    -1);
            if ((operation.category == ZKFileTransferManager.Category.ProfileImage) ||
                    (operation.category == Category.ProfileImageThumbnail)) {
                ContactImageQueueDAO.getInstance().updateQueueItemState(operation.uniqueId,
                        ContactImageQueueDAO.TYPE_UPLOAD,
                        ContactImageQueueDAO.STATE_FAILED);
            }
        }
        else if (operation.category == ZKFileTransferManager.Category.ContactImage ||
                operation.category == Category.ContactImageThumbnail) {
            // Only the map key is freed for contact images. No listener is called from this
            // branch.
            operation.state = TransferState.FAILED;
            mTaskMap.remove(operation.uniqueId + operation.fileName);
        }
        else if (operation.category == ZKFileTransferManager.Category.GroupChatAvatar ||
                operation.category == ZKFileTransferManager.Category.GroupChatThumbnail) {
            AvatarSyncListener.getInstance().onTransferFailed(operation, e);
        }
    }

    /**
     * Wraps the stream without reading it, so bytes are decrypted as the copy loop reads them. The
     * key is the name padded or cut to 16 characters by getKey. SecretKeySpec takes bytes 0 to 15
     * of its default-charset encoding, so non-ASCII characters would mean those 16 bytes cover
     * fewer than 16 characters.
     */
    private InputStream decrypt(InputStream inputStream, String key) throws Exception
    {
        IvParameterSpec ivspec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        Key secretKey = new SecretKeySpec(getKey(key, 16)
                .getBytes(), 0, 16, ENCRYPT_KEY_NAME);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
        return cipherInputStream;
    }

    /**
     * Builds the encrypting stream with the same key derivation and IV as decrypt, so an object
     * written here can be read back by decrypt when given the same name.
     */
    private Object[] encrypt(InputStream inputStream, int size, String key) throws Exception {
        IvParameterSpec ivspec = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(ENCRYPT_ALGO);
        Key secretKey = new SecretKeySpec(getKey(key, 16)
                .getBytes(), 0, 16, ENCRYPT_KEY_NAME);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey,
                ivspec);
        CipherInputStream cipherInputStream = new CipherInputStream(inputStream,
                cipher);
        // getOutputSize gives the exact ciphertext length, which is used as the Content-Length.
        // With PKCS7 padding and 16-byte blocks, a 100-byte file becomes 112 bytes, and a 96-byte
        // file also becomes 112 because a full padding block is added.
        int newSize = cipher.getOutputSize(size);
        Object[] array = new Object[2];
        array[0] = cipherInputStream;
        array[1] = newSize;
        return array;
    }

    private String getBucket() {
        // Read on every request, so tasks use whatever bucket the config reports at the moment
        // they build their request.
        return ZKConfigHelper.getInstance().getS3BucketName();
    }

    public static String getKey(String key, int len)
    {
        // Pads with "0" characters, or cuts, to exactly len characters. For example, with len 4:
        // "ab" gives "ab00", an empty or null key gives "0000", and "abcdef" gives "abcd".
        if (TextUtils.isEmpty(key) || (key.length() < len)) {
            StringBuffer keyBuffer = new StringBuffer();
            if (!TextUtils.isEmpty(key)) {
                keyBuffer.append(key);
            }
            while (keyBuffer.length() != len) {
                keyBuffer.append("0");
            }
            return keyBuffer.toString().substring(0, len);
        }
        return key.substring(0, len);
    }
}
