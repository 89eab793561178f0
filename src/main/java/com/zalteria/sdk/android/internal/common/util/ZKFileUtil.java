/*
 * Maps attachment types to storage folders and file extensions, and gets every folder from the
 * ZKIMManagerImpl singleton. Three lookups cover the plaintext, encrypted temporary and encrypted
 * permanent folders; each returns null for a type other than IMAGE, CONTACT, AUDIO, VIDEO or FILE.
 * deleteAttachment joins a folder, message id and extension into one file path.
 */
package com.zalteria.sdk.android.internal.common.util;

import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;

import java.io.File;

public class ZKFileUtil {

    private static final String TAG = "ZKFileUtil";

    private static final boolean DBG = false;

    /**
     * FILE attachments map to the universal folder; a null or unmapped type leaves the result
     * null.
     */
    public static String getFilePath(AttachmentType attachType) {

        String fileFolderPath = null;

        if (attachType == AttachmentType.IMAGE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getOriginalImageFolder();
        } else if (attachType == AttachmentType.CONTACT) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getVCardFolder();
        } else if (attachType == AttachmentType.AUDIO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getAudioFolder();
        } else if (attachType == AttachmentType.VIDEO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getVideoFolder();
        } else if (attachType == AttachmentType.FILE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getUniversalFolder();
        }

        return fileFolderPath;
    }

    /**
     * Passes true to the manager's folder getters, selecting the cache-based temporary encrypted
     * folders.
     */
    public static String getEncTempFilePath(AttachmentType attachType) {

        String fileFolderPath = null;

        if (attachType == AttachmentType.IMAGE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncryptedTempImageFolder();
        } else if (attachType == AttachmentType.CONTACT) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncVCardFolder(true);
        } else if (attachType == AttachmentType.AUDIO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncAudioFolder(true);
        } else if (attachType == AttachmentType.VIDEO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncVideoFolder(true);
        } else if (attachType == AttachmentType.FILE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncUniversalFolder(true);
        }

        return fileFolderPath;
    }

    /**
     * Passes false, selecting the permanent encrypted folders under the external root.
     */
    public static String getEncFilePath(AttachmentType attachType) {

        String fileFolderPath = null;

        if (attachType == AttachmentType.IMAGE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncryptedOriginalImageFolder();
        } else if (attachType == AttachmentType.CONTACT) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncVCardFolder(false);
        } else if (attachType == AttachmentType.AUDIO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncAudioFolder(false);
        } else if (attachType == AttachmentType.VIDEO) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncVideoFolder(false);
        } else if (attachType == AttachmentType.FILE) {

            fileFolderPath = ZKIMManagerImpl.getInstance().getEncUniversalFolder(false);
        }

        return fileFolderPath;
    }

    /**
     * AUDIO and VIDEO share ".mp4"; FILE and any unmapped type get an empty extension, so their
     * names carry nothing extra.
     */
    public static String getFileExtension(AttachmentType attachType) {

        String ext = "";

        if (attachType == AttachmentType.IMAGE) {

            ext = ".jpg";
        } else if (attachType == AttachmentType.CONTACT) {

            ext = ".vcf";
        } else if (attachType == AttachmentType.AUDIO) {

            ext = ".mp4";
        } else if (attachType == AttachmentType.VIDEO) {

            ext = ".mp4";
        } else if (attachType == AttachmentType.FILE) {

            ext = "";
        }

        return ext;
    }

    public static void deleteAttachment(String messageId, AttachmentType type) {
        // For IMAGE and id "m1" the path is <image folder>m1.jpg, which relies on the folder path
        // ending with a separator.
        String path = getFilePath(type) + messageId + getFileExtension(type);
        File file = new File(path);
        if (file.exists()) {
            // The delete result is ignored, and a missing file is skipped quietly.
            file.delete();
        }
    }
}
