package se.brisatra.quizkampen.act.game;

/**
 * Where a piece sits in the three-piece category cake. START and END swap sides under RTL.
 */
public enum CakeOrientation {
    START,
    END,
    BOTTOM
}
