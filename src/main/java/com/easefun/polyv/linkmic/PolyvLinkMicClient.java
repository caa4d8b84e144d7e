/*
 * Process-wide holder for the app id and secret used to sign token requests. Call setAppIdSecret
 * before any token renewal, or requestToken concatenates nulls as the text "null".
 */
package com.easefun.polyv.linkmic;

public class PolyvLinkMicClient {
    private static PolyvLinkMicClient instance;
    private String appId;
    private String appSecret;

    /**
     * Lazily creates the single instance, checking once without the lock and again inside it.
     */
    public static PolyvLinkMicClient getInstance() {
        if (instance == null) {
            synchronized (PolyvLinkMicClient.class) {
                if (instance == null) {
                    instance = new PolyvLinkMicClient();
                }
            }
        }
        return instance;
    }


    public void setAppIdSecret(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }
}
