package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

/**
 * Part of the Facebook SDK stand-in: signs the local account in and hands the registered login
 * callback of a CallbackManager to the login manager.
 */
public final class LocalLogin {

    private LocalLogin() {
    }

    /** Makes and sets the current access token of the local account with the permissions asked. */
    public static AccessToken signIn(Collection<String> permissions) {
        final AccessToken token = new AccessToken("local-fb-" + UUID.randomUUID(), LocalFacebookAccount.USER_ID,
                new HashSet<>(permissions));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    public static void register(CallbackManager callbackManager, Object callback) {
        ((CallbackManagerImpl) callbackManager).register(callback);
    }

    public static <T> FacebookCallback<T> callbackOf(CallbackManager callbackManager) {
        return ((CallbackManagerImpl) callbackManager).callback();
    }
}
