/*
 * Holds one purchasable top-up offer as plain string fields. They are filled either through
 * setters after the no-argument constructor or through one of two all-at-once constructors. No
 * value is parsed or validated, so prices, percentages and points stay exactly as given. Two
 * prices are kept apart: one is read and written through the FES accessors, the other through the
 * Play accessors.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class TopUpPackage {

    private String packageName;
    /**
     * Backs getPriceFromFES and setPriceFromFES; toString and the constructors use this field
     * directly under its own name.
     */
    private String price;
    private String description;
    private String priceFromPlay;
    private String currencyCode;
    private String packageId;
    private String bonusPercent;
    private String points;

    public TopUpPackage() {

    }

    public String getBonusPercent() {
        return bonusPercent;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPoints() {
        return points;
    }

    public String getPriceFromFES() {
        return price;
    }

    public String getPriceFromPlay() {
        return priceFromPlay;
    }

    public void setBonusPercent(String bonusPercent) {
        this.bonusPercent = bonusPercent;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPoints(String points) {
        this.points = points;
    }

    public void setPriceFromFES(String price) {
        this.price = price;
    }

    public void setPriceFromPlay(String priceFromPlay) {
        this.priceFromPlay = priceFromPlay;
    }

    @Override
    public String toString() {
        // Prints only the id, FES price, currency, name and bonus; description, Play price and
        // points are left out, and unset fields print as null.
        return packageId + " , " + price + " , " + currencyCode + " , " + packageName + " , " + bonusPercent;
    }

    /**
     * Leaves description and points null. Mind the argument order: the FES price comes second and
     * the Play price fifth.
     */
    public TopUpPackage(String packageId, String price, String currencyCode, String packageName, String priceFromPlay, String bonusPercent) {
        this.packageId = packageId;
        this.price = price;
        this.currencyCode = currencyCode;
        this.packageName = packageName;
        this.bonusPercent = bonusPercent;
        this.priceFromPlay = priceFromPlay;
    }

    /**
     * Same as the six-argument form, but it also fills points from the last argument; description
     * still stays null.
     */
    public TopUpPackage(String packageId, String price, String currencyCode, String packageName, String priceFromPlay, String bonusPercent,String point) {
        this.packageId = packageId;
        this.price = price;
        this.currencyCode = currencyCode;
        this.packageName = packageName;
        this.bonusPercent = bonusPercent;
        this.priceFromPlay = priceFromPlay;
        this.points = point;
    }
}
