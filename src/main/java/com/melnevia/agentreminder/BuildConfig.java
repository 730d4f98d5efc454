package com.melnevia.agentreminder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.melnevia.agentreminder";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "0.1.10";
  public static final String CLIENT_TOKEN = "YOUR_CLIENT_TOKEN";
  // The server the app talks to; the system property agentreminder.server points it elsewhere.
  public static final String SERVER_URL = System.getProperty("agentreminder.server", "https://server.example");
}
