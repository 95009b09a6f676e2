package com.fentebex.oneround;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fentebex.oneround.seller";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "seller";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "2.1";
  public static final String APP_VARIANT = "seller";
  public static final String DISTRIBUTION_CHANNEL = "direct";
  public static final String HOME_URL = "https://shop.example/order/app_entry.php?app=seller";
  public static final String DEEP_LINK_SCHEME = "oneroundseller";
  public static final String USER_AGENT_TOKEN = "OneRoundSellerApp";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final String FIREBASE_APP_ID = "";
  public static final String FIREBASE_SENDER_ID = "";
  public static final String FIREBASE_API_KEY = "";
}
