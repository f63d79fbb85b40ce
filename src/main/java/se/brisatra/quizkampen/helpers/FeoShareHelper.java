/*
 * Builds lists of LabeledIntent targets for a custom share chooser by asking the PackageManager
 * which activities take ACTION_SEND, then keeping those whose package name contains one of a fixed
 * set of substrings. The text-share list gives each kept app a text picked by its package, and
 * appends Instagram image targets that point at an asset image copied into the cache and added to
 * the media store. A separate method builds image-only targets whose file is exposed through a
 * FileProvider, and another reports whether any of a few image-sharing apps is installed. All
 * matching is by substring on the package name, so one pattern can match several apps.
 */
package se.brisatra.quizkampen.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FeoShareHelper {

    /**
     * Returns one entry per matching text handler, then one per Instagram image handler, so an
     * Instagram app that takes both text and image shares can show up twice. The returned list can
     * be empty.
     */
    public static List<LabeledIntent> getLabeledIntents(final Context c, final String shareMailSubject, final String shareMailText, final String shareTwitterText, final String shareFacebookURL, final String shareSMSText, final String shareInstagramText, final String... excludePackages) {
        PackageManager pm = c.getPackageManager();
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareMailText);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareMailSubject);
        emailIntent.setType("message/rfc822");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        // The label lets a match in the inner exclusion loop skip the whole resolve entry, not
        // just the current excluded pattern.
        outerloop:
        for (int i = 0; i < resInfo.size(); i++) {
            // Repackage each matching app in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            for (String s : excludePackages) {
                // Exclusion is a substring test, so excluding "facebook" drops every package whose
                // name contains it, not only one exact package.
                if (packageName.contains(s)) continue outerloop;
            }
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("instagram") || packageName.contains("vkontakte") || packageName.contains("kakao") || packageName.contains("jp.naver.line") || packageName.contains("twitter") || packageName.contains("whatsapp") || packageName.contains("kik") || packageName.contains("facebook") || packageName.contains("vk") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.toLowerCase(Locale.ENGLISH).contains("com.tencent.mm")) {
                Intent intent5 = new Intent();
                intent5.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent5.setAction(Intent.ACTION_SEND);
                intent5.setType("text/plain");

                // Branches are checked in order and the first match wins: twitter gets the Twitter
                // text, facebook gets the URL only when one is given, mms/kakao/line get the SMS
                // text, android.gm gets mail text plus subject as rfc822, and every other listed
                // app gets the mail text.
                if (packageName.contains("twitter")) {
                    intent5.putExtra(Intent.EXTRA_TEXT, shareTwitterText);
                } else if (packageName.contains("facebook")) {
                    if (shareFacebookURL != null) {
                        intent5.putExtra(Intent.EXTRA_TEXT, shareFacebookURL);
                    }
                } else if (packageName.contains("mms") || packageName.contains("kakao") || packageName.contains("jp.naver.line")) {
                    intent5.putExtra(Intent.EXTRA_TEXT, shareSMSText);

                } else if (packageName.contains("android.gm")) {
                    intent5.putExtra(Intent.EXTRA_TEXT, shareMailText);
                    intent5.putExtra(Intent.EXTRA_SUBJECT, shareMailSubject);
                    intent5.setType("message/rfc822");

                } else {
                    intent5.putExtra(Intent.EXTRA_TEXT, shareMailText);

                }

                // Each entry keeps the source package, the app's own label and its icon, so the
                // chooser shows it as that app.
                LabeledIntent labeledIntent = new LabeledIntent(intent5, packageName, ri.loadLabel(pm), ri.icon);

                intentList.add(labeledIntent);
            }
        }

        // Second pass over image handlers; only Instagram is added here, with the shared image
        // attached.
        Intent intentImg = new Intent(Intent.ACTION_SEND);
        intentImg.setType("image/*");
        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(intentImg, 0);

        for (int i = 0; i < resImgInfo.size(); i++) {
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("instagram")) {
                Intent intent5 = new Intent();
                intent5.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent5.setAction(Intent.ACTION_SEND);

                intent5.putExtra(Intent.EXTRA_TEXT, shareInstagramText);

                // Copies the bundled asset into the cache on first use; a failed copy throws a
                // RuntimeException, which the FileNotFoundException catch below does not handle.
                String path = getPathToShareImage(c);
                intent5.setType("image/*");

                try {
                    // Adds the cached image to the device's media store with title and description
                    // "QK" and returns its content URI as a string; a null result leaves Instagram
                    // out instead of offering a share without an image.
                    String imageUri = MediaStore.Images.Media.insertImage(c.getContentResolver(), path, "QK", "QK");
                    if (imageUri != null) {
                        intent5.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                        intentList.add(new LabeledIntent(intent5, packageName, ri.loadLabel(pm), ri.icon));
                    }


                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }


            }
        }
        return intentList;
    }

    /**
     * Returns true when at least one image-send handler's package contains facebook, vkontakte,
     * instagram or twitter; the count only serves as a found flag.
     */
    public static boolean hasImageShareApp(final Context c) {
        PackageManager pm = c.getPackageManager();
        Intent intentImg = new Intent(Intent.ACTION_SEND);
        intentImg.setType("image/*");
        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(intentImg, 0);
        int nApps = 0;
        for (int i = 0; i < resImgInfo.size(); i++) {
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            if( packageName.contains("facebook") ||
                packageName.contains("vkontakte") ||
                packageName.contains("instagram") ||
                packageName.contains("twitter")) {
                nApps++;
            }
        }

        return nApps > 0;
    }

    /**
     * Each matching handler gets its own intent with the same text and the same FileProvider URI
     * for the given path.
     */
    public static List<LabeledIntent> getImageIntents(final Context c, final CharSequence path, final CharSequence shareText) {
        PackageManager pm = c.getPackageManager();

        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        Intent intentImg = new Intent(Intent.ACTION_SEND);
        intentImg.setType("image/*");

        List<ResolveInfo> resImgInfo = pm.queryIntentActivities(intentImg, 0);

        // FileProvider authority made of the running app's package plus ".bragimageprovider"; it
        // must match a declared provider whose paths cover the file, or getUriForFile throws
        // IllegalArgumentException.
        String pkg = c.getPackageName() + ".bragimageprovider";

        for (int i = 0; i < resImgInfo.size(); i++) {
            ResolveInfo ri = resImgInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // The activity name is lower-cased so a camera activity is recognised whatever the
            // case of its name.
            String activityName = ri.activityInfo.name.toLowerCase();

            // Sending to facebook it will open the camera, so we skip it.
            if ((packageName.contains("facebook") && !activityName.contains("camera")) || packageName.contains("instagram") || packageName.contains("twitter")) {
                Intent intent5 = new Intent();
                intent5.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent5.setAction(Intent.ACTION_SEND);
                intent5.putExtra(Intent.EXTRA_TEXT, shareText);
                intent5.setType("image/*");

                Uri u = FileProvider.getUriForFile(c, pkg, new File(path.toString()));
                intent5.putExtra(Intent.EXTRA_STREAM, u);

                intentList.add(new LabeledIntent(intent5, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        return intentList;
    }

    /**
     * Copies the asset "instagram.jpg" into the cache only when the file is not there yet; later
     * calls reuse the existing copy and return its absolute path.
     */
    private static String getPathToShareImage(Context c) {
        File f = new File(c.getCacheDir() + "/instagram.jpg");

        if (!f.exists()) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = c.getAssets().open("instagram.jpg");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                is = null;

                fos = new FileOutputStream(f);
                fos.write(buffer);
                fos.close();
                fos = null;
            } catch (Exception e) {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                    fos = null;
                }
                f.delete();
                throw new RuntimeException(e);
            } finally {
                // The input stream is still open here only if the failure came before it was
                // closed and set to null in the try block.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return f.getAbsolutePath();
    }
}
