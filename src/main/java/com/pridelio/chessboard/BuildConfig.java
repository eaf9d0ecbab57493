package com.pridelio.chessboard;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.pridelio.chessboard";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "3.0.1";
}
