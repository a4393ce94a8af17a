package com.cymelia.docushare.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cymelia.docushare.android2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.6.6.34";
  public static final String FollowAnalyticsAppIdentifier = "FOLLOW_ANALYTICS_APP_ID_PLACEHOLDER";
  public static final String FollowAnalyticsApiToken = "FOLLOW_ANALYTICS_API_TOKEN_PLACEHOLDER";
}
