/*
 * Plain data holder for one row of the purchase table, filled by PurchaseDao.readPurchase with one
 * setter per column and read back through getters. It keeps no rules of its own: the DAO turns the
 * 0/1 flag columns into booleans and the stored ordinal into a PurchaseType before setting them.
 */
package com.belbelio.android.storage;

/**
 *
 * Represents an inapp purchase record in the local database.
 */
public class PurchaseRecord {
    /**
     * Primary key of the row, usable with PurchaseDao.getPurchaseById and deleteById.
     */
    private long id;
    /**
     * NULL in the table while the purchase is pending; PurchaseDao matches rows by this token for
     * deletion and verification updates.
     */
    private String purchaseToken;
    private String purchaseData;
    private String transactionSignature;
    /**
     * Stored as 1 or 0; readPurchase treats any value other than 1 as false.
     */
    private boolean consumed;
    private boolean verified;
    private String productId;
    /**
     * profileName, countryCode, cityId and durationId are null for top-up purchases.
     */
    private String profileName;
    private String countryCode;
    private String cityId;
    private String durationId;
    /**
     * Set only by renew-profile inserts; null for the other two purchase types.
     */
    private String profileNumber;
    private String orderId;
    private String purchaseTime;
    /**
     * Which flow created the purchase, decoded from the stored ordinal.
     */
    private PurchaseType purchaseScreenType;
    /**
     * Raw integer from purchase_state; inserts start it at 0.
     */
    private int purchaseState;

    public PurchaseRecord() {

    }


    public void setPurchaseScreenType(PurchaseType type) {
        this.purchaseScreenType = type;
    }

    public void setTransactionSignature(String signature) {
        this.transactionSignature = signature;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(String purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setVerified(boolean purchaseVerified) {
        this.verified = purchaseVerified;
    }

    public String getCityId() {
        return this.cityId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getDurationId() {
        return this.durationId;
    }

    public long getId() {
        return this.id;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public String getProductId() {
        return this.productId;
    }

    public String getProfileName() {
        return this.profileName;
    }

    public String getProfileNumber() {
        return this.profileNumber;
    }

    public String getPurchaseData() {
        return this.purchaseData;
    }

    public PurchaseType getPurchaseScreenType() {
        return this.purchaseScreenType;
    }

    public String getTransactionSignature() {
        return this.transactionSignature;
    }

    public int getPurchaseState() {
        return this.purchaseState;
    }

    public String getPurchaseTime() {
        return this.purchaseTime;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public boolean isConsumed() {
        return this.consumed;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDurationId(String durationId) {
        this.durationId = durationId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setProfileNumber(String profileNumber) {
        this.profileNumber = profileNumber;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

}
