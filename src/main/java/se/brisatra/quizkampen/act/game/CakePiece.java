/*
 * Draws one tinted, glossed and labelled slice of the category cake as a button background, and
 * reports taps that land on the slice's opaque pixels. Construction first builds the up and down
 * bitmaps through initCakeWithColor, which also sets the alpha mask and the unscaled width and
 * height. Only after that can setScaledSize and setScaledOffset work out the scaled size and the
 * placement offset that a parent reads through the getters. The caller passes touch coordinates in
 * the parent's space; they are mapped back through scale onto the mask and drive both the listener
 * callback and the swap between up and down graphics. Under right-to-left layouts START and END
 * are swapped for placement and label position.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import java.lang.ref.SoftReference;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * A category piece of the cake. Handles its own drawings as well as click detection
 */
public class CakePiece extends Button {

    /**
     * The bottom-left X offset is multiplied by scale as a pixel count, while the right and bottom
     * offsets are fractions of the scaled size.
     */
    private float leftBottomXOffset = 0f;
    private final int leftBottomYOffset = 0;

    private float rightBottomXOffset = 0.66442305f;
    private final int rightBottomYOffset = 0;

    private float bottomXOffset = 0.07397622f;
    private final float bottomYOffset = 0.7890625f;

    /**
     * Placement offset in scaled pixels, recomputed by setScaledOffset whenever scale changes.
     */
    private Point offset;

    /**
     * Alpha mask for the current orientation. Every bitmap build replaces it, and isHit reads it
     * for hit testing.
     */
    private Bitmap mask;

    /**
     * Unscaled size of the built bitmap, set by initCakeWithColor. Both stay zero until a graphic
     * has been built.
     */
    private int originalWidth;
    private int orignalHeight;
    private Point scaledSize;
    private float scale;

    private CakePieceListner listner;
    private CakeOrientation orientation;

    /**
     * Soft references let the system reclaim these drawables under memory pressure; getUpGfx and
     * getDownGfx rebuild them on demand.
     */
    private SoftReference<Drawable> upGfx;
    private SoftReference<Drawable> downGfx;

    private int color;
    private QkQuestionSet questionSet;

    public QkQuestionSet getQuestionSet() {
        return questionSet;
    }

    public CakePiece(Context context, QkQuestionSet questionSet, CakeOrientation orientation, float scale, CakePieceListner listner) {
        super(context);
        this.color = questionSet.getCategory().getColorFromPredefinedDefinition(context);
        this.orientation = orientation;
        this.offset = new Point();
        this.scale = scale;
        this.questionSet = questionSet;
        this.listner = listner;

        //Set default graphics
        Drawable upGfx = getUpGfx();
        setBackgroundDrawable(upGfx);
        // Builds the pressed graphic up front so the first press needn't wait on bitmap work; the
        // drawable is kept only through downGfx.
        getDownGfx();


        String categoryName = categoryString();
        if (categoryName != null) {
			this.setContentDescription(categoryName);
		}

        boolean isRTL = FeoGraphicsHelper.isRTL(context);
        if (isRTL) {
            // Right-to-left layouts use a different right-piece fraction and shift the bottom
            // piece right by a further fraction of the width.
            rightBottomXOffset = 0.7485577f;
            bottomXOffset += 0.059134614f;
            leftBottomXOffset = 40;
        }

        // These must follow getUpGfx, because they read originalWidth and orignalHeight, which
        // only the bitmap build sets.
        setScaledSize();
        setScaledOffset();
    }

    /**
     * Returns the cached pressed drawable, or rebuilds it when the reference is unset or cleared.
     * A rebuild also reassigns mask and the original size.
     */
    private Drawable getDownGfx() {
        Drawable pieceBitmap = null;
        if(downGfx != null) {
            pieceBitmap = downGfx.get();
        }
        if(pieceBitmap == null) {
                Bitmap cakePieceBitmap = initDownCakeWithColor(getContext(), color, orientation, questionSet);
                pieceBitmap = new BitmapDrawable(cakePieceBitmap);
                downGfx = new SoftReference<Drawable>(pieceBitmap);
        }
        return pieceBitmap;
    }

    /**
     * Same caching as getDownGfx, but builds the unpressed gloss set.
     */
    private Drawable getUpGfx() {
        Drawable pieceBitmap = null;
        if(upGfx != null) {
            pieceBitmap = upGfx.get();
        }
        if(pieceBitmap == null) {
                Bitmap cakePieceBitmap = initUpCakeWithColor(getContext(), color, orientation, questionSet);
                pieceBitmap = new BitmapDrawable(cakePieceBitmap);
                upGfx = new SoftReference<Drawable>(pieceBitmap);
        }
        return pieceBitmap;
    }

    private String categoryString() {
        return questionSet.getCategory().getName(getContext());
    }

    private void setScaledOffset() {
        // START and END are mirrored under RTL; BOTTOM never changes.
        CakeOrientation actualOrientation = orientation;

        if (FeoGraphicsHelper.isRTL(getContext())) {
            if (orientation != CakeOrientation.BOTTOM) {
                if (orientation == CakeOrientation.START) {
                    actualOrientation = CakeOrientation.END;
                } else {
                    actualOrientation = CakeOrientation.START;
                }
            }
        }

        if (actualOrientation == CakeOrientation.START) {
            if (FeoGraphicsHelper.isRTL(getContext())) {
                // Under RTL this branch serves a raw END piece. Example with a scaled width of
                // 200: 0.117 × 0.7485577 ≈ 0.0876, and 200 × 0.0876 ≈ 17.5 truncates to 17.
                offset.x = mulIntFloat(scaledSize.x, (0.117f * this.rightBottomXOffset));
            } else {
                offset.x = mulIntFloat(leftBottomXOffset, scale);
            }
            offset.y = mulIntFloat(leftBottomYOffset, scale);
        }

        else if (actualOrientation == CakeOrientation.END) {
            // Example in LTR with a scaled width of 200: 200 × 0.66442305 = 132.88, truncated to
            // 132.
            offset.x = mulIntFloat(scaledSize.x, rightBottomXOffset);
            offset.y = mulIntFloat(scaledSize.y, rightBottomYOffset);
        }

        else if (actualOrientation == CakeOrientation.BOTTOM) {
            offset.x = mulIntFloat(scaledSize.x, bottomXOffset);
            // Example with a scaled height of 256: 256 × 0.7890625 = 202.
            offset.y = mulIntFloat(scaledSize.y, bottomYOffset);
        }
    }

    /**
     * The cast truncates toward zero, so positive sizes and offsets round down.
     */
    private int mulIntFloat(float i, float f) {
        return (int) (i * f);
    }

    public int getOrignalWidth() {
        return originalWidth;
    }

    /**
     * Builds at scale 1 so that originalWidth is known, then derives the scale that fits the
     * requested width and recomputes size and offset. Example: width 300 and an original width of
     * 600 give scale 0.5.
     */
    public CakePiece(Context context, QkQuestionSet question, CakeOrientation orienation, int width, CakePieceListner listner) {
        this(context, question, orienation, 1.0f, listner);
        float desiredScale = width / (float) originalWidth;
        this.scale = desiredScale;
        setScaledSize();
        setScaledOffset();
    }


    public int getOrignalHeight() {
        return orignalHeight;
    }

    /**
     * Scales both original dimensions by the same factor, so the aspect ratio is kept up to
     * truncation.
     */
    private void setScaledSize() {
        Point diff = new Point();
        diff.x = mulIntFloat(getOrignalWidth(), scale);
        diff.y = mulIntFloat(getOrignalHeight(), scale);
        scaledSize = diff;
    }

    /**
     * Any non-zero ARGB pixel counts as a hit. Coordinates outside the mask, or below the cropped
     * height, are misses instead of throwing.
     */
    private boolean isHit(Bitmap mask, int x, int y) {
        boolean value = false;
        if ((y < orignalHeight && y < mask.getHeight() && y >= 0) && (x < mask.getWidth() && x >= 0)) {
            int pixel = mask.getPixel(x, y);
            if (pixel != 0) {
                value = true;
            }
        }
        return value;
    }

    private Bitmap initUpCakeWithColor(Context context, int color, CakeOrientation orienation, QkQuestionSet questionSet) {
        return initCakeWithColor(context, color, orienation, questionSet, R.drawable.game_gloss_0_up, R.drawable.game_gloss_1_up, R.drawable.game_gloss_2_up);
    }

    private Bitmap initDownCakeWithColor(Context context, int color, CakeOrientation orienation, QkQuestionSet questionSet) {
        return initCakeWithColor(context, color, orienation, questionSet, R.drawable.game_gloss_0_down, R.drawable.game_gloss_1_down, R.drawable.game_gloss_2_down);
    }


    private Bitmap initCakeWithColor(Context context, int color, CakeOrientation rawOrientation, QkQuestionSet questionSet, int glossRes0, int glossRes1, int glossRes2) {

        // Both the orientation and the resource choice are swapped below. As a result, a raw START
        // piece under RTL still draws glossRes0 and alpha channel 0, and only its label-centre
        // fractions come from the END case.
        boolean rtlReversingEnabled = FeoGraphicsHelper.isRTL(context) && rawOrientation != CakeOrientation.BOTTOM;

        CakeOrientation orientation;

        if (rtlReversingEnabled) {
            if (rawOrientation == CakeOrientation.START) {
                orientation = CakeOrientation.END;
            } else {
                orientation = CakeOrientation.START;
            }
        } else {
            orientation = rawOrientation;
        }

        int cakeResId = 0;
        Point catNameOffset = new Point();
        int cakePieceHeight = 0;
        switch (orientation) {
            case START:
                //Start = Lower left
                cakeResId = rtlReversingEnabled ? glossRes1 : glossRes0;
                mask = FeoGraphicsHelper.decodeResource(context, rtlReversingEnabled ? R.drawable.game_cat_alpha_channel_1 : R.drawable.game_cat_alpha_channel_0);
                float widthOffCatNameStart = 0.5182342f;
                float heightOffCatNameStart = 0.5124451f;

                catNameOffset.x = mulIntFloat(mask.getWidth(), widthOffCatNameStart);
                catNameOffset.y = mulIntFloat(mask.getHeight(), heightOffCatNameStart);

                cakePieceHeight = mask.getHeight();
                break;
            case END:
                //End = Lower right
                cakeResId = rtlReversingEnabled ? glossRes0 : glossRes1;
                mask = FeoGraphicsHelper.decodeResource(context, rtlReversingEnabled ? R.drawable.game_cat_alpha_channel_0 : R.drawable.game_cat_alpha_channel_1);
                float widthOffCatNameEnd = 0.48076922f;
                float heightOffCatNameEnd = 0.51395005f;

                catNameOffset.x = mulIntFloat(mask.getWidth(), widthOffCatNameEnd);
                catNameOffset.y = mulIntFloat(mask.getHeight(), heightOffCatNameEnd);

                cakePieceHeight = mask.getHeight();
                break;

            case BOTTOM:
                //Bottom
                cakeResId = glossRes2;
                mask = FeoGraphicsHelper.decodeResource(context, R.drawable.game_cat_alpha_channel_2);
                float widthOffCatNameBottom = 0.5019815f;
                float heightOffCatNameBottom = 0.5078125f;

                catNameOffset.x = mulIntFloat(mask.getWidth(), widthOffCatNameBottom);
                catNameOffset.y = mulIntFloat(mask.getHeight(), heightOffCatNameBottom);

                // The bottom piece is cropped to 0.8680556 of the mask height. Example: 288 gives
                // 250. Mask rows below that fall outside the bitmap, and isHit treats them as misses.
                cakePieceHeight = mulIntFloat(mask.getHeight(), 0.8680556f);
                break;
        }

        // The built bitmap's size becomes the unscaled size that scaling and hit testing rely on.
        this.orignalHeight = cakePieceHeight;
        this.originalWidth = mask.getWidth();

        // ARGB_8888 keeps an alpha channel, so areas outside the slice stay transparent.
        Bitmap cakePiece = Bitmap.createBitmap(mask.getWidth(), cakePieceHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cakePiece);

        Paint paint = new Paint();
        paint.setFilterBitmap(false);

        // SRC_ATOP paints the category colour only where the mask has alpha, tinting the slice
        // shape while keeping its edges.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        paint.setColorFilter(filter);
        canvas.drawBitmap(mask, 0, 0, paint);

        Bitmap cakeGfx = FeoGraphicsHelper.decodeResource(context, cakeResId);

        // The filter is cleared so the gloss overlay keeps its own colours.
        paint.setColorFilter(null);
        canvas.drawBitmap(cakeGfx, 0, 0, paint);
        // The decoded gloss is recycled right away because its pixels are already drawn onto the
        // new bitmap.
        cakeGfx.recycle();

        Bitmap catName = FeoGraphicsHelper.decodeResource(context, questionSet.getCategory().getCakePieceLbl());

        // Centres the label on the offset point. Example: a centre of 270 and a label width of 100
        // give (540 − 100) × 0.5 = 220.
        int catNameX = mulIntFloat((catNameOffset.x * 2 - catName.getWidth()), 0.5f);
        int catNameY = mulIntFloat((catNameOffset.y * 2 - catName.getHeight()), 0.5f);

        canvas.drawBitmap(catName, catNameX, catNameY, paint);
        catName.recycle();

        return cakePiece;
    }

    private class FloatPoint {
        public float x, y;

        private FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The values are multiples of the view's own size under RELATIVE_TO_SELF. For example, START
     * starts three widths left and two heights up. The default case leaves the piece at (0, 0).
     */
    private FloatPoint getAnimationPosition() {
        FloatPoint p = new FloatPoint(0, 0);

        switch (orientation) {
            case START:
                p.x = -3;
                p.y = -2;
                break;

            case END:
                p.x = 3;
                p.y = -2;
                break;

            case BOTTOM:
                p.y = 4.5f;
                break;

            default:
                break;
        }

        return p;
    }

    /**
     * Slides from the off-cake position back into place. setFillAfter keeps the final frame after
     * the animation ends.
     */
    public void animateIn(int duration) {
        FloatPoint p = getAnimationPosition();
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, p.x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, p.y,
                Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        this.startAnimation(anim);
    }

    /**
     * Reverse of animateIn, starting after delay milliseconds, and it stays at the off-cake
     * position afterwards.
     */
    public void animateOut(int duration, int delay) {
        FloatPoint p = getAnimationPosition();
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, p.x, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, p.y);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        anim.setStartOffset(delay);
        this.startAnimation(anim);
    }

    /**
     * Example: a touch at x = 150 on a piece whose left edge is 50, at scale 0.5, gives a
     * difference of 100 and mask column 200.
     */
    public boolean isTouched(int x, int y) {
        int xDiff = x - getLeft();
        int yDiff = y - getTop();

        return isHit(mask, (int) ((float) xDiff / scale), (int) ((float) yDiff / scale));
    }

    /**
     * Returns true only for a lift inside the slice. The listener fires before the background
     * switches back to the up graphic. A move or press outside the slice falls through to the up
     * graphic.
     */
    public boolean handleTouch(int x, int y, int action) {
        boolean touched = isTouched(x, y);
        boolean touchedUpInside = false;
        Drawable gfxToUse;
        if (action == MotionEvent.ACTION_UP && touched) {
            listner.cakePieceClicked(getQuestionSet());
            touchedUpInside = true;
            gfxToUse = getUpGfx();
        } else if (action == MotionEvent.ACTION_DOWN && touched) {
            gfxToUse = getDownGfx();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            gfxToUse = getUpGfx();
        } else if (action == MotionEvent.ACTION_MOVE && touched) {
            Log.d("Devon", "ACTION IS MOVE!!");
            gfxToUse = getDownGfx();
        } else {
            gfxToUse = getUpGfx();
        }
        if (gfxToUse != null) {
            setBackgroundDrawable(gfxToUse);
        }
        return touchedUpInside;
    }

    public Point getScaledSize() {
        return scaledSize;
    }

    public Point getOffset() {
        return offset;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Frees the mask and drops the listener and cached graphics. isTouched and handleTouch need
     * mask and listner, so they can't be used after this.
     */
    public void clearView() {
        mask.recycle();
        mask = null;
        listner = null;
        upGfx = null;
        downGfx= null;
    }
}
