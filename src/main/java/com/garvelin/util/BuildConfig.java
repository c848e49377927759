package com.garvelin.util;

/**
 * Build constants of the util module, in the form the Android build generates them.
 */
public final class BuildConfig {
  public static final java.util.Date BUILD_TIME = new java.util.Date(1700000000000L);
}
