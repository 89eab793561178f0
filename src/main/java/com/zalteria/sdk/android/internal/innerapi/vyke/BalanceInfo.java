/*
 * Carries one snapshot of an account balance: tariff name, currency, numeric and preformatted
 * balance, a list of credit bundles and a USIM flag. The four constructor values are set once and
 * the bundle list starts empty. Setters can later replace any field.
 */
package com.zalteria.sdk.android.internal.innerapi.vyke;

import java.util.ArrayList;

public class BalanceInfo {

    private String mTariff;
    private String mCurrency;
    private float mBalance;
    private String mFormattedBalance;
    /**
     * Returned and replaced by reference, so changes a caller makes to the list from getBundleList
     * show up in this object.
     */
    private ArrayList<CreditBundle> mCreditBundles;
    /**
     * Stays false until setUsim is called.
     */
    private boolean isUsim = false;

    public BalanceInfo(String mTariff, String mCurrency, float mBalance, String mFormattedBalance) {
        this.mTariff = mTariff;
        this.mCurrency = mCurrency;
        this.mBalance = mBalance;
        this.mFormattedBalance = mFormattedBalance;
        mCreditBundles = new ArrayList<CreditBundle>();
    }

    public float getBalanceValue() {
        return mBalance;
    }

    public ArrayList<CreditBundle> getBundleList() {
        return mCreditBundles;
    }

    public String getCurrencyCode() {
        return mCurrency;
    }

    public String getFormattedBalance() {
        return mFormattedBalance;
    }

    public String getTariffName() {
        return mTariff;
    }

    public boolean isUsim() {
        return isUsim;
    }

    public void setBalanceValue(float mBalance) {
        this.mBalance = mBalance;
    }

    public void setBundleList(ArrayList<CreditBundle> mCreditBundles) {
        this.mCreditBundles = mCreditBundles;
    }

    public void setFormattedBalance(String mFormattedBalance) {
        this.mFormattedBalance = mFormattedBalance;
    }

    public void setTariffName(String mTariff) {
        this.mTariff = mTariff;
    }

    public void setUsim(boolean isUsim) {
        this.isUsim = isUsim;
    }

    /**
     * Despite its getter-style name, this overload writes the currency; it is the only way to
     * change mCurrency after construction.
     */
    public void getCurrencyCode(String mCurrency) {
        this.mCurrency = mCurrency;
    }

}
