package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

/**
 * Small app-wide helpers: the standard message dialogs, store links and device checks.
 */
public class QkHelper {

    private static final String TAG = "QkHelper";

    /** This build uses the regular ad units, not the CMO ones. */
    private static final boolean IS_CMO = false;

    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * A dialog with a title, a text and an OK button that closes it.
     */
    public static CustomDialog getCustomOkDialog(@NonNull Context context, CharSequence title, CharSequence text) {
        return new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(text)
                .addButton(0, context.getString(R.string.general_ok), null, true, true)
                .build();
    }

    public static void showCustomOkDialog(@NonNull Context context, String title, String text) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        getCustomOkDialog(context, title, text).show();
    }

    public static void showErrorCustomOkDialog(@NonNull Activity activity, String text) {
        showCustomOkDialog(activity, activity.getString(R.string.general_error), text);
    }

    public static void showConnectionErrorCustomDialog(@NonNull Activity activity) {
        showCustomOkDialog(activity, activity.getString(R.string.general_error), activity.getString(R.string.general_connection_error));
    }

    /**
     * A dialog whose button opens the url; closing it with the close button runs the listener.
     */
    public static CustomDialog getUrlLinkCustomDialog(@NonNull final Context context, String title, String text,
                                                      String buttonText, final String url,
                                                      @Nullable View.OnClickListener closeListener) {
        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .withTitle(title)
                .withText(text)
                .setShowClose(true)
                .addButton(0, buttonText, new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        openUrl(context, url);
                    }
                }, true, true);
        if (closeListener != null) {
            builder.setCloseListener(closeListener, true);
        }
        return builder.build();
    }

    public static void showUrlLinkCustomDialog(@NonNull Context context, String title, String text, String buttonText, String url) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        getUrlLinkCustomDialog(context, title, text, buttonText, url, null).show();
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "No app opens " + url, e);
        }
    }

    /**
     * The store page of the premium app: Amazon's store for Amazon installs, Google Play otherwise.
     */
    public static String getPremiumURL(@NonNull Context context) {
        String premiumPackage = QkLanguageHelper.getPremiumAppName(context);
        if (isInstalledByAmazon(context)) {
            return "amzn://apps/android?p=" + premiumPackage;
        }
        return "market://details?id=" + premiumPackage;
    }

    public static boolean isCmo() {
        return IS_CMO;
    }

    @SuppressWarnings("deprecation")
    public static boolean isInstalledByAmazon(@NonNull Context context) {
        try {
            return AMAZON_INSTALLER.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The Swedish and Norwegian builds, told by the country code in the package name (the same
     * characters QkSettingsHelper reads; "sv" when the name is too short to hold one).
     */
    public static boolean isSwedenOrNorway(@NonNull Context context) {
        String pk = context.getPackageName().toLowerCase();
        String country = pk.length() > 24 ? pk.substring(23, 25) : "sv";
        return "sv".equals(country) || "no".equals(country);
    }

    /**
     * Spoken feedback with explore-by-touch, as TalkBack turns on.
     */
    public static boolean isUsingTalkBack(@NonNull Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /**
     * The password as sent to the server: the hex SHA-256 of salt and password. A null password
     * counts as empty.
     */
    public static String generatePseudoEncryption(@Nullable String password, @NonNull String salt) {
        String input = salt + (password == null ? "" : password);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
