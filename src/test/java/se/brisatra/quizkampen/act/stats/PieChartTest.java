/*
 * Checks how PieChart turns loss, draw and win shares into arcs without painting pixels. drawPie
 * builds the slices from QkUserStats in loss, draw, win order, measures and lays out the chart at
 * 200 by 100, and draws it onto an ArcCanvas, which records each drawArc call instead of painting.
 * The tests then read start angle, sweep, colour, oval width and centre from the recorded arrays.
 */
package se.brisatra.quizkampen.act.stats;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;

/**
 * The pie of the statistics screen: the user's losses, draws and wins from stats/my_stats, drawn
 * clockwise from twelve o'clock in that order, each sweeping its share of the full turn.
 */
@RunWith(RobolectricTestRunner.class)
public class PieChartTest {

    /**
     * Distinct opaque colours, used only to tell the recorded slices apart.
     */
    private static final int LOSS = 0xFFFF0000;
    private static final int DRAW = 0xFFFFFF00;
    private static final int WIN = 0xFF00FF00;

    /** Records the arcs drawn on it. */
    private static class ArcCanvas extends Canvas {
        /**
         * Each entry holds start angle, sweep, paint colour, oval width and oval centre x, in that
         * order. The colour is kept as a float and cast back to int in the checks.
         */
        final List<float[]> arcs = new ArrayList<>();

        ArcCanvas() {
            // The bitmap gives the canvas a backing, and the overridden drawArc keeps arcs off it.
            super(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs.add(new float[]{startAngle, sweepAngle, paint.getColor(), oval.width(), oval.centerX()});
        }
    }

    private static ArcCanvas drawPie(Activity activity, QkUserStats stats) {
        ArrayList<PieItem> items = new ArrayList<>();
        items.add(new PieItem(stats.getLossPercentage(), LOSS));
        items.add(new PieItem(stats.getDrawPercentage(), DRAW));
        items.add(new PieItem(stats.getWinPercentage(), WIN));
        PieChart pie = new PieChart(activity, items, false);
        pie.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // The view is wider than it is tall, so the checks can show that the circle fits the
        // shorter side.
        pie.layout(0, 0, 200, 100);
        ArcCanvas canvas = new ArcCanvas();
        pie.draw(canvas);
        return canvas;
    }

    @Test
    public void slicesFollowTheUsersResults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 3 played: 1 lost and 1 tied give 33 % each, and the wins take the rest, 34 %.
        JSONObject reply = new JSONObject().put("n_games_played", 3).put("n_games_lost", 1).put("n_games_tied", 1).put("n_games_won", 1);
        ArcCanvas canvas = drawPie(activity, QkCommonJsonHelper.userStatsFromJson(reply, reply));

        assertEquals(3, canvas.arcs.size());
        float[] loss = canvas.arcs.get(0), draw = canvas.arcs.get(1), win = canvas.arcs.get(2);
        // A slice of p percent sweeps p times 3.6 degrees, so 33 gives 118.8. The first slice
        // starts at -90, which is twelve o'clock.
        assertEquals(-90f, loss[0], 0.01f);
        assertEquals(33 * 3.6f, loss[1], 0.01f);
        assertEquals(LOSS, (int) loss[2]);
        assertEquals(-90f + 33 * 3.6f, draw[0], 0.01f);
        assertEquals(DRAW, (int) draw[2]);
        // Each start is the previous start plus its sweep: -90 + 118.8 + 118.8 = 147.6 for the
        // wins.
        assertEquals(-90f + 66 * 3.6f, win[0], 0.01f);
        assertEquals(34 * 3.6f, win[1], 0.01f);
        assertEquals(WIN, (int) win[2]);
        assertEquals(360f, loss[1] + draw[1] + win[1], 0.01f);
        // The pie is the largest circle centred in the view.
        assertEquals(100f, loss[3], 0.01f);
        // The width of 100 is the shorter side, and the centre x of 100 is half the 200-wide view.
        assertEquals(100f, loss[4], 0.01f);
    }

    @Test
    public void emptySlicesAreSkipped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Missing counts read as zero, so only the win slice remains, sweeping the full 360.
        JSONObject allWon = new JSONObject().put("n_games_played", 4).put("n_games_won", 4);
        ArcCanvas canvas = drawPie(activity, QkCommonJsonHelper.userStatsFromJson(allWon, allWon));
        assertEquals(1, canvas.arcs.size());
        assertEquals(WIN, (int) canvas.arcs.get(0)[2]);
        assertEquals(360f, canvas.arcs.get(0)[1], 0.01f);

        // No games: nothing to draw.
        JSONObject none = new JSONObject();
        assertEquals(0, drawPie(activity, QkCommonJsonHelper.userStatsFromJson(none, none)).arcs.size());
    }
}
