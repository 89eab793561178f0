package com.zalteria.sdk.android.internal.main.dao;

import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;

/**
 * A contact_group_identifiers row as a {@link ZKSubItemInContactGroup} plus its _id, which
 * {@link ContactGroupIdentifiersTable#updateEntries} uses to address the row.
 */
public class SubItemInContactGroupEx extends ZKSubItemInContactGroup {

    private final long rowId;

    public SubItemInContactGroupEx(long rowId, long groupId, long contactId, long contactNumberId,
                                   String number, String name, boolean isVoipCall) {
        super(groupId, contactId, contactNumberId, number, name, isVoipCall);
        this.rowId = rowId;
    }

    /**
     * @return _id of the row this entry was read from
     */
    public long getRowId() {
        return rowId;
    }
}
