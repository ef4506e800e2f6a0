package fr.cynenex.scanmycar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.peugeot.scanmypeugeotapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "peugeotSdlProd";
  public static final int VERSION_CODE = 306;
  public static final String VERSION_NAME = "4.2.5";
}
