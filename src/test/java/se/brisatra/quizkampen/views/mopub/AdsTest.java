package se.brisatra.quizkampen.views.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.AdSpace;
import com.mopub.mobileads.BellemexBanner;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MyTargetBanner;
import com.my.target.ads.MyTargetView;

import io.presage.Presage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.act.game.CakeContainer;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.testsupport.AppDriver;
import se.brisatra.quizkampen.testsupport.GameDriver;

/**
 * The app's MoPub banner and interstitial, loaded from the ad units' custom events, with the
 * Amazon bid, and the Bellemex takeover.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * AppDriver.server() resets the app's API client and refresh flag before binding the port, so
     * each test begins with no session from the last one.
     */
    @Rule
    public ExternalResource server = AppDriver.server();

    @Test
    public void tableBannerComesFromMyTargetWithTheAmazonBidKeywords() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        // Depth-first search of the table's whole view tree for the first MoPubView; null means
        // the table shows no banner, and the assert names that case.
        final MoPubView banner = find(table.getWindow().getDecorView());
        assertNotNull("no banner on the table", banner);
        assertTrue(banner.getKeywords(), banner.getKeywords().startsWith("amznslots:m320x50p"));
        // The ad unit's custom event MyTargetBanner loaded it: its view sits in the banner.
        assertNotNull("not myTarget's banner", AppDriver.find(banner, MyTargetView.class));
        // texts() collects visible, non-empty TextView texts in tree order, so index 0 is the
        // first label inside the banner; the message prints the whole list on failure.
        assertEquals(AppDriver.texts(banner).toString(), "Ad", AppDriver.texts(banner).get(0));
    }

    @Test
    public void gameInterstitialIsABellemexCustomEventThatATapDismisses() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final GameActivity game = GameDriver.openBotGame(table, 0);
        assertTrue("Presage did not start", Presage.getInstance().isStarted());

        // Round 1 loads the interstitial (with its bid keywords) and shows none; the end of round 2 shows it.
        playRound(game);
        // After one round the wrapper has loaded but not shown, so the log tag for a shown
        // interstitial must still be empty.
        assertTrue(game.getInterstitialWrapper().isReady());
        assertTrue(ShadowLog.getLogsForTag("INTERSTITIAL SHOWN").isEmpty());
        assertTrue(game.getInterstitialWrapper().getKeywords(),
                game.getInterstitialWrapper().getKeywords().startsWith("amznslots:interstitialp"));
        playRound(game);
        // getLatestDialog is the most recently created dialog, which after round two should be the
        // interstitial holding the AdSpace.
        final Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertNotNull("not the Bellemex ad", AppDriver.find(shown.getWindow().getDecorView(), AdSpace.class));

        // clickText walks the windows from the last added, so the dialog's label is found before
        // the game screen's; if it isn't drawn yet, it first runs the clock one second.
        AppDriver.clickText("Ad · tap to close");
        assertFalse(shown.isShowing());
        // A null wrapper is the sign that the game's dismissal handler ran, not just that the
        // dialog closed.
        assertNull("the game heard no dismissal", game.getInterstitialWrapper());
        assertTrue(AppDriver.texts(GameDriver.screen(game)).toString(),
                AppDriver.texts(GameDriver.screen(game)).contains("Play"));
    }

    @Test
    public void bellemexTakeoverTakesTheBannersPlaceAndReportsToMoPub() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final GameActivity game = GameDriver.openBotGame(table, 0);

        // The takeover takes the banner's place, reports to its MoPub listener, and gives it back.
        game.handleInterstitial();
        AppDriver.settle();
        final List<String> heard = new ArrayList<>();
        final Map<String, String> extras = new HashMap<>();
        extras.put("id", "quiz-sid");
        // The anonymous subclass only gives the test a place to call loadInterstitial from; "id"
        // in the server extras names the ad space, and the local extras are empty.
        new BellemexBanner() {
            void load() {
                loadInterstitial(game, listener(heard), new HashMap<String, Object>(), extras);
            }
        }.load();
        AppDriver.settle();
        // The load answers within the settle, so exactly one "loaded" is expected here.
        assertEquals("[loaded]", heard.toString());
        final View takeover = game.getBannerWrapper().getView();
        assertTrue(takeover instanceof AdSpace);
        assertTrue(game.getInterstitialWrapper().isTakeover());
        ((AdSpace) takeover).closeAd();
        AppDriver.settle();
        // Closing the takeover must add "dismissed" after "loaded" and hand the banner slot back
        // to a MoPubView.
        assertEquals("[loaded, dismissed]", heard.toString());
        assertTrue(game.getBannerWrapper().getView() instanceof MoPubView);
    }

    @Test
    public void takeoverOutsideAGameReportsAFailure() {
        final Activity table = AppDriver.signUp("Alice", "secret");
        final List<String> heard = new ArrayList<>();
        final Map<String, String> extras = new HashMap<>();
        extras.put("id", "quiz-sid");
        new BellemexBanner() {
            void load() {
                // Same load as above, but the context is the game table, not a GameActivity, so
                // the adapter must answer with a failure.
                loadInterstitial(table, listener(heard), new HashMap<String, Object>(), extras);
            }
        }.load();
        AppDriver.settle();
        assertEquals("[failed]", heard.toString());
    }

    @Test
    public void myTargetBannerWithoutASlotIdReportsAFailure() {
        final List<String> heard = new ArrayList<>();
        new MyTargetBanner() {
            void load() {
                loadBanner(RuntimeEnvironment.getApplication(), new CustomEventBanner.CustomEventBannerListener() {
                    public void onBannerLoaded(View bannerView) { heard.add("loaded"); }
                    public void onBannerFailed(MoPubErrorCode errorCode) { heard.add("failed"); }
                    public void onBannerClicked() { heard.add("clicked"); }
                }, new HashMap<String, Object>(), new HashMap<String, String>());
            }
        }.load();
        // No settle comes before this check, so the failure must be reported during the load call
        // itself; the empty server extras carry no slot id.
        assertEquals("[failed]", heard.toString());
    }

    /**
     * One round plays three questions right. The cake is only shown when this player picks the
     * category, so piece 0 is chosen only then. The last idle and settles let the round's end, and
     * any interstitial, run.
     */
    private static void playRound(GameActivity game) {
        GameDriver.pressPlay(game);
        if (GameDriver.find(GameDriver.screen(game), CakeContainer.class) != null) {
            GameDriver.chooseCategory(game, 0);
        }
        for (int q = 0; q < 3; q++) {
            GameDriver.answer(game, GameDriver.Answer.RIGHT);
        }
        AppDriver.settle();
        GameDriver.idle(3000);
        AppDriver.settle();
    }

    /**
     * Each callback appends one word, so "[loaded, dismissed]" means exactly those two calls, in
     * that order.
     */
    private static CustomEventInterstitial.CustomEventInterstitialListener listener(final List<String> heard) {
        return new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { heard.add("loaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { heard.add("failed"); }
            public void onInterstitialShown() { heard.add("shown"); }
            public void onInterstitialClicked() { heard.add("clicked"); }
            public void onInterstitialDismissed() { heard.add("dismissed"); }
        };
    }

    /**
     * Preorder search that returns the first MoPubView found; unlike GameDriver.find, it also
     * looks inside hidden views.
     */
    private static MoPubView find(View view) {
        if (view instanceof MoPubView) {
            return (MoPubView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final MoPubView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
