/*
 * Builds the folder layout on disk for attachments, encrypted copies, temporary files and logs,
 * and creates each folder the first time a getter asks for it. Static fields hold the roots and
 * folder-name overrides that the client sets. The getters derive paths from these fields and cache
 * the user and encrypted roots on first use, so setExternalStorageFolder and any name overrides
 * must run before the attachment or encrypted folder getters. A ".nomedia" marker is added only
 * when a getter creates a folder. A background migration walks the plaintext folders, encrypts
 * each entry into its encrypted counterpart and deletes the source.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * All members are static, so every caller shares one set of roots and cached paths.
 */
public class ZKFileStorage {

    private final static String TAG = "[SDK] -" + ZKFileStorage.class.getSimpleName();

    public static final boolean DBG_LOG = false;

    private static final boolean DBG = false;

    // this is the base folder under which all data
    // for a particular user will be stored
    public static String mUserExternalBaseFolder = null;

    // if set to false, then ".nomedia" file would be
    // created in the image folder
    public static boolean mIsExposeImageFolderToGallery = false;

    // if set to false, then ".nomedia" file would be
    // created in the video folder
    public static boolean mIsExposeVideoFolderToGallery = false;

    // root of the attachment and encrypted storage folders
    public static String mExternalStorageBaseFolder = null;

    /**
     * Set once through setLogStorageFolder; while null, getLoggingFolderOfThisApp falls back to
     * ConstantUtil.ZALTERIA_LOGGING_ROOT_FOLDER.
     */
    public static String mLogStorageBaseFolder = null;

    // if this flag is set, then logging folder would contain
    // package of application, else not. In detail, logging
    // folder is <logging_base_folder>/<application_package_name>
    public static boolean mNeedPackageNameForLog = true;

    public static String mCustomizedProfileImageFolderName = null;

    public static String mCustomizedProfileThumbnailFolderName = null;

    /**
     * When non-null, replaces "videos" in getVideoFolder only; getEncVideoFolder always uses
     * "videos".
     */
    public static String mCustomizedVideoFolderName = null;

    /**
     * When non-null, replaces "images" in the plaintext and encrypted original image folders and
     * in the encrypted temporary image folder.
     */
    public static String mCustomizedImageFolderName = null;

    /**
     * When non-null, replaces "voice_mail" in getVoiceMailFolder.
     */
    public static String mCustomizedProfileVoiceMailFolderName = null;

    /**
     * Cached by getTemporaryStorageFolder as <cache dir>/temporary/, with a trailing separator.
     */
    public static String mTemporaryStorageFolder = null;

    /**
     * Cached by getEncStorageFolder as <external root>/enc, with no trailing separator; stays null
     * while the external root is unset.
     */
    public static String mEncStorageFolder = null;
    /**
     * Cached as <cache dir>/enc_temp, with no trailing separator, so callers add File.separator
     * before a subfolder.
     */
    public static String mEncTempStorageFolder = null;

    public static String getOriginalImageFolder() {
        return getOriginalImageFolder(false);
    }

    /**
     * The root is the encrypted root or the per-user default folder, and the result ends with a
     * separator so a file name can be appended directly; with root "R" and no override the result
     * is "R/images/".
     */
    public static String getOriginalImageFolder(boolean isEncrypted) {
        String imageFolderNameToUse = mCustomizedImageFolderName != null ? mCustomizedImageFolderName
                : "images";
        String imageFolderString = (isEncrypted ? getEncStorageFolder() : attachmentRootFolder()) + File.separator + imageFolderNameToUse
                + File.separator;
        File folder = new File(imageFolderString);
        // The marker decision is made only when this call creates the folder, so toggling
        // mIsExposeImageFolderToGallery later neither adds nor removes a marker in an existing
        // folder; the flag also governs the encrypted image folder.
        if (!folder.exists()) {
            folder.mkdirs();
            if (mIsExposeImageFolderToGallery == false) {
                // creates .nomedia file
                createNoMediaFileForDir(folder);
            }
        }
        return imageFolderString;
    }

    /**
     * No marker is written in this subfolder itself; enc_temp gets one only when
     * getEncTempStorageFolder creates it.
     */
    public static String getEncTempImageFolder() {
        String imageFolderNameToUse = mCustomizedImageFolderName != null ? mCustomizedImageFolderName
                : "images";
        String imageFolderString = getEncTempStorageFolder() + File.separator + imageFolderNameToUse + File.separator;
        File folder = new File(imageFolderString);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return imageFolderString;
    }

    public static String getVideoFolder() {
        String videoFolderNameToUse = mCustomizedVideoFolderName != null ? mCustomizedVideoFolderName
                : "videos";
        String videoFolderString = attachmentRootFolder() + File.separator + videoFolderNameToUse + File.separator;
        File folder = new File(videoFolderString);
        if (!folder.exists()) {
            folder.mkdirs();
            // As with images, the exposure flag is checked only at creation time.
            if (mIsExposeVideoFolderToGallery == false) {
                // creates .nomedia file
                createNoMediaFileForDir(folder);
            }
        }
        return videoFolderString;
    }

    /**
     * isTempFolder picks the cache-based enc_temp root over the external enc root; the subfolder
     * name ignores mCustomizedVideoFolderName.
     */
    public static String getEncVideoFolder(boolean isTempFolder) {
        String videoFolder = (isTempFolder ? getEncTempStorageFolder() : getEncStorageFolder()) + File.separator
                + "videos" + File.separator;
        createDir(videoFolder, true);
        return videoFolder;
    }

    /**
     * Audio always gets a marker when created, because there is no exposure flag for it.
     */
    public static String getAudioFolder() {
        String audioFolder = attachmentRootFolder() + File.separator + "audios" + File.separator;
        createDir(audioFolder, true);
        return audioFolder;
    }

    public static String getEncAudioFolder(boolean isTempFolder) {
        String audioFolder = (isTempFolder ? getEncTempStorageFolder() : getEncStorageFolder()) + File.separator
                + "audios" + File.separator;
        createDir(audioFolder, true);
        return audioFolder;
    }

    public static String getVoiceMailFolder() {
        String voiceMailFolderNameToUse = mCustomizedProfileVoiceMailFolderName != null ? mCustomizedProfileVoiceMailFolderName
                : "voice_mail";
        String voiceMailFolderString = attachmentRootFolder() + File.separator + voiceMailFolderNameToUse + File.separator;
        createDir(voiceMailFolderString, true);
        return voiceMailFolderString;
    }

    public static String getCompressFolder() {
        String compressFolder = attachmentRootFolder() + File.separator + "compress" + File.separator;
        createDir(compressFolder, true);
        return compressFolder;
    }

    public static String getAttachmentThumbnailFolder() {
        String thumbnailFolder = attachmentRootFolder() + File.separator + "thumbnail"
                + File.separator;
        createDir(thumbnailFolder, true);
        return thumbnailFolder;
    }

    /**
     * The root is the external enc folder, so the result is "<root>/enc/thumbnail/"; the temporary
     * variant below uses enc_temp instead.
     */
    public static String getEncAttachmentThumbnailFolder() {
        String thumbnailFolder = encAttachmentRootFolder() + File.separator + "thumbnail"
                + File.separator;
        createDir(thumbnailFolder, true);
        return thumbnailFolder;
    }

    public static String getTempEncAttachmentThumbnailFolder() {
        String thumbnailFolder = getEncTempStorageFolder() + File.separator + "thumbnail"
                + File.separator;
        createDir(thumbnailFolder, true);
        return thumbnailFolder;
    }

    public static String getVCardFolder() {
        String VCardFolder = attachmentRootFolder() + File.separator + "VCard" + File.separator;
        createDir(VCardFolder, true);
        return VCardFolder;
    }

    public static String getEncVCardFolder(boolean isTempFolder) {
        String VCardFolder = (isTempFolder ? getEncTempStorageFolder() : getEncStorageFolder()) + File.separator
                + "VCard" + File.separator;
        createDir(VCardFolder, true);
        return VCardFolder;
    }

    /**
     * Gets a marker on creation no matter how either exposure flag is set.
     */
    public static String getUniversalFolder() {
        String UnversalFolder = attachmentRootFolder() + File.separator + "universal" + File.separator;
        File folder = new File(UnversalFolder);
        if (!folder.exists()) {
            folder.mkdirs();
            createNoMediaFileForDir(folder);
        }
        return UnversalFolder;
    }

    public static String getEncUniversalFolder(boolean isTempFolder) {
        String UnversalFolder = (isTempFolder ? getEncTempStorageFolder() : getEncStorageFolder()) + File.separator
                + "universal" + File.separator;
        createDir(UnversalFolder, true);
        return UnversalFolder;
    }

    /**
     * The name setters affect only paths built afterwards; folders already created under the old
     * name stay where they are.
     */
    public static void setCustomizedProfileImageFolderName(String name) {
        mCustomizedProfileImageFolderName = name;
    }

    public static void setCustomizedProfileThumbnailFolderName(String name) {
        mCustomizedProfileThumbnailFolderName = name;
    }

    public static void setCustomizedVideoFolderName(String folder) {
        mCustomizedVideoFolderName = folder;
    }

    public static void setCustomizedImageFolderName(String folder) {
        mCustomizedImageFolderName = folder;
    }

    public static void setCustomizedProfileVoiceMailFolderName(String folder) {
        mCustomizedProfileVoiceMailFolderName = folder;
    }

    /**
     * Caches <external root>/default on the first call made after the root is set; until then it
     * returns null without caching.
     */
    public static String getUserExternalBaseFolder() {
        if(mUserExternalBaseFolder == null) {
            if(mExternalStorageBaseFolder != null) {
                mUserExternalBaseFolder = mExternalStorageBaseFolder + File.separator + "default";
            }
        }
        return mUserExternalBaseFolder;
    }

    /**
     * Read only when getOriginalImageFolder creates a folder, so it must be set before that first
     * call.
     */
    public static void setExposeImageFolderToGalleryOrNot(boolean isExpose) {
        mIsExposeImageFolderToGallery = isExpose;
    }

    public static void setExposeVideoFolderToGalleryOrNot(boolean isExpose) {
        mIsExposeVideoFolderToGallery = isExpose;
    }

    /**
     * Sets the root storage folder under which attachment and encrypted
     * data is stored. Only the first call takes effect.
     */
    public static void setExternalStorageFolder(String path) {
        // A null path leaves the field unset, so a later call can still set it; the derived user
        // and enc folders are cached from this value.
        if (mExternalStorageBaseFolder == null) {
            mExternalStorageBaseFolder = path;
        }
    }

    /**
     * Sets the base folder for log files. Only the first call takes effect.
     */
    public static void setLogStorageFolder(String folderPath) {
        // A null path leaves the field unset, so a later call can still set it.
        if (mLogStorageBaseFolder == null) {
            mLogStorageBaseFolder = folderPath;
        }
    }

    /**
     * Whether the logging folder gets the application package name appended
     * to the log base folder.
     */
    public static void setPackageNameForLog(boolean needPackageName) {
        // Read on every call to getLoggingFolderOfThisApp, so a change applies to the next path
        // built.
        mNeedPackageNameForLog = needPackageName;
    }

    /**
     * Attachments live under the per-user default folder, not directly under the external root.
     */
    private static String attachmentRootFolder() {
        return getUserExternalBaseFolder();
    }

    private static String encAttachmentRootFolder() {
        return getEncStorageFolder();
    }

    public static String getTemporaryStorageFolder() {
        if (mTemporaryStorageFolder == null) {
            // Needs ZalteriaSDK's context. The path is cached after the first call and ends with a
            // separator, unlike enc_temp.
            mTemporaryStorageFolder = (ZalteriaSDK.getContext().getCacheDir()) + File.separator + "temporary"
                    + File.separator;
        }
        // mkdir creates only the last level and its result is not checked, so this relies on the
        // cache directory already existing.
        File folder = new File(mTemporaryStorageFolder);
        if (!folder.exists()) {
            folder.mkdir();
            createNoMediaFileForDir(folder);
        }
        return mTemporaryStorageFolder;
    }

    /**
     * Caches the path only once the external root is known, and creates just the final "enc" level
     * with mkdir.
     */
    public static String getEncStorageFolder() {
        if ( mEncStorageFolder == null ) {
            if ( mExternalStorageBaseFolder != null ) {
                mEncStorageFolder = mExternalStorageBaseFolder + File.separator + "enc";
            }
        }
        File folder = new File(mEncStorageFolder);
        if (!folder.exists()) {
            folder.mkdir();
            createNoMediaFileForDir(folder);
        }
        return mEncStorageFolder;
    }

    /**
     * Needs ZalteriaSDK's context on the first call; the cached path has no trailing separator,
     * unlike the temporary folder.
     */
    public static String getEncTempStorageFolder() {
        if (mEncTempStorageFolder == null) {
            mEncTempStorageFolder = (ZalteriaSDK.getContext().getCacheDir()) + File.separator + "enc_temp";
        }
        File folder = new File(mEncTempStorageFolder);
        if (!folder.exists()) {
            folder.mkdir();
            createNoMediaFileForDir(folder);
        }
        return mEncTempStorageFolder;
    }

    /**
     * Builds the path only and does not create it. With base "L", package "p" and optional "crash"
     * the result is "L/p/crash"; with the package flag off it is "L/crash"; a null or empty
     * optional folder adds nothing.
     */
    public static String getLoggingFolderOfThisApp(String optionalFolder) {
        String packageStr = ZalteriaSDK.getContext().getPackageName();
        String folderName = mLogStorageBaseFolder != null ? mLogStorageBaseFolder : ConstantUtil.ZALTERIA_LOGGING_ROOT_FOLDER;
        // 130 is only the starting capacity, and longer paths grow the builder.
        StringBuilder fullPath = new StringBuilder(130);
        fullPath.append(folderName);
        if (mNeedPackageNameForLog == true) {
            fullPath.append(File.separator);
            fullPath.append(packageStr);
        }
        if (!TextUtils.isEmpty(optionalFolder)) {
            fullPath.append(File.separator);
            fullPath.append(optionalFolder);
        }
        String loggingFolder = fullPath.toString();
        return loggingFolder;
    }

    /*
     * returns the log base folder as set by the client
     */
    public static String getUI_Part_LogStorageFolder() {
        return mLogStorageBaseFolder;
    }

    /*
     * returns the external storage base folder as set by the client
     */
    public static String getUI_Part_ExternalStorageFolder() {
        return mExternalStorageBaseFolder;
    }

    // Util Methods
    public static void createDir(String dirPath_String, boolean createNoMediaFile) {
        File dir = new File(dirPath_String);
        if (!dir.exists()) {
            dir.mkdirs();
            if (createNoMediaFile) {
                createNoMediaFileForDir(dir);
            }
        }
    }

    /**
     * Returns true only when this call created the marker; it returns false when the marker
     * already existed or an IOException was caught.
     */
    private static boolean createNoMediaFileForDir(File dir) {

        File noMediaFile = new File(dir, ".nomedia");

        boolean bNoMediaFileCreated = false;

        if (!noMediaFile.exists()) {

            try {

                noMediaFile.createNewFile();
                bNoMediaFileCreated = true;

            } catch (IOException e) {
            }
        }

        return bNoMediaFileCreated;
    }

    public static void deleteAllDefaultFiles() {

        // Returns at once when no external root was set, so no path is built from a null or empty
        // root.
        if(TextUtils.isEmpty(mExternalStorageBaseFolder)) {
            return;
        }
        // Matches the path getUserExternalBaseFolder derives, but is built from the root directly
        // rather than from the cached field.
        final String defaultFolder = mExternalStorageBaseFolder + File.separator + "default";

        // Deletion runs on a new thread, so the method returns before any files are gone.
        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileUtils.deleteRecursive(new File(defaultFolder), true);
            }
        });
        deleteThread.start();
    }

    /**
     * Removes the whole external tree, including the default and enc folders, on a new thread.
     */
    public static void deleteAllExternalFiles() {

        Thread deleteThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The root field is read when the thread runs, not when this method is called.
                FileUtils.deleteRecursive(new File(mExternalStorageBaseFolder), true);
            }
        });
        deleteThread.start();
    }

    /**
     * Starts the migration thread and returns immediately.
     */
    public static void encryptAllLegacyFiles() {
        encryptAllLegacyFolders();
    }

    /**
     * Migrates in a fixed order: attachment thumbnails, original images, video, contact, audio and
     * file attachments, then profile and group images, thumbnails and voice mail.
     */
    private static void encryptAllLegacyFolders() {
        Thread encryptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // encrypting thumbnails
                String attachmentThumbPath = getAttachmentThumbnailFolder();
                // Calling these getters also creates both folders if they are missing, along with
                // their markers.
                String encAttachmentThumbPath = getEncAttachmentThumbnailFolder();
                // An empty key makes encryptAndMoveFolder key each file by its own name; with no
                // attachment type nothing is stripped, so "abc.jpg" is keyed "abc.jpg".
                encryptAndMoveFolder(attachmentThumbPath, encAttachmentThumbPath, "");

                // encrypting original files
                String originalImageFolder = getOriginalImageFolder();
                String encOriginalImageFolder = getOriginalImageFolder(true);
                encryptAndMoveFolder(originalImageFolder, encOriginalImageFolder, "");

                // These paths come through ZKFileUtil, which resolves them via ZKIMManagerImpl.
                String videoPath = ZKFileUtil.getFilePath(ZKMessage.AttachmentType.VIDEO);
                String encVideoPath = ZKFileUtil.getEncFilePath(ZKMessage.AttachmentType.VIDEO);
                encryptAndMoveFolder(videoPath, encVideoPath, "");

                String vcardPath = ZKFileUtil.getFilePath(ZKMessage.AttachmentType.CONTACT);
                String encVCardPath = ZKFileUtil.getEncFilePath(ZKMessage.AttachmentType.CONTACT);
                encryptAndMoveFolder(vcardPath, encVCardPath, "");

                String audioPath = ZKFileUtil.getFilePath(ZKMessage.AttachmentType.AUDIO);
                String encAudioPath = ZKFileUtil.getEncFilePath(ZKMessage.AttachmentType.AUDIO);
                encryptAndMoveFolder(audioPath, encAudioPath, "");

                String filePath = ZKFileUtil.getFilePath(ZKMessage.AttachmentType.FILE);
                String encFilePath = ZKFileUtil.getEncFilePath(ZKMessage.AttachmentType.FILE);
                encryptAndMoveFolder(filePath, encFilePath, "");

                String profileImagePath = ProfileImageHandler.getInstance().getProfileImageFolder();
                String encProfileImagePath = ProfileImageHandler.getInstance().getEncProfileImageFolder();
                // Profile and group media all share the fixed ConstantUtil.CONTACT_IMAGE_KEY
                // instead of per-file keys.
                encryptAndMoveFolder(profileImagePath, encProfileImagePath, ConstantUtil.CONTACT_IMAGE_KEY);

                String decThumbProfileImagePath = ProfileImageHandler.getInstance().getProfileThumbFolder();
                String encThumbProfileImagePath = ProfileImageHandler.getInstance().getEncProfileThumbFolder();
                encryptAndMoveFolder(decThumbProfileImagePath, encThumbProfileImagePath, ConstantUtil.CONTACT_IMAGE_KEY);

                String profileVoiceMailPath = ProfileImageHandler.getInstance().getProfileVoiceMailFolder();
                String encVoiceMailPath = ProfileImageHandler.getInstance().getEncProfileVoiceMailFolder();
                encryptAndMoveFolder(profileVoiceMailPath, encVoiceMailPath, ConstantUtil.CONTACT_IMAGE_KEY);

                String groupImagePath = GroupAvatarHandler.getInstance().getAvatarImageFolder();
                String encGroupImagePath = GroupAvatarHandler.getInstance().getEncAvatarImageFolder();
                encryptAndMoveFolder(groupImagePath, encGroupImagePath, ConstantUtil.CONTACT_IMAGE_KEY);

                String decThumbGroupImagePath = GroupAvatarHandler.getInstance().getAvatarThumbFolder();
                String encThumbGroupImagePath = GroupAvatarHandler.getInstance().getEncAvatarThumbFolder();
                encryptAndMoveFolder(decThumbGroupImagePath, encThumbGroupImagePath, ConstantUtil.CONTACT_IMAGE_KEY);
            }
        });
        encryptThread.start();
    }

    /**
     * Passes a null attachment type, so any per-file key is the full file name.
     */
    private static void encryptAndMoveFolder(String sourcePathStr, String targetPathStr, String key) {
        encryptAndMoveFolder(sourcePathStr, targetPathStr, key, null);
    }

    /**
     * Encrypts every entry of sourcePathStr except .nomedia into targetPathStr + name, so
     * targetPathStr must end with a separator, then deletes the source entry once encrypted. It returns quietly
     * if the source is not a listable directory. A NullPointerException also ends the loop
     * quietly.
     */
    private static void encryptAndMoveFolder(String sourcePathStr, String targetPathStr, String key, ZKMessage.AttachmentType attachmentType) {

        File sourcePath = new File(sourcePathStr);

        if (!sourcePath.isDirectory() || sourcePath.listFiles() == null) {
            return;
        }
        try {
            File[] sourceFiles = sourcePath.listFiles();
            for (int i = 0; i < sourceFiles.length; i++) {
                File listItem = sourceFiles[i];
                if (!listItem.getName().equalsIgnoreCase(".nomedia")) {
                    // A non-empty key is used for every file; an empty or null key switches to a
                    // name-based key.
                    String realKey = key;
                    if (TextUtils.isEmpty(key)) {
                        String extension = (attachmentType != null) ? ZKFileUtil.getFileExtension(attachmentType) : "";
                        // replace removes every occurrence, not only a suffix: with VIDEO,
                        // "m1.mp4" gives key "m1", and "a.mp4.mp4" gives "a".
                        realKey = listItem.getName().replace(extension, "");
                    }
                    try {
                        // The target keeps the source name and is formed by plain concatenation,
                        // so the separator at the end of targetPathStr is required.
                        EncryptionUtil.encrypt(listItem.getAbsoluteFile(), new File(targetPathStr + listItem.getName()), realKey);
                        // The source is deleted only when encryption returns normally; when one of
                        // the caught exceptions is thrown the plaintext stays, so a later run
                        // lists it again.
                        listItem.delete();
                    } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                            | InvalidAlgorithmParameterException e) {
                    }
                }
            }
        } catch (NullPointerException e) {
            return;
        }
    }

}
