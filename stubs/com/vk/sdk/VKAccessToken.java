package com.vk.sdk;

/**
 * Stand-in for the VK SDK's access token (no VK service here): made by a login of the local
 * account, held in memory for the process.
 */
public class VKAccessToken {

    private static VKAccessToken sCurrent;

    public final String accessToken;
    public final String userId;
    public final String email;

    VKAccessToken(String accessToken, String userId, String email) {
        this.accessToken = accessToken;
        this.userId = userId;
        this.email = email;
    }

    public static synchronized VKAccessToken currentToken() {
        return sCurrent;
    }

    static synchronized void setCurrent(VKAccessToken token) {
        sCurrent = token;
    }
}
