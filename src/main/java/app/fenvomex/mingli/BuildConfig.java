package app.fenvomex.mingli;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.yorivela.mingli.offline";
  public static final String BUILD_TYPE = "webPreview";
  public static final String WEB_ORIGIN = "https://appassets.androidplatform.net";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.7.2";
}
