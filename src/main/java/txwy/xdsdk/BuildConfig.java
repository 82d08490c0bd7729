package txwy.xdsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "txwy.xdsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CLJJ_160514";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";


}
