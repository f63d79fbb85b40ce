/*
 * Decides whether the user may add a friend or start a game, shows a dialog when the answer is no,
 * and otherwise sends the matching server request. The checks read local database state: existing
 * friendships, any stored game between two users, the number of active games against the free
 * limit from settings, and premium status. When a game request succeeds, the response is parsed
 * into a game, coins are saved, the started mode is counted and the game table screen opens. A
 * timestamp in a private preferences file throttles starts: createGamePermission,
 * createBotGamePermission and createRandomGamePermission check shouldStartNewGame first, and
 * setLastRefresh runs before each request is enqueued.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import retrofit.Callback;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.QkGameModeSelectorActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class QkPermissionsHelper {

    /**
     * Key under which the time of the last game start is stored, in milliseconds since the epoch.
     */
    private static final String KEY_LAST_GAME_START = "KEY_LAST_GAME_START";

    /**
     * shouldStartNewGame and setLastRefresh both use this file and key, so they must agree on the
     * same name.
     */
    private static SharedPreferences getPrefs(Context context) {

        return context.getSharedPreferences("LAST_GAME_START", Context.MODE_PRIVATE);
    }

    /**
     * Stamps the current wall-clock time as the last start, which opens a one-second window in
     * which shouldStartNewGame returns false.
     */
    public static void setLastRefresh(final Context context) {

        long currentTime = System.currentTimeMillis();
        SharedPreferences prefs = getPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAST_GAME_START, currentTime);
        // commit writes synchronously, so a shouldStartNewGame call made right after this already
        // sees the new value.
        editor.commit();
    }

    /**
     * Throttle check. Example: with 10,000 stored and a clock of 10,800, the difference is 800,
     * which is not above 1000, so the result is false; at 11,001 it becomes true.
     */
    public static boolean shouldStartNewGame(Context context) {

        // The default of 0 applies when nothing is stored yet, so the first call on a device
        // passes.
        long lastRefresh = getPrefs(context).getLong(KEY_LAST_GAME_START, 0);

        long currentTime = System.currentTimeMillis();

        // The comparison is strict, so a gap of exactly 1000 ms still blocks.
        return (currentTime - lastRefresh) > 1 * 1000;
    }

    /**
     * Adding yourself and adding an existing friend are treated alike and show the same dialog.
     * Otherwise the friend is added on the server, and the local friendship is saved only inside
     * the success callback.
     */
    public static void checkAddFriendPermissions(final DatabaseHandler databaseHandler, final User user, final User friend, final Activity activity) {

        boolean userAlreadyFriend = databaseHandler.isFriend(user.getId(), friend.getId());
        boolean addingSelf = user.getId() == friend.getId();

        if (userAlreadyFriend || addingSelf) {

            String title = activity.getString(R.string.error_already_friend_title);
            String message = activity.getString(R.string.error_already_friend_x);
            // The friend's name fills the placeholder in the localized message.
            message = String.format(message, friend.getName());
            QkHelper.showCustomOkDialog(activity, title, message);

        } else {

            QkApiWrapper.getInstance(activity).addFriend(friend).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {

                @Override
                protected void onApiSuccess(final JSONObject responseBody) {

                    // The event is logged and the friend stored locally only after the server
                    // succeeds, so a failed request leaves the local friend list unchanged.
                    FacebookLoggerDelegateProvider.newLogger(activity).logEvent("add_friend");
                    databaseHandler.addFriend(user, friend);
                }

            });

        }
    }

    /**
     * Passing a null game selects the generic "too many games" dialog instead of the
     * invitation-decline dialog.
     */
    private static boolean checkGamePermission(final DatabaseHandler databaseHandler, final User user, final Context context) {

        return checkGamePermission(databaseHandler, user, context, null);
    }

    /**
     * Passing the invitation's game makes a refusal offer to decline that invitation.
     */
    public static boolean checkInviteGamePermission(final DatabaseHandler databaseHandler, final User user, final Activity context, final QkGame game) {

        return checkGamePermission(databaseHandler, user, context, game);
    }

    /**
     * Permits when the active-game count is within the free limit or the user has premium
     * features. Otherwise it shows a dialog linking to the premium URL and returns false, so
     * callers only need the boolean.
     */
    private static boolean checkGamePermission(final DatabaseHandler databaseHandler, final User user, final Context context, final QkGame game) {

        final QkSettingsHelper settings = databaseHandler.getSettings();

        final int nMaxFreeGames = settings.getMaxFreeGames();

        int nActiveGames = databaseHandler.getNofActiveGames(user);

        // The comparison is inclusive: with a limit of 5, five active games still pass and only
        // six or more exceed it.
        boolean permission = nActiveGames <= nMaxFreeGames;

        // Denied only when over the limit and without premium; thanks to short-circuiting, the
        // premium check runs only when the count is over.
        if (!permission && !QkSettingsHelper.hasPremiumFeatures(context, user)) {
            permission = false;
        } else {
            permission = true;
        }

        // The general "yes" string is the button label in both dialog variants below.
        String chatGptTestNotSure = context.getString(R.string.general_yes);
        if (!permission) {
            String premiumURL = QkHelper.getPremiumURL(context);

            if (game != null) {
                String title = context.getString(R.string.premium_max_n_games);

                String message1 = context.getString(R.string.premium_x_invites_you_max_games);
                // The opponent who sent the invitation is named in the message.
                message1 = String.format(message1, game.getOpponent().getName());

                // The link dialog's click listener declines the invitation on the server. The
                // local game is removed only after the server confirms.
                final CustomDialog dialog = QkHelper.getUrlLinkCustomDialog(context, title, message1, chatGptTestNotSure, premiumURL, new View.OnClickListener() {

                    @Override
                    public void onClick(@NonNull View v) {

                        QkApiWrapper.getInstance(context).declineInvitation(game).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {

                            @Override
                            protected void onApiSuccess(final JSONObject responseBody) {

                                databaseHandler.removeGame(game);
                            }

                        });

                    }

                });

                try {
                    // The dialog is shown only for an Activity context: it is posted to the UI
                    // thread and skipped if the activity is finishing. For any other context the
                    // dialog is built but never shown.
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (!((Activity) context).isFinishing()) {
                                    dialog.show();
                                }

                            }

                        });

                    }
                } catch (Exception e) {
                }

            } else {
                String title = context.getString(R.string.premium_max_n_games);
                String message = context.getString(R.string.premium_free_max_games_xx);
                // The format gets the free-game limit and an empty string for its two
                // placeholders.
                message = String.format(message, nMaxFreeGames, "");

                QkHelper.showUrlLinkCustomDialog(context, title, message, chatGptTestNotSure, premiumURL);
            }

        }


        return permission;
    }

    /**
     * Starts a game against a bot. The one-second throttle is checked first, then the game limit.
     * Once the server responds, the game table opens for this user.
     */
    public static void createBotGamePermission(final DatabaseHandler databaseHandler, final User user, final Activity activity) {

        if (shouldStartNewGame(activity)) {

            if (checkGamePermission(databaseHandler, user, activity)) {

                // The timestamp is set before the request rather than on its response, so a second
                // tap while the first request is in flight is throttled too. It is also set when
                // the request later fails.
                QkPermissionsHelper.setLastRefresh(activity);

                QkApiWrapper.getInstance(activity).startNewBotGame().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {

                    @Override
                    protected void onApiSuccess(final JSONObject responseBody) {

                        // If the "game" key is missing, optJSONObject gives null, and that null
                        // goes to gameFromJson as is.
                        JSONObject gameObj = responseBody.optJSONObject("game");

                        QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, gameObj, databaseHandler, user);

                        QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

                        // The mode counted comes from the parsed game, not from a requested value.
                        QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());

                        Intent intent = new Intent(activity, GameTableActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a game table already in the back stack
                        // and drops the activities above it, instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        activity.startActivity(intent);

                    }

                });

            }

        }

    }


    /**
     * Same flow as createBotGamePermission, but it requests a random opponent for the given mode.
     * Server errors also get custom handling.
     */
    public static void createRandomGamePermission(final DatabaseHandler databaseHandler, final User user, final int mode, final Activity activity) {

        if (shouldStartNewGame(activity)) {

            if (checkGamePermission(databaseHandler, user, activity)) {

                QkPermissionsHelper.setLastRefresh(activity);

                QkApiWrapper.getInstance(activity).startNewRandomGame(mode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {

                    @Override
                    protected void onApiSuccess(final JSONObject responseBody) {

                        JSONObject gameObj = responseBody.optJSONObject("game");

                        QkGame qkGame = QkGaeJsonHelper.gameFromJson(activity, gameObj, databaseHandler, user);

                        QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

                        QkSettingsHelper.incGameModesStarted(activity, qkGame.getMode());

                        Intent intent = new Intent(activity, GameTableActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        activity.startActivity(intent);

                    }


                    @Override
                    protected void onApiError(JSONObject responseBody) {

                        // The dialog text comes from the error body's popup_title and popup_mess
                        // fields.
                        final CustomDialog.Builder dialog = new CustomDialog.Builder(mContext).setShowClose(true).setCancelable(true).withTitle(responseBody.optString("popup_title")).withText(responseBody.optString("popup_mess"));

                        // Only the mode selector receives the builder, to show before it finishes;
                        // from any other activity the builder is dropped and nothing is shown.
                        if (mContext instanceof QkGameModeSelectorActivity) {
                            ((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(dialog);
                        }

                    }
                });


            }

        }

    }

    /**
     * Flow for a game without a chosen opponent. If the user is limited to lifeline mode, a random
     * game starts directly in mode 1. If lifeline mode is enabled in settings, the mode selector
     * opens so the user can choose. Otherwise a random game starts in mode 0.
     */
    public static void openGameModeSelector(final Activity activity, final User user, final DatabaseHandler dbHandler) {

        QkSettingsHelper settings = dbHandler.getSettings();

        if (QkSettingsHelper.isOnlyUsingLifelineMode(activity)) {

            QkPermissionsHelper.createRandomGamePermission(dbHandler, user, 1, activity);

        } else if (settings.isUsingLifeLineMode()) {

            Intent intent = new Intent(activity, QkGameModeSelectorActivity.class);
            intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());

            activity.startActivityForResult(intent, Activity.RESULT_OK);
        } else {

            QkPermissionsHelper.createRandomGamePermission(dbHandler, user, 0, activity);
        }

    }

    /**
     * Same as the five-argument overload with wasRecommended set to false.
     */
    public static boolean openGameModeSelector(final Context context, final User user, final User opponent, final DatabaseHandler dbHandler) {

        return openGameModeSelector(context, user, opponent, dbHandler, false);
    }

    /**
     * Flow for a chosen opponent. In the lifeline-only branch the result of createGamePermission
     * is ignored and true is returned. The selector branch always returns false. The last branch
     * returns createGamePermission's result.
     */
    public static boolean openGameModeSelector(final Context context, final User user, final User opponent, final DatabaseHandler dbHandler, final boolean wasRecommended) {

        boolean permission = true;

        QkSettingsHelper settings = dbHandler.getSettings();


        if (QkSettingsHelper.isOnlyUsingLifelineMode(context)) {

            QkPermissionsHelper.createGamePermission(dbHandler, user, opponent, 1, context, wasRecommended);

        } else if (settings.isUsingLifeLineMode()) {

            // Check that user is not already playing
            QkGame game = (QkGame) dbHandler.getActiveGameBetween(user, opponent.getId());

            // Refuses, with a dialog, when a game with this human opponent is already stored; the
            // selector then does not open.
            permission = handleAlreadyPlayingPermission(context, game);

            if (permission) {
                Intent intent = new Intent(context, QkGameModeSelectorActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                intent.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_ID, opponent.getId());
                intent.putExtra(QkGameModeSelectorActivity.KEY_OPPONENT_NAME, opponent.getName());
                // The opponent id, name and the recommendation flag travel to the selector so it
                // can start the game itself.
                intent.putExtra(QkGameModeSelectorActivity.KEY_WAS_RECOMMENDED, wasRecommended);

                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, Activity.RESULT_OK);
                } else {
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // non-Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            }

            // No game is created in this branch, so false is returned whether or not the selector
            // was opened.
            permission = false;


        } else {

            permission = QkPermissionsHelper.createGamePermission(dbHandler, user, opponent, 0, context, wasRecommended);
        }

        return permission;
    }


    public static boolean createGamePermission(final DatabaseHandler databaseHandler, final User user, final User opponent, final int mode, final Context context, final boolean wasRecommended) {

        // Because && short-circuits, inside the one-second window the helper and its dialogs never
        // run and the result is false.
        return shouldStartNewGame(context) && createGamePermissionHelper(databaseHandler, user, opponent, mode, context, wasRecommended);
    }

    /**
     * Returns true when there is no stored game or when its opponent is not human. For a human
     * opponent it returns false: it shows the "already invited" dialog if the game awaits
     * acceptance, or the "already playing" dialog if it is active or pending. In any other state
     * it refuses silently.
     */
    public static boolean handleAlreadyPlayingPermission(final Context context, final QkGame gameData) {

        boolean permission = true;

        if (gameData != null) {

            User opponent = gameData.getOpponent();

            if (!opponent.isNotHuman()) {
                if (gameData.isWaitingForAccept()) {

                    String title = context.getString(R.string.error_already_invited_title);

                    String message = context.getString(R.string.error_already_invited_xx);
                    // The name is passed twice because the message has two placeholders.
                    message = String.format(message, opponent.getName(), opponent.getName());

                    QkHelper.showCustomOkDialog(context, title, message);
                } else if (gameData.isActiveOrPendingGame()) {

                    String title = context.getString(R.string.error_already_playing_title);
                    String message = context.getString(R.string.error_already_playing_vs_x);
                    message = String.format(message, opponent.getName());
                    QkHelper.showCustomOkDialog(context, title, message);
                }

                permission = false;
            }

        }

        return permission;
    }

    /**
     * Decides among three cases: a bot opponent, a human with no stored game, and any other case,
     * which is refused. For a human opponent, true means the request was enqueued, not that the
     * server accepted it.
     */
    public static boolean createGamePermissionHelper(final DatabaseHandler databaseHandler, final User user, final User opponent, final int mode, final Context context, final boolean wasRecommended) {

        boolean permission = false;

        // Check that user is not already playing
        QkGame gameData = (QkGame) databaseHandler.getActiveGameBetween(user, opponent.getId());

        permission = QkPermissionsHelper.handleAlreadyPlayingPermission(context, gameData);

        if (permission) {

            // Start game vs. bot
            if (opponent.isNotHuman()) {

                // For bots this method returns false even when a request is enqueued; only the
                // human-opponent branch sets true.
                permission = false;

                if (QkPermissionsHelper.checkGamePermission(databaseHandler, user, context)) {

                    QkPermissionsHelper.setLastRefresh(context);

                    Callback<JSONObject> newGameCallback = new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {

                        @Override
                        protected void onApiSuccess(final JSONObject responseBody) {

                            JSONObject gameObj = responseBody.optJSONObject("game");

                            QkGame qkGame = QkGaeJsonHelper.gameFromJson(context, gameObj, databaseHandler, user);

                            QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

                            QkSettingsHelper.incGameModesStarted(context, qkGame.getMode());

                            Intent intent = new Intent(context, GameTableActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Required when the callback's context is not an Activity, as in the
                            // earlier selector start.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                            context.startActivity(intent);
                        }

                    };

                    // The enterprise product uses the bot-game endpoint and ignores the mode.
                    // Every other product asks for a random game in the given mode.
                    if (ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {

                        QkApiWrapper.getInstance(context).startNewBotGame().enqueue(newGameCallback);

                    } else {

                        QkApiWrapper.getInstance(context).startNewRandomGame(mode).enqueue(newGameCallback);
                    }

                }
            } else if (gameData == null) {

                permission = false;

                if (QkPermissionsHelper.checkGamePermission(databaseHandler, user, context)) {

                    QkPermissionsHelper.setLastRefresh(context);


                    QkApiWrapper.getInstance(context).startNewGame(opponent, mode, wasRecommended).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {

                        @Override
                        protected void onApiSuccess(final JSONObject responseBody) {

                            JSONObject gameObj = responseBody.optJSONObject("game");

                            QkGame qkGame = QkGaeJsonHelper.gameFromJson(context, gameObj, databaseHandler, user);

                            QkGaeJsonHelper.saveCoins(responseBody.optJSONObject("coins"), user, databaseHandler);

                            QkSettingsHelper.incGameModesStarted(context, qkGame.getMode());

                            Intent intent = new Intent(context, GameTableActivity.class);
                            final String connectJsonKey = "connect_inactive_user";
                            // The flag is true only when the key exists and holds true; a missing
                            // key gives false.
                            final boolean connectInactiveUser = responseBody.has(connectJsonKey) && responseBody.optBoolean(connectJsonKey);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (!(context instanceof Activity)) {
                                // Outside an Activity the task is also cleared, so the game table
                                // becomes the only screen in the new task. The bot branch does not
                                // do this.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }

                            intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                            if (connectInactiveUser) {
                                // The game table gets the opponent's name only when the server
                                // flags the opponent as an inactive user.
                                intent.putExtra("inactive_player", opponent.getName());
                            }
                            context.startActivity(intent);

                        }

                        @Override
                        protected void onApiError(JSONObject responseBody) {

                            final CustomDialog.Builder dialog = new CustomDialog.Builder(mContext).setShowClose(true).setCancelable(true).withTitle(responseBody.optString("popup_title")).withText(responseBody.optString("popup_mess"));

                            if (mContext instanceof QkGameModeSelectorActivity) {
                                ((QkGameModeSelectorActivity) mContext).setBeforeFinishDialog(dialog);
                            }

                        }
                    });

                    // The return value is set as soon as the request is enqueued, before any
                    // server response.
                    permission = true;

                }

            } else {

                // Refused without a dialog.
                permission = false;
            }

        }

        return permission;
    }

}
