package com.belbelio.android.util;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.util.HashMap;
import java.util.Locale;

public class LocaleUtils {
    private static HashMap<String,String> localeMap;
    /**
     * Maps the current locale through the table, e.g. "zh_TW" gives "zh-Hant". Otherwise the bare
     * language is returned, e.g. "de_DE" gives "de". "en" is used only when the language is empty.
     */
    public static String getLocaleCode() {
        Resources res = ZalteriaSDK.getContext().getResources();
        Configuration config = res.getConfiguration();
        Locale currentLocale = config.locale;
        String key = currentLocale.getLanguage() + "_" + currentLocale.getCountry();
        String value = lookupLocaleCode(key);
        if (value != null) {
            return value;
        }

        // If still nothing was found, then we individually lookup
        // if the language can be found.
        String languageCode = currentLocale.getLanguage();
        if (languageCode != null && languageCode.length() > 0) {
            return languageCode;
        }

        // If all else fails, then return a generic "en" language code
        return "en";
    }
    private static String lookupLocaleCode(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        // Built lazily on first lookup without locking. Concurrent first calls each build an
        // identical map.
        if (localeMap == null) {
            buildLocaleMap();
        }
        // Keys use language and country joined with an underscore. Any variant or script of the
        // locale is not part of the key.
        return localeMap.get(key);
    }
    private static void buildLocaleMap () {
        HashMap<String,String> map = new HashMap<String,String>();

        map.put("en_AU", "en-AU");
        map.put("en_GB", "en-GB");
        map.put("en_CA", "en-CA");
        map.put("es_MX", "es-MX");
        map.put("fr_CA", "fr-CA");
        map.put("pt_BR", "pt-BR");
        map.put("zh_CN", "zh-Hans");
        map.put("zh_HK", "zh-HK");
        map.put("zh_TW", "zh-Hant");

        localeMap = map;

    }
}
