/*
 * Exports the locally stored chats as one zip: each chat becomes a JSON object holding its
 * participants, its messages from the given date range and each message's status records, and all
 * chats are written to a single JSON file in a new per-export folder. Attachment files chosen by
 * the content-type set are handed to the media handler, which places them in that folder's
 * "original" and "thumbnail" subfolders. The folder is then zipped, with AES-256 encryption when a
 * password is given, and then deleted. The zip path goes to the callback's onSuccess. The steps
 * run in a fixed order: check the input, gather the chats, build and write the JSON, zip, delete
 * the folder. Early stops report a ChatExportResult through onPartial.
 */
package com.zalteria.sdk.android.internal.backup;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.media.BaseMediaHandler;
import com.zalteria.sdk.android.model.MessageRecord;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; it keeps no state between exports, so each exportChats call works only
 * on its own local variables and files.
 */
public class ExportManager extends BackupBase {
    private final static String TAG = ExportManager.class.getSimpleName();
    private final static boolean DBG = false;

    /**
     * The one shared instance, created on the first getInstance call and kept in this static field
     * from then on.
     */
    private static ExportManager mInstance;

    /**
     * Private, so instances come only from getInstance.
     */
    private ExportManager() {
    }

    /**
     * Reads every chat row from the DAO cursor by absolute position and converts each row with
     * readChatFromCursor. A null cursor yields an empty list, which exportChats reports as
     * NoChatsToExport. The cursor is closed here once all rows are read.
     */
    private ArrayList<ZKChatImpl> getChats() {
        Cursor cursor = IMChatDAO.getInstance().getAllChats();
        ArrayList<ZKChatImpl> allChats = new ArrayList<>();
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); ++i) {
                // Positioning the cursor on row i first is what makes readChatFromCursor read that
                // row rather than the current one.
                cursor.moveToPosition(i);
                allChats.add(IMChatDAO.getInstance().readChatFromCursor(cursor));
            }
            cursor.close();
        }
        return allChats;
    }

    /**
     * Returns the same instance on every call after the first.
     */
    public static ExportManager getInstance() {
        if (mInstance == null) {
            mInstance = new ExportManager();
        }
        return mInstance;
    }

    /**
     * Builds "<user external base folder>/export" and has ZKFileStorage create it. Both the
     * per-export folder and the finished zip sit directly inside this folder.
     */
    private String getStorageFolder() {
        String exportPath = ZKFileStorage.getUserExternalBaseFolder()
                + File.separator + "export";
        ZKFileStorage.createDir(exportPath, true);
        return exportPath;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in UTC, whatever the device time zone;
     * for example, 0 becomes "1970-01-01 00:00:00". A new formatter is built on each call.
     */
    private String getUTCTime(long time) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    /**
     * Results come only through callBack, which may be null. fromDate and toDate go unchanged to
     * the message query, and contentType chooses which attachment files end up in the zip.
     */
    public void exportChats(final String inputPwd, EnumSet<IMManager.ChatExportContentType> contentType,
                            long fromDate, long toDate,
                            final Callbacks.PartialCallback<String, IMManager.ChatExportResult> callBack) {
        ZKMessageImpl msg;
        // Only a positive toDate below fromDate is rejected: from 2000 and to 1000 stops here, but
        // from 2000 and to 0 passes on to the query.
        if (toDate < fromDate && toDate > 0) {
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.InvalidDateRange, "From time should less than to time");
            }
            return;
        }
        long userId = UserDao.getInstance().getActiveUserId();
        // A userId of -1 stops the export. Otherwise this id filters both the message query and
        // the status-record query below.
        if (userId == -1) {
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.ExportFailed, "Not able to get the active user");
            }
            return;
        }

        // A null set is treated as IncludeAll, so every attachment original, plus image and video
        // thumbnails, is exported.
        if (contentType == null) {
            contentType = EnumSet.of(IMManager.ChatExportContentType.IncludeAll);
        }
        ArrayList<ZKChatImpl> allChats = getChats();
        if (allChats.size() == 0) {
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.NoChatsToExport, "No chats to export");
            }
            return;
        }

        final String number = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        // The number and the current millis name the folder: number "123" at 1700000000000 gives
        // "+123_1700000000000". The zip takes the same name plus ".zip", so each zip matches its
        // working folder.
        String folderName = "+" + number + "_" + System.currentTimeMillis();
        File saveFolder = new File(getStorageFolder(), folderName);
        File outputFile = new File(getStorageFolder(), folderName + ".zip");

        ZKFileStorage.createDir(saveFolder.getAbsolutePath(), false);
        // The JSON file is named after the owner's number and sits at the root of the export
        // folder, next to the two attachment subfolders.
        File archiveFile = new File(saveFolder, "+" + number + ".json");
        File originalFolder = new File(saveFolder, "original");
        File thumbnailFolder = new File(saveFolder, "thumbnail");
        ZKFileStorage.createDir(originalFolder.getAbsolutePath(), false);
        ZKFileStorage.createDir(thumbnailFolder.getAbsolutePath(), false);

        JSONArray chats = new JSONArray();

        try {
            int mAllChatsCount = allChats.size();
            for (int j = 0; j < mAllChatsCount; j++) {
                ZKChatImpl mZalChatImpl = allChats.get(j);
                // Null list entries are skipped without stopping the export.
                if (mZalChatImpl == null) {
                    continue;
                }
                JSONObject currentChat = new JSONObject();
                JSONArray alChatPar = new JSONArray();
                // This array is built for every chat but written only for group chats; a
                // one-to-one chat stores just its first participant's number as a plain string.
                if (mZalChatImpl.getParticipants() != null) {
                    for (int k = 0; k < mZalChatImpl.getParticipants().size(); k++) {
                        Participant participant = mZalChatImpl.getParticipants().get(k);
                        JSONObject parObj = new JSONObject();
                        parObj.put("id", participant.getMobileNumber());
                        // Roles, like the other enum values below, are stored as ordinals, so
                        // reordering those enums changes what gets exported.
                        parObj.put("role", participant.getAffiliation().ordinal());
                        alChatPar.put(parObj);
                    }
                }

                List<ZKMessageImpl> archivedMessages = IMMessageDAO.getInstance().getAllMessageInListByChatId(mZalChatImpl.getId(),
                        fromDate, toDate, userId);
                JSONArray allMessages = new JSONArray();
                // A chat with no messages in the range is left out of the export completely,
                // because currentChat is added to chats only inside this branch.
                if (archivedMessages != null && archivedMessages.size() > 0) {
                    for (int i = 0; i < archivedMessages.size(); i++) {
                        msg = archivedMessages.get(i);
                        String message_id = msg.getMessageId();
                        // Each message's status records become its msgStatus array. The record's
                        // identifier id is formatted as a UTC time for stateTS.
                        ArrayList<MessageRecord> messageRecords = IMMessageStatusDAO.getInstance().getStatusForMessageId(message_id, userId);
                        JSONArray msgStates = new JSONArray();
                        if (messageRecords != null) {
                            for (int k = 0; k < messageRecords.size(); k++) {
                                MessageRecord record = messageRecords.get(k);
                                JSONObject recordObj = new JSONObject();
                                recordObj.put("archiveId", record.getArchiveId());
                                recordObj.put("state", record.getStatus().ordinal());
                                if (record.getSender() != null) {
                                    recordObj.put("sender", record.getSender().getMobileNumber());
                                }
                                recordObj.put("stateTS", getUTCTime(record.getIdentifierId()));
                                msgStates.put(recordObj);
                            }
                        }
                        JSONObject baseObj = new JSONObject();
                        if (msg.getSender() != null) {
                            baseObj.put("sender", msg.getSender().getMobileNumber());
                        }
                        baseObj.put("createdAt", getUTCTime(msg.getCreationTimestamp()));
                        // The stored attachment type is converted by getExportAttachmentType
                        // before it is written.
                        baseObj.put("messageType", getExportAttachmentType(msg.getAttachmentType()));
                        baseObj.put("msgID", msg.getMessageId());
                        baseObj.put("archiveId", msg.getArchiveId());
                        baseObj.put("body", msg.getBody());
                        baseObj.put("senderType", msg.getSenderType().ordinal());
                        baseObj.put("state", msg.getState().ordinal());
                        baseObj.put("msgStatus", msgStates);
                        baseObj.put("editState", msg.getMessageContentState().ordinal());
                        // Optional timestamps are written only when positive, so a zero leaves the
                        // field out of the JSON rather than exporting 1970.
                        if (msg.getValidityTimestamp() > 0)
                            baseObj.put("validTS", getUTCTime(msg.getValidityTimestamp()));
                        if (msg.getValidFor() > 0)
                            baseObj.put("validFor", msg.getValidFor());
                        if (msg.getExpiryTimestamp() > 0)
                            baseObj.put("expireTS", getUTCTime(msg.getExpiryTimestamp()));
                        if (msg.getReadBeginTimestamp() > 0)
                            baseObj.put("readAt", getUTCTime(msg.getReadBeginTimestamp()));
                        if (msg.getDeliveryTimestamp() > 0)
                            baseObj.put("deliveredAt", getUTCTime(msg.getDeliveryTimestamp()));
                        baseObj.put("customField", msg.getCustomField1());

                        // Attachments other than location get an encryption name and a file name,
                        // and possibly file moves. Location messages get a location object
                        // instead. NONE gets neither.
                        if (msg.getAttachmentType() != ZKMessage.AttachmentType.NONE
                                && msg.getAttachmentType() != ZKMessage.AttachmentType.LOCATION) {
                            baseObj.put("encryption", msg.getEncryptionAlgorithmName());
                            baseObj.put("attachmentName", msg.getAttachmentName());
                            // Copy the attachment files selected by the content types into the export folder
                            if (!contentType.contains(IMManager.ChatExportContentType.IncludeNothing)) {
                                // IncludeAll takes precedence over the per-type flags and covers
                                // originals of every attachment type, plus thumbnails for images
                                // and videos.
                                if (contentType.contains(IMManager.ChatExportContentType.IncludeAll)) {
                                    // The last argument picks the thumbnail (true) or the original
                                    // (false), matching the folder it is sent to.
                                    AttachmentMediaHandler.getInstance().moveEncFileToPath(msg.getMessageId(),
                                            originalFolder.getPath(), msg.getAttachmentType(), false);
                                    if (msg.getAttachmentType() == ZKMessage.AttachmentType.IMAGE
                                            || msg.getAttachmentType() == ZKMessage.AttachmentType.VIDEO) {
                                        AttachmentMediaHandler.getInstance().moveEncFileToPath(msg.getMessageId(),
                                                thumbnailFolder.getPath(), msg.getAttachmentType(), true);
                                    }
                                } else if ((contentType.contains(IMManager.ChatExportContentType.IncludeImages)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.IMAGE)
                                        || (contentType.contains(IMManager.ChatExportContentType.IncludeAudios)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.AUDIO)
                                        || (contentType.contains(IMManager.ChatExportContentType.IncludeVideos)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.VIDEO)
                                        || (contentType.contains(IMManager.ChatExportContentType.IncludeContacts)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.CONTACT)
                                        || (contentType.contains(IMManager.ChatExportContentType.IncludeFiles)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.FILE)) {

                                    // For example, with {IncludeImages, IncludeFiles} an IMAGE or
                                    // FILE attachment goes to "original", but an AUDIO attachment
                                    // does not.
                                    AttachmentMediaHandler.getInstance().moveEncFileToPath(msg.getMessageId(),
                                            originalFolder.getPath(), msg.getAttachmentType(), false);
                                }
                                // Thumbnails are checked separately from originals, so
                                // {IncludeThumbnails} alone exports only the thumbnails of images
                                // and videos, with no originals.
                                if ((contentType.contains(IMManager.ChatExportContentType.IncludeThumbnails)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.IMAGE)
                                        || contentType.contains(IMManager.ChatExportContentType.IncludeThumbnails)
                                        && msg.getAttachmentType() == ZKMessage.AttachmentType.VIDEO) {
                                    AttachmentMediaHandler.getInstance().moveEncFileToPath(msg.getMessageId(),
                                            thumbnailFolder.getPath(), msg.getAttachmentType(), true);
                                }
                            }
                        } else if (msg.getAttachmentType() == ZKMessage.AttachmentType.LOCATION) {
                            // The horizontal accuracy is written under accuracyH, next to the
                            // separate vertical value.
                            JSONObject loc = new JSONObject();
                            loc.put("latitude", msg.getLatitude());
                            loc.put("longitude", msg.getLongitude());
                            loc.put("altitude", msg.getAltitude());
                            loc.put("accuracyH", msg.getAccuracy());
                            loc.put("accuracyV", msg.getVerticalAccuracy());
                            baseObj.put("location", loc);
                        }
                        allMessages.put(baseObj);
                    }
                    // The chat-level fields are written only after every message has been added to
                    // allMessages.
                    String chatId = mZalChatImpl.getChatId();
                    currentChat.put("chatID", chatId);
                    currentChat.put("chatType", mZalChatImpl.getChatType().ordinal());
                    currentChat.put("isGroupChat", mZalChatImpl.isGroupChat() ? 1 : 0);
                    currentChat.put("messages", allMessages);
                    currentChat.put("chatState", mZalChatImpl.getChatState().ordinal());
                    if (mZalChatImpl.getLastMsgTS() > 0)
                        currentChat.put("lastMsgTS", getUTCTime(mZalChatImpl.getLastMsgTS()));
                    currentChat.put("lastMsgSender", mZalChatImpl.getLastMsgSender());
                    currentChat.put("lastMessageTime", mZalChatImpl.getLastMsgBody());
                    currentChat.put("profileId", mZalChatImpl.getProfileId());
                    if (mZalChatImpl.isGroupChat()) {
                        JSONObject groupObj = new JSONObject();
                        groupObj.put("description", mZalChatImpl.getGroupChatDescription());
                        groupObj.put("name", mZalChatImpl.chatName());
                        // When the server avatar path is non-empty it is stored as is and also
                        // with the chat-avatar thumbnail path in front; otherwise groupInfo has no
                        // avatar keys.
                        String serverPath = IMChatDAO.getInstance().getServerAvatarUrl(mZalChatImpl.getChatID());
                        if (!TextUtils.isEmpty(serverPath)) {
                            groupObj.put("avatar", serverPath);
                            groupObj.put("thumbnail", BaseMediaHandler.getThumbnailChatAvatarPath() + serverPath);
                        }
                        currentChat.put("groupInfo", groupObj);
                    }
                    // "participants" takes two shapes: the full role array for a group chat, or a
                    // single number string for any other chat.
                    if (mZalChatImpl.isGroupChat()) {
                        currentChat.put("participants", alChatPar);
                    } else if (mZalChatImpl.getParticipants() != null && mZalChatImpl.getParticipants().size() > 0) {
                        currentChat.put("participants", mZalChatImpl.getParticipants().get(0).getMobileNumber());
                    }
                    chats.put(currentChat);
                }
            }
        } catch (JSONException e) {
            // A JSON error while building the chats stops the export before the JSON file or the
            // zip is written.
            e.printStackTrace();
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.ExportFailed, "Export failed");
            }
            return;
        }

        // The chats are wrapped as {"archive": {...}} together with the owner, the export time,
        // the API domain, the customer id and the latest archive id.
        JSONObject archive = new JSONObject();
        JSONObject superData = new JSONObject();
        try {
            archive.put("owner", "+" + number);
            archive.put("archivedAt", getUTCTime(System.currentTimeMillis()));
            archive.put("chats", chats);
            archive.put("vendor", WebApiClientV2.getDomainName());
            archive.put("userId", SettingsManager.getInstance().getUserContainer().getCustomerId());
            archive.put("archiveID", LatestArchiveIdHelper.readLatestArchiveId());
            superData.put("archive", archive);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The whole JSON is written in one go. The finally block flushes and closes the writer
        // whether or not the write succeeded.
        FileWriter file = null;
        try {
            file = new FileWriter(archiveFile);
            file.write(superData.toString());
        } catch (IOException e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.ExportFailed, "Export failed");
                return;
            }
        } finally {
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        // Pack the export folder into the zip file, encrypted with AES-256 when a password is given
        try {
            // DEFLATE at normal level applies to every entry, with or without encryption.
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.NORMAL);

            ZipFile mZipFile = new ZipFile(outputFile);

            // A null or empty password produces an unencrypted zip; otherwise every entry is
            // AES-256 encrypted with this password.
            if (!TextUtils.isEmpty(inputPwd)) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(EncryptionMethod.AES);
                zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                mZipFile.setPassword(inputPwd.toCharArray());
            }
            File fileOrDirectoryToAdd = new File(saveFolder.getAbsolutePath());
            // saveFolder was created above as a directory, so its whole tree is added through
            // addFolder.
            if (fileOrDirectoryToAdd.isFile()) {
                mZipFile.addFile(fileOrDirectoryToAdd, zipParameters);
            } else if (fileOrDirectoryToAdd.isDirectory()) {
                mZipFile.addFolder(fileOrDirectoryToAdd, zipParameters);
            }
            // The working folder is deleted only once the zip has been written; on a ZipException
            // this line is skipped and the folder stays on disk.
            FileUtils.deleteFile(saveFolder.getAbsolutePath());
            if (callBack != null) {
                // onSuccess receives the absolute path of the finished zip.
                callBack.onSuccess(outputFile.getAbsolutePath());
            }
        } catch (ZipException e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.onPartial(IMManager.ChatExportResult.ExportFailed, "Export failed");
            }
        }
    }
}
