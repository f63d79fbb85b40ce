package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import se.brisatra.quizkampen.models.FeoSize;

/**
 * The screen size, measured once at start (MainApplication) and sent with every request.
 */
public class FeoScreenSizeHelper {

    private static FeoSize sSize = new FeoSize(0, 0);

    /**
     * Measures the full screen in pixels.
     */
    public static void init(@NonNull Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        sSize = new FeoSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * An empty size until init has run.
     */
    @NonNull
    public static FeoSize getSize() {
        return sSize;
    }

    /**
     * The part of the screen the navigation bar takes: its width when it sits at the side
     * (x), its height when it sits at the bottom (y), else 0.
     */
    @NonNull
    public static Point getNavigationBarSize(@NonNull Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point app = new Point();
        display.getSize(app);
        Point real = new Point();
        display.getRealSize(real);
        if (app.x < real.x) {
            return new Point(real.x - app.x, app.y);
        }
        if (app.y < real.y) {
            return new Point(app.x, real.y - app.y);
        }
        return new Point();
    }
}
