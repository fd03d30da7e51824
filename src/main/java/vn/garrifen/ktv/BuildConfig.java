package vn.garrifen.ktv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.garrifen.ktv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "a40";
  public static final int VERSION_CODE = 610;
  public static final String VERSION_NAME = "9";
  public static final String API_ROOT_URL = "http://api.pro.vendor.example/";
  public static final String API_CRASH_LOG = "http://api.pro.vendor.example/app/crash-report";
  public static final String API_KEY = "YOUR_API_KEY";
  public static final String APP_RELEASE_TYPE = "release";
  public static final String APP_TYPE = "A40";
  public static final String OTA_FLAVOR = "A40";
}
