package se.brisatra.quizkampen.act.game;

/**
 * Asked to take a screenshot and open BragActivity.
 */
public interface BragCallback {
    void brag(@BragActivity.BragMode int bragMode);
}
