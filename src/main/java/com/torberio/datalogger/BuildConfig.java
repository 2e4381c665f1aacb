package com.torberio.datalogger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.torberio.classroom.tmc";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "edu";
    public static final int VERSION_CODE = 49;
    public static final String VERSION_NAME = "3.0.6";
}
