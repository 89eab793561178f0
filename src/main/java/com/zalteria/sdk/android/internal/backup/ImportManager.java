/*
 * Imports a password-protected or plain zip chat archive into the local chat, message and status
 * tables, then moves its media into encrypted storage. The public importChats(path, ...) clears
 * and re-extracts the import folder and takes the first top-level entry as the archive folder.
 * Inside it, the first file whose name contains ".json" goes to importData, which checks vendor,
 * owner and customer before handing the chats to importChats(JSONArray) and addMessagesForChat.
 * importMedia then handles the "thumbnail" and "original" folders. Media must come after the JSON,
 * because media files are matched to messages through the two static maps that the message pass
 * fills.
 */
package com.zalteria.sdk.android.internal.backup;

import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks.ResultCallback;
import com.zalteria.sdk.android.Chat.ChatFetchingState;
import com.zalteria.sdk.android.Chat.ChatType;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.media.AttachmentMediaHandler;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton; the two static maps below are the only state shared between the
 * message pass and the media pass.
 */
public class ImportManager extends BackupBase {

    private static ImportManager mInstance = null;
    private final static String TAG = "ImportManager";
    /**
     * Passed to ZKFileStorage.createDir when the import folder is created.
     */
    private static final boolean DBG = false;

    /**
     * Message id to the attachment type parsed from the archive, filled in addMessagesForChat; the
     * media pass reads it first and falls back to an IMMessageDAO lookup only when an id has no
     * entry.
     */
    private static HashMap<String, AttachmentType> messageAttachmentTypeCache = new HashMap<>();
    /**
     * Keyed by SimpleCrypto.md5(messageId), valued by messageId; the media pass looks up each
     * file's name here, so a media file is matched only when its name equals the md5 of a message
     * id imported earlier.
     */
    private static HashMap<String, String> messageMessageMd5Cache = new HashMap<>();

    private ImportManager() {
    }

    public static ImportManager getInstance() {
        if (mInstance == null) {
            mInstance = new ImportManager();
        }
        return mInstance;
    }

    /**
     * Rebuilt and created on every call, so callers can use it right after deleting the folder.
     */
    private String getStorageFolder() {

        String folder = ZKFileStorage.getUserExternalBaseFolder() + File.separator + "import";
        ZKFileStorage.createDir(folder, DBG);
        return folder;
    }

    /**
     * Returns true only after the chats have been imported, and then sends no callback, leaving
     * the success report to the caller. Each false return sends its reason first: NotValidFile for
     * unparseable JSON, a missing "archive" object or a vendor mismatch, NotRelatedToPresentUser
     * for an owner or customer mismatch, and NoChatsToImport when "chats" is missing.
     */
    private boolean importData(final File file, ResultCallback<IMManager.ChatImportResult> callBack) {


        final StringBuilder content = FileUtils.readFile(file.getAbsolutePath(), "UTF-8");
        // The registered number gets a "+" prefix to match the archive's "owner" field; for
        // example "123456" becomes "+123456" and is compared ignoring case.
        String userId = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        String vendor = WebApiClientV2.getDomainName();

        JSONObject json = null;
        try {
            json = new JSONObject(content.toString());
            json = json.optJSONObject("archive");
            if (json != null) {

                String phoneNumber = json.optString("owner");
                String vendorn = json.optString("vendor");
                String cusId = json.optString("userId");

                // Either vendor being empty counts as a vendor mismatch, which reports
                // NotValidFile rather than NotRelatedToPresentUser.
                if (!TextUtils.isEmpty(vendorn) && !TextUtils.isEmpty(vendor) && vendor.equalsIgnoreCase(vendorn)) {

                    // All four conditions must hold: owner non-empty and equal to the prefixed
                    // number, and userId non-empty and equal to the stored customer id.
                    if (!(!TextUtils.isEmpty(phoneNumber) && userId.equalsIgnoreCase(phoneNumber) &&
                            !TextUtils.isEmpty(cusId) && cusId.equalsIgnoreCase(SettingsManager.getInstance().getCustomerId()))) {
                        if (callBack != null)
                            callBack.onResult(IMManager.ChatImportResult.NotRelatedToPresentUser);
                        return false;
                    }

                } else {
                    if (callBack != null)
                        callBack.onResult(IMManager.ChatImportResult.NotValidFile);
                    return false;
                }

                JSONArray chats = json.optJSONArray("chats");

                if (chats != null) {

                    String archiveId = json.optString("archiveID");
                    // Whether the archive is the latest is decided before its id is recorded
                    // below, so the comparison is against the id stored before this import. An
                    // empty archiveID is still checked but never stored.
                    boolean isArchiveLatest = LatestArchiveIdHelper.isArchiveLatest(archiveId);
                    importChats(chats, isArchiveLatest);

                    if (!TextUtils.isEmpty(archiveId))
                        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveId);

                    return true;

                } else {
                    if (callBack != null)
                        callBack.onResult(IMManager.ChatImportResult.NoChatsToImport);
                    return false;
                }
            } else {
                if (callBack != null)
                    callBack.onResult(IMManager.ChatImportResult.NotValidFile);
                return false;
            }
        } catch (JSONException e) {
            if (callBack != null)
                callBack.onResult(IMManager.ChatImportResult.NotValidFile);
            return false;
        }


    }

    /**
     * Only top-level entries named "thumbnail" or "original", in any case, are processed; the JSON
     * file and any other entries are ignored.
     */
    private void importMedia(File[] rootFiles) {

        for (int i = 0; i < rootFiles.length; i++) {

            File file = rootFiles[i];

            if (file == null || TextUtils.isEmpty(file.getName()))
                continue;

            if (file.getName().equalsIgnoreCase("thumbnail")) {
                importThumbnail(file);
            } else if (file.getName().equalsIgnoreCase("original")) {
                importOriginal(file);
            }
        }

    }

    /**
     * Each file is moved into the encrypted folders as an original (false flag) for any attachment
     * type except NONE and LOCATION. The type comes from the static cache or, if absent, from
     * IMMessageDAO.
     */
    private void importOriginal(File folder) {

        if (!hasFilesInside(folder))
            return;

        File[] files = folder.listFiles();

        for (int i = 0; i < files.length; i++) {

            File file = files[i];

            if (file == null)
                continue;

            String fileName = file.getName();


            String messageId = messageMessageMd5Cache.get(fileName);

            AttachmentType type = messageAttachmentTypeCache.get(messageId);

            if (type == null)
                type = IMMessageDAO.getInstance().getAttachmentTypeByMessageId(messageId);

            if (type != null && type != AttachmentType.NONE && type != AttachmentType.LOCATION)
                AttachmentMediaHandler.getInstance().moveFileToEncFolders(messageId, file, type, false);

        }

    }

    /**
     * True only for a non-null directory whose listing is non-null and non-empty; File.listFiles
     * returns null when the path is not a readable directory.
     */
    private boolean hasFilesInside(File folder) {
        if (folder == null)
            return false;

        if (!folder.isDirectory())
            return false;

        File[] files = folder.listFiles();

        if (files == null || files.length == 0)
            return false;

        return true;

    }

    /**
     * Only IMAGE and VIDEO attachments get thumbnails, moved with the thumbnail flag true. Files
     * whose name maps to no message id are skipped.
     */
    private void importThumbnail(File folder) {

        if (!hasFilesInside(folder))
            return;

        File[] files = folder.listFiles();

        for (int i = 0; i < files.length; i++) {

            File file = files[i];

            if (file == null)
                continue;

            String fileName = file.getName();


            String messageId = messageMessageMd5Cache.get(fileName);
            if (TextUtils.isEmpty(messageId))
                continue;

            AttachmentType type = messageAttachmentTypeCache.get(messageId);

            if (type == null)
                type = IMMessageDAO.getInstance().getAttachmentTypeByMessageId(messageId);


            if (type != null && (type == AttachmentType.IMAGE || type == AttachmentType.VIDEO))
                AttachmentMediaHandler.getInstance().moveFileToEncFolders(messageId, file, type, true);


        }
    }

    /**
     * Scans for the first name containing ".json" as a substring, imports only that file and
     * stops. Outcomes: no such file sends ImportFailed and returns false; a file that importData
     * rejects returns false, with the reason already sent by importData; a valid file returns
     * true.
     */
    private boolean importJsonFile(File[] rootFiles, ResultCallback<IMManager.ChatImportResult> callBack) {

        boolean json = false;
        boolean isValidJson = false;

        for (int i = 0; i < rootFiles.length; i++) {

            File file = rootFiles[i];

            if (file == null)
                continue;

            if (TextUtils.isEmpty(file.getName()))
                continue;

            if (file.getName().contains(".json")) {
                json = true;
                isValidJson = importData(file, callBack);
                break;
            }

        }

        // isValidJson can only be true when json is true, so this branch is exactly the case where
        // no JSON file was found.
        if (isValidJson == false && json == false) {
            if (callBack != null)
                callBack.onResult(IMManager.ChatImportResult.ImportFailed);
            return false;
        }

        if (json && isValidJson) {
            return true;
        }
        return false;
    }

    /**
     * Entry point. The path must end in ".zip" (case-sensitive). The archive is expected to
     * contain one top-level folder holding the JSON file and the media folders. Exactly one result
     * is sent on each path: a failure reason, or ImportSuccess after cleanup.
     */
    public void importChats(final String path, String password, ResultCallback<IMManager.ChatImportResult> callBack) {

        if (TextUtils.isEmpty(path) || !path.endsWith(".zip")) {
            if (callBack != null)
                callBack.onResult(IMManager.ChatImportResult.NotValidFile);
            return;
        }

        // Clears files left by an earlier import so that they cannot mix with the new extraction.
        FileUtils.deleteFile(getStorageFolder());

        try {
            ZipFile zipFile = new ZipFile(path);

            // The password is applied only to encrypted archives and only when given. Extraction
            // errors from zip4j, such as a missing or bad password, surface as ZipException below
            // and are reported as NotValidFile.
            if (zipFile.isEncrypted() && !TextUtils.isEmpty(password))
                zipFile.setPassword(password.toCharArray());

            zipFile.extractAll(getStorageFolder());

            File folder = new File(getStorageFolder());

            File[] rootFiles = folder.listFiles();

            // If the extraction is empty, or its first entry has no children, nothing is imported
            // and ImportSuccess is still sent below.
            if (rootFiles != null && rootFiles.length > 0) {

                File[] files = rootFiles[0].listFiles();

                if (files != null && files.length > 0) {

                    // The JSON must be processed before the media, because importMedia resolves
                    // file names through the md5 map filled while messages are imported. On
                    // failure the reason has already been sent, so this returns without the
                    // cleanup below.
                    if (!importJsonFile(files, callBack))
                        return;


                    importMedia(files);
                }
            }

        } catch (ZipException zipException) {
            // The error paths also return before the cleanup below; the extracted files are then
            // removed at the start of the next import.
            zipException.printStackTrace();

            if (callBack != null)
                callBack.onResult(IMManager.ChatImportResult.NotValidFile);
            return;
        } catch (Exception ex) {

            ex.printStackTrace();
            if (callBack != null)
                callBack.onResult(IMManager.ChatImportResult.ImportFailed);

            return;
        }

        // Removes the extracted files once the data and media have been moved out of the import
        // folder.
        FileUtils.deleteFile(getStorageFolder());

        if (callBack != null)
            callBack.onResult(IMManager.ChatImportResult.ImportSuccess);

        return;

    }

    /**
     * For each chat: skips null entries, chats with no messages and out-of-range chat types. It
     * then finds the local chat by id, profileId and type, or creates it, and imports its
     * messages. After all chats are done, it may end the IM initialization flag.
     */
    private void importChats(JSONArray chats, boolean isArchiveLatest) {

        JSONArray messages;
        JSONObject chat;

        for (int i = 0; i < chats.length(); i++) {

            chat = chats.optJSONObject(i);

            if (chat == null)
                continue;

            String chatId = chat.optString("chatID");
            messages = chat.optJSONArray("messages");

            if (messages == null || messages.length() == 0) {
                continue;
            }

            int chatType = chat.optInt("chatType");
            ChatType[] chatTypes = ChatType.values();
            // chatType is an ordinal into ChatType.values(); with three enum values, 3 or -1 is
            // skipped. A missing key gives optInt's default of 0, the first ChatType.
            if (chatType < 0 || chatType >= chatTypes.length) {
                continue;
            }
            String uniqueIdentifierForChat = chat.optString("profileId");
            // Only the value 1 means a group chat; a missing or any other value is handled as
            // one-to-one.
            int groupChat = chat.optInt("isGroupChat");
            int state = chat.optInt("chatState");

            long chatPKId = IMChatDAO.getInstance().getChatId(chatId, uniqueIdentifierForChat, chatTypes[chatType]);

            if (chatPKId < 0) {

                if (groupChat == 1) {

                    JSONArray participants = chat.optJSONArray("participants");

                    // A new group chat with no "participants" array is not created, and its
                    // messages are skipped.
                    if (participants == null)
                        continue;

                    // New chats are created in the Ready fetching state. For groups, the
                    // participant list is added separately below, each with its "id" and "role".
                    chatPKId = IMChatDAO.getInstance().createChat("", chatId, "", true, state, chatType, uniqueIdentifierForChat, ChatFetchingState.Ready.ordinal(), 0);

                    for (int j = 0; j < participants.length(); j++) {

                        JSONObject p = participants.optJSONObject(j);

                        String participant = p.optString("id");
                        int role = p.optInt("role");
                        IMChatDAO.getInstance().addParticipant(chatId, participant, role);
                    }

                } else {

                    // For one-to-one chats, "participants" is read as a single string rather than
                    // an array.
                    String participant = chat.optString("participants");

                    chatPKId = IMChatDAO.getInstance().createChat(participant, chatId, "", false, state, chatType, uniqueIdentifierForChat, ChatFetchingState.Ready.ordinal(), 0);
                }
            }

            // A negative id means the chat was neither found nor created, so its messages are
            // dropped.
            if (chatPKId < 0) {
                continue;
            }

            // Group name, description and avatar are overwritten only from the latest archive, so
            // an older archive cannot replace newer metadata. Empty fields leave the stored values
            // as they are.
            if (groupChat == 1 && isArchiveLatest) {

                JSONObject groupInfo = chat.optJSONObject("groupInfo");

                if (groupInfo != null) {
                    String name = groupInfo.optString("name");
                    String description = groupInfo.optString("description");
                    String avatar = groupInfo.optString("avatar");
                    if (!TextUtils.isEmpty(name))
                        IMChatDAO.getInstance().updateChatNameLocally(chatPKId, name);

                    if (!TextUtils.isEmpty(description))
                        IMChatDAO.getInstance().updateChatDescription(chatId, description);

                    if (!TextUtils.isEmpty(avatar))
                        IMChatDAO.getInstance().updateAvatarUrl(chatId, avatar, avatar);

                }
            }


            addMessagesForChat(chatPKId, messages, groupChat, isArchiveLatest);


        }


        // Clears the IM-initialization flag only when it is in progress and no chat is still
        // waiting for reinstallation.
        if (IMChatDAO.getInstance().getChatWhichHasNotCompletedReInstallation() == null &&
                ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {
            ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(false);
        }

    }


    /**
     * Parses "yyyy-MM-dd HH:mm:ss" as UTC into epoch milliseconds; for example, "1970-01-01
     * 00:01:00" gives 60000. Empty or unparseable text gives 0. A new formatter is made per call
     * because SimpleDateFormat is not thread-safe.
     */
    private long getUTCTime(String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            return formatter.parse(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0L;
    }

    /**
     * Sorts each message into one of three lists: new messages, statuses for those new messages,
     * and new statuses for messages already stored. Existing messages are updated only from the
     * latest archive. A failure on one message is caught and logged, so the rest of the chat still
     * imports. Bulk writes happen once per chat at the end.
     */
    private void addMessagesForChat(final long chatPKId, JSONArray messages, final int groupChat, boolean isArchiveLatest) {

        ArrayList<ZKArchiveMessage> zkArchiveMessagesList = new ArrayList<>();
        ArrayList<ZKMessageStatusHandler> statusList = new ArrayList<>();
        ArrayList<ZKMessageStatusHandler> statusListForUpdationIfMessageAlreadyExist = new ArrayList<>();

        // The caller already skips empty arrays; this early return also skips refreshing the
        // chat's last message.
        if (messages == null || messages.length() <= 0) {

            ZKLog.d(TAG, "No message found");

            ZKLog.d(TAG, "message Imported");

            return;
        }

        for (int i = 0; i < messages.length(); i++) {

            JSONObject message = messages.optJSONObject(i);

            if (message == null)
                continue;

            try {

                String messageId = message.optString("msgID");
                AttachmentType type = getImportAttachmentType(message.optInt("messageType"));
                int state = message.optInt("state");

                // The caches are filled before the duplicate checks, so media for messages that
                // already exist locally still gets matched and moved.
                messageAttachmentTypeCache.put(messageId, type);
                messageMessageMd5Cache.put(SimpleCrypto.md5(messageId), messageId);

                final long createdAt = getUTCTime(message.optString("createdAt"));

                // ---------------------------------------------------
                // Check if we already have the message with same msgId
                // ---------------------------------------------------
                if (IMMessageDAO.getInstance().isAlreadyExists(messageId)) {

                    if (isArchiveLatest) {
                        IMMessageDAO.getInstance().updateMessage(messageId, state);
                        JSONArray statuses = message.optJSONArray("msgStatus");
                        if (statuses != null) {
                            for (int j = 0; j < statuses.length(); j++) {
                                JSONObject object = statuses.optJSONObject(j);
                                if (object == null)
                                    continue;
                                String archiveId = object.optString("archiveId");
                                int msgState = object.optInt("state");
                                String sender = object.optString("sender");
                                String stateTs = object.optString("stateTS");

                                // A status is queued only if the (messageId, sender, state) triple
                                // is not stored yet, so re-importing the same archive adds no
                                // duplicate statuses.
                                if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(messageId, sender, msgState)) {
                                    long longmsgStatusTime = getUTCTime(stateTs);
                                    String msgStatusTime = String.valueOf(longmsgStatusTime);
                                    statusListForUpdationIfMessageAlreadyExist.add(new ZKMessageStatusHandler(messageId, archiveId, sender, msgState, msgStatusTime));
                                }
                            }
                        }
                    }
                    continue;
                }

                // ---------------------------------------------------
                // Check if we already have the message with same archiveId
                // ---------------------------------------------------
                String archiveId = message.optString("archiveId");

                // A non-negative primary key means a local message already carries this archive
                // id, even though its msgID differs.
                if (!TextUtils.isEmpty(archiveId) && IMMessageDAO.getInstance().getPKIdUsingArchiveId(archiveId) >= 0) {
                    if (isArchiveLatest) {
                        // The local message has another id; its state and statuses go to that one.
                        messageId = IMMessageDAO.getInstance().getMessageIdUsingArchivedID(archiveId);
                        IMMessageDAO.getInstance().updateMessage(messageId, state);
                        JSONArray statuses = message.optJSONArray("msgStatus");
                        if (statuses != null) {
                            for (int j = 0; j < statuses.length(); j++) {
                                JSONObject object = statuses.optJSONObject(j);
                                if (object == null)
                                    continue;
                                String tempArchiveId = object.optString("archiveId");
                                int msgState = object.optInt("state");
                                String sender = object.optString("sender");
                                String stateTs = object.optString("stateTS");
                                if (!IMMessageStatusDAO.getInstance().isStateAlreadyExists(messageId, sender, msgState)) {
                                    long longmsgStatusTime = getUTCTime(stateTs);
                                    String msgStatusTime = String.valueOf(longmsgStatusTime);
                                    statusListForUpdationIfMessageAlreadyExist.add(new ZKMessageStatusHandler(messageId, tempArchiveId, sender, msgState, msgStatusTime));
                                }
                            }
                        }
                    }
                    continue;
                }

                // ---------------------------------------------------
                // Looks like this is a new message
                // ---------------------------------------------------

                JSONObject location = message.optJSONObject("location");
                double longitude = 0;
                double latitude = 0;
                double altitude = 0;
                double accuracyH = 0;
                double accuracyV = 0;
                if (location != null) {
                    // optDouble returns NaN for a missing key, so the zero defaults apply only
                    // when the whole "location" object is absent.
                    latitude = location.optDouble("latitude");
                    longitude = location.optDouble("longitude");
                    altitude = location.optDouble("altitude");
                    accuracyH = location.optDouble("accuracyH");
                    accuracyV = location.optDouble("accuracyV");
                }


                String sender = message.optString("sender");

                final String expiresAtString = message.optString("expireTS");

                // An absent timestamp is stored as 0; getUTCTime also gives 0 for present but
                // unparseable text.
                final long expiresAt = TextUtils.isEmpty(expiresAtString) ? 0 : getUTCTime(expiresAtString);

                String validTill = message.optString("validTS");

                final long validUntil = TextUtils.isEmpty(validTill) ? 0 : getUTCTime(validTill);

                String encHint = message.optString("encryption");
                String attachmentUrl = message.optString("attachmentName");
                String customField = message.optString("customField");
                String messageContent = message.optString("body");
                int senderType = message.optInt("senderType");
                // validFor defaults to -1 when absent, and editState to 0 below.
                int validFor = message.optInt("validFor", -1);

                String deliveredAtString = message.optString("deliveredAt");
                final long deliveredAt = TextUtils.isEmpty(deliveredAtString) ? 0 : getUTCTime(deliveredAtString);

                String readAtString = message.optString("readAt");
                final long readAt = TextUtils.isEmpty(readAtString) ? 0 : getUTCTime(readAtString);

                int editStatus = message.optInt("editState", 0);
                ZKArchiveMessage archiveMessage = new ZKArchiveMessage(chatPKId, groupChat == 1, messageId, archiveId, messageContent, customField, state, senderType, sender, createdAt, expiresAt, validUntil, latitude, longitude, attachmentUrl, type.getValue(), validFor, deliveredAt, "", encHint, "", accuracyH, altitude, accuracyV, editStatus);
                // The read timestamp is not a constructor argument and is set separately; an
                // absent "readAt" gives 0.
                archiveMessage.setReadBeginTimestamp(readAt);
                zkArchiveMessagesList.add(archiveMessage);

                JSONArray statuses = message.optJSONArray("msgStatus");

                // A message without statuses is still inserted; only its status loop is skipped.
                if (statuses == null)
                    continue;

                for (int j = 0; j < statuses.length(); j++) {

                    JSONObject object = statuses.optJSONObject(j);

                    if (object == null)
                        continue;

                    String tempArchiveId = object.optString("archiveId");
                    int msgState = object.optInt("state");
                    String msgSender = object.optString("sender");

                    long longmsgStatusTime = getUTCTime(object.optString("stateTS"));

                    String msgStatusTime = String.valueOf(longmsgStatusTime);

                    // Statuses are keyed by the archive's msgID here, which matches the id of the
                    // message being inserted.
                    ZKMessageStatusHandler handler = new ZKMessageStatusHandler(messageId, tempArchiveId, msgSender, msgState, msgStatusTime);

                    statusList.add(handler);

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // New messages are inserted before their statuses, which refer to them by message id.
        IMMessageDAO.getInstance().insertBulkMessage(zkArchiveMessagesList);

        IMMessageStatusDAO.getInstance().bulkInsertStatusHandlerWhileImport(statusList, groupChat == 1, chatPKId);

        // update message 'state and stateTs'  if we already have the message with same messageId
        if (statusListForUpdationIfMessageAlreadyExist.size() > 0) {
            // Statuses for existing messages go through the update path, with the same group flag
            // and chat id as the inserts.
            IMMessageStatusDAO.getInstance().bulkupdateStatusHandlerWhileImport(statusListForUpdationIfMessageAlreadyExist, groupChat == 1, chatPKId);
        }


        // Refreshes the chat's last message even when every message already existed, since
        // existing messages may have changed state.
        IMChatDAO.getInstance().updateLastMessageInChat(chatPKId, false, false);

        ZKLog.d(TAG, "message Imported");
    }

}
