package cn.milalor.house;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "cn.milalor.house";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.12";
  public static final String GIT_BRANCH = "feature/market";
  public static final String GIT_HASH = "09f44d0";
}
