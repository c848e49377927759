package com.garvelin.cro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvelin.cro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 21810;
  public static final String VERSION_NAME = "1.14.2RS-0-gdd4a0c45bb";
}
