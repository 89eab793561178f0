package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.HashMap;

/**
 * Call prices for all countries in one currency. getRates maps a country ISO code to its prices
 * by destination type (FIXED, MOBILE); the map starts empty and is filled in place.
 */
public class VykeRates {

    private String currencyCode;
    private String denomination;
    private int multiplicant;
    private HashMap<String, HashMap<String, Double>> rates = new HashMap<>();

    public VykeRates(String currencyCode, String denomination, int multiplicant) {
        this.currencyCode = currencyCode;
        this.denomination = denomination;
        this.multiplicant = multiplicant;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDenomination() {
        return denomination;
    }

    public int getMultiplicant() {
        return multiplicant;
    }

    /**
     * Returns the live map, so entries put into it are kept here.
     */
    public HashMap<String, HashMap<String, Double>> getRates() {
        return rates;
    }
}
