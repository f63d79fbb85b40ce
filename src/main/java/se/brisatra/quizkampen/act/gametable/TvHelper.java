/*
 * Static helpers for handing off to other installed apps. openTvApp launches a package if it is
 * installed and otherwise opens that package's store page through showInPlay. isAppInstalled and
 * getPackage check which of two fixed package ids is present.
 */
package se.brisatra.quizkampen.act.gametable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class TvHelper {
    public static void openTvApp(Activity activity) {
        String version = "de.ppa.ard.quiz.app";
        openTvApp(activity, version);
    }

    /**
     * getLaunchIntentForPackage returns null when the package is missing or has no launchable
     * activity, and that null is what sends control to the store page.
     */
    public static void openTvApp(Activity activity, String version ) {

        // Launch the app if installed, otherwise open its Play Store page
        Intent sendIntent = activity.getPackageManager().getLaunchIntentForPackage(version);
        if (sendIntent != null) {
            activity.startActivity(sendIntent);
        } else {
            showInPlay(version,activity);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so both
     * that path and a null result give false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (info != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns the second id whenever it is installed and otherwise the first, without checking
     * that the first is installed.
     */
    public static String getPackage(Context context) {
        String versionToCall = "se.brisatra.quizkampen.de.lite";
        String posetivePackage = "se.brisatra.quizkampen.de.premium";
        if(isAppInstalled(context,posetivePackage))
        {
            versionToCall = posetivePackage;
        }
        return versionToCall;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the store page as a new task rather than on this activity's
     * task.
     */
    private static void showInPlay(String version, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + version));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
