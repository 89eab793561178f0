/*
 * Caches per-country call rates in destination_rates, where rows are matched by country ISO,
 * currency code and user id rather than by a table constraint. updateOrInsertDestinationRates is
 * the bulk path: inside one transaction it turns each CallRates into a CountryListItem, tries
 * updateCountryRatingRow, and calls insertCountryRatingRow when no row changed. getCallingRates
 * reads the rows for one currency back and parses the stored rate text into floats. All data
 * columns are VARCHAR, and validateStringValue turns null or empty text into "" before it is
 * written. Each call resolves UserDao's active user id first and stops when it is -1.
 */
package com.zalteria.sdk.android.internal.main.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.model.CountryListItem;
import com.zalteria.sdk.android.internal.main.ZKSDKDataManager;
import com.zalteria.sdk.android.model.CallRates;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence holder class that directly deals with the database related to
 * destination rates handling for all the destination countries. Data is
 * directly interacted through {@link ZKSDKDataManager}.<br>
 *
 */
public class DestinationRatesDAO {

	public final static String TABLE_DESTINATION_RATES = "destination_rates";

	private static final String FIELD_COUNTRY_CURRENCY_CODE = "currencyCode";
	/**
	 * The index constants follow the create order: _id 0, countryISO 1, currencyCode 2, rate_fixed
	 * 3, rate_mobile 4, minutes_fixed 5, minutes_mobile 6, user_id 7.
	 */
	private static final int FIELD_COUNTRY_CURRENCY_CODE_INDEX = 2;

	private static final String FIELD_COUNTRY_ISO_ID = "countryISO";
	private static final int FIELD_COUNTRY_ISO_ID_INDEX = 1;

	private static final String FIELD_DR_COUNTRY_RATE_TOFIXED = "rate_fixed";
	private static final int FIELD_DR_COUNTRY_RATE_TOFIXED_INDEX = 3;

	private static final String FIELD_DR_COUNTRY_RATE_TOMOBILE = "rate_mobile";
	private static final int FIELD_DR_COUNTRY_RATE_TOMOBILE_INDEX = 4;

	private static final String FIELD_DR_COUNTRY_MINUTES_TOFIXED = "minutes_fixed";

	private static final int FIELD_DR_COUNTRY_MINUTES_TOFIXED_INDEX = 5;

	private static final String FIELD_DR_COUNTRY_MINUTES_TOMOBILE = "minutes_mobile";

	private static final int FIELD_DR_COUNTRY_MINUTES_TOMOBILE_INDEX = 6;

	private static final String FIELD_TABLE_DR_PER_COUNTRY_ID = "_id";

	/**
	 * Declared VARCHAR in the create statement, so SQLite stores the long user id as text, which
	 * matches the String.valueOf(userId) arguments used in the where clauses.
	 */
	public static final String FIELD_USER_ID = "user_id";

	public static final int FIELD_USER_ID_INDEX = 7;

	private static final String SQL_CREATE_DESTINATION_RATES_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DESTINATION_RATES
			+ " ("
			+ FIELD_TABLE_DR_PER_COUNTRY_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ FIELD_COUNTRY_ISO_ID
			+ " VARCHAR, "
			+ FIELD_COUNTRY_CURRENCY_CODE
			+ " VARCHAR, "
			+ FIELD_DR_COUNTRY_RATE_TOFIXED
			+ " VARCHAR, "
			+ FIELD_DR_COUNTRY_RATE_TOMOBILE
			+ " VARCHAR, "
			+ FIELD_DR_COUNTRY_MINUTES_TOFIXED
			+ " VARCHAR, "
			+ FIELD_DR_COUNTRY_MINUTES_TOMOBILE
			+ " VARCHAR, "
			+ FIELD_USER_ID + " VARCHAR );";

	private static final String TAG = "DestinationRatesDAO";

	private static final boolean DBG = false;

	private static DestinationRatesDAO mInstance;

	private DestinationRatesDAO() {
		// Prevent instantiation
	}

	/**
	 * To add user Id
	 * 
	 * @param database
	 * @param userId
	 */
	public static void addUserId(SQLiteDatabase database, long userId) {

		try {
			// If the column already exists, SQLiteException skips the update, so only the first
			// run assigns existing rows to userId; the null where clause below covers every row.
			database.execSQL("ALTER TABLE " + TABLE_DESTINATION_RATES + " ADD "
					+ FIELD_USER_ID + " " + "INTEGER");

			ContentValues values = new ContentValues();
			values.put(FIELD_USER_ID, userId);

			database.update(TABLE_DESTINATION_RATES, values, null, null);
		} catch (SQLiteException e) {
			// Column already exists
		}
	}

	public static DestinationRatesDAO getInstance() {
		if (mInstance == null) {
			// The second check inside the lock stops two threads that both saw null from each
			// creating an instance.
			synchronized (DestinationRatesDAO.class) {
				if (mInstance == null) {
					mInstance = new DestinationRatesDAO();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Validate given string value if it is null or not. If null, then it will
	 * return as empty string.
	 * 
	 * @param dirtyValue
	 *            any value
	 * @return empty string if given value is null or empty.
	 */
	private String validateStringValue(String dirtyValue) {
		// TextUtils.isEmpty is true for both null and "", so both become ""; for example, "0.05"
		// is returned unchanged.
		if (TextUtils.isEmpty(dirtyValue)) {
			return "";
		}

		return dirtyValue;
	}

	/**
	 * To get calling rates for the given currency
	 * 
	 * @param currencyCode
	 * @return calling rates list
	 */
	public ArrayList<CallRates> getCallingRates(String currencyCode) {
		ArrayList<CallRates> callRatesList = new ArrayList<CallRates>();

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return callRatesList;
		}

		// A null currency returns an empty list, but "" still runs the query and matches rows
		// stored with an empty currency.
		if (null == currencyCode) {
			return callRatesList;
		}
		String[] selectionArgs = { currencyCode, String.valueOf(userId) };
		Cursor cursor = ZKSDKDataManager
				.getInstance()
				.query(TABLE_DESTINATION_RATES,
						null,
						FIELD_COUNTRY_CURRENCY_CODE
								+ "=? AND " + FIELD_USER_ID + " = ?",
						selectionArgs, null, null, null);

		if (null != cursor && cursor.getCount() > 0) {
			// moveToFirst plus isAfterLast walks every matching row once; only ISO and the two
			// rate columns are read, while the minutes columns are skipped.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String countryIso = cursor
						.getString(FIELD_COUNTRY_ISO_ID_INDEX);
				String fixedRate = cursor
						.getString(FIELD_DR_COUNTRY_RATE_TOFIXED_INDEX);
				String mobileRate = cursor
						.getString(FIELD_DR_COUNTRY_RATE_TOMOBILE_INDEX);

				CallRates callRates = new CallRates();
				callRates.setCountryCode(countryIso);
				// The stored text must parse as a float: "0.05" gives 0.05f, but text that does
				// not parse, such as "", raises NumberFormatException, which this method does not
				// catch.
				float landLineRate = Float.valueOf(fixedRate);
				callRates.setRateLandline(landLineRate);
				float phoneRate = Float.valueOf(mobileRate);
				callRates.setRateMobile(phoneRate);
				callRatesList.add(callRates);

				cursor.moveToNext();
			}
		}

		if (cursor != null) {
			cursor.close();
		}
		return callRatesList;
	}

	/**
	 * To insert a new country rating
	 * 
	 * @param countryListItem
	 */
	public void insertCountryRatingRow(CountryListItem countryListItem) {
		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return;
		}

		String countryISo = countryListItem.getCountryIso();
		String currencyType = countryListItem.getCurrencyCode();
		String landlineRate = countryListItem.getRateFixed();
		String mobileRate = countryListItem.getRateMobile();
		String landLineZalteriaRateMinutes = countryListItem.getMinutesFixed();
		String mobileZalteriaRateMinutes = countryListItem.getMinutesMobile();

		ContentValues contentValues = new ContentValues();
		contentValues.put(FIELD_COUNTRY_ISO_ID,
				validateStringValue(countryISo));
		contentValues.put(FIELD_COUNTRY_CURRENCY_CODE,
				validateStringValue(currencyType));
		contentValues.put(FIELD_DR_COUNTRY_RATE_TOFIXED,
				validateStringValue(landlineRate));
		contentValues.put(FIELD_DR_COUNTRY_RATE_TOMOBILE,
				validateStringValue(mobileRate));
		contentValues.put(FIELD_DR_COUNTRY_MINUTES_TOFIXED,
				validateStringValue(landLineZalteriaRateMinutes));
		contentValues.put(FIELD_DR_COUNTRY_MINUTES_TOMOBILE,
				validateStringValue(mobileZalteriaRateMinutes));
		// Unlike updateCountryRatingRow, the insert also writes user_id, which the update uses
		// only as a match condition.
		contentValues.put(FIELD_USER_ID, userId);

		// A constraint failure drops just this row; the caller still counts it as an insert.
		try {
			ZKSDKDataManager.getInstance().insert(TABLE_DESTINATION_RATES,
					null, contentValues);
		} catch (SQLiteConstraintException e) {
			// Ignored, row is not inserted
		}
	}

	/**
	 * To update existing country rating
	 * 
	 * @param countryListItem
	 * @return
	 */
	public int updateCountryRatingRow(CountryListItem countryListItem) {

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return -1;
		}

		String countryISo = countryListItem.getCountryIso();
		String currencyType = countryListItem.getCurrencyCode();
		String landlineRate = countryListItem.getRateFixed();
		String mobileRate = countryListItem.getRateMobile();
		String landLineZalteriaRateMinutes = countryListItem.getMinutesFixed();
		String mobileZalteriaRateMinutes = countryListItem.getMinutesMobile();

		ContentValues contentValues = new ContentValues();
		contentValues.put(FIELD_COUNTRY_ISO_ID,
				validateStringValue(countryISo));
		contentValues.put(FIELD_COUNTRY_CURRENCY_CODE,
				validateStringValue(currencyType));
		contentValues.put(FIELD_DR_COUNTRY_RATE_TOFIXED,
				validateStringValue(landlineRate));
		contentValues.put(FIELD_DR_COUNTRY_RATE_TOMOBILE,
				validateStringValue(mobileRate));
		contentValues.put(FIELD_DR_COUNTRY_MINUTES_TOFIXED,
				validateStringValue(landLineZalteriaRateMinutes));
		contentValues.put(FIELD_DR_COUNTRY_MINUTES_TOMOBILE,
				validateStringValue(mobileZalteriaRateMinutes));

		// Match values go through the same normalization as the stored ones, so an item with a
		// null ISO matches a row stored with "".
		String whereClause = FIELD_COUNTRY_ISO_ID + "=? AND "
				+ FIELD_COUNTRY_CURRENCY_CODE + "=? AND " + FIELD_USER_ID
				+ " = ?";
		String[] whereArgs = {
				validateStringValue(countryISo),
				validateStringValue(currencyType), String.valueOf(userId) };
		// Returns the number of rows changed; 0 means no matching row, which is what leads the
		// bulk method to insert.
		return ZKSDKDataManager.getInstance().update(
				TABLE_DESTINATION_RATES, contentValues, whereClause, whereArgs);
	}

	public int updateOrInsertDestinationRates(String currencyCode,
			List<CallRates> destinationRatesList) {
		// An empty currency or a null or empty list returns 0 without opening a transaction.
		if (TextUtils.isEmpty(currencyCode)
				|| !(destinationRatesList != null && destinationRatesList
						.size() != 0)) {
			return 0;
		}

		Long userId = UserDao.getInstance().getActiveUserId();
		if (userId == -1L) {
			return 0;
		}

		SQLiteDatabase database = ZKSDKDataManager.getInstance().getDatabase();
		boolean hasError = false;
		int updatedCount = 0;
		int insertedCount = 0;

		// setTransactionSuccessful is reached only when the whole loop finishes; on any exception,
		// endTransaction ends the transaction without it and the method returns 0.
		database.beginTransaction();
		try {
			for (CallRates callRates : destinationRatesList) {
				CountryListItem item = new CountryListItem(currencyCode,
						callRates);
				int count = updateCountryRatingRow(item);
				// Example: with three rates of which two already have rows, the method updates 2,
				// inserts 1 and returns 3. insertedCount counts attempts, since
				// insertCountryRatingRow reports no result.
				if (count <= 0) {
					insertCountryRatingRow(item);
					insertedCount++;
				} else {
					updatedCount++;
				}
			}
			database.setTransactionSuccessful();
		} catch (Exception exception) {
			hasError = true;
		} finally {
			database.endTransaction();
		}

		if (hasError) {
			return 0;
		}

		return (updatedCount + insertedCount);
	}
	
	/**
	 * create DestinationRatesTable.
	 * @return
	 */
	public static String createDestinationRatesTable()
	{
		// Uses IF NOT EXISTS, so the statement can run repeatedly; its column order is what the
		// index constants rely on.
		return SQL_CREATE_DESTINATION_RATES_TABLE;
	}

}
