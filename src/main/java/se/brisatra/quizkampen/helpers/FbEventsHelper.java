/*
 * Builds Facebook analytics events as an event name plus an optional Bundle and sends them through
 * a logger delegate. Three enums map each choice to a display value and a parameter key, so
 * callers pick a constant instead of passing raw strings. Every send goes through one private
 * gate, which drops the event when a settings helper is given and reports Facebook analytics as
 * off. The recommended-opponent methods also attach the current user's id and, where given, the
 * opponent's id.
 */
package se.brisatra.quizkampen.helpers;

import android.os.Bundle;

import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.models.User;

public class FbEventsHelper {

    /**
     * Bundle key under which the recommended-opponent events store the current user's id as a
     * long.
     */
    public static final String USER_ID = "USER_ID";

    /**
     * Bundle key for the opponent's id, also stored as a long.
     */
    public static final String OPPONENT_ID = "OPPONENT_ID";

    /**
     * Every constant here shares the key EVENT_PARAM_START_GAME_TYPE, so REMATCH adds the pair
     * EVENT_PARAM_START_GAME_TYPE = "Rematch" to the bundle.
     */
    public enum StartedGameValues {

        REMATCH("Rematch"),
        FRIEND("Friend"),
        RANDOM("Random"),
        FIND_OPPONENT("Find Opponent"),
        FACEBOOK_FRIEND("Facebook friend"),
        ENTERPRISE_BOT("Enterprise bot"),
        START_NEW_GAME("Start New Game"),
        GAME_TABLE("Game Table");

        private String type;

        StartedGameValues(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getParamName() {
            return "EVENT_PARAM_START_GAME_TYPE";
        }

    }

    /**
     * Every constant shares the key "type", so RATING gives the pair type = "Rating".
     */
    public enum LeaderboardValues {

        RATING("Rating"),
        TACTIC("Tactic"),
        FRIENDS("Friends"),
        WRITING("Writing"),
        FRIENDS_TACTICAL("FriendsTactical");

        private String type;

        LeaderboardValues(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getParamName() {
            return "type";
        }

    }

    /**
     * Every constant shares the key EVENT_PARAM_VIEW, so SCOREBOARD gives the pair
     * EVENT_PARAM_VIEW = "Scoreboard".
     */
    public enum AddedFriendValues {

        SCOREBOARD("Scoreboard"),
        FIND_OPPONENT("Find Opponent"),
        FIND_OPPONENT_ASK("Find Opponent Ask"),
        START_NEW_GAME("Start New Game"),
        GAME_TABLE("Game Table");

        private String type;

        AddedFriendValues(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public String getParamName() {
            return "EVENT_PARAM_VIEW";
        }

    }

    /**
     * The game type must be non-null because its key and value are read right away; the bundle
     * always holds exactly that one pair.
     */
    public static void startedGame(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final StartedGameValues startedGameType) {
        final Bundle parameters = new Bundle();
        parameters.putString(startedGameType.getParamName(), startedGameType.getType());

        logEvent(logger, qkSettingsHelper, "EVENT_STARTED_GAME", parameters);
    }

    /**
     * The shared type is stored as given, so a null value is put into the bundle as null and is
     * not skipped.
     */
    public static void shared(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final String sharedType) {
        final Bundle parameters = new Bundle();
        parameters.putString("EVENT_PARAM_SHARED_TYPE", sharedType);

        logEvent(logger, qkSettingsHelper, "share", parameters);
    }

    /**
     * Passing null parameters makes the gate call the delegate's one-argument logEvent overload
     * instead of sending an empty bundle.
     */
    public static void facebookOnLoginPopupClosed(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper) {
        logEvent(logger, qkSettingsHelper, "EVENT_CLOSED_POPUP", null);
    }

    /**
     * A null settings helper counts as analytics enabled, so the event is sent; with a non-null
     * helper the event is sent only when isFbAnalyticsEnabled() is true and is silently dropped
     * otherwise.
     */
    private static void logEvent(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final String event, final Bundle parameters) {
        if (qkSettingsHelper == null || qkSettingsHelper.isFbAnalyticsEnabled()) {
            if (parameters != null) {
                logger.logEvent(event, parameters);
            } else {
                logger.logEvent(event);
            }
        }
    }

    /**
     * The settings helper is read for the user id before the gate runs, so here it must be
     * non-null, unlike for startedGame and shared. A null game type just leaves that pair out of
     * the bundle.
     */
    public static void recommendedStartedGame(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final User opponent, final StartedGameValues startedGameType) {
        Bundle parameters = new Bundle();
        parameters.putLong(USER_ID, qkSettingsHelper.getCurrentUserID());
        parameters.putLong(OPPONENT_ID, opponent.getId());
        if (startedGameType != null) {
            parameters.putString(startedGameType.getParamName(), startedGameType.getType());
        }

        logEvent(logger, qkSettingsHelper, "EVENT_RECOMMENDED_START_GAME", parameters);
    }

    /**
     * Same layout as recommendedStartedGame, but the optional pair uses the added-friend key
     * EVENT_PARAM_VIEW.
     */
    public static void recommendedAddedFriend(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final User opponent, final AddedFriendValues addedFriendValue) {
        Bundle parameters = new Bundle();
        parameters.putLong(USER_ID, qkSettingsHelper.getCurrentUserID());
        parameters.putLong(OPPONENT_ID, opponent.getId());
        if (addedFriendValue != null) {
            parameters.putString(addedFriendValue.getParamName(), addedFriendValue.getType());
        }

        logEvent(logger, qkSettingsHelper, "EVENT_RECOMMENDED_ADD_FRIEND", parameters);
    }

    /**
     * Sends only the two ids, because a skip carries no type value.
     */
    public static void recommendedSkipOpponent(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper, final User opponent) {
        Bundle parameters = new Bundle();
        parameters.putLong(USER_ID, qkSettingsHelper.getCurrentUserID());
        parameters.putLong(OPPONENT_ID, opponent.getId());

        logEvent(logger, qkSettingsHelper, "EVENT_RECOMMENDED_SKIP_OPPONENT", parameters);
    }

    /**
     * Carries only the current user's id because no single opponent is involved.
     */
    public static void recommendedHideOpponents(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper) {
        Bundle parameters = new Bundle();
        parameters.putLong(USER_ID, qkSettingsHelper.getCurrentUserID());

        logEvent(logger, qkSettingsHelper, "EVENT_RECOMMENDED_HIDE_OPPONENTS", parameters);
    }

    public static void recommendedOpponentsVisible(final AbstractFacebookLoggerDelegate logger, final QkSettingsHelper qkSettingsHelper) {
        Bundle parameters = new Bundle();
        parameters.putLong(USER_ID, qkSettingsHelper.getCurrentUserID());

        logEvent(logger, qkSettingsHelper, "EVENT_RECOMMENDED_VISIBLE", parameters);
    }
}
