package uni.app.UNI1CF0FF7;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "uni.app.UNI1CF0FF7";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "31434630464637";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "1.0.0";
}
