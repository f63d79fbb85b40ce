package se.brisatra.quizkampen.act.game;

/**
 * The side a view slides in from or out to.
 */
public enum AnimationDirection {
    LEFT,
    RIGHT
}
