package se.brisatra.quizkampen.act.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * A pie of the user's losses, draws and wins. The slices are drawn clockwise from twelve o'clock
 * in list order, each sweeping its percentage of the full turn (1 % = 3.6 degrees). The pie is
 * the largest circle centred in the view. Product 2 draws it as a ring.
 */
public class PieChart extends View {

    private static final float START_ANGLE = -90f;

    private final ArrayList<PieItem> items;
    private final boolean ring;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context, ArrayList<PieItem> items, boolean isProduct2) {
        super(context);
        this.items = items;
        this.ring = isProduct2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0 || items == null) {
            return;
        }
        float strokeWidth = ring ? diameter / 4f : 0f;
        // A ring is stroked along the middle of its band, so its oval is inset by half the band.
        float inset = strokeWidth / 2f;
        float left = getPaddingLeft() + (width - diameter) / 2f + inset;
        float top = getPaddingTop() + (height - diameter) / 2f + inset;
        oval.set(left, top, left + diameter - 2 * inset, top + diameter - 2 * inset);

        paint.setStyle(ring ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);

        float start = START_ANGLE;
        for (PieItem item : items) {
            float sweep = item.percentage * 3.6f;
            if (sweep > 0) {
                paint.setColor(item.color);
                canvas.drawArc(oval, start, sweep, !ring, paint);
            }
            start += sweep;
        }
    }
}
