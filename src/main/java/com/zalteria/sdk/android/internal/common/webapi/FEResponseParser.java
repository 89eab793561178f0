/*
 * Reads server replies shaped as a statusCode, an optional errorMessage and a content object, and
 * turns them into CountryInfo and LanguageInfo lists or objects. Lookups mostly go through opt*
 * accessors, so missing keys come back as null or "" instead of throwing, and parse failures are
 * generally reported by returning null. A separate static helper, mapJsonToObject, uses reflection
 * to copy JSON values into the declared fields of any class whose field names match the JSON keys.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import android.text.TextUtils;

import com.zalteria.sdk.android.model.CountryInfo;
import com.zalteria.sdk.android.model.LanguageInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FEResponseParser {

    private static final boolean DBG = false;
    private static final String TAG = "FEResponseParser";

    private final String STATUS_CODE = "statusCode";
    private final String CONTENT = "content";
    private final String COUNTRIES = "countries";
    private final String ERROR_MESSAGE = "errorMessage";

    /**
     * Sentinel status returned by getStatusCode when statusCode cannot be read as an int.
     */
    public static final Integer APP_INTERNAL_ERROR = 9999;
    // identifyCountryByIpAddress
    private final String COUNTRY_CONTAINER = "countryContainer";
    // supportedcountries
    private final String COUNTRY = "country";
    private final String COUNTRY_CONTAINER_COUNTRY_NAME = "countryName";
    private final String COUNTRY_CONTAINER_COUNTRY_CODE = "countryCode";
    private final String COUNTRY_CONTAINER_COUNTRY_ISO_CODE = "countryISOCode";

    /**
     * Returns null when content is missing or is not an object; optJSONObject itself does not
     * throw.
     */
    public JSONObject getContent(JSONObject json) throws JSONException {
        return json.optJSONObject(CONTENT);
    }

    public JSONArray getCountriesArray(JSONObject json) throws JSONException {
        return json.optJSONArray(COUNTRIES);
    }

    public JSONArray getContentArray(JSONObject json) throws JSONException {
        return json.optJSONArray(CONTENT);
    }

    /**
     * Falls back to 9999 when statusCode is missing or not numeric, or when json is null (that
     * NullPointerException is caught). org.json coerces numeric strings, so {"statusCode":"12"}
     * gives 12.
     */
    public int getStatusCode(JSONObject json) {
        Integer errorCode = APP_INTERNAL_ERROR;
        try {
            errorCode = json.getInt(STATUS_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any non-zero code, including the 9999 fallback, goes through parseErrorMessage, and its
        // return value is dropped here.
        if (errorCode != 0) {
            // error
            parseErrorMessage(json);
        }
        return errorCode;
    }

    public String getStatusCodeInString(JSONObject json) {
        String errorCode = "" + APP_INTERNAL_ERROR;
        try {
            // optString yields "" for a missing key, so the "9999" default only survives if an
            // exception is thrown, such as a NullPointerException for null json. A statusCode of 0
            // gives "0".
            errorCode = json.optString(STATUS_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * Returns null for null input or when errorMessage is absent, because the getString exception
     * is swallowed.
     */
    public String parseErrorMessage(JSONObject jsonResponse) {
        String errorMessage = null;
        try {
            errorMessage = (jsonResponse != null) ? jsonResponse
                    .getString(ERROR_MESSAGE) : null;
        } catch (Exception e) {
        }
        return errorMessage;
    }

    public CountryInfo getIdentifyCountryByIpAddressContent(JSONObject json) {
        return getParsedCountryContainer(json);
    }

    /**
     * Walks content.countryContainer and returns null if either level is missing. An empty
     * countryISOCode gives CountryInfo.createDefault(). If countryCode is absent, getString
     * throws, the exception is caught, and the fresh CountryInfo is returned without any fields
     * set.
     */
    private CountryInfo getParsedCountryContainer(JSONObject json) {
        CountryInfo countryInfo = null;
        try {
            JSONObject jsonContent = getContent(json);
            if (jsonContent == null) {
                return null;
            }

            JSONObject jsonCountryContainer = jsonContent
                    .optJSONObject(COUNTRY_CONTAINER);
            if (jsonCountryContainer == null) {
                return null;
            }
            countryInfo = new CountryInfo();
            String countryCode = jsonCountryContainer
                    .optString(COUNTRY_CONTAINER_COUNTRY_ISO_CODE);
            if (!TextUtils.isEmpty(countryCode)) {
                countryInfo.setIsdCode(jsonCountryContainer
                        .getString(COUNTRY_CONTAINER_COUNTRY_CODE));
                countryInfo.setCountryCode(countryCode);
                // Builds the display name from the ISO code in the device's default locale, for
                // example "DE" under an English locale gives "Germany".
                Locale locale = new Locale("", countryCode);
                countryInfo.setName(locale.getDisplayCountry());
            } else {
                countryInfo = CountryInfo.createDefault();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryInfo;
    }

    /**
     * Returns null when json, content or content.country is missing, and an empty list for an
     * empty array. Entries that are not objects are skipped, and absent fields become "" through
     * optString.
     */
    public ArrayList<CountryInfo> getSupportedCountries(JSONObject json) {
        if (json == null) {
            return null;
        }

        CountryInfo countryInfo = null;
        ArrayList<CountryInfo> countryInfoList = new ArrayList<CountryInfo>();
        try {
            JSONObject jsonContent = getContent(json);
            if (jsonContent == null) {
                return null;
            }
            JSONArray jsonCountry = jsonContent.optJSONArray(COUNTRY);
            if (jsonCountry == null) {
                return null;
            }
            JSONObject jsonCountryObj = null;
            for (int i = 0; i < jsonCountry.length(); i++) {
                jsonCountryObj = jsonCountry.optJSONObject(i);
                if (jsonCountryObj != null) {
                    countryInfo = new CountryInfo();
                    countryInfo.setName(jsonCountryObj
                            .optString(COUNTRY_CONTAINER_COUNTRY_NAME));
                    countryInfo.setIsdCode(jsonCountryObj
                            .optString(COUNTRY_CONTAINER_COUNTRY_CODE));
                    countryInfo.setCountryCode(jsonCountryObj
                            .optString(COUNTRY_CONTAINER_COUNTRY_ISO_CODE));
                    countryInfoList.add(countryInfo);
                }

            }
        } catch (JSONException e) {
            return null;
        }
        return countryInfoList;
    }

    /**
     * Builds a list only when statusCode is 0; a non-zero status or any exception (missing
     * content, missing languageList, or an entry without name or code) returns null. Each entry is
     * read as a string and then parsed as a JSON object.
     */
    public ArrayList<LanguageInfo> getSupportedLanguagesVV(JSONObject json) {
        if (json == null) {
            return null;
        }

        try {
            FEResponseParser parser = new FEResponseParser();
            int errorCode = parser.getStatusCode(json);
            if (errorCode == 0) {
                LanguageInfo languageInfo = null;
                ArrayList<LanguageInfo> languageInfoList = new ArrayList<LanguageInfo>();
                JSONObject jsonContent = parser.getContent(json);
                JSONArray contentArray = jsonContent
                        .getJSONArray("languageList");

                for (int index = 0; index < contentArray.length(); index++) {
                    languageInfo = new LanguageInfo();
                    JSONObject object = new JSONObject(
                            contentArray.getString(index));
                    String languageName = object.getString("name");
                    languageInfo.setLanguageCode(object.getString("code"));
                    languageInfo.setLanguageName(languageName);
                    languageInfoList.add(languageInfo);
                }

                return languageInfoList;
            }
        } catch (Exception e) {
        }

        return null;
    }

    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String ADDRESSBOOK = "addressBook";

    public static final String ADDRESSBOOK_NUMBER = "number";
    public static final String ADDRESSBOOK_REFER_ID = "referId";
    public static final String ADDRESSBOOK_AVATAR = "avatar";
    public static final String ADDRESSBOOK_SAME_RESELLER = "capSame";
    public static final String ADDRESSBOOK_OTHERCAPABILITIES = "capOther";

    /**
     * Needs an accessible no-argument constructor and considers only the fields declared on type
     * itself, not inherited ones. A JSON array becomes an ArrayList of raw elements, with nested
     * objects left as JSONObject, and any other value is assigned as is. A JSON null arrives as
     * JSONObject.NULL, which is not Java null, so it is assigned too. A field whose type does not
     * fit the value raises IllegalArgumentException, and the method then returns null.
     */
    public static<T> T mapJsonToObject(JSONObject json, Class<T> type) {

        try {
            T instance = type.newInstance();

            Field[] fields = type.getDeclaredFields();
            for (Field field : fields) {
                Object value = json.opt(field.getName());
                if (value!=null) {
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        ArrayList<Object> list = new ArrayList<Object>();
                        for (int i=0; i<array.length(); i++) {
                            list.add(array.opt(i));
                        }
                        // setAccessible lets private fields be written.
                        field.setAccessible(true);
                        field.set(instance, list);
                    } else {
                        field.setAccessible(true);
                        field.set(instance, value);
                    }
                }
            }

            return instance;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Reached after any of the three caught exceptions, so a partly filled instance is
        // discarded and null is returned instead.
        return null;
    }

    public static final String MISSEDCALL_CALL_ID = "call_id";
    public static final String MISSEDCALL_PROFILE_NUMBER = "profileNumber";
    public static final String MISSEDCALL_CALL_TIME = "callTime";
    public static final String MISSEDCALL_ORIGINATING_NUMBER = "originatingNumber";
}
