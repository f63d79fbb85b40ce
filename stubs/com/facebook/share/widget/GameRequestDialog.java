package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookDialog;
import com.facebook.FacebookException;
import com.facebook.LocalFacebookAccount;
import com.facebook.LocalLogin;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's game request dialog (no Facebook service here). No picker is
 * shown: the recipients are those set in the content, or else the whole short friend list of the
 * stand-in's local account, and they are reported as sent, on the main thread, to the registered
 * callback (the last one sent is kept, readable through lastSent). Without a signed-in account
 * it reports an error.
 */
public class GameRequestDialog implements FacebookDialog<GameRequestContent, GameRequestDialog.Result> {

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = Collections.unmodifiableList(new ArrayList<>(recipients));
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    private static Result sLastSent;

    private CallbackManager mCallbackManager;

    /** The last request this stand-in reported as sent in this process, or null. */
    public static synchronized Result lastSent() {
        return sLastSent;
    }

    public GameRequestDialog(Activity activity) {
    }

    @Override
    public boolean canShow(GameRequestContent content) {
        return content != null;
    }

    @Override
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        LocalLogin.register(callbackManager, callback);
        mCallbackManager = callbackManager;
    }

    @Override
    public void show(final GameRequestContent content) {
        final CallbackManager callbackManager = mCallbackManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callbackManager == null) {
                    return;
                }
                final FacebookCallback<Result> callback = LocalLogin.callbackOf(callbackManager);
                if (callback == null) {
                    return;
                }
                if (AccessToken.getCurrentAccessToken() == null) {
                    callback.onError(new FacebookException("Not signed in"));
                    return;
                }
                final List<String> recipients = content.getRecipients().isEmpty()
                        ? LocalFacebookAccount.friendIds() : content.getRecipients();
                final Result sent = new Result(UUID.randomUUID().toString(), recipients);
                synchronized (GameRequestDialog.class) {
                    sLastSent = sent;
                }
                callback.onSuccess(sent);
            }
        });
    }
}
