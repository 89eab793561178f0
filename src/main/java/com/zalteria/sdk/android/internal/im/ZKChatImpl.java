/*
 * Represents one conversation and routes each operation either to the local database DAOs or to
 * the native JNIBridge for server work. The DAO layer fills its fields through the setters; the
 * numeric id keys DAO and ChatOffset calls, and the string chatID is sent to the bridge and keys
 * the static maps. Three static maps are shared by every instance: a participants cache keyed by
 * chatID, the chat IDs whose archive fetch is finished, and pending description changes. Paging
 * starts with initChatWithLimit, which sets the page size and resets ChatOffset. The query and
 * load methods read and advance that offset, and when local rows run out they register with
 * IMLoadMoreNotifier and ask the server for older archived messages. sendMessage writes the
 * message row first, then either sends through the bridge or stores and uploads the attachment,
 * and then refreshes the chat summary.
 */
package com.zalteria.sdk.android.internal.im;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ZKException;
import com.zalteria.sdk.android.ZKFileTransferException;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.common.ConstantUtil;
import com.zalteria.sdk.android.internal.common.ContactsUtils;
import com.zalteria.sdk.android.internal.common.PermissionHelper;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.util.EncryptionUtil;
import com.zalteria.sdk.android.internal.common.util.FileUtils;
import com.zalteria.sdk.android.internal.common.util.ImageUtil;
import com.zalteria.sdk.android.internal.common.util.ZKFileUtil;
import com.zalteria.sdk.android.internal.main.JNIBridge;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKAmazonS3Manager;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;
import com.zalteria.sdk.android.internal.main.ZKContactsManagerImpl;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.media.GroupAvatarHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;

public class ZKChatImpl implements Chat {

    /**
     * Local copy of the chat state. deleteChat, leaveChat and sendMessage branch on it, and they
     * update it together with the database row so both stay in step.
     */
    private Chat.ChatState chatState;
    /**
     * Value set by the DAO layer. getChatFetchingState ignores it and reads the database, while
     * getChatFetchingStateLocal returns it.
     */
    private Chat.ChatFetchingState chatFetchingState;
    /**
     * Page size used for paging, 30 until initChatWithLimit replaces it. queryMessages uses it as
     * the first row count to fetch, and loadMessage uses it as the step size.
     */
    private int mLimit = 30;
    /**
     * Stays at Long.MAX_VALUE until setActivatedTime is called.
     */
    private long activatedTime = Long.MAX_VALUE;
    /**
     * Static, so all instances share it, keyed by chatID. It is created lazily and
     * clearParticipantsCache drops the whole map by setting it to null.
     */
    private static HashMap<String, List<Participant>> mParticipantsCache;
    /**
     * Chat IDs for which a forced queryMessages call found too few local rows. Later non-forced
     * queryMessages calls for these chats return the cursor without asking the server.
     */
    private static ArrayList<String> archiveFetchedCompletedChats = new ArrayList<String>();

    private static final String TAG = ZKChatImpl.class.getSimpleName();
    private static final boolean DBG = false;
    /**
     * Key under which a pending description change is stored in the inner map of mChangeDetails.
     */
    private static final String CHANGE_TYPE_DESC = "DESCRIPTION";
    /**
     * Maps chatID to pending changes by change type. setGroupChatDescription writes into it, and
     * getGroupChatDescription uses a present entry as the signal to reload the description from
     * the database.
     */
    private static HashMap<String, HashMap<String, String>> mChangeDetails = new HashMap<String, HashMap<String, String>>();

    /**
     * Local numeric key passed to IMChatDAO, IMMessageDAO and ChatOffset. The server-facing
     * identifier is chatID.
     */
    private int id;
    private boolean isGroupChat;
    private long lastMsgTS;
    private String lastMsgBody;
    private String chatID;
    private String name;
    private String userJid;
    private boolean isBookMarked;
    private int badge;
    private Chat.ChatType chatType;
    private String profileId;
    private String chatDescription;
    private long chatConfigUpdatedTS;
    private Participant lastSender;
    /**
     * Only read and written through its getter and setter in this class.
     */
    private int messagedFetchedCount;

    @Override
    public int getId() {
        return id;
    }

    /**
     * Same value as getChatID.
     */
    @Override public String getChatId() {
        return getChatID();
    }

    public String getChatID() {
        return chatID;
    }

    public String getUserJid() {
        return userJid;
    }

    public String getProfileId() {
        return profileId;
    }

    @Override
    public List<Participant> getParticipants() {
        // On a cache hit the stored list instance itself is returned, so every caller for this
        // chatID shares and can see changes to that one list.
        List<Participant> responseInfo = getParticipantFromCache(chatID);
        if (null != responseInfo) return responseInfo;
        String participantNumber = IMChatDAO.getInstance().getParticipantsByChatId(chatID);
        List<Participant> participantList = new ArrayList<Participant>();
        // An empty participant string returns an empty list that is not cached, so the next call
        // queries the database again.
        if (!TextUtils.isEmpty(participantNumber)) {
            /*
            * If it is group chat or half group chat, then fetch the number from participants list and
            * put all the number in list, else put the single number into the list.
            */
            if (this.isGroupChat() || chatType == ChatType.HalfGroup) {
                // Example: "a,,b" splits into three entries, and the empty middle one is skipped
                // below, leaving two participants.
                String[] participantNumberArray = participantNumber.split(",");
                if (null != participantNumberArray) {
                    for (int i = 0; i < participantNumberArray.length; i++) {
                        String participantPhoneNumber = participantNumberArray[i];
                        if (!TextUtils.isEmpty(participantPhoneNumber)) {
                            Participant participant = new Participant();
                            participant.setMobileNumber(participantPhoneNumber);
                            participant.setChatId(id);
                            // A number with matching contacts takes the first contact's ID and
                            // display name. A number with no match is still added, with only its
                            // number set.
                            List<Contact> contacts = ZKContactsManagerImpl.getInstance().getContactsMatchingPhoneNumber(participantPhoneNumber);
                            if (contacts != null && contacts.size() > 0) {
                                participant.setContactId(contacts.get(0).getContactId());
                                participant.setDisplayName(contacts.get(0).getDisplayName());
                            }
                            participantList.add(participant);
                        }
                    }
                }
            } else {
                Participant participant = new Participant();
                if (participantNumber == null) {
                    participantNumber = IMChatDAO.getInstance().getParticipantsByUserJId(userJid);
                }
                participant.setMobileNumber(participantNumber);
                participant.setChatId(id);
                // Vendor numbers are filled in by ContactsUtils and skip the contact lookup.
                if (ContactsUtils.isVendorChatParticipant(participantNumber)) {
                    ContactsUtils.fillVendorParticipant(participant);
                } else {
                    List<Contact> contacts = ZKContactsManagerImpl.getInstance().getContactsMatchingPhoneNumber(participantNumber);
                    if (contacts != null && contacts.size() > 0) {
                        // Falls back to the first contact when no display name contains the chat
                        // name. Example: with chat name "Ann" and contacts "Bob" then "Ann Lee",
                        // the loop picks "Ann Lee"; with "Bob" and "Carl" it keeps "Bob".
                        if (!TextUtils.isEmpty(name)) {
                            Contact contact = contacts.get(0);
                            /* picking up the contact whose display name contains the chat name */
                            for (int i = 0; i < contacts.size(); i++) {
                                Contact con = contacts.get(i);
                                if (con != null) {
                                    String contactDisplayName = con.getDisplayName();
                                    if (!TextUtils.isEmpty(contactDisplayName) && contactDisplayName.contains(name)) {
                                        contact = con;
                                        break;
                                    }
                                }
                            }
                            if (contact != null) {
                                participant.setContactId(contact.getContactId());
                                participant.setDisplayName(contact.getDisplayName());
                            }
                        } else {
                            participant.setContactId(contacts.get(0).getContactId());
                            participant.setDisplayName(contacts.get(0).getDisplayName());
                        }
                    }
                }
                participantList.add(participant);
            }
            // Cached only after a non-empty participant string was parsed.
            putParticipantToCache(chatID, participantList);
        }
        return participantList;
    }

    @Override
    public void addParticipants(List<Participant> participants) {
        // A Member returns at once with no result or error, and the cache is left untouched.
        Participant.ChatAffiliation affiliation = getUserAffiliation();
        if (affiliation == Participant.ChatAffiliation.Member) return;

        // Cleared before the connection check, so even an add that stops at the next line makes
        // the next getParticipants read from the database.
        clearParticipantsCache();
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) return;
        List<Participant> filteredParticipants = ContactsUtils.filterParticipants(participants);
        if (filteredParticipants.isEmpty()) return;
        String[] allParticipants = new String[filteredParticipants.size()];
        for (int i = 0; i < allParticipants.length; i++) {
            // Numbers are sent with a leading plus, the same form getUserAffiliation uses to look
            // up the local user.
            allParticipants[i] = ZKPhoneNumberUtil.toLeadingPlusFormat(filteredParticipants.get(i).getMobileNumber());
        }
        if (isHalfGroupChat()) {
            // Half-group participants live only in the local database and are stored with the
            // Member ordinal; no server call is made.
            IMChatDAO.getInstance().addHalfGroupParticipant(chatID, id, allParticipants, Participant.ChatAffiliation.Member.ordinal());
            /* notifying change notifiers for UI */
            for (int i = 0; i < filteredParticipants.size(); i++) {
                Participant participant = filteredParticipants.get(i);
                // Observers get one notification per added participant, in list order.
                IMChangesNotifier.getInstance().notifyChatNewParticipantAddedObservers(id, participant);
            }
        } else {
            // Every chat that is not a half group goes through the bridge here, and nothing is
            // written locally in this method.
            JNIBridge.getBridge().addParticipantsToGroupChat(chatID, allParticipants);
        }
    }

    @Override
    public void removeParticipant(Participant participant, Callbacks.VoidCallback callback) {
        // Error code -1 marks bad input. Code -2 marks a refusal because of chat rules or
        // permissions.
        if (participant == null) {
            if (callback != null) {
                callback.onError(-1, "participant should not be null");
            }
            return;
        }
        String mobileNumber = participant.getMobileNumber();
        if (TextUtils.isEmpty(mobileNumber)) {
            if (callback != null) {
                callback.onError(-1, "Mobile number should not be null");
            }
            return;
        }
        if (isHalfGroupChat()) {
            // A half group keeps at least one participant: removing from a one-person half group
            // is refused with -2.
            if (getParticipants() != null && getParticipants().size() > 1) {
                IMChatDAO.getInstance().removeHalfGroupParticipant(chatID, id, new String[]{mobileNumber});
                if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onError(-2, "Please delete a chat instead");
            }
            return;
        }

        // In non-half-group chats an Owner may remove anyone and an Admin may remove only Members.
        // Any other affiliation is refused.
        Participant.ChatAffiliation chatAffiliationOfUser = getUserAffiliation();

        if (chatAffiliationOfUser != Participant.ChatAffiliation.Owner && chatAffiliationOfUser != Participant.ChatAffiliation.Admin) {
            if (callback != null) {
                callback.onError(-2, "Don't have permission to remove participant");
            }
        } else {
            if (chatAffiliationOfUser == Participant.ChatAffiliation.Admin) {
                // The target's affiliation is looked up with the mobile number exactly as passed
                // in.
                Participant.ChatAffiliation affiliation = IMParticipantInfoDAO.getInstance().getChatAffiliation(id, mobileNumber);
                if (affiliation == Participant.ChatAffiliation.Member) {
                    JNIBridge.getBridge().removeUserFromChat(chatID, mobileNumber);
                    // Success is reported as soon as the bridge request is issued, not when the
                    // server confirms it.
                    if (callback != null) callback.onSuccess();
                } else {
                    if (callback != null) callback.onError(-2, "Admin can only remove members participants");
                }
            } else {
                JNIBridge.getBridge().removeUserFromChat(chatID, mobileNumber);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }
    }

    @Override
    public void initChatWithLimit(int offset) {

        // The argument becomes the page size, and the offset for this chat is reset so paging
        // starts from the newest messages again.
        initializeLoadMoreValues(offset);
        // A pending load-more listener is dropped here, so a server response still on its way no
        // longer reaches the old callback. The last-active request is made only when no listener
        // was pending.
        if (IMLoadMoreNotifier.getInstance().hasListener(chatID)) {
            IMLoadMoreNotifier.getInstance().unregisterChatListener(chatID);
        } else {
            if (ZKConfigHelper.getInstance().canFetchLastActiveState() && !isGroupChat) {
                ZKLog.d(TAG, "chatId" + chatID);
                JNIBridge.getBridge().getLastActive(chatID);
            }
        }
    }

    private void initializeLoadMoreValues(int offset) {
        mLimit = offset;
        ChatOffset.initOffset(id);
    }

    @Override
    public boolean isVendorChat() {
        // True only when a vendor identifier is configured, the chat is not a group, and there is
        // exactly one participant whose number ContactsUtils treats as a vendor number.
        if (!ZKConfigHelper.getInstance().hasVendorChatIdentifierSet()) return false;
        if (isGroupChat()) return false;
        List<Participant> participants = getParticipants();
        if (participants.size() == 1) {
            return ContactsUtils.isVendorChatParticipant(participants.get(0).getMobileNumber());
        }
        return false;
    }

    private Participant.ChatAffiliation getUserAffiliation() {
        // The stored username is prefixed with "+" to match how participant numbers are kept in
        // IMParticipantInfoDAO.
        String userName = SettingsManager.getInstance().getUsername();
        return IMParticipantInfoDAO.getInstance().getChatAffiliation(id, "+" + userName);
    }

    public int getMessagedFetchedCount() {
        return messagedFetchedCount;
    }

    public void setMessagedFetchedCount(int messagedFetchedCount) {
        this.messagedFetchedCount = messagedFetchedCount;
    }

    public long getChatConfigUpdatedTS() {
        return chatConfigUpdatedTS;
    }

    public void setChatConfigUpdatedTS(long chatConfigUpdatedTS) {
        this.chatConfigUpdatedTS = chatConfigUpdatedTS;
    }

    @Override
    public ZKMessage getLastReceivedMessage() {
        return IMMessageDAO.getInstance().getLastReceivedMessageByChatId(this.id);
    }

    @Override
    public ArrayList<ZKMessage> getLatestMessages(ZKMessage.SenderType senderType, int limit) {
        return IMMessageDAO.getInstance().getLatestMessages(id, limit, senderType);
    }

    @Override
    public String getChatAvatarPath() {
        // The boolean picks the size: false asks for the full avatar and true for the thumbnail,
        // in both the path and callback forms.
        return GroupAvatarHandler.getInstance().getChatAvatar(this.chatID, false);
    }

    @Override
    public void getChatAvatar(Callbacks.ResultCallback<Bitmap> callback) {
        GroupAvatarHandler.getInstance().getChatAvatar(callback, this.chatID, false);
    }

    @Override
    public void getChatThumbnail(Callbacks.ResultCallback<Bitmap> callback) {
        GroupAvatarHandler.getInstance().getChatAvatar(callback, this.chatID, true);
    }

    @Override
    public String getChatThumbnailPath() {
        return GroupAvatarHandler.getInstance().getChatAvatar(this.chatID, true);
    }

    /**
     * Get the Group chat Description
     */
    @Override
    public String getGroupChatDescription() {
        // chatDescription is reloaded from the database only when setGroupChatDescription recorded
        // a non-empty change for this chat. Otherwise the value from setChatDescription is
        // returned.
        HashMap<String, String> change = mChangeDetails.get(chatID);
        if (change != null) {
            String desc = change.get(CHANGE_TYPE_DESC);
            if (!TextUtils.isEmpty(desc)) {
                chatDescription = IMChatDAO.getInstance().getDescriptionByChatId(chatID);
            }
        }
        return chatDescription;
    }

    @Override
    public boolean setGroupChatDescription(String chatDescription) {
        // Returns false on empty text, when a group Member calls it, for anything but an IM group,
        // without an IM connection, or when the trimmed text matches the current description
        // ignoring case. Example: current "Team" and new " team " trims to "team", which matches,
        // so it returns false.
        if (TextUtils.isEmpty(chatDescription)) return false;
        if (isGroupChat() && getUserAffiliation() == Participant.ChatAffiliation.Member) return false;
        if (!isGroupChat() || getChatType() != ChatType.IM) return false;
        if (!ZKIMManagerImpl.getInstance().hasIMConnection()) return false;
        String newDescription = chatDescription.trim();
        if (newDescription.equalsIgnoreCase(this.chatDescription)) return false;
        HashMap<String, String> change = mChangeDetails.get(chatID);
        if (change == null) change = new HashMap<String, String>();
        // The pending change is recorded before the bridge call, and this.chatDescription is not
        // updated here; the getter picks up the new value from the database.
        change.put(CHANGE_TYPE_DESC, newDescription);
        mChangeDetails.put(chatID, change);
        JNIBridge.getBridge().setDescriptionForChat(chatID, newDescription);
        return true;
    }

    @Override
    public Chat.ChatType getChatType() {
        return chatType;
    }

    @Override
    public boolean isGroupChat() {
        return isGroupChat;
    }

    @Override
    public boolean isHalfGroupChat() {
        // Decided by chat type alone, separately from the isGroupChat flag.
        return getChatType() == ChatType.HalfGroup;
    }

    @Override
    public Chat.ChatState getChatState() {
        return chatState;
    }

    @Override
    public long getLastMsgTS() {
        return lastMsgTS;
    }

    @Override
    public Chat.ChatFetchingState getChatFetchingState() {
        // Reads from the database on each call.
        return IMChatDAO.getInstance().getChatWithFetchingState(chatID);
    }

    public Chat.ChatFetchingState getChatFetchingStateLocal() {
        return chatFetchingState;
    }

    @Override
    public String getLastMsgBody() {
        return lastMsgBody;
    }

    @Override
    public long lastMessageTimeStamp() {
        return lastMsgTS;
    }

    @Override
    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    @Override
    public void markAsUnRead() {
        // Only a chat with zero badge is changed, and only in the database, where its badge
        // becomes 1. The in-memory badge keeps its value. Example: badge 3 leaves everything as it
        // is.
        if (badge == 0) {
            IMChatDAO.getInstance().updateBadge(getId(), 1);
        }
    }

    public boolean isBookmarked() {
        return isBookMarked;
    }

    public void setBookMarked(boolean isBookMarked) {
        this.isBookMarked = isBookMarked;
    }

    @Override
    public void markAsBookmarked(boolean isBookmarked) {
        // The bookmark flag is written through updateReadStatus, and the local field follows.
        IMChatDAO.getInstance().updateReadStatus(getId(), isBookmarked);
        this.isBookMarked = isBookmarked;
    }

    @Override
    public Participant getLastMsgSender() {
        return lastSender;
    }

    @Override
    public String chatName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastMsgTS(long lastMsgTS) {
        this.lastMsgTS = lastMsgTS;
    }

    public void setLastMsgBody(String lastMsgBody) {
        this.lastMsgBody = lastMsgBody;
    }

    public void setLastSender(Participant lastSender) {
        // Stamps this chat's id onto the given participant object, so setId must run before this
        // setter or the participant gets the old id.
        if (lastSender != null) {
            lastSender.setChatId(id);
        }
        this.lastSender = lastSender;
    }

    public void setChatId(String chatId) {
        this.chatID = chatId;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setChatDescription(String chatDescription) {
        this.chatDescription = chatDescription;
    }

    public void setChatType(Chat.ChatType chatType) {
        this.chatType = chatType;
    }

    public void setIsGroupChat(boolean isGroupChat) {
        this.isGroupChat = isGroupChat;
    }

    public void setChatState(Chat.ChatState chatState) {
        this.chatState = chatState;
    }

    public void setChatFetchingState(Chat.ChatFetchingState chatFetchingState) {
        this.chatFetchingState = chatFetchingState;
    }

    private static List<Participant> getParticipantFromCache(String key) {
        // A null result means a cache miss, which is also what an empty key or a cleared cache
        // returns.
        if (TextUtils.isEmpty(key)) return null;
        HashMap<String, List<Participant>> cache = mParticipantsCache;
        if (cache == null) return null;
        return cache.get(key);
    }

    private static void putParticipantToCache(String key, List<Participant> participants) {
        if (key == null || participants == null) return;
        if (mParticipantsCache == null) {
            // Created on the first put, with initial capacity 50.
            mParticipantsCache = new HashMap<String, List<Participant>>(50);
        }
        mParticipantsCache.put(key, participants);
    }

    public static void clearParticipantsCache() {
        // Drops the cache for every chat, since the map is static.
        mParticipantsCache = null;
    }

    @Override
    public void deleteChat() {
        // An Inactive chat is removed from the local database only, with no server call.
        if (chatState == ChatState.Inactive) {
            IMChatDAO.getInstance().deleteChat(getId());
            return;
        }
        // Groups: a Left chat is deleted through the bridge with true; an IM group is marked
        // Deleting and left through the bridge; any other group type is deleted locally.
        // One-to-one chats are marked Deleting first, then IM ones are deleted through the bridge
        // with false.
        if (isGroupChat()) {
            ChatState state = getChatState();
            if (state == ChatState.Left) {
                JNIBridge.getBridge().deleteChat(chatID, true);
            } else if (this.chatType == ChatType.IM) {
                if (!(getChatState() == ChatState.Deleting)) {
                    IMChatDAO.getInstance().updateChatState(id, ChatState.Deleting);
                    chatState = ChatState.Deleting;
                }
                JNIBridge.getBridge().leaveChat(chatID);
            } else {
                IMChatDAO.getInstance().deleteChat(id);
            }
        } else {
            IMChatDAO.getInstance().updateChatState(id, ChatState.Deleting);
            chatState = ChatState.Deleting;
            if (this.chatType == ChatType.IM) {
                JNIBridge.getBridge().deleteChat(chatID, false);
            } else {
                // For non-IM one-to-one chats each message goes through deleteMessage, which can
                // ask the server to delete archived messages, before the chat row itself is
                // deleted.
                List<ZKMessageImpl> msgs = IMMessageDAO.getInstance().getAllMessageInListByChatId(id);
                if (msgs != null) {
                    deleteMsgs(msgs);
                }
                IMChatDAO.getInstance().deleteChat(id);
            }
        }
    }

    private void deleteMsgs(List<ZKMessageImpl> msgs) {
        for (ZKMessageImpl message : msgs) {
            deleteMessage(message);
        }
        // Refreshes the chat summary once after the whole batch instead of once per message.
        ZKIMManagerImpl.getInstance().updateChatAfterDeleteMsg(id);
    }

    @Override
    public boolean leaveChat() {
        // Returns true when leaving was handled, either by deleting an Inactive chat locally or by
        // marking a Created chat Leaving and asking the bridge. Any other state returns false and
        // changes nothing.
        if (chatState == Chat.ChatState.Inactive) {
            IMChatDAO.getInstance().deleteChat(getId());
            return true;
        }
        if (chatState == Chat.ChatState.Created) {
            IMChatDAO.getInstance().updateChatState(id, Chat.ChatState.Leaving);
            chatState = Chat.ChatState.Leaving;
            JNIBridge.getBridge().leaveChat(chatID);
            return true;
        }
        return false;
    }

    @Override
    public void sendMessage(String message) throws ZKException {
        ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
        builder.setBody(message);
        try {
            sendMessage(builder);
        } catch (ZKFileTransferException e) {
            // Never happens because no file
        }
    }

    @Override
    public void sendMessage(String message, int validForInSec) throws ZKException {
        ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
        builder.setBody(message);
        builder.setValidFor(validForInSec);
        try {
            sendMessage(builder);
        } catch (ZKFileTransferException e) {
            // Never happens because no file
        }
    }

    @Override
    public void sendMessage(String message, int validForInSec, long deliveryTS)
            throws ZKException {
        ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
        builder.setBody(message);
        builder.setValidFor(validForInSec);
        builder.setDeliveryTS(deliveryTS);
        try {
            sendMessage(builder);
        } catch (ZKFileTransferException e) {
            // Never happens because no file
        }
    }

    @Override
    public void sendMessage(ZKMessage.ZKMessageBuilder messageBuilder)
            throws ZKFileTransferException,
            ZKException {
        // Sending is refused once the user has left or is leaving, before any row is written.
        if (getChatState() == Chat.ChatState.Left || getChatState() == Chat.ChatState.Leaving) {
            throw new ZKException(" You are not part of this chat, We can't send message to this chat", ZKException.ZKExceptionType.USER_LEFT);
        }
        ZKMessage.AttachmentType type = messageBuilder.getAttachmentType();
        // The own number with a leading "+" is used to skip the local user among half-group
        // recipients and as the sender of the stored row.
        String myNumber = "+" + ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
        if (chatType == ChatType.HalfGroup) {
            // The array has one slot per participant, and the slot of the own number stays null.
            // Example: participants [+A, own, +B] give [+A, null, +B].
            String[] participants = new String[getParticipants().size()];
            for (int index = 0; index < getParticipants().size(); index++) {
                String mobileNumber = getParticipants().get(index).getMobileNumber();
                if (!myNumber.equalsIgnoreCase(mobileNumber)) {
                    participants[index] = mobileNumber;
                }
            }
            messageBuilder.setParticipants(participants);
        } else if (!isGroupChat) {
            List<Participant> receivers = getParticipants();
            if (receivers != null && receivers.size() > 0) {
                Participant participant = receivers.get(0);
                String receiverNum = participant.getMobileNumber();
                // The block check applies only to plain one-to-one chats, and it throws before any
                // row is written.
                if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(receiverNum)) {
                    throw new ZKException(participant.getMobileNumber() + " is Blocked, We can't send message to this number", ZKException.ZKExceptionType.USER_BLOCKED);
                }
            }
        }
        String messageId = ZKIMManagerImpl.getInstance().generateMessageId();
        int messageState = ZKMessage.MessageState.Sending.ordinal();
        IMMessageDAO imDao = IMMessageDAO.getInstance();

        /* Check if File is sending */
        String chatDirectory = "";
        String encodingType = "";
        // For attachments, chatDirectory holds the attachment's file name, encryption sets the
        // encoding type, and the storage permission is checked before the row is created, so this
        // exception leaves no message behind.
        if (type != ZKMessage.AttachmentType.NONE) {
            chatDirectory = messageBuilder.getAttachmentUri() != null ? FileUtils.getFileName(messageBuilder
                    .getAttachmentUri().getPath()) : "";
            if (messageBuilder.isAttachmentEncryptionEnable()) {
                encodingType = ConstantUtil.ATTACHMENT_ENCODING_TYPE;
            }
            if (!PermissionHelper.hasExternalFileAccessPermission(ZalteriaSDK.getContext())) {
                throw new ZKFileTransferException("External Storage access need to read and write file",
                        ZKFileTransferException.FileTransferErrorType.NO_FILE_ACCESS);
            }
        }

        ZKMessage.MessageType messageType;
        // A half-group send is stored as a Broadcast message; every other chat stores a Normal
        // message.
        if (isHalfGroupChat()) {
            messageType = ZKMessage.MessageType.Broadcast;
        } else {
            messageType = ZKMessage.MessageType.Normal;
        }

        // The row is created in Sending state with the current local time as a string, before any
        // network work, so it appears in the chat even when a later step fails.
        imDao.createNewMessage(messageId, null, messageBuilder.getBody(), messageBuilder.getCustomField1(),
                messageState, ZKMessage.SenderType.Self.ordinal(), myNumber, String.valueOf(System.currentTimeMillis()),
                "", "", messageBuilder.getLat(), messageBuilder.getLon(), chatDirectory, type.ordinal(),
                false, id, "", messageBuilder.getValidFor(), messageBuilder.getDeliveryTS(), encodingType,
                messageBuilder.getHorizontalAccuracy(), messageBuilder.getVerticalAccuracy(),
                messageBuilder.getAltitude(), messageType);

        if (messageBuilder.getAttachmentPreview() != null) {
            // 1 << 20 is 1,048,576 bytes. A larger preview marks the row just created as Failed
            // before throwing, so the failure remains visible.
            if (messageBuilder.getAttachmentPreviewSize() > (1 << 20)) {
                IMMessageDAO.getInstance().updateMessage(messageId, ZKMessage.MessageState.Failed.ordinal());
                throw new ZKFileTransferException("Attachment preview size is too big.",
                        ZKFileTransferException.FileTransferErrorType.FILE_TOO_BIG);
            }

            byte[] preview;
            // The preview is Base64 text with no line wrapping. Its decoded bytes are stored as a
            // thumbnail under the message ID.
            preview = Base64.decode(messageBuilder.getAttachmentPreview(), Base64.NO_WRAP);
            ZKIMManagerImpl.getInstance().storeThumbnailInExDir(preview,
                    messageId);
        }

        // An attachment URI that is null or has an empty path counts as no attachment, so the
        // message goes through the text send path.
        boolean attachmentUriIsNull = (messageBuilder.getAttachmentUri() == null)
                || TextUtils.isEmpty(messageBuilder.getAttachmentUri().getPath());
        boolean allOk;

        int newState;
        if (attachmentUriIsNull) {
            allOk = true;
            newState = ZKMessage.MessageState.Sending.ordinal();
            // A group still being created is sent only if the manager reports it created. When it
            // is not, neither send branch below runs and the row stays as created, but the chat
            // summary is still updated further down.
            if (isGroupChat && chatState == ChatState.Creating) {
                allOk = ZKIMManagerImpl.getInstance().tempIsChatCreated(chatID);
            }
        } else {
            allOk = false;
            // With an attachment, allOk stays false, so no bridge send happens here; the message
            // goes to the store-and-upload branch in AttachmentLoading state.
            newState = ZKMessage.MessageState.AttachmentLoading.ordinal();
        }

        // Must be set before the next check, because the SMS test reads the chat type back from
        // the builder.
        messageBuilder.setChatType(chatType);

        if (allOk) {
            boolean shouldCopySMS = false;

            // For SMS, participant numbers are joined with commas in ZKPhoneNumberUtil bare
            // format. If no participant gives a usable number the method returns here, leaving the
            // row in Sending state without a chat summary update.
            if (messageBuilder.getChatType() == ChatType.SMS) {
                shouldCopySMS = true;
                StringBuffer receipentsBuffer = new StringBuffer();
                boolean isAtLeastOne = false;
                for (int index = 0; index < getParticipants().size(); index++) {
                    Participant participant = getParticipants().get(index);
                    if (null != participant) {
                        String recipient = ZKPhoneNumberUtil.toBareFormat(participant.getMobileNumber());
                        if (!TextUtils.isEmpty(recipient)) {
                            if (index != 0) {
                                receipentsBuffer.append(",");
                            }
                            receipentsBuffer.append(recipient);
                            isAtLeastOne = true;
                        }
                    }
                }
                if (!isAtLeastOne) {
                    return;
                }
                messageBuilder.setRecipients(receipentsBuffer.toString());
            }

            // The chat ID is the target unless it is null or the builder asks to send through the
            // user JID, in which case userJid is used.
            if (chatID != null && !messageBuilder.canSendViaUserJID()) {
                JNIBridge.getBridge().sendMessage(chatID, messageId, messageBuilder, isGroupChat,
                        shouldCopySMS);
            } else {
                JNIBridge.getBridge().sendMessage(userJid, messageId, messageBuilder, isGroupChat, shouldCopySMS);
            }
            // A status row is added with the new state and the registered number without a plus.
            IMMessageStatusDAO.getInstance().insertMessageStatus(messageId, "",
                    ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber(), newState,
                    String.valueOf(System.currentTimeMillis()));

        } else if (!attachmentUriIsNull) {

            Uri encTemp = null;
            // Both branches write a plain copy to the enc-temp folder and an encrypted copy to the
            // enc folder, each named message ID plus extension. With encryption on, the encrypted
            // copy is uploaded; otherwise the plain copy is.
            if (messageBuilder.isAttachmentEncryptionEnable()) {
                encTemp = storeOriginalFileInZkEncDir(messageId, messageBuilder);
                //An upload temp file is created, so that it can be deleted after upload.
                storeEncTempFileInZkDir(messageId, messageBuilder);
            } else {
                //If attachment encryption is not enabled by default it stores the file in Enc dir
                encTemp = storeOriginalFileInZkDir(messageBuilder.getAttachmentUri(),
                        messageId, messageBuilder.getAttachmentType());
                storeOriginalFileInZkEncDir(messageId, messageBuilder);
            }
            // The row moves to AttachmentLoading before the upload starts, and the status row is
            // written with the plus-prefixed own number.
            imDao.updateMessage(messageId, newState);
            IMMessageStatusDAO.getInstance().insertMessageStatus(messageId, "", myNumber,
                    newState, String.valueOf(System.currentTimeMillis()));
            ZKAmazonS3Manager.getInstance().uploadAttachmentFile(encTemp, messageId,
                    messageBuilder.isAttachmentEncryptionEnable());
            // Only image attachments have their source file removed, after a delay, and only if it
            // sits in the compress folder.
            if (messageBuilder.getAttachmentType() == ZKMessage.AttachmentType.IMAGE) {
                waitAndDelete(messageBuilder.getAttachmentUri());
            }
        }

        // Without a sender alias the profile ID passed on is an empty string.
        String senderProfileId = TextUtils.isEmpty(messageBuilder.getSenderAlias()) ? ""
                : ProfileDAO.getInstance().getProfileIdForPhoneNumber(messageBuilder.getSenderAlias());

        // Runs for every path that reaches this point: sent text, started upload, or a group still
        // being created.
        ZKIMManagerImpl.getInstance().updateForNewMessage(id, chatID, messageId, senderProfileId);
        // Each half-group participant gets a copy of the message in their one-to-one chat. The
        // number without "+" is used to find that chat, and an Inactive chat is created when none
        // exists. The copy keeps the same message ID, is stored as Broadcast, and becomes that
        // chat's last message.
        if (chatType == ChatType.HalfGroup) {
            List<Participant> participants = getParticipants();
            for (int index = 0; index < participants.size(); index++) {
                String mobileNumber = participants.get(index).getMobileNumber().replace("+", "");
                long conversationId = -1;
                ZKChatImpl chat = IMChatDAO.getInstance().getChat(mobileNumber);
                if (chat == null) {
                    // Chats created here are Inactive, so a later deleteChat on them only removes
                    // the local rows.
                    conversationId = IMChatDAO.getInstance().createChat(mobileNumber, mobileNumber, "", false, ChatState.Inactive);
                    ZKLog.d("MM","ZKChat not exists " + mobileNumber);
                } else {
                    conversationId = chat.getId();
                    ZKLog.d("MM","ZKChat exists " + participants.get(index).getMobileNumber());
                }
                long broadMessageId = imDao.createMessage(messageId, null, messageBuilder.getBody(), messageBuilder.getCustomField1(),
                        newState, ZKMessage.SenderType.Self.ordinal(), myNumber, String.valueOf(System.currentTimeMillis()),
                        "", "", messageBuilder.getLat(), messageBuilder.getLon(), chatDirectory, type.ordinal(),
                        false, conversationId, "", messageBuilder.getValidFor(), messageBuilder.getDeliveryTS(),
                        encodingType, messageBuilder.getHorizontalAccuracy(), messageBuilder.getVerticalAccuracy(),
                        messageBuilder.getAltitude(), ZKMessage.MessageType.Broadcast);

                IMChatDAO.getInstance().updateLastMessageForHalfGroup(conversationId, IMMessageDAO.getInstance().getMessageByPkId(broadMessageId), myNumber);
            }
        }

    }

    private Uri storeEncTempFileInZkDir(String messageId, ZKMessage.ZKMessageBuilder builder) {
        // Copies the attachment unchanged into the enc-temp folder under message ID plus
        // extension. Example: message ID "m1" and "/x/photo.jpg" give "m1.jpg".
        File imageFile = new File(builder.getAttachmentUri().getPath());
        File directory = new File(ZKFileUtil.getEncTempFilePath(builder.getAttachmentType()));
        // The target folder is created on demand before the copy.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String chatDirectory = messageId + getFileExtension(builder.getAttachmentUri().getPath());
        File avatarImageFile = new File(directory, chatDirectory);
        ImageUtil.copyFile(imageFile, avatarImageFile);
        Uri temp = Uri.fromFile(avatarImageFile);
        return temp;
    }

    private Uri storeOriginalFileInZkDir(Uri orginalImage,
                                         String messageId, ZKMessage.AttachmentType type) {
        // Same plain copy into the enc-temp folder, but the source URI and attachment type are
        // passed separately instead of through the builder.
        File imageFile = new File(orginalImage.getPath());
        File directory = new File(ZKFileUtil.getEncTempFilePath(type));
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String chatDirectory = messageId + getFileExtension(orginalImage.getPath());
        File avatarImageFile = new File(directory, chatDirectory);
        ImageUtil.copyFile(imageFile, avatarImageFile);
        Uri temp = Uri.fromFile(avatarImageFile);
        return temp;
    }

    private Uri storeOriginalFileInZkEncDir(String messageId, ZKMessage.ZKMessageBuilder builder) {
        File imageFile = new File(builder.getAttachmentUri().getPath());
        // Writes into the enc folder, not the enc-temp folder used by the plain copies.
        File directory = new File(ZKFileUtil.getEncFilePath(builder.getAttachmentType()));
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String chatDirectory = messageId + getFileExtension(builder.getAttachmentUri().getPath());
        File avatarImageFile = new File(directory, chatDirectory);
        try {
            // EncryptionUtil receives the message ID along with the source and target files.
            EncryptionUtil.encrypt(imageFile, avatarImageFile, messageId);
        } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | InvalidAlgorithmParameterException e) {
        }
        // The URI of the target file is returned once the try block completes.
        Uri avatarPath = Uri.fromFile(avatarImageFile);
        return avatarPath;
    }

    private String getFileExtension(String filePath) {
        // The extension is prefixed with a dot. Example: if FileUtils returns "png" for "a/b.png",
        // the result is ".png".
        String fileExtension = FileUtils.getFileExtension(filePath);
        return new StringBuilder().append(".").append(fileExtension).toString();
    }

    private void waitAndDelete(final Uri path) {
        // A daemon timer (true), so its thread does not keep the process alive. It runs the task
        // once after 1500 ms, and cancel in finally ends the timer's thread whether or not the
        // delete works.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Deletes only files whose path starts with the compress folder, so
                    // attachments picked from elsewhere are left alone.
                    if(path != null && path.getPath()!=null &&
                            path.getPath().startsWith(ZKIMManagerImpl.getInstance().getCompressFolder())) {
                        File f = new File(path.getPath());
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } finally {
                    timer.cancel();
                }
            }
        }, 1500);
    }

    @Override
    public void sendComposingChatState() {
        // Composing notices go out only for IM chats, and other chat types return silently.
        if (chatType != ChatType.IM) return;
        JNIBridge.getBridge().sendComposingChatState(chatID, isGroupChat);
    }

    @Override
    public void sendFinishedComposingChatState() {
        if (chatType != ChatType.IM) return;
        JNIBridge.getBridge().sendFinishedComposingChatState(chatID, isGroupChat);
    }

    @Override
    public Cursor getUpdatedMessages() {
        // An offset of -1 means paging has not started, so mLimit rows are read. The offset is not
        // changed here.
        long currentOffSet = ChatOffset.getCurrentOffSet(id);
        long newOffset = (currentOffSet == -1) ? mLimit : currentOffSet;
        return IMMessageDAO.getInstance().getMessageByChatId(id, (int) newOffset);
    }

    @Override
    public void queryMessages(Callbacks.SingleCallback<Cursor> listCallbacks) {
        // Same as queryMessages with forceServerCall false.
        queryMessages(listCallbacks,false);
    }

    public void queryMessages(Callbacks.SingleCallback<Cursor> listCallbacks, boolean forceServerCall) {
        long currentOffSet = ChatOffset.getCurrentOffSet(id);
        // While a server load is pending, the call returns without invoking the callback at all.
        if (IMLoadMoreNotifier.getInstance().hasListener(chatID)) {
            return;
        } else {
            // Here the offset is the total number of newest rows to read, not a start position.
            long countToFetch = (currentOffSet == -1) ? mLimit : currentOffSet;
            Cursor cursor = IMMessageDAO.getInstance().getMessageByChatId(id, (int) countToFetch);

            // Success when the cursor filled the requested count or when this is a first-size
            // request. Example: mLimit 30 and offset -1 fetch 30; 12 rows still succeed because
            // countToFetch equals mLimit, and the offset becomes 12 + 30 = 42. The next call
            // fetches 42, gets 12, and falls through to the server path.
            if (cursor != null && (cursor.getCount() >= countToFetch || mLimit == countToFetch)) {
                long offSet = cursor.getCount() + mLimit;
                listCallbacks.onSuccess(cursor);
                ChatOffset.setOffset(id, offSet);
            } else {

                if (forceServerCall) {
                    //Assuming we have already fetched all the messages
                    //So not calling the server again
                    archiveFetchedCompletedChats.add(chatID);
                    listCallbacks.onSuccess(cursor);
                    return;
                } else {
                    //Else check if we have fetched all messages before
                    //If no then call server storage else return cursor as it would be empty second time
                    if (archiveFetchedCompletedChats.contains(chatID)) {
                        listCallbacks.onSuccess(cursor);
                        return;
                    }
                }

                IMChatDAO.getInstance().updateFetchingState(chatID, Chat.ChatFetchingState.Paginating);
                // The archive ID of the oldest non-system local message is the point before which
                // the server returns older messages.
                String archiveId = IMMessageDAO.getInstance().getFirstNonSystemArchiveIdUsingChatId(id);

                // In plain one-to-one chats with a blocked number, the local cursor is returned
                // and the server is not asked.
                if (!isGroupChat && chatType != ChatType.HalfGroup) {
                    List<Participant> participants = getParticipants();
                    Participant participant = participants.get(0);
                    if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(participant.getMobileNumber())) {
                        listCallbacks.onSuccess(cursor);
                        return;
                    }
                }
                // The cursor is closed because it is not handed to the callback on this path; the
                // result comes later through the listener registered next.
                cursor.close();
                // Registering before the bridge request lets the response find this callback. The
                // registration also makes later query and load calls wait, and initChatWithLimit
                // can remove it.
                IMLoadMoreNotifier.getInstance().registerChatListener(chatID, this, listCallbacks);
                JNIBridge.getBridge().getArchivedMessagesBefore(archiveId, isGroupChat(), chatID,
                        ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(isGroupChat));
            }

        }
    }

    @Override
    public ArrayList<ZKMessage> getAllAttachmentsOfType(ZKMessage.AttachmentType type) {
        // Attachment messages of the given type are read from the local database for this chat's
        // id.
        return IMMessageDAO.getInstance().getAllMessageAttachmentByChatId(id, type);
    }

    @Override
    public boolean updateChatName(String name) {
        // Non-IM chats are renamed locally and the field changes only if a row was updated, yet
        // true is returned even when none was. IM chats need a connection and a caller who is not
        // a group Member; the name is then sent through the bridge and the local field is left
        // unchanged.
        boolean hasError = false;
        if (chatType != ChatType.IM) {
            int count = IMChatDAO.getInstance().updateChatNameLocally(this.id, name);
            if (count > 0) {
                this.name = name;
            }
        } else {
            if (ZKIMManagerImpl.getInstance().hasIMConnection()) {
                if (!(isGroupChat && getUserAffiliation() == Participant.ChatAffiliation.Member)) {
                    JNIBridge.getBridge().setNameForChat(this.chatID, name);
                } else {
                    hasError = true;
                }
            } else {
                hasError = true;
            }
        }
        return !hasError;
    }

    @Override
    public boolean setGroupChatAvatar(Uri avatarFile) {
        // Only IM group chats accept an avatar, and never from a Member or with a null URI.
        if (isGroupChat && chatType == ChatType.IM) {
            if (avatarFile == null) {
                return false;
            } else if ((isGroupChat && getUserAffiliation() == Participant.ChatAffiliation.Member)) {
                return false;
            } else {
                long time = System.currentTimeMillis();
                // The file name is a name-based UUID built from the current milliseconds as text,
                // so two calls in the same millisecond produce the same name.
                String avatarNameWithoutExtension = UUID.nameUUIDFromBytes(
                        String.valueOf(time).trim().getBytes()).toString().trim();
                GroupAvatarHandler.getInstance().updateAvatar(avatarFile.getPath(),
                        avatarNameWithoutExtension, false, chatID);
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public ArrayList<ZKMessage> loadMessage() {
        long currentOffSet = ChatOffset.getCurrentOffSet(id);
        // Here the offset is the start index of the next page, while queryMessages treats the same
        // ChatOffset value as a total row count, so mixing the two on one chat moves one shared
        // counter.
        if (currentOffSet == -1) {
            currentOffSet = 0;
        }
        ArrayList<ZKMessage> messages = IMMessageDAO.getInstance().getMessageByChatId(id, currentOffSet, mLimit);
        int count = messages.size();
        // Advances by the smaller of the rows returned and mLimit. Example: offset 60, mLimit 30
        // and 12 rows give 72.
        currentOffSet += count < mLimit ? messages.size() : mLimit;
        ChatOffset.setOffset(id, currentOffSet);

        return messages;
    }

    @Override
    public void loadMessage(Callbacks.ListCallback listCallback) {
        // Same as the callback form with forceServerCall false.
        loadMessage(listCallback, false);
    }

    public void loadMessage(Callbacks.ListCallback listCallback, boolean forceServerCall) {
        long currentOffSet = ChatOffset.getCurrentOffSet(id);

        if (IMLoadMoreNotifier.getInstance().hasListener(chatID)) {
            // While a server load is pending, the caller gets error -1 instead of a page.
            listCallback.onError(-1,"Loading from server");
        } else {

            if (currentOffSet == -1) {
                currentOffSet = 0;
            }
            ArrayList<ZKMessage> messages = IMMessageDAO.getInstance().getMessageByChatId(id, currentOffSet, mLimit);
            if (messages == null || messages.size() == 0) {

                // A forced call that finds no local page returns what was read without contacting
                // the server, and unlike queryMessages it records nothing.
                if (forceServerCall) {
                    //Assuming we have already fetched all the messages
                    //So not calling the server again
                    listCallback.onSuccess(messages);
                    return;
                } else {
                    //Else check if we have fetched all messages before
                    //If no then call server storage else return an empty list
                    if (ZKIMManagerImpl.getInstance().isFullFetchedChat(chatID)) {
                        listCallback.onSuccess(new ArrayList<ZKMessage>());
                        return;
                    }
                }

                IMChatDAO.getInstance().updateFetchingState(chatID, ChatFetchingState.Paginating);
                String archiveId = IMMessageDAO.getInstance().getFirstNonSystemArchiveIdUsingChatId(id);

                if (!isGroupChat && chatType != ChatType.HalfGroup) {
                    List<Participant> participants = getParticipants();
                    Participant participant = participants.get(0);
                    if (ZKIMManagerImpl.getInstance().isPhoneNumberBlocked(participant.getMobileNumber())) {
                        listCallback.onSuccess(messages);
                        return;
                    }
                }
                // The callback is registered before the bridge request so the response can be
                // delivered to it.
                IMLoadMoreNotifier.getInstance().registerChatListener(chatID, this, listCallback);
                JNIBridge.getBridge().getArchivedMessagesBefore(archiveId, isGroupChat(), chatID,
                        ZKConfigHelper.getInstance().getArchiveMessageFetchAccount(isGroupChat));
            } else {
                int count = messages.size();

                // Same step rule as the synchronous loadMessage. The new offset is saved after the
                // callback returns.
                currentOffSet += count < mLimit ? messages.size() : mLimit;
                listCallback.onSuccess(messages);
                ChatOffset.setOffset(id, currentOffSet);
            }

        }
    }

    @Override
    public void deleteMessages(List<ZKMessage> messages) {
        IMMessageDAO imMessageDAO = IMMessageDAO.getInstance();
        // For an Inactive chat, rows are removed locally without observer notices, offset changes
        // or server calls, and then the chat's last message is recomputed.
        if (chatState == Chat.ChatState.Inactive) {

            for (ZKMessage message : messages) {
                // Each message must be a ZKMessageImpl, or the cast throws ClassCastException.
                imMessageDAO.deleteMessage((ZKMessageImpl) message);
            }
            IMChatDAO.getInstance().updateLastMessageInChat(id, true, true);
            return;
        }
        for (ZKMessage message : messages) {
            deleteMessage((ZKMessageImpl) message);
        }
        ZKIMManagerImpl.getInstance().updateChatAfterDeleteMsg(id);
    }

    @Override
    public void deleteMessages(final List<ZKMessage> messages,
                               final DeleteScope messageDeletionType) {
        // ForMe runs the local and server delete path synchronously. Any other scope starts a new
        // thread that passes each message to editOrDeleteMessage with the "__MSG_DELETED__" body
        // and true.
        if (messageDeletionType == DeleteScope.ForMe) {
            deleteMessages(messages);
            return;
        }

        // The list is read on the new thread after this method returns, so callers must not change
        // it afterwards.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int index=0; index < messages.size(); index++) {
                    ZKMessage messageToDelete = messages.get(index);
                    ZKIMManagerImpl.getInstance().editOrDeleteMessage((ZKMessageImpl) messageToDelete,
                            messageToDelete.getMessageId(),
                            "__MSG_DELETED__", true);
                }
            }
        }).start();
    }

    private void deleteMessage(ZKMessageImpl message) {
        // A null message is skipped.
        if (message != null) {
            String archiveId = message.getArchiveId();

            // Messages still Sending or without an archive ID never reached the server archive, so
            // they are deleted locally at once. Others are marked Deleting, and the server is
            // asked to delete them with the group or one-to-one call.
            if (message.getState().equals(ZKMessage.MessageState.Sending)
                    || TextUtils.isEmpty(message.getArchiveId())) {
                IMMessageDAO.getInstance().deleteMessage(message);
                IMChangesNotifier.getInstance().notifyDeleteMessageObservers(message.getId(), id);
                // Both branches move the chat offset back by one, so paging keeps its place after
                // a row disappears.
                ChatOffset.decrementOne(id);
            } else {
                IMMessageDAO.getInstance().updateMessage(message.getMessageId(), ZKMessage.MessageState.Deleting.ordinal());
                IMChangesNotifier.getInstance().notifyDeleteMessageObservers(message.getId(), id);
                ChatOffset.decrementOne(id);
                if (!TextUtils.isEmpty(archiveId)) {
                    if(isGroupChat){
                        JNIBridge.getBridge().deleteGroupChatMessage(archiveId, this.getChatID());
                    }else{
                        JNIBridge.getBridge().deleteMessage(archiveId);
                    }
                }
            }
        }
    }

    @Override
    public void makeParticipantAnOwner(Participant participant, Callbacks.VoidCallback callback) {
        // Only an Owner may change affiliations. The participant and the callback must be
        // non-null, since both are used without checks. Success is reported once the bridge
        // request is issued.
        Participant.ChatAffiliation chatAffiliationOfUser = getUserAffiliation();
        if (chatAffiliationOfUser == Participant.ChatAffiliation.Owner) {
            String mobileNumberToMakeOwner = participant.getMobileNumber();
            JNIBridge.getBridge().changeAffiliationForParticipant(chatID, mobileNumberToMakeOwner, Participant.ChatAffiliation.Owner.ordinal());
            callback.onSuccess();
        } else {
            // The caller's affiliation name is put into the error text, and a missing affiliation
            // shows as null.
            callback.onError(-1, "Don't have permission for " + chatAffiliationOfUser + " to change affiliation to Owner");
        }
    }

    @Override
    public void makeParticipantAnAdmin(Participant participant, Callbacks.VoidCallback callback) {
        // Same Owner-only rule and callback use as makeParticipantAnOwner, here setting the Admin
        // ordinal.
        Participant.ChatAffiliation chatAffiliationOfUser = getUserAffiliation();
        if (chatAffiliationOfUser == Participant.ChatAffiliation.Owner) {
            String mobileNumberToMakeAdmin = participant.getMobileNumber();
            JNIBridge.getBridge().changeAffiliationForParticipant(chatID, mobileNumberToMakeAdmin, Participant.ChatAffiliation.Admin.ordinal());
            callback.onSuccess();
        } else {
            callback.onError(-1, "Don't have permission for " + chatAffiliationOfUser + " to change affiliation to Admin");
        }
    }

    @Override
    public void makeParticipantAMember(Participant participant, Callbacks.VoidCallback callback) {
        // Same Owner-only rule, setting the Member ordinal. This is also the way to lower an Admin
        // or Owner.
        Participant.ChatAffiliation chatAffiliationOfUser = getUserAffiliation();
        if (chatAffiliationOfUser == Participant.ChatAffiliation.Owner) {
            String mobileNumberToMakeMember = participant.getMobileNumber();
            JNIBridge.getBridge().changeAffiliationForParticipant(chatID, mobileNumberToMakeMember, Participant.ChatAffiliation.Member.ordinal());
            callback.onSuccess();
        } else {
            callback.onError(-1, "Don't have permission for " + chatAffiliationOfUser + " to change affiliation to Member");
        }
    }

    @Override
    public ZKMessage getMessageById(long messageId) {
        // Looks the message up by its database primary key, not by the string message ID.
        return IMMessageDAO.getInstance().getMessageByPkId(messageId);
    }

    @Override
    public ZKMessageImpl readMessageFromCursor(Cursor cursor) {
        // Delegates to the DAO with the flag set to true.
        return IMMessageDAO.getInstance().readMessageFromCursor(cursor, true);
    }

    public void setActivatedTime(long activatedTime) {
        this.activatedTime = activatedTime;
    }

    @Override
    public long getActivatedTime() {
        return this.activatedTime;
    }

    public static void newMessageAdded(long chatId) {
        // Moves the shared offset forward by one for a newly arrived message, so the next page
        // does not repeat a message that was pushed back.
        ChatOffset.incrementOne(chatId);
    }

    public static void clearArchiveFetchedCompletedChats() {
        // Replaces the static list, so every chat may ask the server for archived messages again.
        archiveFetchedCompletedChats = new ArrayList<String>();
    }

}
