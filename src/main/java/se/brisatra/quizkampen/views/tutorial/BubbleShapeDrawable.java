/*
 * A Drawable that fills one Path in white. The path is rebuilt only in onBoundsChange, and
 * getPadding keeps content out of the triangle strip along the bottom.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A white speech bubble: a rounded rectangle with a small triangle below its left part, where
 * the helper avatar sits. The corner radius is a fraction of the width.
 */
public class BubbleShapeDrawable extends Drawable {

    private final float cornerFraction;
    private final int triangleHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public BubbleShapeDrawable(float cornerFraction, int triangleHeight) {
        this.cornerFraction = cornerFraction;
        this.triangleHeight = triangleHeight;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        path.reset();
        float radius = bounds.width() * cornerFraction;
        // The body leaves triangleHeight px at the bottom for the pointer. Example: bounds 200 x
        // 100, triangleHeight 10 and cornerFraction 0.05 give radius 10, body bottom 90, tip at x
        // 40, and a triangle through (30, 90), (40, 100) and (50, 90).
        RectF body = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - triangleHeight);
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        float tipX = bounds.left + bounds.width() * 0.2f;
        path.moveTo(tipX - triangleHeight, body.bottom);
        path.lineTo(tipX, bounds.bottom);
        path.lineTo(tipX + triangleHeight, body.bottom);
        path.close();
    }

    @Override
    public boolean getPadding(Rect padding) {
        // Bottom padding equal to the triangle height keeps content inside the rounded body.
        padding.set(0, 0, 0, triangleHeight);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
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
        // Translucent because the corners and the area beside the triangle stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
