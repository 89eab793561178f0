/*
 * Static entry points that build chat query criteria, each one passing its arguments straight to a
 * matching factory method on ZKChatCriteriaImpl. The methods cover badge count, whether chats were
 * left, chat or primary id, group kind, last message time or sender type, and one-to-one chats.
 * Each result is a ChatCriteria that can be joined with and or or before it goes to a
 * ChatQueryBuilder.
 */
package com.zalteria.sdk.android.chat.query;

import com.zalteria.sdk.android.CriteriaOperator;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.main.query.ZKChatCriteriaImpl;

public final class ChatCriteriaFactory {

    //region type: Badge
    public static ChatCriteria byBadgeCount(final CriteriaOperator queryOperator, final int count) {
        return ZKChatCriteriaImpl.badge(queryOperator, count);
    }
    //endregion

    //region type: Leave
    public static ChatCriteria excludeLeftChats() {
        return ZKChatCriteriaImpl.excludeLeftChats();
    }
    //endregion

    //region type: Identifier
    public static ChatCriteria byChatId(final String chatId) {
        return ZKChatCriteriaImpl.forChatId(chatId);
    }

    public static ChatCriteria byPrimaryId(final int primaryId) {
        return ZKChatCriteriaImpl.forPrimaryId(primaryId);
    }
    //endregion

    //region type: Group
    public static ChatCriteria groupChats() {
        return ZKChatCriteriaImpl.groupChats();
    }

    public static ChatCriteria halfGroupChats() {
        return ZKChatCriteriaImpl.halfGroupChats();
    }

    //endregion

    //region type: Last message
    public static ChatCriteria byLastMessageTime(final CriteriaOperator queryOperator, final long time) {
        // time is passed through unchanged, so it must use whatever unit lastMessageTime compares
        // chat timestamps in.
        return ZKChatCriteriaImpl.lastMessageTime(queryOperator, time);
    }

    public static ChatCriteria bySenderType(final ZKMessage.SenderType senderType) {
        return ZKChatCriteriaImpl.lastSenderAs(senderType);
    }
    //endregion

    //region type: One-to-one
    public static ChatCriteria oneToOneChats() {
        return ZKChatCriteriaImpl.oneToOneChats();
    }
    //endregion
}
