/*
 * Gathers the parts of a chat query: one where criteria, extra and/or criteria lists, an order-by,
 * and a limit and offset. The whole builder is handed to IMChatDAO.getChats, which can read the
 * parts back through the getters. Setters store their argument and return this, so a query is
 * built by chaining and then run with get or one of the getList methods. Nothing is reset between
 * runs, so criteria and paging values stay for later calls on the same builder.
 */
package com.zalteria.sdk.android.internal.main.query;

import com.zalteria.sdk.android.Chat;
import com.zalteria.sdk.android.chat.query.ChatCriteria;
import com.zalteria.sdk.android.chat.query.ChatOrderBy;
import com.zalteria.sdk.android.chat.query.ChatQueryBuilder;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;

import java.util.ArrayList;

/**
 * <p>
 * Implementation of chat query.
 * </p>
 */


public class ZKChatQueryImpl implements ChatQueryBuilder {

    /**
     * Only one main criteria is kept; each where call replaces the previous one.
     */
    private ChatCriteria criteria;
    private ChatOrderBy chatOrderBy;
    /**
     * Both start at 0. The getList methods with arguments overwrite them and the values stay on
     * this builder, so later calls see them.
     */
    private int limit = 0, offset = 0;
    /**
     * add and or append without checking, so the same criteria added twice appears twice.
     */
    private ArrayList<ChatCriteria> andCriteriaList = new ArrayList<>(),
            orCriteriaList = new ArrayList<>();

    @Override
    public ZKChatQueryImpl add(ChatCriteria criteria) {
        this.andCriteriaList.add(criteria);
        return this;
    }

    public ArrayList<ChatCriteria> getAnd() {
        return andCriteriaList;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public ArrayList<Chat> getList() {
        return IMChatDAO.getInstance().getChats(this);
    }

    public int getOffset() {
        return offset;
    }

    public ArrayList<ChatCriteria> getOr() {
        return orCriteriaList;
    }

    public ChatOrderBy getOrderBy() {
        return chatOrderBy;
    }

    @Override
    public ZKChatQueryImpl or(ChatCriteria criteria) {
        this.orCriteriaList.add(criteria);
        return this;
    }

    public ChatCriteria getWhere() {
        return criteria;
    }



    /**
     * Returns null when no chat comes back, otherwise the first row; with limit 20 set earlier,
     * the DAO sees 1 and the builder holds 20 again afterwards.
     */
    @Override
    public Chat get() {
        // Forces a single row for this call only; the earlier limit is put back afterwards.
        int previousLimit = limit;
        limit = 1;
        ArrayList<Chat> list = IMChatDAO.getInstance().getChats(this);
        limit = previousLimit;
        if (list.size() == 0)
            return null;
        else
            return list.get(0);
    }

    /**
     * Leaves offset as it was, so an offset from an earlier getList(offset, limit) still applies.
     */
    @Override
    public ArrayList<Chat> getList(int limit) {
        this.limit = limit;
        return IMChatDAO.getInstance().getChats(this);
    }

    /**
     * getList(40, 20) passes offset 40 and limit 20 to the DAO and keeps both for later getList()
     * calls.
     */
    @Override
    public ArrayList<Chat> getList(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
        return IMChatDAO.getInstance().getChats(this);
    }

    /**
     * Only one order-by is kept; a later call replaces it.
     */
    @Override
    public ChatQueryBuilder orderBy(ChatOrderBy operator) {
        this.chatOrderBy = operator;
        return this;
    }

    @Override
    public ZKChatQueryImpl where(ChatCriteria criteria) {
        this.criteria = criteria;
        return this;
    }
}
