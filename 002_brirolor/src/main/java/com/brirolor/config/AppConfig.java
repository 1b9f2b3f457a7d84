/*
 * Holds fixed build constants for the app: package id, build type, flavor, version code, version
 * name and a debug switch.
 */
package com.brirolor.config;

public final class AppConfig {
  public static final String APP_PACKAGE = "com.brirolor.equipment";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "v1.0.3 build20171107";
  public static final boolean DEBUG =  false ;
}
