package com.zalteria.sdk.android;

/**
 *
 * public class PhoneNumber
 *
 * Represents a phone number and related information.
 *
 */
public class PhoneNumber extends ContactIdentifier {

    protected String normalizedNumber;
    protected String countryISO;

    /**
     * Returns the country ISO code related to the number.
     *
     * @return the country ISO code related to the number
     */
    public String getCountryISO() {
        return countryISO;
    }

    /**
     * Returns the normalized phone-number.
     *
     * @return the normalized phone-number, or an empty string if none is set
     */
    public String getNormalizedNumber() {
        // Never returns null. A missing number comes back as "".
        return normalizedNumber == null ? "" : normalizedNumber;
    }

    /**
     * Sets the country ISO code for the number.
     *
     * @param countryISO - the country ISO code for the number
     */
    public void setCountryISO(String countryISO) {
        // Null is stored as "". getCountryISO() therefore returns null only if this setter was
        // never called.
        if (countryISO == null) {
            this.countryISO = "";
        }
        else {
            this.countryISO = countryISO;
        }
    }

    /**
     * Sets the normalized phone number.
     *
     * @param normalizedNumber - the normalized phone number
     */
    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

}
