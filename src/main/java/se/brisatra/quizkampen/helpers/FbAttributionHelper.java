package se.brisatra.quizkampen.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

/**
 * Reads the attribution id that the installed Facebook app shares with other apps.
 */
public class FbAttributionHelper {

    private static final Uri ATTRIBUTION_ID_CONTENT_URI =
            Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";

    /**
     * null when the Facebook app is not installed or shares no id.
     */
    @Nullable
    public static String getAttributionId(ContentResolver contentResolver) {
        Cursor c = null;
        try {
            c = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, new String[]{ATTRIBUTION_ID_COLUMN_NAME}, null, null, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.close();
        }
    }
}
