/*
 * Three compile-time boolean switches: the debug UI is off, while recording and logging are on.
 */
package com.belbelio.android.util;

/**
 * Various compile-time flags.
 */
public class BuildFlags {

	public static final boolean ENABLE_DEBUG_UI = false;

	public static final boolean ENABLE_RECORDING = true;

	public static final boolean ENABLE_LOGGING = true;
}
