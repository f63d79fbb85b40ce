/*
 * Each constructor fixes the row's type: those with a second text give DOUBLE, those without give
 * SINGLE. Texts given as resource ids are read through the Context at construction, so the row
 * keeps the text rather than the id.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One row of a BasicListAdapter: an icon, a text, an optional second line (type DOUBLE) and the
 * action its tap runs. item carries the monthly quiz id of a monthly quiz row.
 */
public class BasicListData {

    public enum Type {
        SINGLE,
        DOUBLE
    }

    public interface Action {
        void go();
    }

    /**
     * Set by the constructors: the three that take a subText give DOUBLE, the two that don't give
     * SINGLE.
     */
    public Type type;
    /**
     * A drawable resource id; the Drawable constructors leave it at 0 and the id constructors
     * leave drawableImage null, so a reader uses whichever one is set.
     */
    public int image;
    public Drawable drawableImage;
    public CharSequence text;
    public CharSequence subText;
    public Action action;
    /**
     * Boxed so it stays null in every constructor but the last, which boxes its long argument.
     */
    public Long item;

    public BasicListData(int image, int text, Action action, Context context) {
        this.type = Type.SINGLE;
        this.image = image;
        this.text = context.getText(text);
        this.action = action;
    }

    public BasicListData(int image, int text, int subText, Action action, Context context) {
        this.type = Type.DOUBLE;
        this.image = image;
        this.text = context.getText(text);
        this.subText = context.getText(subText);
        this.action = action;
    }

    public BasicListData(Drawable drawableImage, int text, Action action, Context context) {
        this.type = Type.SINGLE;
        this.drawableImage = drawableImage;
        this.text = context.getText(text);
        this.action = action;
    }

    public BasicListData(Drawable drawableImage, int text, int subText, Action action, Context context) {
        this.type = Type.DOUBLE;
        this.drawableImage = drawableImage;
        this.text = context.getText(text);
        this.subText = context.getText(subText);
        this.action = action;
    }

    /**
     * The only constructor that takes ready strings and needs no Context.
     */
    public BasicListData(int image, String text, String subText, Action action, long item) {
        this.type = Type.DOUBLE;
        this.image = image;
        this.text = text;
        this.subText = subText;
        this.action = action;
        this.item = item;
    }
}
