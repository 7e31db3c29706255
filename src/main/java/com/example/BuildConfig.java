package com.example;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.tivikeys.keyboard";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 9;

  public static final String VERSION_NAME = "0.1.8";
}
