package com.belbelio.android.util.location;

/**
 * A class containing available priorities for use with LocationHelper.setPriority(int) method.
 */
public final class LocationPriorities {

    /**
     * Used with setPriority This is the most accurate way to get the location. Being the most
     * accurate, it's also the most likely to consume the most power.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Used with setPriority This is slightly less accurate than #PRIORITY_HIGH_ACCURACY. This
     * priority uses WiFi, cell, and GPS to get the location.
     */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Used with setPriority The most passive location type: it will only receive locations when
     * other apps on your device request a location. It does not proactively request locations and
     * will therefore use the least amount of power of the available options.
     */
    public static final int PRIORITY_NO_POWER = 105;

    /**
     * Used with setPriority This is a low power priority that uses only WiFi and cell towers to
     * get the location. This priority provides location updates with "city" level accuracy.
     */
    public static final int PRIORITY_LOW_POWER = 104;
}
