package cn.elrozo.student;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "stu.elrozo.cn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16230;
  public static final String VERSION_NAME = "1.6.30";
  public static final String STU_API_BASE_URL = "https://api.learner-app.example/";
  public static final String STU_CDN_BASE_URL = "https://cdns.learner-app.example/";
  public static final String STU_H5_BASE_URL = "https://m.learner-app.example/";
  public static final String STU_PAY_BASE_URL = "https://h5pay.learner-app.example/";
  public static final String STU_MEDIA_BASE_URL = "https://obs.learner-app.example/";
}
