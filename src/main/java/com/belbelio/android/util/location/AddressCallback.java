package com.belbelio.android.util.location;

/**
 * An interface for getting address.
 */
public interface AddressCallback {
    /**
     * This function is Callback function. get the address from the location
     * lat, lng
     */
    void getAddress(String address);

    /**
     * get the error message from address
     */
    void errorMessage(String message);
}
