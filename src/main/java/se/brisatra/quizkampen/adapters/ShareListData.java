/*
 * Holds one share option: a required icon and label, plus an optional LabeledIntent, Runnable and
 * share type string, each read back through a getter.
 */
package se.brisatra.quizkampen.adapters;

import android.content.pm.LabeledIntent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class ShareListData {
    private Drawable mIcon;
    private String mText;
    private LabeledIntent mIntent;
    private Runnable mRunnable;
    private String mShareType;

    public ShareListData(@NonNull Drawable icon, @NonNull String text, LabeledIntent intent, Runnable runnable) {
        this.mIcon = icon;
        this.mText = text;
        this.mIntent = intent;
        this.mRunnable = runnable;
    }

    /**
     * Chains to the four-argument constructor, then sets the share type, which that constructor
     * leaves null.
     */
    public ShareListData(@NonNull Drawable icon, @NonNull String text, LabeledIntent intent, Runnable runnable, String shareType) {
        this(icon, text, intent, runnable);
        this.mShareType = shareType;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getText() {
        return mText;
    }

    public LabeledIntent getIntent() {
        return mIntent;
    }

    public Runnable getRunnable() {
        return mRunnable;
    }

    public String getShareType() {
        return mShareType;
    }
}
