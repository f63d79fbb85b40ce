package se.brisatra.quizkampen.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A filled rectangle whose corner radius is a fraction of its height (0.5 gives round ends).
 * The padding is reported to the view it backs; with keepWide the drawable is at least as wide
 * as it is high, so a short badge text still shows a round badge.
 */
public class RoundedRectDrawable extends Drawable {

    private final float radiusFraction;
    private final int padding;
    private final boolean keepWide;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public RoundedRectDrawable(float radiusFraction, int color, int padding, boolean keepWide) {
        this.radiusFraction = radiusFraction;
        this.padding = padding;
        this.keepWide = keepWide;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        rect.set(b);
        if (keepWide && rect.width() < rect.height()) {
            float extra = (rect.height() - rect.width()) / 2f;
            rect.top += extra;
            rect.bottom -= extra;
        }
        float radius = rect.height() * radiusFraction;
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getMinimumWidth() {
        return keepWide ? Math.max(super.getMinimumWidth(), getBounds().height()) : super.getMinimumWidth();
    }

    @Override
    public boolean getPadding(Rect p) {
        p.set(padding, padding, padding, padding);
        return padding != 0;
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
        return PixelFormat.TRANSLUCENT;
    }
}
