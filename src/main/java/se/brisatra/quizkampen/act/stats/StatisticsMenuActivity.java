/*
 * Builds the statistics menu as one list with two sections: leaderboard entries, then a single
 * entry for the user's own stats. Which leaderboard entries appear depends on whether a latest
 * monthly quiz exists, on the lifeline-mode settings and on the product id. Each entry carries an
 * Action whose go() starts another activity with the extras that activity reads, such as the game
 * mode, the user id or the quiz id. The two section adapters are merged into the one ListView,
 * with padding rows above and below.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;

public class StatisticsMenuActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {
    private Activity activity;
    private DatabaseHandler dbHandler;

    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        // Create global activity reference
        activity = this;

        dbHandler = new DatabaseHandler(this);
        // The launching intent must carry the user id extra. Bundle.getLong returns 0 when the key
        // is absent. The loaded user is kept in a field because every entry action reads its id
        // later, at click time.
        long id = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(id);

        // The settings are read once here and reused for every lifeline-mode check below, so the
        // entry list reflects the settings as they were when the screen was created.
        QkSettingsHelper qkSettings = dbHandler.getSettings();

        ArrayList<BasicListData> statsItems = new ArrayList<BasicListData>();
        // The monthly quiz entry is added only when a latest quiz exists. The reference is final
        // so that the action can still read its id when the entry is clicked.
        final QkMonthlyQuiz quiz = QkMonthlyQuiz.getLatestQuizInStats(this);
        if (quiz != null) {
            statsItems.add(new BasicListData(R.drawable.flag_wave_monthly, dbHandler.getSettings().getMonthlyQuizMenuName(), getString(R.string.monthly_quiz_leaderboards), new BasicListData.Action() {
                @Override
                public void go() {

                    Bundle params = new Bundle();
                    params.putString("from", "stats_menu");
                    params.putLong("user_id", user.getId());

                    // The event records where the user came from and the user id, before the
                    // screen is opened.
                    FacebookLoggerDelegateProvider.newLogger(StatisticsMenuActivity.this).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", params);

                    // The monthly stats are marked as seen before the new activity starts, so this
                    // is already stored when that screen opens.
                    QkSettingsHelper.setHasSeenMonthlyQuizStats(StatisticsMenuActivity.this);

                    SoundHandler.getInstance(activity).playSound(activity, 2);
                    Intent mqStatsIntent = new Intent(activity, AggregatedMonthlyQuizTopListActivity.class);
                    // The target screen gets the quiz id, game mode 1 and the user id.
                    mqStatsIntent.putExtra("quiz_id", quiz.getId());
                    mqStatsIntent.putExtra("NEW_GAME_MODE", 1);
                    mqStatsIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(mqStatsIntent);
                }
            }, quiz.getId()));
        }


        // The leaderboard entries are added in a fixed order: tactic toplist, rating toplist,
        // tactic friends list, then rating friends list. With lifeline mode on, and not
        // lifeline-only, all four are added. With lifeline mode off, only the two rating entries
        // are added.
        if (qkSettings.isUsingLifeLineMode()) {
            statsItems.add(new BasicListData(R.drawable.stats_avatar_powerup_rating, R.string.stats_tactic, R.string.stats_tactic_sub, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, 2);
                    Intent topListIntent = new Intent(activity, TopListActivity.class);
                    // Mode 1 makes TopListActivity load the lifeline (tactic) leaderboard.
                    topListIntent.putExtra("NEW_GAME_MODE", 1);
                    startActivity(topListIntent);
                }
            }, this));
        }

        // The rating entries are skipped only when lifeline mode is the sole mode.
        if (!QkSettingsHelper.isOnlyUsingLifelineMode(this)) {
            // With lifeline mode off, the "_no_mode" strings are used for both the title and the
            // subtitle.
            statsItems.add(new BasicListData(R.drawable.flag_wave, (qkSettings.isUsingLifeLineMode() ? R.string.stats_rating : R.string.stats_rating_no_mode), (qkSettings.isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode), new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, 2);
                    Intent topListIntent = new Intent(activity, TopListActivity.class);
                    // Mode 0 selects the rating leaderboard in TopListActivity.
                    topListIntent.putExtra("NEW_GAME_MODE", 0);
                    startActivity(topListIntent);
                }
            }, this));
        }
        if (qkSettings.isUsingLifeLineMode()) {
            statsItems.add(new BasicListData(R.drawable.friends_toplist_icon_stats, R.string.stats_tactic, R.string.monthly_quiz_friends_leaderboard, new BasicListData.Action() {
                @Override
                public void go() {
                    Intent topListIntent = new Intent(activity, FriendsTopListActivity.class);
                    topListIntent.putExtra("NEW_GAME_MODE", 1);
                    // The friends leaderboards also receive the user id, while the global toplists
                    // get only the mode.
                    topListIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(topListIntent);
                }
            }, this));
        }
        if (!QkSettingsHelper.isOnlyUsingLifelineMode(this)) {
            statsItems.add(new BasicListData(R.drawable.friends_toplist_icon, (qkSettings.isUsingLifeLineMode() ? R.string.stats_rating : R.string.stats_rating_no_mode), R.string.monthly_quiz_friends_leaderboard, new BasicListData.Action() {
                @Override
                public void go() {
                    Intent topListIntent = new Intent(activity, FriendsTopListActivity.class);
                    topListIntent.putExtra("NEW_GAME_MODE", 0);
                    topListIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(topListIntent);
                }
            }, this));
        }

        int productId = ProductHelper.getProduct(this);
        // The question writers entry is shown only for product ids 0 and 2.
        if (productId == 0 || productId == 2) {
            statsItems.add(new BasicListData(R.drawable.stats_avatar_writers, R.string.stats_q_writers, R.string.stats_n_approved_qs, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, 2);
                    Intent writersTopListIntent = new Intent(activity, WritersTopListActivity.class);
                    startActivity(writersTopListIntent);
                }
            }, this));
        }
        ArrayList<BasicListData> userItems = new ArrayList<BasicListData>();

        // The single entry of the second section shows the user's own avatar as its icon.
        userItems.add(new BasicListData(AvatarFactory.getAvatarDrawable(this, user),
                R.string.game_your_stats, new BasicListData.Action() {
            @Override
            public void go() {
                // Users with premium features open their stats directly. Everyone else gets a
                // purchase dialog, with this activity as its listener.
                if (QkSettingsHelper.hasPremiumFeatures(StatisticsMenuActivity.this, user)) {
                    openUserStatsActivity();
                } else {
                    String title = getString(R.string.game_your_stats);
                    String message = getString(R.string.premium_stat_mess);
                    final BuyPremiumDialog dialog = new BuyPremiumDialog(StatisticsMenuActivity.this, StatisticsMenuActivity.this, title, message);
                    // The dialog is shown through runOnUiThread, which runs it at once when go()
                    // is already called on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
            }
        },
                this));

        BasicListAdapter statsMenuAdapter = new BasicListAdapter(this, statsItems);
        statsMenuAdapter.setQkHeaderView(new QkHeaderView(this, R.string.stats_toplists, 0));

        BasicListAdapter userMenuAdapter = new BasicListAdapter(this, userItems);
        // Only the second section's header gets a top margin, which separates it from the
        // leaderboard section above.
        userMenuAdapter.setQkHeaderView(new QkHeaderView(this, R.string.game_your_stats, (int) getResources().getDimension(R.dimen.qk_list_top_margin)));

        // The adapters are merged in order: leaderboard rows come first, then the user's stats
        // row.
        MergeListAdapter mergeListAdapter = new MergeListAdapter();
        mergeListAdapter.addAdapter(statsMenuAdapter);
        mergeListAdapter.addAdapter(userMenuAdapter);

        // Set the list adapter to the listview
        ListView listView = (ListView) findViewById(R.id.basicList);
        // The header and footer padding views are added before setAdapter.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.setAdapter(mergeListAdapter);
    }

    /**
     * Shared by the premium path of the stats entry. It starts StatisticsActivity with the user
     * id.
     */
    private void openUserStatsActivity() {
        SoundHandler.getInstance(activity).playSound(activity, 2);
        Intent yourStatisticsIntent = new Intent(activity, StatisticsActivity.class);
        yourStatisticsIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
        startActivity(yourStatisticsIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handler opened in onCreate. The user object was already loaded, so the entry
        // actions don't need the database afterwards.
        dbHandler.close();
    }


    @Override
    public void openedGooglePlay() {

    }

    @Override
    public void canceledDialog() {

    }
}
