package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's CallbackManager (no Facebook service here). The stand-in's
 * login and dialogs start no activity, so no activity result ever belongs to them:
 * onActivityResult answers false. The callbacks registered through a manager are kept in it and
 * called by the stand-in directly.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
