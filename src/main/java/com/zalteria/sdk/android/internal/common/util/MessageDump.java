/*
 * Collects archive messages and message updates from producers and writes them to the database in
 * batches whenever dump is called. addMessage and updateMessage append to two lists under a write
 * lock, and dump swaps both lists out before doing any database work. bulkInsertMessage resolves
 * each message's profile and local chat id, creating a chat when needed, and inserts the messages.
 * It then adjusts each chat's fetch count and last message, inserts statuses, runs
 * MessageStatusDump.dump, and lets updateForNewMessage raise badges and notify. Static maps cache
 * chat ids, chat types, message-to-chat links and deleted ids across calls until clear resets them
 * and drops the singleton.
 */
package com.zalteria.sdk.android.internal.common.util;

import android.text.TextUtils;
import android.util.Base64;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.Profile;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.im.IMChangesNotifier;
import com.zalteria.sdk.android.internal.im.ZKArchiveMessage;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.cache.ZKChatCacheHelper;
import com.zalteria.sdk.android.internal.main.InnerZalteriaSDK;
import com.zalteria.sdk.android.internal.main.ZKIMManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MessageDump {

  private static final String TAG = MessageDump.class.getSimpleName();
  private static final boolean DBG = false;

  private static volatile MessageDump mInstance;
  private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
  private List<ZKArchiveMessage> mMessageHandlers = new ArrayList<ZKArchiveMessage>();
  private List<ZKArchiveMessage> mUpdateMessageHandlers = new ArrayList<ZKArchiveMessage>();
  /**
   * Maps the chat key built in bulkInsertMessage to the local chat id, so later batches skip the
   * database lookup. The key is the server chat id, with the chat type appended as text for non-IM
   * types.
   */
  private static HashMap<String,Long> mChatIdMap = new HashMap<String,Long>();
  /**
   * Message ids recorded by addInDeleteMessage and checked by isDeletedMessages; duplicates are
   * kept and only clear empties it.
   */
  private static ArrayList<String> mDeletedMessages = new ArrayList<String>();
  /**
   * Local chat id to whether that chat is a group chat, filled whenever bulkInsertMessage finds or
   * creates a chat.
   */
  private static HashMap<Long,Boolean> mChatIdChatTypeMap = new HashMap<Long,Boolean>();
  /**
   * Message id to local chat id, filled only for messages whose chat came from mChatIdMap or was
   * newly created. Messages whose chat was found by the database lookup leave the loop before
   * reaching that put.
   */
  private static HashMap<String,Long> mMsgIdChatIdMap = new HashMap<String,Long>();

  private MessageDump() {
  }

  /**
   * A caller still holding the old instance keeps its own buffers; the next getInstance builds a
   * fresh instance with empty lists.
   */
  public static void clear() {
      mChatIdMap = new HashMap<String,Long>();
      mDeletedMessages = new ArrayList<String>();
      mChatIdChatTypeMap = new HashMap<Long,Boolean>();
      mMsgIdChatIdMap = new HashMap<String,Long>();
      mInstance = null;
  }
  
	/**
	 * Returns null when no chat id was recorded for msgId.
	 */
	public Long getChatId(String msgId) {
		return mMsgIdChatIdMap.get(msgId);
	}

	public boolean isDeletedMessages(String deletedChatMessageId) {
		return mDeletedMessages.contains(deletedChatMessageId);
	}

	/**
	 * Returns null rather than false for a chat id never seen, so a caller must check before
	 * unboxing.
	 */
	public Boolean isGroupChat(long chatId){
	  return mChatIdChatTypeMap.get(chatId);
  }

  /**
   * Double-checked locking: the volatile field means a thread that reads a non-null mInstance also
   * sees a fully built object.
   */
  public static MessageDump getInstance() {
    if (null == mInstance) {
      synchronized (MessageDump.class) {
        if (null == mInstance) {
          mInstance = new MessageDump();
        }
      }
    }
    return mInstance;
  }

  /**
   * Any messages and updates queued since the last dump are discarded without being written.
   */
  public void reInit() {
    Lock writeLock = mReadWriteLock.writeLock();
    writeLock.lock();
    try {
      mMessageHandlers = new ArrayList<ZKArchiveMessage>();
      mUpdateMessageHandlers = new ArrayList<ZKArchiveMessage>();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * The write lock stops this append from interleaving with the list swap in dump; null handlers
   * are ignored.
   */
  public void addMessage(ZKArchiveMessage messageHandler) {
    if (null == messageHandler) {
      return;
    }
    Lock writeLock = mReadWriteLock.writeLock();
    writeLock.lock();
    try {
      mMessageHandlers.add(messageHandler);
    } finally {
      writeLock.unlock();
    }
  }

  public void updateMessage(ZKArchiveMessage messageHandler) {
    if (null == messageHandler) {
      return;
    }
    Lock writeLock = mReadWriteLock.writeLock();
    writeLock.lock();
    try {
      mUpdateMessageHandlers.add(messageHandler);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Both buffers are swapped out under the lock so producers can keep adding while the database
   * work runs outside it. New messages are inserted first; then each queued update writes the
   * stored copy's edit (body and edited state) or, for a repeat, its Sent state and archive id.
   */
  public void dump() {
    ArrayList<ZKArchiveMessage> messageList = new ArrayList<ZKArchiveMessage>();
    ArrayList<ZKArchiveMessage> updateMessageList = new ArrayList<ZKArchiveMessage>();
    Lock writeLock = mReadWriteLock.writeLock();
    writeLock.lock();
    try {
      messageList.addAll(mMessageHandlers);
      updateMessageList.addAll(mUpdateMessageHandlers);
      mMessageHandlers = new ArrayList<ZKArchiveMessage>();
      mUpdateMessageHandlers = new ArrayList<ZKArchiveMessage>();
    } finally {
      writeLock.unlock();
    }
    bulkInsertMessage(messageList);
    for (ZKArchiveMessage handler : updateMessageList) {
      if (handler.getEditedState() > 0) {
        IMMessageDAO.getInstance().updateEditedMessage(handler.getMsgId(), handler.getBody(),
            handler.getEditedState(), handler.getArchiveID());
      } else {
        IMMessageDAO.getInstance().updateMessage(handler.getMsgId(), handler.getStateInt(),
            handler.getArchiveID());
      }
    }
  }

  private void bulkInsertMessage(ArrayList<ZKArchiveMessage> messageList) {
    // The chat cache is emptied first because chat rows may be created or changed below, so later
    // reads go back to the database.
    ZKChatCacheHelper.getInstance().removeAllCache();
    // Counts messages per chat key in this batch. The count is taken before chat resolution, so it
    // includes messages later dropped for being in a group chat or for a failed chat creation.
    HashMap<String, Integer> chatIdMap = new HashMap<String, Integer>();
    ArrayList<ZKArchiveMessage> updatedList = new ArrayList<ZKArchiveMessage>();
    long firstInstallTime = InnerZalteriaSDK.getFirstInstallTime();
    for (int i = 0; i < messageList.size(); i++) {
      ZKArchiveMessage handler = messageList.get(i);
      
      // The duplicate check applies only to messages created after the first install time and not
      // sent by System; other messages are inserted without it.
      if (firstInstallTime < handler.getCreationTimestamp() 
          && handler.getSenderTypeInt() != ZKMessage.SenderType.System.ordinal() 
          && IMMessageDAO.getInstance().isAlreadyExists(handler.getMessageId())) {
        continue;
      }
      // The profile id stays empty when the message has no recipients. Otherwise it comes from the
      // shared recipient map, then from ProfileDAO by phone number with the result cached; a
      // recipient without a profile drops the message.
      String profileId = "";
      if(!TextUtils.isEmpty(handler.getRecipients())){
        profileId = ZKIMManagerImpl.mProfileRecipientMap.get(handler
            .getRecipients());
        if (TextUtils.isEmpty(profileId)) {
          Profile pro = ProfileDAO.getInstance().getProfileForPhoneNumber(
              handler.getRecipients());
          if (pro == null) {
            continue;
          }
          profileId = pro.getProfileId();
          ZKIMManagerImpl.mProfileRecipientMap.put(handler.getRecipients(),
              profileId);
        }
      }
      
      // Each thumbnail is decoded and stored on its own thread so the batch does not wait.
      // Malformed Base64 is ignored, and the thread starts even if the message is dropped further
      // down.
      if (!TextUtils.isEmpty(handler.getAttachThumbnail())) {
        final String attachmentThumbnail = handler.getAttachThumbnail();
        final String msgId = handler.getMsgId();
        new Thread((new Runnable() {
          @Override
          public void run() {
            byte[] byteArField;
            try {
              byteArField = Base64.decode(attachmentThumbnail, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
              return;
            }
            if (null != byteArField) {
              ZKIMManagerImpl.getInstance().storeThumbnailInExDir(byteArField,
                  msgId);
            }
          }
        })).start();
      }
      handler.setProfileId(profileId);

      // IM chats use the bare server chat id as key; other types append the chat type, so one
      // server id can map to separate chats per type.
      Chat.ChatType chatType = ZKIMManagerImpl.getChatType(handler.getChatType());
      String parentChatId = handler.getServerChatId();
      if (chatType != Chat.ChatType.IM) {
        parentChatId = handler.getServerChatId() + chatType;
      }

      if (chatIdMap.containsKey(parentChatId)) {
        int numOfProcessedMessaged = chatIdMap.get(parentChatId) + 1;
        chatIdMap.put(parentChatId, numOfProcessedMessaged);
      } else {
        chatIdMap.put(parentChatId, 1);
      }

      // get the chatId
      long chatId = -1;
      if (mChatIdMap.containsKey(parentChatId)) {
        chatId = mChatIdMap.get(parentChatId);
        handler.setChatId(chatId);
      } else {
        chatId = IMChatDAO.getInstance()
            .getChatId(handler.getServerChatId(), profileId, chatType);
        if (chatId >= 0) {
          mChatIdMap.put(parentChatId, chatId);
          handler.setChatId(chatId);
          updatedList.add(handler);
          mChatIdChatTypeMap.put(handler.getChatId(), handler.isGroupChat());
          if(!handler.isGroupChat() && !IMChatDAO.getInstance().isActiveChat(
              handler.getServerChatId(), profileId, chatType)){
            IMChatDAO.getInstance().markChatAsActive(handler.getServerChatId(), profileId, chatType);
          }
          continue;
        }
        // create the chat entry only for a new message that is not a group message
        if(handler.isGroupChat() || handler.getSenderTypeInt() == 2){
          continue;
        }
        
        // The recipient is the server chat id up to the first '%', given a leading '+': "4915%x"
        // becomes "+4915".
        String recepient  = "";
        int suffixIndex = handler.getServerChatId().indexOf("%");
        if(suffixIndex != -1){
          recepient = handler.getServerChatId().substring(0, suffixIndex);
        } else {
          recepient = handler.getServerChatId();
        }
        
        String recepientWithPlus = TelephonyUtil.convertToLeadingPlusNumber(recepient);
        
        chatId = IMChatDAO.getInstance().createChat(recepientWithPlus,
            handler.getServerChatId(), "", false,
            Chat.ChatState.Created, ZKIMManagerImpl.getChatType(handler.getChatType()), profileId);
        // A negative id from createChat drops the message; otherwise the new chat is cached under
        // its key and its type.
        if (chatId >= 0) {
          mChatIdMap.put(parentChatId, chatId);
          mChatIdChatTypeMap.put(chatId, handler.isGroupChat());
          handler.setChatId(chatId);
        } else {
          continue;
        }
      }
      mMsgIdChatIdMap.put(handler.getMsgId(),handler.getChatId());
      updatedList.add(handler);
    }
    // insert new messages in message db
    IMMessageDAO.getInstance().insertBulkMessage(updatedList);
    // update last messages in Chats
    for (Map.Entry<String, Integer> entry : chatIdMap.entrySet()) {
      String chatId = entry.getKey();
      Long cId = mChatIdMap.get(chatId);
      // Keys whose messages never got a chat id are skipped.
      if (null == cId || cId < 0) {
        continue;
      }
      int noOfArchivedMsgsToRemove = IMChatDAO.getInstance().getChatFetchCount(chatId);
      Integer noOfMsgsToRemove = entry.getValue();
      if (noOfMsgsToRemove == null) {
        noOfMsgsToRemove = 0;
      }
      noOfArchivedMsgsToRemove = noOfArchivedMsgsToRemove - noOfMsgsToRemove;
      if (noOfArchivedMsgsToRemove <= 0) {
        noOfArchivedMsgsToRemove = 0;
        if(!IMChatDAO.getInstance().isGroupChat(cId)){
          IMChatDAO.getInstance().updateFetchingState(chatId, Chat.ChatFetchingState.Ready);
        }
      }
      IMChatDAO.getInstance().updateLastMessage(cId, noOfArchivedMsgsToRemove);
    }
    // insert statuses for the new messages
    IMMessageStatusDAO.getInstance().bulkInsertStatus(updatedList);
    MessageStatusDump.getInstance().dump();
    updateForNewMessage(updatedList);
  }

  /**
   * Only messages created after the first install and sent by Others count. Each is matched to a
   * chat in the freshly cleared cache by server chat id. Messages older than a chat's activation
   * time (unless it is Long.MAX_VALUE) add no badge, but observers and the chat are still notified
   * for every matched message.
   */
  private void updateForNewMessage(ArrayList<ZKArchiveMessage> messageList) {
    ZKChatCacheHelper.getInstance().removeAllCache();
    long firstInstallTime = InnerZalteriaSDK.getFirstInstallTime();
    boolean isNewMessageReceived = false;
    HashMap<Long, Long> chatIdVsBadge = new HashMap<Long, Long>();
    for (int i = 0; i < messageList.size(); i++) {
      ZKArchiveMessage handler = messageList.get(i);
      if (firstInstallTime >= handler.getCreationTimestamp()
          || handler.getSenderTypeInt() != ZKMessage.SenderType.Others
              .ordinal()) {
        continue;
      }
      Chat chat = ZKChatCacheHelper.getInstance().getChat(
          handler.getServerChatId());
      if (chat != null) {
        boolean isExcluded = false;
        if (chat.getActivatedTime() != Long.MAX_VALUE
            && chat.getActivatedTime() > handler.getCreationTimestamp()) {
          isExcluded = true;
        }
        if (!isExcluded) {
          if (chatIdVsBadge.containsKey(handler.getChatId())) {
            Long badge = chatIdVsBadge.get(handler.getChatId());
            if (badge == null){
              badge = (long) 0;
            }
            chatIdVsBadge.put(handler.getChatId(), badge + 1);
          } else {
            chatIdVsBadge.put(handler.getChatId(), 1L);
          }
          isNewMessageReceived = true;
        }
        IMChangesNotifier.getInstance().notifyChatListObservers();
        // Notify the chat about the new message.
        ZKChatImpl.newMessageAdded(handler.getChatId());
      }
    }
    if(!isNewMessageReceived){
      return;
    }
    // Badges are summed per chat and added to the stored value, e.g. stored 4 plus 3 new gives 7;
    // the broadcast is sent once for the whole batch.
    for (Map.Entry<Long, Long> entry : chatIdVsBadge.entrySet()) {
      Long chatId = entry.getKey();
      Long badge = entry.getValue();
      if (null == badge || badge == 0) {
        continue;
      }
      long currentBadge = IMChatDAO.getInstance().getBadgeByChatId(chatId);
      // update current badge
      long newBadge = (currentBadge + badge);
      IMChatDAO.getInstance()
          .updateBadge(chatId, (int) newBadge);
    }
    if(isNewMessageReceived){
      ZKIMManagerImpl.getInstance().sendNewMessageBroadcast();
        }
  }

  public void addInDeleteMessage(String messageId) {
    mDeletedMessages.add(messageId);
  }
}
