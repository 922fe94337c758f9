package com.dalredor.coffee;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.dalredor.coffee";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
