package com.zalteria.sdk.android.internal.innerapi.model;

/**
 * One entry of the cached transaction history. SettingsManager fills it through
 * FEResponseParser.mapJsonToObject, which sets each field from the JSON key of the same name, so
 * the field names are the JSON keys and a no-argument constructor is required.
 */
public class TransactionHistory {

    private double localAmount;
    private double bonus;
    private String localCurrency;
    private String topupTime;

    public TransactionHistory() {
    }

    public double getBonus() {
        return bonus;
    }

    public double getLocalAmount() {
        return localAmount;
    }

    public String getLocalCurrency() {
        return localCurrency;
    }

    /**
     * Text as stored, read by the app as "yyyy-MM-dd HH:mm:ss" in UTC.
     */
    public String getTopupTime() {
        return topupTime;
    }
}
