package se.brisatra.quizkampen.base;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.brisatra.quizkampen.nl.lite";
  public static final String BUILD_TYPE = "qkrelease";
  public static final String FLAVOR = "nl_qLite";
  public static final int VERSION_CODE = 1473;
  public static final String VERSION_NAME = "4.7.6";
  // Fields from product flavor: nl_qLite
  public static final String FLAVOR_language = "nl_q";
  public static final String FLAVOR_type = "lite";
}
