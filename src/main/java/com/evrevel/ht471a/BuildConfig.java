package com.evrevel.ht471a;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.evrevel.ht470a";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4";
  public static final int VERSION_CODE = 6;
}
