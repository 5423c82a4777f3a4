package com.calvelin.studio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvelin.studio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 72;
  public static final String VERSION_NAME = "0.10.2-test";
  public static final String API_BASE_URL = "https://api.example";
}
