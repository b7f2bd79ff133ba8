package com.dranenix.dreamapp_android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.dranenix.dreamapp_android.ddaymanagercom";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ddaymanagercom";
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "2.2.12";
}
