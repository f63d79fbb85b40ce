package se.brisatra.quizkampen.act.game;

import java.util.ArrayList;

/**
 * One round of a game: the question sets offered as category choices and the one chosen. Round
 * numbers start at 1.
 */
public class QkRound {

    private final ArrayList<QkQuestionSet> questionSets;
    private QkQuestionSet chosenQuestionSet;
    private int roundNbr;

    public QkRound(ArrayList<QkQuestionSet> questionSets) {
        this.questionSets = questionSets;
    }

    public ArrayList<QkQuestionSet> getQuestionSets() {
        return questionSets;
    }

    public int getRoundNbr() {
        return roundNbr;
    }

    public void setRoundNbr(int roundNbr) {
        this.roundNbr = roundNbr;
    }

    public QkQuestionSet getChosenQuestionSet() {
        return chosenQuestionSet;
    }

    public void setChosenQuestionSet(QkQuestionSet chosenQuestionSet) {
        this.chosenQuestionSet = chosenQuestionSet;
    }

    public boolean isCategoryChosen() {
        return chosenQuestionSet != null;
    }

    public boolean userHasAnsweredQuestions() {
        return chosenQuestionSet != null && chosenQuestionSet.userHasAnsweredQuestions();
    }

    public boolean opponentHasAnsweredQuestions() {
        return chosenQuestionSet != null && chosenQuestionSet.opponentHasAnsweredQuestions();
    }

    /**
     * Finished when both players answered every question of the chosen set.
     */
    public boolean isRoundFinished() {
        return userHasAnsweredQuestions() && opponentHasAnsweredQuestions();
    }

    public int getMyScore() {
        return chosenQuestionSet == null ? 0 : chosenQuestionSet.getMyScore();
    }

    /**
     * The opponent's answers count once the user has answered the round too; until then the
     * status row hides them.
     */
    public int getOpponentScore() {
        return !userHasAnsweredQuestions() ? 0 : chosenQuestionSet.getOpponentScore();
    }
}
