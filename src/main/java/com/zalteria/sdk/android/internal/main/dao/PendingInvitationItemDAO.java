/*
 * Stores pending invitations as rows that each hold a string of normalized numbers and a count,
 * and sends every statement through ZKSDKDataManager from one lazily created instance.
 * insertNumbers adds a row with count 1, and getInvitationsList reads every row back into
 * PendingInvitationItem objects. updateCount reads a row's count through getCountForId and either
 * writes it back one higher or, past the limit, deletes the row with removeContacts.
 * createPendingInvitationTable supplies the schema that the column indexes assume.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class PendingInvitationItemDAO {
    private static PendingInvitationItemDAO mInstance;
    private static final String PENDING_INVITATION_TABLE = "pending_invitation";

    /**
     * Positions 0 to 2 follow the column order in createPendingInvitationTable. getInvitationsList
     * needs that order because it reads by index from a query with no projection.
     */
    private static final String PENDING_INVITATION_ID = "_id";
    private static final int PENDING_INVITATION_ID_INDEX = 0;
    private static final String PENDING_INVITATION_NUMBERS = "normalized_numbers";
    private static final int PENDING_INVITATION_NUMBERS_INDEX = 1;
    private static final String PENDING_INVITATION_COUNT = "count";
    private static final int PENDING_INVITATION_COUNT_INDEX = 2;
    public static final String FIELD_USER_ID = "user_id";

    public static String createPendingInvitationTable() {
        StringBuilder pendingInvitationTable = new StringBuilder();
        pendingInvitationTable.append("CREATE TABLE IF NOT EXISTS ");
        pendingInvitationTable.append(PENDING_INVITATION_TABLE);
        pendingInvitationTable.append(" (");
        pendingInvitationTable.append(PENDING_INVITATION_ID);
        pendingInvitationTable.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        pendingInvitationTable.append(PENDING_INVITATION_NUMBERS);
        pendingInvitationTable.append(" VARCHAR, ");
        pendingInvitationTable.append(PENDING_INVITATION_COUNT);
        pendingInvitationTable.append(" INTEGER, ");
        pendingInvitationTable.append(FIELD_USER_ID);
        pendingInvitationTable.append(" INTEGER ");
        pendingInvitationTable.append(")");
        return pendingInvitationTable.toString();
    }

    private PendingInvitationItemDAO() {
    }

    public static PendingInvitationItemDAO getInstance() {
        // The second null check inside the lock stops a thread that waited on the lock from
        // replacing an instance another thread has just created.
        if (mInstance == null) {
            synchronized (PendingInvitationItemDAO.class) {
                if (mInstance == null) {
                    mInstance = new PendingInvitationItemDAO();
                }
            }
        }

        return mInstance;
    }

    /**
     * get the pending count
     */
    public int getCountForId(long id) {
        // Only the count column is projected, which is why the value below is read at index 0
        // rather than at PENDING_INVITATION_COUNT_INDEX.
        String[] projection = {PENDING_INVITATION_COUNT};
        String whereClause = PENDING_INVITATION_ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        Cursor cur = ZKSDKDataManager.getInstance().query(PENDING_INVITATION_TABLE, projection,
                whereClause, selectionArgs, null, null, null);

        if (null == cur) {
            return -1;
        }

        // -1 covers both a null cursor and an id with no row, so callers cannot tell the two
        // apart.
        int returnValue = -1;
        if (cur.getCount() > 0) {

            cur.moveToFirst();
            // _id is the primary key, so at most one row matches.
            returnValue = cur.getInt(0);
        }

        cur.close();

        return returnValue;
    }

    /**
     * Returns the pending invitation items
     */
    public ArrayList<PendingInvitationItem> getInvitationsList() {

        // Built outside the try so it can still be returned after a SQLException is caught.
        ArrayList<PendingInvitationItem> invites = new ArrayList<PendingInvitationItem>();

        try {

            // A null projection returns all four columns in table order, matching the index
            // constants; user_id at position 3 is not read.
            Cursor cur = ZKSDKDataManager.getInstance().query(PENDING_INVITATION_TABLE, null,
                    null, null, null, null, null);

            int count = cur.getCount();

            if (count > 0) {
                for (int index = 0; index < count; index++) {

                    cur.moveToPosition(index);

                    PendingInvitationItem item = new PendingInvitationItem();
                    item.id = cur.getInt(PENDING_INVITATION_ID_INDEX);
                    item.contacts = cur.getString(PENDING_INVITATION_NUMBERS_INDEX);
                    item.count = cur.getInt(PENDING_INVITATION_COUNT_INDEX);

                    invites.add(item);
                }
            }

            cur.close();

        } catch (SQLException e) {
            // database not accessible, return what was read so far
        }

        return invites;
    }

    /**
     * Inserts the contact list to pending invitation table
     */
    public long insertNumbers(String numbers) {
        ContentValues values = new ContentValues();
        values.put(PENDING_INVITATION_NUMBERS, numbers);
        // New rows start at count 1, and user_id is not set here.
        values.put(PENDING_INVITATION_COUNT, 1);
        // Returns the new row's _id as given by the data manager; getCountForId, updateCount and
        // removeContacts take this value as their id.
        return ZKSDKDataManager.getInstance().insert(PENDING_INVITATION_TABLE, null, values);
    }

    /**
     * remove the contact list from pending invitation table
     */
    public int removeContacts(long id) {
        String whereClause = PENDING_INVITATION_ID + " = ?";
        String[] whereArgs = {"" + id};

        return ZKSDKDataManager.getInstance().delete(PENDING_INVITATION_TABLE, whereClause,
                whereArgs);
    }

    /**
     * update the count for the pending invitation
     */
    public void updateCount(final long id) {

        // For a row inserted with count 1, five calls raise it to 2, 3, 4, 5 and 6, and the sixth
        // call reads 6 and deletes the row.
        int count = getCountForId(id);

        // A count of 5 or less is incremented and written back and the row stays. Above 5 the row
        // is deleted. An unknown id yields -1, which takes the update branch and matches no row.
        if (count <= 5) {
            ContentValues values = new ContentValues();
            values.put(PENDING_INVITATION_COUNT, count + 1);
            String whereClause = PENDING_INVITATION_ID + " = ?";
            String[] whereArgs = {String.valueOf(id)};
            ZKSDKDataManager.getInstance().update(PENDING_INVITATION_TABLE, values, whereClause,
                    whereArgs);
        } else {
            removeContacts(id);
        }
    }

}
