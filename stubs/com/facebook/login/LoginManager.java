package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalLogin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Stand-in for the Facebook SDK's login manager (no Facebook service here). A login signs in the
 * stand-in's one local account at once, with every permission asked granted, and reports success
 * on the main thread to the callback registered last (the screen that asked); no login screen is
 * shown and no activity result is involved.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private CallbackManager mCallbackManager;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LocalLogin.register(callbackManager, callback);
        mCallbackManager = callbackManager;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final CallbackManager callbackManager = mCallbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AccessToken token = LocalLogin.signIn(permissions);
                if (callbackManager == null) {
                    return;
                }
                final FacebookCallback<LoginResult> callback = LocalLogin.callbackOf(callbackManager);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token, new HashSet<>(permissions),
                            Collections.<String>emptySet()));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
