/*
 * Models a quiz category as an id, a name, a display color held as an ARGB int, a cake-piece label
 * drawable and a question-card back drawable. The nested enum is the fixed table of predefined
 * categories keyed by numeric id. fromPredefined and fromPredefinedWithId build an instance from
 * an entry, resolving its color resource through a Context. The public constructor borrows the
 * drawables of the matching entry for categories defined by a name and color code. The name may be
 * missing at construction and is loaded from the local database on the first getName call that has
 * a Context.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.base.MainApplication;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.database.QkDatabaseCompatible;
import se.brisatra.quizkampen.modelinterfaces.Category;

public class QkCategory implements QkDatabaseCompatible, Category {

    /**
     * Stays null for instances built from the enum until getName fills it from the database.
     */
    private String mName;
    /**
     * Holds an already resolved ARGB color value, not a color resource id.
     */
    private int mColor;
    private long mCategoryId;
    private int mCakePieceLbl;
    private int mQuestionCardBack;

    @Override
    public long getId() {
        return mCategoryId;
    }

    @Override
    public String getStringId() {
        return String.valueOf(mCategoryId);
    }

    public String getColorAsString() {
        // Masks off the alpha byte and prints the remaining 24 bits as six hex digits, so
        // 0xFF3366CC becomes "#3366CC".
        return String.format("#%06X", (0xFFFFFF & mColor));
    }

    /**
     * Linear scan over the enum; returns null when no entry has the given id.
     */
    public static QkCategory fromPredefinedWithId(@NonNull Context context, long categoryId) {

        QkCategory ret = null;
        for (PredefinedQkCategory x : PredefinedQkCategory.values()) {

            if (x.mCategoryId == categoryId) {

                ret = fromPredefined(context, x);
                break;
            }
        }

        return ret;
    }

    /**
     * Compares color, name text and both drawables but not the id. Returns false whenever other's
     * name is null, including when both names are null, and when only this name is null.
     */
    public boolean valueEquals(@Nullable QkCategory other) {

        return  other != null &&
                mColor == other.mColor &&
                !(mName == null && other.mName != null) &&
                other.mName != null &&
                mName.contentEquals(other.mName) &&
                mCakePieceLbl == other.mCakePieceLbl &&
                mQuestionCardBack == other.mQuestionCardBack;
    }

    /**
     * Reads a boolean resource through the application singleton. The enum constants call this in
     * their initializers, so the application must exist before the enum class is first loaded, and
     * the choice is fixed for the life of the process.
     */
    private static boolean isNewQc() {

        return MainApplication.getApp().getResources().getBoolean(R.bool.is_using_new_question_cards);
    }

    /**
     * Each entry pairs a category id with a cake-piece label drawable, a color resource and a
     * card-back drawable, the new or old variant picked by isNewQc.
     */
    public enum PredefinedQkCategory {
        TECH(1, R.drawable.game_cat_name_1, R.color.category1, isNewQc() ?R.drawable.new_backsidecard_1_1 : R.drawable.backsidecard_1_1),
        LITTERATUR(2, R.drawable.game_cat_name_2, R.color.category2, isNewQc() ?R.drawable.new_backsidecard_2_1 : R.drawable.backsidecard_2_1),
        FOOD(3, R.drawable.game_cat_name_3, R.color.category3, isNewQc() ?R.drawable.new_backsidecard_3_1 : R.drawable.backsidecard_3_1),
        RELIGON(4, R.drawable.game_cat_name_4, R.color.category4, isNewQc() ?R.drawable.new_backsidecard_4_1 : R.drawable.backsidecard_4_1),
        GEOGRAPHY(5, R.drawable.game_cat_name_5, R.color.category5, isNewQc() ?R.drawable.new_backsidecard_5_1 : R.drawable.backsidecard_5_1),
        HISTORY(6, R.drawable.game_cat_name_6, R.color.category6, isNewQc() ?R.drawable.new_backsidecard_6_1 : R.drawable.backsidecard_6_1),
        SCIENCE(7,R.drawable.game_cat_name_7, R.color.category7, isNewQc() ?R.drawable.new_backsidecard_7_1 : R.drawable.backsidecard_7_1),
        CARTOONS(8, R.drawable.game_cat_name_8,R.color.category8, isNewQc() ?R.drawable.new_backsidecard_8_1 : R.drawable.backsidecard_8_1),
        NATURE(9, R.drawable.game_cat_name_9, R.color.category9, isNewQc() ?R.drawable.new_backsidecard_9_1 : R.drawable.backsidecard_9_1),
        ANATOMY(10, R.drawable.game_cat_name_10, R.color.category10, isNewQc() ?R.drawable.new_backsidecard_10_1 : R.drawable.backsidecard_10_1),
        SPORTS(11, R.drawable.game_cat_name_11, R.color.category11, isNewQc() ?R.drawable.new_backsidecard_11_1 : R.drawable.backsidecard_11_1),
        MUSIC(12, R.drawable.game_cat_name_12, R.color.category12, isNewQc() ?R.drawable.new_backsidecard_12_1 : R.drawable.backsidecard_12_1),
        ECONOMY(13, R.drawable.game_cat_name_13, R.color.category13, isNewQc() ?R.drawable.new_backsidecard_13_1 : R.drawable.backsidecard_13_1),
        VIDEOGAMES(14, R.drawable.game_cat_name_14, R.color.category14, isNewQc() ?R.drawable.new_backsidecard_14_1 : R.drawable.backsidecard_14_1),
        TWENTYFIRSTCENTURY(15, R.drawable.game_cat_name_15, R.color.category15, isNewQc() ?R.drawable.new_backsidecard_15_1 : R.drawable.backsidecard_15_1),
        MOVIES(16, R.drawable.game_cat_name_16, R.color.category16, isNewQc() ?R.drawable.new_backsidecard_16_1 : R.drawable.backsidecard_16_1),
        TV(17, R.drawable.game_cat_name_17, R.color.category17, isNewQc() ?R.drawable.new_backsidecard_17_1 : R.drawable.backsidecard_17_1),
        VEHICLES(18, R.drawable.game_cat_name_18, R.color.category18, isNewQc() ?R.drawable.new_backsidecard_18_1 : R.drawable.backsidecard_18_1),
        ENTERTAINMENT(19, R.drawable.game_cat_name_19, R.color.category19, isNewQc() ?R.drawable.new_backsidecard_19_1 : R.drawable.backsidecard_19_1),
        ART(20, R.drawable.game_cat_name_20, R.color.category20, isNewQc() ?R.drawable.new_backsidecard_20_1 : R.drawable.backsidecard_20_1),
        /**
         * Ids 21 to 24 use the old card backs whatever the flag says.
         */
        MIXED(21, R.drawable.game_cat_name_21, R.color.category21, R.drawable.backsidecard_21_1),

        FASHION(22, R.drawable.game_cat_name_22, R.color.category22, R.drawable.backsidecard_22_1),
        LOGOS(23, R.drawable.game_cat_name_23, R.color.category23, R.drawable.backsidecard_23_1),
        CANDY(24, R.drawable.game_cat_name_24, R.color.category24, R.drawable.backsidecard_24_1);

        /**
         * Unlike QkCategory.mColor, this is a color resource id that still has to be resolved
         * through Resources.
         */
        private int mCakePieceLbl;
        private int mColor;
        private int mCategoryId;
        private  int mQuestionCardBack;

        PredefinedQkCategory(int categoryId, int cakePieceLbl, @ColorRes int colorInt, int questionCardBack) {

            mCakePieceLbl = cakePieceLbl;
            mColor = colorInt;
            mCategoryId = categoryId;
            mQuestionCardBack = questionCardBack;
        }
    }

    /**
     * Takes the id, name and color code, then copies only the cake label and card back from the
     * predefined entry with the same id. For an unknown id it falls back to game_cat_name_1 and
     * backsidecard_3_1.
     */
    public QkCategory(long categoryId, @NonNull String name, @NonNull String backgroundColorCode) {

        QkCategory predefinedFallback = null;

        for (PredefinedQkCategory x : PredefinedQkCategory.values()) {

            if (x.mCategoryId == categoryId) {

                // A null context is enough here because the color of the fallback is never read,
                // only its drawables.
                predefinedFallback = QkCategory.fromPredefined(null, x);
                break;
            }
        }

        mCakePieceLbl = predefinedFallback == null ? R.drawable.game_cat_name_1 : predefinedFallback.mCakePieceLbl ;

        try {

            mColor = Color.parseColor(backgroundColorCode);

        } catch (IllegalArgumentException e) {

            // A color code that Color.parseColor cannot read becomes fully transparent instead of
            // failing construction.
            mColor = Color.parseColor("#00000000");
        }

        mQuestionCardBack = predefinedFallback == null ? R.drawable.backsidecard_3_1 : predefinedFallback.mQuestionCardBack;

        mCategoryId = categoryId;
        mName = name;
    }

    /**
     * Leaves mName unset, so getName has to load it later.
     */
    private QkCategory(int categoryId, int cakePieceLbl, int colorInt, int questionCardBack) {

        mCakePieceLbl = cakePieceLbl;
        mColor = colorInt;
        mCategoryId = categoryId;
        mQuestionCardBack = questionCardBack;
    }

    @Contract(pure = true, value = "_, null -> null")
    public static QkCategory fromPredefined(@Nullable Context context, PredefinedQkCategory model) {

        return model == null ?
                null :
                new QkCategory(
                        model.mCategoryId,
                        model.mCakePieceLbl,
                        context != null ? context.getResources().getColor(model.mColor) : Color.parseColor("#00000000"),
                        model.mQuestionCardBack);
    }

    public long getCategoryId () {

        return mCategoryId;
    }

    @Override
    public void setQuestionCardBack(@NonNull Context context, @NonNull ImageView imageView, String cardImageUrl)
    {
        // A non-empty URL is loaded asynchronously into the view with Picasso; otherwise the local
        // card-back drawable is shown at once.
        if (cardImageUrl != null && !"".equals(cardImageUrl)) {

            Picasso.with(context).load(cardImageUrl).into(imageView);

        } else {

            imageView.setImageResource(mQuestionCardBack);
        }
    }

    @Override
    public String getName(@Nullable Context context) {

        // Looks the name up by id only when it is empty and a Context is given, then caches the
        // result in mName so later calls skip the database.
        if (TextUtils.isEmpty(mName) && context != null) {

            mName = new DatabaseHandler(context).getLegacyCategoryName(mCategoryId);
        }

        return mName;
    }

    public void setName(String name) {

        mName = name;
    }

    @Override
    public int getCakePieceLbl() {

        return mCakePieceLbl;
    }

    @Override
    public int getColorFromPredefinedDefinition(@NonNull Context c) {

        int color;

        try {

            color = c.getResources().getColor(mColor);

        } catch (Resources.NotFoundException e) {

            color = getColor();
        }

        return color;
    }

    @Override
    public int getColor() {

        return mColor;
    }
}
