/*
 * Answers IAIMManager chat and message queries by forwarding them to the chat and message DAOs. It
 * also builds a combined chat list from the public IM manager's chats and the inner API's inactive
 * chats. A static count of those inactive chats decides whether the combined list needs the second
 * query at all. queryAllChatsEx refreshes that count from the rows it sees, and
 * updateLegacyChatsCount sets it directly.
 */
package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.database.MergeCursor;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.innerapi.IAIMManager;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.IMMessageDAO;

public class IAIMManagerImpl implements IAIMManager {
    private static final String TAG = IAIMManagerImpl.class.getSimpleName();

    /**
     * -1 means the count is not yet known. It is volatile so that a value written on one thread is
     * seen by readers on others.
     */
    private static volatile int mLegacyChatsCount = -1;

    private static IAIMManagerImpl mInstance;

    private static final boolean DBG = false;

    private IAIMManagerImpl() {}

    public static IAIMManagerImpl getInstance() {
        if (mInstance == null) {
            mInstance = new IAIMManagerImpl();
        }
        return mInstance;
    }

    @Override
    public int getLegacyChatsCount() {
        // Callers never see the unknown marker; -1 is reported as 0.
        int ret = mLegacyChatsCount;
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }

    @Override
    public Cursor queryAllChatsEx() {
        int legacyChatsCount = mLegacyChatsCount;
        // Only an exact 0 skips the merge, so the unknown -1 still queries both sources. For
        // example, a first call with -1 whose inactive cursor has 0 rows stores 0, and later calls
        // then return the single cursor.
        if (legacyChatsCount == 0) {
            return ZalteriaSDK.getIMManager().queryChats();
        }

        Cursor oldDB = ZalteriaSDK.getIMManager().queryChats();
        Cursor newDB = InnerAPI.getIMManager().queryInActiveChats();
        int newChatCount = newDB != null ? newDB.getCount() : 0;
        if (legacyChatsCount != newChatCount) {
            mLegacyChatsCount = newChatCount;
        }

        // The merged cursor yields the rows of oldDB first, then those of newDB.
        Cursor[] cursors = new Cursor[]{oldDB, newDB};
        return new MergeCursor(cursors);
    }

    @Override
    public Cursor queryChats(int count) {
        return IMChatDAO.getInstance().getLimitedChats(count);
    }

    @Override
    public Cursor queryInActiveChats() {
        return IMChatDAO.getInstance().getAllChats(false);
    }

    @Override
    public ZKMessage queryMessageById(long msgId) {
        return IMMessageDAO.getInstance().getMessageByPkId(msgId);
    }

    @Override
    public Cursor queryMessagesByAttachmentType(int chatId, ZKMessage.AttachmentType type) {
        // Wrapping the single type in an array lets both overloads share one DAO query.
        return queryMessagesByAttachmentTypes(chatId, new ZKMessage.AttachmentType[]{type});
    }

    @Override
    public Cursor queryMessagesByAttachmentTypes(int chatId, ZKMessage.AttachmentType[] types) {
        return IMMessageDAO.getInstance().getMessageByChatIdAndAttatchmentType(chatId, types);
    }

    public void updateLegacyChatsCount(int count) {
        mLegacyChatsCount = count;
    }
}
