/*
 * Keeps a queue of contact image transfers in contact_image_queue, each row holding a phone
 * number, image URL, timestamp, transfer type (TYPE_* and the two other type constants) and state
 * (STATE_*), tagged with the active user id. insertOrUpdate writes a row with replace-on-conflict,
 * isAlreadyExists asks whether an older request that has not failed is queued,
 * updateQueueItemState moves a row to a new state, and getAllFailedItems collects failed rows of
 * one type. Calls use the SQLiteDatabase from ZKSDKDataManager.getDatabase() directly. Each method
 * first resolves UserDao's active user id and returns -1, false or null, or does nothing, when it
 * is -1.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;

import java.util.ArrayList;

public class ContactImageQueueDAO {

	private static final String TAG = "ContactImageQueueDAO";
	private static final boolean DBG = false;

	/**
	 * Stored in current_state; STATE_INIT (1) is also the column default in the create statement.
	 */
	public static final int STATE_INIT = 1;
	public static final int STATE_STARTED = 2;
	public static final int STATE_FAILED = 3;

	/**
	 * Stored in the type column and matched together with phone number and user id by the delete
	 * and update methods.
	 */
	public static final int TYPE_UPLOAD = 1;
	public static final int TYPE_DOWNLOAD = 2;
	public static final int PROFILE_DOWNLOAD = 3;
	public static final int GROUP_CHAT_AVATAR_UPLOAD = 4;

	public static final String FIELD_USER_ID = "user_id";
	public static final int FIELD_USER_ID_INDEX = 2;

	private static final String COLUMN_PHONE_NUMBER = "phone_number";
	private static final String COLUMN_IMAGE_URL = "image_url";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_CURRENT_STATE = "current_state";
	private static final String TABLE_CONTACT_IMAGE_QUEUE = "contact_image_queue";

	/**
	 * phone_number alone is the primary key, so one number can hold only one row: writing it for
	 * another type or user replaces the earlier row.
	 */
	private static final String CREATE_IMAGE_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_CONTACT_IMAGE_QUEUE
			+ " ("
			+ COLUMN_PHONE_NUMBER
			+ " VARCHAR PRIMARY KEY, "
			+ COLUMN_IMAGE_URL
			+ " VARCHAR,"
			+ COLUMN_TIMESTAMP
			+ " INTEGER,"
			+ COLUMN_TYPE
			+ " INTEGER,"
			+ COLUMN_CURRENT_STATE
			+ " INTEGER DEFAULT 1," + FIELD_USER_ID + " INTEGER);";

	/**
	 * Positions follow the create statement; getAllFailedItems instead uses positions 0 to 2 of
	 * its own three-column projection.
	 */
	private static final int COLUMN_PHONE_NUMBER_INDEX = 0;
	private static final int COLUMN_IMAGE_URL_INDEX = 1;
	private static final int COLUMN_TIMESTAMP_INDEX = 2;
	private static final int COLUMN_TYPE_INDEX = 3;
	private static final int COLUMN_CURRENT_STATE_INDEX = 4;

	private static ContactImageQueueDAO mInstance;

	private ContactImageQueueDAO() {
		// Empty declaration
	}

	/**
	 * To add user Id
	 * 
	 * @param database
	 * @param userId
	 */
	public static void addUserId(SQLiteDatabase database, long userId) {
		try {
			database.execSQL("ALTER TABLE " + TABLE_CONTACT_IMAGE_QUEUE
					+ " ADD " + FIELD_USER_ID + " " + "INTEGER");

			ContentValues values = new ContentValues();
			values.put(FIELD_USER_ID, userId);

			database.update(TABLE_CONTACT_IMAGE_QUEUE, values, null, null);
		} catch (SQLiteException e) {
			// Column already exists
		}
	}

	public static ContactImageQueueDAO getInstance() {
		if (mInstance == null) {
			// Created lazily on the first call and reused afterwards.
			mInstance = new ContactImageQueueDAO();
		}
		return mInstance;
	}

	public int deleteAllItemInQueue() {
		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}
		String[] selectionArgs = { String.valueOf(userId) };
		// Removes every queued item of the active user and returns the number of rows deleted.
		return ZKSDKDataManager.getInstance().getDatabase()
				.delete(TABLE_CONTACT_IMAGE_QUEUE, FIELD_USER_ID + " = ?", selectionArgs);
	}

	public int deleteFromImageQueue(String contactPhoneNumber, int type) {
		// An empty or null number returns -1 before any lookup.
		if (TextUtils.isEmpty(contactPhoneNumber)) {
			return -1;
		}

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}

		// Only the row matching number, type and user is removed, so a row for the same number
		// with another type stays.
		return ZKSDKDataManager
				.getInstance()
				.getDatabase()
				.delete(TABLE_CONTACT_IMAGE_QUEUE,
						COLUMN_PHONE_NUMBER + " = ? AND " + COLUMN_TYPE
								+ " = ? AND " + FIELD_USER_ID + " = ?",
						new String[] { contactPhoneNumber,
								String.valueOf(type), String.valueOf(userId) });
	}

	public ArrayList<ContactImageQueue> getAllFailedItems(int type) {

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			// Returns null, not an empty list, both here and when no failed row matches, so
			// callers must check for null.
			return null;
		}

		Cursor cursor = null;
		ArrayList<ContactImageQueue> imageList = null;
		try {
			String[] selectionArgs = { String.valueOf(STATE_FAILED),
					String.valueOf(type), String.valueOf(userId) };

			String[] columns = { COLUMN_PHONE_NUMBER, COLUMN_IMAGE_URL,
					COLUMN_TIMESTAMP };

			cursor = ZKSDKDataManager
					.getInstance()
					.getDatabase()
					.query(TABLE_CONTACT_IMAGE_QUEUE,
							columns,
							COLUMN_CURRENT_STATE + " = ? AND " + COLUMN_TYPE
									+ " = ? AND " + FIELD_USER_ID + " = ?",
							selectionArgs, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				imageList = new ArrayList<ContactImageQueue>();
				// A new cursor sits before the first row, so moveToNext visits every row, starting
				// with the first.
				while (cursor.moveToNext()) {
					ContactImageQueue queue = new ContactImageQueue();
					queue.phoneNumber = cursor.getString(0);
					queue.imageUrl = cursor.getString(1);
					queue.timestamp = cursor.getLong(2);
					imageList.add(queue);
				}
			}

		} catch (Exception e) {
			// Ignored, returns what was read so far
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return imageList;

	}

	public long insertOrUpdate(String contactPhoneNumber, String imageUrl,
			long timestamp, int type, int currentState) {
		if (TextUtils.isEmpty(contactPhoneNumber)
				|| TextUtils.isEmpty(imageUrl)) {
			return -1;
		}

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_PHONE_NUMBER, contactPhoneNumber);
		contentValues.put(COLUMN_IMAGE_URL, imageUrl);
		contentValues.put(COLUMN_TIMESTAMP, timestamp);
		contentValues.put(COLUMN_TYPE, type);
		contentValues.put(COLUMN_CURRENT_STATE, currentState);
		contentValues.put(FIELD_USER_ID, userId);

		// CONFLICT_REPLACE deletes any existing row with this phone number and inserts the new
		// one; insertWithOnConflict returns the new row id, or -1 on error.
		return ZKSDKDataManager
				.getInstance()
				.getDatabase()
				.insertWithOnConflict(TABLE_CONTACT_IMAGE_QUEUE, null,
						contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * To check if Image (of same type and contactNumber) already exists in the
	 * queue (with a timestamp earlier than given timestamp) and is not failed
	 * 
	 * @param contactPhoneNumber
	 * @param timestamp
	 * @param type
	 * @return
	 */
	public boolean isAlreadyExists(String contactPhoneNumber, long timestamp,
			int type) {

		if (TextUtils.isEmpty(contactPhoneNumber)) {
			return false;
		}

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return false;
		}

		Cursor cursor = null;
		boolean result = false;
		try {
			// Example: a queued row for the number with timestamp 100 and state STATE_STARTED
			// gives true for timestamp 200 (100 < 200) and false for 50; a row in STATE_FAILED
			// never counts. Query errors are not caught here; the finally block only closes the
			// cursor.
			String[] selectionArgs = { contactPhoneNumber, String
					.valueOf(timestamp), String.valueOf(type),
					String.valueOf(STATE_FAILED), String.valueOf(userId) };
			String[] columns = { COLUMN_CURRENT_STATE };

			cursor = ZKSDKDataManager
					.getInstance()
					.getDatabase()
					.query(TABLE_CONTACT_IMAGE_QUEUE,
							columns,
							COLUMN_PHONE_NUMBER + " = ? AND "
									+ COLUMN_TIMESTAMP + " < ? AND "
									+ COLUMN_TYPE + " = ? AND "
									+ COLUMN_CURRENT_STATE + " != ? AND "
									+ FIELD_USER_ID + " = ?",
							selectionArgs, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				result = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;

	}

	/**
	 * To update the state of the Image request
	 * 
	 * @param contactPhoneNumber
	 * @param type
	 * @param currentState
	 */
	public void updateQueueItemState(String contactPhoneNumber, int type,
			int currentState) {

		if (TextUtils.isEmpty(contactPhoneNumber)) {
			return;
		}

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_CURRENT_STATE, currentState);
		// The number of updated rows is discarded; if no row matches number, type and user,
		// nothing changes.
		ZKSDKDataManager
				.getInstance()
				.getDatabase()
				.update(TABLE_CONTACT_IMAGE_QUEUE,
						contentValues,
						COLUMN_PHONE_NUMBER + " = ? AND " + COLUMN_TYPE
								+ " = ? AND " + FIELD_USER_ID + " = ?",
						new String[] { contactPhoneNumber, String.valueOf(type),
								String.valueOf(userId) });
	}

	/**
	 * Unlike the other table classes, this is an instance method, so it is reached through
	 * getInstance().
	 */
	public String getCreateImageQueueTable() {
		return CREATE_IMAGE_QUEUE_TABLE;
	}

	/**
	 * A non-static inner class, so each instance is created through a ContactImageQueueDAO
	 * instance, as getAllFailedItems does.
	 */
	public class ContactImageQueue {
		public String phoneNumber;
		public String imageUrl;
		public long timestamp;
	}
}
