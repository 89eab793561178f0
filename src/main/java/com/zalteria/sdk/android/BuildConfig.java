package com.zalteria.sdk.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalteria.sdk.android";
  public static final String BUILD_TYPE = "release";
  // Field from build type: release
  public static final boolean ENABLE_DEBUG_LOGGING = false;
}
