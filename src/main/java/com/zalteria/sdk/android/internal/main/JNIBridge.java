/*
 * Links Java code with a native IM library. The lower part declares native methods for starting
 * and stopping the IM service, sending messages and receipts, managing chats, groups and block
 * lists, and fetching archives. The upper part holds event callbacks that relay each IM event
 * onward. Most callbacks first hand the event's archive ID to LatestArchiveIdHelper, then forward
 * the event to ZKIMManagerImpl, InnerContactsManager, PaymentUtils, ContactImageUtils or a
 * broadcast. Account-level events carry a timestamp and are dropped when it predates the first
 * install time. The single bridge instance, the calling-signal listener and the list of delivered
 * custom-message IDs are static, while the connection flag lives on the instance.
 */
package com.zalteria.sdk.android.internal.main;

import android.text.TextUtils;

import com.zalteria.sdk.android.BroadcastConstants;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.PaymentUtils;
import com.zalteria.sdk.android.internal.common.util.BroadcastUtil;
import com.zalteria.sdk.android.internal.common.util.ZalteriaThreadPool;
import com.zalteria.sdk.android.internal.im.IMConnectionChangesNotifier;
import com.zalteria.sdk.android.internal.main.contacts.ContactImageUtils;
import com.zalteria.sdk.android.internal.main.contacts.InnerContactsManager;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;

import java.util.ArrayList;

/**
 * JNI bridge
 */
public class JNIBridge {

    private static final String TAG = "[SDK_IM] -" + JNIBridge.class.getSimpleName();
    private final static boolean DBG = false;

    /**
     * Receiver for calling signals. Once registered through setCallingSignalListener, it gets
     * every signal passed to onReceiveXmppCallingSignal, and the built-in handling of invite
     * signals is bypassed.
     */
    public interface OnXmppCallingSignalListener {
        void onReceiveXmppCallingSignal(String name, String number);
    }

    /**
     * Archive IDs of custom system messages already broadcast, which onCustomSystemMessageReceived
     * uses to drop repeats. It is static and only emptied by clearCustomMessageReceivedId, so
     * until then it grows by one entry per delivered message.
     */
    private static ArrayList<String> customMessageReceivedId = new ArrayList<String>();
    /**
     * Reset this list
     */
    public static void clearCustomMessageReceivedId() {
        // After clearing, a message whose archive ID was seen before will be broadcast again.
        customMessageReceivedId.clear();
    }

    /**
     * Tells whether an event is older than the app's installation, so callers can skip it. The
     * timestamp is truncated toward zero into a long, and a zero or negative timestamp becomes 0.
     * The result is true only when the first install time is strictly greater. Example: timestamp
     * 1500.9 becomes 1500, so with an install time of 2000 it returns true and the event is
     * skipped, while with an install time of 1500 it returns false. A missing (zero) timestamp is
     * treated as older than any positive install time. Both values are compared as raw numbers.
     */
    private static boolean didMessageCreatedBeforeInstall(final double timestamp) {
        long tsMessage = 0;
        if (timestamp > 0) {
            final String doubleAsStr = String.valueOf(timestamp);
            tsMessage = (long) Double.parseDouble(doubleAsStr);
        }
        long installation = InnerZalteriaSDK.getFirstInstallTime();
        return installation > tsMessage;
    }

    /**
     * Lazily created instance handed out by getBridge.
     */
    private static JNIBridge bridge;

    private JNIBridge() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static final JNIBridge getBridge() {
        if (bridge == null) {
            bridge = new JNIBridge();
        }
        return bridge;
    }

    /**
     * The listener is kept in a static field, so it stays set until replaced. Passing null
     * restores the default invite handling in onReceiveXmppCallingSignal.
     */
    public void setCallingSignalListener(OnXmppCallingSignalListener listener) {
        mCallingSignalListener = listener;
    }

    /**
     * The flag and the manager's connection state are updated before observers are notified and
     * before ZKIMManagerImpl.onXMPPConnected runs, so code reacting to the connection already sees
     * the new state.
     */
    public void onXMPPConnected() {
        mIsServiceStarted = true;
        ZKIMManagerImpl.getInstance().updateXmppConnectionState(true);
        IMConnectionChangesNotifier.getInstance().notifyObserversInBackground(true);
        ZKIMManagerImpl.getInstance().onXMPPConnected();
    }

    /**
     * Clears the started flag and publishes the disconnected state in the same order as on
     * connect. Only error code XMPP_SSL_VERIFICATION_FAILED (247) adds a UserUnAuthorized
     * broadcast; any other code, including 0, sends none.
     */
    public void onXMPPDisconnected(long errorCode) {
        mIsServiceStarted = false;
        ZKIMManagerImpl.getInstance().updateXmppConnectionState(false);
        IMConnectionChangesNotifier.getInstance().notifyObserversInBackground(false);
        if (errorCode == XmppUtils.XMPP_SSL_VERIFICATION_FAILED) {
            BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.UserUnAuthorized, "User UnAuthorized");
        }
    }

    public void onMessageSent(final String msgID, final String body, final String from,
                              final String to, final int validFor, final double deliveryTS) {
        ZKIMManagerImpl.getInstance().onMessageSent(msgID, body, from, to, validFor, deliveryTS);
    }

    /**
     * Records the archive ID, then passes every received field unchanged to
     * ZKIMManagerImpl.onMessageReceived. Unlike the account-level events below, no install-time
     * filter applies here.
     */
    public void onMessageRecieved(final String chatID, final boolean isGroupChat, final String msgID,
                                  final String archiveID, final String body, final String customField, final int state,
                                  final int senderType, final String sender, final double creationTS, final double expiryTS, final double validityTS,
                                  final double lat, final double lon, final String attachmentName, final String attachType,
                                  final boolean isDownloaded, final boolean incrementUnreadBadge, final int validFor, final double deliveryTS,
                                  final String attachThumbnail, final String attachEncAlgoName, final String recipients, final String msgType,
                                  final boolean shouldSendReceipt, final int editState, final String fromUser, final String toUser) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archiveID);
        ZKIMManagerImpl.getInstance().onMessageReceived(chatID, isGroupChat, msgID, archiveID, body, customField,
                state, senderType, sender, creationTS, expiryTS, validityTS,
                lat, lon, attachmentName, attachType, isDownloaded, incrementUnreadBadge,
                validFor, deliveryTS, attachThumbnail, attachEncAlgoName, recipients, msgType, shouldSendReceipt,
                editState, fromUser, toUser);
    }

    public void onMessageStateChanged(final String from, final String msgID, final String archivedID, final double timeStamp, final int messageState) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onMessageStateChanged(from, msgID, archivedID, timeStamp, messageState);
    }

    public void onChatCreated(final String chatID, final String participants, boolean isGroupChat, final int state) {
        ZKIMManagerImpl.getInstance().onChatCreated(chatID, participants, isGroupChat, state);
    }

    /**
     * Join and leave events both record the archive ID and forward the affiliation value exactly
     * as received.
     */
    public void onParticipantJoinedTheGroup(final String chatID, final String participants, final double timestamp, final String archivedID, final int affiliation) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onParticipantJoinedTheGroup(chatID, participants, timestamp, archivedID, affiliation);
    }

    public void onParticipantLeftTheGroup(final String chatID, final String participants, final double timestamp, final String archivedID, final int affiliation) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onParticipantLeftTheGroup(chatID, participants, timestamp, archivedID, affiliation);
    }

    /**
     * Unlike the other group callbacks, this one only records the archive ID and passes nothing
     * on.
     */
    public void onChatUpdated(final String chatID, final String newName, final String participants, final boolean isJoined, final double timestamp, final String archivedID) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
    }

    public void onResendMessages() {
        ZKIMManagerImpl.getInstance().onResendMessages();
    }

    public void onLastActiveStatus(final String phoneNumber, final String jid, final String lastactive) {
        ZKIMManagerImpl.getInstance().onLastActiveStatus(phoneNumber, lastactive);
    }

    /**
     * Join events dated before installation return before anything is recorded, so neither the
     * archive ID nor the contact state changes for them. Otherwise the contact is marked as joined
     * and a ContactJoined broadcast carries the phone number.
     */
    public void onContactJoined(final String phoneNumber, final String archivedID, final double timestamp) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        InnerContactsManager.onZalteriaContactUpdated(phoneNumber, true);
        BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.ContactJoined, phoneNumber);
    }

    /**
     * Mirrors onContactJoined with the same install-time filter, but marks the contact as not
     * joined and broadcasts ContactUnJoined.
     */
    public void onContactUnJoined(final String phoneNumber, final String archivedID, final double timestamp) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        InnerContactsManager.onZalteriaContactUpdated(phoneNumber, false);
        BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.ContactUnJoined, phoneNumber);
    }

    public void onRoomConfigurationUpdated(final String chatID, final double timestamp, final String archivedID) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onRoomConfigurationUpdated(chatID, timestamp, archivedID);
    }

    public void onRoomConfigurationReceived(final String chatID, final double timestamp, final String roomDesc, final String roomAvatar, final String errorCode) {
        ZKIMManagerImpl.getInstance().onRoomConfigurationReceived(chatID, timestamp, roomDesc, roomAvatar, errorCode);
    }

    /**
     * The work runs on ZalteriaThreadPool, so the caller returns at once. Both the archive ID
     * update and the forwarding happen on the pool thread, and their timing relative to callbacks
     * handled inline is not fixed.
     */
    public void notifyMessageEditedState(final String from, final String msgID, final String archivedID, final double timeStamp, final int msgState) {
        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().notifyMessageEditedState(from, msgID, archivedID, timeStamp, msgState);
            }
        });
    }

    /**
     * Only the target message's archive ID is forwarded. Unlike most callbacks, this one passes
     * nothing to LatestArchiveIdHelper.
     */
    public void onMessageDeletedOnServer(final String targetMsgArchiveId, final String noticeMsgArchiveId) {
        ZKIMManagerImpl.getInstance().onMessageDeletedOnServer(targetMsgArchiveId);
    }

    public void onGroupInvitationReceived(final String chatId) {
        ZKIMManagerImpl.getInstance().onGroupInvitationReceived(chatId);
    }

    public void onParticipantsFetchedCompleted(final String chatId) {
        ZKIMManagerImpl.getInstance().onParticipantsFetchedCompleted(chatId);
    }

    public void onGroupNameUpdated(final String chatID, final String newName, final double timestamp, final String archivedID) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ZKIMManagerImpl.getInstance().onGroupNameUpdated(chatID, newName, timestamp, archivedID);
    }

    public void onTypingStatusActiveReceived(final String chatID, final String from) {
        ZKIMManagerImpl.getInstance().onTypingStatusActiveReceived(chatID, from);
    }

    public void onTypingStatusInactiveReceived(final String chatID, final String from) {
        ZKIMManagerImpl.getInstance().onTypingStatusInactiveReceived(chatID, from);
    }

    /**
     * The purge archive ID goes to LatestArchiveIdHelper, while ZKIMManagerImpl receives only the
     * chat ID and the deletion time.
     */
    public void onChatDeletedOnServer(final String chatId, final double deletionTime, final String purgeArchivedID) {
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(purgeArchivedID);
        ZKIMManagerImpl.getInstance().onChatDeletedOnServer(chatId, deletionTime);
    }

    /**
     * The body is empty, so anything passed here is dropped.
     */
    public void onLoggingFromCPP(int level, String tag, String msg) {
    }

    /**
     * Starts false and is true between onXMPPConnected and the next onXMPPDisconnected.
     */
    private boolean mIsServiceStarted;

    public boolean isServiceStarted() {
        return mIsServiceStarted;
    }

    /**
     * Unless the event predates installation, broadcasts BalanceUpdated with a fixed text payload;
     * no archive ID is involved.
     */
    public void notifyBalanceUpdated(final double timestamp) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.BalanceUpdated, "BalanceUpdated");
    }

    /**
     * For events after installation, asks ZKProfileManagerImpl to fetch all profiles again.
     */
    public void notifyProfilesUpdated(final double timestamp) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        ZKProfileManagerImpl.getInstance().getAllProfiles(false);
    }

    /**
     * The timestamp is cast to long, dropping any fraction, before ContactImageUtils downloads the
     * image at URL for that number.
     */
    public void notifyProfileAvatarUpdated(final String phoneNumber, final String URL, final double timestamp, final String archivedID) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        ContactImageUtils.getInstance().downloadContactImageForNumber(phoneNumber, URL, true, (long) timestamp);
    }

    public void onAllArchivedChatsFetched() {
    }

    /**
     * Award events use the same install-time filter and archive ID recording before reaching
     * PaymentUtils. onUpdateAward carries no details and only signals that award details changed.
     */
    public void onAwardReceived(final String awardText, final double timestamp, final String archivedID) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        PaymentUtils.onAwardReceived(awardText);
    }

    public void onUpdateAward(final double timestamp, final String archivedID) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        PaymentUtils.onAwardDetailUpdated();
    }

    /**
     * Filters in three steps. First it drops events from before installation, then repeats whose
     * non-empty archive ID is already listed, and finally it records the ID and broadcasts the
     * message text. Example: two calls with archive ID A7 broadcast only once. A null or empty
     * archive ID skips the repeat check, so such messages are broadcast every time and the ID is
     * still appended to the list.
     */
    public void onCustomSystemMessageReceived(final String customMessage, final double timestamp, final String archivedID) {
        if (didMessageCreatedBeforeInstall(timestamp))
            return;
        // Check if message upto this archivedID is already received
        if (!TextUtils.isEmpty(archivedID) && customMessageReceivedId.contains(archivedID))
            return;

        customMessageReceivedId.add(archivedID);
        LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
        BroadcastUtil.sendBroadcast(BroadcastConstants.BroadcastType.CustomSystemMessage, customMessage);
    }

    public void onArchivedIDReceived(final String archivedChatId, final String latestArchivedIDInDB, final boolean isGroupChat, final boolean isLeftFromGroup) {
        ZKIMManagerImpl.getInstance().onArchivedIDReceived(archivedChatId, latestArchivedIDInDB, isGroupChat, isLeftFromGroup);
    }

    /**
     * With a listener set, every signal name goes to it unchanged. Without one, only "invite"
     * starts the SDK telephony manager with the SDK context, and all other signals are dropped.
     * Calling equals on the literal keeps a null name from throwing.
     */
    public void onReceiveXmppCallingSignal(String signalName, final String from) {
        if (mCallingSignalListener != null) {
            mCallingSignalListener.onReceiveXmppCallingSignal(signalName, from);
        } else {
            if ("invite".equals(signalName)) {
                ZalteriaSDK.getTelephonyManager().start(ZalteriaSDK.getContext());
            }
        }
    }

    /**
     * Runs on the thread pool like notifyMessageEditedState. The arguments are final so the
     * anonymous Runnable can read them after this method returns.
     */
    public void onBlockedUser(final String user, final String archivedID, final boolean isBlocked) {
        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().onBlockedUser(user, archivedID, isBlocked);
            }
        });
    }

    /**
     * Follows the same pool pattern; only the archive ID is used, and
     * ZKIMManagerImpl.onUnBlockAllUser takes no arguments.
     */
    public void onUnBlockAllUser(final String archivedID) {
        ZalteriaThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatestArchiveIdHelper.updateArchiveIdIfNeeded(archivedID);
                ZKIMManagerImpl.getInstance().onUnBlockAllUser();
            }
        });
    }

    /**
     * Starts a new thread for each call instead of using ZalteriaThreadPool, so fetch results for
     * several chats may be handled in parallel and in any order.
     */
    public void onMessagesFetchedForChat(final String chatId, final boolean isGroupChat, final String firstMsgArchivedID, final String lastMsgArchivedID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZKIMManagerImpl.getInstance().onMessagesFetchedForChat(chatId, isGroupChat, firstMsgArchivedID, lastMsgArchivedID);
            }
        }).start();
    }

    /**
     * Static even though it is set through an instance method; it is read only in
     * onReceiveXmppCallingSignal.
     */
    private static OnXmppCallingSignalListener mCallingSignalListener;


    //region<JNI_METHODS>
    public native void initializeIMLocalStorage(String dbFileName); //init IM localstorage

    public native void stopIMService(); //stop IM service

    public native boolean startIMService(String userName, String password, String serviceName, String resource, String clientID, String accessToken, int hostPort,
                                         String certificateString, int isEnabled, boolean usessl, String logFile); //start IM service

    public native void sendMessage(String msgPlainText, String chatToken,
                                   ZKMessage.ZKMessageBuilder builder, boolean isGroupChat, boolean shouldSendReceipt); // send message

    public native void editMessage(String msgPlainText, String targetMsgArchiveId, String chatToken, boolean isEnabled, ZKMessage.ZKMessageBuilder builder); //edit message

    public native String createPeerToPeerChat(String jid);  // create p2p chat

    public native String createGroupChat(String[] jids);  // create group chat

    public native void setNameForChat(String name, String chatToken);//set name for p2p chat

    public native void setDescriptionForChat(String description, String chatToken); //set description for group chat

    public native void setAvatarForChat(String avatarURL, String chatToken); //set avatar for p2p/group  chat

    public native void deleteMessage(String msgArchiveId); //delete message

    public native void leaveChat(String chatToken); //leave from group chat

    public native void setCurrentOpenChat(String chatToken); //set current chat open

    public native String createHalfChatId(String[] jids); //create half chat Id p2p/group

    public native boolean isIMInitializationInProgress(); //check if IM initialization is in progress

    public native void markIMInitializationAsStarted(boolean isEnabled);  //set is IM initialization is started for alive

    public native void getReceiptsForGroupchatsBetween(String groupChatToken, String minValue, String maxValue); //get receipt for group chat

    public native void changeAffiliationForParticipant(String userJID, String groupToken, int affiliation); //change the status for participants

    public native void changeNetworkState(boolean isEnabled); //change the network status

    public native void sendComposingChatState(String chatToken, boolean isGroupChat); //send summery for chat is in progress

    public native void sendFinishedComposingChatState(String chatToken, boolean isGroupChat); //send summery for chat is finished

    public native boolean isUserReinstalling(); //check is user reinstalling

    public native boolean resetZKIMController(); //reset the IM controller

    public native boolean testCanOpenFile(String filePath); //filepath

    public native void addParticipantsToGroupChat(String chatToken, String[] jids);  //add participants for group chat

    public native void banUserFromChat(String userJID, String groupToken); //ban user from the group chat

    public native void removeUserFromChat(String userJID, String chatToken); //remove user from the chat

    /**
     * Every receipt sender takes the sender, the message archive ID and the chat token. Only the
     * delivery, display and acked receipts also take a group-chat flag and a push ID, and the
     * timed ones take their timestamp as a double.
     */
    public native void sendDeliveryReceipt(String from, String msgArchiveId, String chatToken, boolean isGroupChat, String pushId);

    public native void sendDisplayOrReadReceipt(String from, String msgArchiveId, String chatToken, double readTS, boolean isGroupChat, String pushId);

    public native void sendReserved1Receipt(String from, String msgArchiveId, String chatToken, double reservedTS);

    public native void sendReserved2Receipt(String from, String msgArchiveId, String chatToken, double reservedTS);

    public native void sendAckedReceipt(String from, String msgArchiveId, String chatToken, double ackedTS, boolean isGroupChat, String pushId);

    public native void sendExpiredReceipt(String from, String msgArchiveId, String chatToken, double expiredTS);

    public native void resendDeliveryReceipt(String from, String msgArchiveId, String chatToken, boolean isGroupChat); //resend deliver receipt

    public native int sendSignalForCalling(String name, String number); //from which side,to which side

    public native int sendPingToServer(); //send ping to server

    public native boolean requestBlocklist();//request for blocklist

    public native boolean getLastActive(String chatToken);//get last time

    public native int getTotalNumberOfChats(); //get total number of chats

    public native int getNumberOfMessagesForChat(String chatToken); //get number of messages for that perticuler chat

    public native boolean blockUser(String userJID); //block a user

    public native boolean unblockUser(String userJID); //unblock a user

    public native boolean unblockAll();

    public native void setLogFilePath(String filePath); //set log file path

    public native void deleteGroupChatMessage(String messageArchiveID, String chatToken); //delete a message for perticuler chat

    public native void acceptGroupInvitation(String chatToken); //accept group invitation

    public native void deleteChat(String chatToken, boolean deleteLocalOnly); //delete a chat

    public native void getUpdatedArchives(String lastArchiveID);

    public native void requestArchiveMessages(String archiveID, boolean isGroupChat, String phoneNumber, int maxCount);

    public native void getRoomParticipants(String groupToken); //get room participants

    public native void getRoomConfiguration(String groupToken);

    public native void getArchivedMessage(String archiveID); //get archived message

    public native void getArchivedMessagesBefore(String archiveID, boolean isGroupChat, String phonenumber, int maxCount); //get archived message for perticuler chat

    //endregion<JNI_METHODS>
}
