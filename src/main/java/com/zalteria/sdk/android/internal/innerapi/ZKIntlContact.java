package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.Contact;

/**
 * Zalteria model data class carries the international contact information.
 * <p/>
 * This class is similar to model class {@link Contact}.
 * Refer javadoc comments for definitions to fields and getter/setter methods defined in
 * this class.
 */
public class ZKIntlContact extends Contact {

    /**
     * Recorded phone number
     */
    protected String phoneNumber;
    /**
     * Recorded region code
     */
    protected String regionCode;

    /**
     * @return internal contact phone number
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @return internal contact region
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Setter phone number
     *
     * @param phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Setter region code
     *
     * @param regionCode
     */
    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Never returns null. A contact with no displayName prints as an empty string, so it can be
     * shown or concatenated without a null check.
     */
    @Override
    public String toString() {
        // displayName is inherited from Contact and is not set anywhere in this class.
        return (displayName == null ? "" : displayName);
    }
}
