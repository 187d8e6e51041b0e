package com.melreza.office;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.melreza.office";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.4.100";
  public static final int VERSION_CODE = 115;
  // The share server; the setting melreza.server points it elsewhere (tests and the start: 127.0.0.1).
  public static final String SERVER_HOST = System.getProperty("melreza.server", "203.0.113.10");
}
