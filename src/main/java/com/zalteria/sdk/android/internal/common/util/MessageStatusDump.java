/*
 * Buffers message-status handlers and writes them in batches. addMessage appends under a write
 * lock, and dump swaps the list out, copies it into mCacheMessageHandlers and bulk-inserts it
 * through IMMessageStatusDAO. isStatusExists searches that cache, so it sees statuses from earlier
 * dumps but not ones still pending. MessageDump.bulkInsertMessage calls dump after inserting its
 * own statuses.
 */
package com.zalteria.sdk.android.internal.common.util;

import com.zalteria.sdk.android.internal.im.ZKMessageStatusHandler;
import com.zalteria.sdk.android.internal.main.dao.IMMessageStatusDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MessageStatusDump {

	private static final String TAG = MessageStatusDump.class.getSimpleName();
	private static final boolean DBG = false;

	private static volatile MessageStatusDump mInstance;
	private static HashMap<String, Long> mChatIdMap = new HashMap<String, Long>();
	/**
	 * Every handler passed through dump is appended here, and this class never empties it.
	 */
	private List<ZKMessageStatusHandler> mCacheMessageHandlers = new ArrayList<ZKMessageStatusHandler>();

	private ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
	private List<ZKMessageStatusHandler> mMessageHandlers = new ArrayList<ZKMessageStatusHandler>();

	private MessageStatusDump() {

	}
	
	public static MessageStatusDump getInstance() {
		if (null == mInstance) {
			synchronized (MessageStatusDump.class) {
				if (null == mInstance) {
					mInstance = new MessageStatusDump();
				}
			}
		}
		return mInstance;
	}

	public void addMessage(ZKMessageStatusHandler messageHandler) {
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

	public void dump() {
		ArrayList<ZKMessageStatusHandler> messageList = new ArrayList<ZKMessageStatusHandler>();
    Lock writeLock = mReadWriteLock.writeLock();
    writeLock.lock();
    try {
      messageList.addAll(mMessageHandlers);
      mCacheMessageHandlers.addAll(messageList);
      mMessageHandlers = new ArrayList<ZKMessageStatusHandler>();
    } finally {
      writeLock.unlock();
    }
    bulkInsertMessage(messageList);
	}

	private void bulkInsertMessage(ArrayList<ZKMessageStatusHandler> messageList) {
	IMMessageStatusDAO.getInstance().bulkInsertStatusHandler(messageList);
	}


	/**
	 * Scans a copy of the cache, matching msgId and sender ignoring case and the status exactly,
	 * across the whole list without stopping at the first match; a null msgId or sender throws
	 * NullPointerException.
	 */
	public boolean isStatusExists(String msgId, String sender, int status) {
		ArrayList<ZKMessageStatusHandler> temp = new ArrayList<ZKMessageStatusHandler>(mCacheMessageHandlers);
		boolean isStatusExist = false;
		for (int i = 0; i < temp.size(); i++) {
			ZKMessageStatusHandler handler = temp.get(i);
			if(msgId.equalsIgnoreCase(handler.getMsgId()) && sender.equalsIgnoreCase(handler.getSender()) && status == handler.getStatus()){
				isStatusExist =  true; 
			}
		}
		temp.clear();
		return isStatusExist;
	}
}
