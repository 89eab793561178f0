/*
 * Holds fixed English message strings for location logging or display, grouped as public constants
 * with no logic of their own. Each field is a compile-time constant String, so Java copies its
 * value into every class that reads it; after changing a text, those classes must be recompiled to
 * see the new value.
 */
package com.belbelio.android.util.location;

/**
 * A class which contains messages for displaying in the log or UI.
 */
public class LocationMessages {

    public static final String MSG_PERIODIC_UPDATES_REQUESTED = "Periodic updates requested";
    public static final String MSG_PERIODIC_UPDATES_STOPPED = "Periodic updates stopped";
    public static final String MSG_NO_ADDRESS_FOUND = "No address found for location";
    public static final String MSG_NO_CONNECTION_CANNOT_REQUEST = "No connection: Cannot request location";
    public static final String MSG_NO_GEOCODER_AVAILABLE = "Cannot get address. No geocoder available.";
    public static final String MSG_LOCATION_NOT_AVAILABLE = "Location not available";
    public static final String MSG_STOPPING_PERIODIC_UPDATES = "Stopping periodic updates";
    public static final String MSG_PLAY_SERVICES_AVAILABLE = "Google Play services is available";
    public static final String MSG_START_UPDATES = "Start Updates";
    public static final String MSG_STOP_UPDATES = "Stop Updates";
    public static final String MSG_PLAY_SERVICES_NOT_AVAILABLE = "Google Play services is not available on your device.";
    public static final String MSG_LOCATION_SERVICES_CONNECTED = "Location services connected";
    public static final String MSG_LOCATION_SERVICES_DISCONNECTED = "Location services disconnected";
}
