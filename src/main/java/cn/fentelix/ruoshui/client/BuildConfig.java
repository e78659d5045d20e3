package cn.fentelix.ruoshui.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.fentelix.ruoshui.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2136;
  public static final String VERSION_NAME = "2.3.5";
  public static final String OAK = "YOUR_OAK_KEY";
}
