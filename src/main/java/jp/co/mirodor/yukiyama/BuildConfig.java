package jp.co.mirodor.yukiyama;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.mirodor.yukiyama";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 178;
  public static final String VERSION_NAME = "8.3.8";
}
