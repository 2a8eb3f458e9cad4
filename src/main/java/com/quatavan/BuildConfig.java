package com.quatavan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.quatavan";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1000;
    public static final String VERSION_NAME = "1.0.0";
    // Field from build type: release
    public static final boolean RELEASE_DEBUG = false;
}
