package com.zalteria.sdk.android.internal.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.StatusListener;
import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.Callbacks.PartialCallback;
import com.zalteria.sdk.android.Callbacks.ResultCallback;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Chat.ChatFetchingState;
import com.zalteria.sdk.android.Chat.ChatState;
import com.zalteria.sdk.android.Chat.ChatType;
import com.zalteria.sdk.android.ChatSummary;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.IMManager;
import com.zalteria.sdk.android.IMManager.BlockState;
import com.zalteria.sdk.android.IMManager.BlockStateListener;
import com.zalteria.sdk.android.IMManager.ChatExportContentType;
import com.zalteria.sdk.android.IMManager.ChatExportResult;
import com.zalteria.sdk.android.IMManager.ChatImportResult;
import com.zalteria.sdk.android.IMManager.ChatListener;
import com.zalteria.sdk.android.IMManager.ChatParticipantListener;
import com.zalteria.sdk.android.IMManager.ChatsListListener;
import com.zalteria.sdk.android.IMManager.CompressionListener;
import com.zalteria.sdk.android.IMManager.IMConnectionListener;
import com.zalteria.sdk.android.IMManager.IMInitializationListener;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZKMessage.AttachmentType;
import com.zalteria.sdk.android.ZKMessage.MessageState;
import com.zalteria.sdk.android.ZKMessage.MessageType;
import com.zalteria.sdk.android.ZKMessage.SenderType;
import com.zalteria.sdk.android.ZKMessage.ZKMessageBuilder;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.backup.ExportManager;
import com.zalteria.sdk.android.internal.backup.ImportManager;
import com.zalteria.sdk.android.internal.block.BlockManager;
import com.zalteria.sdk.android.internal.block.BlockSyncListener;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.InAppBroadcastHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer.XmppContainerEnum;
import com.zalteria.sdk.android.internal.common.util.BaseConv;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.ImageCompresser;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.MessageDump;
import com.zalteria.sdk.android.internal.common.util.TelephonyUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileStorage;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.common.util.ZKMessageThreadPool;
import com.zalteria.sdk.android.internal.common.util.ZalteriaThreadPool;
import com.zalteria.sdk.android.internal.im.AttachmentSyncListener;
import com.zalteria.sdk.android.internal.im.AvatarImageCache;
import com.zalteria.sdk.android.internal.im.AvatarSyncListener;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.im.IMLoadMoreNotifier;
import com.zalteria.sdk.android.internal.im.IMParticipantInfoDAO;
import com.zalteria.sdk.android.internal.im.IMTypingCacher;
import com.zalteria.sdk.android.internal.im.MessageRunnable;
import com.zalteria.sdk.android.internal.im.MessageStatusRunnable;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.im.ZKMessageImpl;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO.BriefChatInfo;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.main.query.ZKChatQueryImpl;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;
import com.zalteria.sdk.android.internal.media.ProfileImageHandler;
import com.zalteria.sdk.android.internal.service.sip.ZKSipManager;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;
import com.zalteria.sdk.android.chat.query.ChatQueryBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.NoSuchPaddingException;

/**
 * Only getInstance creates instances; clearInstance drops the singleton and resets the static
 * state that every instance shares.
 */
public final class ZKIMManagerImpl implements IMManager {

    private static final boolean DBG = false;

    private final static String TAG = ZKIMManagerImpl.class.getSimpleName();

    private static final int DEFAULT_ALL_MESSAGES_COUNT = 0;

    /**
     * Debounce delay in milliseconds for SMS and voicemail badge broadcasts: each new message
     * restarts the 1500 ms wait, so only the last message of a burst triggers a broadcast.
     */
    private static final int DEFAULT_DELAYED_BROADCAST_TIME = 1500;

    /**
     * Set lazily by getInstance and nulled by clearInstance; volatile makes a newly assigned
     * instance visible to other threads.
     */
    private static volatile ZKIMManagerImpl mInstance = null;

    private IMChatDAO mChatDAO = null;

    /**
     * Cached result of IMChatDAO.getTotalLoadingChats(), refreshed at many sync steps; zero allows
     * the global archive id to advance and lets the delayed service stop go ahead, and the stop
     * timer re-reads it when it fires.
     */
    private static int mLoadingChatCount = 0;

    /**
     * Static flag set by processIMLogOut; while it is true, sendDeliveryReceipt and
     * updateDeliveredState send nothing. clearInstance leaves it as it is.
     */
    private static boolean isLogOutProcessing;
    private static final int CACHED_CHATS_SIZE = 8;
    /**
     * Maps a chat id to SystemClock.elapsedRealtime() at the moment onChatCreated saw it;
     * innerUpdateToCachedChatsList keeps it at 8 entries at most, and every access synchronizes on
     * the map itself.
     */
    private final HashMap<String, Long> mCachedCreatedChatIds = new HashMap<String, Long>(
            CACHED_CHATS_SIZE);

    /**
     * Set once in the constructor; chat list, chat data, participant, typing and last-active
     * notifications all go through it.
     */
    private IMChangesNotifier mImChangesNotifier = null;

    /**
     * Holds the state passed to updateXmppConnectionState; hasIMConnection returns it, and most
     * JNIBridge calls in this class are skipped while it is false.
     */
    private boolean mIsXMPPConnected = false;
    /**
     * Domain of the stored XMPP container, reloaded on every onXMPPConnected;
     * onMessageStateChanged drops non-Sent receipts whose sender equals it.
     */
    private String mDomainName;
    /**
     * Makes sure initializationStarted is announced only once per instance, whether
     * onXMPPConnected or startFreshInstall gets there first.
     */
    private boolean isStartMessagesSent = false;
    /**
     * Makes sure the first-run path in checkIfAllChatsHaveCompletedInstallation announces
     * initializationIMEnd at most once per instance.
     */
    private boolean isEndMessagesSent = false;
    /**
     * Each timer slot holds at most one pending task: its scheduling method cancels the previous
     * Timer before it creates a new one, so rapid calls collapse into one delayed run.
     */
    private Timer waitingSMSTimer;
    private Timer waitingVoiceMailTimer;
    /**
     * Timer slot used by sendDelayCompletedInstallationCheck.
     */
    private Timer waitingIMTimer;
    private Timer waitingTimer;

    /**
     * Group chat names created here by composeChatWithParticipants; isFullFetchedChat answers from
     * it. It is a plain list, so duplicates are kept and lookups scan it.
     */
    private static ArrayList<String> mFullFetchedChatList = new ArrayList<String>();
    /**
     * The single pending timer of killBackgroundServiceWithDelay, replaced on every call.
     */
    private Timer imKillTimer;

    /**
     * Number of chats still pending during initial sync, set by startFreshInstall,
     * checkIfAllChatsHaveCompletedInstallation and onArchivedIDReceived. While it is above zero,
     * incoming messages and old receipts are handed to ZKMessageThreadPool runnables rather than
     * written here directly.
     */
    private static int totalPendingChat = 0;
    /**
     * Last receipt timestamp per key "from_messageId_state"; onMessageStateChanged uses it to drop
     * repeated receipts.
     */
    private static ConcurrentHashMap<String, Double> MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();
    /**
     * Cache from profile phone number to profile id, filled by onMessageReceived so that a number
     * is looked up in ProfileDAO only until it is found; clearInstance replaces it with an empty
     * map.
     */
    public static Map<String, String> mProfileRecipientMap = new ConcurrentHashMap<String, String>();

    /**
     * Set when startIMService succeeds and cleared by stopIMService; an unforced stop calls the
     * bridge only while it is true.
     */
    private boolean isServiceStarted;

    /**
     * Denotes the chat Id of the chat which is currently on display. If user is
     * not viewing any chat currently, will be -1.
     */
    private long mCurrentOpenChat = -1;

    private ZKIMManagerImpl() {
        mChatDAO = IMChatDAO.getInstance();
        mImChangesNotifier = IMChangesNotifier.getInstance();
    }

    /**
     * Resets the singleton and every static cache and counter so the next getInstance starts
     * empty. The collections are replaced with new objects rather than cleared, so references
     * taken earlier still hold the old contents.
     */
    static void clearInstance() {
        mInstance = null;
        mLoadingChatCount = 0;
        mFullFetchedChatList = new ArrayList<String>();
        MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();
        totalPendingChat = 0;
        mProfileRecipientMap = new ConcurrentHashMap<String, String>();
        JNIBridge.clearCustomMessageReceivedId();
    }

    /**
     * Moves one chat a single step along its fetching pipeline, based on the state read from the
     * chat object. Each server reply arrives in a callback (onParticipantsFetchedCompleted,
     * onRoomConfigurationReceived, onMessagesFetchedForChat) that asks for the next step. Offline
     * nothing is requested, so the chat keeps its state until a later call.
     */
    private void fetchMessages(final ZKChatImpl zkChat) {
        if (zkChat == null)
            return;

        if (!hasIMConnection()) {
            return;
        }

        // Refreshed before any request so that the stop timer and the archive-id logic see the
        // current number of loading chats.
        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

        if (zkChat.isGroupChat()) {

            // Group step one asks for participants; the reply lands in
            // onParticipantsFetchedCompleted, which moves the chat to ParticipantsFetched.
            if (zkChat.getChatFetchingStateLocal() == ChatFetchingState.Initialized) {

                ZKIMProcessHandler.getInstance().getRoomParticipants(zkChat.getChatID());

            } else if (zkChat.getChatFetchingStateLocal() == ChatFetchingState.ParticipantsFetched) {

                // Group step two asks for the room configuration, answered in
                // onRoomConfigurationReceived.
                ZKIMProcessHandler.getInstance().getRoomConfiguration(zkChat.getChatID());

            } else if (zkChat.getChatFetchingStateLocal() == ChatFetchingState.ConfigurationFetched
                    || zkChat.getChatFetchingStateLocal() == ChatFetchingState.MessagesFetched) {

                // Group step three asks for archived messages with a null start id.
                // MessagesFetched is included so an interrupted chat is requested again; any other
                // state, such as Loading or Paginating, gets no request here.
                ZKIMProcessHandler.getInstance().requestArchiveMessages(null,
                        true,
                        zkChat.getChatID(),
                        ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(true));
            }

        } else {

            // One-to-one chats skip participants and configuration: any state whose ordinal is
            // below Ready asks for archived messages, with replies going to
            // onMessagesFetchedForChat, and a chat at or past Ready is finished directly.
            if (zkChat.getChatFetchingStateLocal().ordinal() < ChatFetchingState.Ready
                    .ordinal()) {

                ZKIMProcessHandler.getInstance()
                        .requestArchiveMessages(null,
                                false,
                                zkChat.getChatID(),
                                ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(false));

            } else {

                markChatAsReady(zkChat, "");

            }

        }

    }

    /**
     * Static read of the cached count; it can lag the database until the next refresh.
     */
    public static int getLoadingChatCount() {
        return mLoadingChatCount;
    }

    /**
     * Moves the sync on once a chat is done; it is called from markChatAsReady, from a 403
     * configuration error and from onMessagesFetchedForChat. The completion check runs first so
     * that the end of initialization can be reported before the next pending chat is looked up.
     */
    private void getOtherChats() {

        checkIfAllChatsHaveCompletedInstallation();

        final ZKChatImpl zkChat = IMChatDAO.getInstance()
                .getChatWhichHasNotCompletedReInstallation();
        if (zkChat != null) {

            fetchMessages(zkChat);

        } else {
            mLoadingChatCount = IMChatDAO.getInstance()
                    .getTotalLoadingChats();

            if ((mLoadingChatCount == 0)
                    && !ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {

                // The global latest archive id advances only when no chat is loading and
                // initialization is not in progress.
                String archivedId = IMChatDAO.getInstance().getLatestArchivedId();

                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedId);

            }

            // With no chat left to sync and the app in the background, the service stop is
            // scheduled.
            if (mLoadingChatCount == 0) {
                if (!InnerZalteriaSDK.isAppInForeground()) {
                    killBackgroundServiceWithDelay();
                }
            }
        }

    }

    /**
     * Schedules a service stop 2000 ms later and cancels any earlier pending stop, so a burst of
     * calls leads to one check. The task re-reads mLoadingChatCount and the foreground state when
     * it fires, so the service keeps running if a sync started or the app came to the foreground
     * in the meantime.
     */
    private void killBackgroundServiceWithDelay() {

        if (imKillTimer != null) {

            imKillTimer.cancel();
            imKillTimer = null;

        }

        imKillTimer = new Timer();

        TimerTask killBackgroundTask = new TimerTask() {
            @Override
            public void run() {

                if (mLoadingChatCount == 0) {
                    if (!InnerZalteriaSDK.isAppInForeground()) {
                        InnerZalteriaSDK.killZalteriaService();
                    }
                }
            }
        };

        if (imKillTimer != null) {

            imKillTimer.schedule(killBackgroundTask, 2000);

        }
    }

    /**
     * Finishes one chat's sync. It stores Ready and recounts the loading chats. When none remain
     * and initialization is over, it saves this chat's last archive id (if one is given) and then
     * advances the global one. A chat that was Paginating also gets a load-more notification. It
     * always ends by calling getOtherChats, so marking a chat ready drives the chain on to the
     * next pending chat.
     */
    private void markChatAsReady(ZKChatImpl chat, String lastMessageArchivedId) {

        // Read before the database update, because the Paginating check below needs the state the
        // chat had before it became Ready.
        ChatFetchingState fetchingStateLocal = chat.getChatFetchingStateLocal();

        IMChatDAO.getInstance().updateFetchingState(chat.getChatId(), ChatFetchingState.Ready);

        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

        if ((mLoadingChatCount == 0)
                && !ZKIMProcessHandler.getInstance().isIMInitializationInProgress()) {

            if (!TextUtils.isEmpty(lastMessageArchivedId)) {
                IMChatDAO.getInstance()
                        .updateLatestArchiveId(chat.getChatID(),
                                lastMessageArchivedId);
            }

            String archivedId = IMChatDAO.getInstance().getLatestArchivedId();

            LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedId);

        }

        if (fetchingStateLocal == ChatFetchingState.Paginating) {
            IMLoadMoreNotifier.getInstance()
                    .notifyChatDataObservers(chat.getChatId());
        }

        getOtherChats();

    }

    /**
     * Retries every group avatar upload recorded as failed. For each entry it derives the image
     * name from the stored path, decrypts the profile-image copy stored under that name with the
     * image extension, then uploads both the stored file and the decrypted copy for the entry's
     * number. A null list from the DAO does nothing.
     */
    public static void retryAllFailedGroupChatUpload() {
        ArrayList<ContactImageQueueDAO.ContactImageQueue> failedItems = ContactImageQueueDAO
                .getInstance().getAllFailedItems(ContactImageQueueDAO.GROUP_CHAT_AVATAR_UPLOAD);
        if (failedItems != null) {
            for (ContactImageQueueDAO.ContactImageQueue queue : failedItems) {
                // Example: "/data/avatars/abc123.enc" gives "abc123", the text after the last
                // slash minus its last four characters; a path without a slash starts at index 0.
                String imageUrl = queue.imageUrl;
                // file name without the folder and the 4-character extension
                String imageName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1,
                        imageUrl.length() - 4);
                String fileExtension = ZKFileUtil.getFileExtension(AttachmentType.IMAGE);
                String decryptedImagePath = ProfileImageHandler.getInstance()
                        .decryptImage(imageName + fileExtension,
                                ZKFileTransferManager.Category.ProfileImage);
                ZKAmazonS3Manager.getInstance().uploadGroupChatAvatar(
                        Uri.fromFile(new File(imageUrl)),
                        Uri.fromFile(new File(decryptedImagePath)), imageName,
                        queue.phoneNumber);
            }
        }
    }

    /**
     * Returns a readable thumbnail for a message id. If the decrypted copy already exists in the
     * temp folder it is returned; otherwise the encrypted copy is decrypted into that temp path
     * with the id passed to EncryptionUtil. Returns null for ids that are not a plain file name,
     * when neither copy exists, or when decryption fails, in which case the partial output is
     * deleted. storeThumbnailInExDir writes the same pair of files.
     */
    public File getThumbnailFileUsingId(final String id) {
        final String fileName = id + ".jpg";
        // Rejects ids that would reach another folder: "a/b" gives "a/b.jpg", whose getName() is
        // "b.jpg", so the check fails and null is returned.
        if (!isSingleFileName(fileName)) {
            return null;
        }
        // decrypted copy in the temp folder
        File file = new File(getInstance().getTempThumbnailFolder() + fileName);
        if (file.exists()) {
            return file;
        }

        // encrypted copy
        File encFile = new File(getInstance().getEncThumbnailFolder() + fileName);
        if (encFile.exists()) {
            try {
                EncryptionUtil.decrypt(encFile, file, id);
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
                    | InvalidKeyException | InvalidAlgorithmParameterException e) {
                ZKLog.w(TAG, "Thumbnail decryption failed: " + e.getMessage());
                file.delete();
                return null;
            }
            return file;
        }
        return null;
    }

    private String getTempThumbnailFolder() {
        return ZKFileStorage.getTempEncAttachmentThumbnailFolder();
    }

    /**
     * True only when the name has no directory part: "x.jpg" passes, while "../x.jpg" fails
     * because File.getName() returns only "x.jpg".
     */
    private static boolean isSingleFileName(String fileName) {
        return fileName.equals(new File(fileName).getName());
    }

    public String getThumbnailFolder() {
        return ZKFileStorage.getAttachmentThumbnailFolder();
    }

    public String getEncryptedOriginalImageFolder() {
        return ZKFileStorage.getOriginalImageFolder(true);
    }

    public String getEncryptedTempImageFolder() {
        return ZKFileStorage.getEncTempImageFolder();
    }

    public String getOriginalImageFolder() {
        return ZKFileStorage.getOriginalImageFolder();
    }

    public String getCompressFolder() {
        return ZKFileStorage.getCompressFolder();
    }

    public String getVCardFolder() {
        return ZKFileStorage.getVCardFolder();
    }

    public String getEncVCardFolder(boolean isTempFolder) {
        return ZKFileStorage.getEncVCardFolder(isTempFolder);
    }

    public String getVideoFolder() {
        return ZKFileStorage.getVideoFolder();
    }

    public String getEncVideoFolder(boolean isTempFolder) {
        return ZKFileStorage.getEncVideoFolder(isTempFolder);
    }

    public String getUniversalFolder() {
        return ZKFileStorage.getUniversalFolder();
    }

    public String getEncUniversalFolder(boolean isTempFolder) {
        return ZKFileStorage.getEncUniversalFolder(isTempFolder);
    }

    public String getAudioFolder() {
        return ZKFileStorage.getAudioFolder();
    }

    /**
     * Encrypted-thumbnail folder that pairs with the temp decrypted folder used by
     * getThumbnailFileUsingId and storeThumbnailInExDir.
     */
    public String getEncThumbnailFolder() {
        return ZKFileStorage.getEncAttachmentThumbnailFolder();
    }

    public String getEncAudioFolder(boolean isTempFolder) {
        return ZKFileStorage.getEncAudioFolder(isTempFolder);
    }

    /**
     * This gives the ZKIMManager object. If it already exists then it will
     * return existing one, else it will create a new instance.
     * 
     * @return ZKIMManager object.
     */
    public static ZKIMManagerImpl getInstance() {

        // When the instance is first created, the static fetched-chat list, receipt cache and
        // pending-chat count are reset too, while mLoadingChatCount and mProfileRecipientMap keep
        // their values.
        if (mInstance == null) {
            mInstance = new ZKIMManagerImpl();

            mFullFetchedChatList = new ArrayList<String>();

            MSG_STATE_HASHMAP = new ConcurrentHashMap<String, Double>();

            totalPendingChat = 0;

        }
        return mInstance;
    }

    /**
     * Records a chat id with the current elapsed-realtime stamp and, when the map already holds 8
     * entries, first evicts the entry with the smallest stamp. Eviction happens before the put
     * even when chatId is already a key, so re-adding an existing id at full size can drop another
     * entry. Example: with 8 entries stamped 10 to 80, adding a new id removes the entry stamped
     * 10.
     */
    private void innerUpdateToCachedChatsList(final String chatId) {

        synchronized (mCachedCreatedChatIds) {

            final long size = mCachedCreatedChatIds.size();

            if (size >= CACHED_CHATS_SIZE) {

                long min = Long.MAX_VALUE;

                String key = null;
                long v;

                for (final Map.Entry<String, Long> entry : mCachedCreatedChatIds.entrySet()) {

                    v = entry.getValue().longValue();

                    if (v < min) {
                        min = v;
                        key = entry.getKey();
                    }

                }

                if (key != null) {
                    mCachedCreatedChatIds.remove(key);
                }

            }

            final long now = SystemClock.elapsedRealtime();

            mCachedCreatedChatIds.put(chatId, Long.valueOf(now));

        }

    }

    /**
     * Injects a system message by routing it through onMessageReceived as a Received IM-type
     * message from SenderType.System, with a random id hashed by SimpleCrypto.md5, no sender and
     * no attachment, so it is stored like any incoming message.
     */
    private void addSystemMessage(String chatID, String archivedId, String body,
            final double deliveryTS) {
        onMessageReceived(chatID, true, SimpleCrypto.md5(UUID.randomUUID().toString()), archivedId,
                body, "",
                MessageState.Received.ordinal(), SenderType.System.ordinal(), "",
                deliveryTS, 0, 0, 0, 0, "", "", false, false,
                -1, 0, "", "", "", String.valueOf(ChatType.IM.ordinal()), false, -1, "", "");
    }

    /**
     * Turns a group change into a system message body: "CHANGE_<name>" when a name is given,
     * otherwise "JOIN_<participants>" or "LEAVE_<participants>" depending on isJoined. No message
     * is made when chatID is empty, or when both the name and the participants are empty. Example:
     * name "", participants "+123" and isJoined false give "LEAVE_+123".
     */
    private void simulateReceiveMessageForChatUpdated(String chatID, String newName,
            String participants, boolean isJoined,
            final double deliveryTS, String archivedID) {
        if (TextUtils.isEmpty(chatID)) {
            return;
        }
        String body = "";
        String msgId = SimpleCrypto.md5(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(newName)) {
            body = "CHANGE_" + newName;
        } else {
            if (TextUtils.isEmpty(participants)) {
                return;
            }

            if (isJoined) {
                body = "JOIN_" + participants;
            } else {
                body = "LEAVE_" + participants;
            }
        }
        onMessageReceived(chatID, true, msgId, archivedID, body, "",
                MessageState.Received.ordinal(), SenderType.System.ordinal(), "",
                deliveryTS, 0, 0, 0, 0, "", "", false, false,
                -1, 0, "", "", "", String.valueOf(ChatType.IM.ordinal()), false, -1, "", "");

    }

    private void setFullFetchedChatList(String chatId) {
        mFullFetchedChatList.add(chatId);
    }

    public boolean isFullFetchedChat(String chatId) {
        return mFullFetchedChatList.contains(chatId);
    }

    /**
     * Returns an empty list for null or empty input, otherwise whatever
     * ContactsUtils.filterParticipants keeps; callers treat an empty result as nothing to create.
     */
    private List<Participant> verifyEmptyAndSelfParticipants(ArrayList<Participant> participantList) {
        if (participantList == null || participantList.isEmpty()) {
            return new ArrayList<Participant>(0);
        }

        List<Participant> emptyNumberFreeList = ContactsUtils.filterParticipants(participantList);

        return emptyNumberFreeList;
    }

    /**
     * Truncates a fractional timestamp to a whole-number string, and zero or a negative value
     * gives "". Example: 1700.9 becomes "1700".
     */
    private String createTimeStamp(final double milliSecondsDecimale) {

        String timeStamp = "";

        if (milliSecondsDecimale > 0) {
            timeStamp = "" + (long) Double.parseDouble(String.valueOf(milliSecondsDecimale));
        }

        return timeStamp;
    }

    /**
     * Maps a server type string to ChatType, ignoring case after trimming: "chat" gives IM, "sms"
     * gives SMS and "voicemail" gives VoiceMail. Null, empty or any other value falls back to IM,
     * so " SMS " gives SMS and "fax" gives IM.
     */
    public static ChatType getChatType(String type) {

        if (TextUtils.isEmpty(type)) {
            return ChatType.IM;
        }

        if ("chat".equalsIgnoreCase(type.trim())) {
            return ChatType.IM;
        } else if ("sms".equalsIgnoreCase(type.trim())) {
            return ChatType.SMS;
        } else if ("voicemail".equalsIgnoreCase(type.trim())) {
            return ChatType.VoiceMail;
        }

        return ChatType.IM;
    }

    /**
     * Called when a chat is opened; IMMessageDAO updates that chat's messages created before its
     * cutoff time.
     */
    private void updateMessgeStatus(long chatPkId) {
        IMMessageDAO.getInstance().updateMsgCreatedBeforeCutoffTime(chatPkId);
    }

    /**
     * Resends one stored message and returns 0, or -3 when an attachment still needs uploading but
     * its file path is empty or the file no longer exists. A message without an attachment, or
     * whose attachment is already uploaded, is sent again with the current timestamp. Otherwise
     * the message row and its status row are both set to AttachmentLoading and the file upload is
     * restarted.
     */
    public int checkTheMessageAndResend(final ZKMessageImpl message, final String messageId) {
        // check the status of file , if it is in filetransfer go query it ,
        // else go to resend.
        if (message.getAttachmentType() != AttachmentType.NONE) {
            if (message.isAttachmentUploaded()) {
                // resend
                getInstance().sendMessage(message, messageId, true);
            } else {
                // relaunch the file transfer.
                final String fileUri = message.getOriginalFileToResent();
                if (TextUtils.isEmpty(fileUri)) {
                    return -3;
                }
                File file = new File(fileUri);
                if (file.exists()) {
                    Uri uri = Uri.fromFile(file);
                    // update the message status as sending and create
                    // transfer
                    // progress.
                    IMMessageDAO.getInstance()
                            .updateMessage(messageId, MessageState.AttachmentLoading.ordinal());
                    IMMessageStatusDAO
                            .getInstance().updateMessageStatus(messageId,
                                    MessageState.AttachmentLoading.ordinal());
                    ZKAmazonS3Manager.getInstance().uploadAttachmentFile(uri, messageId,
                            message.needEncryption());
                } else {
                    return -3;
                }

            }
        } else {
            getInstance().sendMessage(message, messageId, true);
        }
        return 0;
    }

    /**
     * Creates a one-to-one chat row for a participant id, using the bridge-generated chat id as
     * both participant and chat id; no connection is needed. Returns -1 for an empty id, otherwise
     * the primary key from the DAO.
     */
    @Override
    public long composeChatWithParticipantId(String participantId) {
        if (TextUtils.isEmpty(participantId)) {
            return -1;
        }

        long newChatId = -1;
        final String chatID = JNIBridge.getBridge().createPeerToPeerChat(participantId);

        final ChatState newChatState = ChatState.Created;

        newChatId = mChatDAO.createChat(chatID, chatID, "", false, newChatState);

        return newChatId;

    }

    /**
     * Creates a chat from a participant list and returns its primary key or an error code: -106
     * when the only participant is the user's own number, and -1 when filtering leaves no one or
     * when a group is needed while offline. One remaining participant gives a one-to-one chat in
     * Created state. Several give a group in Creating state, which onChatCreated later moves to
     * Created.
     */
    @Override
    public long composeChatWithParticipants(ArrayList<Participant> participantList) {
        long createdChatPKId = -1;

        if (participantList == null) {
            return 100;
        }

        // The own-number check runs both before filtering and after it, because filtering can
        // reduce a longer list to a single participant.
        if ((participantList.size() == 1)) {
            String provisionalChatId = participantList.get(0).getMobileNumber();
            if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(provisionalChatId)) {
                return -106;
            }
        }

        List<Participant> filteredParticipantList = verifyEmptyAndSelfParticipants(participantList);
        if (filteredParticipantList == null || filteredParticipantList.isEmpty()) {
            return -1;
        }

        final int numOfFinalParticipants = filteredParticipantList.size();

        if (numOfFinalParticipants == 1) {
            // one-to-one chat
            final Participant participant = filteredParticipantList.get(0);
            String provisionalChatId = participant.getMobileNumber();
            if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(provisionalChatId)) {
                return -106;
            }

            // The leading-plus number becomes the stored participant, and the display name falls
            // back to the raw mobile number when the participant has none.
            final String participantNumber = ZKPhoneNumberUtil.toLeadingPlusFormat(provisionalChatId);

            final String chatID = JNIBridge.getBridge().createPeerToPeerChat(participantNumber);

            String displayName = participant.getDisplayName();

            displayName = TextUtils.isEmpty(displayName) ? participant.getMobileNumber()
                    : displayName;

            final ChatState newChatState = ChatState.Created;

            createdChatPKId = mChatDAO.createChat(participantNumber, chatID, displayName, false,
                    newChatState);

            return createdChatPKId;

        } else {

            // Group creation is refused while offline, unlike the one-to-one path above.
            if (!hasIMConnection()) {
                return -1;
            }

            // create a multi-user chat

            String[] participants = new String[numOfFinalParticipants];

            String participantsForCreateChat = "";
            Participant participant = null;

            // Builds both the array passed to createGroupChat and a comma-joined list, so two
            // participants give "p1,p2"; the user's own number is then appended to the stored list
            // only, as ",+<own>".
            for (int index = 0; index < numOfFinalParticipants; ++index) {

                participant = filteredParticipantList.get(index);
                participants[index] = ZKPhoneNumberUtil
                        .toLeadingPlusFormat(participant.getMobileNumber());
                if (index != 0)
                    participantsForCreateChat += ",";
                participantsForCreateChat += ZKPhoneNumberUtil
                        .toLeadingPlusFormat(participant.getMobileNumber());

            }

            String multiUserChatName = JNIBridge.getBridge().createGroupChat(participants);

            participantsForCreateChat = participantsForCreateChat + ",+"
                    + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();

            // Records the new group name so that isFullFetchedChat returns true for it.
            setFullFetchedChatList(multiUserChatName);

            final ChatState newChatState = ChatState.Creating;

            createdChatPKId = mChatDAO.createChat(participantsForCreateChat, multiUserChatName, "",
                    true, newChatState);

        }

        return createdChatPKId;

    }

    /**
     * Works like composeChatWithParticipantId but stores through createChatWithUserJID, passing
     * the Created state as its ordinal.
     */
    @Override
    public long composeChatWithUser(String userJID) {
        if (TextUtils.isEmpty(userJID)) {
            return -1;
        }

        long newChatId = -1;
        final String chatID = JNIBridge.getBridge().createPeerToPeerChat(userJID);

        final ChatState newChatState = ChatState.Created;

        newChatId = mChatDAO.createChatWithUserJID(chatID, chatID, "", newChatState.ordinal());

        return newChatId;
    }

    /*
     * Won't cover 1 to 1 chats.
     */
    @Override
    public long composeGroupChatWithParticipants(ArrayList<Participant> participantList) {

        // Any non-empty filtered list becomes a group, even a single participant; createGroupChat
        // itself returns -1 while offline.
        List<Participant> filteredParticipantList = verifyEmptyAndSelfParticipants(participantList);
        if (filteredParticipantList.isEmpty()) {
            return -1;
        }

        long newChatId = -1;

        newChatId = createGroupChat(filteredParticipantList);

        return newChatId;

    }

    /**
     * Checks the connection before filtering, then builds a HalfGroup chat; returns -1 when
     * offline or when no participant remains.
     */
    @Override
    public long composeHalfGroupChat(ArrayList<Participant> participantList) {
        if (!hasIMConnection()) {
            return -1;
        }
        List<Participant> filteredParticipantList = verifyEmptyAndSelfParticipants(participantList);
        if (filteredParticipantList.isEmpty()) {
            return -1;
        }

        long newChatId = -1;

        newChatId = createHalfGroupChat(filteredParticipantList);

        return newChatId;

    }

    /**
     * Creates a group from already filtered participants: the bridge names the group from the
     * leading-plus numbers, and the row is stored in Creating state with the comma-joined numbers.
     * Unlike composeChatWithParticipants, the user's own number is not appended to the stored
     * list.
     */
    private long createGroupChat(List<Participant> participantList) {
        if (!hasIMConnection()) {
            return -1;
        }
        final int numOfParticipants = participantList.size();

        String[] participants = new String[numOfParticipants];

        String participantsForCreateChat = "";
        Participant participant = null;

        for (int index = 0; index < numOfParticipants; ++index) {

            participant = participantList.get(index);
            participants[index] = ZKPhoneNumberUtil.toLeadingPlusFormat(participant
                    .getMobileNumber());

            if (index != 0) {
                participantsForCreateChat += ",";
            }

            participantsForCreateChat += ZKPhoneNumberUtil.toLeadingPlusFormat(participant
                    .getMobileNumber());

        }

        String multiUserChatName = JNIBridge.getBridge().createGroupChat(participants);

        final ChatState newChatState = ChatState.Creating;

        return mChatDAO.createChat(participantsForCreateChat, multiUserChatName, "", true,
                newChatState);

    }

    /**
     * Creates a HalfGroup chat whose id comes from createHalfChatId. The row is stored as a
     * non-group chat of type HalfGroup, and every participant also gets a Member row in
     * IMParticipantInfoDAO under the new chat key. No connection is checked here;
     * composeHalfGroupChat does that.
     */
    private long createHalfGroupChat(List<Participant> participantList) {

        final int numOfParticipants = participantList.size();

        String[] participants = new String[numOfParticipants];

        String participantsForCreateChat = "";
        Participant participant = null;

        for (int index = 0; index < numOfParticipants; ++index) {

            participant = participantList.get(index);
            participants[index] = ZKPhoneNumberUtil.toLeadingPlusFormat(participant
                    .getMobileNumber());

            if (index != 0) {
                participantsForCreateChat += ",";
            }

            participantsForCreateChat += ZKPhoneNumberUtil.toLeadingPlusFormat(participant
                    .getMobileNumber());

        }

        String multiUserChatName = JNIBridge.getBridge().createHalfChatId(participants);

        final ChatState newChatState = ChatState.Creating;

        long id;
        id = mChatDAO.createChat(participantsForCreateChat, multiUserChatName, "", false,
                newChatState,
                ChatType.HalfGroup, "");

        for (int i = 0; i < numOfParticipants; i++) {
            String mobileNumber = ZKPhoneNumberUtil
                    .toLeadingPlusFormat(participantList.get(i).getMobileNumber());

            IMParticipantInfoDAO.getInstance().addOrUpdateParticipant(id, mobileNumber,
                    Participant.ChatAffiliation.Member.ordinal());
        }

        return id;

    }

    /**
     * Deletes the local chat found by its native id and refreshes chat-list observers only when a
     * row was actually removed.
     */
    void deleteChat(final String chatId) {

        IMChatDAO imChatDAO = IMChatDAO.getInstance();

        long chatPKId = imChatDAO.getIdUsingChatId(chatId, "");
        final int value = imChatDAO.deleteChat(chatPKId);
        if (value > 0) {
            mImChangesNotifier.notifyChatListObservers();
        }

    }

    /**
     * Gives the number of unread IM messages.
     * 
     * @return IM badge count.
     */
    @Override
    public int getIMBadgeNumber() {
        return IMChatDAO.getInstance().getIMBatchCount();
    }

    @Override
    public int getIMBadgeNumber(boolean isGroupChat) {
        return IMChatDAO.getInstance().getIMBatchCount(isGroupChat);
    }

    @Override
    public Cursor queryChats() {
        return mChatDAO.getAllChats(true);
    }

    @Override
    public Cursor queryChats(boolean isGroupChat) {
        return mChatDAO.getAllChats(true, isGroupChat);
    }

    @Override
    public ChatQueryBuilder getZKChatQuery() {
        return new ZKChatQueryImpl();
    }

    /**
     * Left chats are included only when isLeftChats is true.
     */
    @Override
    public Cursor queryChatsWithLastMessageSenderType(SenderType senderType, boolean isLeftChats) {
        if (isLeftChats) {
            return mChatDAO.getChatsWithLastMessageSenderTypeIncludeLeftChats(senderType);
        } else {
            return mChatDAO.getChatsWithLastMessageSenderType(senderType);
        }
    }

    @Override
    public Cursor queryChatsWithLastMessageSenderType(SenderType senderType) {
        // This overload always includes left chats.
        return mChatDAO.getChatsWithLastMessageSenderTypeIncludeLeftChats((senderType));
    }

    /**
     * IM badges are counted across all profiles. Any other chat type is counted for the active
     * profile only, and the result is 0 when there is no active profile or its id is empty.
     */
    @Override
    public int getBadgeNumberForChatType(ChatType chatType, boolean isGroupChat) {

        int badgeNo = 0;

        if (chatType == ChatType.IM) {
            badgeNo = IMChatDAO.getInstance().getIMBatchCount(isGroupChat);
        } else {

            Profile currentActiveProfile = ZKProfileManagerImpl.getInstance().getActiveProfile();

            if (currentActiveProfile != null
                    && !TextUtils.isEmpty(currentActiveProfile.getProfileId())) {
                badgeNo = IMChatDAO.getInstance().getBatchCount(currentActiveProfile.getProfileId(),
                        chatType, isGroupChat);
            }
        }

        return badgeNo;
    }

    @Override
    public ChatSummary readBadgeInfo(int maxMessages) {
        return IMChatDAO.getInstance().getBadgeDetails(maxMessages);
    }

    @Override
    public ChatSummary readBadgeInfoFromIntent(Intent inputIntent) {
        // Uses a fixed cap of 5 messages for the badge details.
        final int MESSAGES_LIMIT = 5;
        return IMChatDAO.getInstance().getBadgeDetails(MESSAGES_LIMIT);
    }

    @Override
    public ChatSummary readBadgeInfoFromIntent(Intent inputIntent, int maxMessages) {
        return readBadgeInfo(maxMessages);
    }

    @Override
    public ArrayList<Chat> getReInstallationCompletedChats() {
        return IMChatDAO.getInstance().getReInstallationCompletedChats();
    }

    @Override
    public ArrayList<Chat> getReInstallationPendingChats() {
        return IMChatDAO.getInstance().getReInstallationPendingChats();
    }

    @Override
    public int getTotalReInstallationCompletedChats() {
        return IMChatDAO.getInstance().getTotalReInstallationCompletedChats();
    }

    @Override
    public int getTotalReInstallationPendingChats() {
        return IMChatDAO.getInstance().getTotalReInstallationPendingChats();
    }

    /**
     * Refreshes a chat after a message was added outside updateMessage: it updates the chat's last
     * message, tells ZKChatImpl and announces the new message. A key of -1 does nothing.
     */
    public void updateForNewMessage(long incomingChatPkId, final String incomingNativeChatId,
            final String messageId, final String profileId) {

        IMChatDAO chatDAO = IMChatDAO.getInstance();


        if (incomingChatPkId == -1) {

            return;

        } else {

            IMMessageDAO.getInstance();

            chatDAO.updateLastMessageInChat(incomingChatPkId, true, false);

            ZKChatImpl.newMessageAdded(incomingChatPkId);

            mImChangesNotifier.notifyNewMessageAdded(incomingChatPkId, messageId, false);
        }

    }

    @Override
    public ZKChatImpl getChatById(long chatId) {
        return mChatDAO.getChatById(chatId);
    }

    @Override
    public ZKChatImpl readChatFromCursor(Cursor cursor) {
        return mChatDAO.readChatFromCursor(cursor);
    }

    /**
     * Starts the initial archive sync only when ZKConfigHelper.isInitArchiveFetchDisabled()
     * returns true; otherwise it returns at once. With no stored latest archive id and the synced
     * flag unset it runs startFreshInstall; otherwise it only makes sure the blocklist has been
     * requested once.
     */
    @Override
    public void syncAllInitialArchive() {

        if (!ZKConfigHelper.getInstance().isInitArchiveFetchDisabled()) {
            return;
        }

        String archiveId = LatestArchiveIdHelper.readLatestArchiveId();
        // The key "is_inital_synced" is spelled the same way where startFreshInstall writes it and
        // where onXMPPConnected reads it, so all three places must stay in step.
        final boolean isSyncFinished = SettingsManager.getInstance().fetchBoolean(
                "is_inital_synced");
        if (TextUtils.isEmpty(archiveId)
                && !isSyncFinished) {
            startFreshInstall();
        } else {
            checkRequestBlock();
        }

    }

    /**
     * Begins a first-time sync. The synced flag is stored first so this path runs only once.
     * Offline it only sets "is_not_first_time_xmpp_connected" and returns; the next
     * onXMPPConnected then finds both flags set and no archive id, and calls this again. Online it
     * marks initialization as started, requests all updated archives from a null id, stores the
     * current pending-chat count in totalPendingChat and announces the start.
     */
    private void startFreshInstall() {

        SettingsManager.getInstance()
                .commitBoolean("is_inital_synced",
                        true);
        if (!mIsXMPPConnected) {
            SettingsManager.getInstance()
                    .commitBoolean("is_not_first_time_xmpp_connected",
                            true);
            return;
        }
        ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(true);

        ZKIMProcessHandler.getInstance().getUpdatedArchives(null);

        ArrayList<Chat> chatList = IMChatDAO.getInstance().getReInstallationPendingChats();
        if (chatList != null && chatList.size() > 0) {
            totalPendingChat = chatList.size();
        }
        IMConnectionChangesNotifier.getInstance().initializationStarted();
        isStartMessagesSent = true;
    }

    /**
     * Requests the server blocklist once; the stored "is_request_blocklist_called" flag keeps
     * later calls from asking again.
     */
    private void checkRequestBlock() {
        boolean isRequested = SettingsManager.getInstance().fetchBoolean(
                "is_request_blocklist_called");
        if (!isRequested) {
            JNIBridge.getBridge().requestBlocklist();
            SettingsManager.getInstance()
                    .commitBoolean("is_request_blocklist_called", true);
        }
    }

    /**
     * Decides whether initialization has finished, and does nothing while offline. With no pending
     * chats it clears totalPendingChat. Then, if initialization is in progress, or this is a first
     * run whose end was not yet announced, it calls MessageDump.dump(), ends initialization and
     * announces the end; a backgrounded app then gets a delayed service stop. Otherwise, during
     * initialization, it reports progress with Deleting chats counted as done: 5 pending with 2
     * Deleting reports 3.
     */
    public void checkIfAllChatsHaveCompletedInstallation() {
        if (!mIsXMPPConnected) {
            return;
        }

        int pendingChatsCount = IMChatDAO.getInstance().getTotalReInstallationPendingChats();
        final boolean isInInitialSync = ZKIMProcessHandler.getInstance()
                .isIMInitializationInProgress();

        if (pendingChatsCount == 0) {
            totalPendingChat = 0;

            // Evaluated as inProgress || (firstTime && !isEndMessagesSent), because && binds
            // tighter than ||.
            if (ZKIMProcessHandler.getInstance().isIMInitializationInProgress()
                    || InnerZalteriaSDK.isFirstTime() && !isEndMessagesSent) {
                MessageDump.getInstance().dump();
                ZKIMProcessHandler.getInstance().markIMInitializationAsStarted(false);
                IMConnectionChangesNotifier.getInstance().initializationIMEnd();
                isEndMessagesSent = true;
            }

            if (!InnerZalteriaSDK.isAppInForeground()) {
                killBackgroundServiceWithDelay();
            }
            return;
        }

        // chats being deleted are not counted as pending
        ArrayList<Chat> pendingChats = IMChatDAO.getInstance().getReInstallationPendingChats();
        for (int i = 0; i < pendingChats.size(); i++) {
            if (pendingChats.get(i).getChatState() == ChatState.Deleting) {
                pendingChatsCount--;
            }
        }

        if (isInInitialSync) {
            totalPendingChat = pendingChatsCount;
            IMConnectionChangesNotifier.getInstance()
                    .initializationIMInProgress(pendingChatsCount);
        }
    }

    @Override
    public boolean hasIMConnection() {
        return mIsXMPPConnected;
    }

    /**
     * Records the connection state; a logged-in user gets MessageDump.dump(), otherwise the dump
     * is reinitialized.
     */
    void updateXmppConnectionState(boolean isConnected) {
        mIsXMPPConnected = isConnected;

        if (SettingsManager.getInstance().hasUserLoggedIn()) {
            MessageDump.getInstance().dump();
        } else {
            MessageDump.getInstance().reInit();
        }
    }

    /**
     * Runs on each connection. It resets transient fetch states, chooses how archive sync resumes,
     * and replays leaves, deletions, blocks and unblocks made while offline. A chat still pending
     * reinstallation restarts from an archive id built from the first install time. Otherwise sync
     * resumes from the stored latest archive id, or, when there is none, a first-run choice
     * between requesting the blocklist and startFreshInstall.
     */
    public void onXMPPConnected() {
        IMChatDAO chatDAO = IMChatDAO.getInstance();
        // Chats left Paginating by an earlier connection are set back to Ready, and so is the self
        // chat.
        IMChatDAO.getInstance().markAllPaginatingStateToReady();
        IMChatDAO.getInstance().markSelfChatToReady();

        if (InnerZalteriaSDK.isFirstTime() && !isStartMessagesSent) {
            IMConnectionChangesNotifier.getInstance().initializationStarted();
            isStartMessagesSent = true;
        }

        ZKChatImpl pendingChat = IMChatDAO.getInstance()
                .getChatWhichHasNotCompletedReInstallation();

        mDomainName = SettingsManager.getInstance().retrieveXmppContainer()
                .safeGetValue(XmppContainerEnum.domain);

        // Archive id example: a first install time of 1 gives (1 * 1000) << 8 = 256000, which
        // BaseConv.formatBase36 then formats; the multiplication binds tighter than the shift.
        if (pendingChat != null) {
            // archive id derived from the first install time
            String archiveId = BaseConv
                    .formatBase36(InnerZalteriaSDK.getFirstInstallTime() * 1000L << 8);
            ZKIMProcessHandler.getInstance().getUpdatedArchives(archiveId);
            fetchMessages(pendingChat);
        } else {
            mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

            String archiveId = LatestArchiveIdHelper.readLatestArchiveId();
            if (!TextUtils.isEmpty(archiveId)) {
                ZKIMProcessHandler.getInstance().getUpdatedArchives(archiveId);
            } else {
                boolean isInitialSynced = SettingsManager.getInstance()
                        .fetchBoolean("is_inital_synced");
                boolean isNotFirstTimeConnected = SettingsManager.getInstance()
                        .fetchBoolean("is_not_first_time_xmpp_connected");
                // First-run choice: when the archive-fetch setting returns true and either flag is
                // still unset, only the blocklist is requested; otherwise startFreshInstall runs.
                // The "not first time" flag is stored as true in both cases.
                if (ZKConfigHelper.getInstance().isInitArchiveFetchDisabled()
                        && (!isInitialSynced || !isNotFirstTimeConnected)) {
                    checkRequestBlock();
                } else {
                    startFreshInstall();
                }
                SettingsManager.getInstance()
                        .commitBoolean("is_not_first_time_xmpp_connected", true);
            }
        }

        // Server-side replays in order: chats marked leaving, chats marked deleting with their
        // group flag, then the numbers BlockManager lists as blocking and as unblocking.
        ArrayList<String> leavingChats = chatDAO.getAllLeavingChat();
        if (leavingChats != null) {
            for (int i = 0; i < leavingChats.size(); i++) {
                JNIBridge.getBridge().leaveChat(leavingChats.get(i));
            }
        }

        ArrayList<BriefChatInfo> deletingChats = chatDAO.readDeletingChatsBriefInfo();
        if (deletingChats != null && !deletingChats.isEmpty()) {
            for (BriefChatInfo info : deletingChats) {
                JNIBridge.getBridge().deleteChat(info.chatId, info.isGroupChat);
            }
        }

        List<String> blockingNumbers = BlockManager.getInstance().getAllBlockingNumbers();
        if (blockingNumbers != null && blockingNumbers.size() > 0) {
            for (int i = 0; i < blockingNumbers.size(); i++) {
                String number = blockingNumbers.get(i);
                JNIBridge.getBridge().blockUser(number);
            }
        }

        List<String> unBlockingNumbers = BlockManager.getInstance().getAllUnBlockingNumbers();
        if (unBlockingNumbers != null && unBlockingNumbers.size() > 0) {
            for (int i = 0; i < unBlockingNumbers.size(); i++) {
                String number = unBlockingNumbers.get(i);
                JNIBridge.getBridge().unblockUser(number);
            }
        }

        // fetch participants of created group chats that have none stored
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<BriefChatInfo> createdGroupChats = IMChatDAO.getInstance()
                        .getCreatedGroupChatsBriefInfo();
                if (createdGroupChats != null && !createdGroupChats.isEmpty()) {
                    for (BriefChatInfo info : createdGroupChats) {
                        if (!info.isGroupChat || IMParticipantInfoDAO.getInstance()
                                .isParticipantExistsForChat(info.pkId)) {
                            continue;
                        }
                        ZKIMProcessHandler.getInstance().getRoomParticipants(info.chatId);
                    }
                }
            }
        }).start();
    }

    /**
     * Entry point for each incoming message. While initial sync has pending chats, the receipt is
     * sent first and the message is queued as a MessageRunnable on ZKMessageThreadPool. Otherwise
     * the work runs on the other thread pool: it decodes any preview thumbnail, resolves the
     * profile id and stores the message through updateMessage.
     */
    void onMessageReceived(final String chatID, final boolean isGroupChat,
            final String msgId, final String archivedId, final String body,
            final String wrapper, final int state, final int senderType,
            final String sender,
            final double creationTS, final double expiryTS,
            final double validityTS,
            final double latitude, final double longitude,
            final String attachmentName,
            final String attachmentType, final boolean isDowloaded,
            final boolean isBadgeIncrementRequired, final int validFor,
            final double deliveryTS, final String previewdata,
            final String actualAttachmentName, final String profileNumber, final String mesgType,
            final boolean displayedSent, final int messageEditedState, final String fromProfile,
            final String toProfile) {
        if (totalPendingChat > 0) {
            if (displayedSent) {
                sendDeliveryReceipt(sender, msgId, chatID, isGroupChat, archivedId);
            }
            MessageRunnable messageRunnable = new MessageRunnable(chatID, isGroupChat, msgId,
                    archivedId, body, wrapper, state,
                    senderType, sender,
                    creationTS, expiryTS, validityTS,
                    latitude, longitude,
                    attachmentName,
                    attachmentType, isDowloaded, isBadgeIncrementRequired,
                    validFor,
                    deliveryTS, previewdata, actualAttachmentName, profileNumber,
                    mesgType,
                    messageEditedState);
            ZKMessageThreadPool.getInstance().execute(messageRunnable);
        } else {
            ZalteriaThreadPool.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    final ChatType chatType = getChatType(mesgType);
                    // SMS and voicemail messages need a profile number; without one, the message
                    // is not stored and only the receipt is sent.
                    if (chatType != ChatType.IM && chatType != ChatType.HalfGroup) {
                        if (TextUtils.isEmpty(profileNumber)) {
                            if (displayedSent) {
                                sendDeliveryReceipt(sender, msgId, chatID, isGroupChat, archivedId);
                            }
                            return;

                        }
                    }

                    // The preview is decoded from base64 with NO_WRAP on a separate thread.
                    // Malformed data throws IllegalArgumentException and is dropped, while valid
                    // bytes become the message's thumbnail pair.
                    if (!TextUtils.isEmpty(previewdata)) {
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                byte[] byteArray;
                                try {
                                    byteArray = Base64.decode(previewdata, Base64.NO_WRAP);
                                } catch (IllegalArgumentException e) {
                                    return;
                                }
                                if (byteArray != null) {
                                    storeThumbnailInExDir(byteArray, msgId);
                                }
                            }
                        }).start();
                    }
                    // Resolves the profile id from mProfileRecipientMap first, then from
                    // ProfileDAO; an unknown profile number drops the message. Messages without a
                    // profile number keep an empty id.
                    String profileId = "";
                    if (!TextUtils.isEmpty(profileNumber)) {
                        profileId = mProfileRecipientMap.get(profileNumber);
                        if (TextUtils.isEmpty(profileId)) {
                            Profile profile = ProfileDAO.getInstance()
                                    .getProfileForPhoneNumber(profileNumber);
                            if (profile != null) {
                                profileId = profile.getProfileId();
                                mProfileRecipientMap.put(profileNumber, profileId);
                            } else {
                                return;
                            }
                        }
                    }

                    // Exceptions from storing the message are printed and not rethrown.
                    try {
                        ZKIMManagerImpl.this.updateMessage(chatID, isGroupChat, msgId, archivedId,
                                body, wrapper, state, senderType, sender,
                                creationTS, expiryTS, validityTS,
                                latitude, longitude,
                                attachmentName, attachmentType, isDowloaded,
                                isBadgeIncrementRequired, validFor, deliveryTS,
                                actualAttachmentName, profileId, mesgType, messageEditedState,
                                fromProfile,
                                toProfile);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // The receipt is sent right after the work is handed to the pool, so it can go out
            // before the message is stored.
            if (displayedSent) {
                sendDeliveryReceipt(sender, msgId, chatID, isGroupChat, archivedId);
            }
        }
    }

    /**
     * Stores one incoming or archived message and updates the chat, status and badge state. The
     * chat is found by id, profile, type and sender; a missing one-to-one chat is created, while
     * messages for unknown group chats and system messages are dropped. A known message id only
     * applies an edit or a group echo of the user's own message. New rows are inserted, earlier
     * receipts for the user's own messages are applied, and whether the message counts as new
     * decides the last-message update, badge broadcast and notifications.
     */
    void updateMessage(String chatID, boolean isGroupChat, String msgID, String archiveID,
            String body, String customField, int state, int senderType, String sender,
            double creationTS, double expiryTS, double validityTS, double lat, double lon,
            String attachmentName, String attachType, boolean isDownloaded,
            final boolean incrementUnreadBadge, int validFor, double deliveryTS,
            String attachmentEncName, String profileId, String chatTypeString, int editState,
            final String fromUser, final String toUser) {

        long incomingTS = 0;
        // The creation time is truncated to a long, so 1700.9 becomes 1700; zero or a negative
        // value stays 0.
        if (creationTS > 0) {
            incomingTS = (long) Double.parseDouble(String.valueOf(creationTS));
        }

        ChatType chatType = getChatType(chatTypeString);

        BriefChatInfo briefChatInfo = IMChatDAO.getInstance().readChatBriefInfo(chatID, profileId,
                chatType, fromUser);

        long chatPkId;
        if (briefChatInfo != null) {
            chatPkId = briefChatInfo.pkId;
        } else {
            chatPkId = -1;
        }

        if (chatPkId == -1) {
            if (isGroupChat) {
                return;
            }
            if (senderType == SenderType.System.ordinal()) {
                return;
            }
            // The participant is the part of the chat id before "%", so "123%abc" gives "123",
            // converted to leading-plus form; the brief info is then read again for the new row.
            int separatorIndex = chatID.indexOf("%");
            String participant = TelephonyUtil.convertToLeadingPlusNumber(
                    separatorIndex != -1 ? chatID.substring(0, separatorIndex) : chatID);
            chatPkId = mChatDAO.createChat(participant, chatID, "", false, ChatState.Created,
                    chatType, profileId);
            briefChatInfo = IMChatDAO.getInstance().readChatBriefInfo(chatID, profileId, chatType);
        }

        // isBeforeActivation below is true only for a group chat whose activation time is not
        // Long.MAX_VALUE and is later than the message, e.g. activation 2000 and a message at
        // 1500.
        boolean alreadyExists = IMMessageDAO.getInstance().isAlreadyExists(msgID);

        // message of a group chat created before the chat was activated
        boolean isBeforeActivation = briefChatInfo.isGroupChat
                && briefChatInfo.activationTime != Long.MAX_VALUE
                && briefChatInfo.activationTime > incomingTS;

        // A known message id is handled only as an edit, a deletion or a group echo; nothing else
        // is stored a second time.
        if (alreadyExists) {
            if (editState > 0) {
                // The body "__MSG_DELETED__", in any case, marks a deletion and makes the row
                // Deleted; any other body replaces the text along with the edit state.
                if ("__MSG_DELETED__".equalsIgnoreCase(body)) {
                    IMMessageDAO.getInstance().updateDeleteMessage(msgID, body,
                            MessageState.Deleted.ordinal(), archiveID);
                } else {
                    IMMessageDAO.getInstance().updateEditedMessage(msgID, body, editState,
                            archiveID);
                }
                long existingPkId = briefChatInfo.pkId;
                IMChatDAO.getInstance().updateLastMessageInChat(existingPkId,
                        existingPkId == mCurrentOpenChat, false);
                if (briefChatInfo.pkId == mCurrentOpenChat) {
                    mImChangesNotifier.notifyChatDataObservers(
                            IMMessageDAO.getInstance().getMessageById(msgID));
                }
                return;
            }

            // A known group message from this user coming back from the server adds a Sent status
            // row for the sender, and the message is lifted to Sent only when that insert reports
            // a result of 0 or more.
            if (isGroupChat && senderType == SenderType.Self.ordinal()) {
                if (IMMessageStatusDAO.getInstance().insertMessageStatus(msgID, archiveID, sender,
                        MessageState.Sent.ordinal(), String.valueOf(incomingTS)) >= 0) {
                    IMMessageDAO.getInstance().updateMessage(msgID, MessageState.Sent.ordinal(),
                            archiveID);
                }
                if (briefChatInfo.pkId == mCurrentOpenChat) {
                    mImChangesNotifier.notifyChatDataObservers(
                            IMMessageDAO.getInstance().getMessageById(msgID));
                }
            }
            return;
        }

        // A new message that arrives already deleted is stored directly in Deleted state.
        if (editState > 0 && "__MSG_DELETED__".equalsIgnoreCase(body)) {
            state = MessageState.Deleted.ordinal();
        }

        // Any new message reactivates an Inactive chat, such as one created by
        // onArchivedIDReceived.
        if (briefChatInfo.chatState == ChatState.Inactive) {
            IMChatDAO.getInstance().markChatAsActive(chatID, profileId, chatType);
        }

        // Read before the insert below, so it holds the previous last-message time that older
        // messages are compared against.
        long lastMessageTime = IMMessageDAO.getInstance().getLastMessageTimeByChatId(chatPkId);

        String senderNumber = sender;
        if (!TextUtils.isEmpty(sender)) {
            senderNumber = TelephonyUtil.convertToLeadingPlusNumber(sender);
        }

        AttachmentType attachmentType = !TextUtils.isEmpty(attachType)
                ? AttachmentType.fromValue(attachType) : AttachmentType.NONE;

        IMMessageDAO.getInstance().createNewMessage(msgID, archiveID, body, customField, state,
                senderType, senderNumber, String.valueOf(incomingTS),
                String.valueOf((long) expiryTS), String.valueOf((long) validityTS), lat, lon,
                attachmentName, attachmentType.ordinal(), isDownloaded, chatPkId, "0", validFor,
                (long) deliveryTS, attachmentEncName, 0.0, 0.0, 0.0, MessageType.Normal);

        // Status rows: a message from others gets Sent, stamped now, and Received; the user's own
        // message gets one row with its state and, while below Read, statuses stored before this
        // message existed are applied.
        if (senderType != SenderType.System.ordinal()) {
            if (senderType == SenderType.Others.ordinal()) {
                IMMessageStatusDAO.getInstance().insertTwoMessageStatus(msgID, archiveID,
                        senderNumber, MessageState.Sent.ordinal(),
                        String.valueOf(System.currentTimeMillis()),
                        MessageState.Received.ordinal());
            } else {
                IMMessageStatusDAO.getInstance().insertMessageStatus(msgID, archiveID,
                        senderNumber, state, String.valueOf(incomingTS));

                if (state < MessageState.Read.ordinal()) {
                    // In a one-to-one chat any stored Delivered or Read status promotes the
                    // message; Read is checked last, so it wins when both exist.
                    if (!isGroupChat) {
                        if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(msgID,
                                MessageState.Delivered.ordinal()) > 0) {
                            IMMessageDAO.getInstance().updateMessage(msgID,
                                    MessageState.Delivered.ordinal());
                        }
                        if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(msgID,
                                MessageState.Read.ordinal()) > 0) {
                            IMMessageDAO.getInstance().updateMessage(msgID,
                                    MessageState.Read.ordinal());
                        }
                    } else {
                        // In a group, Delivered needs one status per participant except the user:
                        // "+1,+2,+3" containing the user's own number expects 2, while a single
                        // Read status is enough for Read.
                        String participants = IMChatDAO.getInstance()
                                .getParticipantsByChatId(chatID);
                        if (!TextUtils.isEmpty(participants)) {
                            String[] participantList = participants.split(",");
                            if (participantList != null) {
                                int length = participantList.length;
                                // own number does not send a delivery status
                                int expectedCount = participants.contains(
                                        ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber())
                                                ? length - 1 : length;
                                if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(msgID,
                                        MessageState.Delivered.ordinal()) == expectedCount) {
                                    IMMessageDAO.getInstance().updateMessage(msgID,
                                            MessageState.Delivered.ordinal());
                                }
                                if (IMMessageStatusDAO.getInstance().getTotalMessageStatus(msgID,
                                        MessageState.Read.ordinal()) > 0) {
                                    IMMessageDAO.getInstance().updateMessage(msgID,
                                            MessageState.Read.ordinal());
                                }
                            }
                        }
                    }
                }
            }
        }

        // Non-system messages in Left, Leaving or Deleting chats stop here: they are stored, but
        // change no last message, badge or notification.
        if (senderType != SenderType.System.ordinal()) {
            ChatState chatState = briefChatInfo.chatState;
            if (chatState == ChatState.Left || chatState == ChatState.Leaving
                    || chatState == ChatState.Deleting) {
                return;
            }
        }

        boolean isNewMessage;
        boolean canUpdateLastMessage;
        // A message counts as new when it was created at or after the first install time and not
        // before group activation, so with install 1000 a message at 1200 is new. Older history
        // replaces the last message only when it is not older than the current one.
        if (InnerZalteriaSDK.getFirstInstallTime() <= incomingTS && !isBeforeActivation) {
            isNewMessage = true;
            canUpdateLastMessage = true;
        } else {
            isNewMessage = false;
            canUpdateLastMessage = lastMessageTime <= incomingTS;
        }

        if (canUpdateLastMessage) {
            mChatDAO.updateLastMessageOnNewMessage(isNewMessage, chatPkId,
                    mCurrentOpenChat == chatPkId, isNewMessage, briefChatInfo);
        }

        // Badge broadcasts go out only for non-system messages in a chat that is not open, only
        // when the badge count is non-zero, and only once the chat is Ready or the message is new.
        // IM broadcasts at once; SMS and voicemail use their 1500 ms debounce timers.
        if (senderType != SenderType.System.ordinal()
                && (briefChatInfo.fetchingState == ChatFetchingState.Ready || isNewMessage)) {
            if (chatType == ChatType.IM) {
                if (mChatDAO.getIMBatchCount() > 0 && mCurrentOpenChat != chatPkId) {
                    sendDelayBroadCast();
                }
            } else if (chatType == ChatType.SMS) {
                if (mChatDAO.getBatchCount(profileId, ChatType.SMS) > 0
                        && mCurrentOpenChat != chatPkId) {
                    sendDelayBroadCastForSMS(profileId);
                }
            } else if (chatType == ChatType.VoiceMail
                    && mChatDAO.getBatchCount(profileId, ChatType.VoiceMail) > 0
                    && mCurrentOpenChat != chatPkId) {
                sendDelayBroadCastForVoiceMail(profileId);
            }
        }

        // Decrements the chat's messageFetchCount by one per stored message, never below zero.
        if (briefChatInfo.messageFetchCount > 0) {
            IMChatDAO.getInstance().updateFetchingCount(chatID,
                    briefChatInfo.messageFetchCount - 1);
        }

        // Observers hear of new messages, and of older ones that changed the last message of a
        // Ready chat; && binds before ||.
        if (isNewMessage
                || canUpdateLastMessage && briefChatInfo.fetchingState == ChatFetchingState.Ready) {
            mImChangesNotifier.notifyChatListObservers();
            ZKChatImpl.newMessageAdded(chatPkId);
            mImChangesNotifier.notifyNewMessageAdded(chatPkId, msgID, true);
        }
    }

    /**
     * Sends the IM badge broadcast at once, without a timer.
     */
    private void sendDelayBroadCast() {
        sendNewMessageBroadcast();
    }

    /**
     * Debounces SMS badge broadcasts: each call cancels the pending timer, so three messages
     * within 1500 ms produce one broadcast 1500 ms after the last, carrying the profile id of the
     * last call.
     */
    private void sendDelayBroadCastForSMS(final String profileId) {
        if (waitingSMSTimer != null) {
            waitingSMSTimer.cancel();
            waitingSMSTimer = null;
        }

        waitingSMSTimer = new Timer();

        TimerTask broadcastTask = new TimerTask() {
            @Override
            public void run() {
                sendNewMsgBroadcast(profileId);
            }
        };

        waitingSMSTimer.schedule(broadcastTask, DEFAULT_DELAYED_BROADCAST_TIME);
    }

    /**
     * The same debounce for voicemail badges, with its own timer, so SMS and voicemail bursts do
     * not cancel each other.
     */
    private void sendDelayBroadCastForVoiceMail(final String profileId) {
        if (waitingVoiceMailTimer != null) {
            waitingVoiceMailTimer.cancel();
            waitingVoiceMailTimer = null;
        }

        waitingVoiceMailTimer = new Timer();

        TimerTask broadcastTask = new TimerTask() {
            @Override
            public void run() {
                sendNewVMBroadcast(profileId);
            }
        };

        waitingVoiceMailTimer.schedule(broadcastTask, DEFAULT_DELAYED_BROADCAST_TIME);
    }

    /**
     * Runs checkIfAllChatsHaveCompletedInstallation 2000 ms after the last call, on the timer's
     * own thread.
     */
    private void sendDelayCompletedInstallationCheck() {
        if (waitingIMTimer != null) {
            waitingIMTimer.cancel();
            waitingIMTimer = null;
        }

        waitingIMTimer = new Timer();

        TimerTask checkTask = new TimerTask() {
            @Override
            public void run() {
                checkIfAllChatsHaveCompletedInstallation();
            }
        };

        waitingIMTimer.schedule(checkTask, 2000);
    }

    /**
     * In-app broadcast for SMS badge changes, tagged with the profile id under
     * "PARAM_BROADCAST_SMS_PROFILE".
     */
    private void sendNewMsgBroadcast(final String profileId) {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("PARAM_BROADCAST_SMS_PROFILE", profileId);
        intent.putExtra("broadcastType",
                (Parcelable) BroadcastConstants.BroadcastType.SMSBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }

    /**
     * Voicemail counterpart of the SMS broadcast; it reuses the same profile extra key.
     */
    private void sendNewVMBroadcast(final String profileId) {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("PARAM_BROADCAST_SMS_PROFILE", profileId);
        intent.putExtra("broadcastType",
                (Parcelable) BroadcastConstants.BroadcastType.VoiceMailBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }

    /**
     * IM badge broadcast, sent without a profile extra.
     */
    public void sendNewMessageBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType",
                (Parcelable) BroadcastConstants.BroadcastType.IMBadgesChanged);
        InAppBroadcastHelper.sendInAppBroadcast(ZalteriaSDK.getContext(), intent);
    }

    /**
     * Sends a delivery receipt with every "+" removed from the sender, so "+123" becomes "123".
     * Nothing is sent while offline or during logout, and the receipt is not kept for later.
     */
    private void sendDeliveryReceipt(String sender, String msgId, String chatID,
            boolean isGroupChat, String archivedId) {
        String senderNumber = !TextUtils.isEmpty(sender) ? sender.replace("+", "") : "";
        if (hasIMConnection() && !isLogOutProcessing()) {
            JNIBridge.getBridge().sendDeliveryReceipt(msgId, chatID, senderNumber, isGroupChat,
                    archivedId);
        }
    }

    /**
     * Applies a delivery or acknowledgement status through IMMessageDAO.updateMessageStatus,
     * stamped with the current time; the final argument passed is the inverse of isGroupChat.
     */
    private void updateDeliveryAndAck(String from, String messageId, String archiveId,
            final String timestamp, int state, boolean isGroupChat, long createdChatPK) {
        final ZKMessageImpl message = IMMessageDAO.getInstance()
                .getMessageById(messageId);

        String nativeChatId = IMChatDAO.getInstance().getChatIdByPK(createdChatPK);

        IMMessageDAO.getInstance().updateMessageStatus(from, nativeChatId, message, state,
                String.valueOf(System.currentTimeMillis()), !isGroupChat);
    }

    /**
     * Shorthand that always allows the message row to be updated.
     */
    private void updateNormalMessage(String from, String messageId, String archiveId,
            final String timestamp, int state, long createdChatPK) {
        updateNormalMessage(from, messageId, archiveId, timestamp, state, createdChatPK, true);
    }

    /**
     * Writes a state change. The message row is updated only when canUpdateMessage is true, and
     * the timestamp is stored only for Sent, but a status row for the sender is always inserted.
     * Observers of the chat are notified when its key is known, that is, not -1.
     */
    private void updateNormalMessage(String from, String messageId, String archiveId,
            final String timestamp, int state, long createdChatPK, boolean canUpdateMessage) {

        if (canUpdateMessage) {
            if (state == MessageState.Sent.ordinal()) {
                IMMessageDAO.getInstance().updateMessage(messageId, state, archiveId, timestamp);
            } else {
                IMMessageDAO.getInstance().updateMessage(messageId, state, archiveId);
            }
        }
        IMMessageStatusDAO.getInstance().insertMessageStatus(messageId, archiveId, from, state,
                timestamp);

        if (createdChatPK != -1) {
            mImChangesNotifier.notifyChatDataObservers(messageId, createdChatPK);
        }
    }

    /**
     * Handles one receipt given as sender, message, state and time. Repeats are filtered by time,
     * old receipts during sync are queued, and receipts for unknown messages keep the status and
     * may request the archived message. The rest are applied by state: one-to-one delivery updates
     * only raise the stored state, Read has its own path, and group or broadcast delivery goes
     * through updateDeliveryAndAck.
     */
    void onMessageStateChanged(final String from,
            final String messageId, final String archiveId,
            final double timestamp, final int state) {

        // A receipt whose cached time for the same sender, message and state is earlier than its
        // own is skipped, while one with an equal or earlier time passes and replaces the cache.
        // Example: with 100 cached, an incoming 200 is skipped and an incoming 50 is processed and
        // cached.
        Double cacheTime = MSG_STATE_HASHMAP.get(from + "_" + messageId + "_" + state);
        if (cacheTime != null && cacheTime.doubleValue() < timestamp) {
            ZKLog.d(TAG, "Skip receipt");
            return;
        }
        MSG_STATE_HASHMAP.put(from + "_" + messageId + "_" + state, timestamp);
        final long incomingTS = (long) timestamp;

        long installationTS = InnerZalteriaSDK.getFirstInstallTime();

        // During sync with pending chats, receipts older than the first install time are queued as
        // a MessageStatusRunnable rather than applied.
        if (totalPendingChat > 0 && installationTS > incomingTS) {
            String actualTimestamp = createTimeStamp(timestamp);
            MessageStatusRunnable messageRunnable = new MessageStatusRunnable(messageId,
                    archiveId, from, state, actualTimestamp);
            ZKMessageThreadPool.getInstance().execute(messageRunnable);
            return;
        }

        final IMMessageDAO messageDAO = IMMessageDAO.getInstance();
        final ZKMessageImpl message = messageDAO.getMessageByIdForStatusUpdate(messageId);

        final String actualTimestamp = createTimeStamp(timestamp);

        // The status row is stored even without a message; if the server domain sent it with an
        // archive id, the archived message is requested while online.
        if (message == null) {

            IMMessageStatusDAO.getInstance().insertMessageStatus(messageId, archiveId, from,
                    state,
                    actualTimestamp);

            if (!TextUtils.isEmpty(archiveId) && SettingsManager.getInstance()
                    .retrieveXmppContainer().safeGetValue(XmppContainerEnum.domain)
                    .equalsIgnoreCase(from)) {

                if (!hasIMConnection()) {
                    return;
                }
                JNIBridge.getBridge().getArchivedMessage(archiveId);
            }
            return;
        }
        // Once mDomainName is known, receipts from the server domain other than Sent are ignored.
        if (mDomainName != null && from.equalsIgnoreCase(mDomainName) &&
                state != MessageState.Sent.ordinal()) {
            return;
        }

        // a sent state from the server for a message which is still in sending
        if (state == MessageState.Sent.ordinal()
                && message.getState() == MessageState.Sending
                && SettingsManager.getInstance().retrieveXmppContainer()
                        .safeGetValue(XmppContainerEnum.domain)
                        .equalsIgnoreCase(from)) {
            IMMessageDAO.getInstance().updateMessage(messageId, state, archiveId,
                    actualTimestamp);
            IMMessageStatusDAO.getInstance().insertMessageStatus(messageId, archiveId,
                    ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber(), state,
                    actualTimestamp);
            long createdChatPK = messageDAO.getChatIdUsingMessageId(messageId);
            mImChangesNotifier.notifyChatDataObservers(messageId, createdChatPK);
            return;
        }

        // A status already stored for this sender, message and state ends processing, so a
        // repeated receipt changes nothing.
        final boolean isStatusAlreadyExists = IMMessageStatusDAO.getInstance()
                .isStateAlreadyExists(messageId, from, state);

        if (isStatusAlreadyExists) {
            return;
        }

        final long createdChatPK = messageDAO.getChatIdUsingMessageId(messageId);

        if ((state == MessageState.Acknowledged.ordinal()
                || state == MessageState.Read.ordinal()
                || state == MessageState.Delivered.ordinal())
                && message.getSenderType() != SenderType.Others) {
            boolean isGroup = IMChatDAO.getInstance().isGroupChat(createdChatPK);

            // One-to-one normal messages: Delivered or Acknowledged updates the row only when its
            // ordinal exceeds the current state, so a state already at the same or a higher
            // ordinal is kept, while the status row is still stored.
            if (!isGroup && state != MessageState.Read.ordinal()
                    && message.getMessageType() == MessageType.Normal) {

                updateNormalMessage(from, messageId, archiveId, actualTimestamp, state,
                        createdChatPK,
                        message.getState().ordinal() < state);

            } else if (state == MessageState.Read.ordinal()) {

                // A Read receipt for the user's own normal message still at Sent first forces a
                // Delivered status through forceUpdateToDeliveredStatus.
                if (message.getState() == MessageState.Sent
                        && message.getSenderType() == SenderType.Self
                        && message.getMessageType() == MessageType.Normal) {
                    // this to handle group chat inter operability
                    IMMessageDAO.getInstance().forceUpdateToDeliveredStatus(from,
                            message,
                            actualTimestamp);

                }

                // A one-to-one, non-broadcast Read updates the row and status unconditionally,
                // then calls updateReadStatusInSender with Delivered as its first argument; groups
                // and broadcasts use the group read path instead.
                if (!isGroup && message.getMessageType() != MessageType.Broadcast) {

                    final int tempstate = MessageState.Delivered.ordinal();
                    updateNormalMessage(from, messageId, archiveId, actualTimestamp,
                            state, createdChatPK,
                            true);

                    IMMessageDAO.getInstance().updateReadStatusInSender(tempstate,
                            message.getSenderType().ordinal(), from, messageId, actualTimestamp);
                } else {
                    IMMessageDAO.getInstance().updateReadStatusForGroupChat(
                            message.getSenderType().ordinal(), from, messageId, actualTimestamp);
                }
            } else {
                updateDeliveryAndAck(from, messageId, archiveId, actualTimestamp, state,
                        isGroup || message.getMessageType() == MessageType.Broadcast,
                        createdChatPK);
            }
        } else {
            // All remaining cases, including any receipt for another user's message, update the
            // row only when the new state's ordinal is higher, and always store the status row.
            updateNormalMessage(from, messageId, archiveId, actualTimestamp, state,
                    createdChatPK,
                    message.getState().ordinal() < state);
        }
    }

    /**
     * Removes a message the server deleted. The chat key is looked up by archive id before the row
     * is deleted, because the lookup needs that row; then the chat's last message is recomputed.
     * The global archive id advances only while no chat is loading.
     */
    void onMessageDeletedOnServer(String archiveID) {
        final IMMessageDAO messageDAO = IMMessageDAO.getInstance();

        long chatId = messageDAO.getChatIdUsingArchivedId(archiveID);

        messageDAO.deleteMessageByArchivedId(archiveID);

        updateChatAfterDeleteMsg(chatId);

        if (mLoadingChatCount == 0) {
            LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveID);
        }
    }

    /**
     * Deletes a local chat after a server-side deletion, but only for a chat that is Ready. A zero
     * deletion time removes it at once; otherwise it is removed only when the deletion is later
     * than its first message, so with a first message at 1000, a deletion at 1500 removes it and
     * one at 900 keeps it. A Ready chat without messages is kept.
     */
    void onChatDeletedOnServer(final String chatID, final double createdTS) {

        boolean isAvailable = IMChatDAO.getInstance().isChatAvailable(chatID);
        if (!isAvailable) {
            return;
        }

        long incomingTS = 0;
        if (createdTS > 0) {
            incomingTS = (long) createdTS;
        }

        BriefChatInfo briefChatInfo = mChatDAO.readChatBriefInfo(chatID, "", ChatType.IM);

        if (briefChatInfo != null
                && briefChatInfo.fetchingState == ChatFetchingState.Ready) {
            if (incomingTS == 0) {

                deleteChat(chatID);

                return;
            }

            ZKMessage message = IMMessageDAO.getInstance()
                    .getFirstMessageUsingChatId(briefChatInfo.pkId);

            if (message == null) {
                return;
            }

            if (incomingTS > message.getCreationTimestamp()) {
                deleteChat(chatID);
            }
        }

    }

    /**
     * Handles a chat created on the server, and caches the id for tempIsChatCreated. An existing
     * row may re-fetch archives of a group being rejoined, resends the pending messages of a group
     * composed here, and becomes Created. A missing row is inserted and, for a group while online,
     * started on its fetch pipeline.
     */
    void onChatCreated(String chatID, String participants, boolean isGroupChat, int state) {

        innerUpdateToCachedChatsList(chatID);

        ChatFetchingState currentSyncState = ChatFetchingState.Ready;

        final boolean isInInitialSync = ZKIMProcessHandler.getInstance()
                .isIMInitializationInProgress();

        if (isInInitialSync) {
            currentSyncState = ChatFetchingState.Initialized;
        }

        ChatType chatType = ChatType.IM;

        BriefChatInfo briefChatInfo = mChatDAO.readChatBriefInfo(chatID, "", chatType);

        if (briefChatInfo != null) {

            // When the config allows it, rejoining a Left or Leaving group restarts from
            // ConfigurationFetched and, while online, requests archives after the later of the
            // chat's stored latestArchiveId and the archive id of its newest stored message,
            // compared ignoring case.
            if (ZKConfigHelper.getInstance().isFetchArchiveOnReceivingGroupChatInvitationSupported()
                    && briefChatInfo.isGroupChat
                    && (briefChatInfo.chatState == ChatState.Left ||
                            briefChatInfo.chatState == ChatState.Leaving)) {

                IMChatDAO.getInstance()
                        .updateFetchingState(chatID,
                                ChatFetchingState.ConfigurationFetched);

                String serverId = IMMessageDAO.getInstance()
                        .getLatestArchivedIDUsingChatId(briefChatInfo.pkId);

                if (hasIMConnection() && !TextUtils.isEmpty(serverId)) {

                    if (!TextUtils.isEmpty(briefChatInfo.latestArchiveId)
                            && (briefChatInfo.latestArchiveId.compareToIgnoreCase(serverId)) > 0) {
                        serverId = briefChatInfo.latestArchiveId;
                    }

                    ZKIMProcessHandler.getInstance()
                            .requestArchiveMessages(serverId, isGroupChat, chatID, 0);
                }

            }

            // Messages still sending in a group that was Creating are resent after 2000 ms.
            if (briefChatInfo.isGroupChat && briefChatInfo.chatState == ChatState.Creating) {
                fireResendSendingMessagesForChat(briefChatInfo.pkId);
            }

            // Any existing row ends in Created, whatever its earlier state was.
            mChatDAO.updateChatState(briefChatInfo.pkId, ChatState.Created);

        } else {

            if (!TextUtils.isEmpty(participants)) {
                participants = TelephonyUtil.convertToLeadingPlusNumber(participants);
            }

            // A new row takes its state from the event through IMChatDAO.getChatState(state) and
            // is stored as IM type with no profile.
            mChatDAO.createChat(participants, chatID, "", isGroupChat,
                    IMChatDAO.getChatState(state),
                    chatType, "");

            if (hasIMConnection()) {

                if (isGroupChat) {

                    // During initial sync only participants are requested, and the pipeline
                    // continues from onParticipantsFetchedCompleted; otherwise participants,
                    // configuration and archived messages are requested together.
                    if (currentSyncState == ChatFetchingState.Initialized) {
                        ZKIMProcessHandler.getInstance().getRoomParticipants(chatID);
                    } else {

                        ZKIMProcessHandler.getInstance().getRoomParticipants(chatID);

                        ZKIMProcessHandler.getInstance().getRoomConfiguration(chatID);

                        ZKIMProcessHandler.getInstance().requestArchiveMessages(null,
                                isGroupChat,
                                chatID, 0);

                    }

                }

            }
        }

    }

    /**
     * After 2000 ms, on a new Timer's thread, resends every message of the chat that is still
     * sending, with a fresh timestamp.
     */
    private void fireResendSendingMessagesForChat(final long chatPkId) {
        // resend the chat's pending messages after a short delay
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                ArrayList<ZKMessageImpl> messageList = IMMessageDAO.getInstance()
                        .getAllSendingMessagesForChatId(chatPkId);
                if (messageList != null && messageList.size() > 0) {
                    for (ZKMessageImpl message : messageList) {
                        ZKIMManagerImpl.this.sendMessage(message,
                                message.getMessageId(), true);
                    }
                }
            }
        };
        Timer _timer = new Timer();
        _timer.schedule(task, 2000);
    }

    /**
     * Applies a name or participant change. With an empty name, an empty participant and
     * isNewParticipant false, it only re-checks the chat state. A Ready chat is updated and gets a
     * system message, a non-Ready chat without an archive id is only updated, and a non-Ready chat
     * with one only gets the system message. No system message is made when the update changed no
     * row, or when, without an update, a joining participant is already stored. It is synchronized
     * with the other group-event handlers of this instance.
     */
    public synchronized void onChatUpdated(final String chatId, final String newName,
            final String newParticipant, final boolean isNewParticipant,
            final double createdTS, final String archivedId) {

        if (TextUtils.isEmpty(newName) && TextUtils.isEmpty(newParticipant) && !isNewParticipant) {
            mChatDAO.checkAndUpdateChatState(chatId, "");
            return;
        }

        String actualParticipant = newParticipant;
        if (!TextUtils.isEmpty(newParticipant)) {
            actualParticipant = TelephonyUtil.convertToLeadingPlusNumber(newParticipant);
        }

        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);

        if (chat == null) {
            return;
        }

        boolean canUpdateChat = false;
        boolean canSimulateMessage = false;

        if (chat.getChatFetchingStateLocal().ordinal() >= ChatFetchingState.Ready
                .ordinal()) {
            canUpdateChat = true;
            canSimulateMessage = true;
        } else if (TextUtils.isEmpty(archivedId)) {
            // chat not ready and no archive id: update only
            canUpdateChat = true;
            canSimulateMessage = false;
        } else {
            // chat not ready and archived event: simulate only
            canUpdateChat = false;
            canSimulateMessage = true;
        }

        if (canUpdateChat) {
            int modified = mChatDAO.updateNameAndParticipants(chatId, newName,
                    actualParticipant, isNewParticipant);
            if (modified == 0) {
                canSimulateMessage = false;
            }
        } else if (isNewParticipant) {
            boolean alreadyCreated = IMParticipantInfoDAO.getInstance()
                    .isParticipantExists(chat.getId(),
                            actualParticipant);
            if (alreadyCreated) {
                canSimulateMessage = false;
            }
        }

        if (canSimulateMessage) {
            simulateReceiveMessageForChatUpdated(chatId, newName, newParticipant, isNewParticipant,
                    createdTS, archivedId);
        }

        // A name change notifies by chat key when the key is found; a joining participant is
        // announced with the contact id and display name of the first matching contact, if any.
        if (canUpdateChat) {
            if (!TextUtils.isEmpty(newName)) {
                long chatPKId = mChatDAO.getPkByChatId(chatId);

                if (chatPKId != -1) {
                    mImChangesNotifier.notifyChatNameChangeObservers(chatPKId, newName);
                }

            } else if (!TextUtils.isEmpty(actualParticipant) && isNewParticipant) {
                Participant participant = new Participant();
                participant.setMobileNumber(actualParticipant);
                participant.setChatId(chat.getId());

                List<Contact> contacts = ZalteriaSDK.getContactsManager()
                        .getContactsMatchingPhoneNumber(actualParticipant);
                if (contacts != null && contacts.size() > 0) {
                    participant.setContactId(contacts.get(0).getContactId());
                    participant.setDisplayName(contacts.get(0).getDisplayName());
                }

                long chatPKId = mChatDAO.getIdUsingChatId(chatId, "");

                mImChangesNotifier.notifyChatNewParticipantAddedObservers(chatPKId, participant);
            }
        }

    }

    /**
     * Refreshes the room configuration only for events newer than the stored configuration time,
     * or when none is stored, and never while the user is reinstalling. The stored time is updated
     * even offline, while the configuration request needs both a connection and an updated row.
     */
    public void onRoomConfigurationUpdated(final String chatId, final double createdTS,
            final String archivedId) {
        if (JNIBridge.getBridge().isUserReinstalling()) {
            return;
        }
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);

        if (chat == null) {
            return;
        }

        if (chat.getChatConfigUpdatedTS() == 0
                || chat.getChatConfigUpdatedTS() < createdTS) {

            int affectedRow = IMChatDAO.getInstance().updateChatConfigUpdatedTS(chatId);

            if (!hasIMConnection()) {
                return;
            }

            if (affectedRow > 0) {
                ZKIMProcessHandler.getInstance().getRoomConfiguration(chatId);
            }
        }
    }

    /**
     * Invitations are accepted automatically while online; offline ones are dropped.
     */
    public void onGroupInvitationReceived(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (!hasIMConnection()) {
            return;
        }

        JNIBridge.getBridge().acceptGroupInvitation(chatId);
    }

    /**
     * Once participants are fetched, a chat that is not Ready moves to ParticipantsFetched and,
     * while online, requests the configuration, whose reply comes to onRoomConfigurationReceived.
     * A Ready chat keeps its state.
     */
    public void onParticipantsFetchedCompleted(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
        if (chat == null) {
            return;
        }

        if (chat.getChatFetchingStateLocal() != ChatFetchingState.Ready) {
            IMChatDAO.getInstance().updateFetchingState(chatId,
                    ChatFetchingState.ParticipantsFetched);
            if (!hasIMConnection()) {
                return;
            }
            ZKIMProcessHandler.getInstance().getRoomConfiguration(chatId);
        }
    }

    /**
     * Receipts for a fetched range finish a group's sync, but only from MessagesFetched,
     * Paginating or Loading; any other state ignores them.
     */
    void onReceiptsFetchedForGroupChat(String chatId, boolean isGroupChat,
            String firstMsgArchivedID, String lastMsgArchivedID) {
        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
        if (chat == null) {
            return;
        }

        if (chat.getChatFetchingStateLocal() == ChatFetchingState.MessagesFetched
                || chat.getChatFetchingStateLocal() == ChatFetchingState.Paginating
                || chat.getChatFetchingStateLocal() == ChatFetchingState.Loading) {
            markChatAsReady(chat, lastMsgArchivedID);
        }
    }

    /**
     * Applies a fetched room configuration. Error code 403 marks the chat Ready and Left and,
     * while online, moves on to the next chat. Otherwise a changed description or avatar is
     * stored, the chat is raised to ConfigurationFetched, and if anything changed and the chat is
     * not Ready, archived messages are requested.
     */
    public void onRoomConfigurationReceived(final String chatID, final double createdTS,
            final String description, final String avtar, final String errorCode) {

        if (TextUtils.isEmpty(chatID)) {
            return;
        }

        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatID);
        if (chat == null) {
            return;
        }

        // isDigitsOnly guards parseInt, so a non-numeric code falls through to the normal
        // handling.
        if (!TextUtils.isEmpty(errorCode) && TextUtils.isDigitsOnly(errorCode)
                && Integer.parseInt(errorCode) == 403) {
            ChatFetchingState state = ChatFetchingState.Ready;
            IMChatDAO.getInstance().updateFetchingState(chatID, state);
            IMChatDAO.getInstance().updateChatState(chatID, ChatState.Left);

            if (!hasIMConnection()) {
                return;
            }

            if (mImChangesNotifier != null) {
                mImChangesNotifier.notifyChatListObservers();
            }
            getOtherChats();

            return;
        }

        boolean nextFetch = false;

        if (!TextUtils.isEmpty(description)) {
            String chatdescription = chat.getGroupChatDescription();
            if (TextUtils.isEmpty(chatdescription)
                    || !description.equalsIgnoreCase(chatdescription)) {
                IMChatDAO.getInstance().updateChatDescription(chatID, description);
                nextFetch = true;
                final String MESSAGE_BODY = "GROUPDESCRIPTION_" + description;
                // Only a Ready chat gets a "GROUPDESCRIPTION_<text>" system message and a
                // description notification; during sync the new text is stored without them.
                if (chat.getChatFetchingStateLocal().ordinal() >= ChatFetchingState.Ready
                        .ordinal()) {
                    addSystemMessage(chatID, "", MESSAGE_BODY, createdTS);
                    if (chat.getId() != -1) {
                        if (mImChangesNotifier != null) {
                            mImChangesNotifier.notifyChatDescriptionChangeObservers(chat.getId(),
                                    description);
                        }
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(avtar)) {
            String fileExtension = ZKFileUtil
                    .getFileExtension(ZKMessage.AttachmentType.IMAGE);
            String encGroupImageName = avtar;
            String existingAvatarUrl = IMChatDAO.getInstance().getServerAvatarUrl(chatID);
            String existingAvatarThumbUrl = IMChatDAO.getInstance().getServerAvatarThumbnailUrl(
                    chatID);
            // An avatar that differs from either stored URL replaces both with the new name,
            // evicts the cached bitmap and deletes any files at the new name's avatar and
            // thumbnail paths, each built as folder plus name plus image extension.
            if (!avtar.equalsIgnoreCase(existingAvatarUrl)
                    || !avtar.equalsIgnoreCase(existingAvatarThumbUrl)) {
                String downloadedInternalGroupAvatarImageFilePath = GroupAvatarHandler
                        .getInstance().getEncAvatarImageFolder()
                        + encGroupImageName + fileExtension;
                String downloadedInternalGroupThumbImageFilePath = GroupAvatarHandler
                        .getInstance().getEncAvatarThumbFolder()
                        + encGroupImageName + fileExtension;
                IMChatDAO.getInstance().updateAvatarUrl(chatID, encGroupImageName,
                        encGroupImageName);
                File avatarFile = new File(downloadedInternalGroupAvatarImageFilePath);
                File thumbFile = new File(downloadedInternalGroupThumbImageFilePath);
                AvatarImageCache.getInstance().removeBitmapFromCache(chatID);
                if (avatarFile.exists()) {
                    avatarFile.delete();
                }
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                if (chat.getId() != -1) {
                    if (mImChangesNotifier != null) {
                        mImChangesNotifier.notifyChatAvatarUpdatedObservers(chat.getId());
                    }
                }
                nextFetch = true;
            }
        }

        // The chat object was read before this update, so the check below still sees the earlier
        // state: a ParticipantsFetched chat is raised here and still requests archived messages.
        if (chat.getChatFetchingStateLocal().ordinal() < ChatFetchingState.ConfigurationFetched
                .ordinal()) {
            IMChatDAO.getInstance().updateFetchingState(chatID,
                    ChatFetchingState.ConfigurationFetched);
            nextFetch = true;
        }

        if (nextFetch && chat.getChatFetchingStateLocal().ordinal() != ChatFetchingState.Ready
                .ordinal()) {
            if (!hasIMConnection()) {
                return;
            }
            ZKIMProcessHandler.getInstance().requestArchiveMessages(null, true,
                    chatID,
                    ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(true));

        }

        if (mImChangesNotifier != null) {
            mImChangesNotifier.notifyChatListObservers();
        }

    }

    /**
     * Handles a chat the server lists together with its last archive id. Empty and "undefined" ids
     * are ignored, and left chats may be stored as Ready and Left without further work. While
     * online, an unknown chat is created and may start its pipeline, and a known one requests
     * archives after the given id.
     */
    public void onArchivedIDReceived(final String chatId, final String lastMsgArchivedID,
            final boolean isGroupChat, final boolean isLeft) {
        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (("undefined".equalsIgnoreCase(chatId)) || TextUtils.isEmpty(chatId)) {
            return;
        }

        if (isLeft && ZKConfigHelper.getInstance().canDiscardLeftChatOnArchiveFetch()) {
            IMChatDAO.getInstance().updateFetchingState(chatId,
                    ChatFetchingState.Ready);
            IMChatDAO.getInstance().updateChatState(chatId, ChatState.Left);
            return;
        }
        ZKChatImpl zkChat = IMChatDAO.getInstance().getChat(chatId);

        if (!hasIMConnection()) {
            return;
        }

        final boolean isInInitialSync = ZKIMProcessHandler.getInstance()
                .isIMInitializationInProgress();
        // Outside initial sync a known chat is marked Loading; the loading count is read before
        // that change.
        if (isInInitialSync == false) {
            mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

            if (zkChat != null) {
                IMChatDAO.getInstance().updateFetchingState(chatId,
                        ChatFetchingState.Loading);
            }
        }

        if (zkChat == null) {
            // chat need to be created
            if (isGroupChat) {
                final String myNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();
                final boolean isInAppSync = ZKIMProcessHandler.getInstance()
                        .isIMInitializationInProgress();

                int totalReInstallPendingchats = IMChatDAO.getInstance()
                        .getTotalReInstallationPendingChats();
                // A new group starts Initialized. During initial sync totalPendingChat becomes the
                // earlier pending count plus one, and participants are requested only when nothing
                // was pending before; otherwise getOtherChats reaches the chat in turn. Outside
                // sync participants are requested immediately.
                final boolean isChatCreated = mChatDAO.createChat("", chatId, "", true,
                        ChatState.Created, ChatType.IM, "", ChatFetchingState.Initialized) >= 0;

                if (isChatCreated) {
                    int pendingBeforeCreation = 0;
                    if (isInAppSync) {
                        totalPendingChat = totalReInstallPendingchats + 1;
                        pendingBeforeCreation = totalReInstallPendingchats;
                    }
                    if (pendingBeforeCreation == 0) {
                        ZKIMProcessHandler.getInstance().getRoomParticipants(chatId);
                    }
                }

            } else {

                // One-to-one ids starting with "t_" are not created; others are stored with a
                // leading "+" as participant, so "123" gives "+123".
                if (chatId.startsWith("t_")) {
                    return;
                }

                String id = chatId.startsWith("+") ? chatId : "+" + chatId;

                boolean isInAppSync = ZKIMProcessHandler.getInstance()
                        .isIMInitializationInProgress();

                // The chat is Initialized during sync so the pipeline picks it up, otherwise Ready
                // at once; it stays Inactive until a message arrives, and a chat whose id equals
                // the user's own number is marked private.
                ChatFetchingState state = ChatFetchingState.Ready;

                if (isInAppSync) {
                    state = ChatFetchingState.Initialized;
                }

                final String myNumber = ZalteriaSDK.getAccountManager().getRegisteredPhoneNumber();

                int totalReInstallPendingchats = IMChatDAO.getInstance()
                        .getTotalReInstallationPendingChats();

                mChatDAO.createChat(id, chatId, "", false, ChatState.Inactive, ChatType.IM, "",
                        state);
                if (myNumber.equalsIgnoreCase(chatId)) {
                    IMChatDAO.getInstance().markChatAsPrivate(chatId);
                }

                // Outside sync the pending count is forced to 0, so the archive request below goes
                // out whenever connected; during sync it goes out only when no chat was pending
                // before.
                if (isInAppSync) {
                    totalPendingChat = totalReInstallPendingchats + 1;
                } else {
                    totalReInstallPendingchats = 0;
                }

                if (totalReInstallPendingchats == 0
                        && mIsXMPPConnected) {

                    ZKIMProcessHandler.getInstance()
                            .requestArchiveMessages(null, false, chatId,
                                    ZKConfigHelper.getInstance()
                                            .getArchiveMessageFetchAccount(false));

                }
            }
        } else {
            if (!hasIMConnection()) {
                return;
            }

            mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();

            // A known chat requests archived messages after lastMsgArchivedID with a count of 0.
            ZKIMProcessHandler.getInstance()
                    .requestArchiveMessages(lastMsgArchivedID, isGroupChat, chatId, 0);

        }
    }

    /**
     * Handles a finished archive page for a chat. A group past Paginating, other than Loading, is
     * already done and the sync moves on; otherwise an empty range finishes the chat, and a full
     * range stores MessagesFetched and asks for receipts between the two ids. A one-to-one chat is
     * finished once at MessagesFetched or beyond (unless Paginating), keeps paging backwards while
     * a fetch count remains and the range is full, and is finished otherwise.
     */
    public void onMessagesFetchedForChat(String chatId, final boolean isGroupChat,
            String firstMsgArchivedID,
            String lastMsgArchivedID) {

        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        // MessageDump.dump() is called while chats are still pending reinstallation.
        if (totalPendingChat > 0) {
            MessageDump.getInstance().dump();
        }

        ZKChatImpl chat = IMChatDAO.getInstance()
                .getChatWithFetchingStateAndFetchedCount(chatId);

        // An unknown chat's page is ignored and the next chat is started.
        if (chat == null) {
            // to handle extra sync
            getOtherChats();
            return;
        }

        if (isGroupChat) {
            if (chat.getChatFetchingStateLocal().ordinal() > ChatFetchingState.Paginating
                    .ordinal()
                    && chat.getChatFetchingStateLocal().ordinal() != ChatFetchingState.Loading
                            .ordinal()) {
                getOtherChats();
            } else {
                if (TextUtils.isEmpty(firstMsgArchivedID) || TextUtils.isEmpty(lastMsgArchivedID)) {
                    markChatAsReady(chat, lastMsgArchivedID);
                } else if (chat.getChatFetchingStateLocal() != ChatFetchingState.Paginating
                        && chat.getChatFetchingStateLocal().ordinal() != ChatFetchingState.Loading
                                .ordinal()) {
                    IMChatDAO.getInstance().updateFetchingState(chatId,
                            ChatFetchingState.MessagesFetched);
                }

                if (!TextUtils.isEmpty(firstMsgArchivedID)
                        && !TextUtils.isEmpty(lastMsgArchivedID)) {

                    if (!hasIMConnection()) {
                        return;
                    }

                    JNIBridge.getBridge().getReceiptsForGroupchatsBetween(firstMsgArchivedID,
                            lastMsgArchivedID, chatId);
                }
            }

        } else {
            if (chat.getChatFetchingStateLocal().ordinal() >= ChatFetchingState.MessagesFetched
                    .ordinal()
                    && chat.getChatFetchingStateLocal() != ChatFetchingState.Paginating) {
                markChatAsReady(chat, lastMsgArchivedID);
            } else {
                if (chat.getMessagedFetchedCount() > 0) {
                    // continue fetching
                    if (TextUtils.isEmpty(firstMsgArchivedID)
                            || TextUtils.isEmpty(lastMsgArchivedID)) {

                        // mark as ready
                        markChatAsReady(chat, lastMsgArchivedID);

                    } else {
                        if (!hasIMConnection()) {
                            return;
                        }

                        // The next page is the messages before this page's first id, using the
                        // configured one-to-one fetch count.
                        JNIBridge.getBridge().getArchivedMessagesBefore(
                                firstMsgArchivedID, false,
                                chatId,
                                ZKConfigHelper.getInstance()
                                        .getArchiveMessageFetchAccount(false));

                    }

                } else {
                    // mark as ready
                    markChatAsReady(chat, lastMsgArchivedID);
                }
            }
        }
        if (mImChangesNotifier != null) {
            mImChangesNotifier.notifyChatListObservers();
        }
    }

    /**
     * Resends everything left pending. Messages still sending from before the cutoff are failed
     * first; failed messages after the cutoff are retried through checkTheMessageAndResend, and
     * still-sending ones are resent with their stored timestamp. Edits are resent and pending
     * deletions are requested again by archive id. A completion check is scheduled 2000 ms later
     * and the loading count is refreshed.
     */
    void onResendMessages() {
        IMMessageDAO messageDAO = IMMessageDAO.getInstance();
        messageDAO.updateAllSendingMessageAsFailureBeforeCutOff();

        ArrayList<ZKMessageImpl> failedMessages = messageDAO.getAllFailedMessageAfterCutoff();
        if (failedMessages != null && failedMessages.size() > 0) {
            for (ZKMessageImpl message : failedMessages) {
                if (message == null) {
                    continue;
                }
                String messageId = messageDAO.getMessageIdUsingPK(message.getId());
                if (TextUtils.isEmpty(messageId)) {
                    continue;
                }
                checkTheMessageAndResend(message, messageId);
            }
        }

        ArrayList<ZKMessageImpl> sendingMessages = messageDAO.getAllSendingMessages();
        if (sendingMessages != null && sendingMessages.size() > 0) {
            for (ZKMessageImpl message : sendingMessages) {
                if (message == null) {
                    continue;
                }
                String messageId = messageDAO.getMessageIdUsingPK(message.getId());
                if (TextUtils.isEmpty(messageId)) {
                    continue;
                }
                sendMessage(message, messageId, false);
            }
        }

        ArrayList<ZKMessageImpl> editingMessages = messageDAO.getAllEditingMessages();
        if (editingMessages != null && editingMessages.size() > 0) {
            for (ZKMessageImpl message : editingMessages) {
                if (message == null) {
                    continue;
                }
                String messageId = messageDAO.getMessageIdUsingPK(message.getId());
                if (TextUtils.isEmpty(messageId)) {
                    continue;
                }
                editOrDeleteMessage(message, messageId, message.getBody(), false);
            }
        }

        List<String> deletingArchivedIds = messageDAO.getAllDeletingMessagesArchivedId();
        if (deletingArchivedIds != null && deletingArchivedIds.size() > 0) {
            for (String archivedId : deletingArchivedIds) {
                if (!TextUtils.isEmpty(archivedId)) {
                    JNIBridge.getBridge().deleteMessage(archivedId);
                }
            }
        }

        sendDelayCompletedInstallationCheck();
        mLoadingChatCount = IMChatDAO.getInstance().getTotalLoadingChats();
    }

    /**
     * Records the open chat; a value of 0 or below means none. A positive key updates its messages
     * created before the cutoff and clears its badge, and the chat list is always notified.
     * updateMessage compares against this value to skip badges for the open chat.
     */
    @Override
    public void setCurrentOpenChat(long chatPkId) {

        mCurrentOpenChat = chatPkId;

        if (chatPkId > 0) {
            updateMessgeStatus(chatPkId);
            mChatDAO.updateBadgeById(chatPkId, 0);
        }

        mImChangesNotifier.notifyChatListObservers();
    }

    /**
     * Marks a message read and sends a read receipt; it does nothing when the message, its chat's
     * native id or its archive id is missing. Group chats also store a local Read status and send
     * the sender's bare number, falling back to the number without "+". The receipt time is in
     * whole seconds, so 12345678 ms gives 12345.
     */
    public void sendReadMessageReceipt(ZKMessageImpl message, long chatPKId) {
        if (message == null) {
            return;
        }

        String nativeChatId = IMChatDAO.getInstance()
                .getChatIdByPK(chatPKId);

        final String messageArchiveID = IMMessageDAO.getInstance()
                .getArchivedIdUsingPK(message.getId());
        final boolean isGroup = IMChatDAO.getInstance()
                .isGroupChat(chatPKId);

        if (TextUtils.isEmpty(nativeChatId) || TextUtils.isEmpty(messageArchiveID)) {
            return;
        }

        IMMessageDAO.getInstance().updateReadStatus(chatPKId, messageArchiveID,
                nativeChatId,
                String.valueOf(System.currentTimeMillis()));

        String sender = "";

        if (isGroup) {
            if (message.getSender() != null && message.getSender().getMobileNumber() != null) {
                sender = ZKPhoneNumberUtil.toBareFormat(message.getSender().getMobileNumber());

                if (sender == null) {
                    sender = message.getSender().getMobileNumber().replace("+", "");
                }
            }

            IMMessageDAO.getInstance().updateMessageStatus("", nativeChatId, message,
                    MessageState.Read.ordinal(), String.valueOf(System.currentTimeMillis()), true);

        }

        long timestamp = System.currentTimeMillis() / 1000;

        JNIBridge.getBridge().sendDisplayOrReadReceipt(nativeChatId, message.getMessageId(),
                messageArchiveID,
                timestamp, isGroup, sender);
    }

    /**
     * Acknowledges a message: stores an Acknowledged status and sends the acknowledgement receipt
     * with a seconds timestamp and, for groups, the sender's bare number.
     */
    public void updateAcknowledgeState(ZKMessageImpl message, long chatPKId) {
        String nativeChatId = IMChatDAO.getInstance().getChatIdByPK(chatPKId);

        final String messageArchiveID = IMMessageDAO.getInstance().getArchivedIdUsingPK(
                message.getId());
        final boolean isGroup = IMChatDAO.getInstance().isGroupChat(chatPKId);

        String sender = "";

        if (isGroup) {
            if (message.getSender() != null && message.getSender().getMobileNumber() != null) {

                sender = ZKPhoneNumberUtil.toBareFormat(message.getSender().getMobileNumber());

            }
        }

        IMMessageDAO.getInstance().updateMessageStatus("", nativeChatId, message,
                MessageState.Acknowledged.ordinal(), String.valueOf(System.currentTimeMillis()),
                true);

        long timestamp = System.currentTimeMillis() / 1000;

        JNIBridge.getBridge().sendAckedReceipt(nativeChatId, message.getMessageId(),
                messageArchiveID,
                timestamp, isGroup, sender);
    }

    /**
     * Starts the IM connection from the stored XMPP container and returns whether the bridge
     * started it; it returns false when IM is disabled or the container is invalid. The fallback
     * port is 443 unless a valid number is stored, and the main port is 5222 unless the stored
     * value parses. A "tls" protocol value sets the boolean passed after the fallback port, and a
     * CA file path is passed only when TLS server verification is enabled, otherwise null.
     */
    public boolean startIMService() {
        if (ZKConfigHelper.getInstance().isIMDisabled()) {
            return false;
        }

        boolean serviceStarted = false;

        final XmppContainer xmppContainer = SettingsManager.getInstance()
                .retrieveXmppContainer();

        if (!xmppContainer.isValid()) {
            return serviceStarted;
        }

        final String username = SettingsManager.getInstance().getUsername();

        final String jid = xmppContainer.safeGetValue(XmppContainerEnum.jid);
        final String password = xmppContainer
                .safeGetValue(XmppContainerEnum.password);
        final String resource = SettingsManager.getInstance().getDeviceID();
        final String domain = xmppContainer
                .safeGetValue(XmppContainerEnum.domain);
        final String server = xmppContainer
                .safeGetValue(XmppContainerEnum.server);
        final String port = xmppContainer.safeGetValue(XmppContainerEnum.port);

        final String userCerts = xmppContainer.safeGetValue(XmppContainerEnum.protocol);

        int backUpPort = 443;
        String backUpPortStr = xmppContainer.safeGetValue(XmppContainerEnum.fallBackPort);
        if (!TextUtils.isEmpty(backUpPortStr)) {
            try {
                backUpPort = Integer.parseInt(backUpPortStr);
            } catch (NumberFormatException e) {
                backUpPort = 443;
            }
        }

        int portInt = 5222;
        try {
            portInt = Integer.parseInt(port);
        } catch (NumberFormatException e) {
        }
        final String altRegDomain = ZKConfigHelper.getInstance().getDomainName();
        boolean isKerio = "tls".equalsIgnoreCase(userCerts);

        String certPath = "";

        if (ZKConfigHelper.getInstance().canVerifyTLSServer()) {
            certPath = ZKSipManager.getCAFilePath();
        } else {
            certPath = null;
        }

        serviceStarted = JNIBridge.getBridge().startIMService(jid, username, password, resource,
                domain, server,
                portInt, altRegDomain, backUpPort, isKerio, certPath);

        if (serviceStarted) {
            setIsServiceStarted(true);
        }

        return serviceStarted;
    }

    public boolean stopIMService() {
        return stopIMService(false);
    }

    /**
     * Stops the bridge service when it was started or when force is set, then clears the started
     * flag; the result is true either way.
     */
    public boolean stopIMService(final boolean force) {

        if (isServiceStarted || force) {
            JNIBridge.getBridge().stopIMService();
            setIsServiceStarted(false);

            return true;
        } else {
            return true;
        }
    }

    /**
     * Builds a message from the stored message and sends it to its chat.
     * 
     * @param messageImpl
     *            The stored message to send.
     * @param msgId
     *            The id of the message.
     * @param sendRecentTS
     *            Whether the message is sent with the current time instead of
     *            its stored creation time.
     */
    public void sendMessage(final ZKMessageImpl messageImpl, final String msgId,
            boolean sendRecentTS) {
        // Rebuilds a ZKMessageBuilder from the stored fields and hands it to the asynchronous
        // sendMessage overload; any exception is printed.
        try {
            ZKMessageBuilder zkMessageBuilder = new ZKMessage.ZKMessageBuilder();
            zkMessageBuilder.setBody(messageImpl.getBody());
            if (messageImpl.getValidFor() > 0) {
                zkMessageBuilder.setValidFor(messageImpl.getValidFor());
            }
            zkMessageBuilder.setCustomField1(messageImpl.getCustomField1());
            zkMessageBuilder.setDeliveryTS(messageImpl.getDeliveryTimestamp());
            // Keeping the stored time means writing the builder's creationTimestamp field by
            // reflection, and if that fails the builder keeps its own time. With a fresh time, the
            // builder's time is instead copied to the stored row so that both match.
            if (!sendRecentTS) {
                try {
                    Field decimalField = zkMessageBuilder.getClass()
                            .getDeclaredField("creationTimestamp");

                    decimalField.setDouble(zkMessageBuilder, messageImpl.getCreationTimestamp());

                } catch (NoSuchFieldException | IllegalAccessException
                        | IllegalArgumentException e) {
                }
            } else {
                IMMessageDAO.getInstance().updateCreatedTime(messageImpl.getId(),
                        (long) zkMessageBuilder.getCreatedTimeStamp());
            }

            final String attachmentFileUri = messageImpl.getAttachmentPreview();
            if (!TextUtils.isEmpty(attachmentFileUri)) {
                zkMessageBuilder.setAttachmentPreview(ImageUtil.readFile(attachmentFileUri));
            }
            if (messageImpl.getAttachmentType() != AttachmentType.NONE) {
                zkMessageBuilder.setAttachmentType(messageImpl.getAttachmentType());
                zkMessageBuilder.enableEncryption(messageImpl.needEncryption());
                if (!TextUtils.isEmpty(messageImpl.getAttachmentName())) {
                    zkMessageBuilder.setAttachmentName(messageImpl.getAttachmentName());
                }
            }
            // Location fields are sent when present; an accuracy or altitude of 0 is left unset.
            if (messageImpl.hasLocationInfo()) {
                zkMessageBuilder.setLat(messageImpl.getLatitude());
                zkMessageBuilder.setLon(messageImpl.getLongitude());
                if (messageImpl.getAccuracy() != 0) {
                    zkMessageBuilder.setHorizontalAccuracy(messageImpl.getAccuracy());
                }
                if (messageImpl.getAltitude() != 0) {
                    zkMessageBuilder.setAltitude(messageImpl.getAltitude());
                }

            }
            sendMessage(messageImpl.getChatId(), msgId, zkMessageBuilder);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an edit, or a deletion when isDelete is true, for a stored message. The builder gets
     * the new body and a creation time of now, written by reflection and copied to the row, and
     * deletions clear the attachment type. The row is set to Deleting or to edit state 1,
     * observers of an open chat are notified, the chat's last message is refreshed, and
     * JNIBridge.editMessage gets an empty archive id when none is stored. Exceptions are
     * swallowed.
     */
    public void editOrDeleteMessage(final ZKMessageImpl messageImpl, final String msgId,
            final String body, boolean isDelete) {
        try {
            ZKMessageBuilder zkMessageBuilder = new ZKMessage.ZKMessageBuilder();
            zkMessageBuilder.setBody(body);
            if (messageImpl.getValidFor() > 0) {
                zkMessageBuilder.setValidFor(messageImpl.getValidFor());
            }
            zkMessageBuilder.setCustomField1(messageImpl.getCustomField1());
            zkMessageBuilder.setDeliveryTS(messageImpl.getDeliveryTimestamp());
            try {
                Field decimalField = zkMessageBuilder.getClass()
                        .getDeclaredField("creationTimestamp");

                // System.currentTimeMillis() is widened to a double for this field.
                decimalField.setDouble(zkMessageBuilder, System.currentTimeMillis());

            } catch (NoSuchFieldException | IllegalAccessException
                    | IllegalArgumentException e) {
            }

            IMMessageDAO.getInstance().updateCreatedTime(messageImpl.getId(),
                    (long) zkMessageBuilder.getCreatedTimeStamp());

            final String attachmentFileUri = messageImpl.getAttachmentPreview();
            if (!TextUtils.isEmpty(attachmentFileUri)) {
                zkMessageBuilder.setAttachmentPreview(ImageUtil.readFile(attachmentFileUri));
            }
            if (messageImpl.getAttachmentType() != AttachmentType.NONE) {
                zkMessageBuilder.setAttachmentType(messageImpl.getAttachmentType());
                zkMessageBuilder.enableEncryption(messageImpl.needEncryption());
            }
            if (isDelete) {
                zkMessageBuilder.setAttachmentType(AttachmentType.NONE);
            }
            if (messageImpl.hasLocationInfo()) {
                zkMessageBuilder.setLat(messageImpl.getLatitude());
                zkMessageBuilder.setLon(messageImpl.getLongitude());
                if (messageImpl.getAccuracy() != 0) {
                    zkMessageBuilder.setHorizontalAccuracy(messageImpl.getAccuracy());
                }
                if (messageImpl.getAltitude() != 0) {
                    zkMessageBuilder.setAltitude(messageImpl.getAltitude());
                }

            }

            IMChatDAO chatDAO = IMChatDAO.getInstance();

            boolean isGroupChat = chatDAO.isGroupChat(messageImpl.getChatId());

            final long createdChatPK = messageImpl.getChatId();

            final String chatID = chatDAO.getChatIdByPK(createdChatPK);

            // Without a native chat id nothing is changed locally and nothing is sent.
            if (TextUtils.isEmpty(chatID)) {
                return;
            }

            if (isDelete) {
                IMMessageDAO.getInstance().updateDeleteMessage(msgId,
                        zkMessageBuilder.getBody(), MessageState.Deleting.ordinal(), null);
            } else {
                IMMessageDAO.getInstance().updateEditedMessage(msgId,
                        zkMessageBuilder.getBody(), 1, null);
            }

            boolean isCurrent = mCurrentOpenChat == messageImpl.getChatId() ? true : false;
            if (isCurrent) {
                mImChangesNotifier.notifyChatListObservers();
                mImChangesNotifier.notifyChatDataObservers(
                        IMMessageDAO.getInstance().getMessageById(msgId));
            }

            IMChatDAO.getInstance().updateLastMessageInChat(messageImpl.getChatId(), true, false);

            String archivedId = messageImpl.getArchiveId();

            if (TextUtils.isEmpty(archivedId)) {
                archivedId = "";
            }

            JNIBridge.getBridge().editMessage(chatID, msgId, archivedId, isGroupChat,
                    zkMessageBuilder);
        } catch (Exception e) {
        }

    }

    /**
     * Sends on a new thread. It resolves the native chat id and the chat, sets the chat type,
     * builds recipients and a sender alias for SMS chats, and builds the participant numbers for
     * HalfGroup chats. Any missing piece ends the send silently; being offline ends it with a
     * warning log.
     */
    public void sendMessage(final long chatId, final String msgId,
            final ZKMessageBuilder zkMessageBuilder) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                IMChatDAO chatDAO = IMChatDAO.getInstance();
                final String chatID = chatDAO.getChatIdByPK(chatId);
                if (TextUtils.isEmpty(chatID)) {
                    return;
                }
                boolean isGroup = chatDAO.isGroupChat(chatId);

                ZKChatImpl chatImpl = chatDAO.getChatById(chatId);
                if (chatImpl == null) {
                    return;
                }
                zkMessageBuilder.setChatType(chatImpl.getChatType());
                boolean isSms = false;
                // SMS recipients are the bare numbers of non-null participants joined by commas,
                // so two participants give "a,b". Empty numbers are skipped, a list with none
                // valid drops the send, and the chat's profile must have a profile number to act
                // as sender alias.
                if (chatImpl.getChatType() == ChatType.SMS) {
                    // SMS handling here
                    StringBuffer recipients = new StringBuffer();
                    List<Participant> participants = chatImpl.getParticipants();
                    boolean isValid = false;
                    for (int i = 0; i < participants.size(); i++) {
                        Participant participant = participants.get(i);
                        if (participant == null) {
                            continue;
                        }
                        String recipient = ZKPhoneNumberUtil
                                .toBareFormat(participant.getMobileNumber());
                        if (TextUtils.isEmpty(recipient)) {
                            continue;
                        }
                        isValid = true;
                        if (recipients.length() > 0) {
                            recipients.append(",");
                        }
                        recipients.append(recipient);
                    }
                    if (!isValid) {
                        return;
                    }
                    zkMessageBuilder.setRecipients(recipients.toString());
                    if (TextUtils.isEmpty(chatImpl.getProfileId())) {
                        return;
                    }
                    Profile profile = ProfileDAO.getInstance()
                            .getZKProfileUsingProfileId(chatImpl.getProfileId());
                    if (profile == null || TextUtils.isEmpty(profile.getProfileNumber())) {
                        return;
                    }
                    zkMessageBuilder.setSenderAlias(profile.getProfileNumber());
                    isSms = true;

                } else if (chatImpl.getChatType() == ChatType.HalfGroup) {

                    String[] participants = new String[chatImpl.getParticipants().size()];

                    for (int i = 0; i < chatImpl.getParticipants().size(); i++) {
                        participants[i] = chatImpl.getParticipants().get(i).getMobileNumber();
                    }
                    zkMessageBuilder.setParticipants(participants);
                }

                if (!hasIMConnection()) {
                    ZKLog.w(TAG, "XMPP not connected resend once connected");
                    return;
                }
                JNIBridge.getBridge().sendMessage(chatID, msgId,
                        zkMessageBuilder, isGroup, isSms);

            }
        }).start();

    }

    void onMessageSent(String msgID, String body, String from, String to,
            final int validFor, final double deliveryTS) {

    }

    /**
     * True when onChatCreated recorded this id among its most recent 8 chats; an empty id gives
     * false.
     */
    public boolean tempIsChatCreated(String chatId) {
        if (TextUtils.isEmpty(chatId)) {
            return false;
        }

        synchronized (mCachedCreatedChatIds) {
            return mCachedCreatedChatIds.containsKey(chatId);
        }
    }

    /**
     * Normalizes a typing event and publishes it: the chat id is cut at "@", and the sender gets a
     * "+" prefix and is cut at "%", so chat "abc@host" and sender "123%res" give "abc" and "+123".
     * The state goes to the observers and to IMTypingCacher, which registerChatChangedCallback
     * replays for new listeners.
     */
    private void updateTypingStatus(String chatID, String from, boolean isTyping) {
        if (!TextUtils.isEmpty(chatID) && !TextUtils.isEmpty(from)) {
            if (chatID.contains("@")) {
                chatID = chatID.substring(0, chatID.indexOf("@"));
            }
            if (!TextUtils.isEmpty(from)) {
                if (from.contains("%")) {
                    from = "+" + from.substring(0, from.indexOf("%"));
                } else {
                    from = "+" + from;
                }
            }
            long chatPKId = mChatDAO.getIdUsingChatId(chatID, "");
            mImChangesNotifier.notifyComposingStateDataObservers(from, isTyping, chatPKId);
            if (isTyping) {
                IMTypingCacher.getInstance().addTypingUser(chatPKId, from);
            } else {
                IMTypingCacher.getInstance().removeTypingUser(chatPKId, from);
            }
        }
    }

    void onTypingStatusActiveReceived(String chatID, String from) {
        updateTypingStatus(chatID, from, true);
    }

    void onTypingStatusInactiveReceived(String chatID, String from) {
        updateTypingStatus(chatID, from, false);
    }

    @Override
    public void registerChatsListChangedCallback(ChatsListListener callback) {
        mImChangesNotifier.registerChatListListener(callback);
    }

    @Override
    public void unregisterChatsListChangedCallback(ChatsListListener callback) {
        mImChangesNotifier.unregisterChatListListener(callback);
    }

    /**
     * The replay of cached typing users runs on a new thread after registration, so it can reach
     * the listener later than this call returns.
     */
    @Override
    public void registerChatChangedCallback(final long chatPkId, ChatListener callback) {
        mImChangesNotifier.registerChatListener(chatPkId, callback);
        /*
         * Add the composing state listener and inform the user if there is any
         * composing
         */
        new Thread() {

            @Override
            public void run() {
                HashSet<String> typingUsers = IMTypingCacher.getInstance().getTpingUser(chatPkId);
                if (typingUsers != null) {
                    Iterator<String> iterator = typingUsers.iterator();
                    while (iterator.hasNext()) {
                        String typingJID = iterator.next();
                        mImChangesNotifier.notifyComposingStateDataObservers(typingJID, true,
                                chatPkId);
                    }
                }
            }
        }.start();

    }

    @Override
    public void unregisterChatChangedCallback(long chatPkId, ChatListener callback) {
        mImChangesNotifier.unregisterChatListener(chatPkId, callback);
    }

    @Override
    public void unregisterChatChangedCallback(long chatPkId) {
        mImChangesNotifier.unregisterChatListener(chatPkId);
    }

    @Override
    public void registerIMConnectionChangedCallback(IMConnectionListener callback) {
        IMConnectionChangesNotifier.getInstance().register(callback);
    }

    @Override
    public void unregisterIMConnectionChangedCallback(IMConnectionListener callback) {
        IMConnectionChangesNotifier.getInstance().unregister(callback);
    }

    @Override
    public void registerChatParticipantUpdateListener(long chatId,
            ChatParticipantListener listner) {

        mImChangesNotifier.registerChatParticipantListener(chatId, listner);
    }

    @Override
    public void unregisterChatParticipantUpdateListener(long chatId,
            ChatParticipantListener listner) {
        mImChangesNotifier.unregisterChatParticipantListener(chatId, listner);

    }

    @Override
    public void unregisterChatParticipantUpdateListener(long chatId) {
        mImChangesNotifier.unregisterChatParticipantListener(chatId);

    }

    /**
     * The export runs on a new thread with from and to passed through; the overloads below pass -1
     * for any bound they leave out.
     */
    @Override
    public void exportAllChats(final String password,
            final EnumSet<ChatExportContentType> options, final long from, final long to,
            final PartialCallback<String, ChatExportResult> callBack) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                ExportManager.getInstance()
                        .exportChats(password, options, from, to, callBack);

            }
        }).start();

    }

    @Override
    public void exportAllChats(final String password,
            final EnumSet<ChatExportContentType> options, final long from,
            final PartialCallback<String, ChatExportResult> callBack) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                ExportManager.getInstance()
                        .exportChats(password, options, from, -1, callBack);

            }
        }).start();

    }

    /**
     * The import runs on a new thread, and its result arrives through the callback.
     */
    @Override
    public void importChats(final String zipFilePath, final String password,
            final ResultCallback<ChatImportResult> callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                ImportManager.getInstance().importChats(zipFilePath, password, callback);

            }
        }).start();

    }

    @Override
    public void exportAllChats(final String password,
            final EnumSet<ChatExportContentType> options,
            final PartialCallback<String, ChatExportResult> callBack) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ExportManager.getInstance()
                        .exportChats(password, options, -1, -1, callBack);

            }
        }).start();
    }

    /**
     * Renames each active chat to the address-book name found for its chat id when that name
     * exists and differs, ignoring case; chats without a matching contact keep their name.
     */
    public void updateChatName() {

        ArrayList<Chat> chatList = IMChatDAO.getInstance().getAllActiveChats(false);
        for (int i = 0; i < chatList.size(); i++) {
            Chat chat = chatList.get(i);
            String contactName = null;
            if (chat != null) {
                contactName = ZKAddressBookAccessor
                        .getContactNameForPhoneNumber(chat.getChatId());
                if (!TextUtils.isEmpty(contactName)
                        && !contactName.equalsIgnoreCase(chat.chatName())) {
                    // chat has to db with new name
                    IMChatDAO.getInstance().updateChatName(chat.getId(),
                            contactName);
                }

            }

        }
    }

    /**
     * Stores a local Delivered status for a received message and sends a delivery receipt while
     * online and not logging out; group receipts include the sender's bare number.
     */
    public void updateDeliveredState(ZKMessageImpl message, long chatPKId) {

        String nativeChatId = IMChatDAO.getInstance().getChatIdByPK(chatPKId);

        final String messageArchiveID = IMMessageDAO.getInstance()
                .getArchivedIdUsingPK(message.getId());
        final boolean isGroup = IMChatDAO.getInstance()
                .isGroupChat(chatPKId);

        String sender = "";

        if (isGroup) {
            if (message.getSender() != null && message.getSender().getMobileNumber() != null) {
                sender = ZKPhoneNumberUtil.toBareFormat(message.getSender().getMobileNumber());
            }
        }

        IMMessageDAO.getInstance().updateMessageStatus("", nativeChatId, message,
                MessageState.Delivered.ordinal(), String.valueOf(System.currentTimeMillis()), true);

        if (hasIMConnection() && !isLogOutProcessing()) {
            JNIBridge.getBridge().sendDeliveryReceipt(message.getMessageId(), nativeChatId, sender,
                    isGroup,
                    messageArchiveID);
        }
    }

    /**
     * Stores the URL as both the avatar and the thumbnail URL, then sets it for the chat through
     * the bridge; an empty id or URL does nothing.
     */
    public void updateGroupAvatarImage(String chatId, String avatarImageUrl) {
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(avatarImageUrl)) {
            return;
        }

        IMChatDAO.getInstance().updateAvatarUrl(chatId, avatarImageUrl, avatarImageUrl);

        JNIBridge.getBridge().setAvatarForChat(chatId, avatarImageUrl);

    }

    /**
     * Checks the bare form of the number with BlockManager; an empty number is never reported
     * blocked.
     */
    @Override
    public boolean isPhoneNumberBlocked(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        String bareNumber = ZKPhoneNumberUtil.toBareFormat(number);
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        return BlockManager.getInstance().isNumberBlocked(bareNumber);
    }

    /**
     * Stores a pending Blocking state, then sends the block while online and returns true. The
     * user's own number and empty input return false. Offline it returns false, but the pending
     * row stays, and onXMPPConnected later sends the block for it.
     */
    @Override
    public boolean blockUserPhoneNumber(String number) {

        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(number)) {
            return false;
        }

        number = ZKPhoneNumberUtil.toBareFormat(number);

        final boolean addedToBlock = BlockManager.getInstance()
                .insertBlockStatus(number, BlockState.Blocking) >= 0;

        if (!addedToBlock) {
            return false;
        }

        if (!hasIMConnection()) {
            return false;
        }

        JNIBridge.getBridge().blockUser(number);

        return true;
    }

    /**
     * Unblock counterpart that stores an UnBlocking row, replayed the same way on connection.
     */
    @Override
    public boolean unblockUserPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }

        if (ZalteriaSDK.getAccountManager().isPhoneNumberUserOwned(number)) {
            return false;
        }

        number = ZKPhoneNumberUtil.toBareFormat(number);

        final boolean addedToUnblock = BlockManager.getInstance()
                .insertBlockStatus(number, BlockState.UnBlocking) >= 0;

        if (!addedToUnblock) {
            return false;
        }

        if (!hasIMConnection()) {
            return false;
        }

        JNIBridge.getBridge().unblockUser(number);

        return true;
    }

    /**
     * Sends unblock-all only while online; nothing changes locally until onUnBlockAllUser.
     */
    @Override
    public boolean unblockAll() {

        if (!hasIMConnection()) {
            return false;
        }

        JNIBridge.getBridge().unblockAll();

        return true;
    }

    /**
     * Applies a block change from the server: stores Blocked or UnBlocked with the archive id and
     * tells listeners the number with a "+" prefix.
     */
    public void onBlockedUser(final String user, final String archivedID,
            final boolean isBlocked) {
        BlockManager.getInstance().onBlockStateReceived(user,
                isBlocked ? BlockState.Blocked : BlockState.UnBlocked, archivedID);
        BlockSyncListener.getInstance().blockStatusChanged("+" + user, isBlocked);
    }

    public void onUnBlockAllUser() {
        BlockManager.getInstance().unBlockAllUsers();
        BlockSyncListener.getInstance().unblockedAllNumbers();
    }

    public boolean isServiceStarted() {
        return isServiceStarted;
    }

    public void setIsServiceStarted(boolean isServiceStarted) {
        this.isServiceStarted = isServiceStarted;
    }

    /**
     * Builds a message id from the current millis plus a random UUID, turned into a name-based
     * UUID and joined with the trimmed jid before hashing with SimpleCrypto.md5; getBytes uses the
     * platform's default charset.
     */
    public String generateMessageId() {
        String jid = SettingsManager
                .getInstance().retrieveXmppContainer()
                .safeGetValue(XmppContainerEnum.jid).trim();
        String uniqueId = String.valueOf(System.currentTimeMillis()).trim() + UUID.randomUUID();

        final String result = SimpleCrypto.md5(UUID.nameUUIDFromBytes(uniqueId.getBytes())
                .toString()
                .trim()
                + jid).trim();
        return result;

    }

    @Override
    public List<String> getBlockedPhoneNumbers() {
        return BlockManager.getInstance().getAllBlockedNumbers();
    }

    @Override
    public void unregisterBlockStateListener(BlockStateListener blockStateListener) {
        BlockSyncListener.getInstance().unregisterListListener(blockStateListener);

    }

    @Override
    public void registerBlockStateListener(BlockStateListener blockStateListener) {
        BlockSyncListener.getInstance().registerListListener(blockStateListener);

    }

    /**
     * Creates a compressor for this image and compression type and starts it; results go to
     * compressionListener.
     */
    @Override
    public void compressImage(CompressionListener compressionListener, String imageUrl,
            int compressionType) {

        ImageCompresser cmpresser = new ImageCompresser(compressionListener, imageUrl,
                compressionType);
        cmpresser.compress();
    }

    @Override
    public void registerAvatarTransferListener(FileTransferListener fileTransferListner) {
        AvatarSyncListener.getInstance().registerListListener(fileTransferListner);

    }

    @Override
    public void unregisterAvatarTransferListener(FileTransferListener fileTransferListner) {
        AvatarSyncListener.getInstance().unregisterListListener(fileTransferListner);

    }

    @Override
    public void registerAvatarUpdatedListener(StatusListener callback) {
        AvatarSyncListener.getInstance().registerAvatarUpdateListListener(callback);
    }

    @Override
    public void unregisterAvatarUpdatedListener(StatusListener callback) {
        AvatarSyncListener.getInstance().unregisterAvatarUpdateListListener(callback);
    }

    @Override
    public void registerFileTransferListener(FileTransferListener chatTransferListener) {
        AttachmentSyncListener.getInstance().registerChatListListener(chatTransferListener);

    }

    @Override
    public void unregisterFileTransferListener(FileTransferListener chatTransferListener) {
        AttachmentSyncListener.getInstance().unregisterChatListListener(chatTransferListener);

    }

    /**
     * Stops further receipts by setting the logout flag, then stops the IM service if it was
     * started.
     */
    public void processIMLogOut() {

        isLogOutProcessing = true;

        stopIMService(false);

    }

    /**
     * Initialization listeners register with the same notifier as connection listeners, through a
     * separate overload.
     */
    @Override
    public void registerIMInitializationListener(IMInitializationListener callback) {
        IMConnectionChangesNotifier.getInstance().register(callback);
    }

    @Override
    public void unregisterIMInitializationListener(IMInitializationListener callback) {
        IMConnectionChangesNotifier.getInstance().unregister(callback);
    }

    @Override
    public void verifyEncryptionSupportForParticipant(final Participant participant,
            final ResultCallback<Integer> callback) {
        // support is not checked, always reports 0
        callback.onResult(0);
    }

    /**
     * Maps bridge error codes to positive ones: -1 and any non-negative code give 107, and other
     * negative codes are negated, so -106 gives 106.
     */
    @Override
    public int convertErrorCode(long errorCode) {
        if (-1L == errorCode) {
            return 107;
        }
        if (errorCode >= 0L) {
            return 107;
        }
        return -(int) errorCode;
    }

    public boolean isLogOutProcessing() {
        return isLogOutProcessing;
    }

    public void updateLogOutProcessing(boolean isLogOutProcessing) {
        this.isLogOutProcessing = isLogOutProcessing;
    }

    /**
     * Recomputes the chat's last message after a deletion and refreshes the chat list.
     */
    public void updateChatAfterDeleteMsg(long chatId) {
        IMChatDAO.getInstance().updateLastMessageInChat(chatId, true, true);
        IMChangesNotifier.getInstance().notifyChatListObservers();
    }

    /**
     * Confirms an edit or a deletion: a message still Deleting becomes Deleted with the archive
     * id, and any other stored message takes the given state as its edit state; an unknown id does
     * nothing. Both chat list and chat data observers are then notified.
     */
    public void notifyMessageEditedState(String sender, String messageId, String archivedId,
            double timeStamp, int state) {

        MessageState messageState = IMMessageDAO.getInstance().getMessageStateByMsgId(messageId);

        if (messageState == null) {
            return;
        }
        if (messageState == MessageState.Deleting) {
            /*
             * Check any sending about delete message and the message matches
             * with msg id, update the delete status.
             */

            IMMessageDAO.getInstance().updateDeleteMessage(messageId,
                    MessageState.Deleted.ordinal(), archivedId);

        } else {
            IMMessageDAO.getInstance().updateEditedMessage(messageId, state, null);
        }
        mImChangesNotifier.notifyChatListObservers();
        mImChangesNotifier
                .notifyChatDataObservers(IMMessageDAO.getInstance().getMessageById(messageId));
    }

    /**
     * Forwards a last-active status, looking up the chat whose id is the sender; -1 is passed when
     * there is none.
     */
    public void onLastActiveStatus(String sender, String lasstActive) {
        if (mImChangesNotifier != null) {
            ZKChatImpl chatImpl = IMChatDAO.getInstance().getChat(sender);
            mImChangesNotifier.notifyLastActiveStatus(sender, lasstActive,
                    chatImpl != null ? chatImpl.getId() : -1);
        }
    }

    /**
     * Handles a member leaving a group; an empty member only re-checks the chat state. The
     * participant is removed only when the event fits the time window tested below, and the user's
     * own number leaving resets activation to Long.MAX_VALUE. A LEAVE system message is made when
     * a row was removed and no archive id is given, or when the given archive id is not yet
     * stored, and observers get the departed participant.
     */
    public synchronized void onParticipantLeftTheGroup(final String chatId, final String memJid,
            final double createdTS, final String archivedId, int role) {

        if (TextUtils.isEmpty(chatId)) {
            return;
        }

        if (TextUtils.isEmpty(memJid)) {
            mChatDAO.checkAndUpdateChatState(chatId, "");
            return;
        }

        ZKChatImpl.clearParticipantsCache();

        String actualParticipant = memJid;
        if (!TextUtils.isEmpty(memJid)) {
            actualParticipant = TelephonyUtil.convertToLeadingPlusNumber(memJid);
        }

        ZKChatImpl zkChat = IMChatDAO.getInstance().getChat(chatId);

        if (zkChat == null) {
            return;
        }

        long incomingTS = 0;
        if (createdTS > 0) {
            incomingTS = (long) createdTS;
        }

        final long installationTS = InnerZalteriaSDK.getFirstInstallTime();
        long activationTime = 0;
        if (zkChat.getChatState() == ChatState.Created) {
            activationTime = zkChat.getActivatedTime();
        }
        /*
         * This should be optimised ...we are using too many times...
         */
        boolean canUpdate = false;
        // canUpdate needs the event to be older than install while the chat is not Ready, or newer
        // than install. It also needs the event to be at or after activation, or activation unset
        // (0 or Long.MAX_VALUE) with the event not after install; activationTime is read only for
        // Created chats. Example: install 1000 and a Ready, Created chat activated at 1200: an
        // event at 1500 updates, one at 1100 does not.
        if ((((zkChat.getChatFetchingStateLocal().ordinal() < ChatFetchingState.Ready.ordinal())
                && (installationTS > incomingTS))
                || (installationTS < incomingTS))
                && (((activationTime == 0 || activationTime == Long.MAX_VALUE)
                        && installationTS >= incomingTS)
                        || incomingTS >= activationTime)) {
            canUpdate = true;
        }

        final String myNumber = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();

        if (myNumber.equalsIgnoreCase(memJid) && canUpdate) {
            long noActivationTime = Long.MAX_VALUE;
            IMChatDAO.getInstance().updateActivatedTime(chatId,
                    String.valueOf(noActivationTime));
        }

        int affectedRow = 0;
        if (canUpdate) {
            affectedRow = mChatDAO.removeParticipant(chatId, actualParticipant);
            if (!TextUtils.isEmpty(archivedId) && affectedRow > 0) {
                IMChatDAO.getInstance().updateLatestArchiveId(chatId, archivedId);
            }
        }

        // When an archive id is given, the message is made only if IMMessageDAO does not already
        // report that id, so a replayed event does not repeat it.
        if ((TextUtils.isEmpty(archivedId) && affectedRow > 0)
                || (!TextUtils.isEmpty(archivedId) && IMMessageDAO.getInstance()
                        .isAlreadyArchiveIdExists(archivedId) == false))
        {

            simulateReceiveMessageForChatUpdated(chatId, "", memJid, false, createdTS, archivedId);

        }

        if (affectedRow > 0) {
            Participant participant = new Participant();
            participant.setChatId(zkChat.getId());
            participant.setMobileNumber(actualParticipant);

            List<Contact> contacts = ZalteriaSDK.getContactsManager()
                    .getContactsMatchingPhoneNumber(actualParticipant);
            if (contacts != null && contacts.size() > 0) {
                participant.setContactId(contacts.get(0).getContactId());
                participant.setDisplayName(contacts.get(0).getDisplayName());
            }

            IMChangesNotifier.getInstance().notifyChatParticipantLeftObservers(zkChat.getId(),
                    participant);
        }

    }

    /**
     * Handles a member joining a group; the participant cache is cleared only when no chat is
     * pending. The participant is added when the event is older than install for a non-Ready chat,
     * newer than install, or carries no archive id, and the user's own number joining sets the
     * activation time to the event time. JOIN messages follow the same rule as leaves, observers
     * and the chat list are notified, and the archive id is stored whenever one is given.
     */
    public synchronized void onParticipantJoinedTheGroup(final String chatId,
            final String newMemJid,
            final double createdTS, final String archivedId, int role) {

        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(newMemJid)) {
            return;
        }

        if (totalPendingChat == 0) {
            ZKChatImpl.clearParticipantsCache();
        }

        String actualParticipant = newMemJid;
        if (!TextUtils.isEmpty(newMemJid)) {
            actualParticipant = TelephonyUtil.convertToLeadingPlusNumber(newMemJid);
        }

        ZKChatImpl zkChat = IMChatDAO.getInstance()
                .getChatWithFetchingStateAndFetchedCount(chatId);

        if (zkChat == null) {
            return;
        }

        long incomingTS = 0;
        if (createdTS > 0) {
            incomingTS = (long) Double.parseDouble(String.valueOf(createdTS));
        }

        final long installationTS = InnerZalteriaSDK.getFirstInstallTime();

        boolean canUpdateParticipant = false;

        final String myNumber = ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();

        boolean isSelf = myNumber.equalsIgnoreCase(newMemJid);
        // Example: install 1000 and a Ready chat; an event at 800 with an archive id skips the
        // update, while the same event without one adds the participant.
        if (((zkChat.getChatFetchingStateLocal().ordinal() < ChatFetchingState.Ready.ordinal())
                && (installationTS > incomingTS)) || (installationTS < incomingTS)
                || TextUtils.isEmpty(archivedId)) {
            canUpdateParticipant = true;
        }

        int affectedRow = 0;
        if (canUpdateParticipant) {
            affectedRow = IMChatDAO.getInstance()
                    .addParticipant(chatId, actualParticipant, role);
        }

        if (isSelf && canUpdateParticipant) {
            if (affectedRow > 0) {
                IMChatDAO.getInstance().updateActivatedTime(chatId,
                        String.valueOf(incomingTS));
            }
        }

        if ((TextUtils.isEmpty(archivedId) && affectedRow > 0)
                || (!TextUtils.isEmpty(archivedId) && IMMessageDAO.getInstance()
                        .isAlreadyArchiveIdExists(archivedId) == false))
        {
            simulateReceiveMessageForChatUpdated(chatId, "", newMemJid, true, createdTS,
                    archivedId);
        }

        if (affectedRow > 0) {
            Participant newParticipant = new Participant();
            newParticipant.setChatId(zkChat.getId());
            newParticipant.setMobileNumber(actualParticipant);

            List<Contact> contacts = ZalteriaSDK.getContactsManager()
                    .getContactsMatchingPhoneNumber(actualParticipant);
            if (contacts != null && contacts.size() > 0) {
                newParticipant.setContactId(contacts.get(0).getContactId());
                newParticipant.setDisplayName(contacts.get(0).getDisplayName());
            }

            long chatPKId = mChatDAO.getIdUsingChatId(chatId, "");

            mImChangesNotifier.notifyChatNewParticipantAddedObservers(chatPKId, newParticipant);

            if (mImChangesNotifier != null) {
                mImChangesNotifier.notifyChatListObservers();
            }
        }

        if (!TextUtils.isEmpty(archivedId)) {
            IMChatDAO.getInstance().updateLatestArchiveId(chatId, archivedId);
        }

    }

    /**
     * On a new thread, saves the decoded bytes as "<messageId>.jpg" in the temp folder and
     * encrypts a copy under the same name into the encrypted folder. Ids that are not a plain file
     * name are ignored, and an encryption failure leaves only the temp copy.
     */
    public void storeThumbnailInExDir(final byte[] data, final String messageId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // decrypted image file
                File tempDecThumbnailDir = new File(ZKIMManagerImpl.getInstance()
                        .getTempThumbnailFolder());
                String fileName = messageId + ".jpg";
                if (!isSingleFileName(fileName)) {
                    return;
                }
                File imageFile = new File(tempDecThumbnailDir, fileName);

                // encrypted file
                File encDir = new File(ZKIMManagerImpl.this.getEncThumbnailFolder());
                File encFile = new File(encDir, fileName);

                ImageUtil.save(imageFile, data);
                try {
                    EncryptionUtil.encrypt(imageFile, encFile, messageId);
                } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
                        | InvalidKeyException | InvalidAlgorithmParameterException e) {
                }
            }
        }).start();
    }

    /**
     * Renames a group from a server event. Unlike onChatUpdated, only exactly Ready counts as
     * ready: a non-Ready chat with an archive id only gets the CHANGE_ system message, and one
     * without only gets the new name. Name observers are notified when the row was updated and the
     * chat key is found.
     */
    public synchronized void onGroupNameUpdated(final String chatID, final String newName,
            final double createdTS, final String archivedId) {

        if (TextUtils.isEmpty(chatID) || TextUtils.isEmpty(newName)) {
            return;
        }

        ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatID);

        if (chat == null) {
            return;
        }

        boolean canUpdateChat = false;
        boolean canSimulateMessage = false;

        if (chat.getChatFetchingStateLocal().ordinal() == ChatFetchingState.Ready
                .ordinal()) {
            canUpdateChat = true;
            canSimulateMessage = true;
        } else if (!TextUtils.isEmpty(archivedId)) {
            // archived event for a chat which is not ready: simulate only
            canSimulateMessage = true;
        } else {
            // chat not ready and no archive id: update only
            canUpdateChat = true;
        }

        if (canUpdateChat) {
            IMChatDAO.getInstance().updateName(chatID, newName);
        }

        if (canSimulateMessage) {
            simulateReceiveMessageForChatUpdated(chatID, newName, "", true, createdTS, archivedId);
        }

        if (canUpdateChat) {
            long chatPKId = mChatDAO.getPkByChatId(chatID);

            if (chatPKId != -1) {
                mImChangesNotifier.notifyChatNameChangeObservers(chatPKId, newName);
            }
        }

    }

}
