package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * What the game screens ask of their activity.
 */
public interface GameActivityActionListner {
    /**
     * The view has left the screen; its id tells which screen comes next.
     */
    void viewAnimatedOffScreen(View v);

    void reloadView();

    void saveanswers();
}
