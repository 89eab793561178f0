/*
 * Compile-time constants for one release build: application and flavor identifiers, SDK level,
 * version name and build number, service credentials, a log tag, and on/off switches for
 * debugging, strict mode, analytics, a mock server, push and call recording. As static final
 * primitives and strings, they are inlined wherever they are referenced.
 */
package com.belbelio.android;

public final class AppConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.wantok.vtl";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "wantok";
    public static final int SDK_LEVEL = 29;
    public static final String VERSION_NAME = "0.1.23";
    public static final int BUILD_NUMBER = 10;
    public static final String APP_GUID = "YOUR_APP_GUID";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    public static final String LOG_TAG = "AppLog";
    public static final boolean ENABLE_STRICT_MODE = false;
    public static final boolean ENABLE_ANALYTICS = true;
    public static final boolean USE_MOCK_SERVER = false;
    public static final boolean ENABLE_PUSH = true;
    public static final boolean ENABLE_CALL_RECORDING = true;
}
