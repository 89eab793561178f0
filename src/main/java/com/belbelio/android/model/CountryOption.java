/*
 * Describes one country row: its code, optional country and top-country objects, a sort index, a
 * list section and rates keyed by string. toString gives a lowercase, localized country name, or
 * an empty string for top countries.
 */
package com.belbelio.android.model;

import android.text.TextUtils;

import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.model.CountryInfo;

import java.util.HashMap;
import java.util.Locale;

public class CountryOption {

    public String countryCode;

    @Deprecated
    public CountryInfo countryInfo;

    public IAContactsManager.TopCountry topCountry;

    public int sortIndex;

    /**
     * The list section this country is shown in (rates list: 0 top countries, 1 all countries).
     */
    public int headerId;

    public HashMap<String, Double> rates = new HashMap<>();


    @Override
    public String toString() {
        if (topCountry != null) {
            return ""; // no name displayed for top countries
        } else if(countryInfo != null && countryInfo.getCountryCode() != null) {
            // countryInfo's code is preferred over countryCode. Locale("", "de") gives "germany"
            // when the default locale is English.
            return new Locale("", countryInfo.getCountryCode()).getDisplayCountry().toLowerCase();
        } else if (!TextUtils.isEmpty(countryCode)) {
            return new Locale("", countryCode).getDisplayCountry().toLowerCase();
        }
        return "";
    }
}
