/*
 * Shows the monthly quiz screen as a ViewPager: page 0 is the latest quiz with a friends top list,
 * and each later page is one calendar year's history. onCreate builds the latest page, then either
 * downloads every quiz through loadAllQuizzes when the cached copy is over a day old, or starts a
 * loader that reads local quizzes. Both paths end in onQuizzesLoaded, which buckets quizzes by
 * year and installs MonthlyQuizAdapter. loadContent runs on resume and on page change. It requests
 * friend top lists from the server, first collecting Facebook friend ids through a Graph request
 * when the user is connected, and the callback classes fill the adapters. Per-year view maps keyed
 * by calendar year are filled in instantiateItem and read by the callbacks, and mCountOffset (2 or
 * 1) shifts the mapping between pager positions and years.
 */
package se.brisatra.quizkampen.act.stats;

import android.animation.Animator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.NotificationView;
import se.brisatra.quizkampen.views.opengles.FireworkSurfaceView;

/**
 * Acts as the loader callback for the locally stored quiz list and as the Facebook login listener
 * for the connect button, so both the loader results and a login success flow back into this
 * activity's methods.
 */
public class AggregatedMonthlyQuizTopListActivity extends QkBackgroundActivity implements LoaderManager.LoaderCallbacks<List<QkMonthlyQuiz>>, QkFacebookListener {
    private ViewPager mPager;
    private PagerTabStrip mTabStrip;
    private NotificationView mNotificationView;
    /**
     * Latest quiz, cached by getLatest; the loader's background thread also overwrites it on every
     * load.
     */
    private QkMonthlyQuiz mLatestQuiz;
    /**
     * Quiz named by the "quiz_id" intent extra, loaded lazily by getQuiz and dereferenced
     * throughout generateLatest and the latest-page requests.
     */
    private QkMonthlyQuiz mQuiz;
    private User mUser;
    private MonthlyQuizTopListAdapter mLatestAdapter;
    private ListView mLatest;
    private ViewGroup mLatestHeader;
    private CustomFontTextView mCurrentPlayerNumber;
    private CustomFontTextView mBottomPlayerNumber;
    private CustomFontTextView mTopPlayerNumber;
    private View mStatsArrow;
    private ViewGroup mStatsFooter;
    /**
     * Set once onQuizzesLoaded has redirected to the game table, after which every later call of
     * onQuizzesLoaded does nothing.
     */
    private boolean mIsFinishing;
    /**
     * Keyed by calendar year: quizzes that were given up, are still open, or have at least 18
     * stored answers. populateFinishedQuizzes reads it for the selected year.
     */
    private SparseArrayCompat<List<QkMonthlyQuiz>> mPlayedQuizzesByYear;
    /**
     * Keyed by calendar year: closed quizzes that were neither given up nor reached 18 answers.
     * onQuizzesLoaded lists them under each year's header, and the page-scroll event counts the
     * current year's entries.
     */
    private SparseArrayCompat<List<QkMonthlyQuiz>> mFinishedQuizzesByYear;
    /**
     * The per-year maps below are filled in MonthlyQuizAdapter.instantiateItem under the year from
     * getSelectedYear, so they hold entries only for year pages already created.
     */
    private SparseArrayCompat<ViewGroup> mFinishedQuizzesContainerByYear = new SparseArrayCompat<>();
    private SparseArrayCompat<View> mProgressBarsByYear = new SparseArrayCompat<>();
    private SparseArrayCompat<ViewGroup> mStatsByYear = new SparseArrayCompat<>();
    /**
     * Pairs each year's uncompleted-quizzes header with the LinearLayout that onQuizzesLoaded
     * fills with quiz cells.
     */
    private SparseArrayCompat<Pair<QkHeaderView, LinearLayout>> mHeadersByYear = new SparseArrayCompat<>();
    /**
     * Pager positions whose top list has arrived; onPageSelected only reloads pages not listed
     * here. Entries are appended and may repeat.
     */
    private List<Integer> mLoadedItems = new ArrayList<>();
    /**
     * 2 while the current year has quizzes. onQuizzesLoaded sets it to 1 when it has none, which
     * removes the current-year page from getCount and shifts every year-to-position calculation by
     * one.
     */
    private int mCountOffset = 2;
    private AbstractFacebookHelper mFacebookHelper;
    private ViewGroup mInviteButton;

    /**
     * Static, so it spans activity instances: true from the start of the server download in
     * loadAllQuizzes until its callback finishes, and onResume skips restarting the loader while
     * it is set.
     */
    private static boolean mIsLoadQuizzesFromServerRunning;
    private static final int TAB_LATEST = 0;

    private ViewGroup mFriendsUnPlayedLayout;
    private ViewGroup mFriendUnPlayedContainer;

    /**
     * Reads the quiz once from local storage; a missing extra looks up id 0.
     */
    private QkMonthlyQuiz getQuiz() {
        if (mQuiz == null)
            mQuiz = QkMonthlyQuiz.getSingle(this, getIntent().getLongExtra("quiz_id", 0));

        return mQuiz;
    }

    /**
     * Loads the user row from the local database on first use, keyed by the KEY_USER_ID extra,
     * defaulting to 0.
     */
    private User getUserFromIntent() {
        if (mUser == null) {
            mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        }

        return mUser;
    }

    /**
     * Cached lookup of the newest quiz, as QkMonthlyQuiz.getLatestQuiz returns it.
     */
    private QkMonthlyQuiz getLatest() {
        if (mLatestQuiz == null)
            mLatestQuiz = QkMonthlyQuiz.getLatestQuiz(this);

        return mLatestQuiz;
    }

    /**
     * Maps a pager position to a calendar year. With current year Y and mCountOffset 2, position 0
     * and 1 give Y, 2 gives Y-1 and 3 gives Y-2. With mCountOffset 1 the condition always holds
     * and position p gives Y-p, so position 1 is Y-1.
     */
    private int getSelectedYear(int position) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currYear = cal.get(Calendar.YEAR);

        // The subtraction is skipped only for positions 0 and 1 while the current year has its own
        // page.
        if (position > 1 || mCountOffset != 2 )
            currYear -= position - (mCountOffset != 2 ? 0 : 1);

        return currYear;
    }

    /**
     * Turns a year into a pager child index for onQuizzesLoaded: with current year Y, year Y gives
     * 1 and Y-1 gives 2. It does not consult mCountOffset.
     */
    private int getPagerItemByYear(int year) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int currYear = cal.get(Calendar.YEAR);

        return currYear - year + 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The quiz, the latest quiz and the user are resolved before generateLatest, which
        // dereferences mQuiz and mUser directly.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monthly_quiz_top_list);

        getQuiz();
        getLatest();
        getUserFromIntent();

        mFacebookLogger = FacebookLoggerDelegateProvider.newLogger(this);

        mPager = (ViewPager)findViewById(R.id.pager);

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        // Keep every year page plus the latest tab alive
        mPager.setOffscreenPageLimit((cal.get(Calendar.YEAR) - getResources().getInteger(R.integer.inaugural_monthly_quiz_year) + 1) + 1);

        mTabStrip = (PagerTabStrip)findViewById(R.id.strip);

        // The strip's indicator colour comes from a colour resource shipped with a bundled SDK.
        mTabStrip.setTabIndicatorColorResource(com.vk.sdk.R.color.vk_white);

        // Page changes drive three things: fading the "unplayed old quizzes" badge, refreshing the
        // visible history list, and loading top lists for pages not yet loaded.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The badge exists only after onQuizzesLoaded created it, and it fades while the
                // user drags away from the latest tab: alpha is 1 - positionOffset, so an offset
                // of 0.4 gives alpha 0.6.
                if (mNotificationView != null && position == TAB_LATEST) {
                    ViewCompat.setAlpha(mNotificationView, 1 - positionOffset);
                    // Once the drag passes 90 percent (offset at least 0.9) the badge is treated
                    // as seen.
                    if (1 - positionOffset <= 0.1f) {
                        // Persisting the flag keeps onQuizzesLoaded from creating the badge again,
                        // and nulling the field makes this block run at most once per badge.
                        QkSettingsHelper.setHasSeenOldQuizzesUnplayed(AggregatedMonthlyQuizTopListActivity.this);
                        ViewCompat.setAlpha(mNotificationView, 0);
                        mNotificationView = null;
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date());
                        Bundle eventArgs = new Bundle();
                        // The count logged is the current year's entry in mFinishedQuizzesByYear,
                        // or 0 when that year has none.
                        List<QkMonthlyQuiz> quizzes = mFinishedQuizzesByYear.get(cal.get(Calendar.YEAR));
                        eventArgs.putLong("user_id", mUser.getId());
                        eventArgs.putInt("n_games_unplayed", quizzes == null ? 0 : quizzes.size());
                        mFacebookLogger.logEvent("EVENT_USER_ENTERED_OLD_YEAR_WITH_NOTIFICATION", eventArgs);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Converts the selected position into a pager child index. With mCountOffset 2,
                // positions 0 and 1 map to child 2, and 2 maps to child 3; with mCountOffset 1,
                // positions up to 2 map to child 2 and 3 maps to child 4.
                ListView currHistory = (ListView) mPager.getChildAt(position > (mCountOffset == 2 ? 1 : 2) ? position + 1 : 2);

                if (currHistory != null)
                    ((MonthlyQuizTopListAdapter) ((HeaderViewListAdapter) currHistory.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();

                // Only pages whose top list has not yet been recorded in mLoadedItems trigger a
                // new request.
                if (!mLoadedItems.contains(position)) {
                    loadContent();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        generateLatest();

        // Downloads everything again when the last full update is more than 24 hours old; for
        // example, an update 25 hours ago takes the download path. Otherwise loader id 0 reads
        // local quizzes, and onResume restarts that same loader later.
        if (QkSettingsHelper.getAllQuizzesLastUpdatedTime(this) + TimeUnit.DAYS.toMillis(1) < Calendar.getInstance().getTimeInMillis()) {
            loadAllQuizzes();
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    private ViewGroup mConnectButton;
    private TextView mConnectText;

    /**
     * Builds the latest-quiz page. The header view carries the title, the month, the stats meter,
     * an optional question statistics button and an optional "continue playing" cell; the footers
     * hold the friends-not-played section, a spacer, the invite section and a filler. All headers
     * and footers are added before setAdapter, which older platform versions require for ListView.
     * It ends by drawing the rank meter from the quiz's own ranking.
     */
    private void generateLatest() {
        mLatest = (ListView) findViewById(R.id.latest);
        mLatestHeader = (ViewGroup)getLayoutInflater().inflate(R.layout.monthly_quiz_latest_list_header, mLatest, false);

        // The month name uses the device locale and comes from the lower bound of the quiz's
        // published date range.
        DateFormat df = new SimpleDateFormat("MMMM", Locale.getDefault());
        ((TextView)mLatestHeader.findViewById(R.id.quiz_name)).setText(mQuiz.getName());
        ((TextView)mLatestHeader.findViewById(R.id.quiz_month)).setText(df.format(mQuiz.getPublishedDaterange().getLower()));

        // Although inflated from a footer layout, this stats view is inserted into the header
        // after the month label further down.
        mStatsFooter = (ViewGroup)getLayoutInflater().inflate(R.layout.statistics_footer, mLatest, false);

        int categoryStatTitlePadding = DpHelper.asIntPixels(20, this);
        TextView categoryStatTitle = (TextView) mStatsFooter.findViewById(R.id.categoryStatTitle);
        categoryStatTitle.setTextSize(16);
        categoryStatTitle.setTypeface(null, Typeface.BOLD);
        categoryStatTitle.setTextColor(0xEEFFFFFF);
        categoryStatTitle.setPadding(categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding);

        // A question statistics button built in code; it is attached below the stats view only
        // when the quiz has at least 18 stored answers.
        RelativeLayout questionStatisticsButton = new RelativeLayout(this);

        LinearLayout.LayoutParams questionStatisticsButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionStatisticsButtonParams.topMargin = DpHelper.asIntPixels(20, this);

        questionStatisticsButton.setLayoutParams(questionStatisticsButtonParams);

        QkCellHelper.setBg(questionStatisticsButton, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
        questionStatisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the entry event, then opens question statistics for this user and mQuiz.
                Bundle bundle = new Bundle();
                bundle.putLong("user_id", mUser.getId());

                FacebookLoggerDelegateProvider.newLogger(AggregatedMonthlyQuizTopListActivity.this).logEvent("EVENT_MQ_QUESTION_STATISTICS_ENTERED", bundle);
                final Intent qStatsIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, MonthlyQuizQuestionStatisticsActivity.class);
                qStatsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                qStatsIntent.putExtra(DatabaseHandler.KEY_GAME_ID, mQuiz.getId());

                startActivity(qStatsIntent);
            }
        });

        LinearLayout questionStatisticsContainer = new LinearLayout(this);
        RelativeLayout.LayoutParams questionStatisticsContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionStatisticsContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        questionStatisticsContainer.setLayoutParams(questionStatisticsContainerParams);

        questionStatisticsContainer.setOrientation(LinearLayout.HORIZONTAL);
        questionStatisticsButton.addView(questionStatisticsContainer);

        ImageView statsLogo = new ImageView(this);
        LinearLayout.LayoutParams statsLogoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statsLogoParams.rightMargin = DpHelper.asIntPixels(10, this);
        statsLogoParams.gravity = Gravity.CENTER;
        statsLogo.setLayoutParams(statsLogoParams);
        statsLogo.setImageResource(R.drawable.game_completed_stats_button_stats_icon);

        CustomFontTextView questionStatsText = new CustomFontTextView(this, getString(R.string.font_name_bold));
        LinearLayout.LayoutParams questionStatsTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        questionStatsTextParams.gravity = Gravity.CENTER;

        questionStatsText.setLayoutParams(questionStatsTextParams);
        questionStatsText.setTextSize(16);
        questionStatsText.setTextColor(Color.WHITE);
        questionStatsText.setText(R.string.monthly_quiz_question_statistics);

        questionStatisticsContainer.addView(statsLogo);
        questionStatisticsContainer.addView(questionStatsText);

        // Holds when the quiz was not given up (or has no answers object) and the game state is
        // MY_TURN. A tappable quiz cell is then added to the header and the stats view is hidden.
        if (((mQuiz.getAnswers() == null || (!mQuiz.getAnswers().didGiveUp())) && mQuiz.getGameState() == GameState.MY_TURN)) {
            mLatestHeader.findViewById(R.id.toplist_for_friends_text).setBackgroundResource(R.drawable.rectangle_top_rounded_corners);

            // SimpleDateFormat without an explicit locale formats with the default locale, giving
            // an abbreviated month and the year.
            DateFormat df2 = new SimpleDateFormat("MMM. yyyy");
            mStatsFooter.setVisibility(View.GONE);
            final ViewGroup listItem = (ViewGroup)getLayoutInflater().inflate(R.layout.qk_list_game_table_item, mLatestHeader, false);

            // Tapping the cell starts GameActivity on mQuiz with the monthly quiz class as the
            // game type.
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gameIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, GameActivity.class);
                    gameIntent.putExtra(GameActivity.KEY_GAME_ID, mQuiz.getId());
                    gameIntent.putExtra(GameActivity.KEY_USER_ID, getUserFromIntent().getId());
                    gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
                    startActivity(gameIntent);
                }
            });

            TextView topText = (TextView)listItem.findViewById(R.id.topText);
            TextView centerText = (TextView)listItem.findViewById(R.id.centerText);
            TextView centerSpanText = (TextView)listItem.findViewById(R.id.centerSpanText);
            TextView bottomText = (TextView)listItem.findViewById(R.id.bottomText);
            TextView rightTopText = (TextView)listItem.findViewById(R.id.rightTopText);
            TextView rightBottomText = (TextView)listItem.findViewById(R.id.rightBottomText);
            ImageView avatarImage = (ImageView)listItem.findViewById(R.id.avatarImage);
            ImageView play = (ImageView)listItem.findViewById(R.id.play);
            ImageView chat = (ImageView)listItem.findViewById(R.id.chatNotification);
            ImageView centerImage = (ImageView)listItem.findViewById(R.id.centerImage);

            // Fields that this cell does not use are hidden, and only the date, name, flag avatar
            // and play arrow stay visible.
            topText.setText(df2.format(mQuiz.getPublishedDaterange().getLower()));
            centerSpanText.setVisibility(View.GONE);
            avatarImage.setImageResource(R.drawable.flag_with_pole);
            rightTopText.setVisibility(View.GONE);
            rightBottomText.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
            centerImage.setVisibility(View.GONE);

            centerText.setText(mQuiz.getName());

            FeoGraphicsHelper.addGameCellStyle2(topText);

            FeoGraphicsHelper.addGameCellStyle1(centerText);

            FeoGraphicsHelper.addGameCellStyle1(rightTopText);

            FeoGraphicsHelper.addGameCellStyle2(bottomText);

            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname));
            centerText.setTypeface(FeoGraphicsHelper.getBoldFont(this));

            play.setImageResource(R.drawable.gametable_ready_arrows);
            QkCellHelper.setMonthlyQuizBg(listItem, QkCellHelper.QkCellType.ROUND_1_2_3_4, mQuiz);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = DpHelper.asIntPixels(20, this);
            // Inserted at child index 2 of the header, with a 20dp bottom margin.
            mLatestHeader.addView(listItem, 2, params);
        }

        // Added as the first footer. populateFriendsThatHasNotPlayed later fills it, or removes it
        // entirely when the server returns no friends.
        mFriendsUnPlayedLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.monthly_quiz_friend_not_played_section, mLatest, false);
        mFriendUnPlayedContainer = (ViewGroup) mFriendsUnPlayedLayout.findViewById(R.id.friends_not_played_container);

        // Wires the section's toggle arrow to collapse and expand the friend container.
        setToggleAnimation(mFriendsUnPlayedLayout, mFriendUnPlayedContainer, R.id.toggle_friends_not_played);

        mLatest.addFooterView(mFriendsUnPlayedLayout);

        ViewGroup inviteSection = (ViewGroup)getLayoutInflater().inflate(R.layout.monthly_quiz_latest_invite_section, mLatest, false);

        int padding = DpHelper.asIntPixels(10, this);
        // The invite row reuses the basic list item layout and opens ShareActivity for this user.
        mInviteButton = (ViewGroup)getLayoutInflater().inflate(R.layout.qk_basic_list_item, inviteSection, false);
        QkCellHelper.setBg(mInviteButton, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
        mInviteButton.setPadding(mInviteButton.getPaddingLeft(), padding, mInviteButton.getPaddingRight(), padding);

        ((ImageView)mInviteButton.findViewById(com.facebook.R.id.icon)).setImageResource(R.drawable.users_invite_friends);
        TextView center = (TextView) mInviteButton.findViewById(R.id.centerText);
        center.setTextColor(Color.WHITE);
        center.setText(R.string.share_invite_friends);
        TextView bottom = (TextView) mInviteButton.findViewById(R.id.bottomText);
        bottom.setTextColor(Color.WHITE);
        bottom.setText(R.string.share_invite_friends_sub);

        mInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent shareIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, ShareActivity.class);
                shareIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                startActivity(shareIntent);
            }
        });

        // A 20dp spacer footer that separates the friend section from the invite section.
        int dp20 = DpHelper.asIntPixels(20, this);
        View view = new View(this);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp20));
        mLatest.addFooterView(view);

        // The connect button goes in only for users without a Facebook link. Because it is added
        // to inviteSection before mInviteButton, it appears above the invite row, and it reads
        // mInviteButton's padding, so mInviteButton must already be inflated.
        if (!mUser.isConnectedToFacebook()) {
            addFbConnectButton(inviteSection);
        }

        inviteSection.addView(mInviteButton);
        mLatest.addFooterView(inviteSection);

        LinearLayout fillerView = new LinearLayout(this);
        fillerView.setOrientation(LinearLayout.VERTICAL);
        fillerView.addView(new View(this));
        fillerView.setPadding(fillerView.getPaddingLeft(), fillerView.getPaddingTop(), fillerView.getPaddingRight(), padding);
        mLatest.addFooterView(fillerView);

        mLatest.addHeaderView(mLatestHeader);
        // The stats view lands directly after the month label; the question statistics button,
        // when present, goes one slot further down.
        mLatestHeader.addView(mStatsFooter, mLatestHeader.indexOfChild(mLatestHeader.findViewById(R.id.quiz_month)) + 1);

        // 18 answers is the same threshold onQuizzesLoaded uses to count a quiz as played.
        if (mQuiz.getMonthlyQuizAnswers().size() >= 18)
            mLatestHeader.addView(questionStatisticsButton, mLatestHeader.indexOfChild(mLatestHeader.findViewById(R.id.quiz_month)) + 2);

        // Restyles the stats box as a standalone rounded rectangle, removing its bottom margin and
        // divider.
        mStatsFooter.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_rounded_corners);
        ((ViewGroup.MarginLayoutParams)mStatsFooter.findViewById(R.id.stats_container).getLayoutParams()).bottomMargin = 0;
        mStatsFooter.findViewById(R.id.stats_divider).setVisibility(View.GONE);

        mStatsArrow = mStatsFooter.findViewById(R.id.stats_arrow);
        mStatImageView = (ImageView)mStatsFooter.findViewById(R.id.statsMeterImageView);
        mCurrentPlayerNumber = (CustomFontTextView)mStatsFooter.findViewById(R.id.typefacedTextView1);
        mBottomPlayerNumber = (CustomFontTextView)mStatsFooter.findViewById(R.id.typefacedTextView2);
        mTopPlayerNumber = (CustomFontTextView)mStatsFooter.findViewById(R.id.typefacedTextView3);

        // The field keeps the adapter so QuizToplistCallback can later refresh it with friend
        // results.
        mLatest.setAdapter(mLatestAdapter = new MonthlyQuizTopListAdapter(this));

        // Ranking and player count are narrowed to int before drawing the meter.
        refreshUserStats(mStatImageView, mStatsArrow, mBottomPlayerNumber, mTopPlayerNumber, mCurrentPlayerNumber, (int) mQuiz.getYourRanking(), (int) mQuiz.getNumberOfPlayers());
    }

    /**
     * Fills the friends-not-played footer. An empty list removes the footer from the ListView;
     * otherwise the container is cleared and rebuilt with one row per friend, each holding an
     * avatar, a name, an invite button with a hidden progress spinner, and a hidden "invited"
     * label.
     */
    private void populateFriendsThatHasNotPlayed(List<User> friends) {
        if (friends.size() == 0) {
            mLatest.removeFooterView(mFriendsUnPlayedLayout);
        } else {
            // Clearing first keeps repeated responses from stacking duplicate rows.
            mFriendUnPlayedContainer.removeAllViews();
            mFriendsUnPlayedLayout.setVisibility(View.VISIBLE);

            for (final User friend : friends) {
                RelativeLayout container = new RelativeLayout(this);
                int padding = DpHelper.asIntPixels(5, this);
                container.setPadding(padding, padding, padding, padding);

                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.setLayoutParams(containerParams);

                ImageView avatar = new ImageView(this);
                RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
                avatarParams.rightMargin = padding;
                avatar.setLayoutParams(avatarParams);

                AvatarFactory.setAvatarForUser(this, avatar, friend, false, null);

                // Generated ids let the name's RIGHT_OF rule reference the avatar inside the
                // RelativeLayout.
                int avatarId = ViewHelper.generateViewId();
                avatar.setId(avatarId);

                final CustomFontTextView username = new CustomFontTextView(this, getString(R.string.font_name));
                username.setTextColor(Color.WHITE);
                username.setText(friend.getName());
                username.setTextSize(16);

                RelativeLayout.LayoutParams usernameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                usernameParams.addRule(RelativeLayout.CENTER_VERTICAL);
                usernameParams.addRule(RelativeLayout.RIGHT_OF, avatarId);

                username.setLayoutParams(usernameParams);

                final CustomFontTextView inviteButtonText = new CustomFontTextView(this, getString(R.string.font_name));
                inviteButtonText.setGravity(Gravity.CENTER);
                inviteButtonText.setTextColor(Color.WHITE);
                inviteButtonText.setTextSize(16);
                inviteButtonText.setText(R.string.monthly_quiz_invite_friend_to_quiz);

                int textId = ViewHelper.generateViewId();
                inviteButtonText.setId(textId);

                RelativeLayout.LayoutParams inviteButtonTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                inviteButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                inviteButtonTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                inviteButtonText.setLayoutParams(inviteButtonTextParams);

                inviteButtonText.measure(0, 0);

                final CustomFontTextView invitedText = new CustomFontTextView(this, getString(R.string.font_name));
                invitedText.setVisibility(View.VISIBLE);
                invitedText.setTextColor(0xAAFFFFFF);
                invitedText.setText(R.string.monthly_quiz_invited);

                RelativeLayout.LayoutParams invitedTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                invitedTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                invitedTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                invitedTextParams.rightMargin = DpHelper.asIntPixels(10, this);

                invitedText.setLayoutParams(invitedTextParams);
                // The "invited" label starts scaled to zero, and a successful invite pops it in.
                invitedText.animate().setDuration(0).scaleX(0).scaleY(0).start();

                final RelativeLayout invButton = new RelativeLayout(this);
                invButton.setBackgroundResource(R.drawable.mq_invite_button_selector);
                RelativeLayout.LayoutParams invButtonParams = new RelativeLayout.LayoutParams(inviteButtonText.getMeasuredWidth() + 2 * padding,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                invButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                invButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                invButtonParams.rightMargin = DpHelper.asIntPixels(10, this);

                invButton.setPadding(padding, 0, padding, 0);
                invButton.setLayoutParams(invButtonParams);

                final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
                progressBar.setVisibility(View.VISIBLE);
                // The spinner stays VISIBLE at alpha 0 so it can fade in without a layout change.
                progressBar.animate().alpha(0).setDuration(0).start();
                RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);

                progressBar.setLayoutParams(progressBarParams);
                progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                // Widens the button by the spinner's width plus padding. Running the same instance
                // again shrinks the button back, because its listener flips the direction at each
                // end.
                final WidthAnimation widthAnimation = new WidthAnimation(invButton);
                progressBar.measure(0, 0);
                widthAnimation.plusWidth(progressBar.getMeasuredWidth() + padding);
                widthAnimation.setDuration(250);
                invButton.addView(progressBar);

                invButton.setTag(false);

                invButton.addView(inviteButtonText);
                invButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The button is disabled while a request is pending and re-enabled 300ms
                        // after the result animations, which blocks repeated invites from double
                        // taps.
                        if (v.isEnabled()) {
                            v.setEnabled(false);
                            invButton.startAnimation(widthAnimation);

                            ViewPropertyAnimator animator = progressBar.animate().alpha(1).setDuration(250);
                            animator.start();

                            // Invites just this one friend to mQuiz.
                            QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).inviteFriendsToQuiz(mQuiz.getId(), Collections.singletonList(friend.getId())).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(AggregatedMonthlyQuizTopListActivity.this) {
                                // Set only by onApiSuccess. onFinish reads it 250ms later, so a
                                // failed request leaves it false and the invite button stays
                                // visible.
                                boolean success;

                                @Override
                                protected void onApiSuccess(JSONObject responseBody) {
                                    Bundle eventParams = new Bundle();
                                    eventParams.putLong("inviter_user_id", mUser.getId());
                                    eventParams.putLong("invitee_user_id", friend.getId());

                                    mFacebookLogger.logEvent("EVENT_INVITE_FRIEND_TO_MQ", eventParams);

                                    success = true;
                                }

                                @Override
                                protected void onFinish() {
                                    super.onFinish();
                                    // A Timer thread schedules the result sequence, so each step
                                    // is posted back through runOnUiThread before touching views.
                                    final Timer timer = new Timer();

                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            AggregatedMonthlyQuizTopListActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The second run of widthAnimation reverses the
                                                    // widening, and the spinner fades out with it.
                                                    invButton.startAnimation(widthAnimation);
                                                    progressBar.animate().alpha(0).setDuration(250).start();

                                                    if (success) {
                                                        // On success the button shrinks to nothing while the
                                                        // "invited" label overshoots into view in the same
                                                        // 250ms.
                                                        v.animate().scaleX(0).scaleY(0).setDuration(250).start();

                                                        invitedText.animate().setInterpolator(new OvershootInterpolator()).scaleX(1).scaleY(1).setDuration(250).start();
                                                    }

                                                    // Reuses the same timer for the re-enable step and
                                                    // then cancels it, ending its thread.
                                                    timer.schedule(new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            AggregatedMonthlyQuizTopListActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    v.setEnabled(true);
                                                                    timer.cancel();
                                                                }
                                                            });
                                                        }
                                                    }, 300);
                                                }
                                            });
                                        }
                                    }, 250);
                                }
                            });
                        }
                    }
                });

                container.addView(avatar);
                container.addView(username);
                container.addView(invButton);
                container.addView(invitedText);

                mFriendUnPlayedContainer.addView(container);
            }
        }
    }

    /**
     * Lists finished quizzes for the year of the current pager page, inside that year's
     * finished-quizzes footer. It draws from mPlayedQuizzesByYear but adds a cell only for quizzes
     * in the FINISHED state, and it hides the footer when the year has no entries.
     */
    private void populateFinishedQuizzes() {
        int year = getSelectedYear(mPager.getCurrentItem());
        // A year whose page has not been instantiated has no footer, and nothing happens then.
        final ViewGroup finishedQuizLayout = mFinishedQuizzesContainerByYear.get(year);

        if (finishedQuizLayout != null) {
            List<QkMonthlyQuiz> finishedQuizzes = mPlayedQuizzesByYear.get(year);
            if (finishedQuizzes != null && !finishedQuizzes.isEmpty()) {
                finishedQuizLayout.setVisibility(View.VISIBLE);
                ViewGroup finishedQuizzesContainer = (ViewGroup) finishedQuizLayout.findViewById(R.id.finished_quizzes_container);
                // Cleared on every call because loadContent calls this each time a year page
                // loads.
                finishedQuizzesContainer.removeAllViews();
                for (final QkMonthlyQuiz quiz : finishedQuizzes) {
                    if (quiz.getGameState().equals(GameState.FINISHED)) {

                        ViewGroup finishedQuiz = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_finished_quiz, finishedQuizzesContainer, false);

                        TextView centerText = (TextView) finishedQuiz.findViewById(R.id.centerText);
                        centerText.setText(quiz.getName());
                        DateFormat df2 = new SimpleDateFormat("MMM. yyyy");
                        TextView topText = (TextView) finishedQuiz.findViewById(R.id.topText);
                        ((TextView) finishedQuiz.findViewById(R.id.topText)).setText(df2.format(quiz.getPublishedDaterange().getLower()));
                        FeoGraphicsHelper.addGameCellStyle2(topText);

                        FeoGraphicsHelper.addGameCellStyle1(centerText);

                        ImageView avatarImage = (ImageView) finishedQuiz.findViewById(R.id.avatarImage);
                        avatarImage.setImageResource(R.drawable.flag_with_pole);
                        // Finished quizzes show a half-transparent flag.
                        avatarImage.setAlpha(0.5f);

                        ImageView stats = (ImageView) finishedQuiz.findViewById(R.id.stats);
                        stats.setBackgroundDrawable(getResources().getDrawable(R.drawable.game_completed_blue_button_selector));
                        stats.setImageResource(R.drawable.game_completed_stats_button_stats_icon);
                        // The stats button opens SingleMonthlyQuizTopListActivity for this quiz
                        // and logs the same event as the latest page's statistics button.
                        stats.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putLong("user_id", mUser.getId());

                                FacebookLoggerDelegateProvider.newLogger(AggregatedMonthlyQuizTopListActivity.this)
                                        .logEvent("EVENT_MQ_QUESTION_STATISTICS_ENTERED",
                                                bundle);
                                final Intent qStatsIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this,
                                        SingleMonthlyQuizTopListActivity.class);
                                qStatsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                                qStatsIntent.putExtra("quiz_id", quiz.getId());

                                startActivity(qStatsIntent);
                            }
                        });

                        finishedQuizzesContainer.addView(finishedQuiz);
                    }
                }
            } else {
                finishedQuizLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the Facebook helper only after the connect dialog's "yes" created
        // it, so the login flow can complete.
        super.onActivityResult(requestCode, resultCode, data);

        if (mFacebookHelper != null)
            mFacebookHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without Facebook both latest-page requests go out with an empty friend id list.
     */
    private void fetchLatestWithNoFacebookConnection() {
        fetchFriendsThatHasNotPlayedLatest(new ArrayList<Long>());
        QkApiWrapper.getInstance(this).getFriendsQuizTopList(mQuiz.getStringId(), new ArrayList<Long>()).enqueue(new QuizToplistCallback(this));
    }

    /**
     * Asks the Graph API for the user's friends, with a limit of 5000. The ids returned are parsed
     * to longs and sent with both the friends-not-played request and the latest top list request.
     * A null friend array counts as no friends.
     */
    private void fetchLatestWithFacebookConnection() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMyFriendsRequest(accessToken, new GraphRequest.GraphJSONArrayCallback() {
            @Override
            public void onCompleted(JSONArray friendsData, GraphResponse response) {
                if (friendsData == null)
                    friendsData = new JSONArray();

                List<Long> fids = new ArrayList<>();
                for (int i = 0; i < friendsData.length(); ++i) {
                    String fid = friendsData.optJSONObject(i).optString("id");
                    fids.add(Long.parseLong(fid));
                }

                fetchFriendsThatHasNotPlayedLatest(fids);
                QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).getFriendsQuizTopList(mQuiz.getStringId(), fids).enqueue(new QuizToplistCallback(AggregatedMonthlyQuizTopListActivity.this));
            }
        });

        Bundle parameters = new Bundle();

        parameters.putString("limit", String.valueOf(5000));
        request.setParameters(parameters);

        request.executeAsync();
    }

    /**
     * Requests the yearly top list for year currYear - currentPosition + 1; with current year Y,
     * position 2 asks for Y-1. The callback receives both values to locate the page and stats
     * view.
     */
    private void fetchOldWithNoFacebookConnection(final int currentPosition) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        final int currYear = cal.get(Calendar.YEAR);

        QkApiWrapper.getInstance(this).getYearlyFriendsQuizTopList(new ArrayList<Long>(), currYear - currentPosition + 1).enqueue(new YearlyTopListCallback(this, currentPosition, currYear));
    }

    /**
     * Same yearly request, but sent only after the Graph friends request returns, with the
     * collected friend ids.
     */
    private void fetchOldWithFacebookConnection(final int currentPosition) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        final int currYear = cal.get(Calendar.YEAR);

        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest request = GraphRequest.newMyFriendsRequest(
                accessToken,
                new GraphRequest.GraphJSONArrayCallback()
                {
                    @Override
                    public void onCompleted(JSONArray friendsData, GraphResponse response)
                    {
                        if (friendsData == null)
                            friendsData = new JSONArray();

                        List<Long> fids = new ArrayList<>();
                        for (int i = 0; i < friendsData.length(); ++i) {
                            String fid = friendsData.optJSONObject(i).optString("id");
                            fids.add(Long.parseLong(fid));
                        }

                        QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).getYearlyFriendsQuizTopList(fids, currYear - currentPosition + 1).enqueue(new YearlyTopListCallback(AggregatedMonthlyQuizTopListActivity.this, currentPosition, currYear));
                    }
                }
        );

        Bundle parameters = new Bundle();

        parameters.putString("limit", String.valueOf(5000));
        request.setParameters(parameters);

        request.executeAsync();
    }

    /**
     * Maps the "friends" array of the response to User objects. A missing array is passed on as an
     * empty list, which removes the footer.
     */
    private void fetchFriendsThatHasNotPlayedLatest(List<Long> fbFriends) {
        QkApiWrapper.getInstance(this).getFriendsThatHasNotPlayedQuiz(mQuiz.getId(), fbFriends).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONArray jsonArr = responseBody.optJSONArray("friends");

                if (jsonArr != null) {
                    List<User> userList = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        userList.add(QkGaeJsonHelper.userFromJson(jsonArr.optJSONObject(i)));
                    }
                    populateFriendsThatHasNotPlayed(userList);
                } else {
                    populateFriendsThatHasNotPlayed(new ArrayList<User>());
                }
            }
        });
    }

    /**
     * Loads data for the current page. Page 0 fetches the latest top list. Other pages fetch a
     * yearly list, adding one to the position when mCountOffset is 1, so the year computed in
     * fetchOld matches getSelectedYear. With offset 1, page 1 becomes position 2, which is year
     * Y-1; with offset 2, page 2 is also position 2, year Y-1. The finished-quiz list is then
     * built from data already in memory.
     */
    private void loadContent() {
        if (mPager.getCurrentItem() == 0) {
            if (!mUser.isConnectedToFacebook()) {
                fetchLatestWithNoFacebookConnection();
            } else {
                fetchLatestWithFacebookConnection();
            }
        } else {
            if (!mUser.isConnectedToFacebook()) {
                fetchOldWithNoFacebookConnection(mPager.getCurrentItem() + (mCountOffset == 2 ? 0 : 1));
            } else {
                fetchOldWithFacebookConnection(mPager.getCurrentItem() + (mCountOffset == 2 ? 0 : 1));
            }

            populateFinishedQuizzes();
        }
    }

    /**
     * Adds a hidden text label and a "connect" row to the container. Tapping the row asks for
     * confirmation; "yes" creates a FacebookHelper and starts login with this activity, which
     * implements QkFacebookListener, so a successful login arrives at facebookLoginSucceeded.
     */
    private void addFbConnectButton(ViewGroup container) {
        mConnectText = new FeoAutoFitTextView2(this);
        mConnectText.setText(getString(R.string.monthly_quiz_no_facebook_friends));
        mConnectText.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textParams.leftMargin = DpHelper.asIntPixels(20, this);
        textParams.bottomMargin = DpHelper.asIntPixels(20, this);
        mConnectText.setTextColor(0xFFFFFFFF);
        mConnectText.setVisibility(View.GONE);

        container.addView(mConnectText, textParams);

        int padding = DpHelper.asIntPixels(10, this);
        mConnectButton = (ViewGroup)getLayoutInflater().inflate(R.layout.qk_basic_list_item, container, false);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams.bottomMargin = padding;

        QkCellHelper.setBg(mConnectButton, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
        // Copies mInviteButton's horizontal padding, so generateLatest must inflate the invite
        // button before calling this method.
        mConnectButton.setPadding(mInviteButton.getPaddingLeft(), padding, mInviteButton.getPaddingRight(), padding);

        ((ImageView)mConnectButton.findViewById(com.facebook.R.id.icon)).setImageResource(R.drawable.users_facebook_avatar);
        TextView center = (TextView) mConnectButton.findViewById(R.id.centerText);
        center.setTextColor(Color.WHITE);
        center.setText(R.string.general_connect);
        TextView bottom = (TextView) mConnectButton.findViewById(R.id.bottomText);
        bottom.setVisibility(View.GONE);

        container.addView(mConnectButton, buttonParams);

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CustomDialog dialog = new CustomDialog.Builder(AggregatedMonthlyQuizTopListActivity.this)
                        .withTitle(R.string.search_no_fb)
                        .withText(R.string.search_want_fb_connect)
                        .addButton(1, getString(R.string.general_no), new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {

                            }
                        }, true, false)
                        .addButton(0, getString(R.string.general_yes), new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                mFacebookHelper = new FacebookHelper(AggregatedMonthlyQuizTopListActivity.this);
                                mFacebookHelper.login(AggregatedMonthlyQuizTopListActivity.this);
                            }
                        }, true, false)
                        .build();

                // The click already runs on the UI thread, so runOnUiThread shows the dialog
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * Created in onCreate and used by the event logging in listeners and callbacks.
     */
    private AbstractFacebookLoggerDelegate mFacebookLogger;

    /**
     * Positions the rank meter and its arrow. The meter is 80 percent of the content width (screen
     * width minus side margins and rectangle padding), centred by a left margin of the remaining
     * 10 percent, with its height taken from the drawable's aspect ratio. The arrow moves right as
     * the rank improves. The label at the left shows nUsers, the one at the right shows "1", and
     * the centre label shows the ranking.
     */
    private void refreshUserStats(@NonNull View statsField1, @NonNull View statsField2,
                                  @NonNull TextView statsNumber3, @NonNull TextView statsNumber4, @NonNull TextView statsNumber5,
                                  int ranking, int nUsers) {

        RelativeLayout.LayoutParams statsField1Params = (RelativeLayout.LayoutParams) statsField1.getLayoutParams();
        RelativeLayout.LayoutParams statsNumber3Params = (RelativeLayout.LayoutParams) statsNumber3.getLayoutParams();
        RelativeLayout.LayoutParams statsNumber4Params = (RelativeLayout.LayoutParams) statsNumber4.getLayoutParams();
        RelativeLayout.LayoutParams statsField2Params = (RelativeLayout.LayoutParams) statsField2.getLayoutParams();
        int rectangleWidth = screenWidth - (int)(getResources().getDimension(R.dimen.qk_side_margin) * 2);
        rectangleWidth -= (int)(getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);
        int statsFieldWidth = (int)(rectangleWidth * 0.8f);
        int statsLeftMargin = (int)((rectangleWidth - statsFieldWidth) / 2f);
        statsField1Params.width = statsFieldWidth;
        statsField1Params.height = (int)(statsFieldWidth * (1f / FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));

        statsField1Params.setMargins(statsLeftMargin, 0, 0, 0);

        int m1 = statsLeftMargin / 2;
        // Relative position of the ranking, pinned to 0 for first place and to 1 for last place.
        // Ranking 3 of 9 gives 3 / 10 = 0.3; ranking 0 with 0 players matches the second test and
        // gives 1.
        double winRatio = ranking / (nUsers + 1.0);
        if (ranking == 1)
            winRatio = 0;
        else if (ranking == nUsers)
            winRatio = 1;

        // Centres the arrow on the meter point (1 - winRatio) of its width. For a content width of
        // 1000 the meter is 800 and the margin 100, so ranking 3 of 9 with a 40px arrow gives 100
        // - 20 + floor(0.7 * 800) = 640, and first place gives 880.
        int statsArrowLeftMargin = (int)(statsLeftMargin - statsField2Params.width / 2f + Math.floor((1 - winRatio) * statsFieldWidth));
        // Each end label is inset by half the meter's side margin.
        statsNumber3Params.setMargins(m1, 0, 0, 0);
        statsNumber4Params.setMargins(0, 0, m1, 0);
        statsField2Params.setMargins(statsArrowLeftMargin, 0, 0, 0);

        statsField1.setLayoutParams(statsField1Params);
        statsNumber3.setLayoutParams(statsNumber3Params);
        statsNumber4.setLayoutParams(statsNumber4Params);
        statsNumber4.setText(String.valueOf(1));
        statsNumber3.setText(String.valueOf(nUsers));

        statsNumber5.setText(String.valueOf(ranking));

        statsField2.setLayoutParams(statsField2Params);

        statsField2.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads the visible page each time the activity returns to the foreground.
        loadContent();

        // When more than two pages exist, the previous year (position 2) is also fetched, which
        // may show its year-finished popup.
        if (mPager.getAdapter() != null && mPager.getAdapter().getCount() > 2) {
            if (!mUser.isConnectedToFacebook())
                fetchOldWithNoFacebookConnection(2);
            else
                fetchOldWithFacebookConnection(2);
        }

        // Restarts the local loader so freshly saved quizzes are read, except while the server
        // download is still running.
        if (!mIsLoadQuizzesFromServerRunning) {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<List<QkMonthlyQuiz>> onCreateLoader(int id, Bundle args) {
        // forceLoad on every start means the loader never serves a cached result. Each load
        // refreshes mLatestQuiz on the worker thread and returns every stored quiz unfiltered.
        return new AsyncTaskLoader<List<QkMonthlyQuiz>>(this) {
            @Override
            protected void onStartLoading() {
                forceLoad();
            }

            @Override
            public List<QkMonthlyQuiz> loadInBackground() {
                mLatestQuiz = QkMonthlyQuiz.getLatestQuiz(AggregatedMonthlyQuizTopListActivity.this);

                return QkMonthlyQuiz.getAllWithoutQuestionsUnfiltered(AggregatedMonthlyQuizTopListActivity.this);
            }
        };
    }

    /**
     * Appends one cell per quiz to the container. Each cell starts GameActivity for its quiz and
     * logs EVENT_OLD_QUIZ_STARTED, and the cell background is picked by QkCellHelper with the
     * history list's adapter passed in.
     */
    private void populateQuizzes(List<QkMonthlyQuiz> quizzes, final ViewGroup container, Adapter adapter) {
        DateFormat df2 = new SimpleDateFormat("MMM. yyyy");

        for (final QkMonthlyQuiz quiz : quizzes) {
            final ViewGroup listItem = (ViewGroup)getLayoutInflater().inflate(R.layout.qk_list_game_table_item, container, false);

            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gameIntent = new Intent(AggregatedMonthlyQuizTopListActivity.this, GameActivity.class);
                    gameIntent.putExtra(GameActivity.KEY_GAME_ID, quiz.getId());
                    gameIntent.putExtra(GameActivity.KEY_USER_ID, getUserFromIntent().getId());
                    gameIntent.putExtra("game_type", QkMonthlyQuiz.class);
                    startActivity(gameIntent);

                    Bundle eventParams = new Bundle();

                    eventParams.putLong("quiz_id", quiz.getId());
                    eventParams.putLong("user_id", mUser.getId());
                    mFacebookLogger.logEvent("EVENT_OLD_QUIZ_STARTED", eventParams);
                }
            });

            TextView topText = (TextView)listItem.findViewById(R.id.topText);
            TextView centerText = (TextView)listItem.findViewById(R.id.centerText);
            TextView centerSpanText = (TextView)listItem.findViewById(R.id.centerSpanText);
            TextView bottomText = (TextView)listItem.findViewById(R.id.bottomText);
            TextView rightTopText = (TextView)listItem.findViewById(R.id.rightTopText);
            TextView rightBottomText = (TextView)listItem.findViewById(R.id.rightBottomText);
            ImageView avatarImage = (ImageView)listItem.findViewById(R.id.avatarImage);
            ImageView play = (ImageView)listItem.findViewById(R.id.play);
            ImageView chat = (ImageView)listItem.findViewById(R.id.chatNotification);
            ImageView centerImage = (ImageView)listItem.findViewById(R.id.centerImage);

            topText.setText(df2.format(quiz.getPublishedDaterange().getLower()));
            centerSpanText.setVisibility(View.GONE);
            avatarImage.setImageResource(R.drawable.flag_with_pole);
            rightTopText.setVisibility(View.GONE);
            rightBottomText.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
            centerImage.setVisibility(View.GONE);

            centerText.setText(quiz.getName());

            FeoGraphicsHelper.addGameCellStyle2(topText);

            FeoGraphicsHelper.addGameCellStyle1(centerText);

            FeoGraphicsHelper.addGameCellStyle1(rightTopText);

            FeoGraphicsHelper.addGameCellStyle2(bottomText);

            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname));
            centerText.setTypeface(FeoGraphicsHelper.getBoldFont(this));

            play.setImageResource(R.drawable.gametable_ready_arrows);
            QkCellHelper.setBg(listItem, QkCellHelper.QkCellType.ROUND_1_2, adapter, 0);
            container.addView(listItem);
        }
    }

    private class MonthlyQuizAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            int year = cal.get(Calendar.YEAR);

            return mCountOffset + (year - getResources().getInteger(R.integer.inaugural_monthly_quiz_year));
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            if (i == 0) {
                // Page 0 reuses the view already at child index 1 of the pager instead of
                // inflating one.
                return container.getChildAt(1);
            } else {
                // Year pages are inflated and attached here, then given a stack of header views:
                // the title, the uncompleted-quizzes header and its container, the stats box, and
                // the friends label with its spinner and empty message. The finished-quizzes
                // section and a spacer follow as footers.
                ListView view = (ListView)getLayoutInflater().inflate(R.layout.mq_history_list, container, false);

                container.addView(view);

                LinearLayout oldQuizzesContainer = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);
                oldQuizzesContainer.setOrientation(LinearLayout.VERTICAL);
                oldQuizzesContainer.setId(R.id.mq_old_quiz_container);

                MonthlyQuizTopListAdapter historyAdapter = new MonthlyQuizTopListAdapter(AggregatedMonthlyQuizTopListActivity.this);
                ViewGroup historyHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_latest_list_header, mLatest, false);
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());

                ((TextView)historyHeader.findViewById(R.id.quiz_name)).setText(i > 1 ?
                        R.string.monthly_quiz_final_year_results : R.string.monthly_quiz_all_quizzes);
                ((TextView)historyHeader.findViewById(R.id.quiz_month)).setText(String.valueOf(getSelectedYear(i)));

                View friendsTopListText = historyHeader.findViewById(R.id.toplist_for_friends_text);
                friendsTopListText.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
                // The friends label, spinner and "none of your friends" text are detached from the
                // header here and re-attached below the stats box in fillerHistoryView.
                historyHeader.removeView(friendsTopListText);

                View progressBar = historyHeader.findViewById(R.id.mq_latest_progress_bar);
                historyHeader.removeView(progressBar);

                View noneOfFriends = historyHeader.findViewById(R.id.toplist_none_of_your_friends_have_played);
                ((TextView)noneOfFriends).setText(R.string.monthly_quiz_none_of_your_friends_have_played_any);
                historyHeader.removeView(noneOfFriends);

                view.addHeaderView(historyHeader);

                QkHeaderView hv = new QkHeaderView(AggregatedMonthlyQuizTopListActivity.this, R.string.monthly_quiz_uncompleted, 0);
                hv.setId(R.id.mq_header_view);

                int year = getSelectedYear(i);
                // The year key must match what YearlyTopListCallback and onQuizzesLoaded compute,
                // or they will not find these views.
                mHeadersByYear.put(year, new Pair<>(hv, oldQuizzesContainer));
                mProgressBarsByYear.put(year, progressBar);

                hv.checkBg();

                // Stays hidden until onQuizzesLoaded finds unplayed closed quizzes for this year.
                hv.setVisibility(View.GONE);
                view.addHeaderView(hv);
                view.addHeaderView(oldQuizzesContainer);

                LinearLayout fillerHistoryStatsView = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);
                fillerHistoryStatsView.setOrientation(LinearLayout.VERTICAL);
                fillerHistoryStatsView.addView(new View(AggregatedMonthlyQuizTopListActivity.this));

                LinearLayout.LayoutParams friendStatsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                friendStatsParams.topMargin = DpHelper.asIntPixels(20, AggregatedMonthlyQuizTopListActivity.this);

                ViewGroup stats = (ViewGroup)getLayoutInflater().inflate(R.layout.statistics_footer, mLatest, false);
                // Stays hidden until YearlyTopListCallback receives a ranking and player count for
                // this year.
                stats.setVisibility(View.GONE);

                mStatsByYear.put(year, stats);

                stats.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_rounded_corners);
                ViewHelper.removeFromParent(stats.findViewById(R.id.stats_divider));

                int categoryStatTitlePadding = DpHelper.asIntPixels(20, AggregatedMonthlyQuizTopListActivity.this);
                TextView categoryStatTitle = (TextView) stats.findViewById(R.id.categoryStatTitle);
                categoryStatTitle.setTextSize(16);
                categoryStatTitle.setTypeface(null, Typeface.BOLD);
                categoryStatTitle.setTextColor(0xEEFFFFFF);
                categoryStatTitle.setPadding(categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding, categoryStatTitlePadding);

                fillerHistoryStatsView.addView(stats, friendStatsParams);
                view.addHeaderView(fillerHistoryStatsView);

                LinearLayout fillerHistoryView = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);
                fillerHistoryView.setOrientation(LinearLayout.VERTICAL);
                fillerHistoryView.addView(new View(AggregatedMonthlyQuizTopListActivity.this));

                LinearLayout.LayoutParams friendTopListTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                friendTopListTextParams.topMargin = DpHelper.asIntPixels(10, AggregatedMonthlyQuizTopListActivity.this);

                fillerHistoryView.addView(friendsTopListText, friendTopListTextParams);
                fillerHistoryView.addView(progressBar);

                fillerHistoryView.addView(noneOfFriends);
                view.addHeaderView(fillerHistoryView);

                ViewGroup finishedQuizzesLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.monthly_quiz_finished_quizzes_section, view, false);
                setToggleAnimation(finishedQuizzesLayout, (ViewGroup) finishedQuizzesLayout.findViewById(R.id.finished_quizzes_container), R.id.toggle_finished_quizzes);

                // Registered by year so populateFinishedQuizzes can fill and show or hide it.
                mFinishedQuizzesContainerByYear.put(year, finishedQuizzesLayout);

                if (i > 0) {
                    view.addFooterView(finishedQuizzesLayout);
                    finishedQuizzesLayout.setVisibility(View.VISIBLE);
                }

                LinearLayout bottomFiller = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);

                View vf = new View(AggregatedMonthlyQuizTopListActivity.this);
                vf.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpHelper.asIntPixels(10, AggregatedMonthlyQuizTopListActivity.this)));

                bottomFiller.addView(vf);

                view.addFooterView(bottomFiller);
                // The adapter is set only after every header and footer is in place.
                view.setAdapter(historyAdapter);

                return view;
            }
        }

        /**
         * Pages are never removed from the container here, so the per-year views registered in
         * instantiateItem stay in use.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            final int currYear = cal.get(Calendar.YEAR);

            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            // Page 0 shows the "latest" label, and year pages show (1 if mCountOffset is 2, else
            // 0) + (Y - position). With offset 2, position 1 is Y; with offset 1, position 1 is
            // Y-1, matching getSelectedYear.
            String string = position == TAB_LATEST ? getString(R.string.monthly_quiz_latest) :
                    String.valueOf((mCountOffset == 2 ? 1 : 0) + (currYear - position));

            SpannableString text = new SpannableString(string);
            // The whole title is bolded with a single span.
            text.setSpan(boldSpan, 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return text;
        }
    }

    private ImageView mStatImageView;

    /**
     * Caches a row's views, including the medal image that getView inserts next to the position
     * text, so recycled rows skip the lookups.
     */
    private class ViewHolder {
        final TextView posTextView;
        final TextView ratingTextView;
        final TextView nameTextView;
        final TextView nameSubTextView;
        final ImageView imageView;
        final ImageView avatar;

        ViewHolder(TextView posTextView, TextView ratingTextView, TextView nameTextView, TextView nameSubTextView, ImageView imageView, ImageView avatar) {
            this.posTextView = posTextView;
            this.ratingTextView = ratingTextView;
            this.nameTextView = nameTextView;
            this.nameSubTextView = nameSubTextView;
            this.imageView = imageView;
            this.avatar = avatar;
        }
    }

    /**
     * Reshapes the base top-list row on first inflation. It adds padding, removes two filler
     * views, and moves the position text into a new container beside a medal image. It then binds
     * the name, score and avatar, and gives the last row rounded bottom corners and extra padding.
     */
    private class MonthlyQuizTopListAdapter extends TopListAdapter {
        public MonthlyQuizTopListAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            int padding20 = DpHelper.asIntPixels(20, AggregatedMonthlyQuizTopListActivity.this);

            if (convertView == null) {
                convertView = super.getView(position, null, parent);

                int padding3 = DpHelper.asIntPixels(3, AggregatedMonthlyQuizTopListActivity.this);
                convertView.setPadding(padding20, padding3, padding20, padding3);

                ViewHelper.removeFromParent(convertView.findViewById(R.id.stupid_ass_filler));
                ViewHelper.removeFromParent(convertView.findViewById(R.id.stupid_ass_filler_2));

                ViewGroup container;

                // The container type depends on which page is current when the row is first
                // inflated: a RelativeLayout stacks the medal over the number on the latest page,
                // and a horizontal LinearLayout places them side by side elsewhere.
                if (mPager.getCurrentItem() == 0) {
                    container = new RelativeLayout(AggregatedMonthlyQuizTopListActivity.this);
                } else {
                    container = new LinearLayout(AggregatedMonthlyQuizTopListActivity.this);
                    ((LinearLayout) container).setOrientation(LinearLayout.HORIZONTAL);
                }

                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.gravity = Gravity.CENTER_VERTICAL;
                container.setLayoutParams(clp);

                TextView posText = (TextView)convertView.findViewById(R.id.posText);
                TextView nameText = (TextView)convertView.findViewById(R.id.usernameText);
                TextView ratingText = (TextView)convertView.findViewById(R.id.scoreText);
                TextView nameSubText = (TextView)convertView.findViewById(R.id.usernameSubText);
                ViewGroup textParent = (ViewGroup)posText.getParent();

                ImageView image = new ImageView(AggregatedMonthlyQuizTopListActivity.this);
                ImageView avatar = (ImageView)convertView.findViewById(R.id.avatarImage);

                ViewGroup.LayoutParams ip;
                ViewGroup.LayoutParams rp;

                if (mPager.getCurrentItem() == 0) {
                    ip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams)ip).addRule(RelativeLayout.CENTER_IN_PARENT);

                    rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams)rp).addRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout.LayoutParams)ip).gravity = Gravity.CENTER;
                    ((LinearLayout.LayoutParams)ip).leftMargin = DpHelper.asIntPixels(8, AggregatedMonthlyQuizTopListActivity.this);

                    rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((LinearLayout.LayoutParams)rp).gravity = Gravity.CENTER;
                }

                // The container goes back at the position text's original index so the row layout
                // order is kept.
                int posIndex = textParent.indexOfChild(posText);

                nameSubText.setVisibility(View.VISIBLE);

                textParent.removeView(posText);

                image.setLayoutParams(ip);

                image.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);

                container.addView(posText, rp);
                container.addView(image);
                textParent.addView(container, posIndex);

                holder = new ViewHolder(posText, ratingText, nameText, nameSubText, image, avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every row rebinds its background, so a recycled former last row loses its rounded
            // bottom.
            if (position == listItems.size() - 1) {
                convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), padding20);
                convertView.setBackgroundResource(R.drawable.rectangle_bottom_rounded_corners);
            } else {
                convertView.setBackgroundResource(R.drawable.rectangle_no_rounded_corners);
            }

            final TopListItem listItem = listItems.get(position);

            AvatarFactory.setAvatarForUser(AggregatedMonthlyQuizTopListActivity.this, holder.avatar, listItem.getOpponent(), false, null);

            holder.nameTextView.setText(listItem.getOpponent().getName());
            holder.ratingTextView.setText(String.valueOf(listItem.getScore()));
            holder.nameSubTextView.setVisibility(View.GONE);

            // On the latest page the first three rows show gold, silver and bronze medals in place
            // of their numbers, and later rows show position + 1, so row 3 reads "4".
            if (mPager.getCurrentItem() == 0) {
                switch (position) {
                    case 0:
                        holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_gold_medal);
                        holder.posTextView.setVisibility(View.INVISIBLE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_silver_medal);
                        holder.posTextView.setVisibility(View.INVISIBLE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
                        holder.posTextView.setVisibility(View.INVISIBLE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        holder.posTextView.setText(String.valueOf(position + 1));
                        holder.posTextView.setVisibility(View.VISIBLE);
                        holder.imageView.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
                holder.posTextView.setVisibility(View.VISIBLE);
                holder.posTextView.setText(String.valueOf(position + 1));
            }

            return convertView;
        }
    }

    /**
     * Wires a toggle arrow to collapse or expand a container. The arrow's tag records its rotation
     * and flips 0 to 180 degrees, with fill-after holding the end angle. The container's
     * HeightAnimation shrinks or restores the height, and its listener switches between top-only
     * and fully rounded corners on the toggle row.
     */
    private void setToggleAnimation(final ViewGroup viewLayout, final ViewGroup viewContainer, int toggleViewId) {
        final View toggleContainer = viewLayout.findViewById(R.id.monthly_quiz_toggle_container);

        final Animation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        final Animation rotateBackAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        final HeightAnimation heightAnimation = new HeightAnimation(viewContainer);
        heightAnimation.setDuration(350);

        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                toggleContainer.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of a collapse the toggle row stands alone, so it gets fully rounded
                // corners.
                if (heightAnimation.toggled) {
                    toggleContainer.setBackgroundResource(R.drawable.rectangle_rounded_corners);
                } else {
                    toggleContainer.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        rotateAnimation.setDuration(350);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        rotateBackAnimation.setDuration(350);
        rotateBackAnimation.setFillAfter(true);
        rotateBackAnimation.setFillEnabled(true);

        // The tag starts false, meaning not rotated and the container expanded.
        viewLayout.findViewById(toggleViewId).setTag(false);
        viewLayout.findViewById(toggleViewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((boolean)v.getTag()) {
                    v.startAnimation(rotateBackAnimation);
                } else {
                    v.startAnimation(rotateAnimation);
                }

                v.setTag(!(boolean)v.getTag());
                // The animation only starts on later frames, so the flag flipped on the next line
                // is already set when applyTransformation runs. The first click sets toggled to
                // true and collapses; the second sets it to false and expands.
                viewContainer.startAnimation(heightAnimation);
                heightAnimation.toggled = !heightAnimation.toggled;
            }
        });
    }

    /**
     * Handles quizzes from either the loader or the server download. It may redirect to the game
     * table. It then splits all quizzes except the latest into played and unplayed per year, picks
     * mCountOffset, installs the pager adapter on first use, adds the unplayed-quizzes badge, and
     * fills each year's uncompleted-quizzes list.
     */
    public void onQuizzesLoaded(List<QkMonthlyQuiz> data) {
        if (!mIsFinishing) {
            // Redirects when nothing is stored and there is no latest quiz, or when the quiz this
            // screen was opened for is not the latest. Setting mIsFinishing first keeps later
            // loads from redirecting twice.
            if ((data.size() == 0 && mLatestQuiz == null) || (mQuiz != null && mQuiz.getId() != mLatestQuiz.getId())) {
                mIsFinishing = true;

                Intent gameTableIntent = new Intent(this, GameTableActivity.class);
                gameTableIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                gameTableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(gameTableIntent);
                finish();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());

            mFinishedQuizzesByYear = new SparseArrayCompat<>();
            mPlayedQuizzesByYear = new SparseArrayCompat<>();

            SparseArrayCompat<List<QkMonthlyQuiz>> quizzesByYear = new SparseArrayCompat<>();

            for (QkMonthlyQuiz quiz : data) {
                // The latest quiz belongs to page 0 and is left out of every year bucket.
                if (mLatestQuiz == null || quiz.getId() != mLatestQuiz.getId()) {
                    Calendar calLower = Calendar.getInstance();
                    Calendar calUpper = Calendar.getInstance();

                    calLower.setTime(quiz.getPublishedDaterange().getLower());
                    calUpper.setTime(quiz.getPublishedDaterange().getUpper());

                    int quizLowerYear = calLower.get(Calendar.YEAR);
                    int quizUpperYear = calUpper.get(Calendar.YEAR);

                    int currentYear = cal.get(Calendar.YEAR);

                    // A quiz whose date range stays within one year uses that year. A range that
                    // spans two years uses whichever end equals the current year, or the lower
                    // year when neither does; with current year Y, a range from Y-1 to Y goes
                    // under Y.
                    int usedYear = quizLowerYear;
                    if (quizLowerYear == quizUpperYear) {
                        usedYear = quizLowerYear;
                    } else if (currentYear == quizLowerYear) {
                        usedYear = quizLowerYear;
                    } else if (currentYear == quizUpperYear) {
                        usedYear = quizUpperYear;
                    }

                    // Counts as played when given up, still open (now at or before the range's
                    // upper bound), or holding at least 18 answers; every other quiz goes to
                    // mFinishedQuizzesByYear.
                    if ((quiz.getAnswers() != null && quiz.getAnswers().didGiveUp()) ||
                            Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) <= 0 || quiz.getMonthlyQuizAnswers().size() >= 18) {
                        if (mPlayedQuizzesByYear.get(usedYear) == null) {
                            List<QkMonthlyQuiz> q = new ArrayList<>();
                            q.add(quiz);
                            mPlayedQuizzesByYear.put(usedYear, q);
                        } else {
                            mPlayedQuizzesByYear.get(usedYear).add(quiz);
                        }
                    } else {
                        if (mFinishedQuizzesByYear.get(usedYear) == null) {
                            List<QkMonthlyQuiz> q = new ArrayList<>();
                            q.add(quiz);
                            mFinishedQuizzesByYear.put(usedYear, q);
                        } else {
                            mFinishedQuizzesByYear.get(usedYear).add(quiz);
                        }
                    }

                    if (quizzesByYear.get(usedYear) == null) {
                        List<QkMonthlyQuiz> q = new ArrayList<>();
                        q.add(quiz);
                        quizzesByYear.put(usedYear, q);
                    } else {
                        quizzesByYear.get(usedYear).add(quiz);
                    }
                }
            }

            final List<QkMonthlyQuiz> quizzesForCurrentYear = quizzesByYear.get(cal.get(Calendar.YEAR));
            // No quizzes in the current year drops the current-year page by switching to offset 1.
            if (quizzesForCurrentYear == null) {
                mCountOffset = 1;
            }

            // The adapter is created only once, and later loads keep it.
            if (mPager.getAdapter() == null) {
                mPager.setAdapter(new MonthlyQuizAdapter());
            }

            final ViewGroup container = (ViewGroup)findViewById(R.id.aggregated_container);
            // The badge showing the current year's quiz count is placed over the next-page tab
            // title until the user scrolls away from the latest tab.
            if (!QkSettingsHelper.hasSeenOldQuizzesUnplayed(this)) {
                View extracted = extractPagerTextView();
                if (mNotificationView == null && extracted != null) {
                    if (quizzesForCurrentYear != null && quizzesForCurrentYear.size() > 0) {
                        mNotificationView = new NotificationView(this, String.valueOf(quizzesForCurrentYear.size()));
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


                        int[] loc = new int[2];
                        extracted.getLocationOnScreen(loc);

                        // Sits at 80 percent of the title's width and is raised by the toolbar
                        // height, the status bar height and 90 percent of the title height,
                        // converting screen coordinates into the container's.
                        mNotificationView.setX(loc[0] + extracted.getWidth() * 0.8f);
                        mNotificationView.setY(loc[1]-(getToolbar().getHeight() + getStatusBarHeight() + (extracted.getHeight()) * 0.9f));
                        container.addView(mNotificationView, params);
                    }
                }
            }

            // Hides and empties every year's uncompleted list first, so years that no longer have
            // entries do not keep stale cells.
            for (int i = 0; i < mHeadersByYear.size(); ++i) {
                int year = mHeadersByYear.keyAt(i);

                Pair<QkHeaderView, LinearLayout> viewsToShow = mHeadersByYear.get(year);

                if (viewsToShow != null) {
                    viewsToShow.first.setVisibility(View.GONE);
                    viewsToShow.second.setVisibility(View.GONE);
                    viewsToShow.second.removeAllViews();
                }
            }

            for (int i = 0; i < mFinishedQuizzesByYear.size(); ++i) {
                int year = mFinishedQuizzesByYear.keyAt(i);

                final List<QkMonthlyQuiz> quizzes = mFinishedQuizzesByYear.get(year);

                int yy = getPagerItemByYear(year);

                // The year's history ListView is looked up by child index, and its adapter decides
                // the cell backgrounds.
                final ListView history = (ListView)mPager.getChildAt(yy);

                final Pair<QkHeaderView, LinearLayout> viewsToShow = mHeadersByYear.get(year);
                if (viewsToShow != null) {
                    viewsToShow.first.setVisibility(View.VISIBLE);
                    viewsToShow.second.setVisibility(View.VISIBLE);
                    viewsToShow.second.removeAllViews();
                    // More than three quizzes switches the header to show-all or show-less mode,
                    // and the toggle callback adds the rows: mode 1 lists all of them, and any
                    // other mode lists only the first three.
                    if (quizzes.size() > 3) {
                        viewsToShow.first.setToggleEditUntoggledText(getString(R.string.monthly_quiz_show_all));
                        viewsToShow.first.setToggleEditToggledText(getString(R.string.monthly_quiz_show_less));
                        viewsToShow.first.setEditMode(new ToggleEditModeClick() {
                            @Override
                            public void onToggleButtonClick(int mode) {
                                viewsToShow.second.removeAllViews();
                                if (mode == 1) {
                                    populateQuizzes(quizzes, viewsToShow.second, history.getAdapter());
                                } else {
                                    populateQuizzes(quizzes.subList(0, 3), viewsToShow.second, history.getAdapter());
                                }
                            }
                        });
                    } else {
                        populateQuizzes(quizzes, viewsToShow.second, history.getAdapter());
                    }
                }
            }
        }
    }

    /**
     * Reads PagerTitleStrip's private mNextText view by reflection so the badge can be positioned
     * against the next tab's title. It restores the field's accessibility afterwards and returns
     * null if the field cannot be found or read.
     */
    private View extractPagerTextView() {
        try {
            Field title = PagerTitleStrip.class.getDeclaredField("mNextText");
            boolean wasAccessible = title.isAccessible();
            title.setAccessible(true);
            View next = (View) title.get(mTabStrip);
            title.setAccessible(wasAccessible);
            return next;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<QkMonthlyQuiz>> loader, List<QkMonthlyQuiz> data) {
        // Delivers the loader's quiz list to the same handler the server download uses.
        onQuizzesLoaded(data);
    }

    @Override
    public void onLoaderReset(Loader<List<QkMonthlyQuiz>> loader) {

    }

    /**
     * Downloads every quiz behind a progress dialog. doInBackground only enqueues the request, so
     * the task finishes at once and the callback does the work. On success the callback stores the
     * update time, shows the non-sponsored quizzes and saves all downloaded quizzes locally. The
     * running flag is cleared in onFinish, or in onCancelled if the task is cancelled.
     */
    private void loadAllQuizzes() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog dialog = new ProgressDialog(AggregatedMonthlyQuizTopListActivity.this);

            @Override
            protected void onPreExecute() {
                String loading = getString(R.string.general_loading);
                dialog.setMessage(loading);
                dialog.setCanceledOnTouchOutside(false);
                // The dialog is shown only while the activity is not finishing.
                if (!isFinishing())
                    dialog.show();
                mIsLoadQuizzesFromServerRunning = true;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                QkApiWrapper.getInstance(AggregatedMonthlyQuizTopListActivity.this).getAllQuizzes().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(AggregatedMonthlyQuizTopListActivity.this) {
                    @Override
                    protected void onApiSuccess(JSONObject responseBody) {
                        if (responseBody != null) {
                            QkSettingsHelper.setAllQuizzesLastUpdatedTime(AggregatedMonthlyQuizTopListActivity.this);
                            final List<QkMonthlyQuiz> quizzes = QkGaeJsonHelper.quizzesFromJson(AggregatedMonthlyQuizTopListActivity.this, responseBody);

                            // Sponsored quizzes are left out of the screen but still saved by
                            // SaveQuizzesAsync.
                            onQuizzesLoaded(quizzesWithoutSponsored(quizzes));
                            dialog.dismiss();

                            new SaveQuizzesAsync().execute(quizzes);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        dialog.dismiss();
                        mIsLoadQuizzesFromServerRunning = false;
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                mIsLoadQuizzesFromServerRunning = false;
            }
        }.execute();
    }

    /**
     * Keeps quizzes without a sponsor, in order; a null list yields an empty one.
     */
    private List<QkMonthlyQuiz> quizzesWithoutSponsored(List<QkMonthlyQuiz> allQuizzes) {
        List<QkMonthlyQuiz> ret = new ArrayList<>();
        if (allQuizzes != null) {
            for (QkMonthlyQuiz quiz : allQuizzes) {
                if (quiz.getSponsor() == null)
                    ret.add(quiz);
            }
        }

        return ret;
    }

    /**
     * Handles the latest page's friend top list. Each entry becomes a TopListItem with its score
     * and finish date, and entries whose date cannot be parsed are left out. After a one-second
     * delay the UI thread hides the spinner and either shows the list or, when it holds only the
     * user or nothing, shows the "none of your friends" text and clears the list.
     */
    private class QuizToplistCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {
        QuizToplistCallback(Context context) {
            super(context);
        }

        @Override
        protected void onApiSuccess(JSONObject responseBody) {
            // Finish dates arrive as UTC timestamps without zone suffix, so the parser is fixed to
            // UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONArray jsonArr = responseBody.optJSONArray("toplist");
            final List<TopListItem> users = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);

                try {
                    users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), sdf.parse(obj.optString("finish_date")), obj.optInt("score")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            int pos = 1;
            boolean containsSelf = false;

            // Scans the list for the user; containsSelf decides whether one entry still counts as
            // "no friends".
            for (TopListItem t : users) {
                if (t.getOpponent().getId() == mUser.getId()) {
                    containsSelf = true;
                    break;
                }

                ++pos;
            }

            // Records the page that is current when the response arrives.
            mLoadedItems.add(mPager.getCurrentItem());

            final boolean cs = containsSelf;
            // The timer thread cancels itself on its first run, and the view work is posted to the
            // UI thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    AggregatedMonthlyQuizTopListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLatestHeader.findViewById(R.id.mq_latest_progress_bar).setVisibility(View.GONE);

                            if ((cs && users.size() == 1) ||
                                    (!cs && users.size() == 0)) {

                                mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
                                mLatestAdapter.refreshTopList(new ArrayList<TopListItem>());
                            } else {
                                mLatestHeader.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);
                                mLatestAdapter.refreshTopList(users);
                            }
                        }
                    });
                }
            }, 1000);
        }

        @Override
        protected void onFinish() {
            super.onFinish();
        }

        @Override
        protected void onApiError(JSONObject responseBody) {
            super.onApiError(responseBody);
            // The spinner is hidden on errors too, after the base class handles the error.
            mLatestHeader.findViewById(R.id.mq_latest_progress_bar).setVisibility(View.GONE);
        }
    }

    /**
     * Handles a yearly top list for position currentPosition, which already has the offset
     * correction from loadContent; the year is currYear - currentPosition + 1. It fills that
     * year's history list, records the page as loaded, may show the once-per-year finished popup,
     * and draws the year's rank meter from "your_stats".
     */
    private class YearlyTopListCallback extends QkErrorDialogAgnosticErrorTriggersDialogCallback {
        private final int currentPosition;
        private final int currYear;

        YearlyTopListCallback(Context context, int currentPosition, int currYear) {
            super(context);
            this.currentPosition = currentPosition;
            this.currYear = currYear;
        }

        @Override
        protected void onApiSuccess(JSONObject responseBody) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONArray jsonArr = responseBody.optJSONArray("toplist");
            List<TopListItem> users = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);
                JSONObject quizStats = obj.optJSONObject("quiz_stats");
                // Yearly scores are the correct-answer counts from "quiz_stats", and the date is
                // simply the current time.
                users.add(new TopListItem("", QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")), new Date(), quizStats.optInt("n_questions_correct")));
            }

            // pos ends as the user's 1-based place in the list, or size + 1 when absent: for [A,
            // user, B] it is 2.
            int pos = 1;
            boolean containsSelf = false;

            for (TopListItem t: users) {
                if (t.getOpponent().getId() == mUser.getId()) {
                    containsSelf = true;
                    break;
                }

                ++pos;
            }

            // Same position-to-child conversion as onPageSelected, applied to the offset-corrected
            // position.
            ListView currHistory = (ListView) mPager.getChildAt(currentPosition > (mCountOffset == 2 ? 1 : 2) ? currentPosition + 1 : 2);

            if (currHistory != null) {
                // Undoes the offset correction so the recorded value is the pager position that
                // onPageSelected checks.
                mLoadedItems.add(currentPosition - (mCountOffset == 2 ? 0 : 1));

                if ((containsSelf && users.size() == 1) ||
                        (!containsSelf && users.size() == 0)) {

                    currHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.VISIBLE);
                    ((MonthlyQuizTopListAdapter)((HeaderViewListAdapter) currHistory.getAdapter()).getWrappedAdapter()).refreshTopList(new ArrayList<TopListItem>());
                } else {
                    currHistory.findViewById(R.id.toplist_none_of_your_friends_have_played).setVisibility(View.GONE);

                    ((MonthlyQuizTopListAdapter)((HeaderViewListAdapter) currHistory.getAdapter()).getWrappedAdapter()).refreshTopList(users);
                }
            }

            JSONObject yourStats = responseBody.optJSONObject("your_stats");
            ViewGroup stats = mStatsByYear.get(currYear - currentPosition + 1);
            if (yourStats != null && yourStats.has("your_ranking") && yourStats.has("n_players")) {
                // Shows the popup only for the previous year (position 2), only when more than two
                // pages exist, and only if it was not seen before. The seen flag is stored before
                // the popup is built, so it appears at most once per year.
                if (currentPosition == 2 && mPager.getAdapter().getCount() > 2 && !QkSettingsHelper.hasSeenYearFinishedPopupForYear(AggregatedMonthlyQuizTopListActivity.this, currYear - currentPosition + 1)) {
                    QkSettingsHelper.sethasSeenYearFinishedPopupForYear(AggregatedMonthlyQuizTopListActivity.this, currYear - currentPosition + 1);
                    final ViewGroup yearFinishedLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.mq_year_finished_popup, new FrameLayout(AggregatedMonthlyQuizTopListActivity.this), false);
                    final ImageView yearFinishedImage = (ImageView) yearFinishedLayout.findViewById(R.id.year_finished_image);
                    final TextView yearFinishedHeadLine = (TextView) yearFinishedLayout.findViewById(R.id.year_finished_headline);
                    final TextView yearFinishedText = (TextView) yearFinishedLayout.findViewById(R.id.year_finished_text);
                    final Button wowButton = (Button) yearFinishedLayout.findViewById(R.id.wow_button);

                    wowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissal plays the entry sequence in reverse with a staggered 250ms
                            // delay between elements, fades the whole layout from 1400ms on, and
                            // removes it from its parent when the fade ends.
                            wowButton.animate().translationX(-1100).setInterpolator(new AnticipateInterpolator()).setStartDelay(0).setDuration(500).start();
                            yearFinishedText.animate().translationX(-1100).setInterpolator(new AnticipateInterpolator()).setStartDelay(250).setDuration(500).start();
                            yearFinishedHeadLine.animate().translationX(-1100).setInterpolator(new AnticipateInterpolator()).setStartDelay(500).setDuration(500).start();
                            yearFinishedImage.animate().scaleX(0).scaleY(0).setInterpolator(new AnticipateInterpolator()).setStartDelay(750).setDuration(650).start();
                            yearFinishedLayout.animate().alpha(0).setStartDelay(1400).setDuration(350).setListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    ViewHelper.removeFromParent(yearFinishedLayout);
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            }).start();
                        }
                    });

                    yearFinishedHeadLine.setText(String.format(getString(R.string.monthly_quiz_year_is_over), currYear - currentPosition + 1));
                    // The placement shown is pos, the user's place among the listed friends.
                    yearFinishedText.setText(String.format(getString(R.string.monthly_quiz_your_placement_among_friends), pos));

                    // Elements start hidden or pushed off to the left, so the entry animation can
                    // bring them in.
                    yearFinishedImage.animate().scaleX(0).scaleY(0).setDuration(0).start();
                    yearFinishedHeadLine.animate().translationX(-1100).setDuration(0).start();
                    yearFinishedText.animate().translationX(-1100).setDuration(0).start();
                    wowButton.animate().translationX(-1100).setDuration(0).start();

                    final FireworkSurfaceView fireWorks = new FireworkSurfaceView(AggregatedMonthlyQuizTopListActivity.this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    yearFinishedLayout.addView(fireWorks, 0, params);

                    // The popup is drawn over the whole screen through the base class's root
                    // insertion, with a firework view placed behind its content.
                    insertViewIntoRoot(yearFinishedLayout);
                    // Entry animations start after the first layout pass, and the listener removes
                    // itself so they run once; the removal method differs before Jelly Bean.
                    yearFinishedLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                yearFinishedLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            else
                                yearFinishedLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            yearFinishedImage.animate().scaleX(1).scaleY(1).setInterpolator(new OvershootInterpolator()).setDuration(650).start();
                            yearFinishedHeadLine.animate().translationX(0).setInterpolator(new OvershootInterpolator()).setStartDelay(250).setDuration(500).start();
                            yearFinishedText.animate().translationX(0).setInterpolator(new OvershootInterpolator()).setStartDelay(500).setDuration(500).start();
                            wowButton.animate().translationX(0).setInterpolator(new OvershootInterpolator()).setStartDelay(750).setDuration(500).start();
                        }
                    });
                }

                // Unlike the popup, the stats meter is drawn for any position whose year has a
                // stats view.
                if (stats != null) {
                    stats.setVisibility(View.VISIBLE);
                    refreshUserStats(stats.findViewById(R.id.statsMeterImageView), stats.findViewById(R.id.stats_arrow),
                            (TextView)stats.findViewById(R.id.typefacedTextView2), (TextView)stats.findViewById(R.id.typefacedTextView3),
                            (TextView)stats.findViewById(R.id.typefacedTextView1),
                            yourStats.optInt("your_ranking"), yourStats.optInt("n_players"));
                }
            }
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            // Hides the spinner for this year whether the request succeeded or failed.
            View progressBar = mProgressBarsByYear.get(currYear - currentPosition + 1);

            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves downloaded quizzes while keeping local progress. Each quiz is matched to a stored one
     * by id; when the stored copy has more answers they replace the downloaded ones, and a cleared
     * stored quiz clears the downloaded one. Each quiz is then saved with a flag telling whether
     * it already existed.
     */
    private class SaveQuizzesAsync extends AsyncTask<List<QkMonthlyQuiz>, Void, Void> {
        ProgressDialog dialog = new ProgressDialog(AggregatedMonthlyQuizTopListActivity.this);

        @Override
        protected void onPreExecute() {
            String loading = getString(R.string.general_loading);
            dialog.setMessage(loading);
            dialog.setCanceledOnTouchOutside(false);
            if (!isFinishing())
                dialog.show();
        }

        @Override
        protected Void doInBackground(List<QkMonthlyQuiz>... quizzes) {
            if (quizzes[0] != null) {
                Map<QkMonthlyQuiz, Boolean> quizzesToSave = new HashMap<>();

                List<QkMonthlyQuiz> dbQuizzes = SQLiteModel.getAll(AggregatedMonthlyQuizTopListActivity.this, QkMonthlyQuiz.class);

                for (int i = 0; i < quizzes[0].size(); ++i) {
                    QkMonthlyQuiz quiz = quizzes[0].get(i);
                    QkMonthlyQuiz dbQuiz = null;


                    // Linear search of all stored quizzes for each downloaded quiz, by id.
                    for (QkMonthlyQuiz q : dbQuizzes) {
                        if (q.getId() == quiz.getId()) {
                            dbQuiz = q;
                            break;
                        }
                    }

                    if (dbQuiz != null) {
                        // Keeps the richer answer set: 12 stored answers against 10 downloaded
                        // means the stored 12 are written back.
                        if (dbQuiz.getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size()) {
                            quiz.getAnswers().setAnswers(dbQuiz.getMonthlyQuizAnswers());
                        }

                        if (dbQuiz.isCleared()) {
                            quiz.clear();
                        }
                    }

                    quizzesToSave.put(quiz, dbQuiz != null);
                }

                for (Map.Entry<QkMonthlyQuiz, Boolean> entry : quizzesToSave.entrySet()) {
                    entry.getKey().save(AggregatedMonthlyQuizTopListActivity.this, entry.getValue());
                }
            }

            dialog.dismiss();

            return null;
        }
    }

    /**
     * After login, sends the Facebook id with the current access token. On success it stores the
     * returned user, reloads mUser so isConnectedToFacebook reflects it, hides the connect button,
     * and reloads the current page through the Facebook paths. A null id sends nothing.
     */
    private void updateUserWithFacebookId(String fid) {
        if (fid != null) {
            QkApiWrapper.getInstance(this).addFacebookId(this, fid, AccessToken.getCurrentAccessToken().getToken()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    DatabaseHandler handler = new DatabaseHandler(AggregatedMonthlyQuizTopListActivity.this);
                    QkGaeJsonHelper.saveUserRequest(AggregatedMonthlyQuizTopListActivity.this, responseBody, handler);
                    mUser = handler.getUser(mUser.getId());

                    mConnectButton.setVisibility(View.GONE);

                    loadContent();
                }
            });
        }
    }

    @Override
    public void facebookLoginSucceeded(String fid, String email, String name, String accessToken) {
        updateUserWithFacebookId(fid);
    }

    /**
     * The remaining listener callbacks are deliberately empty; this screen reacts only to a
     * successful login.
     */
    @Override
    public void friendListReceived(List<String> friendIds, Map<String, String> friendsNamesMap, List<FacebookFriend> friends) {
    }

    @Override
    public void connectionError() {}

    @Override
    public void onCancel() {}

    @Override
    public void fetchUserInfoStart() {

    }

    @Override
    public void fetchUserInfoFinished() {

    }

    /**
     * Widens a view by plusWidth over one run and narrows it back on the next. The listener flips
     * reversed at each end and sets stop, so frames after the end write no width. The starting
     * width is captured on the first frame, measuring the view if it has not been laid out. With
     * 200px initial width and 60px extra, the midpoint is 230 in both directions and the runs end
     * at 260 and 200.
     */
    public static class WidthAnimation extends Animation
    {
        int initialWidth;
        int plusWidth;

        private boolean reversed;
        private boolean stop;

        final View mTarget;

        WidthAnimation(View target)
        {
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Cleared on each start so the new run's frames are applied again.
                    stop = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    reversed = !reversed;
                    stop = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mTarget = target;
        }
        public void plusWidth(int plusWidth) {
            this.plusWidth = plusWidth;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            if (!stop) {

                if (initialWidth == 0) {
                    initialWidth = mTarget.getWidth();

                    if (initialWidth == 0) {
                        mTarget.measure(0, 0);
                        initialWidth = mTarget.getMeasuredWidth();
                    }
                }

                if (reversed) {
                    mTarget.getLayoutParams().width = (int) (initialWidth + plusWidth * (1 - interpolatedTime));
                } else {
                    mTarget.getLayoutParams().width = (int) (initialWidth + plusWidth * (interpolatedTime));
                }
                mTarget.requestLayout();
            }
        }
    }

    /**
     * Collapses or expands a view between its first-frame height and zero, with the direction
     * given by toggled, which setToggleAnimation flips after each start. A 300px container
     * collapsing is 225px at a quarter of the run; expanding it grows from 0 back to 300.
     */
    public static class HeightAnimation extends Animation
    {
        int initialHeight;

        boolean toggled;

        final View mTarget;

        HeightAnimation(View target)
        {
            mTarget = target;
        }


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Captured once; a zero height is read again on later frames until the view has been
            // laid out.
            if (initialHeight == 0)
                initialHeight = mTarget.getHeight();

            if (toggled) {
                mTarget.getLayoutParams().height = (int) (initialHeight * (1 - interpolatedTime));
            } else {
                mTarget.getLayoutParams().height = (int) (initialHeight * (interpolatedTime));
            }

            mTarget.requestLayout();

        }
    }
}
