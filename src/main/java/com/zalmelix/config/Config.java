package com.zalmelix.config;

public class Config {

    public static final String C2DM_SENDER = "push@zalmelix.com";
    public static final String C2DM_MESSAGE_EXTRA = "message";

    /**
     * The API and media hosts, each overridable by a JVM system property, so that runs and tests
     * point the app at a local stand-in.
     */
    public static final String API_BASE_URL = System.getProperty("zalmelix.api.url", "https://api.zalmelix.com");
    public static final String MEDIA_BASE_URL = System.getProperty("zalmelix.media.url", "https://media.zalmelix.com");
}
