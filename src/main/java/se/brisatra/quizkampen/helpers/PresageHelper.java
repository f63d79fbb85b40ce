/*
 * Sets the Presage singleton's context before calling start on it.
 */
package se.brisatra.quizkampen.helpers;

import android.content.Context;

import io.presage.Presage;

public class PresageHelper {

    public static void startPresage(final Context context) {
        Presage.getInstance().setContext(context);
        Presage.getInstance().start();
    }
}
