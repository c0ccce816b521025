package com.brivero.firemapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.brivero.firemapper.enterprise";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "enterprise";
  public static final int VERSION_CODE = 184;
  public static final String VERSION_NAME = "1.184";
  public static final long BUILD_TIME = 1668770211159L;
  public static final boolean ENTERPRISE = true;
}
