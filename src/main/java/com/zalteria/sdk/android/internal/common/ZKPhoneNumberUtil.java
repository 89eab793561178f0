package com.zalteria.sdk.android.internal.common;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import com.zalteria.sdk.android.CallController;
import com.zalteria.sdk.android.CallController.PhoneNumberType;
import com.zalteria.sdk.android.internal.main.ZKConfigHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Phone number helpers built on libphonenumber, plus a prefix-to-country table read from a bundled
 * plist resource.
 */
public class ZKPhoneNumberUtil {

    private static final String TAG = "ZKPhoneNumberUtil";
    private static final boolean DBG = false;

    /**
     * Handler to analyse parsed XML that contains country phone code data
     */
    private static class PlistParserHandler extends DefaultHandler {

        // Can be made private because all data is updated via methods.
        private boolean dict = false;
        private boolean key = false;
        private boolean string = false;
        private StringBuilder buf = null;
        private TempPhoneCode country = null;
        /**
         * Maps the text of each top-level key to the list of prefix and ISO pairs found in the
         * dict that follows it.
         */
        private HashMap<String, ArrayList<TempPhoneCode>> mainList = new HashMap<String, ArrayList<TempPhoneCode>>();
        private ArrayList<TempPhoneCode> countryList = new ArrayList<TempPhoneCode>();
        /**
         * Holds the most recent key seen outside a nested dict; that key's list is stored under it
         * when the dict closes.
         */
        private String dictId = null;
        /**
         * Counts only up to one, so that only the first dict element (the plist root) is skipped.
         */
        private int dictCount = 0;

        /**
         * All parsing happens here. IO, configuration and SAX errors are swallowed, so
         * getParsedCountryList() returns whatever was collected before a failure, possibly an
         * empty map.
         */
        public PlistParserHandler(String values) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setValidating(false);
                SAXParser saxParser = factory.newSAXParser();

                XMLReader xmlReader = saxParser.getXMLReader();
                // Do not resolve external entities of the parsed document
                try {
                    // Turns off resolution of external general and parameter entities in the
                    // parsed text.
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // Not every parser supports these features; parse anyway
                }
                xmlReader.setContentHandler(this);
                InputSource is = new InputSource();
                // A character stream is supplied, so SAX reads characters directly and this
                // encoding is not used to decode anything.
                is.setEncoding("UTF-8");
                is.setCharacterStream(new StringReader(values));
                xmlReader.parse(is);
            } catch (IOException e) {
            } catch (ParserConfigurationException e) {
            } catch (SAXException e) {
            }
        }

        /**
         * Inside a nested dict, key text becomes the prefix and string text becomes the ISO code
         * of the current entry. Outside one, key text becomes dictId.
         */
        private void setElementValues(StringBuilder buf) {
            if (dict) {
                if (key) {
                    country.phoneNumPrefix = new String(buf).trim();
                } else if (string) {
                    country.countryISO = new String(buf).trim();
                }
            } else {
                if (key) {
                    dictId = new String(buf).trim();
                }
            }
        }

        // Warning: the method is invoked several times
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node over several calls, so text is appended, never assigned.
            // buf stays null until the first start tag.
            if (buf != null) {
                for (int i = start; i < start + length; i++) {
                    buf.append(ch[i]);
                }
            }
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            // Buffered text must be applied before the flags below are cleared, or the key or
            // string value would be lost.
            setElementValues(buf);
            if (localName.equals("dict") && dict) {
                dict = false;
                // A nested dict with no preceding key keeps its list, so its entries are added to
                // the next saved list.
                if (!TextUtils.isEmpty(dictId)) {
                    mainList.put(dictId, countryList); // save old list defined
                                                       // by 'dictId'

                    // clear existing list
                    countryList = new ArrayList<TempPhoneCode>();
                }
            } else if (localName.equals("key")) {
                key = false;
            } else if (localName.equals("string")) {
                // The entry is added when its string closes, so each key must come before its
                // string.
                countryList.add(country);
                string = false;
            }
        }

        public HashMap<String, ArrayList<TempPhoneCode>> getParsedCountryList() {
            return mainList;
        }

        @Override
        public void startDocument() throws SAXException {
            country = new TempPhoneCode();
        }

        @Override
        public void startElement(String namespaceURI, String localName,
                String qName, Attributes atts) throws SAXException {
            // Resets the buffer, so only text since the latest start tag is applied at the next
            // end tag.
            buf = new StringBuilder();
            if (localName.equals("dict")) {
                // The first dict is the plist root, and keys directly inside it name the groups.
                // Every later dict is a group of prefix and ISO pairs.
                if (dictCount == 0) {
                    dictCount = 1; // skip first
                } else
                    dict = true;
            } else if (localName.equals("key")) {
                if (dict) {
                    // A fresh object per key keeps each string paired with the key just before it.
                    country = new TempPhoneCode(); // not first key
                }
                key = true;
            } else if (localName.equals("string")) {
                string = true;
            }
        }

    }
    /**
     * class to store PLIST XML data analysed by PlistParserHandler
     */
    private static class TempPhoneCode {
        /**
         * Leading digits of the international number, without '+' or '00'.
         */
        public String phoneNumPrefix;
        public String countryISO;
    }

    public static final String DEFAULT_REGION_CODE = "SE";
    /**
     * Loaded lazily on first lookup. It stays null, and loading is retried, only when reading the
     * resource throws.
     */
    private static HashMap<String, ArrayList<TempPhoneCode>> mSmallRegionsDict;

    /**
     * LEADING_PLUGS keeps the E.164 '+', BARE drops it, and LEADING_ZEROS replaces it with "00".
     */
    private enum PhoneNumFormats {
        LEADING_ZEROS, LEADING_PLUGS, BARE,
    }

    public static class PhoneNumberDetailInfo {
        public String phoneNumber;
        public CallController.PhoneNumberType numberType;
        public boolean isValid;
        public String countryISO;
        /**
         * Set by innerConvertFormat to 1 when a region is found and 0 otherwise.
         */
        public int countOfPotentialCountryISO;

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(512);
            builder.append("isValid: ").append(isValid).append("\n");
            builder.append("phoneNumber: ").append(phoneNumber).append("\n");
            builder.append("countryISO: ").append(countryISO).append("\n");
            builder.append("countOfPotentialRegionCode: ").append(
                    countOfPotentialCountryISO);
            return builder.toString();
        }
    }

    /**
     * Prepends unconditionally: "+46" gives "++46", and null gives "+null".
     */
    public static String addPlusPrefixSimply(String callerId) {

        return "+" + callerId;
    }

    /**
     * Quickly identify the country ISO code from a phone number by matching its
     * leading digits against the known country calling codes. The longest
     * matching calling code wins.
     * 
     * @param fullPhoneNumber
     *            The phone number starting with country code
     * @param isTransformed
     *            If true, the number is first converted to bare format;
     *            otherwise only a leading '+' or '00' is removed
     * @return Matched country ISO code, return null if the number is empty or
     *         shorter than two characters. The result is an empty string if no
     *         country is matched.
     */
    public static String getCountryFromPhoneNumber(String fullPhoneNumber,
            boolean isTransformed) {
        HashMap<String, ArrayList<TempPhoneCode>> phoneNumCodeList;
        String countryCode = "";
        String copiedPhoneNum = null;
        String firstLetter;
        ArrayList<TempPhoneCode> firstLetterTmpCodeList;
        int matchedCodeLength = 0;

        if (TextUtils.isEmpty(fullPhoneNumber)) {
            return null;
        }

        if (fullPhoneNumber.length() < 2) {
            // Support two digits country code at least
            return null;
        }

        // The transformed path parses the number with the current region and yields null for
        // unparsable input, which returns "" below.
        if (isTransformed) {
            copiedPhoneNum = toBareFormat(fullPhoneNumber);
        } else {
            copiedPhoneNum = removePhoneNumberPrefix(fullPhoneNumber);
        }

        if (copiedPhoneNum == null || copiedPhoneNum.length() < 2) {
            return countryCode;
        }
        // The table groups prefixes by their first digit, so the number's first character selects
        // the only list searched.
        if (mSmallRegionsDict == null) {
            mSmallRegionsDict = loadPhoneCodesDictionary();
            if (mSmallRegionsDict == null) {
                return "";
            }
        }

        // Example: "46701234567" looks up group "4". If that group has both "4" and "46" as
        // matching prefixes, "46" wins because it is longer.
        firstLetter = String.valueOf(copiedPhoneNum.charAt(0));
        firstLetterTmpCodeList = mSmallRegionsDict.get(firstLetter);
        if (firstLetterTmpCodeList == null) {
            return "";
        }
        for (TempPhoneCode code : firstLetterTmpCodeList) {
            String phoneNumPrefix = code.phoneNumPrefix;
            if (!copiedPhoneNum.startsWith(phoneNumPrefix)) {
                continue;
            }
            // essential logic for making sure the longer matched phone code is
            // most accurate
            if (phoneNumPrefix.length() <= matchedCodeLength) {
                continue;
            }

            matchedCodeLength = phoneNumPrefix.length();
            countryCode = code.countryISO;
        }

        return countryCode;
    }

    /**
     * Get number type of specified phone number string
     * 
     * @param phoneNumberStr
     *            Given phone number string
     * @return Type information including UNKNOWN, LANDLINE, MOBILE
     */
    public static PhoneNumberType getPhoneNumberType(String phoneNumberStr) {
        if (TextUtils.isEmpty(phoneNumberStr)) {
            return PhoneNumberType.UNKNOWN;
        }

        // If no ISO code is set, libphonenumber can parse only numbers that carry their own
        // country code, for example with a leading '+'.
        String countryIso = SettingsManager.getInstance().getIsoCode();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumber number = null;
        String standardizedNumber = null;
        try {
            number = util.parse(phoneNumberStr, countryIso);
            standardizedNumber = util.format(number, PhoneNumberFormat.E164);
        } catch (NumberParseException e1) {
            return PhoneNumberType.UNKNOWN;
        }

        PhoneNumberUtil.PhoneNumberType numberType = util.getNumberType(number);
        // Personal, VoIP and fixed-line-or-mobile numbers are all reported as MOBILE. Only pure
        // FIXED_LINE is reported as LANDLINE.
        if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE
                || numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
                || numberType == PhoneNumberUtil.PhoneNumberType.PERSONAL_NUMBER
                || numberType == PhoneNumberUtil.PhoneNumberType.VOIP) {
            return PhoneNumberType.MOBILE;
        } else if (numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
            return PhoneNumberType.LANDLINE;
        } else if (number != null) {
            int countryCode = number.getCountryCode();
            List<Integer> ignoreCountryCodes = ZKConfigHelper
                    .getInstance().getIgnoreCountryCodeForVerification();
            if (ignoreCountryCodes.contains(countryCode)) {
                // Removes every occurrence of the code's digits, not just the leading one.
                // Example: code 46 and "+4612345" give "+12345", six characters, so MOBILE.
                String nationalNumber = phoneNumberStr
                        .replace("" + countryCode, "");
                if (nationalNumber != null && nationalNumber.length() >= 5) {
                    return PhoneNumberType.MOBILE;
                } else {
                    return PhoneNumberType.UNKNOWN;
                }
            }
            return PhoneNumberType.UNKNOWN;
        } else {
            return PhoneNumberType.UNKNOWN;
        }
    }

    /**
     * Get ISO standard of region code of specified phone number string. It will
     * return null if the given phone number is invalid.
     * <p/>
     * Invalid means that the string is not a number or this number is not proper
     * to be routed.
     * 
     * @param phoneNumberStr
     *            Given phone number string
     * @return Region code or return null if invalid
     */
    public static String getRegionCodeOfPhoneNumber(String phoneNumberStr) {
        // Null is rejected with an exception, but an empty string just returns null.
        if (phoneNumberStr == null) {
            throw new IllegalArgumentException();
        }

        if (phoneNumberStr.length() == 0) {
            return null;
        }

        // The "SE" fallback applies only to the parse below. getPhoneNumberType uses the setting
        // without any fallback.
        String regionCode = SettingsManager.getInstance().getIsoCode();

        if (TextUtils.isEmpty(regionCode)) {
            regionCode = DEFAULT_REGION_CODE;
        }

        // Numbers of unknown type return null even if libphonenumber could map them to a region.
        PhoneNumberType numberType = getPhoneNumberType(phoneNumberStr);
        if (numberType == PhoneNumberType.UNKNOWN) {
            return null;
        }

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumber number = null;
        String countryIso = null;

        try {
            number = util.parse(phoneNumberStr, regionCode);
            countryIso = util.getRegionCodeForNumber(number);
        } catch (NumberParseException e) {
            // No region code for a number that cannot be parsed
        }

        return countryIso;
    }

    private static String innerConvertFormat(String phoneNumberStr,
            String regionCode, PhoneNumFormats format,
            PhoneNumberDetailInfo numberInfo, boolean isForContactSync) {
        // On empty input or an empty region, numberInfo is left untouched, so callers reading
        // isValid see its previous value.
        if (TextUtils.isEmpty(phoneNumberStr) || TextUtils.isEmpty(regionCode)) {
            return null;
        }

        // Separators are stripped before parsing.
        String numberTmp = PhoneNumberUtils.stripSeparators(phoneNumberStr);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        PhoneNumber number = null;
        String standardizedNumber = null;

        try {
            number = util.parse(numberTmp, regionCode);
            standardizedNumber = util.format(number, PhoneNumberFormat.E164);
        } catch (NumberParseException e1) {
            if (numberInfo != null) {
                numberInfo.isValid = false;
            }
            return null;
        }

        if (TextUtils.isEmpty(standardizedNumber)) {
            if (numberInfo != null) {
                numberInfo.isValid = false;
            }
            return null;
        }

        PhoneNumberUtil.PhoneNumberType numberType = util.getNumberType(number);
        PhoneNumberType phoneNumberType = PhoneNumberType.UNKNOWN;
        if (numberType == PhoneNumberUtil.PhoneNumberType.MOBILE
                || numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE
                || numberType == PhoneNumberUtil.PhoneNumberType.PERSONAL_NUMBER
                || numberType == PhoneNumberUtil.PhoneNumberType.VOIP) {
            phoneNumberType = PhoneNumberType.MOBILE;
        } else if (numberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE) {
            phoneNumberType = PhoneNumberType.LANDLINE;
        }

        if (numberInfo != null) {
            numberInfo.isValid = true;
            numberInfo.phoneNumber = standardizedNumber;
            numberInfo.numberType = phoneNumberType;

            // A parsable number with no region is still converted and returned, but is marked
            // invalid with an empty ISO code.
            String numberCountryIso = util.getRegionCodeForNumber(number);
            if (TextUtils.isEmpty(numberCountryIso)) {
                numberInfo.isValid = false;
                numberInfo.countryISO = "";
                numberInfo.countOfPotentialCountryISO = 0;
            } else {
                numberInfo.countryISO = numberCountryIso;
                numberInfo.countOfPotentialCountryISO = 1;
            }
        }

        // Replace or drop the leading "+" of the E.164 number as requested
        switch (format) {
          // E.164 always starts with '+'. Example: "+46701234567" gives "46701234567" for BARE and
          // "0046701234567" for LEADING_ZEROS.
          case BARE:
              standardizedNumber = standardizedNumber.substring(1);
              break;
          case LEADING_ZEROS:
              standardizedNumber = "00" + standardizedNumber.substring(1);
              break;
          default:
              break;
        }

        if (numberInfo != null) {
            numberInfo.phoneNumber = standardizedNumber;
        }
        return standardizedNumber;
    }

    private static HashMap<String, ArrayList<TempPhoneCode>> loadPhoneCodesDictionary() {
        String codesData = null;

        try {
            // The whole resource is read into memory, because the plist handler parses from a
            // string.
            InputStream is = ResFileBroker.getPhoneNumberPListInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer body = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null) {
                body.append(line).append("\n");
            }
            codesData = body.toString();

        } catch (IOException e) {
            return null;
        }

        PlistParserHandler handler = new PlistParserHandler(codesData);
        HashMap<String, ArrayList<TempPhoneCode>> dict = handler.getParsedCountryList();
        if (dict == null) {
            return null;
        }
        return dict;
    }

    /**
     * Specially remove prefix from phone number. Let the prefix format only
     * leaved to '+' and '00'.
     * 
     * @param phoneNumberStr
     *            Given phone number string
     * @return The phone number without prefix, empty string if the parameter
     *         is null
     */
    public static String removePhoneNumberPrefix(String phoneNumberStr) {
        if (phoneNumberStr == null) {
            return "";
        }
        // Only one prefix is removed: "+0046" gives "0046", and "0046" gives "46".
        if (phoneNumberStr.startsWith("+")) {
            return phoneNumberStr.substring(1);
        }

        if (phoneNumberStr.startsWith("00")) {
            return phoneNumberStr.substring(2);
        }

        return phoneNumberStr;
    }

    /**
     * Convert the phone number string to bare format. The function assumes that
     * the given phone number starting with country code. If no country code is
     * presented, it will use the ISO standard of phone number associated with
     * current logged in user as substitute
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @return Phone number described by string, null if invalid or empty
     */
    public static String toBareFormat(String phoneNumberStr) {
        return toBareFormat(phoneNumberStr, false);
    }

    /**
     * Similar with API toBareFormat(String) but with detail information.
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @param numberInfo
     *            receives the detail information of the number
     * @return true if the number is valid, false otherwise or if numberInfo
     *         is null
     */
    public static boolean toBareFormatWithResult(String phoneNumberStr,
            PhoneNumberDetailInfo numberInfo) {
        if (null == numberInfo) {
            return false;
        }

        innerConvertFormat(phoneNumberStr, PhoneNumFormats.BARE, numberInfo, false);
        return numberInfo.isValid;
    }

    /**
     * Similar with API toLeadingPlusFormat(String) but return the ISO code of
     * the detected country too
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @param numberInfo
     *            record of number info: detected ISO code
     * @return Phone number described by string, null if invalid or empty
     */
    public static String toLeadingPlugsFormatAndGetCountryISO(
            String phoneNumberStr, PhoneNumberDetailInfo numberInfo) {
        return innerConvertFormat(phoneNumberStr, PhoneNumFormats.LEADING_PLUGS,
                numberInfo, false);
    }

    /**
     * Convert phone number string to leading plus(+) format. The function
     * assumes that the given phone number starting with country code. If no
     * country code is presented, it will use the ISO standard of phone number
     * associated with current logged in user as substitute
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @return Phone number described by string, null if invalid or empty
     */
    public static String toLeadingPlusFormat(String phoneNumberStr) {
        return innerConvertFormat(phoneNumberStr,
                PhoneNumFormats.LEADING_PLUGS, null, false);
    }

    /**
     * Convert phone number string to leading zeros format. The function assumes
     * that the given phone number starting with country code. If no country
     * code is presented, it will use the ISO standard of phone number
     * associated with current logged in user as substitute
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @return Phone number described by string, null if invalid or empty
     */
    public static String toLeadingZerosFormat(String phoneNumberStr) {
        return innerConvertFormat(phoneNumberStr,
                PhoneNumFormats.LEADING_ZEROS, null, false);
    }

    /**
     * Convert the phone number string to bare format. The function assumes that
     * the given phone number starting with country code. If no country code is
     * presented, it will use the ISO standard of phone number associated with
     * current logged in user as substitute
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @param isForContactSync
     *            Whether the conversion is done for contact sync
     * @return Phone number described by string, null if invalid or empty
     */
    public static String toBareFormat(String phoneNumberStr,
            boolean isForContactSync) {
        // Separators are removed here, and innerConvertFormat strips them again before parsing.
        phoneNumberStr = PhoneNumberUtils.stripSeparators(phoneNumberStr);
        return innerConvertFormat(phoneNumberStr, PhoneNumFormats.BARE, null,
                isForContactSync);
    }

    /**
     * Similar with API toBareFormat(String) but with the given region code and
     * detail information.
     * 
     * @param phoneNumberStr
     *            String transmitted to convert format
     * @param regionCode
     *            Region used when the number has no country code
     * @param numberInfo
     *            receives the detail information of the number
     * @return true if the number is valid, false otherwise or if numberInfo
     *         is null
     */
    public static boolean toBareFormatWithResult(String phoneNumberStr,
            String regionCode, PhoneNumberDetailInfo numberInfo) {
        if (numberInfo == null) {
            return false;
        }

        innerConvertFormat(phoneNumberStr, regionCode, PhoneNumFormats.BARE, numberInfo, false);
        return numberInfo.isValid;
    }

    private static String innerConvertFormat(String phoneNumberStr,
            PhoneNumFormats format, PhoneNumberDetailInfo numberInfo,
            boolean isForContactSync) {
        // The fallback order is: the settings ISO code, then the country matched from the
        // username's prefix, then "SE". Only a null match falls back to "SE". An empty match is
        // passed on, and the other overload then returns null.
        String regionCode = SettingsManager.getInstance().getIsoCode();
        if (TextUtils.isEmpty(regionCode)) {
            // Fall back to the country of the logged in user's own number
            regionCode = getCountryFromPhoneNumber(
                    SettingsManager.getInstance().getUsername(), false);
            if (regionCode == null) {
                regionCode = DEFAULT_REGION_CODE;
            }
        }
        return innerConvertFormat(phoneNumberStr, regionCode, format,
                numberInfo, isForContactSync);
    }
}
