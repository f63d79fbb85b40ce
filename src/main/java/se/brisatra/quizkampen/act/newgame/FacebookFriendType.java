package se.brisatra.quizkampen.act.newgame;

/**
 * Whether a Facebook friend already plays (PLAYER) or could be invited (NOT_PLAYER).
 */
public enum FacebookFriendType {
    PLAYER,
    NOT_PLAYER
}
