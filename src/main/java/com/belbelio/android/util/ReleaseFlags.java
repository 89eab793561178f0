package com.belbelio.android.util;

/**
 * Development settings that stay disabled in release builds.
 */
public class ReleaseFlags {

    /**
     * ENABLE_STRICT_MODE: enables StrictMode for the application.
     */
    public static final boolean ENABLE_STRICT_MODE = false;
}
