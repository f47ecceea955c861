package it.calvinex.toys.piano;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.calvinex.toys.piano";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "";
  @Deprecated
  public static final String PACKAGE_NAME = "it.calvinex.toys.piano";
}
