/*
 * Paints the bitmap through a BitmapShader into a rounded rectangle. onBoundsChange computes the
 * drawing rectangle and the shader matrix, so draw only fills the stored rectangle. Bounds must be
 * set before the first draw; until then the rectangle is empty and nothing shows.
 */
package se.brisatra.quizkampen.act.game;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners, inset by margin. The bitmap fills the bounds; with
 * fullWidth it is scaled to the width alone, keeping its aspect, and cut at the bottom.
 */
public class QkRoundedDrawable extends Drawable {

    private final Bitmap bitmap;
    private final float radius;
    private final int margin;
    private final boolean fullWidth;
    /**
     * Anti-aliasing smooths the rounded edges, and bitmap filtering smooths the scaled image.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();
    private final RectF rect = new RectF();

    public QkRoundedDrawable(Bitmap bitmap, int radius, int margin, boolean fullWidth) {
        this.bitmap = bitmap;
        this.radius = radius;
        this.margin = margin;
        this.fullWidth = fullWidth;
        // CLAMP repeats edge pixels beyond the bitmap, which shows only where the scaled image is
        // shorter than the rectangle in fullWidth mode.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Inset by the margin on all four sides.
        rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
        float scaleX = rect.width() / bitmap.getWidth();
        // With fullWidth the vertical scale equals the horizontal one, e.g. a 100×200 bitmap in a
        // 400×400 rectangle scales by 4 to 400×800, and its lower half falls outside and is cut.
        // Without it, the vertical scale is 2 and the image is squashed.
        float scaleY = fullWidth ? scaleX : rect.height() / bitmap.getHeight();
        matrix.setScale(scaleX, scaleY);
        // Scaling comes first and translation after, so the image's top-left corner lands on the
        // inset rectangle's corner.
        matrix.postTranslate(rect.left, rect.top);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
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
        // Translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
