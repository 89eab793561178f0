/*
 * Holds two private compile-time constants that nothing outside this class can read.
 */
package com.belbelio.android.config;

public class AppFlags {
    private static final boolean debugMode = false;
    private static final String labelKey = "a";
}
