/*
 * Collects sort columns for a chat query in two lists, one ascending and one descending. Each
 * builder method maps a sort key to a fixed column name, appends it through add and returns this
 * for chaining. Order within each list follows call order, but the split loses how ascending and
 * descending calls were interleaved.
 */
package com.zalteria.sdk.android.internal.main.query;

import com.zalteria.sdk.android.chat.query.ChatOrderBy;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAOHelper;

import java.util.ArrayList;

/**
 * <p>
 * Implementation of chat order by.
 * </p>
 */


public class ZKChatOrderByImpl extends IMChatDAOHelper implements ChatOrderBy {

    private ArrayList<String> ascendingColumns = new ArrayList<>();
    private ArrayList<String> descendingColumns = new ArrayList<>();

    @Override
    public ChatOrderBy lastMessageTime(boolean ascending) {
        add(ascending, "lastMsgTS");
        return this;
    }

    @Override
    public ChatOrderBy activatedTime(boolean ascending) {
        add(ascending, "activated_time");
        return this;
    }

    @Override
    public ChatOrderBy badgeCount(boolean ascending) {
        add(ascending, "badge");
        return this;
    }

    /**
     * Returns the field itself, not a copy, so a caller changing the list changes this builder.
     */
    public ArrayList<String> getAscendingColumns() {
        return ascendingColumns;
    }

    public ArrayList<String> getDescendingColumns() {
        return descendingColumns;
    }

    @Override
    public ChatOrderBy index(boolean ascending) {
        add(ascending, "_id");
        return this;
    }

    private void add(boolean ascending, String column) {
        if (ascending)
            this.ascendingColumns.add(column);
        else
            this.descendingColumns.add(column);
    }

}
