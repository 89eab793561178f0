/*
 * Settings load lazily on the first getValue call and stay cached in a static field for the rest
 * of the process; synchronization keeps concurrent first calls from loading twice.
 */
package com.belbelio.android.util;

import com.jaltebex.VykeApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import timber.log.Timber;

/**
 * Reads the app's settings from assets/config.properties.
 */
public class ConfigReader {

    private static final String CONFIG_FILE = "config.properties";

    private static Properties properties;

    public static synchronized String getValue(String key, String defaultValue) {
        // The field is set before loading, so a missing or unreadable file leaves it empty and is
        // never retried; every key then returns its default.
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = VykeApplication.getInstance().getAssets().open(CONFIG_FILE)) {
                properties.load(in);
            } catch (IOException e) {
                Timber.w(e, "No %s", CONFIG_FILE);
            }
        }
        return properties.getProperty(key, defaultValue);
    }
}
