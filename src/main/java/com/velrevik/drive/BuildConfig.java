package com.velrevik.drive;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velrevik.drive";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 82;
    public static final String VERSION_NAME = "0.1.82";
    /** Whether this release ships the in-app self-updater. */
    public static final boolean SELF_UPDATE = true;
}
