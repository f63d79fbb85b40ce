/*
 * Abstract base for Facebook integrations: subclasses supply login, logout, activity-result
 * handling and a first and next-page friends request, and can reach the listener stored once at
 * construction.
 */
package se.brisatra.quizkampen.facebook;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

public abstract class AbstractFacebookHelper {

    /**
     * Set only in the constructor and never reassigned, so one helper always reports to the same
     * listener.
     */
    protected final QkFacebookListener mListener;

    public AbstractFacebookHelper(@NonNull final QkFacebookListener listener) {
        mListener = listener;
    }

    // Activity Lifecycle

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    // Usage

    public abstract void login(Activity activity);

    public abstract void logout();

    public abstract void makeFriendsRequest();

    public abstract void makeFriendsRequestNextPage();

}
