package com.zalteria.sdk.android.internal.common.model;

import com.zalteria.sdk.android.model.CallRates;

/**
 * This class is used to store details of each country details used in currency.
 * (rate fixed,mobile)
 */
public class CountryListItem {
    public static final String FREE_CAMPAIGN = "FREE_CAMPAIGN";
    private String countryIso;
    private String minutesFixed;
    private String minutesMobile;
    private String rateFixed;
    private String rateMobile;
    private String currencyCode;

    public CountryListItem() {

    }

    /**
     * @return Converted instance of {@link CallRates}. The fields of the instance are set
     * according to the parameters of this instance
     */
    public CallRates convertToCallingRate() {
        // Float.parseFloat throws on an empty string, so both rates must hold numeric text (for
        // example "0.05") before this is called. The setters turn null into "", which fails here
        // too. Minutes and currency are not carried over.
        CallRates callRates = new CallRates();
        callRates.setCountryCode(countryIso);
        callRates.setRateLandline(Float.parseFloat(rateFixed));
        callRates.setRateMobile(Float.parseFloat(rateMobile));
        return  callRates;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getMinutesFixed() {
        return minutesFixed;
    }

    public String getMinutesMobile() {
        return minutesMobile;
    }

    public String getRateFixed() {
        return rateFixed;
    }

    public String getRateMobile() {
        return rateMobile;
    }

    public void setCountryIsoCode(String countryCode) {
        // Each setter stores "" in place of null, so a getter never returns null after its setter
        // has run.
        if (countryCode == null) {
            countryCode = "";
        }
        this.countryIso = countryCode;
    }

    public void setCurrencyCode(String currencyCode) {
        if (currencyCode==null) {
            currencyCode= "";
        }
        this.currencyCode=currencyCode;
    }

    public void setMinutesFixed(String minutesFixed) {
        if (minutesFixed==null) {
            minutesFixed= "";
        }
        this.minutesFixed = minutesFixed;
    }

    public void setMinutesMobile(String minutesMobile) {
        if (minutesMobile==null) {
            minutesMobile= "";
        }
        this.minutesMobile = minutesMobile;
    }

    public void setRateFixed(String rateFixed) {
        if (rateFixed == null) {
            rateFixed = "";
        }
        this.rateFixed = rateFixed;
    }

    public void setRateMobile(String rateMobile) {
        if (rateMobile == null) {
            rateMobile = "";
        }
        this.rateMobile = rateMobile;
    }

    /**
     * CountryListItem constructor, that initialise the fields of this class
     * according to the passed parameters.
     * @param currencyCode currency code of current currency
     * @param callingRate calling rate for the country
     */
    public CountryListItem(String currencyCode, CallRates callingRate) {
        // Unlike the setters, the constructors store arguments as given, null included. Here both
        // minutes fields stay null.
        this.currencyCode = currencyCode;
        this.countryIso = callingRate.getCountryCode();
        // Rates are kept as text so that convertToCallingRate can parse them back with
        // Float.parseFloat.
        this.rateFixed = String.valueOf(callingRate.getRateLandline());
        this.rateMobile = String.valueOf(callingRate.getRateMobile());

    }

    /**
     * @param countryIso Country ISO code of country
     * @param currencyCode Currency ISO code
     */
    public CountryListItem(String countryIso, String currencyCode) {
        this.countryIso = countryIso;
        this.currencyCode = currencyCode;
    }

    /**
     *
     * @param countryIso ISO code of this country
     * @param currencyCode currency code for this country
     * @param rateFixed Rate for land line call
     * @param rateMobile Rate for mobile call
     * @param minutesFixed minutes for land line
     * @param minutesMobile minutes for mobile
     */
    public CountryListItem(String countryIso, String currencyCode, String rateFixed, String rateMobile,
                           String minutesFixed, String minutesMobile) {
        this.countryIso = countryIso;
        this.rateFixed = rateFixed;
        this.rateMobile = rateMobile;
        this.minutesFixed = minutesFixed;
        this.minutesMobile = minutesMobile;
        this.currencyCode = currencyCode;
    }
}
