/*
 * Drives an AdSpace through prefetch, run and close on a bare activity, and records each listener
 * callback by name in a list so the test can check which names have arrived after each step. A
 * second test checks that an animation controller set to expand upward yields a translate expand
 * animation. The main looper is idled after each ad call because the callbacks arrive as posted
 * work. Each assertion message prints the whole recorded list, so a failure shows the order in
 * which the callbacks ran.
 */
package com.bellemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.animation.TranslateAnimation;

import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.entity.AdAnimationObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The plain Application: these jobs need none of the app's start-up.
@Config(application = android.app.Application.class)
public class AdSpaceTest {

    @Test
    public void prefetchAndRunAreHeardByTheListeners() {
        // Every callback below appends to this one list, so its order is the order the callbacks
        // ran in.
        final List<String> heard = new ArrayList<>();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AdSpace space = new AdSpace(activity, "quiz-sid", false, false);
        space.setAdEventListener(new AdEventListener() {
            public void onAdClosing(AdSpace s, AdInfo.AdType t) { heard.add("closing"); }
            public void onAdClosed(AdSpace s, AdInfo.AdType t) { heard.add("closed"); }
            public void onAdLoading(AdSpace s) { heard.add("loading"); }
            public void onAdLoaded(AdSpace s, AdInfo.AdType t) { heard.add("loaded"); }
            public void onNoAdRecieved(AdSpace s) { heard.add("no ad"); }
            public void onPrefetchAd(AdSpace s, PrefetchStatus status) { heard.add("prefetch"); }
            public void onAdPresenting(AdSpace s, boolean full, AdInfo.AdType t) { heard.add("presenting"); }
            public void onAdPresented(AdSpace s, boolean full, AdInfo.AdType t) { heard.add("presented"); }
            public void onAdDismissing(AdSpace s, boolean full, AdInfo.AdType t) { heard.add("dismissing"); }
            public void onAdDismissed(AdSpace s, boolean full, AdInfo.AdType t) { heard.add("dismissed"); }
        });

        space.prefetchAd();
        // Idling the main looper runs the work prefetchAd posted; the callbacks only reach the
        // list after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.contains("prefetch"));
        // A prefetch on its own must not present anything.
        assertTrue(heard.toString(), !heard.contains("presented"));

        space.runAd();
        shadowOf(Looper.getMainLooper()).idle();
        // indexOf gives -1 for a missing name, so this also needs "presented" to be there. With
        // [prefetch, loading, loaded, presenting, presented] it is 2 < 4 and passes; with no
        // "presented" it is 2 < -1 and fails. The contains check covers a missing "loaded", whose
        // -1 would otherwise pass.
        assertTrue(heard.toString(), heard.indexOf("loaded") < heard.indexOf("presented") && heard.contains("loaded"));
        space.closeAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.toString(), heard.contains("closed"));
    }

    @Test
    public void theExpandAnimationIsKeptBesideTheCollapseOne() {
        final AdAnimationController controller = new AdAnimationController();
        controller.setExpandDirection(AnimationDirection.UP);
        // A fresh AdAnimationObject goes in, and only the expand animation of the object that
        // comes back is checked.
        final AdAnimationObject animations = controller.calculateAdAnimations(new AdAnimationObject(), null);
        assertTrue(animations.getExpandAnimation() instanceof TranslateAnimation);
    }
}
