/*
 * Picks which suggested opponents to offer the player and keeps one of them on screen, either in
 * the game table or in another activity. loadRecommendedOppponents fetches the list from the API
 * at most once every RECOMMENDED_REFRESH_DAYS days and otherwise reads the JSON cached in shared
 * preferences. filterRecommended drops friends and players already in a game with the user, and
 * caps the list at MAX_RECOMMENDED_OPP. refreshRecommendedOpponents fills the single adapter cell
 * from the filtered list, and nextRecommendedOpponent and previousRecommendedOpponent step the
 * index through that list. setRecommendedHeader then attaches navigation buttons that depend on
 * the activity type.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.RecommendedOpponentDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

public class RecommendedHelper
{
    //RECOMMEND
    public final int MAX_RECOMMENDED_OPP;
    /**
     * Minimum age of the cached list, in days, before loadRecommendedOppponents asks the API
     * again; it is converted to milliseconds when compared.
     */
    public final int RECOMMENDED_REFRESH_DAYS = 7;
    private static final String KEY_RECOMMENDED_OPPONENTS = "recommended_opponents";
    private static final String KEY_RECOMMENDED_LAST_UPDATED = "recommended_last_updated";

    //RECOMMENDED
    private int currentRecommendedIndex;
    /**
     * One-shot flag: next/previous set it to false so the following refresh keeps
     * currentRecommendedIndex, and refresh sets it back to true when done.
     */
    private boolean showFirstRecommended;
    private Activity context;
    private DatabaseHandler dbHandler;
    private QkSettingsHelper settingsHelper;
    private User user;
    /**
     * Fixed at construction; it decides which listener pair is stored, which header buttons appear
     * and whether the cached JSON and the your-turn rule apply.
     */
    private boolean isGameTableActivity;
    private View.OnClickListener onNextClick, onPreviousClick, onSkipClick, onClearClick;
    private ArrayList<User> filteredRecommendedOpponents;
    private List<Game> activeGames;
    private ArrayList<User> recommendedOpponents, waitingUsers;

    /**
     * The two listener parameters are used according to the activity type: previous/next buttons
     * outside the game table, skip/clear buttons inside it.
     */
    public RecommendedHelper(Activity context, User user, DatabaseHandler handler, QkSettingsHelper settingsHelper,
                             ArrayList<User> recommendedOpponents,
                             View.OnClickListener onNextOrSkipClick, View.OnClickListener onPreviousOrClearClick, int maxRecommended)
    {
        this.context = context;
        dbHandler = handler;
        this.settingsHelper = settingsHelper;
        this.recommendedOpponents = recommendedOpponents;
        this.user = user;
        MAX_RECOMMENDED_OPP = maxRecommended;

        isGameTableActivity = context instanceof GameTableActivity;

        showFirstRecommended = true;

        if(!isGameTableActivity) {
            this.onNextClick = onNextOrSkipClick;
            this.onPreviousClick = onPreviousOrClearClick;
        }
        else
        {
            this.onSkipClick = onNextOrSkipClick;
            this.onClearClick = onPreviousOrClearClick;
        }

        filteredRecommendedOpponents = new ArrayList<>();
        activeGames = new ArrayList<>();
        waitingUsers = new ArrayList<>();
    }

    public void showChallengeOpponentDialog(User opponent, Runnable addFriendCallback, Runnable startGameCallback)
    {
        RecommendedOpponentDialog dialog = new RecommendedOpponentDialog(context,
                dbHandler.getUser(settingsHelper.getCurrentUserID()),
                opponent,
                dbHandler,
                settingsHelper,
                addFriendCallback,
                startGameCallback);
        dialog.show();
    }

    /**
     * Finds the user shown in the first cell by name in the filtered list and advances the index,
     * wrapping from the last entry to 0 (for example, with 3 entries and the shown user at index
     * 2, the index becomes 0). The cell list must hold at least one cell. If the name is not
     * found, nothing changes.
     */
    public void nextRecommendedOpponent(List<Game> games,
                                        ArrayList<GameTableCell> recommendedOpponentsCells,
                                        GameTableAdapter adapter)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled() || recommendedOpponentsCells == null)
            return;

        User currentRecommended = recommendedOpponentsCells.get(0).getUser();

        for(int i = 0; i < filteredRecommendedOpponents.size(); i++)
        {
            User opponent = filteredRecommendedOpponents.get(i);

            if(currentRecommended.getName().equals(opponent.getName()))
            {
                // The wrap test uses the matched position i, while the step adds to the stored
                // index.
                currentRecommendedIndex = (i == filteredRecommendedOpponents.size() - 1) ? 0 : (currentRecommendedIndex + 1);
                showFirstRecommended = false;
                // Clearing the flag first makes the refresh keep the new index instead of
                // resetting it to 0.
                refreshRecommendedOpponents(games, recommendedOpponentsCells, adapter);
                setRecommendedHeader(adapter);
                return;
            }
        }
    }

    /**
     * Mirror of nextRecommendedOpponent: going back from index 0 jumps to the last entry, so with
     * 4 entries the index becomes 3.
     */
    public void previousRecommendedOpponent(List<Game> games,
                                            ArrayList<GameTableCell> recommendedOpponentsCells,
                                            GameTableAdapter adapter)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled() || recommendedOpponentsCells == null)
            return;

        User currentRecommended = recommendedOpponentsCells.get(0).getUser();

        for(int i = 0; i < filteredRecommendedOpponents.size(); i++)
        {
            User opponent = filteredRecommendedOpponents.get(i);
            if(currentRecommended.getName().equals(opponent.getName()))
            {
                currentRecommendedIndex = (i == 0) ? (filteredRecommendedOpponents.size() - 1) : (currentRecommendedIndex - 1);
                showFirstRecommended = false;
                refreshRecommendedOpponents(games, recommendedOpponentsCells, adapter);
                setRecommendedHeader(adapter);
                return;
            }
        }
    }

    /**
     * Builds a new header every call and replaces the adapter's current one. Outside the game
     * table, previous/next appear only when there are at least 2 opponents to cycle through. In
     * the game table, the last opponent gets a clear button and every earlier one a skip button.
     */
    public void setRecommendedHeader(GameTableAdapter adapter)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled())
            return;

        QkHeaderView recommendedHeaderView = new QkHeaderView(
                context,
                R.string.recommended_opponents_header_title,
                (int)context.getResources().getDimension(R.dimen.qk_list_top_margin),
                false);

        if(!isGameTableActivity && filteredRecommendedOpponents != null && filteredRecommendedOpponents.size() > 1)
        {
            recommendedHeaderView.setPreviousButton(onPreviousClick, null);
            recommendedHeaderView.setNextButton(onNextClick, null);
        }
        else if(isGameTableActivity && filteredRecommendedOpponents != null)
        {
            if( currentRecommendedIndex == filteredRecommendedOpponents.size() - 1)
                recommendedHeaderView.setClearButton(onClearClick);
            else
                recommendedHeaderView.setSkipButton(onSkipClick);
        }

        adapter.setQkHeaderView(recommendedHeaderView);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null when the feature is off or either input is null; callers treat null as "show
     * nothing". It also stores the list as the current recommendedOpponents and rebuilds
     * activeGames and waitingUsers from gameList.
     */
    public ArrayList<User> filterRecommended(ArrayList<User> recommended, List<Game> gameList)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled() || gameList == null || recommended == null)
            return null;

        recommendedOpponents = recommended;

        ArrayList<User> filteredRecommended = new ArrayList<>();

        activeGames.clear();
        waitingUsers.clear();
        for(Game game : gameList)
        {
            // Only OPPONENT_TURN and WAITING_ACCEPT games count as existing matches;
            // WAITING_ACCEPT falls into an empty default, so only the opponent is kept.
            switch (game .getGameState())
            {
                case OPPONENT_TURN:
                    activeGames.add(game);
                    break;
                case WAITING_ACCEPT:
                    User opp = game.getOpponent();
                    waitingUsers.add(opp);
                default:
            }
        }

        ArrayList<User> friends = dbHandler.getFriends(user.getId());

        // Candidates are checked in the order received, so the first MAX_RECOMMENDED_OPP that pass
        // are kept; with a cap of 3, later candidates are never examined once 3 are accepted.
        for(User recommendedUser : recommended)
        {
            if(filteredRecommended.size() == MAX_RECOMMENDED_OPP)
            {
                break;
            }

            boolean userIsFriend = false;
            if(friends != null) {
                for(User friend : friends) {
                    // The "|| userIsFriend" keeps the flag true once any friend id matches, so the
                    // result means "matches some friend".
                    if(recommendedUser.getId() == friend.getId() || userIsFriend)
                        userIsFriend = true;
                    else
                        userIsFriend = false;
                }
            }

            boolean userAlreadyPlaying = false;
            for(Game game : activeGames)
            {
                if(game.getOpponent().getId() == recommendedUser.getId() || userAlreadyPlaying)
                    userAlreadyPlaying = true;
                else
                    userAlreadyPlaying = false;
            }
            // The loop variable hides the user field here; it is the opponent of a pending game.
            // userAlreadyPlaying carries over from the active-games loop and stays true once set.
            for(User user : waitingUsers)
            {
                if(user.getId() == recommendedUser.getId() || userAlreadyPlaying)
                    userAlreadyPlaying = true;
                else
                    userAlreadyPlaying = false;
            }

            if(!userAlreadyPlaying && !userIsFriend && filteredRecommended.size() < MAX_RECOMMENDED_OPP)
                filteredRecommended.add(recommendedUser);
        }

        return filteredRecommended;
    }

    /**
     * In the game table, the list is first reloaded from the preferences cache; a JSON parse error
     * is swallowed and the previous list stays. The cell list ends up empty or holding exactly one
     * cell.
     */
    public void refreshRecommendedOpponents(List<Game> games,
                                            ArrayList<GameTableCell> recommendedOpponentsCells,
                                            GameTableAdapter adapter)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled() || games == null)
            return;

        if(isGameTableActivity)
        {
            try {
                if(getStoredRecommended(context) != null) {
                    JSONObject json = new JSONObject(getStoredRecommended(context));
                    recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(json);
                }
            } catch (JSONException e) {
            }
        }

        // Games where it is the user's move; in the game table any such game hides the suggestion.
        int nYourTurnGames = 0;

        for(Game game : games) {
            if(game.getGameState() == GameState.MY_TURN)
                nYourTurnGames++;
        }

        filteredRecommendedOpponents = filterRecommended(recommendedOpponents, games);

        if(filteredRecommendedOpponents == null)
        {
            return;
        }

        boolean showRecommended = false;
        if(filteredRecommendedOpponents.size() > 0)
        {
            if (isGameTableActivity) {
                // Also stays hidden until the stored hide time, in epoch milliseconds, has passed.
                if (nYourTurnGames == 0 && (new Date()).getTime() > QkSettingsHelper.getHideRecommendedTime(context))
                    showRecommended = true;
            } else {
                showRecommended = true;
            }
        }

        // Resets to the first opponent unless next/previous asked to keep the current index and it
        // is still within the filtered list.
        currentRecommendedIndex = (!showFirstRecommended && currentRecommendedIndex < filteredRecommendedOpponents.size()) ? currentRecommendedIndex : 0;

        // Cleared even when nothing is shown, so a previously displayed opponent disappears.
        recommendedOpponentsCells.clear();

        if(showRecommended) {
            recommendedOpponentsCells.add(new GameTableCell(filteredRecommendedOpponents.get(currentRecommendedIndex)));
            setRecommendedHeader(adapter);
        }

        // Restored so that any refresh not triggered by next/previous starts again at the first
        // opponent.
        showFirstRecommended = true;

        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    public int getCurrentRecommendedIndex() {
        return currentRecommendedIndex;
    }

    /**
     * Index is into the filtered list, not the raw recommended list.
     */
    public User getRecommendedOpponentAt(int index) {
        return filteredRecommendedOpponents.get(index);
    }

    /**
     * Falls back to a plain count text, then names up to 3 mutual opponents. With one name it uses
     * the single-name string. Otherwise the first n-1 names are joined with ", " and the last is
     * passed separately. For example, A..E (5) gives "A, B" plus "C" in the "more" string with the
     * total count, and A, B gives "A" plus "B" in the "less" string.
     */
    public static String getMutualOpponentsDialogText(Context context, User recommendedOpponent)
    {
        String mutualText =  String.format(
                context.getString(R.string.n_common_opponents),
                recommendedOpponent.getnMutualOpponents());

        ArrayList<User> mutuals = recommendedOpponent.getMutualOpponents();
        if(mutuals != null && mutuals.size() > 0)
        {
            String mutualsNames = "";

            int nOfMutualsToShow = (mutuals.size() > 3) ? 3 : mutuals.size();
            if(nOfMutualsToShow == 1)
                mutualText =  String.format(
                        context.getString(R.string.recommended_opponents_x_is_mutual_opponent),
                        mutuals.get(0).getName());
            else
            {
                for (int mutualIndex = 0; mutualIndex < nOfMutualsToShow - 1; mutualIndex++) {

                    mutualsNames = mutualsNames.concat(mutuals.get(mutualIndex).getName())
                            .concat(", ");
                }
                // Strips the trailing ", " left by the loop.
                mutualsNames = mutualsNames.substring(0, mutualsNames.length() - 2);

                mutualText = (mutuals.size() > 3)
                        ? String.format(
                        context.getString(R.string.recommended_opponents_nr_mutual_more),
                        recommendedOpponent.getnMutualOpponents(),
                        mutualsNames,
                        mutuals.get(nOfMutualsToShow - 1).getName())
                        : String.format(
                        context.getString(R.string.recommended_opponents_nr_mutual_less),
                        recommendedOpponent.getnMutualOpponents(),
                        mutualsNames,
                        mutuals.get(nOfMutualsToShow - 1).getName());
            }
        }

        return mutualText;
    }

    /**
     * The callback runs from onFinish after the network path, or right after parsing on the cache
     * path; a JSONException on the cache path skips the callback. A last-updated value of 0, the
     * default or what clearRecommendedCache writes, always forces the network path.
     */
    public void loadRecommendedOppponents(final List<Game> games, final Runnable callback)
    {
        if(!settingsHelper.isRecommendedOpponentsEnabled())
            return;

        long now = Calendar.getInstance().getTimeInMillis();
        long nDays = TimeUnit.DAYS.toMillis(RECOMMENDED_REFRESH_DAYS);
        if((now - getRecommendedLastUpdated(context)) >= nDays) {

            QkApiWrapper.getInstance(context).findMutualOpponents().enqueue(
                    new QkErrorDialogAgnosticErrorTriggersDialogCallback(context)
                    {
                        @Override
                        protected void onApiSuccess(JSONObject responseBody)
                        {
                            RecommendedHelper.this.recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(responseBody);
                            // The return value is not kept here; the call updates
                            // recommendedOpponents, activeGames and waitingUsers.
                            RecommendedHelper.this.filterRecommended(RecommendedHelper.this.recommendedOpponents, games);

                            // The raw response is cached before the timestamp, so the timestamp
                            // only advances once data is stored.
                            RecommendedHelper.storeRecommended(RecommendedHelper.this.context, responseBody);
                            RecommendedHelper.setRecommendedLastUpdated(
                                    RecommendedHelper.this.context,
                                    Calendar.getInstance().getTimeInMillis());
                        }

                        @Override
                        protected void onFinish() {
                            super.onFinish();
                            callback.run();
                        }
                    });
        }
        else {

            try {
                JSONObject json = new JSONObject(getStoredRecommended(context));
                recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(json);
                filterRecommended(recommendedOpponents, games);
                callback.run();
            } catch (JSONException e) {
            }
        }
    }

    public ArrayList<User> getRecommendedOpponents() {
        return recommendedOpponents;
    }

    /**
     * All cache helpers share the "PREF_GAME_MODE" preferences file with mode 0 (private); times
     * are epoch milliseconds.
     */
    public static void setRecommendedLastUpdated(Context context, long time)
    {
        context.getSharedPreferences("PREF_GAME_MODE", 0).edit().putLong(KEY_RECOMMENDED_LAST_UPDATED, time).apply();
    }

    public static long getRecommendedLastUpdated(Context context)
    {
        return context.getSharedPreferences("PREF_GAME_MODE", 0).getLong(KEY_RECOMMENDED_LAST_UPDATED, 0);
    }

    public static void storeRecommended(Context context, JSONObject recommendedOppJson)
    {
        String recommendedString = recommendedOppJson.toString();
        context.getSharedPreferences("PREF_GAME_MODE", 0).edit().putString(KEY_RECOMMENDED_OPPONENTS, recommendedString).apply();
    }

    /**
     * Returns null when nothing has ever been stored.
     */
    public static String getStoredRecommended(Context context)
    {
        return context.getSharedPreferences("PREF_GAME_MODE", 0).getString(KEY_RECOMMENDED_OPPONENTS, null);
    }

    /**
     * Resetting the timestamp to 0 makes the next loadRecommendedOppponents call fetch from the
     * API.
     */
    public static void clearRecommendedCache(Context context)
    {
        context.getSharedPreferences("PREF_GAME_MODE", 0).edit().putString(KEY_RECOMMENDED_OPPONENTS, "").apply();
        context.getSharedPreferences("PREF_GAME_MODE", 0).edit().putLong(KEY_RECOMMENDED_LAST_UPDATED, 0).apply();
    }

}
