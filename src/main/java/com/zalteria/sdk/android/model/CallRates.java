/*
 * Plain holder for one country's calling rates, with separate landline and mobile prices set
 * through setters and left at 0 until set.
 */
package com.zalteria.sdk.android.model;

public class CallRates {

    private String countryCode;

    private float rateLandline;
    private float rateMobile;

    public String getCountryCode() {
        return countryCode;
    }

    public float getRateLandline() {
        return rateLandline;
    }

    public float getRateMobile() {
        return rateMobile;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode =  countryCode;
    }

    public void setRateLandline(float landline) {
        this.rateLandline = landline;
    }

    public void setRateMobile(float mobile) {
        this.rateMobile = mobile;
    }

    @Override
    public String toString() {
        // Mobile comes before landline, unlike the field order; for example, country SE with
        // mobile 0.5 and landline 0.2 prints SE , 0.5 , 0.2.
        return countryCode + " , " + rateMobile + " , " + rateLandline;
    }

}
