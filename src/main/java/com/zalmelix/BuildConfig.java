package com.zalmelix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.zalmelix";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 2006212204;

  public static final String VERSION_NAME = "2020.06.21.2204";
}
