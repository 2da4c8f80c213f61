package cc.galvevo.quiz.child;

public final class BuildConfig {
  public static final String APPLICATION_ID = "cc.galvevo.quiz.child";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String SERVER = "https://api.example";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "2.2.2";
}
