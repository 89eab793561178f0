/*
 * Stores named contact groups in the contact_group table, with every read, insert, update and
 * delete limited to rows whose user_id equals UserDao's active user id, which is looked up again
 * on each call. When that id is -1 the method skips the database and returns null, an empty list
 * or -1. Reads go through ZKSDKDataManager and map columns 0 (_id) and 1 (group_name) into
 * ZKContactGroup objects, so those positions depend on the column order in
 * createContactGroupTable. addUserId is a static schema step that works on a database passed in,
 * separate from the singleton that getInstance returns.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalteria.sdk.android.internal.innerapi.ZKContactGroup;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

/**
 * Persistency holder class that directly interacts with the database (albeit
 * it goes through {@link ZKSDKDataManager}) for {@link ZKContactGroup}
 * specific operations.<br>
 *
 */
public class ContactGroupTable {

	private static final String TAG = "ContactGroupTable";
	private static final boolean DBG = false;
	/**
	 * Contact group table
	 */
	private static final String CONTACT_GROUP_TABLE = "contact_group";

	/**
	 * Autoincrement primary key; its value is the group id that insertNewGroup returns and that
	 * the id-based lookups, updates and deletes match against.
	 */
	private static final String CONTACT_GROUP_ID = "_id";

	private static final String CONTACT_GROUP_NAME = "group_name";

	public static final String FIELD_USER_ID = "user_id";

	/**
	 * Position 2 matches the third column in createContactGroupTable (_id, group_name, user_id); a
	 * column added by ALTER TABLE is also appended last.
	 */
	public static final int FIELD_USER_ID_INDEX = 2;

	private static final int CONTACT_GROUP_ID_INDEX = 0;

	private static final int CONTACT_GROUP_NAME_INDEX = 1;

	private static ContactGroupTable mInstance;

	private ContactGroupTable() {
		// Empty declaration
	}

	/**
	 * To add user Id
	 *
	 * @param database
	 * @param userId
	 */
	public static void addUserId(SQLiteDatabase database, long userId) {
		// To add the user Id column to the existing table
		try {
			// If user_id already exists, SQLite rejects the ALTER and throws SQLiteException, so
			// the update below is skipped and existing rows keep their owner; only the first
			// successful run stamps them.
			database.execSQL(
					"ALTER TABLE " + CONTACT_GROUP_TABLE + " ADD "
							+ FIELD_USER_ID + " " + "INTEGER");

			ContentValues values = new ContentValues();
			values.put(FIELD_USER_ID, userId);

			// A null where clause updates every row, so all groups that existed before the column
			// was added are assigned to the given userId.
			database.update(CONTACT_GROUP_TABLE, values, null, null);
		} catch (SQLiteException e) {
			// Column already exists
		}
	}

	public static ContactGroupTable getInstance() {

		// The first check avoids taking the lock once the instance exists; the second, inside the
		// lock, stops two threads that both saw null from each constructing one.
		if (mInstance == null) {
			synchronized (ContactGroupTable.class) {
				if (mInstance == null) {
					mInstance = new ContactGroupTable();
				}
			}
		}

		return mInstance;
	}

	/**
	 * To get details of a contact group
	 * 
	 * @param groupId
	 * @return
	 */
	public ZKContactGroup getContactGroupDetailForId(int groupId) {
		ZKContactGroup contactGroup = null;

		Long userId = UserDao.getInstance().getActiveUserId();
		// -1 means there is no active user, so nothing is queried.
		if (userId == -1L) {
			return null;
		}
		try {
			String[] selectionArgs = { groupId + "", String.valueOf(userId) };
			Cursor contactGroupCursor = ZKSDKDataManager
					.getInstance()
					.query(CONTACT_GROUP_TABLE,
							null,
							CONTACT_GROUP_ID + " =? AND "
									+ FIELD_USER_ID + " = ?",
							selectionArgs, null, null, null);
			// Only the first row is read; because _id is the primary key, at most one row can
			// match the id.
			if (contactGroupCursor.getCount() > 0) {
				contactGroupCursor.moveToPosition(0);
				contactGroup = new ZKContactGroup();
				contactGroup.setGroupId(contactGroupCursor
						.getInt(CONTACT_GROUP_ID_INDEX));
				contactGroup.setGroupName(contactGroupCursor
						.getString(CONTACT_GROUP_NAME_INDEX));
			}
			contactGroupCursor.close();
		} catch (SQLException e) {
			// Ignored, returns what was read so far
		}
		return contactGroup;
	}

	/**
	 * To get contact group list
	 * 
	 * @return contactGroupList
	 */
	public ArrayList<ZKContactGroup> getContactGroupList() {
		ArrayList<ZKContactGroup> contactGroupList = new ArrayList<ZKContactGroup>();

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return contactGroupList;
		}

		try {
			String[] selectionArgs = { String.valueOf(userId) };
			Cursor contactGroupCursor = ZKSDKDataManager
					.getInstance()
					.query(CONTACT_GROUP_TABLE, null, FIELD_USER_ID + " = ?",
							selectionArgs, null, null, null);
			// Rows are visited by absolute position, from 0 to count - 1, so every matching row
			// becomes one list entry in cursor order.
			int len = contactGroupCursor.getCount();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					contactGroupCursor.moveToPosition(i);
					ZKContactGroup contactGroup = new ZKContactGroup();
					contactGroup.setGroupId(contactGroupCursor
							.getInt(CONTACT_GROUP_ID_INDEX));
					contactGroup.setGroupName(contactGroupCursor
							.getString(CONTACT_GROUP_NAME_INDEX));
					contactGroupList.add(contactGroup);
				}
			}
			contactGroupCursor.close();
		} catch (SQLException e) {
			// Ignored, returns what was read so far
		}
		return contactGroupList;
	}

	/**
	 * To get contact group for a single contact
	 * 
	 * @param contactId
	 * @return contactGroupList
	 */
	public ArrayList<ZKContactGroup> getGroupsForContactId(int contactId) {

		ArrayList<ZKContactGroup> contactGroupList = new ArrayList<ZKContactGroup>();

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return contactGroupList;
		}
		try {
			// The link table holds group_id and contact_id pairs; DISTINCT drops repeats if a
			// contact is linked to the same group more than once. cgt.* keeps contact_group's
			// column order, so indexes 0 and 1 still apply. Both values are numbers written into
			// the SQL text, so rawQuery gets no selection arguments.
			String query = "SELECT dISTINCT cgt.* from contact_group_identifiers cg join "
					+ "contact_group cgt on cg.group_id = cgt."
					+ CONTACT_GROUP_ID + " where cg.contact_id" + " = " + contactId
					+ " and cgt." + FIELD_USER_ID + " = " + userId;

			Cursor contactGroupCursor = ZKSDKDataManager.getInstance()
					.rawQuery(query, null);
			int len = contactGroupCursor.getCount();
			if (len > 0) {
				for (int i = 0; i < len; i++) {
					contactGroupCursor.moveToPosition(i);
					ZKContactGroup contactGroup = new ZKContactGroup();
					contactGroup.setGroupId(contactGroupCursor
							.getInt(CONTACT_GROUP_ID_INDEX));
					contactGroup.setGroupName(contactGroupCursor
							.getString(CONTACT_GROUP_NAME_INDEX));

					contactGroupList.add(contactGroup);
				}
			}
			contactGroupCursor.close();
		} catch (SQLException e) {
			// Ignored, returns what was read so far
		}

		return contactGroupList;
	}

	/**
	 * To insert a new group
	 * 
	 * @param groupName
	 * @return id of newly inserted group
	 */
	public long insertNewGroup(String groupName) {

		Long userId = UserDao.getInstance().getActiveUserId();
		// Returns -1 without inserting when there is no active user; otherwise the result comes
		// from ZKSDKDataManager.insert.
		if (userId == -1L) {
			return -1;
		}

		ContentValues values = new ContentValues();
		values.put(CONTACT_GROUP_NAME, groupName);
		values.put(FIELD_USER_ID, userId);
		return ZKSDKDataManager.getInstance().insert(CONTACT_GROUP_TABLE, null,
				values);
	}

	/**
	 * To delete all contact group
	 * 
	 * @return
	 */
	public int removeAllContactGroups() {
		Long userId = UserDao.getInstance().getActiveUserId();
		// -1 separates "no active user" from a result of 0 rows deleted.
		if (userId == -1L) {
			return -1;
		}
		String[] selectionArgs = { String.valueOf(userId) };
		return ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_TABLE,
				FIELD_USER_ID + " = ?", selectionArgs);
	}

	/**
	 * To delete single group
	 * 
	 * @param groupId
	 * @return
	 */
	public int removeContactGroup(long groupId) {
		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}
		// Both conditions must hold, so a group id owned by another user is left alone and the
		// result is 0.
		String[] selectionArgs = { groupId + "", String.valueOf(userId) };
		return ZKSDKDataManager.getInstance().delete(CONTACT_GROUP_TABLE,
				CONTACT_GROUP_ID + " = ? AND " + FIELD_USER_ID + " = ?",
				selectionArgs);
	}

	/**
	 * To update group name
	 * 
	 * @param groupId
	 * @param newGroupName
	 * @return
	 */
	public int updateGroupName(long groupId, String newGroupName) {
		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}

		ContentValues values = new ContentValues();
		values.put(CONTACT_GROUP_NAME, newGroupName);
		// Only group_name is changed; the returned count is 0 when no row has this id for the
		// active user.
		return ZKSDKDataManager.getInstance().update(
				CONTACT_GROUP_TABLE,
				values,
				CONTACT_GROUP_ID + " =? AND " + FIELD_USER_ID
						+ " = ?",
				new String[] { String.valueOf(groupId),
						String.valueOf(userId) });
	}

	/**
	 * create Contact groups table statement.
	 * 
	 * @return
	 */
	public static String createContactGroupTable() {
		// IF NOT EXISTS lets this statement run repeatedly; the column order here is what the
		// index constants above rely on.
		return "CREATE TABLE IF NOT EXISTS " + CONTACT_GROUP_TABLE + " ("
				+ CONTACT_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CONTACT_GROUP_NAME + " VARCHAR," + FIELD_USER_ID
				+ " INTEGER);";
	}
}
