package com.facebook;

/**
 * Stand-in for the Facebook SDK's dialog base (no Facebook service here).
 */
public interface FacebookDialog<CONTENT, RESULT> {

    boolean canShow(CONTENT content);

    void show(CONTENT content);

    void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback);
}
