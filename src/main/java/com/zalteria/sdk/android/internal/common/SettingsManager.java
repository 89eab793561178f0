package com.zalteria.sdk.android.internal.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.zalteria.sdk.android.internal.common.model.SipContainer;
import com.zalteria.sdk.android.internal.common.model.UserContainer;
import com.zalteria.sdk.android.internal.common.model.XmppContainer;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.service.util.SimpleCrypto;
import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SettingsManager acts a single point which keeps all the data that is passed to SDK
 * and is used during SDK operations. It gives a common interface for the SDK so that
 * changes made here are reflected everywhere.<br>
 * <b>Note:</b> Make sure to use this class instead of using the application {
 * @link android.content.SharedPreferences} for storing/retrieving application
 * settings internally
 */
public class SettingsManager {

    /**
     * Each cached value below is used only while its matching mHas... flag is true. Clearing a
     * flag makes the next getter reload the value from preferences.
     */
    private volatile String mCachedUsername;

    private volatile boolean mCachedUserLoggedInState;

    private volatile boolean mHasCachedIsoCode;

    private volatile String mCachedIsoCode;

    private volatile boolean mHasCachedUserLogginState;

    private volatile boolean mHasCachedUsername;

    private static final boolean DBG = false;

    private static final String TAG ="SettingsManager";

    private static SettingsManager mInstance;

    private final SharedPreferences mPrefs;

    /**
     * Long.MIN_VALUE means "not loaded yet". setLastContactSyncTimestamp rejects negative values,
     * so a value it stores never equals this marker.
     */
    private volatile long mLastContactSyncTs = Long.MIN_VALUE;

    private static final String PREFS_FILE_NAME = "sdk_settings";

    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_COUNTRY_ISO_CODE = "countryISO";
    private static final String KEY_HAS_USER_LOGGED_IN = "has_UserloggedIn";
    private static final String KEY_CACHED_BALANCE_VALUE = "balanceValue";
    private static final String KEY_C2DM_REGISTRATION_ID = "c2dmId";
    private static final String KEY_C2DM_REGISTERED = "c2dmRegistered";
    private static final String KEY_GCM_REG_ID = "gcmRegId";
    private static final String KEY_GCM_REG_BY_CLIENT = "gcmRegIdByClient";
    private static final String KEY_GCM_HAS_REGISTERED_TO_FES = "gcmRegistered";
    private static final String KEY_CACHED_BALANCE_CURRENCY = "balanceCurrency";
    private static final String KEY_CACHED_BALANCE_EXPIRE_DATE = "balanceExpireDate";
    private static final String KEY_CACHED_BALANCE_JSON = "balanceJson";
    private static final String KEY_FOR_TRANSACTION = "sasTransHistory";
    private static final String KEY_CRM_ID = "customerId";

    private static final String PREFIX_SIP_CONTAINER = "__sipmap_";
    private static final String PREFIX_XMPP_CONTAINER = "__xmppmap_";
    private static final String KEY_LAST_CONTACT_SYNC_TS = "lastContactSync";

    /**
     * Every encrypt and decrypt call in this class uses this one key, so values are read back with
     * the same key they were written with.
     */
    private static String CRYPTO_KEY = "settings";

    /**
     * Needs ZalteriaSDK.getContext() to be non-null; getInstance only constructs when it is.
     */
    private SettingsManager() {
        Context ctx = ZalteriaSDK.getContext();
        mPrefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The ISO code is set only on the returned container and is not persisted.
     */
    public UserContainer getUserContainer(String countryISOCode){
        UserContainer userContainer = getUserContainer();
        userContainer.setCountryISO(countryISOCode);
        return userContainer;
    }

    /**
     * encryptAndCommitString stores an empty value as "" without encrypting it, and
     * retriveBalanceExpireDate returns null for "".
     */
    private void clearBalanceExpireDate() {
        encryptAndCommitString(KEY_CACHED_BALANCE_EXPIRE_DATE, "");
    }

    /**
     * Entries are overwritten with "" rather than removed, so the keys stay in the file.
     */
    private void clearKeyValues(SharedPreferences pref, String prefix, List<String> keys){
        Editor editor = pref.edit();
        for (String key : keys) {
            editor.putString(prefix + key, "");
        }
        editor.commit();
    }

    private void clearSipContainer() {
        SipContainer sipContainer = new SipContainer();
        List<String> keys = sipContainer.getKeys();

        clearKeyValues(mPrefs , PREFIX_SIP_CONTAINER,keys);
    }

    /**
     * A null or empty key is ignored and nothing is written.
     */
    private void commitLong(String key, long value){

        if(TextUtils.isEmpty(key)){
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        Editor editor = pref.edit();
        editor.putLong(key,value);
        editor.commit();
    }

    /**
     * Null or empty plain text is stored as a bare "", never encrypted. fetchSecuredString skips
     * decryption for "", so a cleared entry reads back as "".
     */
    private void encryptAndCommitString(String key, String plainText){
        if(TextUtils.isEmpty(key)){
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        boolean empty = TextUtils.isEmpty(plainText);
        String cryptKey = CRYPTO_KEY;
        String data = empty ? "" : SimpleCrypto.encrypt(plainText,cryptKey);
        pref.edit().putString(key, data).commit();
    }

    /**
     * A null or empty key, or a missing entry, yields 0.
     */
    private long fetchLong(String key){
        long defVal = 0;
        if(TextUtils.isEmpty(key)){
            return defVal;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        long val = pref.getLong(key, defVal);
        return val;
    }

    /**
     * A missing or empty entry returns "" without calling decrypt.
     */
    private String fetchSecuredString(String key) {
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        String data = pref.getString(key, null);

        String val = data != null && data.length() > 0 ? SimpleCrypto.decrypt(data,
                CRYPTO_KEY) : "";
        return val;
    }

    /**
     * This method is to maintain only a single instance of this class.
     * @return The singleton instance of this class
     */
    public static SettingsManager getInstance(){
        // Returns null while no context exists and no instance has been built. Once an instance is
        // built, it is returned even if the context later becomes null.
        if (ZalteriaSDK.getContext() != null) {
            if (mInstance == null) {
                mInstance = new SettingsManager();
            }
            return mInstance;
        }
        return mInstance;
    }

    /**
     * This method is used to open the preferences used by the SDK. Note: context is
     * not used as of now
     * @param ctx used to open preferences of this context
     * @return SharedPreferences instance in which the SDK stores all the configuration
     * information
     */
    private SharedPreferences openSharedSettings(Context ctx) {
        // ctx is ignored; every caller shares the single file opened in the constructor.
        return mPrefs;
    }

    /**
     * Each value is encrypted and stored under prefix + field name, for example
     * PREFIX_SIP_CONTAINER followed by the container's key.
     */
    private void saveKeyValues(SharedPreferences pref, String prefix, HashMap<String, String> map) {
        Editor editor = pref.edit();
        for (Entry<String, String> entry : map.entrySet()) {
            editor.putString(prefix + entry.getKey(),
                    SimpleCrypto.encrypt(entry.getValue(), CRYPTO_KEY));
        }

        editor.commit();
    }

    /**
     * This method is used to clear the login credentials and other user
     * related information stored in the SDK
     */
    public void clearUserData() {

        // Sets the cached login state to false before the wipe. clear() empties the in-memory map
        // at once, and the writes after it put empty values back, so those keys stay present but
        // hold blank values.
        setUserLogged(false);
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        // Every key not rewritten below stays removed, including KEY_GCM_REG_BY_CLIENT and
        // KEY_FOR_TRANSACTION.
        pref.edit().clear().apply();
        storeBalanceCurrency("");
        clearBalanceExpireDate();
        storeBalanceValue("");
        storeUsername("");
        setCustomerId("");
        setIsoCode("");
        setUserToken("");
        clearSipContainer();
        clearXmppContainer();
        // The later commitLong overwrites this 0, so the stored sync timestamp ends as -1.
        setLastContactSyncTimestamp(0);

        encryptAndCommitString(KEY_USERNAME, "");
        encryptAndCommitString(KEY_USER_TOKEN,"");
        encryptAndCommitString(KEY_CRM_ID, "");
        encryptAndCommitString(KEY_COUNTRY_ISO_CODE, "");
        encryptAndCommitString(KEY_CACHED_BALANCE_VALUE, "");
        encryptAndCommitString(KEY_CACHED_BALANCE_JSON, "");
        encryptAndCommitString(KEY_CACHED_BALANCE_CURRENCY, "");
        encryptAndCommitString(KEY_GCM_REG_ID,"");
        commitBoolean(KEY_HAS_USER_LOGGED_IN, false);
        commitBoolean(KEY_GCM_HAS_REGISTERED_TO_FES, false);
        commitLong(KEY_LAST_CONTACT_SYNC_TS, -1);

        // Caches are reset last so the next getters reload from the emptied preferences instead of
        // returning values cached during the steps above.
        mHasCachedUserLogginState = false;
        mCachedUserLoggedInState = false;
        mHasCachedUsername = false;
        mCachedUsername = "";
        mHasCachedIsoCode = false;
        mCachedIsoCode = "";
        mLastContactSyncTs = Long.MIN_VALUE;
    }

    /**
     * This method is used to clear the XMPP container data stored in the SDK
     */
    public void clearXmppContainer() {
        // A fresh container is built only to obtain its key list.
        XmppContainer xmppContainer = new XmppContainer();
        List<String> keys = xmppContainer.getKeys();

        clearKeyValues(mPrefs , PREFIX_XMPP_CONTAINER,keys);
    }

    /**
     * This method is used to store a boolean value corresponding to a key in the SDK
     * @param key Key corresponding to which the value is stored
     * @param value Value which should be stored
     */
    public void commitBoolean(String key, boolean value) {

        if(TextUtils.isEmpty(key)){
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * This method is used to get a boolean value, stored corresponding to a key, from the SDK
     * @param key Key corresponding to which the value is stored
     */
    public boolean fetchBoolean(String key) {
        // A null or empty key, or a missing entry, yields false.
        if(TextUtils.isEmpty(key)){
            return false;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        boolean val = pref.getBoolean(key, false);
        return val;
    }

    /**
     * This method is used to retrieve a string, for a key, from the SDK
     * @param key The key for which the string value should be retrieved
     * @return String value stored for the given key in the SDK <br>
     *         Empty string ("") if value not stored for the key
     */
    public String fetchString(String key) {
        // Returns the raw stored text without decrypting it; for keys written by
        // encryptAndCommitString this is the encrypted form. A missing or empty entry gives "".
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        String data = pref.getString(key, null);
        String val = data != null && data.length() > 0 ? data : "";
        return val;
    }

    /**
     * Clears only the flag. hasUserLoggedIn never sets the flag after reading, so it reads
     * preferences on every call until setUserLogged runs again.
     */
    public void forceUserCacheLogout(){
        mHasCachedUserLogginState = false;
    }

    /**
     * This method is use to retrieve balance information of the
     * user from the SDK. This method gives the balance information
     * as a raw JSON string stored in the SDK. <br>
     * @return Json string stored in the SDK - if balance information stored <br>
     *          empty string("") if balance information not stored
     */
    public String getBalanceJson() {
        return fetchSecuredString(KEY_CACHED_BALANCE_JSON);
    }

    /**
     * This method is used to get the Zalteria Customer ID of the user configured in the SDK
     * @return Zalteria Customer ID of the user <br>
     *         empty string("") if Customer ID is not configured in the SDK
     */
    public String getCustomerId(){
        return fetchSecuredString(KEY_CRM_ID);
    }

    /**
     * This method is used to get the device ID of the client being used.
     * @return The generated device ID of the current client
     */
    public String getDeviceID() {
        // Use the Device UUID Utility helper
        return DeviceUuidHelper.getDeviceUuid();
    }

    /**
     * This method is used to get the gcm Registration Id which was previously configured.
     * @return gcm Registration Id stored in the SDK
     */
    public String getGcmRegistrationId(){
        // The GCM id is stored in plain text by setFCMRegIdByClient, so it is read directly
        // without decryption. A missing entry gives "".
        Context ctx = ZalteriaSDK.getContext();
        SharedPreferences pref = openSharedSettings(ctx);
        String id = pref.getString(KEY_GCM_REG_ID,"");
        return id;
    }

    /**
     * This method is used to get the configured ISO code and in the SDK
     * @return ISO code stored in the SDK
     */
    public String getIsoCode(){
        if(mHasCachedIsoCode){
            return mCachedIsoCode;
        }

        // An empty result is cached as well, so later calls do not reread preferences until the
        // flag is cleared.
        mCachedIsoCode = fetchSecuredString(KEY_COUNTRY_ISO_CODE);
        mHasCachedIsoCode = true;
        return mCachedIsoCode;
    }

    public long getLastContactSyncTimestamp(){

        if(mLastContactSyncTs != Long.MIN_VALUE){
            return mLastContactSyncTs;
        }

        // A missing entry yields 0 and is cached. After clearUserData the stored -1 is returned.
        mLastContactSyncTs = fetchLong(KEY_LAST_CONTACT_SYNC_TS);
        return mLastContactSyncTs;
    }

    public ArrayList<TransactionHistory> getTransactionHistoryCache() {
        // Stored as a plain JSON array string. A missing entry gives an empty list.
        String json_cache = mPrefs.getString(KEY_FOR_TRANSACTION, null);
        if(json_cache == null){
            return new ArrayList<TransactionHistory>(0);
        }

        try {
            // Any parse error discards the whole list, including entries already mapped.
            JSONArray jsonArray = new JSONArray(json_cache);
            ArrayList<TransactionHistory> list = new ArrayList<TransactionHistory>();
            for (int counter = 0, len = jsonArray.length(); counter < len; counter++) {
                JSONObject js = jsonArray.getJSONObject(counter);
                TransactionHistory transaction = FEResponseParser.mapJsonToObject(js,
                        TransactionHistory.class);
                list.add(transaction);
            }
            return list;
        } catch (JSONException e) {
            // unreadable cache yields an empty list
        }

        return new ArrayList<TransactionHistory>(0);
    }

    /**
     * This method is used to retrieve all the user information from
     * the SDK and generate an UserContainer
     * @return UserContainer instance in which all user information
     *         present in the SDK will be filled
     */
    public UserContainer getUserContainer() {
        UserContainer user = null;
        // The service type is always "standard", the alias is always the username, and the fifth
        // argument is always null.
        String serviceType = "standard";

        String username = getUsername();
        String iso = getIsoCode();
        String userToken = getUserToken();
        String alias = username;
        String crmId = getCustomerId();

        user = new UserContainer(username, alias, serviceType, iso, null, userToken, crmId);

        return user;
    }

    /**
     * This method is used to get the user token of the user
     * stored in the SDK. If no token configured, returns an
     * empty string.
     * @return User token stored in the SDK for the application
     */
    public String getUserToken() {
        return fetchSecuredString(KEY_USER_TOKEN);
    }

    /**
     * This method is used to get the user name of the user
     * stored in the SDK. If no username configured, returns a valid
     * null/empty string, depending on the username stored in the SDK.
     * @return User name configured in the SDK for the application
     */
    public String getUsername(){

        // "" is cached like any other value, so a missing username is not reread on each call.
        if(!mHasCachedUsername){
            mCachedUsername = fetchSecuredString(KEY_USERNAME);
            mHasCachedUsername = true;
        }

        return mCachedUsername;
    }

    /**
     * This method is used to check whether SipContainer information is present in the SDK.
     * @return Boolean true -> if SipContainer information is present in the SDK <br>
     *         Boolean false -> if SipContainer information is not present
     */
    public boolean hasSipContainerInfo(){
        // Builds and decrypts the whole container on every call.
        return retrieveSipContainer().isValid();
    }

    public boolean hasUserLoggedIn(){
        if(!mHasCachedUserLogginState)
            mCachedUserLoggedInState = fetchBoolean(KEY_HAS_USER_LOGGED_IN);

        return mCachedUserLoggedInState;
    }

    /**
     * This method is used to check whether XMPPContainer information is present in the SDK.
     * @return Boolean true -> if XMPPContainer information is present in the SDK <br>
     *         Boolean false -> if XMPPContainer information is not present
     */
    public boolean hasXmppContainerInfo(){
        return retrieveXmppContainer().isValid();
    }

    /**
     * This method is used to get all the sip container information stored in the SDK
     * and fill and return it in the corresponding parameter instance
     * @return SipContainer instance in which the container information is filled
     */
    public SipContainer retrieveSipContainer() {
        SipContainer cntr = new SipContainer();
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        HashMap<String, String> map = new HashMap<String, String>();
        List<String> keys = cntr.getKeys();

        for (String key : keys) {
            // A missing field is read as "" and still passed to decrypt.
            String enc = pref.getString(PREFIX_SIP_CONTAINER + key, "");
            String val = SimpleCrypto.decrypt(enc, CRYPTO_KEY);
            map.put(key, val);
        }

        // Receives an entry for every key in getKeys, including empty ones.
        cntr.updateValuesByMap(map);
        return cntr;
    }

    /**
     * This method is used to get all the xmpp container information stored in the SDK
     * and fill and return it in the corresponding parameter instance
     * @return XmppContainer instance in which the container information is filled
     */
    public XmppContainer retrieveXmppContainer() {
        XmppContainer cntr = new XmppContainer();
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        HashMap<String, String> map = new HashMap<String, String>();
        List<String> keys = cntr.getKeys();

        for (String key : keys) {
            String enc = pref.getString(PREFIX_XMPP_CONTAINER + key, "");
            String val = SimpleCrypto.decrypt(enc, CRYPTO_KEY);
            map.put(key, val);
        }

        cntr.updateValuesByMap(map);
        return cntr;
    }

    public String retriveBalanceCurrency(){
        return fetchSecuredString(KEY_CACHED_BALANCE_CURRENCY);
    }

    public Date retriveBalanceExpireDate(){

        // Stored as the millisecond count in decimal text. For example, "1000" gives a Date one
        // second after the epoch.
        String enc = fetchSecuredString(KEY_CACHED_BALANCE_EXPIRE_DATE);
        if(TextUtils.isEmpty(enc)){
            return null;
        }

        try{
            // Non-numeric text falls through to the catch, and the method returns null.
            long time = Long.parseLong(enc);
            return new Date(time);
        }catch(Exception e){
            // malformed stored value yields no date
        }

        return null;
    }

    public String retriveBalanceValue(){
        return fetchSecuredString(KEY_CACHED_BALANCE_VALUE);
    }

    /**
     * This method is used to store a string against in the SDK for a particular key
     * @param key The key to be used to store the string in the SDK
     * @param value The string that is stored in the SDK
     */
    public void saveString(String key, String value){
        // Stored unencrypted; fetchString is the matching reader.
        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * This method is used to store the balance information of the
     * user in the SDK. This method sets the balance information
     * as a raw JSON string stored in the SDK. <br>
     * @param json - json to store
     */
    public void setBalanceJson(String json) {
        // Null leaves the previous JSON in place, while "" clears it.
        if (json == null) {
            return;
        }

        encryptAndCommitString(KEY_CACHED_BALANCE_JSON, json);
    }

    public void setCustomerId(String customerId){
        encryptAndCommitString(KEY_CRM_ID, customerId);
    }

    /**
     * This method is used to store the GCM registration Id internally which can be retrieved
     * by {@link #getGcmRegistrationId()}.
     * @param id The gcm registration Id necessary for sending push notifications via GCM
     */
    public void setFCMRegIdByClient(String id){

        // Null or empty leaves the stored id unchanged. The id and the by-client flag are written
        // in one commit.
        if (TextUtils.isEmpty(id)) {
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        Editor editor = pref.edit();
        editor.putBoolean(KEY_GCM_REG_BY_CLIENT, true);
        editor.putString(KEY_GCM_REG_ID, id == null ? "":id);
        editor.commit();
    }

    /**
     * This method is used to store the ISO code configured in the SDK
     * @param data The data string which has to be stored corresponding to the key
     */
    public void setIsoCode(String data){
        encryptAndCommitString(KEY_COUNTRY_ISO_CODE, data);
        // The value is written to storage before the cache is updated. A null argument is stored
        // as "" but cached as null.
        mCachedIsoCode = data;
        mHasCachedIsoCode = true;
    }

    public void setLastContactSyncTimestamp(long ts){

        // Negative values are ignored, which keeps the "not loaded" marker out of storage.
        if(ts < 0){
            return;
        }

        commitLong(KEY_LAST_CONTACT_SYNC_TS, ts);
        mLastContactSyncTs = ts;
    }

    /**
     * This method is used to store the state of the user in the SDK
     * @param hasLoggedIn Boolean indicating user log in state - true for loggedIn state
     *        and false for loggedOut state
     */
    public void setUserLogged(boolean hasLoggedIn) {
        // The value is persisted first; the cache is updated only after the commit.
        commitBoolean(KEY_HAS_USER_LOGGED_IN, hasLoggedIn);
        mCachedUserLoggedInState = hasLoggedIn;
        mHasCachedUserLogginState = true;
    }

    /**
     * This method is used to store the user token that is configured in the SDK under
     * a particular key
     * @param token The token which is used for the current application
     */
    public void setUserToken(String token){
        encryptAndCommitString(KEY_USER_TOKEN,token);
    }

    public void storeBalanceCurrency(String balanceCurrency){
        encryptAndCommitString(KEY_CACHED_BALANCE_CURRENCY, balanceCurrency);
    }

    public void storeBalanceExpireDate(Date balanceExpireDate){

        // Null leaves any previously stored expiry date unchanged.
        if(balanceExpireDate == null){
            return;
        }

        // Milliseconds since the epoch in decimal text; retriveBalanceExpireDate parses this form
        // back.
        String time = String.valueOf(balanceExpireDate.getTime());
        encryptAndCommitString(KEY_CACHED_BALANCE_EXPIRE_DATE, time);
    }

    public void storeBalanceValue(String balanceValue){
        encryptAndCommitString(KEY_CACHED_BALANCE_VALUE, balanceValue);
    }

    /**
     * This method is used to store the given sip container information
     * in the SDK
     * @param bean The bean which stores all the sip container related information
     */
    public void storeSipContainer(SipContainer bean) {

        // Null is ignored. Only keys returned by getKeyValuePairs are written; other fields keep
        // their earlier stored values.
        if(bean == null){
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        HashMap<String, String> keyValuePairs = bean.getKeyValuePairs();

        saveKeyValues(pref, PREFIX_SIP_CONTAINER, keyValuePairs);
    }

    /**
     * This method is used to store the username of the user in the SDK
     * <br>
     * Note: All related information is handled automatically by the SDK
     * @param data The data string which has to be stored corresponding to the key
     */
    public void storeUsername(String data){
        encryptAndCommitString(KEY_USERNAME,data);

        // Null is cached as "", which matches what fetchSecuredString returns for the blank entry
        // stored here.
        mCachedUsername = data == null ? "" : data;
        mHasCachedUsername = true;
    }

    /**
     * This method is used to store the given xmpp container information
     * in the SDK
     * @param bean The bean which stores all the xmpp container related information
     */
    public void storeXmppContainer(XmppContainer bean) {
        if(bean == null){
            return;
        }

        SharedPreferences pref = openSharedSettings(ZalteriaSDK.getContext());
        HashMap<String, String> keyValuePairs = bean.getKeyValuePairs();

        saveKeyValues(pref, PREFIX_XMPP_CONTAINER, keyValuePairs);
    }


    /**
     * Stored keys are the container prefix plus these names. Clearing and retrieving iterate
     * getKeys, so a key written from getKeyValuePairs but missing from getKeys is never cleared or
     * read back.
     */
    public interface SettingsContainerInterface {

        public HashMap<String, String> getKeyValuePairs();

        public ArrayList<String> getKeys();

        public void updateValuesByMap(HashMap<String, String> data);
    }

}
