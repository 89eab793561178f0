/*
 * Builds filter conditions on chat columns for chat queries. Each static factory wraps one
 * ZKCriteria condition on a named column in a new instance. The and and or methods fold another
 * instance's condition into this one and return this same object, so calls can be chained.
 * toString exposes the wrapped condition's query text.
 */
package com.zalteria.sdk.android.internal.main.query;

import androidx.annotation.NonNull;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.chat.query.ChatCriteria;
import com.zalteria.sdk.android.CriteriaOperator;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.internal.main.ZKAccountManagerImpl;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAOHelper;
import com.zalteria.sdk.android.internal.main.dao.query.ZKCriteria;

/**
 * <p>
 * Implementation of Chat criteria.
 * </p>
 */


public class ZKChatCriteriaImpl extends IMChatDAOHelper implements ChatCriteria {

    /**
     * The wrapped condition; and/or combine other conditions into it instead of creating a new
     * wrapper, so the receiver changes.
     */
    private ZKCriteria criteria;


    private ZKChatCriteriaImpl(ZKCriteria criteria) {
        this.criteria = criteria;
    }

    public static ChatCriteria allReadChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("isUnread", 1));
    }

    public static ChatCriteria activeChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("state",
                Chat.ChatState.Created));
    }

    /**
     * Compares the column against the Left state's ordinal number with NOT_EQUAL, so any chat
     * whose stored state is a different number matches.
     */
    public static ChatCriteria excludeLeftChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.get("state",
                CriteriaOperator.NOT_EQUAL, Chat.ChatState.Left.ordinal()));
    }

    public static ChatCriteria forChatId(String chatId) {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("chatID",
                chatId));
    }

    public static ChatCriteria forPrimaryId(int id) {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("_id",
                id));
    }

    public static ChatCriteria groupChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("isGroupChat", 1));
    }

    /**
     * Both conditions are joined at the ZKCriteria level before wrapping, so one wrapper holds
     * isGroupChat 0 together with the HalfGroup ordinal.
     */
    public static ChatCriteria halfGroupChats() {
        return new ZKChatCriteriaImpl(
                ZKCriteria.equal("isGroupChat", 0)
                        .and(ZKCriteria.equal("chatType", Chat.ChatType.HalfGroup.ordinal()))
        );
    }

    /**
     * Same shape as halfGroupChats, but joined through this class's and, which folds the second
     * wrapper's condition into the first and returns the first.
     */
    public static ChatCriteria oneToOneChats() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("isGroupChat", 0))
                .and(new ZKChatCriteriaImpl(ZKCriteria.equal("chatType",
                        Chat.ChatType.IM.ordinal())));
    }

    /**
     * Lets the caller choose the comparison; lastMessageAfter below fixes it to greater-than on
     * the same column.
     */
    public static ChatCriteria lastMessageTime(CriteriaOperator operator, long ts) {
        return new ZKChatCriteriaImpl(ZKCriteria.get("lastMsgTS",
                operator, ts));
    }

    public static ChatCriteria lastMessageAfter(long ts) {
        return new ZKChatCriteriaImpl(ZKCriteria.greaterThan("lastMsgTS",
                ts));
    }

    public static ChatCriteria badge(CriteriaOperator operator, int badgeCount) {
        return new ZKChatCriteriaImpl(ZKCriteria.get("badge",
                operator, badgeCount));
    }

    /**
     * Self matches chats whose lastSender equals the account's number; Others excludes both that
     * number and the literal used by the last branch; any other value, null included, matches only
     * rows whose lastSender equals that literal.
     */
    public static ChatCriteria lastSenderAs(ZKMessage.SenderType senderType) {
        if (senderType == ZKMessage.SenderType.Self) {
            // The number is read from the account manager on each call and prefixed with a plus
            // sign, so a registered 12345 gives +12345, captured at build time.
            String stringNumber = "+"+ ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
            return new ZKChatCriteriaImpl(ZKCriteria.equal("lastSender",
                    stringNumber));
        } else if (senderType == ZKMessage.SenderType.Others) {
            String stringNumber = "+"+ ZKAccountManagerImpl.getInstance().getRegisteredPhoneNumber();
            return new ZKChatCriteriaImpl(ZKCriteria.notEqual("lastSender",
                    stringNumber)).and(new ZKChatCriteriaImpl(ZKCriteria.notEqual("lastSender",
                    "''")));
        } else {
            return new ZKChatCriteriaImpl(ZKCriteria.equal("lastSender",
                    "''"));
        }
    }


    /**
     * A null senderType throws NullPointerException at ordinal().
     */
    public static ChatCriteria lastSenderNotAs(ZKMessage.SenderType senderType) {

        return new ZKChatCriteriaImpl(ZKCriteria.notEqual("lastSender",
                senderType.ordinal()));
    }

    public static ChatCriteria fromAllUsers() {
        return new ZKChatCriteriaImpl(ZKCriteria.equal("user_id", -100));
    }

    /**
     * Casts the argument to this class, so passing any other ChatCriteria implementation throws
     * ClassCastException.
     */
    @Override
    public ChatCriteria and(ChatCriteria criteria) {
        this.criteria.and(((ZKChatCriteriaImpl) criteria).criteria);
        return this;
    }

    /**
     * Returns the condition's query text rather than an object description, so concatenating a
     * criteria into a string yields its condition.
     */
    @Override
    @NonNull
    public String toString() {
        return criteria.getQuery();
    }

    /**
     * Same cast rule as and; the argument's condition is folded into this object, which is then
     * returned.
     */
    @Override
    public ChatCriteria or(ChatCriteria criteria) {
        this.criteria.or(((ZKChatCriteriaImpl) criteria).criteria);
        return this;
    }
}
