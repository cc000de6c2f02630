package com.renvabex.tochki;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvabex.tochki";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1034104;
  public static final String VERSION_NAME = "1.3.41.4";
  public static final long BUILD_TIME = 1712610003191L;
  public static final boolean SAFE_MODE_ENABLED_IN_DEBUG = false;
  public static final int FLOG_MAX_NUMBER_OF_LINES_IN_BUFFER = 10;
}
