package se.brisatra.quizkampen.act.gametable;

/**
 * Taps on the game table's corner button: the TV app, or the promoted link.
 */
public interface CornerButtonListner {
    void onTvClick();

    void onURLClick();
}
