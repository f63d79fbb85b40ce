package se.brisatra.quizkampen.act.game;

/**
 * Told when a cake piece is released inside its shape.
 */
public interface CakePieceListner {
    void cakePieceClicked(QkQuestionSet questionSet);
}
