/*
 * Sponsor details for the monthly quiz, filled from JSON (button_text mapped by name) and
 * Serializable, together with a helper that loads the sponsor's image into an ImageView.
 * setImageBitmapForView first shows a bitmap from the in-memory cache if there is one, and then
 * always starts a background task. That task picks an image variant by screen density, gets it
 * through a locally saved copy of the remote file, caches it under the same key, and sets it on
 * the view on the UI thread, falling back to a bundled drawable.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class QkMonthlyQuizSponsor implements Serializable{
    private static final String BASE_URL = "";
    private static final String FILE_PREFIX = "sponsor_image";
    private String name;
    private String description;
    private String link;
    @SerializedName("button_text")
    private String buttonText;
    private QkMonthlyQuizCardImage image;
    private long id;
    /**
     * Fixed version id so the serialized form stays readable while the class shape is unchanged.
     */
    static final long serialVersionUID = 20L;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getButtonText() {
        return buttonText;
    }

    public QkMonthlyQuizCardImage getImage() {
        return image;
    }

    public void setImageBitmapForView(@NonNull final Context context, @NonNull final ImageView imageView){
        // The cache key "MQ_SPONSOR" plus id must match the key written in the background task.
        Bitmap b = FeoGraphicsHelper.getBitmapFromCache("MQ_SPONSOR"+id);
        // A cache hit only gives an immediate image; the download task below still runs and
        // replaces it.
        if(b != null){
            imageView.setImageBitmap(b);
        }

        (new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... voids) {
                Bitmap ret;
                // Only exact densities 120, 160 and 240 select the ldpi, mdpi and hdpi variants.
                // Any other value, such as 213 or 320, uses xhdpi. The local file name joins
                // prefix, density tag and id, e.g. sponsor_image_high_42 for density 240 and id
                // 42.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case 120:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_low_" + id, BASE_URL + image.getUrlLdpi());
                        break;
                    case 160:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_medium_" + id, BASE_URL + image.getUrlMdpi());
                        break;
                    case 240:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_high_" + id, BASE_URL + image.getUrlHdpi());
                        break;
                    default:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX + "_xhigh_" + id, BASE_URL + image.getUrlXhdpi());
                        break;
                }

                FeoGraphicsHelper.cacheBitmap("MQ_SPONSOR"+id, ret);

                // When no bitmap was obtained, the bundled flag_with_pole resource is decoded
                // instead, so a drawable is still returned.
                return ret == null ?
                        new BitmapDrawable(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.flag_with_pole)) :
                        new BitmapDrawable(context.getResources(), ret);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // Runs on the UI thread, so the view is updated there rather than from the
                // background thread.
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }).execute();
    }
}
