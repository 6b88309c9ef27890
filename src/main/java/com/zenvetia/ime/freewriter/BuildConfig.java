package com.zenvetia.ime.freewriter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvetia.ime.freewriter.play";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official";
  public static final int VERSION_CODE = 78;
  public static final String VERSION_NAME = "3.7.12-official";
  public static final long TIMESTAMP = 1776129457754L;
}
