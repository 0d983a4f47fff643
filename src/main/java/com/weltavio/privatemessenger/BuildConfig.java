package com.weltavio.privatemessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltavio.privatemessenger.beta";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0 beta 25";
  public static final int VERSION_CODE = 72;
  public static final String DEFAULT_SERVER_URL = "https://server.example";
}
