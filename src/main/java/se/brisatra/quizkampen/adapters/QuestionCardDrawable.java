/*
 * Paints a rounded rectangle with a gradient running corner to corner across its bounds. The
 * rectangle and shader are rebuilt whenever the bounds change, so draw only replays them, and
 * nothing is drawn before bounds are set. Alpha and colour filter go straight to the paint and ask
 * for a redraw.
 */
package se.brisatra.quizkampen.adapters;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The face of a question card: a rounded rectangle filled with a diagonal gradient from the top
 * left colour to the bottom right one.
 */
public class QuestionCardDrawable extends Drawable {

    private final int radius;
    private final int startColor;
    private final int endColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public QuestionCardDrawable(int radius, int startColor, int endColor) {
        this.radius = radius;
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        // The gradient's end points are absolute coordinates, so it has to be rebuilt for new
        // bounds; CLAMP holds the end colours past them.
        paint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                startColor, endColor, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners leave pixels uncovered and alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
