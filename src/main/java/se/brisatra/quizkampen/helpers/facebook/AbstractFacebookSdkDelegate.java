/*
 * Abstract hook for SDK initialization; its package-private constructor lets only classes in this
 * package subclass it.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;

public abstract class AbstractFacebookSdkDelegate {
    AbstractFacebookSdkDelegate() {

    }
    public abstract void sdkInitialize(@NonNull Context context, FacebookSdk.InitializeCallback callback);
}
