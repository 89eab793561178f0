/*
 * Keeps profile and contact media on the device and moves it to and from the S3 manager. It builds
 * per-storage folder paths, copies files between an encrypted folder and a temp folder using
 * CONTACT_IMAGE_KEY, and starts downloads and uploads. Before a profile image is uploaded it goes
 * through two crop passes, one for the full image and one for the thumbnail, and both results are
 * encrypted and recorded in ProfileDAO and the queue DAO; voice mail is encrypted and uploaded in
 * one step. A contact avatar is found from the name stored in ZalteriaConnectionDAO, and its temp
 * copy is returned, or a decrypt or download is started. Every path is built from the static
 * mCustomizedProfileFolderName when it is asked for.
 */
package com.zalteria.sdk.android.internal.media;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKFileTransferManager.Category;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageCache;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.legacy.contacts.model.FreephooConnection;
import com.zalteria.sdk.android.internal.profile.ContactAvatarSyncListener;
import com.zalteria.sdk.android.internal.profile.ProfileImageCropper;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.IMManager.CompressionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class ProfileImageHandler extends BaseMediaHandler
{
    /**
     * Created on the first getInstance call and then reused by every later call.
     */
    private static ProfileImageHandler mInstance;
    private static final String TAG = "ProfileImageHandler";
    private static final boolean DBG = false;


    /**
     * Overrides the profile folder name, and null falls back to "profile". It is read on every
     * path lookup, so a change moves all folders resolved after it.
     */
    public static String mCustomizedProfileFolderName;

    /**
     * Subfolder names under the profile base folder; getValue gives the path segment that
     * getProfileFolder appends.
     */
    private enum FileType
    {
        IMAGE("images"), THUMB("thumbnail"), VOICE_MAIL("voice_mal");

        private String value;

        FileType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private ProfileImageHandler()
    {
    }

    public static ProfileImageHandler getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ProfileImageHandler();
        }

        return mInstance;
    }

    /**
     * Records the download in the queue, starts it, and drops the cached bitmap so that the next
     * read reloads the image.
     */
    public void downloadContactImageForNumber(String contactNumber, String imageUrl, boolean isThumbnail, long timestamp)
    {
        // The file name comes from the last URL segment before the rewrite below. For example,
        // "a/Original/abc" gives fileName "abc", and for a thumbnail the URL becomes
        // "a/Thumbnail/abc". replace rewrites every occurrence of "Original".
        String fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
        Category category;
        if (isThumbnail)
        {
            imageUrl = imageUrl.replace("Original", "Thumbnail");
            category = Category.ContactImageThumbnail;
        }
        else
        {
            category = Category.ContactImage;
        }

        // The download goes into the temp folder of the category, and the image extension is
        // appended so that avatar lookups, which add the same extension, can find it.
        String downloadPath = getTempDir(category).getAbsolutePath() + File.separator + fileName
                + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);

        // The queue row is written in state INIT before the transfer starts, so it exists even
        // while the download is still running.
        ContactImageQueueDAO.getInstance().insertOrUpdate(contactNumber, imageUrl, timestamp, ContactImageQueueDAO.TYPE_DOWNLOAD, ContactImageQueueDAO.STATE_INIT);
        ZKAmazonS3Manager.getInstance().downloadFile(contactNumber, downloadPath, imageUrl,
                ZKMessage.AttachmentType.IMAGE, category);

        // The lookup adds a leading "+", so contactNumber is expected without one. Only the first
        // matching contact has its cached bitmap removed.
        List<Contact> tempContactList = ZKContactsManagerImpl.getInstance()
                .getContactsMatchingPhoneNumber("+" + contactNumber);
        if (tempContactList != null && tempContactList.size() > 0)
        {
            ContactImageCache.getInstance().removeBitmapFromCache(
                    tempContactList.get(0).getContactId());
        }

    }

    /**
     * Each of these folder getters pairs one Storage value with one FileType and goes through
     * getProfileFolder, so every call also creates the folder. getEncDir uses the ENC pairs and
     * getTempDir uses the TEMP pairs.
     */
    public String getEncProfileImageFolder()
    {
        return getProfileFolder(Storage.ENC, FileType.IMAGE);
    }

    public String getEncTempProfileImageFolder()
    {
        return getProfileFolder(Storage.TEMP, FileType.IMAGE);
    }

    public String getEncProfileThumbFolder()
    {
        return getProfileFolder(Storage.ENC, FileType.THUMB);
    }

    public String getEncTempProfileThumbFolder()
    {
        return getProfileFolder(Storage.TEMP, FileType.THUMB);
    }

    public String getEncProfileVoiceMailFolder()
    {
        return getProfileFolder(Storage.ENC, FileType.VOICE_MAIL);
    }

    public String getEncTempProfileVoiceMailFolder()
    {
        return getProfileFolder(Storage.TEMP, FileType.VOICE_MAIL);
    }

    public String getProfileImageFolder()
    {
        return getProfileFolder(Storage.NORMAL, FileType.IMAGE);
    }

    public String getProfileThumbFolder()
    {
        return getProfileFolder(Storage.NORMAL, FileType.THUMB);
    }

    public String getProfileVoiceMailFolder()
    {
        return getProfileFolder(Storage.NORMAL, FileType.VOICE_MAIL);
    }

    private String getProfileFolderName()
    {
        // A null override gives the default name; an empty string is used as it stands.
        return mCustomizedProfileFolderName == null ? "profile" : mCustomizedProfileFolderName;
    }

    public static void setCustomizedProfileFolderName(String folderName)
    {
        mCustomizedProfileFolderName = folderName;
    }

    /**
     * Returns getFolder(storage), then the profile folder name, then a trailing separator.
     * getProfileFolder relies on that trailing separator when it appends the type segment.
     */
    public String getProfileBaseFolder(Storage storage)
    {

        String folderName = getFolder(storage) + File.separator + getProfileFolderName()
                + File.separator;
        // createDir runs on every call, so the folder is created again if it has been removed
        // since the last lookup.
        createDir(folderName, true);
        return folderName;

    }

    /**
     * For example, a storage base "X" with the default name and FileType.IMAGE gives
     * "X/profile/images/". The trailing separator lets callers append a file name directly.
     */
    public String getProfileFolder(Storage storage, FileType type)
    {
        String profileFolderName = getProfileBaseFolder(storage) + type.getValue() + File.separator;
        createDir(profileFolderName, true);
        return profileFolderName;
    }

    /**
     * Maps a transfer category to its TEMP folder. Profile and contact images share one folder,
     * and so do both thumbnail kinds. Any other category falls back to the image folder.
     */
    public File getTempDir(Category category)
    {
        File tempFolder = null;
        if (category == Category.ProfileImage || category == Category.ContactImage)
        {
            tempFolder = new File(getEncTempProfileImageFolder());
        }
        else if (category == Category.ProfileImageThumbnail
                || category == Category.ContactImageThumbnail)
        {
            tempFolder = new File(getEncTempProfileThumbFolder());
        }
        else if (category == Category.ProfileVoiceMail)
        {
            tempFolder = new File(getEncTempProfileVoiceMailFolder());
        }
        else
        {
            tempFolder = new File(getEncTempProfileImageFolder());
        }
        // A second check creates the folder if it is still missing after getProfileFolder.
        if (!tempFolder.exists())
        {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Uses the same category mapping as getTempDir but with ENC storage, so one file name points
     * to matching encrypted and temp copies.
     */
    public File getEncDir(Category category)
    {
        File encFolder = null;
        if (category == Category.ProfileImage || category == Category.ContactImage)
        {
            encFolder = new File(getEncProfileImageFolder());
        }
        else if (category == Category.ProfileImageThumbnail
                || category == Category.ContactImageThumbnail)
        {
            encFolder = new File(getEncProfileThumbFolder());
        }
        else if (category == Category.ProfileVoiceMail)
        {
            encFolder = new File(getEncProfileVoiceMailFolder());
        }
        else
        {
            encFolder = new File(getEncProfileImageFolder());
        }

        if (!encFolder.exists())
        {
            encFolder.mkdirs();
        }

        return encFolder;

    }

    /**
     * Reads the named file from the ENC folder of the category and writes it into the TEMP folder
     * of the same category. It returns what the base decryptFile returns, and callers then expect
     * the result at tempDir/name.
     */
    public String decryptImage(String decryptFileName, Category category)
    {
        File srcEnc = getEncDir(category);
        File dstDec = getTempDir(category);

        return decryptFile(srcEnc, dstDec, decryptFileName, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * The reverse of decryptImage: the named file moves from the TEMP folder into the ENC folder
     * with the same key.
     */
    public String encryptFromTemp(String encryptFileName, Category category)
    {
        File srcDec = getTempDir(category);
        File dstEnc = getEncDir(category);
        return encryptFromTemp(srcDec, dstEnc, encryptFileName, ConstantUtil.CONTACT_IMAGE_KEY);
    }

    /**
     * Returns a path only when both the encrypted copy and its temp copy exist. Otherwise it
     * starts the async overload with a null callback and returns null at once; that overload
     * decrypts or downloads the file and reports the path through ContactAvatarSyncListener.
     * Callers should expect null first and an update later.
     */
    public String getContactAvatar(final long contactId, final boolean isThumbnail)
    {
        String contactImage = ZalteriaConnectionDAO.getInstance().getProfileImage(contactId);

        if (TextUtils.isEmpty(contactImage))
        {
            return null;
        }

        File encFile = getEncDir(isThumbnail ? Category.ContactImageThumbnail
                : Category.ContactImage);

        // The DAO stores a base name, and the image extension is added here to match the name on
        // disk.
        String encName = contactImage + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);

        if (new File(encFile, encName).exists())
        {
            File decFile = getTempDir(isThumbnail ? Category.ContactImageThumbnail
                    : Category.ContactImage);
            File decfile = new File(decFile, encName);
            if (decfile.exists())
            {
                return decfile.getAbsolutePath();
            }
            else
            {
                getContactAvatar(null, contactId, isThumbnail);
                return null;
            }
        }
        else
        {
            getContactAvatar(null, contactId, isThumbnail);
            return null;
        }
    }

    /**
     * Reports whether a file named name is in the encrypted folder of the category. name must
     * split on "_" into two or three parts, and only files starting with the first part are
     * compared. Only ProfileImage and ProfileVoiceMail select a folder here.
     */
    public boolean isProfileItemExists(String name, Category category)
    {

        if (TextUtils.isEmpty(name))
        {
            return false;
        }

        String[] split = name.split("_");

        if (split == null || (split.length != 2 && split.length != 3))
        {
            return false;
        }
        // For example, "u1_vm_1700" gives the prefix "u1". Files without that prefix are skipped
        // before the full comparison.
        String namePrefix = split[0];

        String encProfileFolder = null;

        boolean exists = false;
        if (category == Category.ProfileImage)
        {
            encProfileFolder = getEncProfileImageFolder();
        }
        else if (category == Category.ProfileVoiceMail)
        {
            encProfileFolder = getEncProfileVoiceMailFolder();
        }

        File profileFolder = new File(encProfileFolder);
        File[] listFiles = profileFolder.listFiles();
        if (listFiles == null)
        {
            return false;
        }

        for (File file : listFiles)
        {
            // The media-scanner marker file is never treated as a profile item.
            if (file.getName().equalsIgnoreCase(".nomedia"))
            {
                continue;
            }

            // Voice-mail names are compared as whole file names, so name must include the
            // extension.
            if (category == Category.ProfileVoiceMail)
            {
                if (file.getName().startsWith(namePrefix))
                {
                    if (file.getName().equalsIgnoreCase(name))
                    {
                        exists = true;
                    }
                }
            }
            else
            {
                if (file.getName().startsWith(namePrefix))
                {
                    String fileName = file.getName();
                    // The extension is removed only when the dot is not the first character, so a
                    // name such as ".x" is compared unchanged.
                    int extensionPos = fileName.lastIndexOf(".");
                    if (extensionPos > 0)
                    {
                        fileName = fileName.substring(0, extensionPos);
                    }

                    if (fileName.equalsIgnoreCase(name))
                    {
                        exists = true;
                    }
                }

            }
        }

        // The loop does not stop at a match, and the result is true if any file matched, ignoring
        // case.
        return exists;
    }

    /**
     * Stores and uploads a new profile item. Voice mail is named id_vm_millis; any other category
     * gets a UUID built from the current millisecond string. For ProfileImage the crop runs
     * asynchronously and null is returned; for voice mail the path returned by
     * storeOriginalFileInEncExDir is returned. Any other category does nothing and returns null.
     */
    public String uploadFile(Uri originalUri, Category category, String id, final long profilePkId)
    {
        String name;
        String deniUri = null;
        if (category == Category.ProfileVoiceMail)
        {
            name = id + "_" + "vm" + "_" + System.currentTimeMillis();
        }
        else
        {
            String number = String.valueOf(System.currentTimeMillis());
            // nameUUIDFromBytes builds a version-3 UUID from an MD5 hash of the bytes, so two
            // calls in the same millisecond produce the same name.
            UUID uuid = UUID.nameUUIDFromBytes(number.trim().getBytes());
            name = uuid.toString().trim();
        }

        switch (category)
        {

        case ProfileImage:
            // The crop callbacks store, record and upload the files later, so nothing is saved by
            // the time this method returns.
            cropProfileImage(originalUri.getPath(), name, false, id, profilePkId);
            break;

        case ProfileVoiceMail:
            String fileName = name + ".wav";
            // The file name with ".wav" is recorded in ProfileDAO and then encrypted into the
            // voice-mail folders.
            deniUri = storeOriginalFileInEncExDir(originalUri, fileName, category, profilePkId);

            {
                // The source file is deleted only after the encrypted copy has been made; the
                // result of delete is not checked.
                File tempFile = new File(originalUri.getPath());
                tempFile.delete();
            }

            Uri encUri = Uri.fromFile(new File(deniUri));
            // The encrypted file is uploaded under the plain file name.
            ZKAmazonS3Manager.getInstance().uploadFile(encUri, fileName, category);
            break;

        default:
            break;
        }
        return deniUri;

    }

    /**
     * Records encFileName in ProfileDAO for ProfileImage and ProfileVoiceMail only, so a thumbnail
     * updates no row. It then copies the source into the TEMP and ENC folders of the category and
     * returns what copyFromOriginalAndEncrypt gives; callers use that value as the path of the
     * file to upload.
     */
    private String storeOriginalFileInEncExDir(Uri originalImage, String encFileName,
            Category category, final long profilePkId)
    {

        File ancFileOriginalImage = new File(originalImage.getPath());
        File category_temp = getTempDir(category);
        File category_exp = getEncDir(category);

        // The database row is updated before the file is copied.
        switch (category)
        {
        case ProfileImage:
            ProfileDAO.getInstance().updateProfileImage(profilePkId, encFileName);
            break;

        case ProfileVoiceMail:
            ProfileDAO.getInstance().updateProfileVoiceMail(profilePkId, encFileName);

            break;
        }

        // copy and encrypt original file in temp and enc directory of the particular category
        String contactImageThumb = copyFromOriginalAndEncrypt(ancFileOriginalImage, category_temp,
                category_exp, encFileName, ConstantUtil.CONTACT_IMAGE_KEY);

        return contactImageThumb;
    }

    // auto cropping for image
    private void cropProfileImage(final String fileLoc, final String name,
            final boolean alreadyResized, final String id, final long profilePkId)
    {
        // Runs in two passes. The first pass (alreadyResized false) crops fileLoc and calls itself
        // again on the output with alreadyResized true. When the second pass completes, fileLoc
        // holds the first-pass output and resizedImagePath holds the second-pass output, which is
        // stored as the thumbnail. The source passed to the first pass is not deleted here.
        ProfileImageCropper cropper = new ProfileImageCropper(
                new CompressionListener()
                {

                    @Override
                    public void onCompressCompleted(int taskId, String resizedImagePath)
                    {

                        // A false flag means only the first crop has finished, so the second one
                        // has to run before anything is stored.
                        if (alreadyResized == false)
                        {
                            // crop again, this time producing the thumbnail
                            cropProfileImage(resizedImagePath, name, true, id, profilePkId);
                        }
                        else
                        {
                            // save local files
                            if (!TextUtils.isEmpty(fileLoc) && !TextUtils.isEmpty(name)
                                    && !TextUtils.isEmpty(resizedImagePath))
                            {
                                String ext = ZKFileUtil
                                        .getFileExtension(ZKMessage.AttachmentType.IMAGE);
                                // Both images use the same name plus extension; they are kept
                                // apart only by their category folders.
                                String originalImageEnc = storeOriginalFileInEncExDir(
                                        Uri.fromFile(new File(fileLoc)), name + ext,
                                        Category.ProfileImage, profilePkId);
                                String thumbnailImageEnc = storeOriginalFileInEncExDir(
                                        Uri.fromFile(new File(resizedImagePath)), name + ext,
                                        Category.ProfileImageThumbnail, profilePkId);

                                // delete temporary files
                                new File(fileLoc).delete();
                                // Both crop outputs are intermediate files and are removed once
                                // they have been encrypted into place.
                                new File(resizedImagePath).delete();

                                // update the time stamp of the image
                                ContactImageQueueDAO.getInstance().insertOrUpdate(id,
                                        originalImageEnc, System.currentTimeMillis(), ContactImageQueueDAO.TYPE_UPLOAD, ContactImageQueueDAO.STATE_INIT);
                                ZKAmazonS3Manager.getInstance().uploadProfile(
                                        Uri.fromFile(new File(originalImageEnc)),
                                        Uri.fromFile(new File(thumbnailImageEnc)), name, id);
                            }
                        }

                    }

                    // A failure in either pass is dropped: nothing is stored, nothing is uploaded,
                    // and the caller is not told.
                    @Override
                    public void onCompressFailed(int taskId, int errorCode, String message)
                    {
                        // nothing to do here
                    }
                }, fileLoc, alreadyResized, 0);

        cropper.cropImage();
    }

    /**
     * If imagePath contains "/", only its last segment is kept and saved to ProfileDAO; for
     * example "/a/b/x" becomes "x". The bare name is then decrypted into the temp folder and
     * decryptImage's result is returned. A null or empty path is returned unchanged.
     */
    public String setProfileImageUri(String imagePath, long pkId)
    {
        String setImagePath = imagePath;

        if (!TextUtils.isEmpty(imagePath))
        {
            if (imagePath.contains("/"))
            {
                imagePath = imagePath.substring(imagePath.lastIndexOf("/") + 1);
                ProfileDAO.getInstance().updateProfileImage(pkId, imagePath);
            }

            setImagePath = decryptImage(imagePath, Category.ProfileImage);
        }

        return setImagePath;
    }

    /*
     * deletes the items whose name does not match passed name in profile folder
     */
    public void updateProfileFolder(String name, Category category)
    {
        // Nothing is deleted unless name splits on "_" into two or three parts. For any file
        // starting with that first part, the same match as in isProfileItemExists keeps it, and a
        // mismatch deletes it.
        if (TextUtils.isEmpty(name))
        {
            return;
        }

        String encProfileFolder = null;

        String[] split = name.split("_");

        if (split == null || (split.length != 2 && split.length != 3))
        {
            return;
        }
        String namePrefix = split[0];

        if (category == Category.ProfileImage)
        {
            encProfileFolder = getEncProfileImageFolder();
        }
        else if (category == Category.ProfileVoiceMail)
        {
            encProfileFolder = getEncProfileVoiceMailFolder();
        }
        else
        {
            // Unlike isProfileItemExists, every category other than voice mail uses the encrypted
            // image folder here.
            encProfileFolder = getEncProfileImageFolder();
        }

        File profileFolder = new File(encProfileFolder);
        File[] listFiles = profileFolder.listFiles();
        if (listFiles == null)
        {
            return;
        }

        for (File file : listFiles)
        {
            if (file.getName().equalsIgnoreCase(".nomedia"))
            {
                continue;
            }

            if (category == Category.ProfileVoiceMail)
            {
                if (file.getName().startsWith(namePrefix))
                {
                    if (!file.getName().equalsIgnoreCase(name))
                    {
                        file.delete();
                    }
                }
            }
            else
            {
                if (file.getName().startsWith(namePrefix))
                {
                    String fileName = file.getName();
                    int extensionPos = fileName.lastIndexOf(".");
                    if (extensionPos > 0)
                    {
                        fileName = fileName.substring(0, extensionPos);
                    }

                    // For example, with name "u1_a" a file "u1_b" plus extension is deleted, while
                    // "u1_a" plus extension stays.
                    if (!fileName.equalsIgnoreCase(name))
                    {
                        file.delete();
                    }
                }

            }
        }
    }

    /**
     * Runs on a new "Getting_Avatar" thread each call, and the callback is invoked on that thread.
     * With no stored image it reports null. If the encrypted copy exists it is decrypted when
     * needed; a null callback sends the temp path to ContactAvatarSyncListener, and otherwise the
     * callback gets the cached bitmap. If there is no encrypted copy, the work passes to
     * ContactImageUtils with the same callback.
     */
    public void getContactAvatar(final Callbacks.ResultCallback<Bitmap> callback,
            final long contactId, final boolean isThumbnail)
    {
        Thread t = new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                String contactImage = ZalteriaConnectionDAO.getInstance().getProfileImage(contactId);

                if (TextUtils.isEmpty(contactImage))
                {
                    if (callback != null)
                    {
                        callback.onResult(null);
                    }

                    return;
                }

                File encFile = getEncDir(isThumbnail ? Category.ContactImageThumbnail
                        : Category.ContactImage);

                String encName = contactImage
                        + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);

                if (new File(encFile, encName).exists())
                {
                    File decFile = getTempDir(isThumbnail ? Category.ContactImageThumbnail
                            : Category.ContactImage);
                    File decfile = new File(decFile, encName);

                    // Decryption runs only when no temp copy exists, so repeated calls reuse the
                    // earlier result.
                    if (!decfile.exists())
                    {
                        decryptImage(encName, isThumbnail ? Category.ContactImageThumbnail
                                : Category.ContactImage);
                    }

                    if (callback == null)
                    {
                        // The listener needs the connection's number, so the connection is loaded
                        // by contactId.
                        FreephooConnection connection = ZalteriaConnectionDAO.getInstance()
                                .getFreeZalteriaConnection(contactId);

                        ContactAvatarSyncListener.getInstance().onAvatarUpdateSuccess(
                                connection.number, contactId, isThumbnail,
                                decfile.getAbsolutePath());
                    }
                    else
                    {
                        // The bitmap comes from ContactImageCache, which reads it on its own after
                        // the temp file has been prepared above.
                        callback.onResult(ContactImageCache.getInstance().getContactImageAsBitmap(
                                contactId, isThumbnail));
                    }
                }
                else
                {
                    // A missing encrypted copy means the image was never downloaded, so the
                    // download is requested from here for both sizes.
                    ContactImageUtils.getInstance().downloadContactThumbnailForContactId(callback,
                            contactId, isThumbnail);
                }
            }
        }, "Getting_Avatar");
        t.start();
    }

    /**
     * Returns null for contacts that are not Zalteria users, contacts without an image, or a missing
     * file. The caller owns the returned stream and must close it.
     */
    public InputStream checkForZalteriaProfileImageAsStream(long contactId, boolean isThumbnail)
    {
        InputStream inputStream = null;

        // check if the contact is zalteria user
        boolean isZalteriaUser = ContactsZalteriaInfoCacher.isPeopleZalteriaUser(contactId);

        // For contacts who are not users, null is returned without any DAO or file lookup.
        if (isZalteriaUser)
        {
            // check if an image is available
            String profileImage = ZalteriaConnectionDAO.getInstance().getProfileImage(contactId);

            if (!TextUtils.isEmpty(profileImage))
            {
                String fileName = profileImage
                        + ZKFileUtil.getFileExtension(ZKMessage.AttachmentType.IMAGE);

                File decFile = getTempDir(isThumbnail ? Category.ContactImageThumbnail
                        : Category.ContactImage);
                File decfile = new File(decFile, fileName);

                // If the temp copy is missing and the encrypted copy exists, the file is
                // decrypted. If both are missing, a download is requested only for the full-size
                // image, and a thumbnail request just returns null.
                if (!decfile.exists())
                {
                    File encFile = getEncDir(isThumbnail ? Category.ContactImageThumbnail
                            : Category.ContactImage);

                    File file = new File(encFile, fileName);
                    if (!file.exists())
                    {
                        if (!isThumbnail)
                            ContactImageUtils.getInstance().downloadContactImageForContactId(
                                    contactId);

                        return inputStream;
                    }

                    else
                    {

                        decryptImage(fileName, isThumbnail ? Category.ContactImageThumbnail
                                : Category.ContactImage);
                    }
                }

                // If opening the file fails, for example because decryption left no temp copy, a
                // full-size download is requested and null is returned.
                try
                {
                    inputStream = new FileInputStream(decfile);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    if (!isThumbnail)
                        ContactImageUtils.getInstance().downloadContactImageForContactId(contactId);
                    return null;
                }

            }
        }

        return inputStream;
    }
}
