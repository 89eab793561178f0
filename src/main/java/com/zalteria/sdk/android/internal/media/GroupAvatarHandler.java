package com.zalteria.sdk.android.internal.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager.Category;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.profile.ProfileImageCropper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * MediaHandler will control all media related actions like
 * storing and moving around files.
 */
public class GroupAvatarHandler extends BaseMediaHandler {
    /** Field DBG. */
    private static final boolean DBG = false;
    /**
     * Indicating the logging TAG string.
     */
    private static final String TAG = "GroupAvatarHandler";

    /** singleton. */
    private static GroupAvatarHandler mInstance;

    /**
     * Instantiates a new group avatar handler.
     */
    private GroupAvatarHandler() {
        // another one can't create an instance
    }

    /**
     * Gets the single available instance.
     *
     * @return mInstance
     */
    public static GroupAvatarHandler getInstance() {
        // Created lazily on the first call and reused after that.
        if (mInstance == null) {
            mInstance = new GroupAvatarHandler();
        }
        return mInstance;
    }

    /**
     * Check for zalteria profile image as stream.
     *
     * @param chatId
     *            the chat id
     * @param isThumbNail
     *            the is thumb nail
     * @return the input stream
     */
    private InputStream checkForZalteriaProfileImageAsStream(final String chatId,
                                                          final boolean isThumbNail) {
        String serverAvatarUrl;
        String path;
        if (TextUtils.isEmpty(chatId)) {
            return null;
        }
        serverAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);
        File file;
        String imageExt = ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);
        if (isThumbNail) {
            // Reads only the decrypted temp copy. No decryption or download is started from here.
            path = getEncTempAvatarThumbFolder() + "" + serverAvatarUrl + imageExt;
        } else {
            path = getEncTempAvatarImageFolder() + "" + serverAvatarUrl + imageExt;
        }
        file = new File(path);
        // The returned stream belongs to the caller, who has to close it.
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // no decrypted avatar available
        }
        return null;
    }

    /**
     * Compresses the image and its thumbnail, then encrypts and uploads both.
     *
     * @param path     the filePath
     * @param fileName the fileName
     * @param isPrev   the isPrev
     * @param imageMD5
     */
    private void compressAndUploadImage(final String path, final String fileName, final boolean isPrev, final String imageMD5) {
        // This runs in two passes. With isPrev false, the cropper's output is fed back in with
        // isPrev true. On that second pass, path holds the first result and responseString holds
        // the second output.
        ProfileImageCropper cropper = new ProfileImageCropper(new IMManager.CompressionListener() {
            // Compression failures are dropped, so nothing is stored, queued or uploaded.
            @Override
            public void onCompressFailed(int what, int requestCode, String responseString) {
            }

            @Override
            public void onCompressCompleted(int requestCode, String responseString) {
                if (!isPrev) {
                    compressAndUploadImage(responseString, fileName, true, imageMD5);
                } else {
                    // With any of the three values empty, nothing is stored or uploaded.
                    if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(responseString)) {
                        // Both files use the same imageMD5 name. The category picks the image or
                        // thumbnail folder, so the two do not collide.
                        String originalUri = storeOriginalFileInExDir(Uri.fromFile(new File(path)), imageMD5 + getImageExtension(), Category.GroupChatAvatar);
                        String thumbUri = storeOriginalFileInExDir(Uri.fromFile(new File(responseString)), imageMD5 + getImageExtension(), Category.GroupChatThumbnail);
                        // The compressed intermediates are deleted only after they have been
                        // copied into the temp folders and encrypted.
                        new File(path).delete();
                        new File(responseString).delete();
                        // The queue entry is keyed by imageMD5 and written before the upload
                        // starts.
                        ContactImageQueueDAO.getInstance().insertOrUpdate(imageMD5, originalUri, System.currentTimeMillis(), ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD, ContactImageQueueDAO.STATE_INIT);
                        // Uploads the temp copies whose paths were returned above, not the
                        // encrypted files.
                        ZKAmazonS3Manager.getInstance().uploadGroupChatAvatar(Uri.fromFile(new File(originalUri)), Uri.fromFile(new File(thumbUri)), fileName, imageMD5);
                    }
                }
            }
        }, path, isPrev, 0);
        cropper.cropImage();
    }

    /**
     * Gets the avatar folder name.
     *
     * @return the avatar folder name
     */
    private String getAvatarFolderName() {
        String folder = BaseMediaHandler.mCustomizedAvatarFolderName;
        return folder == null ? "avatar" : folder;
    }

    /**
     * Store original file in ex dir.
     *
     * @param originalImage
     *            the original image
     * @param imageName
     *            the image name
     * @param category
     *            the category
     * @return the string
     */
    private String storeOriginalFileInExDir(final Uri originalImage, final String imageName,
                                            final Category category) {
        // Every group avatar uses the same contact image key, for both encryption and later
        // decryption.
        return copyFromOriginalAndEncrypt(new File(originalImage.getPath()),
                getTempDir(category), getEncDir(category), imageName, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Encrypt from temp.
     *
     * @param fileName
     *            the file name
     * @param category
     *            the category
     */
    public void encryptFromTemp(final String fileName, final Category category) {
        encryptFromTemp(getTempDir(category), getEncDir(category), fileName,
                ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Gets the avatar base folder.
     *
     * @param storage
     *            the storage
     * @return the avatar base folder
     */
    public String getAvatarBaseFolder(final Storage storage) {
        String eidFolder = getFolder(storage);
        // For example, base folder "/x" becomes "/x/avatar/" with the default name. The directory
        // is ensured, with nomedia set, on every call.
        eidFolder += (File.separator + getAvatarFolderName() + File.separator);
        createDir(eidFolder, true);
        return eidFolder;
    }

    /**
     * Gets the avatar folder.
     *
     * @param storage
     *            the storage
     * @param fileType
     *            the file type
     * @return the avatar folder
     */
    public String getAvatarFolder(final Storage storage, final FileType fileType) {
        // For example, "/x/avatar/" + "thumbnail" + "/" gives "/x/avatar/thumbnail/". The trailing
        // separator lets callers append a file name directly.
        String folder = getAvatarBaseFolder(storage) + "" + fileType.getValue() + File.separator;
        createDir(folder, true);
        return folder;
    }

    /**
     * Gets the avatar image as stream.
     *
     * @param chatId
     *            the chat id
     * @param isThumbNail
     *            the is thumb nail
     * @return the avatar image as stream
     */
    public InputStream getAvatarImageAsStream(final String chatId, final boolean isThumbNail) {
        if (TextUtils.isEmpty(chatId)) {
            return null;
        }
        // Without external file permission this returns null before any DAO lookup.
        if (!PermissionHelper.hasExternalFileAccessPermission(ZalteriaSDK.getContext())) {
            return null;
        }
        return checkForZalteriaProfileImageAsStream(chatId, isThumbNail);
    }

    /**
     * Gets the avatar image folder.
     *
     * @return the avatar image folder
     */
    public String getAvatarImageFolder() {
        return getAvatarFolder(Storage.NORMAL, FileType.IMAGE);
    }

    /**
     * Gets the avatar thumb folder.
     *
     * @return the avatar thumb folder
     */
    public String getAvatarThumbFolder() {
        return getAvatarFolder(Storage.NORMAL, FileType.THUMB);
    }

    /**
     * Gets the chat avatar.
     *
     * @param chatId      the chat id
     * @param isThumbnail the is thumb nail
     * @return the chat avatar
     */
    public String getChatAvatar(final String chatId, final boolean isThumbnail) {
        // Returns a path only when the decrypted temp copy already exists. Otherwise it starts the
        // background load with no callback and returns null.
        String serverAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);

        if (TextUtils.isEmpty(serverAvatarUrl)) {
            return null;
        }

        File file = getEncryptedTempFile(serverAvatarUrl, isThumbnail);
        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            file = getEncryptedFile(serverAvatarUrl, isThumbnail);
            if (file.exists()) {
                file = getEncryptedTempFile(serverAvatarUrl, isThumbnail);
                if (file.exists()) {
                    return file.getAbsolutePath();
                } else {
                    getChatAvatar(null, chatId, isThumbnail);
                }
            } else {
                getChatAvatar(null, chatId, isThumbnail);
            }
        }

        return null;
    }

    /**
     * Gets the enc avatar image folder.
     *
     * @return the enc avatar image folder
     */
    public String getEncAvatarImageFolder() {
        return getAvatarFolder(Storage.ENC, FileType.IMAGE);
    }

    /**
     * Gets the enc avatar thumb folder.
     *
     * @return the enc avatar thumb folder
     */
    public String getEncAvatarThumbFolder() {
        return getAvatarFolder(Storage.ENC, FileType.THUMB);
    }

    /**
     * Gets the enc dir.
     *
     * @param category
     *            the category
     * @return the enc dir
     */
    public File getEncDir(final Category category) {
        // Any category other than the thumbnail uses the image folder. The folder is created if it
        // is missing.
        File encFolder = null;
        if (category == Category.GroupChatAvatar) {
            encFolder = new File(getEncAvatarImageFolder());
        } else if (category == Category.GroupChatThumbnail) {
            encFolder = new File(getEncAvatarThumbFolder());
        } else {
            encFolder = new File(getEncAvatarImageFolder());
        }

        if (!encFolder.exists()) {
            encFolder.mkdirs();
        }
        return encFolder;
    }

    /**
     * Gets the enc temp avatar image folder.
     *
     * @return the enc temp avatar image folder
     */
    public String getEncTempAvatarImageFolder() {
        return getAvatarFolder(Storage.TEMP, FileType.IMAGE);
    }

    /**
     * Gets the enc temp avatar thumb folder.
     *
     * @return the enc temp avatar thumb folder
     */
    public String getEncTempAvatarThumbFolder() {
        return getAvatarFolder(Storage.TEMP, FileType.THUMB);
    }

    /**
     * Gets the encrypted file.
     *
     * @param chatId      the chat id
     * @param isThumbNail the is thumb nail
     * @return the encrypted file
     */
    public File getEncryptedFile(final String chatId, final boolean isThumbNail) {
        // Callers in this class pass the server avatar id here, not the chat id. No separator is
        // added because the folder path already ends with one.
        String imageExt = getImageExtension();
        File file;
        String path;
        if (isThumbNail) {
            path = getEncAvatarThumbFolder() + chatId + imageExt;
        } else {
            path = getEncAvatarImageFolder() + chatId + imageExt;
        }
        file = new File(path);
        return file;
    }

    /**
     * Gets the encrypted temp file.
     *
     * @param chatId      the chat id
     * @param isThumbNail the is thumb nail
     * @return the encrypted temp file
     */
    public File getEncryptedTempFile(final String chatId, final boolean isThumbNail) {
        String imageExt = getImageExtension();
        File file;
        String path;
        if (isThumbNail) {
            path = getEncTempAvatarThumbFolder() + chatId + imageExt;
        } else {
            path = getEncTempAvatarImageFolder() + chatId + imageExt;
        }
        file = new File(path);
        return file;
    }

    /**
     * Gets the temp dir.
     *
     * @param category
     *            the category
     * @return the temp dir
     */
    public File getTempDir(final Category category) {
        // Any category other than the thumbnail uses the image folder. The folder is created if it
        // is missing.
        File tempFolder = null;
        if (category == Category.GroupChatAvatar) {
            tempFolder = new File(getEncTempAvatarImageFolder());
        } else if (category == Category.GroupChatThumbnail) {
            tempFolder = new File(getEncTempAvatarThumbFolder());
        } else {
            tempFolder = new File(getEncTempAvatarImageFolder());
        }
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Update avatar.
     *
     * @param path     the file path
     * @param fileName the file name
     * @param rotate   whether the given file is already the compressed thumbnail stage
     * @param imageMD5
     */
    public void updateAvatar(String path, final String fileName, final boolean rotate, final String imageMD5) {
        // rotate is passed as isPrev, so true skips the first compression pass.
        compressAndUploadImage(path, fileName, rotate, imageMD5);
    }

    /**
     * Loads the chat avatar on a background thread, downloading it if needed.
     *
     * @param callback    the callback
     * @param chatId      the chat id
     * @param isThumbnail the is thumbnail
     */
    public void getChatAvatar(final Callbacks.ResultCallback<Bitmap> callback, final String chatId, final boolean isThumbnail) {
        // All DAO, file and decryption work runs on a new thread for each call. Callback results
        // from the local branches arrive on that thread.
        Thread getImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String serverAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatId);
                if (TextUtils.isEmpty(serverAvatarUrl)) {
                    // With no server avatar id, the callback gets null. Without a callback,
                    // nothing is reported.
                    if (callback != null) {
                        callback.onResult(null);
                    }
                    return;
                }
                File file = getEncryptedTempFile(serverAvatarUrl, isThumbnail);
                boolean isDecrypted = false;
                // If a decrypted copy is present, a callback gets the bitmap from
                // AvatarImageCache. Without a callback, AvatarSyncListener gets the path.
                if (file.exists()) {
                    if (callback != null) {
                        callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(chatId, isThumbnail));
                    }else {
                        AvatarSyncListener.getInstance().onAvatarUpdateSuccess(chatId, isThumbnail, file.getAbsolutePath());
                    }
                    return;
                } else {
                    file = getEncryptedFile(serverAvatarUrl, isThumbnail);
                    if (file.exists()) {
                        File encfile = getEncryptedTempFile(serverAvatarUrl, isThumbnail);
                        // Any decryption exception is turned into a failure result rather than
                        // thrown.
                        if (!encfile.exists()) {
                            try {
                                EncryptionUtil.decrypt(file, encfile, ConstantUtil.CONTACT_IMAGE_KEY);
                                isDecrypted = true;
                            } catch (IOException e) {
                                isDecrypted = false;
                            } catch (NoSuchAlgorithmException e) {
                                isDecrypted = false;
                            } catch (NoSuchPaddingException e) {
                                isDecrypted = false;
                            } catch (InvalidKeyException e) {
                                isDecrypted = false;
                            } catch (InvalidAlgorithmParameterException e) {
                                isDecrypted = false;
                            }
                        } else {
                            isDecrypted = true;
                        }
                        if (callback != null) {
                            if (isDecrypted) {
                                callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(chatId, isThumbnail));
                            } else {
                                callback.onResult(null);
                            }
                        }else {
                            if (isDecrypted) {
                                AvatarSyncListener.getInstance().onAvatarUpdateSuccess(chatId, isThumbnail, encfile.getAbsolutePath());
                            }else {
                                AvatarSyncListener.getInstance().onAvatarUpdateFailed(chatId, isThumbnail, "Error in handling the file");
                            }
                        }
                    } else {
                        final String url;
                        if (isThumbnail) {
                            // For example, thumbnail id "abc" gives the url
                            // "Chat/Avatar/Thumbnail/abc".
                            url = BaseMediaHandler.getThumbnailChatAvatarPath() + serverAvatarUrl;
                        } else {
                            url = BaseMediaHandler.getOriginalChatAvatarPath() + serverAvatarUrl;
                        }
                        // chatId + url is the transfer key. If a download is already running for
                        // it, this call returns null to the callback instead of starting a second
                        // one.
                        if (ZKAmazonS3Manager.getInstance().isOnProgress(chatId + url)) {
                            if (callback != null) {
                                callback.onResult(null);
                            }
                            return;
                        }
                        // The listener sees every transfer notification, so it matches only the
                        // same chatId + url key.
                        final OnAvatarLoadListener loadListener = new OnAvatarLoadListener(chatId, chatId
                                + url, callback, isThumbnail);
                        AvatarSyncListener.getInstance().registerListListener(loadListener);
                        // The queue entry is written before the download starts, under the same
                        // key.
                        ContactImageQueueDAO.getInstance().insertOrUpdate(chatId + url, url, System.currentTimeMillis(), 3, ContactImageQueueDAO.STATE_INIT);
                        // The download writes straight to the temp file path, so a later call
                        // finds it in the first branch.
                        ZKAmazonS3Manager.getInstance().downloadFile(chatId, getEncryptedTempFile(serverAvatarUrl, isThumbnail).getAbsolutePath(), url, ZKMessage.AttachmentType.IMAGE, isThumbnail ? Category.GroupChatThumbnail : Category.GroupChatAvatar);
                    }
                }
            }
        }, "Getting_Avatar");
        getImageThread.start();
    }

    /**
     * Folder Type.
     */
    private enum FileType {

        /** The IMAGE. */
        IMAGE("images"),
        /** The thumbnail. */
        THUMB("thumbnail");
        /**
         * Instantiates a new file type.
         * @param value String
         */
        FileType(String value) {
            this.value = value;
        }

        /** The value. */
        private String value;

        /**
         * Gets the value.
         * @return String
         */
        public String getValue() {
            return value;
        }

    }

    /**
     * Delivers the result of an avatar download to the callback.
     */
    class OnAvatarLoadListener implements FileTransferListener {

        /** The m key. */
        private String mKey;
        /** The callback. */
        private Callbacks.ResultCallback<Bitmap> callback;

        /** Field mChatId. */
        private String mChatId;
        /** Field mIsThumbnail. */
        private boolean mIsThumbnail;

        /**
         * Instantiates a new on avatar load listener.
         *
         * @param chatId the chat id
         * @param key           the key
         * @param callback      the callback
         * @param isThumbnail   the is thumbnail
         */
        public OnAvatarLoadListener(final String chatId, final String key,
                                    final Callbacks.ResultCallback<Bitmap> callback,
                                    final boolean isThumbnail) {
            this.mKey = key;
            this.callback = callback;
            this.mChatId = chatId;
            this.mIsThumbnail = isThumbnail;
        }

        @Override
        public void onFileTransferComplete(final FileTransfer operation) {
            // The transfer's unique id plus its URL must equal the chatId + url key built at
            // registration.
            if (!mKey.equals(operation.getUniqueId() + operation.getUrl())) {
                // Ignore other file transfer notifications
                return;
            }
            //Send the Call back
            if (callback != null) {
                // The bitmap is read back through AvatarImageCache from the downloaded file.
                callback.onResult(AvatarImageCache.getInstance().getAvatarImageAsBitmap(mChatId, mIsThumbnail));
            }
        }

        @Override
        public void onFileTransferFail(final FileTransfer operation, final ZKFileTransferException error) {

            // The same key check as on completion, so another transfer's failure does not reach
            // this callback.
            if (!mKey.equals(operation.getUniqueId() + operation.getUrl())) {
                // Ignore other file transfer notifications
                return;
            }
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        public void onFileTransferProgress(final FileTransfer operation) {

        }

        @Override
        public void onFileTransferStarted(final FileTransfer operation) {

        }
    }
}
