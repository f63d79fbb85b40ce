package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Stand-in for the VK SDK's entry point (no VK service here). login signs in the stand-in's one
 * local account at once and reports the token on the main thread to the callback given; no login
 * screen is shown, so no activity result belongs to VK and onActivityResult answers false.
 */
public final class VKSdk {

    private VKSdk() {
    }

    public static void login(Activity activity, final VKCallback<VKAccessToken> callback, String... scope) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final VKAccessToken token = new VKAccessToken("local-vk-" + UUID.randomUUID(),
                        LocalVkAccount.USER_ID, LocalVkAccount.EMAIL);
                VKAccessToken.setCurrent(token);
                if (callback != null) {
                    callback.onResult(token);
                }
            }
        });
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data,
                                           VKCallback<VKAccessToken> callback) {
        return false;
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.setCurrent(null);
    }
}
