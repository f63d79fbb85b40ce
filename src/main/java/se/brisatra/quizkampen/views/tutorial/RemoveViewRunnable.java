package se.brisatra.quizkampen.views.tutorial;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes the view from its parent, if it still has one.
 */
public class RemoveViewRunnable implements Runnable {

    private final View view;

    public RemoveViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
