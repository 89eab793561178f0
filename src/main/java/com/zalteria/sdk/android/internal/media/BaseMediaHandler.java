package com.zalteria.sdk.android.internal.media;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager.Category;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * MediaHandler will control all media related actions like
 * storing and moving around files.
 */
public abstract class BaseMediaHandler {

    /** Field DBG. */
    private static final boolean DBG = false;
    /**
     * Indicating the logging TAG string.
     */
    private static final String TAG = "BaseMediaHandler";

    /**
     * The Enum Storage.
     */
    enum Storage {

        /** The normal. */
        NORMAL,
        /** The enc. */
        ENC,
        /** The temp. */
        TEMP

    }

    /**
     * These prefixes end with a slash so that a server id can be appended directly. For example,
     * "Chat/Avatar/Thumbnail/" + id.
     */
    private static final String PROFILE_AVATAR_ORIGINAL_PATH = "Profile/Avatar"
            + "/Original/";

    private static final String PROFILE_AVATAR_THUMBNAIL_PATH = "Profile/Avatar"
            + "/Thumbnail/";

    private static final String GROUP_CHAT_AVATAR_ORIGINAL_PATH = "Chat/Avatar"
            + "/Original/";

    private static final String GROUP_CHAT_AVATAR_THUMBNAIL_PATH = "Chat/Avatar"
            + "/Thumbnail/";
    /**
     * When this is null, GroupAvatarHandler uses "avatar" as the folder name.
     */
    public static String mCustomizedAvatarFolderName;

    /**
     * Gets the original profile avatar path.
     *
     * @return the original profile avatar path
     */
    public static String getOriginalAvatarPath() {
        return PROFILE_AVATAR_ORIGINAL_PATH;
    }

    /**
     * Gets the original profile avatar path with "/" at start.
     *
     * @return the original profile avatar path with "/" at start
     */
    public static String getOriginalAvatarPathWithSlash() {
        return "/" + PROFILE_AVATAR_ORIGINAL_PATH;
    }

    public static String getOriginalChatAvatarPath() {
        return GROUP_CHAT_AVATAR_ORIGINAL_PATH;
    }

    public static String getThumbnailAvatarPath() {
        return PROFILE_AVATAR_THUMBNAIL_PATH;
    }

    public static String getThumbnailChatAvatarPath() {
        return GROUP_CHAT_AVATAR_THUMBNAIL_PATH;
    }

    /**
     * Gets the upload media prefix.
     *
     * @param category
     *            the category
     * @return the upload media prefix
     */
    public static String getUploadMediaPrefix(final Category category) {
        // Returns null for any category other than the four avatar categories.
        String path = null;
        if (category == Category.ProfileImage) {
            path = PROFILE_AVATAR_ORIGINAL_PATH;
        } else if (category == Category.ProfileImageThumbnail) {
            path = PROFILE_AVATAR_THUMBNAIL_PATH;
        } else if (category == Category.GroupChatAvatar) {
            path = GROUP_CHAT_AVATAR_ORIGINAL_PATH;
        } else if (category == Category.GroupChatThumbnail) {
            path = GROUP_CHAT_AVATAR_THUMBNAIL_PATH;
        }
        return path;
    }

    /**
     * Replace url from message id.
     *
     * @param category
     *            the category
     * @param messageId
     *            the message id
     * @return the string
     */
    public static String replaceUrlFromMessageId(final Category category, String messageId) {
        // Removes the category's prefix wherever it appears in messageId. Other categories return
        // messageId unchanged. A null messageId with an avatar category throws
        // NullPointerException.
        if (category == Category.ProfileImage) {
            messageId = messageId.replace(PROFILE_AVATAR_ORIGINAL_PATH, "");
        } else if (category == Category.ProfileImageThumbnail) {
            messageId = messageId.replace(PROFILE_AVATAR_THUMBNAIL_PATH, "");
        } else if (category == Category.GroupChatAvatar) {
            messageId = messageId.replace(GROUP_CHAT_AVATAR_ORIGINAL_PATH, "");
        } else if (category == Category.GroupChatThumbnail) {
            messageId = messageId.replace(GROUP_CHAT_AVATAR_THUMBNAIL_PATH, "");
        }
        return messageId;
    }

    /**
     * Copy from original and encrypt.
     *
     * @param source
     *            the source
     * @param temp_image_folder
     *            the temp_image_folder
     * @param enc_image_folder
     *            the enc_image_folder
     * @param imageName
     *            the image name
     * @param encryptionKey
     *            the encryption key
     * @return the path of temp file
     */
    protected String copyFromOriginalAndEncrypt(final File source, final File temp_image_folder,
                                                final File enc_image_folder, final String imageName, final String encryptionKey) {
        // The copy must come first because encryption reads the same imageName from the temp
        // folder. The plain temp path is returned, not the encrypted one.
        File tempFile = new File(temp_image_folder, imageName);
        ImageUtil.copyFile(source, tempFile);
        encryptFromTemp(temp_image_folder, enc_image_folder, imageName, encryptionKey);
        return tempFile.getAbsolutePath();
    }

    /**
     * Creates the dir.
     *
     * @param folder
     *            the folder
     * @param nomedia
     *            the nomedia
     */
    protected void createDir(String folder, final boolean nomedia) {
        ZKFileStorage.createDir(folder, nomedia);
    }

    /**
     * Decrypt file.
     *
     * @param encDir
     *            the enc dir
     * @param tempDir
     *            the temp dir
     * @param fileName
     *            the file name
     * @param encryptionKey
     *            the encryption key
     * @return the string
     */
    public String decryptFile(final File encDir, final File tempDir, final String fileName,
                              final String encryptionKey) {
        // check in temp dir.
        File tempfile = new File(tempDir, fileName);
        File encfile = new File(encDir, fileName);
        // A decrypted copy already in the temp folder takes priority, so the key is not used in
        // that case.
        if (tempfile.exists()) {
            return tempfile.getAbsolutePath();
        }
        // The result is null when neither a temp copy nor an encrypted file exists, or when
        // decryption fails.
        if (encfile.exists()) {
            try {
                EncryptionUtil.decrypt(encfile, tempfile, encryptionKey);
            } catch (IOException e) {
                return discardTemp(tempfile);
            } catch (NoSuchAlgorithmException e) {
                return discardTemp(tempfile);
            } catch (NoSuchPaddingException e) {
                return discardTemp(tempfile);
            } catch (InvalidKeyException e) {
                return discardTemp(tempfile);
            } catch (InvalidAlgorithmParameterException e) {
                return discardTemp(tempfile);
            }
            return tempfile.getAbsolutePath();
        } else {
            return null;
        }
    }

    private static String discardTemp(final File tempfile) {
        if (tempfile.exists()) {
            tempfile.delete();
        }
        return null;
    }

    /**
     * Gets the enc storage folder.
     *
     * @return the enc storage folder
     */
    protected String getEncStorageFolder() {
        return ZKFileStorage.getEncStorageFolder();
    }

    /**
     * Gets the enc temp storage folder.
     *
     * @return the enc temp storage folder
     */
    protected String getEncTempStorageFolder() {
        return ZKFileStorage.getEncTempStorageFolder();
    }

    /**
     * Gets the folder.
     *
     * @param storage
     *            the storage
     * @return the folder
     */
    public String getFolder(final Storage storage) {
        String folder;
        // NORMAL, and any value other than ENC or TEMP, maps to the user's external base folder.
        if (storage == Storage.ENC) {
            folder = getEncStorageFolder();
        } else if (storage == Storage.TEMP) {
            folder = getEncTempStorageFolder();
        } else {
            folder = getUserExternalBaseFolder();
        }
        return folder;
    }

    /**
     * Gets the image extension.
     *
     * @return the image extension
     */
    protected String getImageExtension() {
        return ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);
    }

    /**
     * Gets the user external base folder.
     *
     * @return the user external base folder
     */
    protected String getUserExternalBaseFolder() {
        return ZKFileStorage.getUserExternalBaseFolder();
    }

    /**
     * Encrypt from temp.
     *
     * @param tempDir
     *            the temp dir
     * @param encDir
     *            the enc dir
     * @param fileName
     *            the file name
     * @param encryptionKey
     *            the encryption key
     * @return the string
     */
    protected String encryptFromTemp(final File tempDir, final File encDir, final String fileName,
                                     final String encryptionKey) {
        // Reads the file of this name from tempDir and writes its encrypted form under the same
        // name in encDir.
        File tempFile = new File(tempDir, fileName);
        File encFile = new File(encDir, fileName);
        try {
            EncryptionUtil.encrypt(tempFile, encFile, encryptionKey);
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (NoSuchPaddingException e) {
            return null;
        } catch (InvalidKeyException e) {
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            return null;
        }
        return encFile.getAbsolutePath();
    }
}
