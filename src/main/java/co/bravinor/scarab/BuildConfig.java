package co.bravinor.scarab;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.bravinor.scarab";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bravinor";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.2.1";
  public static final boolean SCARAB_TELEMETRY_DISABLED = false;
  public static final String SCARAB_INGEST_URL = "";
  public static final String SCARAB_ANON_KEY = "";
}
