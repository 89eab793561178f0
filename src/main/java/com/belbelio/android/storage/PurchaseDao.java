/*
 * Stores in-app purchase records in the inapp_purchase_details table of the per-customer database
 * from DatabaseManager. A purchase starts as a row with a product and screen type but no token,
 * which getPendingPurchase finds. updatePurchase then fills in token, data and signature by row
 * id, and updateVerificationStatus later changes the consumed and verified flags by token. Readers
 * map rows to PurchaseRecord through readPurchase, or to PurchaseReceipt by column name, and each
 * reader closes its cursor on its normal path.
 */
package com.belbelio.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.belbelio.android.util.billing.PurchaseReceipt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Access functions for inapp purchase data in database
 */
public class PurchaseDao {

    public static final String TABLE_NAME = "inapp_purchase_details";

    // Colum names
    private static final String COLUMN_ID = "_id";
    /**
     * NULL for pending purchases until updatePurchase sets it.
     */
    private static final String COLUMN_PURCHASE_TOKEN = "purchaseToken";
    private static final String COLUMN_PURCHASE_DATA = "purchaseData";
    private static final String COLUMN_TRANSACTION_SIGNATURE = "transactionSignature";
    /**
     * consumed and verified hold 0 or 1.
     */
    private static final String COLUMN_CONSUMED = "consumed";
    private static final String COLUMN_VERIFIED = "verified";
    private static final String COLUMN_PRODUCT_ID = "product_id";
    private static final String COLUMN_PROFILE_NAME = "profile_name";
    private static final String COLUMN_COUNTRY_CODE = "country_code";
    private static final String COLUMN_CITY_ID = "city_id";
    private static final String COLUMN_DURATION_ID = "duration_id";
    private static final String COLUMN_PROFILE_NUMBER = "profile_number";
    private static final String COLUMN_ORDER_ID = "order_id";
    private static final String COLUMN_PURCHASE_TIME = "purchase_time";
    private static final String COLUMN_PURCHASE_STATE = "purchase_state";
    /**
     * Holds a PurchaseType ordinal.
     */
    private static final String COLUMN_PURCHASE_SCREEN_TYPE = "purchase_screen_type";

    /**
     * Column order here fixes the positions readPurchase reads by index: _id is 0, purchaseToken
     * 1, and so on through purchase_time 13, purchase_screen_type 14 and purchase_state 15. Adding
     * or reordering columns shifts those indices.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( "
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_PURCHASE_TOKEN + " VARCHAR, "
            + COLUMN_PURCHASE_DATA + " VARCHAR, "
            + COLUMN_TRANSACTION_SIGNATURE + " VARCHAR, "
            + COLUMN_CONSUMED + " INTEGER, "
            + COLUMN_VERIFIED + " INTEGER, "
            + COLUMN_PRODUCT_ID + " VARCHAR, "
            + COLUMN_PROFILE_NAME + " VARCHAR, "
            + COLUMN_COUNTRY_CODE + " VARCHAR, "
            + COLUMN_CITY_ID + " VARCHAR, "
            + COLUMN_DURATION_ID + " VARCHAR, "
            + COLUMN_PROFILE_NUMBER + " VARCHAR, "
            + COLUMN_ORDER_ID + " VARCHAR, "
            + COLUMN_PURCHASE_TIME + " VARCHAR, "
            + COLUMN_PURCHASE_SCREEN_TYPE + " INTEGER, "
            + COLUMN_PURCHASE_STATE + " INTEGER "
            + ");";

    /**
     * Created lazily by getInstance without locking.
     */
    private static PurchaseDao instance;

    private PurchaseDao(){

    }

    /**
     * Swallows any exception from close, so cleanup never replaces the caller's result.
     */
    private void closeCursor(Cursor cursor){
        try{
            if (cursor != null){
                cursor.close();
            }
        }catch(Exception e){

        }
    }

    public static PurchaseDao getInstance(){
        if( instance == null ){
            instance = new PurchaseDao();
        }
        return instance;
    }

    /**
     * Reads a PurchaseRecord from the cursor.
     * @param cursor The existing cursor with the reference to the table data
     * @return The new PurchaseRecord
     */
    private PurchaseRecord readPurchase(Cursor cursor) {
        PurchaseRecord purchase = new PurchaseRecord();

        // Reads by position, which relies on queries that request all columns (a null projection)
        // so that the order matches CREATE_TABLE_SQL.
        long purchaseId = cursor.getInt(0);

        String token = cursor.getString(1);
        String data = cursor.getString(2);
        String signature = cursor.getString(3);
        int consumed = cursor.getInt(4);
        int verified = cursor.getInt(5);
        String productId = cursor.getString(6);
        String profileName = cursor.getString(7);
        String countryCode = cursor.getString(8);
        String cityId = cursor.getString(9);
        String durationId = cursor.getString(10);
        String profileNumber = cursor.getString(11);
        String orderId = cursor.getString(12);
        String purchaseTime = cursor.getString(13);

        int purchaseScreenTypeInt = cursor.getInt(14);
        int purchaseState = cursor.getInt(15);

        purchase.setId(purchaseId);

        purchase.setPurchaseToken(token);
        purchase.setPurchaseData(data);
        purchase.setTransactionSignature(signature);
        // Flags are stored as integers; only 1 maps to true.
        purchase.setConsumed(consumed == 1);
        purchase.setVerified(verified == 1);
        purchase.setProductId(productId);

        purchase.setProfileName(profileName);
        purchase.setCountryCode(countryCode);
        purchase.setCityId(cityId);
        purchase.setDurationId(durationId);
        purchase.setProfileNumber(profileNumber);
        purchase.setOrderId(orderId);
        purchase.setPurchaseTime(purchaseTime);

        // The stored value is the enum ordinal, so 2 becomes RENEW_PROFILE; a value outside 0 to 2
        // throws ArrayIndexOutOfBoundsException.
        purchase.setPurchaseScreenType(PurchaseType.values()[purchaseScreenTypeInt]);
        purchase.setPurchaseState(purchaseState);

        return purchase;
    }

    private String emptyIfNull(String value) {
        return TextUtils.isEmpty(value) ? "" : value;
    }

    public boolean deletePurchaseToken(String purchaseToken, String purchaseUsage){
        // Deletes every row with this token and reports whether at least one was removed. The
        // token is bound as an argument, so it must not be null.
        String whereClause = COLUMN_PURCHASE_TOKEN+"=?";
        String[] whereArgs = new String[] {purchaseToken};
        DatabaseManager db = DatabaseManager.getInstance();

        return db.delete(TABLE_NAME, whereClause, whereArgs) > 0;
    }

    public boolean deleteById(long purchaseId) {
        // Deletes by primary key and returns true when the row existed.
        String whereClause = COLUMN_ID + "=?";
        String[] whereArgs = new String[] {
                String.valueOf(purchaseId)
        };

        DatabaseManager db = DatabaseManager.getInstance();
        return db.delete(TABLE_NAME, whereClause, whereArgs) > 0;
    }

    public ArrayList<PurchaseRecord> getAllPurchases() {
        ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();

        // Pending rows, whose token is NULL, are left out by the IS NOT NULL test.
        String selection = COLUMN_PURCHASE_TOKEN + " IS NOT NULL AND " + COLUMN_PURCHASE_TOKEN + " != ?";
        String[] selectionArgs = new String[]{"''"};

        DatabaseManager db = DatabaseManager.getInstance();
        Cursor cursor = db.queryRows(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Moves by index over the whole result; an empty or null cursor yields an empty list.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                PurchaseRecord purchase = readPurchase(cursor);
                purchases.add(purchase);
            }

        }

        // Closed after the loop, including when no rows matched.
        closeCursor(cursor);
        return purchases;

    }

    public PurchaseRecord getPurchaseById(long purchaseId) {
        PurchaseRecord purchase = null;

        // Rows are keyed by the _id that insertPurchase returns.
        String selection = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(purchaseId)};

        DatabaseManager db = DatabaseManager.getInstance();
        Cursor cursor = db.queryRows(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        // Returns null when no row has this id.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            purchase = readPurchase(cursor);
        }

        closeCursor(cursor);
        return purchase;
    }

    /**
     * Gets a pending purchase (one without a purchase token) for the given productId and screen type.
     *
     * @param productId the play store product
     * @param screenType the screen type the purchase was started from
     * @return purchase record if found, otherwise null
     */
    public PurchaseRecord getPendingPurchase(String productId, PurchaseType screenType) {
        PurchaseRecord purchase = null;

        // The token IS NULL test selects rows created by insertPurchase and not yet filled by
        // updatePurchase; when several match, only the first is read.
        String selection = COLUMN_PRODUCT_ID + " = ? AND " + COLUMN_PURCHASE_TOKEN + " IS NULL AND " + COLUMN_PURCHASE_SCREEN_TYPE + " = ?";
        // The screen type is bound as its ordinal text, for example TOP_UP as "0", matching the
        // integer that insertPurchase stores.
        String[] selectionArgs = new String[]{productId, "" + screenType.ordinal()};

        DatabaseManager db = DatabaseManager.getInstance();
        Cursor cursor = db.queryRows(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            purchase = readPurchase(cursor);
        }

        closeCursor(cursor);
        return purchase;
    }

    /**
     * Gets all purchases with a purchase token for the given screen type.
     *
     * @param screenType the input screen type
     * @return the found purchase records
     */
    public ArrayList<PurchaseRecord> getPurchasesByScreenType(PurchaseType screenType) {
        ArrayList<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();

        // Same token filter as getAllPurchases, narrowed to one screen type ordinal.
        String selection = COLUMN_PURCHASE_TOKEN + " IS NOT NULL AND " + COLUMN_PURCHASE_TOKEN + " != ? AND " + COLUMN_PURCHASE_SCREEN_TYPE + " = ?";
        String[] selectionArgs = new String[]{"''", "" + screenType.ordinal()};

        DatabaseManager db = DatabaseManager.getInstance();
        Cursor cursor = db.queryRows(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                PurchaseRecord purchase = readPurchase(cursor);
                purchases.add(purchase);
            }

        }

        closeCursor(cursor);
        return purchases;
    }


    /**
     * Gets the PurchaseReceipt from the database by token.
     *
     * @param token the purchase token
     * @return found receipt, otherwise null
     */
    public PurchaseReceipt getReceiptByToken(String token) {
        PurchaseReceipt receipt = null;

        DatabaseManager db = DatabaseManager.getInstance();

        // Selects all columns but reads only four of them by name, and only the first row if the
        // token repeats.
        String selectionQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + COLUMN_PURCHASE_TOKEN + " = ?";

        // A null token cannot be bound, so callers must pass a non-null value.
        Cursor cursor = db.executeRawQuery(selectionQuery, new String[]{token});

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // Columns are looked up by name here, so these reads do not depend on column order.
            String purchaseData = cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DATA));
            String signature = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_SIGNATURE));
            int consumedInteger = cursor.getInt(cursor.getColumnIndex(COLUMN_CONSUMED));
            int verifiedInteger = cursor.getInt(cursor.getColumnIndex(COLUMN_VERIFIED));

            boolean consumed = consumedInteger == 1;
            boolean verified = verifiedInteger == 1;

            // PurchaseReceipt parses purchaseData as JSON. On a parse failure the error is printed
            // and null is returned, as if nothing were found.
            try {
                receipt = new PurchaseReceipt(purchaseData, signature, consumed, verified);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return receipt;
    }

    /**
     * Gets all PurchaseReceipts from the database.
     *
     * @return the found receipts
     */
    public List<PurchaseReceipt> getAllReceipts() {
        List<PurchaseReceipt> receipts = new ArrayList<>();

        DatabaseManager db = DatabaseManager.getInstance();

        // Reads every row, including pending ones that updatePurchase has not filled.
        Cursor cursor = db.queryRows(TABLE_NAME, null, null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // The do-while depends on the count check above to guarantee a first row. Rows whose
            // data fails JSON parsing are left out, and the loop continues.
            do {
                String purchaseData = cursor.getString(cursor.getColumnIndex(COLUMN_PURCHASE_DATA));
                String signature = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSACTION_SIGNATURE));
                int consumedInteger = cursor.getInt(cursor.getColumnIndex(COLUMN_CONSUMED));
                int verifiedInteger = cursor.getInt(cursor.getColumnIndex(COLUMN_VERIFIED));

                boolean consumed = consumedInteger == 1;
                boolean verified = verifiedInteger == 1;

                try {
                    PurchaseReceipt receipt = new PurchaseReceipt(purchaseData, signature, consumed, verified);
                    receipts.add(receipt);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                cursor.moveToNext();
            } while (!cursor.isAfterLast());

        }

        if (cursor != null) {
            cursor.close();
        }

        return receipts;
    }

    public long insertNewProfilePurchase(String productId, String profileName, String countryCode, String cityId, String durationId) {
        // New-profile purchases store no profile number.
        return insertPurchase(PurchaseType.NEW_PROFILE.ordinal(), productId, profileName, countryCode, cityId, durationId, null);
    }

    /**
     * Creates a pending row: consumed, verified and purchase_state start at 0, and the token, data
     * and signature columns stay NULL until updatePurchase. Returns the new row id, or -1 if
     * SQLite reports an error.
     */
    public long insertPurchase(int screenType, String productId, String profileName, String countryCode, String cityId, String durationId, String profileNumber) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CONSUMED, 0);
        values.put(COLUMN_VERIFIED, 0);
        values.put(COLUMN_PURCHASE_STATE, 0);
        // screenType is a PurchaseType ordinal that readPurchase turns back into the enum, so it
        // must be 0 to 2.
        values.put(COLUMN_PURCHASE_SCREEN_TYPE, screenType);

        values.put(COLUMN_PRODUCT_ID, productId);
        values.put(COLUMN_PROFILE_NAME, profileName);
        values.put(COLUMN_COUNTRY_CODE, countryCode);
        values.put(COLUMN_CITY_ID, cityId);
        values.put(COLUMN_DURATION_ID, durationId);
        values.put(COLUMN_PROFILE_NUMBER, profileNumber);

        DatabaseManager db = DatabaseManager.getInstance();
        return db.insertRow(TABLE_NAME, null, values);
    }

    public long insertRenewProfilePurchase(String productId, String profileName, String countryCode, String cityId, String durationId, String profileNumber) {
        return insertPurchase(PurchaseType.RENEW_PROFILE.ordinal(), productId, profileName, countryCode, cityId, durationId, profileNumber);
    }

    public long insertTopUpPurchase(String productId) {
        // Top-ups record only the product; all profile columns stay NULL.
        return insertPurchase(PurchaseType.TOP_UP.ordinal(), productId, null, null, null, null, null);
    }

    public void updatePurchase(long purchaseId, String purchaseToken, String purchaseData, String signature, boolean consumed, boolean verified) {
        // Writes the token, data, signature and flags onto the row with this id. Once a non-null
        // token is set, getPendingPurchase no longer returns that row. The number of updated rows
        // is not returned.
        String updateExpression = "_id = ?";
        String[] updateArgs = new String[]{String.valueOf(purchaseId)};

        ContentValues values = new ContentValues();

        values.put(COLUMN_PURCHASE_TOKEN, purchaseToken);
        values.put(COLUMN_PURCHASE_DATA, purchaseData);
        values.put(COLUMN_TRANSACTION_SIGNATURE, signature);
        values.put(COLUMN_CONSUMED, consumed ? 1 : 0);
        values.put(COLUMN_VERIFIED, verified ? 1 : 0);

        DatabaseManager db = DatabaseManager.getInstance();
        db.updateRows(TABLE_NAME, values, updateExpression, updateArgs);
    }

    public int updateVerificationStatus(String purchaseToken, boolean consumed, boolean verified) {
        ContentValues values = new ContentValues();
        String whereClause = COLUMN_PURCHASE_TOKEN+"=?";
        // A null token is sent as the empty string because bound arguments cannot be null. Rows
        // whose token is still NULL never match, so they are not updated.
        String[] whereArgs = new String[]{emptyIfNull(purchaseToken)};
        values.put(COLUMN_CONSUMED, consumed ? 1 : 0);
        values.put(COLUMN_VERIFIED, verified ? 1 : 0);

        DatabaseManager db = DatabaseManager.getInstance();
        // Returns how many rows had their flags changed, which can be more than one if the token
        // repeats.
        return db.updateRows(TABLE_NAME, values, whereClause, whereArgs);
    }
}
