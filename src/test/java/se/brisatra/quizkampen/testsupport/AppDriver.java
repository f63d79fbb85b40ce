package se.brisatra.quizkampen.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/**
 * Drives the app in end-to-end tests the way the host would: the stand-in game server runs
 * in-process on the port that quiz_server_url names, each screen the app starts is created,
 * and the main looper is run until the network calls have answered.
 */
public final class AppDriver {

    public static final int PORT = 8099;

    private AppDriver() {
    }

    /** A rule that starts a fresh stand-in server before each test and stops it after. */
    public static ExternalResource server() {
        return new ExternalResource() {
            private StandInServer server;

            @Override
            protected void before() {
                server = StandInServer.start(PORT);
            }

            @Override
            protected void after() {
                server.stop();
            }
        };
    }

    /** Runs the main looper while the app's background work (network calls, timers) answers. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher screen, from the manifest's MAIN/LAUNCHER intent. */
    public static Activity launch() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Creates, starts and resumes the screen an intent names, as the host would. */
    public static Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the next screen the app asked for, or null. */
    public static Intent nextStartedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next screen the app asked for; fails when there is none. */
    public static Activity followNext() {
        final Intent next = nextStartedIntent();
        if (next == null) {
            throw new AssertionError("the app started no screen");
        }
        return start(next);
    }

    /** The texts shown in a view tree. */
    public static List<String> texts(View root) {
        final List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The texts shown in every window, the screen's and the overlays' (CustomDialog). */
    public static List<String> allWindowTexts() {
        final List<String> out = new ArrayList<>();
        final ShadowWindowManagerImpl wm = shadowOf((android.view.WindowManagerImpl)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            collect(view, out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
