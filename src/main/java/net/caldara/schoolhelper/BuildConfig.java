package net.caldara.schoolhelper;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mzxztech.schoolhelper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zysy";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6";
  public static final int PROJECT_VERSION = 1;
  public static final int CHANNEL_ID = 100;
}
