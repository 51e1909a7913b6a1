package com.elrito.bukurekeningonline;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrito.bukurekeningonline";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20725;
  public static final String VERSION_NAME = "2.0725";
}
