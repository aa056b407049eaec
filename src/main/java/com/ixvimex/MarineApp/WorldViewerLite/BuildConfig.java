package com.ixvimex.MarineApp.WorldViewerLite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvimex.MarineApp.WorldViewerLite";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "45.1";
  public static final int VERSION_CODE = 310;
}
