package com.rendavan.frotcomfree;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rendavan.frotcomfree";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1150000;
  public static final String VERSION_NAME = "v1.0.15-0";
}
