/*
 * Contract for a game as the screens see it: turn and state queries, give-up and game-finished
 * texts and views built from a Context, scores, rounds and lifelines, syncing flags, saving, and
 * drawing itself into a game table cell. Several members come as pairs, a getter beside a setter,
 * for state the caller may change, such as game state, points and unread messages.
 */
package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.User;

public interface Game {

    long getId();

    String getStringId();

    boolean shouldAlwaysShowStats();

    boolean isHaveQuestions();

    boolean isMyTurn();

    String getGiveupDialogTitle(Context context);

    String getGiveupButtonTitle(Context context);

    String getGiveupText(Context context);

    /**
     * Returns nothing; the caller passes the opponent together with a GiveUpDialogListener.
     */
    void giveUpCallback(final Context context, User opponent, GiveUpDialogListener listener);

    void declineInvitation();

    boolean shouldShowResult();

    boolean shouldShowFlagOnStats();

    boolean shouldShowGameFinishedDialog();

    int getGameStatusFooterLeftButtonVisibility();

    String getGameFinishedTitle(Context context);

    String getGameFinishedMessage(Context context);

    /**
     * Returns the body as a View from two layout flags, the dialog it belongs to and the current
     * user.
     */
    View getGameFinishedBody(Context context, final boolean leftAlign, final boolean fullWidth,
                             final GameFinishedDialog gameFinishedDialog, User currentUser);

    User getOpponent();

    boolean isHaveUnreadMessages();

    void setHaveUnreadMessages(boolean haveUnreadMessages);

    User getMutual();

    int getLastPlayedRound();

    boolean youGaveUp();

    boolean opponentGaveUp();

    String getElapsedTimeString(Context context);

    int getElapsedTime();

    boolean isInSyncstate();

    boolean youTimedOut();

    boolean opponentTimedOut();

    /**
     * Free lifelines come as Integer lists per player, while getMyLifelines gives a list of lists
     * of QkLifeline.
     */
    ArrayList<Integer> getMyFreeLifelines();

    ArrayList<Integer> getOpponentFreeLifelines();

    boolean calculateIsLastMessageMine(Context context, long userId, long opponentId);

     GameState getGameState();

    void setGameState(GameState mGameState);

    GameResult getGameResult();

    QkRound getCurrentRound();

    int getInGameState();

    ArrayList<QkRound> getRounds();

    int getRoundWithoutIncrement();

    ArrayList<ArrayList<QkLifeline>> getMyLifelines();

    boolean isActiveGame();

    boolean isActiveOrPendingGame();

    boolean shouldChooseCategoryState();

    int getMode();

    /**
     * Overloaded with the no-argument form below: one takes the boolean and the other returns it,
     * acting as setter and getter.
     */
    void isImageQuestionDisabled(boolean value);

    boolean isImageQuestionDisabled();

    int getRound();

    int getPoints();
    void setPoints(int points);

    int getMyScore();

    int getOpponentScore();

    boolean gamePrematuerlyEnded();

    void setHaveSeenFinalResult(boolean bool);

    void setNeedsSyncing(boolean bool);

    boolean readyForUpdate();

    void updateUnsyncedCoins(long updatedCoins);

    /**
     * Saving needs both a Context and the current user.
     */
    void saveGame(Context context, User currentUser);

    void onBackPressed(AnswerQuestionView aq);

    void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User currentUser);
}
