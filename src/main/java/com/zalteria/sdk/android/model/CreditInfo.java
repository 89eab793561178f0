/*
 * Snapshot of an account's credit: amount, currency code, last sync time, and an expiry date that
 * is filled only through setExpireDate. The two constructors take the amount either as text, which
 * is parsed with a fallback, or as a Float.
 */
package com.zalteria.sdk.android.model;

import java.util.Date;

public class CreditInfo {

    private float credit;
    private String currencyCode;
    private Date expireDate;
    private long lastSyncTime;

    /**
     * Starts at 0, and Float.valueOf replaces it only when the text parses, so an amount such as
     * "12.5" becomes 12.5 while "abc" leaves credit at 0.
     */
    public CreditInfo(String creditAmount, String currency, long lastModifiedTime) {
        float creditAmountFloat = 0f;

        try {
            creditAmountFloat = Float.valueOf(creditAmount);
        } catch (NumberFormatException e) {
        }

        this.credit = creditAmountFloat;
        this.currencyCode = currency;
        this.lastSyncTime = lastModifiedTime;
    }

    /**
     * The Float is unboxed into the primitive credit field.
     */
    public CreditInfo(Float creditAmount, String currency, long lastModifiedTime) {
        this.credit = creditAmount;
        this.currencyCode = currency;
        this.lastSyncTime = lastModifiedTime;
    }

    public float getCredit() {
        return credit;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setCredit(float credit) {
        this.credit = credit;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    @Override
    public String toString() {
        // The expiry date is left out; for example, credit 12.5, currency EUR and sync time 1000
        // print 12.5 , EUR , 1000.
        return credit + " , " + currencyCode + " , " + lastSyncTime;
    }
}
