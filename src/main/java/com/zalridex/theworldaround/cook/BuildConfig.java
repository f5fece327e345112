package com.zalridex.theworldaround.cook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalridex.theworldaround.cook";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm7";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.7";
  public static final int VALUE = 1;
}
