/*
 * Each create call hands out a new ZKChatOrderByImpl as the ChatOrderBy to chain.
 */
package com.zalteria.sdk.android.chat.query;

import com.zalteria.sdk.android.internal.main.query.ZKChatOrderByImpl;

public final class ChatOrderByFactory {

    public static ChatOrderBy create() {
        return new ZKChatOrderByImpl();
    }
}
