package belrevik.influxaudiobook;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "belrevik.influxaudiobook";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "2.4.5";
  // Fields from default config.
  public static final String API_URL = "https://api.service.example/";
}
