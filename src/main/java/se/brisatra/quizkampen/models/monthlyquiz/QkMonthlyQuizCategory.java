/*
 * Represents a monthly-quiz category mapped from JSON by Gson: a name and a color string. It links
 * back to its QkMonthlyQuiz to load the card-back image. setQuiz must be called before
 * setQuestionCardBack. The quiz field is transient, so it is empty after Java deserialization and
 * must be set again. The card image comes from an in-memory cache right away, then from a
 * density-matched locally saved remote image loaded in the background.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;

public class QkMonthlyQuizCategory implements Category, Serializable {
    public final static long serialVersionUID = 2L;

    private static final String BASE_URL = "";
    private static final String FILE_PREFIX = "question_card_image";

    @SerializedName("name")
    private String name;

    @SerializedName("color")
    private String color;

    transient private QkMonthlyQuiz quiz;


    public void setQuiz(@NonNull final QkMonthlyQuiz quiz) {
        this.quiz = quiz;
    }


    @Override
    public String getName(@Nullable final Context context) {
        return name;
    }

    @Override
    public int getColor() {
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
        // null or badly formatted color. "#FF0000" parses to opaque red.
        return Color.parseColor(color);
    }

    @Override
    public int getColorFromPredefinedDefinition(Context context) {
        return 0;
    }

    @Override
    public int getCakePieceLbl() {
        return 0;
    }

    @Override
    public void setQuestionCardBack(@NonNull final Context context, @NonNull final ImageView imageView, final String _fallbackResource) {

        Bitmap b = FeoGraphicsHelper.getBitmapFromCache("MQ_" + quiz.getId());
        if (b != null) {
            imageView.setImageBitmap(b);
        }

        new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(Void... voids) {
                Bitmap ret;

                // Only low, medium and high density have their own URL. Every other density,
                // including higher ones, uses the xhdpi image. The local file name combines the
                // prefix, a density tag and the quiz ID, so each density is stored separately.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX+"_low_"+QkMonthlyQuizCategory.this.quiz.getId(), BASE_URL +QkMonthlyQuizCategory.this.quiz.getCardImage().getUrlLdpi());
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX+"_medium_"+QkMonthlyQuizCategory.this.quiz.getId(), BASE_URL +QkMonthlyQuizCategory.this.quiz.getCardImage().getUrlMdpi());
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX+"_high_"+QkMonthlyQuizCategory.this.quiz.getId(), BASE_URL +QkMonthlyQuizCategory.this.quiz.getCardImage().getUrlHdpi());
                        break;
                    default:
                        ret = FeoGraphicsHelper.getLocallySavedRemoteImage(context, FILE_PREFIX+"_xhigh_"+QkMonthlyQuizCategory.this.quiz.getId(), BASE_URL +QkMonthlyQuizCategory.this.quiz.getCardImage().getUrlXhdpi());
                        break;
                }
                FeoGraphicsHelper.cacheBitmap("MQ_"+QkMonthlyQuizCategory.this.quiz.getId(), ret);
                return ret == null?null:new BitmapDrawable(context.getResources(), ret);
            }

            @Override
            protected void onPostExecute(BitmapDrawable drawable) {
                // A failed load produces null. In that case the image already in the view is left
                // alone.
                if(drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.execute();
    }
}
