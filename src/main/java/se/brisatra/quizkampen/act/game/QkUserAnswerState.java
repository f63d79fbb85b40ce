package se.brisatra.quizkampen.act.game;

/**
 * State of one player's answer to a question. QUESTION_DISRUPTED only labels an answer that was
 * given on the other question type (image versus text) than the one shown.
 */
public enum QkUserAnswerState {
    NOT_ANSWERED,
    ANSWERED,
    TIMED_OUT,
    QUESTION_DISRUPTED
}
