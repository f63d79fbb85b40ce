package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import se.brisatra.quizkampen.helpers.QkHelper;

/**
 * Opens the store page of the premium app (the same page as QkHelper.getPremiumURL).
 */
public class PremiumPlayIntent extends Intent {

    public PremiumPlayIntent(Context context) {
        super(Intent.ACTION_VIEW, Uri.parse(QkHelper.getPremiumURL(context)));
    }
}
