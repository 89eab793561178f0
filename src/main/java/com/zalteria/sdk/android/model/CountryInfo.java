/*
 * Serializable country descriptor holding a display name, a dialing code and a country code, with
 * createDefault giving a filled-in fallback instance.
 */
package com.zalteria.sdk.android.model;

import java.io.Serializable;

public class CountryInfo implements Serializable {

    /**
     * A fixed serial version keeps stored instances readable for as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private String name;
    private String isdCode;
    private String countryCode;

    /**
     * Builds a new instance on every call, so a caller can change it without affecting other
     * callers.
     */
    public static CountryInfo createDefault() {
        CountryInfo country =  new CountryInfo();
        country.setName("Sweden");
        // The dialing code is stored as digits only, without a leading plus sign.
        country.setIsdCode("46");
        country.setCountryCode("SE");
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getIsdCode() {
        return isdCode;
    }

    public String getName() {
        return name;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setIsdCode(String isdCode) {
        this.isdCode = isdCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // For example, the default instance prints CountryInfo { name = Sweden isdCode=46
        // countryCode=SE }.
        return this.getClass().getSimpleName() + " { name = " + name + " isdCode=" + isdCode + " countryCode=" + countryCode + " }";
    }

}
