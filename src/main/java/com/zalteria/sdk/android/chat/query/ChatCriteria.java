/*
 * Chat filter contract, where and and or each join another criterion into one ChatCriteria.
 */
package com.zalteria.sdk.android.chat.query;

public interface ChatCriteria {

    ChatCriteria and(final ChatCriteria queryCriteria);

    ChatCriteria or(final ChatCriteria queryCriteria);

    @Override
    String toString();
}
