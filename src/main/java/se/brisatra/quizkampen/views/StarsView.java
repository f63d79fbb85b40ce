/*
 * Draws five stars side by side, filled from the left up to a fractional rating. setStars clamps
 * the value and setCenter picks centred or left alignment; both redraw. onMeasure asks for a strip
 * five times as wide as it is tall. For each slot, onDraw rebuilds the one shared star Path
 * through makeStar, paints it faint, then paints it again in the fill colour, clipped to the
 * filled share.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rating of 0 to 5 stars (halves and other fractions shown as partly filled stars), drawn
 * from the left or centred.
 */
public class StarsView extends View {

    private static final int STAR_COUNT = 5;
    private static final int FILLED = Color.rgb(0xFF, 0xC1, 0x07);
    private static final int EMPTY = Color.argb(0x66, 0xFF, 0xFF, 0xFF);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float stars;
    private boolean center = true;

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenter(boolean center) {
        this.center = center;
        invalidate();
    }

    public void setStars(float stars) {
        // Clamped to 0..STAR_COUNT, so 7 draws five full stars and -1 draws none.
        this.stars = Math.max(0f, Math.min(STAR_COUNT, stars));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || h == 0) {
            // Without a usable height the strip is 16 dp tall; at density 2 that is 32 px, and the
            // width asked for is 160 px.
            h = (int) (16 * getResources().getDisplayMetrics().density);
        }
        int w = resolveSize(h * STAR_COUNT, widthMeasureSpec);
        setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each star gets a square of side px, and integer division keeps all five squares inside
        // the width. Example: 170 x 30 gives side 30, and when centred, left = (170 - 150) / 2 =
        // 10.
        int side = Math.min(getHeight(), getWidth() / STAR_COUNT);
        if (side <= 0) return;
        float left = center ? (getWidth() - side * STAR_COUNT) / 2f : 0f;
        float top = (getHeight() - side) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            float x = left + i * side;
            makeStar(x, top, side);
            paint.setColor(EMPTY);
            canvas.drawPath(star, paint);
            // Filled share of star i: with stars 3.5, stars 0–2 get 1, star 3 gets 0.5 (clipped to
            // its left half) and star 4 gets 0.
            float fill = Math.max(0f, Math.min(1f, stars - i));
            if (fill > 0f) {
                canvas.save();
                canvas.clipRect(x, top, x + side * fill, top + side);
                paint.setColor(FILLED);
                canvas.drawPath(star, paint);
                canvas.restore();
            }
        }
    }

    private void makeStar(float x, float y, float side) {
        star.reset();
        float cx = x + side / 2f;
        float cy = y + side / 2f;
        float outer = side / 2f;
        // Ten points alternate between the outer and inner radius, 36 degrees apart, starting
        // straight up at 90 degrees; y is subtracted because canvas y grows downward.
        float inner = outer * 0.45f;
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 2 + k * Math.PI / 5;
            float r = (k % 2 == 0) ? outer : inner;
            float px = cx + (float) (r * Math.cos(angle));
            float py = cy - (float) (r * Math.sin(angle));
            if (k == 0) star.moveTo(px, py);
            else star.lineTo(px, py);
        }
        star.close();
    }
}
