/*
 * Category contract: Context-based name and color, a plain color, a cake piece label, and setting
 * an ImageView card back.
 */
package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.widget.ImageView;

public interface Category {

    public String getName(Context context);

    void setQuestionCardBack(Context context, ImageView cardImage, String cardBack);

    int getColorFromPredefinedDefinition (Context context);

    int getCakePieceLbl();

    int getColor();
}
