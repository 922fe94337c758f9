package se.galdevik.link;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.galdevik.link";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fat";
  public static final int VERSION_CODE = 167701;
  public static final String VERSION_NAME = "6.2.1677";
}
