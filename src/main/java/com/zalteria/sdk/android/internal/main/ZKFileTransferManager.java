/*
 * Declares the operations for file transfers keyed by a transaction id: start a download or
 * upload, register a listener under the same id, then cancel, pause or resume one transfer or all
 * of them.
 */
package com.zalteria.sdk.android.internal.main;

import android.net.Uri;

import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.ZKMessage;

public interface ZKFileTransferManager {
    /**
     * Kind of file being moved, passed to the general downloadFile and uploadFile calls; the
     * attachment-specific calls take a replicate flag instead.
     */
    enum Category {
        Attachment,
        ProfileImage,
        ProfileVoiceMail,
        VoiceMail,
        ProfileImageThumbnail,
        ContactImage,
        ContactImageThumbnail,
        GroupChatAvatar,
        GroupChatThumbnail
    }

    void downloadFile(String txnId, String fileName, String destinationPath, ZKMessage.AttachmentType attachmentType, Category category);

    void setFileTransferListener(String txnId, FileTransferListener listener);

    void uploadFile(Uri sourceUri, String txnId, Category category);

    void downloadAttachmentFile(String txnId, String fileName, String destinationPath, ZKMessage.AttachmentType attachmentType, boolean isReplicate);

    void uploadAttachmentFile(Uri sourceUri, String txnId, boolean isReplicate);

    void cancelTransfer(String txnId);

    void pauseTransfer(String txnID);

    void resumeTransfer(String txnID);

    void cancelAllTransfers();

    void pauseAllTransfers();

    void resumeAllTransfers();

}
