package se.brisatra.quizkampen.act.game;

/**
 * A screen view that drops its references and listeners when it is replaced.
 */
public interface CleanableView {
    void cleanView();
}
