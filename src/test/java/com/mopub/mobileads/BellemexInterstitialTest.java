/*
 * Runs the MoPub custom-event adapter BellemexInterstitial against a bare activity and records
 * each listener call as a string, so a test can compare the whole sequence. A load with a sid in
 * the server extras must report loaded, a show must report shown, and closing the adapter's
 * AdSpace must report dismissed. A load with no sid, or with no active network, must report a
 * failure with a specific error code.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class BellemexInterstitialTest {

    /**
     * JUnit makes a new test object for each test, so each test starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();

    private final CustomEventInterstitial.CustomEventInterstitialListener listener =
            new CustomEventInterstitial.CustomEventInterstitialListener() {
                @Override
                public void onInterstitialLoaded() {
                    heard.add("loaded");
                }

                @Override
                public void onInterstitialFailed(MoPubErrorCode errorCode) {
                    heard.add("failed " + errorCode);
                }

                @Override
                public void onInterstitialShown() {
                    heard.add("shown");
                }

                @Override
                public void onInterstitialClicked() {
                    heard.add("clicked");
                }

                @Override
                public void onInterstitialDismissed() {
                    heard.add("dismissed");
                }
            };

    /**
     * Builds server extras that hold only the sid, under the adapter's SID key.
     */
    private static Map<String, String> sid(String sid) {
        Map<String, String> extras = new HashMap<>();
        extras.put(BellemexInterstitial.SID, sid);
        return extras;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prefetchShowAndCloseAreReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BellemexInterstitial interstitial = new BellemexInterstitial();
        interstitial.loadInterstitial(activity, listener, new HashMap<String, Object>(), sid("quiz-sid"));
        idle();
        // Exactly one entry: a successful load is reported once, with no failure before it.
        assertEquals(Collections.singletonList("loaded"), heard);

        interstitial.showInterstitial();
        idle();
        assertEquals(2, heard.size());
        assertEquals("shown", heard.get(1));

        // Closing goes through the AdSpace the adapter keeps. dismissed is read without idling, so
        // it must arrive during closeAd.
        interstitial.adSpace.closeAd();
        assertEquals("dismissed", heard.get(2));
    }

    @Test
    public void missingSidAndOfflineAreReportedAsFailures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new BellemexInterstitial().loadInterstitial(activity, listener, new HashMap<String, Object>(), new HashMap<String, String>());
        // Empty server extras mean no sid, which is reported at once, before any idling, as a
        // configuration error.
        assertEquals(Collections.singletonList("failed " + MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR), heard);

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next load, this time with a sid, is reported as no fill
        // after idling. It is the second entry because the list still holds the first failure.
        shadowOf(manager).setActiveNetworkInfo(null);
        new BellemexInterstitial().loadInterstitial(activity, listener, new HashMap<String, Object>(), sid("quiz-sid"));
        idle();
        assertEquals("failed " + MoPubErrorCode.NETWORK_NO_FILL, heard.get(1));
    }
}
