package com.brirolor.mqtt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brirolor.mqtt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "v1.0.3 build20171107";
  public static final boolean SHOW_TRACE = false;
}
