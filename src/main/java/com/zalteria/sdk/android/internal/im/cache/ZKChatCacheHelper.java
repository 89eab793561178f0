/*
 * Keeps one shared map of chats keyed by chat id, filled from the chat DAO on a cache miss and
 * emptied one id at a time or all at once.
 */
package com.zalteria.sdk.android.internal.im.cache;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import java.util.HashMap;

public class ZKChatCacheHelper {
    private static ZKChatCacheHelper zkChatCacheHelper;
    HashMap<String, Chat> chatCache = new HashMap<String, Chat>();

    /**
     * private constructor
     */
    private ZKChatCacheHelper() {
    }

    public static ZKChatCacheHelper getInstance() {
        if (zkChatCacheHelper == null) {
            zkChatCacheHelper = new ZKChatCacheHelper();
        }

        return zkChatCacheHelper;
    }

    /**
     * After eviction, the next getChat for this id reloads it from the DAO.
     */
    public void clearChat(String chatId) {
        chatCache.remove(chatId);
    }

    public Chat getChat(String chatId) {
        if (chatCache.containsKey(chatId)) {
            return chatCache.get(chatId);
        } else {
            ZKChatImpl chat = IMChatDAO.getInstance().getChat(chatId);
            // A null lookup is not cached, so a missing chat is queried again on every call.
            if (chat != null) {
                chatCache.put(chatId, chat);
            }
            return chat;
        }
    }

    public void removeAllCache() {
        chatCache.clear();
    }
}
