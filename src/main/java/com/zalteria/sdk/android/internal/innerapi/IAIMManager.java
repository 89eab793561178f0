package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKMessage;

/**
 * IM read queries. Every Cursor returned here belongs to the caller and must be closed; the count
 * parameters limit how many rows are returned.
 */
public interface IAIMManager {

    /**
     * get legacy chats count from database
     *
     * @return
     */
    public int getLegacyChatsCount();

    /**
     * Bypass any Transaction Log Screening and return ALL chats from database
     *
     * @return all chats
     */
    public Cursor queryAllChatsEx();

    /**
     * Return the inactive chats from database
     *
     * @return all in active chats
     */
    public Cursor queryInActiveChats();

    /**
     *  To Query a sub set of chats
     * @param count
     * @return
     */
    public Cursor queryChats(int count);

    /**
     * Bypass any Transaction Log Screening and return a Single message
     *
     * @param id specified message id
     * @return message abstract data
     */
    public ZKMessage queryMessageById(long id);

    /**
     * Query Messages by Attachment Type
     *
     * @param count      specified count
     * @param attachType specified Attachment Type
     * @return Cursor
     */
    public Cursor queryMessagesByAttachmentType(int count, ZKMessage.AttachmentType attachType);


    /**
     * Query Messages set those attachType belongs to array
     *
     * @param count       specified count
     * @param attachTypes set of Attachment types
     * @return Cursor
     */
    public Cursor queryMessagesByAttachmentTypes(int count, ZKMessage.AttachmentType[] attachTypes);
}
