/*
 * Chainable chat sort order, where each key takes its own descending flag.
 */
package com.zalteria.sdk.android.chat.query;

public interface ChatOrderBy {

    ChatOrderBy activatedTime(final boolean isDescending);

    ChatOrderBy badgeCount(final boolean isDescending);

    ChatOrderBy index(final boolean isDescending);

    ChatOrderBy lastMessageTime(final boolean isDescending);
}
