/*
 * Kinds of row the game table can show, set by GameTableCell.
 */
package se.brisatra.quizkampen.act.gametable;

public enum  GameTableCellType {
    PLAY_BUTTON,
    MY_TURN,
    WAITING_ACCEPT,
    WAITING_MONTHLY_QUIZ,
    OPPONENT_TURN,
    FINISHED,
    RECOMMENDED_OPPONENT
}
