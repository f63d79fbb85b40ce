package com.facebook;

import android.content.Intent;

/**
 * Part of the Facebook SDK stand-in: holds the callback registered through it.
 */
final class CallbackManagerImpl implements CallbackManager {

    private Object mCallback;

    void register(Object callback) {
        mCallback = callback;
    }

    @SuppressWarnings("unchecked")
    <T> FacebookCallback<T> callback() {
        return (FacebookCallback<T>) mCallback;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
