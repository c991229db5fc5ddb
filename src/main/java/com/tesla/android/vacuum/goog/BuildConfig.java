package com.tesla.android.vacuum.goog;

/**
 * The build's constants, as the Android build would generate them for this release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tesla.android.vacuum.goog";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10113;
    public static final String VERSION_NAME = "3.3.3";
}
