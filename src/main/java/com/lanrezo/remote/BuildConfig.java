package com.lanrezo.remote;

public final class BuildConfig {
      public static final String APPLICATION_ID = "com.lanrezo.remote.dev";
      public static final String BUILD_TYPE = "release";
      public static final int VERSION_CODE = 89;
      public static final String VERSION_NAME = "1.0.88";
      public static final boolean DEBUG = false;
      public static final boolean GUEST_SANDBOX = false;
      public static final boolean MENU_SANDBOX = false;
}
