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
import org.robolectric.shadow.api.Shadow;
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
            protected void before() throws InterruptedException {
                // The app's API client is a singleton that outlives each test's application: a
                // fresh one keeps its cookies in this test's preferences.
                se.brisatra.quizkampen.connection.client.QkGaeApiClient.resetClient(RuntimeEnvironment.getApplication());
                // Likewise the one-refresh-at-a-time flag: a refresh cut off by the last test's end
                // must not hold back this test's.
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                        se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper.getHandler(), "clearRefreshing");
                // Other test runs on this machine may hold the port for a while: retry binding.
                for (int tries = 0; ; tries++) {
                    try {
                        server = StandInServer.start(PORT);
                        return;
                    } catch (IllegalStateException busy) {
                        if (tries >= 600) {
                            throw busy;
                        }
                        Thread.sleep(500);
                    }
                }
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

    /**
     * The texts of a screen's windows, its CustomDialog overlays included, once they have shown
     * (they fade in after a short delay of the main looper's clock).
     */
    public static List<String> screenTexts(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        final ShadowWindowManagerImpl wm = Shadow.extract(screen.getSystemService(android.content.Context.WINDOW_SERVICE));
        final List<String> out = new ArrayList<>();
        for (View view : wm.getViews()) {
            if (view.getContext() == screen) {
                collect(view, out);
            }
        }
        return out;
    }

    /** The first view of that type in a view tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view on a screen (action bar included) whose content description is that string. */
    public static View described(Activity activity, int stringRes) {
        final ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) {
            throw new AssertionError("no view described as " + activity.getString(stringRes));
        }
        return found.get(0);
    }

    /** The rows of a list as its adapter makes them (laid out or not). */
    public static List<View> rows(android.widget.ListView list) {
        final List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    /** Taps the first tappable row of a list that shows all the texts; fails when none does. */
    public static void clickRow(android.widget.ListView list, String... text) {
        for (View row : rows(list)) {
            if (row.hasOnClickListeners() && texts(row).containsAll(java.util.Arrays.asList(text))) {
                row.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row shows " + java.util.Arrays.toString(text));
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

    /** Hands the result a finished screen set back to the screen that started it for a result. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        settle();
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
        final ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            collect(view, out);
        }
        return out;
    }

    /**
     * Makes a new account from the launcher ("New account" on the login screen, then the
     * account form) and returns the game table the app opens for it.
     */
    public static Activity signUp(String name, String password) {
        final Activity main = launch();
        main.findViewById(se.brisatra.quizkampen.base.R.id.newAccountImageButton).performClick();
        final Activity create = followNext();
        ((android.widget.EditText) create.findViewById(se.brisatra.quizkampen.base.R.id.createNameEditText)).setText(name);
        ((android.widget.EditText) create.findViewById(se.brisatra.quizkampen.base.R.id.createPasswordEditText)).setText(password);
        create.findViewById(se.brisatra.quizkampen.base.R.id.createUserButton).performClick();
        settle();
        return followNext();
    }

    /**
     * Clicks the shown view (in any window, dialogs too) whose text is the given one; fails when
     * none. A CustomDialog that has just opened shows after a delay of the main looper's clock:
     * when the text isn't shown yet, that delay is let run first.
     */
    public static void clickText(String text) {
        if (!tryClickText(text)) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            if (!tryClickText(text)) {
                throw new AssertionError("no view shows \"" + text + "\" in " + allWindowTexts());
            }
        }
    }

    private static boolean tryClickText(String text) {
        final ShadowWindowManagerImpl wm = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE));
        final List<View> views = new ArrayList<>(wm.getViews());
        for (int i = views.size() - 1; i >= 0; i--) {
            final View found = findText(views.get(i), text);
            if (found != null) {
                View target = found;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    /** Clicks the row of a list (its own click listener, else the list's item click) that shows the text. */
    public static void clickRow(android.widget.ListView list, String text) {
        final android.widget.ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, i, adapter.getItemId(i));
                }
                settle();
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\"");
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
