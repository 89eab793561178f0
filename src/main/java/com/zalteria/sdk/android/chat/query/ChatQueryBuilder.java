/*
 * A chat query that is also a ResultList of Chat, where add, or, where and orderBy each return the
 * builder so calls can chain.
 */
package com.zalteria.sdk.android.chat.query;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.ResultList;

public interface ChatQueryBuilder extends ResultList<Chat> {

    ChatQueryBuilder add(final ChatCriteria chatCriteria);

    ChatQueryBuilder or(final ChatCriteria chatCriteria);

    ChatQueryBuilder orderBy(final ChatOrderBy chatOrderBy);

    ChatQueryBuilder where(final ChatCriteria chatCriteria);
}
