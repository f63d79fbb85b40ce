package se.brisatra.quizkampen.adapters;

import android.content.Context;

import java.util.ArrayList;

import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;

/**
 * The rules for spending a lifeline in a game. A player's free lifelines are a list indexed by
 * lifeline type: -1 means the type is not offered in this game, 0 that its free use is spent, and
 * a value above 0 how many free uses are left. Only one lifeline may be used per question; a free
 * use is taken before coins.
 */
public class QkLifelineHelper {

    public enum LifelineUseCode {
        INSUFFICIENT_COINS,
        SUFFICIENT_COINS,
        FREE_LIFELINE,
        ALREADY_USED_ON_QUESTION
    }

    private final User user;
    private final Game game;

    public QkLifelineHelper(User user, Game game) {
        this.user = user;
        this.game = game;
    }

    public LifelineUseCode canUseLifeline(QkLifelineViewData lifelineViewData, Question question, Context context, QkSettingsHelper qkSettingsHelper) {
        if (question != null && question.getMyLifelines() != null && !question.getMyLifelines().isEmpty()) {
            return LifelineUseCode.ALREADY_USED_ON_QUESTION;
        }
        if (hasFreeLifeline(lifelineViewData.type)) {
            return LifelineUseCode.FREE_LIFELINE;
        }
        if (user.getCurrentCoins(context, qkSettingsHelper) >= lifelineViewData.getCost()) {
            return LifelineUseCode.SUFFICIENT_COINS;
        }
        return LifelineUseCode.INSUFFICIENT_COINS;
    }

    /**
     * Takes the lifeline's price from the player. The game keeps the spent coins until they are
     * synced with the server; the user's balance shows them at once.
     */
    public void debitCoins(QkLifelineViewData lifelineViewData) {
        long cost = lifelineViewData.getCost();
        user.updateUnsyncedCoins(-cost);
        game.updateUnsyncedCoins(-cost);
    }

    /**
     * Spends one free use of the lifeline's type, if one is left.
     */
    public void debitFree(QkLifelineViewData lifelineViewData) {
        ArrayList<Integer> free = game.getMyFreeLifelines();
        int type = lifelineViewData.type;
        if (hasFreeLifeline(free, type)) {
            free.set(type, free.get(type) - 1);
        }
    }

    /**
     * True when every lifeline type offered in the game still has a free use, and at least one
     * type is offered.
     */
    public boolean hasAllFreeLifelines() {
        ArrayList<Integer> free = game.getMyFreeLifelines();
        boolean anyOffered = false;
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            if (free == null || type >= free.size() || free.get(type) == -1) {
                continue;
            }
            anyOffered = true;
            if (free.get(type) <= 0) {
                return false;
            }
        }
        return anyOffered;
    }

    public boolean hasFreeLifeline(int type) {
        return hasFreeLifeline(game.getMyFreeLifelines(), type);
    }

    /**
     * Whether the player (opponent false) or the opponent (true) has any free lifeline left.
     */
    public boolean hasAnyFreeLifelines(boolean opponent) {
        ArrayList<Integer> free = opponent ? game.getOpponentFreeLifelines() : game.getMyFreeLifelines();
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            if (hasFreeLifeline(free, type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasFreeLifeline(ArrayList<Integer> free, int type) {
        return free != null && type >= 0 && type < free.size() && free.get(type) > 0;
    }
}
