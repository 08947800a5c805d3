package jp.gr.java_conf.ken1.sampler1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.gr.java_conf.ken1.sampler1";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.06.22";
  public static final int VERSION_CODE = 32;
}
