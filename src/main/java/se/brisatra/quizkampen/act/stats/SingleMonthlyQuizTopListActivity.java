/*
 * Shows the leaderboard for one monthly quiz, plus the user's own rank on a meter and a list of
 * friends who have not yet played. onCreate loads the quiz and user and builds the list's headers
 * and footers, then installs an adapter that draws top-three rows with medals. loadContent fetches
 * the top list, through the Facebook friends list when the user is connected, and passes parsed
 * rows to updateListView. In parallel it asks the server which friends have not played and fills
 * an expandable footer, where each friend row has an invite button with its own animated request
 * flow. The lazy getters fill mQuiz, mView and mUser, which later steps read directly.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class SingleMonthlyQuizTopListActivity extends AbstractTopListActivity {


    /**
     * Pattern such as "14:05, 03 March"; the formatter is static and so shared by every instance,
     * and its time zone is reset from the server_time_zone resource on each onCreate.
     */
    private static final DateFormat SUBMISSION_FORMAT = new SimpleDateFormat("HH:mm, dd MMMM");

    public static final String INTENT_KEY_FROM_AGGREGATED = "intent_key_from_aggregated";

    public static final String INTENT_KEY_VIEW = "intent_key_view";

    /**
     * Values for mView, which getSubHeaderTitle and loadContent branch on.
     */
    public static final int VIEW_FRIENDS = 0;

    public static final int VIEW_ALL = 1;

    /**
     * Filled only as a side effect of getQuiz, from the "quiz_id" extra, which defaults to 0 when
     * absent.
     */
    private long gameId;

    /**
     * Stays -1 until getView runs; loadContent calls getView before switching on it, so the switch
     * never sees -1.
     */
    private int mView = -1;

    private QkMonthlyQuiz mQuiz;

    private User mUser;

    /**
     * Lazily loads the quiz on first call and caches it, so onCreate, the title callbacks and
     * loadContent all read the same object. The id comes from the launching Intent, and later code
     * reads mQuiz directly, so this must run first.
     */
    private QkMonthlyQuiz getQuiz() {
        // Only the first call hits storage; later calls return the cached quiz even if the Intent
        // changes.
        if (mQuiz == null) {
            mQuiz = QkMonthlyQuiz.getSingle(this,
                    gameId = getIntent().getLongExtra("quiz_id", 0));

        }
        return mQuiz;

    }

    /**
     * Lazily reads the viewing user from the local database, using the user id extra (0 if
     * missing), and caches it in mUser for the click and invite handlers.
     */
    private User getQuizUser() {
        if (mUser == null) {

            mUser = new DatabaseHandler(this).getUser(
                    getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        }
        return mUser;

    }

    // Always shows the friends leaderboard.
    private int getView() {
        // Assigned here because loadContent switches on the field, not on the return value.
        mView = VIEW_FRIENDS;
        return VIEW_FRIENDS;

    }


    /**
     * Created once in onCreate and used to log successful friend invites.
     */
    private AbstractFacebookLoggerDelegate mFacebookLogger;

    /**
     * The inner view that receives one generated row per friend; cleared before each refill.
     */
    private ViewGroup mFriendUnPlayedContainer;

    /**
     * The whole inflated footer section, including its toggle; it is removed from the list when no
     * such friend comes back.
     */
    private ViewGroup mFriendsUnPlayedLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent's setup must run first, because listView, topListAdapter and screenWidth,
        // used below, belong to it.
        super.onCreate(savedInstanceState);

        // Applies the server time zone before any date is formatted with the shared formatter.
        SUBMISSION_FORMAT.setTimeZone(TimeZone.getTimeZone(getString(R.string.server_time_zone)));
        // All three getters are called up front so mQuiz, mView and mUser are non-null by the time
        // the header code below reads them.
        getQuiz();
        getView();
        getQuizUser();

        mFacebookLogger = FacebookLoggerDelegateProvider.newLogger(
                this
        );

        // Footer that only adds an empty child, giving the list a trailing spacer below the rows.
        LinearLayout fillerView = new LinearLayout(this);
        fillerView.setOrientation(LinearLayout.VERTICAL);
        fillerView.addView(new View(this));

        // Header holding the rank meter, wrapped between two empty views so the margins set below
        // have siblings to sit between.
        LinearLayout statsContainer = new LinearLayout(this);
        statsContainer.setOrientation(LinearLayout.VERTICAL);
        statsContainer.addView(new View(this));

        // Inflated with statsContainer as parent only to get correct layout params; attachToRoot
        // is false so it is added by hand with the margins set next.
        final ViewGroup stats = (ViewGroup) getLayoutInflater().inflate(
                R.layout.statistics_footer, statsContainer, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = DpHelper.asIntPixels(30, this);
        params.bottomMargin = DpHelper.asIntPixels(10, this);
        statsContainer.addView(stats, params);

        statsContainer.addView(new View(this));

        // Positions the meter and arrow from the quiz's stored ranking and player count; both
        // values are narrowed to int here.
        refreshUserStats(
                stats.findViewById(R.id.statsMeterImageView),
                stats.findViewById(R.id.stats_arrow),
                (TextView) stats.findViewById(R.id.typefacedTextView2),
                (TextView) stats.findViewById(R.id.typefacedTextView3),
                (TextView) stats.findViewById(R.id.typefacedTextView1),
                (int) mQuiz.getYourRanking(),
                (int) mQuiz.getNumberOfPlayers()
        );

        // Restyles the footer layout as a standalone rounded card and drops its divider, since
        // here it is a header, not a footer.
        stats.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_rounded_corners);
        ViewHelper.removeFromParent(stats.findViewById(R.id.stats_divider));

        // The title inside the card gets 20dp padding on every side, bold 16sp text and
        // near-opaque white (alpha 0xEE).
        int catManPadding = DpHelper.asIntPixels(20, this);
        TextView catMan = ((TextView) stats.findViewById(R.id.categoryStatTitle));
        catMan.setTextSize(16);
        catMan.setTypeface(null, Typeface.BOLD);
        catMan.setTextColor(0xEEFFFFFF);
        catMan.setPadding(catManPadding, catManPadding, catManPadding, catManPadding);

        // First header: the rank meter card.
        listView.addHeaderView(statsContainer);


        // Button built in code that opens per-question statistics for this quiz; it is only added
        // as a header when the quiz has a finish date.
        RelativeLayout questionStatisticsButton = new RelativeLayout(this);
        QkCellHelper.setBg(questionStatisticsButton, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
        questionStatisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the entry event with the user id, using a new logger rather than
                // mFacebookLogger, then opens the statistics screen with the user id and quiz id
                // as extras.
                Bundle bundle = new Bundle();
                bundle.putLong("user_id", mUser.getId());

                FacebookLoggerDelegateProvider.newLogger(SingleMonthlyQuizTopListActivity.this)
                        .logEvent("EVENT_MQ_QUESTION_STATISTICS_ENTERED", bundle);

                Intent qStatsIntent =
                        new Intent(SingleMonthlyQuizTopListActivity.this,
                                MonthlyQuizQuestionStatisticsActivity.class);

                qStatsIntent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
                qStatsIntent.putExtra(DatabaseHandler.KEY_GAME_ID, mQuiz.getId());

                startActivity(qStatsIntent);
            }
        });

        // Horizontal row of icon plus label, centred inside the RelativeLayout button.
        LinearLayout questionStatisticsContainer = new LinearLayout(this);
        RelativeLayout.LayoutParams questionStatisticsContainerParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
        questionStatisticsContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        questionStatisticsContainer.setLayoutParams(questionStatisticsContainerParams);
        questionStatisticsContainer.setOrientation(LinearLayout.HORIZONTAL);
        questionStatisticsButton.addView(questionStatisticsContainer);

        ImageView statsLogo = new ImageView(this);
        LinearLayout.LayoutParams statsLogoParams
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 10dp gap separates the icon from the label text.
        statsLogoParams.rightMargin = DpHelper.asIntPixels(10, this);
        statsLogoParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        statsLogo.setLayoutParams(statsLogoParams);
        statsLogo.setImageResource(R.drawable.game_completed_stats_button_stats_icon);


        CustomFontTextView questionStatsText = new CustomFontTextView(
                this, getString(R.string.font_name_bold));
        LinearLayout.LayoutParams questionStatsTextParams
                = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        questionStatsTextParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        questionStatsText.setLayoutParams(questionStatsTextParams);
        questionStatsText.setTextSize(16);
        questionStatsText.setTextColor(0xFFFFFFFF);
        questionStatsText.setText(R.string.monthly_quiz_question_statistics);

        questionStatisticsContainer.addView(statsLogo);
        questionStatisticsContainer.addView(questionStatsText);

        // A 20dp-tall spacer; AbsListView params are used because it goes straight into the list
        // as a header.
        AbsListView.LayoutParams fillerParmas =
                new AbsListView.LayoutParams
                        (
                                AbsListView.LayoutParams.WRAP_CONTENT,
                                DpHelper.asIntPixels(20, this)
                        );

        View v = new View(this);
        v.setLayoutParams(fillerParmas);

        // No finish date means the answers are not complete, so the statistics button is skipped
        // and only the spacer follows the meter.
        if (mQuiz.getAnswers().getFinishDate() != null) {
            listView.addHeaderView(questionStatisticsButton);
        }

        // Headers end with the spacer, so rows start 20dp below the meter or the button. Footers
        // then come in order: trailing spacer, then the not-played section.
        listView.addHeaderView(v);
        listView.addFooterView(fillerView);

        // Inflated against listView for its params but not attached; it is added as a footer below
        // once the toggle is wired.
        mFriendsUnPlayedLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.monthly_quiz_friend_not_played_section, listView, false);
        mFriendUnPlayedContainer =
                (ViewGroup) mFriendsUnPlayedLayout.findViewById(R.id.friends_not_played_container);
        // Wires the expand/collapse arrow before the section enters the list, so the click handler
        // and its tag state exist before any tap.
        setToggleAnimation(mFriendsUnPlayedLayout,
                mFriendUnPlayedContainer,
                R.id.toggle_friends_not_played);
        listView.addFooterView(mFriendsUnPlayedLayout);

        // The adapter is set after all headers and footers have been added.
        topListAdapter = new MonthlyQuizTopListAdapter(this);
        listView.setAdapter(topListAdapter);
    }

    /**
     * Row adapter that reuses the parent's row layout, wraps the position label in a medal badge,
     * and rounds the card corners by row position so the rows together look like one card.
     */
    private class MonthlyQuizTopListAdapter extends TopListAdapter {

        public MonthlyQuizTopListAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Pixel paddings computed per call: 20dp at the card's outer edges, 3dp between rows.
            int padding20 = DpHelper.asIntPixels(20, SingleMonthlyQuizTopListActivity.this);
            int padding3 = DpHelper.asIntPixels(3, SingleMonthlyQuizTopListActivity.this);
            ViewHolder holder;
            // A new row view is reshaped only once; recycled rows already hold the wrapped layout
            // and a ViewHolder in their tag.
            if (convertView == null) {
                // Passing null forces the parent to build a fresh row instead of handing back a
                // recycled one.
                convertView = super.getView(position, null, parent);
                convertView.setPadding(padding20, padding3, padding20, padding3);

                // Removes the parent layout's two spacer views, which this tighter card style does
                // not use.
                ViewHelper.removeFromParent(convertView.findViewById(R.id.stupid_ass_filler));
                ViewHelper.removeFromParent(convertView.findViewById(R.id.stupid_ass_filler_2));

                ViewGroup container = new RelativeLayout(SingleMonthlyQuizTopListActivity.this);
                LinearLayout.LayoutParams clp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                clp.gravity = Gravity.CENTER_VERTICAL;
                container.setLayoutParams(clp);

                TextView posText, nameText, ratingText, nameSubText;
                posText = (TextView) convertView.findViewById(R.id.posText);
                nameText = (TextView) convertView.findViewById(R.id.usernameText);
                ratingText = (TextView) convertView.findViewById(R.id.scoreText);
                nameSubText = (TextView) convertView.findViewById(R.id.usernameSubText);

                // posText is moved into a RelativeLayout with the medal image so the number can
                // sit centred over the medal.
                ViewGroup textParent = (ViewGroup) posText.getParent();

                ImageView image = new ImageView(SingleMonthlyQuizTopListActivity.this);
                ImageView avatar = (ImageView) convertView.findViewById(R.id.avatarImage);

                //add image view for the medal
                ViewGroup.LayoutParams ip = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((RelativeLayout.LayoutParams) ip).addRule(RelativeLayout.CENTER_IN_PARENT);

                //add relative layout to keep position text centered over the medal
                ViewGroup.LayoutParams rp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((RelativeLayout.LayoutParams) rp).addRule(RelativeLayout.CENTER_IN_PARENT);

                // Index saved before removal so the wrapper takes posText's old slot and sibling
                // order is kept.
                int posIndex = textParent.indexOfChild(posText);

                // Made visible here, but every bind hides it again below.
                nameSubText.setVisibility(View.VISIBLE);
                textParent.removeView(posText);
                image.setLayoutParams(ip);
                // Placeholder image; the bind step below sets the real medal or hides the image
                // for each position.
                image.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);

                // posText is added before the image, so the medal draws above the number in
                // RelativeLayout z-order.
                container.addView(posText, rp);
                container.addView(image);

                textParent.addView(container, posIndex);

                holder = new ViewHolder(
                        posText,
                        ratingText,
                        nameText,
                        nameSubText,
                        image,
                        avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Picks background and vertical padding by position. The single-row case comes first
            // because position 0 is then also the last. Example with three rows: 0 gets
            // top-rounded with 20dp top padding, 1 square with 3dp both sides, 2 bottom-rounded
            // with 20dp bottom padding.
            if (listItems.size() == 1) {
                convertView.setBackgroundResource(R.drawable.rectangle_rounded_corners);
                convertView.setPadding(
                        convertView.getPaddingLeft(),
                        padding20,
                        convertView.getPaddingRight(), padding20);
            } else if (position == listItems.size() - 1) {
                convertView.setPadding(
                        convertView.getPaddingLeft(),
                        padding3,
                        convertView.getPaddingRight(), padding20);
                convertView.setBackgroundResource(R.drawable.rectangle_bottom_rounded_corners);
            } else if (position == 0) {
                convertView.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
                convertView.setPadding(
                        convertView.getPaddingLeft(),
                        padding20,
                        convertView.getPaddingRight(), padding3);
            } else {
                convertView.setBackgroundResource(R.drawable.rectangle_no_rounded_corners);
                convertView.setPadding(
                        convertView.getPaddingLeft(),
                        padding3,
                        convertView.getPaddingRight(), padding3);
            }

            // Binds avatar, name and score from the row item; the avatar call passes false and
            // null as its extra options.
            TopListItem listItem = listItems.get(position);
            AvatarFactory.setAvatarForUser(SingleMonthlyQuizTopListActivity.this,
                    holder.avatar,
                    listItem.getOpponent(),
                    false,
                    null);
            holder.nameTextView.setText(listItem.getOpponent().getName());
            holder.ratingTextView.setText(String.valueOf(listItem.getScore()));

            // Hidden on every bind, including rows reused from other positions.
            holder.nameSubTextView.setVisibility(View.GONE);

            // Positions 0–2 show gold, silver and bronze medals nudged down 1.5dp with the number
            // hidden. Other rows show the 1-based rank, for example position 3 shows "4", and hide
            // the medal. Both visibilities are set on every path because views are recycled.
            switch (position) {
                case 0:
                    holder.imageView.setImageResource(
                            R.drawable.stats_rating_monthly_quiz_gold_medal);
                    holder.imageView.setTranslationY(
                            DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.imageView.setImageResource(
                            R.drawable.stats_rating_monthly_quiz_silver_medal);
                    holder.imageView.setTranslationY(
                            DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.imageView.setImageResource(
                            R.drawable.stats_rating_monthly_quiz_bronze_medal);
                    holder.imageView.setTranslationY(
                            DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.posTextView.setText(String.valueOf(position + 1));
                    holder.posTextView.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.INVISIBLE);
                    break;
            }

            return convertView;
        }


    }

    /**
     * Caches the row's views, found once at creation, so binds avoid repeated findViewById; the
     * adapter stores it in the row's tag.
     */
    private class ViewHolder {

        final TextView posTextView;

        final TextView ratingTextView;

        final TextView nameTextView;

        final TextView nameSubTextView;

        /**
         * The medal image added next to posText, not a view from the inflated layout.
         */
        final ImageView imageView;

        final ImageView avatar;

        ViewHolder(TextView posTextView, TextView ratingTextView,
                   TextView nameTextView, TextView nameSubTextView,
                   ImageView imageView, ImageView avatar) {
            this.posTextView = posTextView;
            this.ratingTextView = ratingTextView;
            this.nameTextView = nameTextView;
            this.nameSubTextView = nameSubTextView;
            this.imageView = imageView;
            this.avatar = avatar;
        }

    }

    /**
     * Sends the quiz id and the given Facebook friend ids to the server and fills the not-played
     * footer from the "friends" array. A missing array is treated as an empty list, which removes
     * the footer.
     */
    private void fetchFriendsThatHasNotPlayedLatest(List<Long> fbFriends) {
        QkApiWrapper.getInstance(this)
            .getFriendsThatHasNotPlayedQuiz(mQuiz.getId(), fbFriends)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                JSONArray jsonArr = responseBody.optJSONArray("friends");
                if(jsonArr != null) {
                    List<User> userList = new ArrayList<>();
                    for (int i = 0; i < jsonArr.length(); i++) {
                        // Each array element is converted to a User in server order; the footer
                        // lists them in that order.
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
     * Makes the view with toggleViewId expand and collapse viewContainer. A Boolean in that view's
     * tag tracks the arrow's direction, and HeightAnimation's toggled flag tracks the container
     * state; each click flips both.
     */
    private void setToggleAnimation(ViewGroup viewLayout, final ViewGroup viewContainer, int toggleViewId) {

        final View toggleContainer =
                viewLayout.findViewById(R.id.monthly_quiz_toggle_container);

        // Both rotations pivot on the view's centre (0.5 of its own width and height), turning the
        // arrow half a turn and back.
        final Animation rotateAnimation =
                new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        final Animation rotateBackAnimation =
                new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        // One shared instance is restarted on each click; which way it resizes depends on its
        // toggled flag.
        final AggregatedMonthlyQuizTopListActivity.HeightAnimation heightAnimation =
                new AggregatedMonthlyQuizTopListActivity.HeightAnimation(viewContainer);

        heightAnimation.setDuration(350);
        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // During any resize the toggle gets top-only rounding, so its bottom edge lines up
                // with the moving container.
                toggleContainer.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // toggled is flipped right after the animation starts, so here it already holds
                // the state after the click. True gives the toggle all four rounded corners, false
                // keeps only the top ones.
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

        // fillAfter with fillEnabled keeps the arrow at its final angle after the 350ms, instead
        // of snapping back.
        rotateAnimation.setDuration(350);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        rotateBackAnimation.setDuration(350);
        rotateBackAnimation.setFillAfter(true);
        rotateBackAnimation.setFillEnabled(true);

        // The tag must start as Boolean false, because the click handler unboxes it and would fail
        // on null.
        viewLayout.findViewById(toggleViewId).setTag(false);
        viewLayout.findViewById(toggleViewId).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Chooses the reverse rotation when the tag says the arrow is already turned.
                if((Boolean) v.getTag()) {
                    v.startAnimation(rotateBackAnimation);
                } else {
                    v.startAnimation(rotateAnimation);
                }

                v.setTag(!(Boolean) v.getTag());

                // The animation is started before its flag is flipped; the end listener relies on
                // this order.
                viewContainer.startAnimation(heightAnimation);
                heightAnimation.toggled = !heightAnimation.toggled;
            }
        });
    }

    @Override
    protected String getHeaderTitle() {
        // Fills the top-50 title format with the quiz name; returns null when the quiz cannot be
        // loaded.
        return (getQuiz() == null ? null : String.format(
                getString(R.string.monthly_quiz_top_50),
                getQuiz().getName()
        ));
    }

    @Override
    protected String getSubHeaderTitle() {

        // VIEW_ALL shows the country leaderboard title with the quiz name; any other value shows
        // the plain friends title.
        return getView() == VIEW_ALL ? String.format(getString(R.string.monthly_quiz_country_leaderboard),
                getQuiz().getName()) : getString(R.string.monthly_quiz_friends_leaderboard);
    }

    @Override
    protected void loadContent() {


        // The getters run again so the fields are set however this call is ordered relative to
        // onCreate.
        getQuiz();
        getView();
        getQuizUser();

        switch (mView) {
            case VIEW_ALL:
                // Country-wide top list fetched by the quiz's string id.
                QkApiWrapper.getInstance(this).getGlobalQuizTopList(mQuiz.getStringId())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // initGUI runs before rows are parsed, then the sub-header and
                                // list are refreshed from the parsed rows.
                                initGUI();
                                // Finish dates arrive as UTC in the form "2019-03-05T14:05:00", so
                                // a fresh UTC formatter is built per response.
                                SimpleDateFormat sdf =
                                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                JSONArray jsonArr = responseBody.optJSONArray("toplist");
                                List<TopListItem> users = new ArrayList<>();
                                JSONObject obj;
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    obj = jsonArr.optJSONObject(i);
                                    try {
                                        users.add(
                                                new TopListItem("",
                                                        QkGaeJsonHelper.userFromJson(
                                                                obj.optJSONObject("user")
                                                        ),
                                                        sdf.parse(obj.optString("finish_date")),
                                                        obj.optInt("score")
                                                )
                                        );
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }


                                mTopListsubHeader.setText(getSubHeaderTitle());
                                updateListView(users);
                            }

                            @Override
                            protected void onFinish() {
                                super.onFinish();
                            }
                        });
                break;
            case VIEW_FRIENDS:

                // Connected users fetch their Facebook friends first so the server can limit both
                // the top list and the not-played list to those ids.
                if (mUser.isConnectedToFacebook()) {

                    AccessToken accessToken = AccessToken.getCurrentAccessToken();

                    GraphRequest request = GraphRequest.newMyFriendsRequest(
                            accessToken,
                            new GraphRequest.GraphJSONArrayCallback() {
                                @Override
                                public void onCompleted(JSONArray friendsData,
                                                        GraphResponse response) {
                                    // A null array, for example when the Graph call fails, is
                                    // replaced with an empty one so the two server requests below
                                    // still run.
                                    if (friendsData == null) {
                                        friendsData = new JSONArray();
                                    }

                                    List<Long> fids = new ArrayList<>();
                                    String fid;

                                    for (int i = 0; i < friendsData.length(); i++) {
                                        // Friend ids arrive as strings and are parsed to long for
                                        // the server calls.
                                        fid = friendsData.optJSONObject(i).optString("id");
                                        fids.add(Long.parseLong(fid));
                                    }

                                    // The not-played request and the top-list request below go out
                                    // together, each with the same id list, and finish
                                    // independently.
                                    fetchFriendsThatHasNotPlayedLatest(fids);

                                    QkApiWrapper.getInstance(SingleMonthlyQuizTopListActivity.this)
                                            .getFriendsQuizTopList(
                                                    mQuiz.getStringId(),
                                                    fids
                                            )
                                            .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(
                                            SingleMonthlyQuizTopListActivity.this
                                    ) {
                                        @Override
                                        protected void onApiSuccess(JSONObject responseBody) {
                                            // Same parsing as the country branch: UTC finish
                                            // dates, unparseable entries skipped, sub-header
                                            // refreshed, then rows passed to updateListView.
                                            initGUI();
                                            SimpleDateFormat sdf =
                                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            JSONArray jsonArr = responseBody.optJSONArray("toplist");
                                            List<TopListItem> users = new ArrayList<>();
                                            JSONObject obj;
                                            for (int i = 0; i < jsonArr.length(); i++) {
                                                obj = jsonArr.optJSONObject(i);
                                                try {
                                                    users.add(
                                                            new TopListItem("",
                                                                    QkGaeJsonHelper.userFromJson(
                                                                            obj.optJSONObject("user")
                                                                    ),
                                                                    sdf.parse(obj.optString("finish_date")),
                                                                    obj.optInt("score")
                                                            )
                                                    );
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            mTopListsubHeader.setText(getSubHeaderTitle());
                                            updateListView(users);
                                        }
                                    });
                                }
                            });
                    // The Graph friends request is capped at 5000 results through its "limit"
                    // parameter and runs asynchronously.
                    Bundle parameters = new Bundle();
                    parameters.putString("limit", String.valueOf(5000));
                    request.setParameters(parameters);
                    request.executeAsync();
                } else {
                    // Without Facebook both requests get an empty friend list, so the server's
                    // reply decides what appears.
                    fetchFriendsThatHasNotPlayedLatest(new ArrayList<Long>());
                    QkApiWrapper.getInstance(SingleMonthlyQuizTopListActivity.this)
                            .getFriendsQuizTopList(
                                    mQuiz.getStringId(),
                                    new ArrayList<Long>()
                            )
                            .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(
                            SingleMonthlyQuizTopListActivity.this
                    ) {
                        @Override
                        protected void onApiSuccess(JSONObject responseBody) {
                            // Same parsing as the other branches: fresh UTC formatter, entries
                            // with bad dates skipped, missing scores read as 0.
                            SingleMonthlyQuizTopListActivity.this.initGUI();
                            SimpleDateFormat sdf =
                                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            JSONArray jsonArr = responseBody.optJSONArray("toplist");
                            List<TopListItem> users = new ArrayList<>();
                            JSONObject obj;
                            for (int i = 0; i < jsonArr.length(); i++) {
                                obj = jsonArr.optJSONObject(i);
                                try {
                                    users.add(
                                            new TopListItem("",
                                                    QkGaeJsonHelper.userFromJson(
                                                            obj.optJSONObject("user")
                                                    ),
                                                    sdf.parse(obj.optString("finish_date")),
                                                    obj.optInt("score")
                                            )
                                    );
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }


                            mTopListsubHeader.setText(getSubHeaderTitle());
                            updateListView(users);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Builds one row per friend with avatar, name and an invite button; an empty list removes the
     * whole footer section from the list instead.
     */
    private void populateFriendsThatHasNotPlayed(List<User> friends) {
        if(friends.size() == 0) {
            listView.removeFooterView(mFriendsUnPlayedLayout);
        } else {

            // Clears earlier rows so a repeated call does not duplicate friends, then shows the
            // section.
            mFriendUnPlayedContainer.removeAllViews();
            mFriendsUnPlayedLayout.setVisibility(View.VISIBLE);

            // Each row is a RelativeLayout with 5dp padding. Avatar on the left, name to its
            // right, and at the right edge an invite button and an "invited" label stacked on the
            // same spot.
            for(final User friend : friends) {
                RelativeLayout container = new RelativeLayout(this);
                int padding = DpHelper.asIntPixels(5, this);
                container.setPadding(padding, padding, padding, padding);

                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                container.setLayoutParams(containerParams);
                ImageView avatar = new ImageView(this);
                RelativeLayout.LayoutParams avatarParams
                        = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );

                avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
                avatarParams.rightMargin = padding;
                avatar.setLayoutParams(avatarParams);

                AvatarFactory.setAvatarForUser(this, avatar, friend, false, null);


                // The avatar needs a generated id so the name can be placed RIGHT_OF it.
                int avatarId = ViewHelper.generateViewId();
                avatar.setId(avatarId);

                CustomFontTextView username = new CustomFontTextView(
                        this,
                        getString(R.string.font_name)
                );

                username.setTextColor(0xFFFFFFFF);
                username.setText(friend.getName());
                username.setTextSize(16);

                RelativeLayout.LayoutParams usernameParams =
                        new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                usernameParams.addRule(RelativeLayout.CENTER_VERTICAL);
                usernameParams.addRule(RelativeLayout.RIGHT_OF, avatarId);

                username.setLayoutParams(usernameParams);

                CustomFontTextView inviteButtonText = new CustomFontTextView(
                        this,
                        getString(R.string.font_name)
                );
                inviteButtonText.setGravity(Gravity.CENTER);
                inviteButtonText.setTextColor(0xFFFFFFFF);
                inviteButtonText.setTextSize(16);
                inviteButtonText.setText(R.string.monthly_quiz_invite_friend_to_quiz);


                int textId = ViewHelper.generateViewId();
                inviteButtonText.setId(textId);
                RelativeLayout.LayoutParams inviteButtonTextParams
                        = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                );

                inviteButtonTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                inviteButtonTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                inviteButtonText.setLayoutParams(inviteButtonTextParams);

                // Measuring with unspecified specs (0, 0) gives the label's natural width before
                // layout, which sets the button width below.
                inviteButtonText.measure(0, 0);



                // Hidden by scaling to 0 with no delay rather than by visibility, so a successful
                // invite can pop it in with a scale animation.
                final CustomFontTextView invitedText = new CustomFontTextView(
                        this,
                        getString(R.string.font_name)
                );
                invitedText.setVisibility(View.VISIBLE);
                invitedText.setTextColor(0xAAFFFFFF);
                invitedText.setText(R.string.monthly_quiz_invited);

                RelativeLayout.LayoutParams invitedTextParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                invitedTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
                invitedTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                invitedTextParams.rightMargin = DpHelper.asIntPixels(10, this);

                invitedText.setLayoutParams(invitedTextParams);
                invitedText.animate().setDuration(0).scaleX(0).scaleY(0).start();

                final RelativeLayout invButton = new RelativeLayout(this);
                invButton.setBackgroundResource(R.drawable.mq_invite_button_selector);

                // Button width is the label's measured width plus 5dp on each side, matching the
                // horizontal padding set on the button.
                RelativeLayout.LayoutParams invButtonParams =
                        new RelativeLayout.LayoutParams(
                                inviteButtonText.getMeasuredWidth() + padding * 2,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                invButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                invButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                invButtonParams.rightMargin = DpHelper.asIntPixels(10, this);
                invButton.setPadding(padding, 0, padding, 0);
                invButton.setLayoutParams(invButtonParams);

                // Small spinner tinted white, present from the start but at alpha 0; it is faded
                // in while an invite request runs.
                final ProgressBar progressBar = new ProgressBar(
                        this, null, android.R.attr.progressBarStyleSmall);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate().alpha(0).setDuration(0).start();

                RelativeLayout.LayoutParams progressBarParams =
                        new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                progressBarParams.addRule(RelativeLayout.CENTER_VERTICAL);
                progressBar.setLayoutParams(progressBarParams);

                progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF,
                        PorterDuff.Mode.SRC_IN);

                // Animates the button's width; the extra width equals the spinner width plus
                // padding, so the spinner fits beside the label.
                final AggregatedMonthlyQuizTopListActivity.WidthAnimation widthAnimation =
                        new AggregatedMonthlyQuizTopListActivity.WidthAnimation(invButton);

                // Measured with unspecified specs for the same reason as the label: its natural
                // width is needed before layout.
                progressBar.measure(0, 0);
                widthAnimation.plusWidth(progressBar.getMeasuredWidth() + padding);
                widthAnimation.setDuration(250);

                invButton.addView(progressBar);
                invButton.setTag(false);

                invButton.addView(inviteButtonText);
                invButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The enabled guard plus disabling right away stops repeat taps from
                        // sending duplicate invites while one is in flight.
                        if(!v.isEnabled()) return;

                        v.setEnabled(false);
                        // Widens the button and fades the spinner in over 250ms, then sends an
                        // invite for this one friend.
                        invButton.startAnimation(widthAnimation);
                        ViewPropertyAnimator animator = progressBar.animate().alpha(1).setDuration(250);
                        animator.start();

                        QkApiWrapper.getInstance(SingleMonthlyQuizTopListActivity.this)
                                .inviteFriendsToQuiz(
                                mQuiz.getId(),
                                Collections.singletonList(friend.getId())
                        ).enqueue(
                                new QkErrorDialogAgnosticErrorTriggersDialogCallback(
                                SingleMonthlyQuizTopListActivity.this){

                                    // Set only by onApiSuccess, so onFinish can tell whether to
                                    // show the invited state.
                                    boolean success;

                                    @Override
                                    protected void onApiSuccess(JSONObject responseBody) {
                                        // Logs the invite event with inviter and invitee ids
                                        // before marking success.
                                        Bundle eventParams = new Bundle();
                                        eventParams.putLong("inviter_user_id", mUser.getId());
                                        eventParams.putLong("invitee_user_id", friend.getId());
                                        mFacebookLogger.logEvent(
                                                "EVENT_INVITE_FRIEND_TO_MQ", eventParams
                                        );

                                        success = true;
                                    }

                                    @Override
                                    protected void onFinish() {
                                        super.onFinish();

                                        // TimerTask runs off the UI thread, so each step posts its
                                        // view changes through runOnUiThread. The first step waits
                                        // 250ms, giving the widening time to finish.
                                        final Timer timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                SingleMonthlyQuizTopListActivity.this.runOnUiThread(
                                                        new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Runs the width animation again and fades the
                                                        // spinner out over 250ms.
                                                        invButton.startAnimation(widthAnimation);
                                                        progressBar.animate().alpha(0)
                                                                .setDuration(250).start();

                                                        // On success the button shrinks to nothing and the
                                                        // "invited" label grows in with overshoot. On
                                                        // failure the button stays, ready for another try.
                                                        if(success) {
                                                            v.animate().scaleX(0)
                                                                    .scaleY(0).setDuration(250).start();
                                                            invitedText.animate().setInterpolator(
                                                                    new OvershootInterpolator())
                                                                    .scaleX(1)
                                                                    .scaleY(1).setDuration(250).start();
                                                        }

                                                        // The same timer schedules the re-enable 300ms
                                                        // later, after the 250ms animations; cancelling it
                                                        // there ends the timer's thread.
                                                        timer.schedule(new TimerTask() {
                                                            @Override
                                                            public void run() {
                                                                SingleMonthlyQuizTopListActivity
                                                                        .this.runOnUiThread(
                                                                                new Runnable() {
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
                                }
                        );
                    }

                });

                // The label is added after the button so it draws on top where the two overlap at
                // the right edge.
                container.addView(avatar);
                container.addView(username);
                container.addView(invButton);
                container.addView(invitedText);
                mFriendUnPlayedContainer.addView(container);
            }
        }
    }


    /**
     * Sizes the rank meter to 80% of the card's inner width, centres it, and slides the arrow
     * along it by rank. Rank 1 is labelled at the right end and nUsers at the left.
     */
    private void refreshUserStats(
            View meter,
            View arrow,
            TextView bottomPlayerNumber,
            TextView topPlayerNumber,
            TextView currentPlayerNumber,
            int ranking,
            int nUsers
    ) {

        RelativeLayout.LayoutParams statsField = (RelativeLayout.LayoutParams) meter.getLayoutParams();

        RelativeLayout.LayoutParams bottomPlayerNumberParams =
                (RelativeLayout.LayoutParams) bottomPlayerNumber.getLayoutParams();
        RelativeLayout.LayoutParams topPlayerNumberParams =
                (RelativeLayout.LayoutParams) topPlayerNumber.getLayoutParams();
        RelativeLayout.LayoutParams statsArrowParams =
                (RelativeLayout.LayoutParams) arrow.getLayoutParams();

        // Inner card width is screen width minus the side margins and the card padding on both
        // sides.
        int rectangleWidth = screenWidth - (int) (getResources().getDimension(R.dimen.qk_side_margin) * 2);
        rectangleWidth -= (int) (getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);

        // Example: an inner width of 1000px gives a 800px meter, a 100px left margin, and 50px
        // (m1) for the end labels.
        int statsFieldWidth = (int)(rectangleWidth * 0.8f);

        int statsLeftMargin = (int) ((rectangleWidth - statsFieldWidth) / 2f);

        statsField.width = statsFieldWidth;
        // Height comes from the meter drawable's aspect ratio, so the image keeps its proportions
        // at the computed width.
        statsField.height = (int) (statsFieldWidth *
                (1f / FeoGraphicsHelper.getAspectRatio(SingleMonthlyQuizTopListActivity.this, R.drawable.stats_meter)));
        statsField.setMargins(statsLeftMargin, 0, 0, 0);
        int m1 = statsLeftMargin / 2;

        // Fraction of the field ranked above or at the user; adding 1 to nUsers keeps middle ranks
        // off the ends. Example: rank 3 of 9 gives 3/10 = 0.3.
        double winRatio = ranking / (nUsers + 1.0);

        // Rank 1 is pinned to the right end and the last rank to the left end. The rank-1 check
        // comes first, so a single player with rank 1 goes right.
        if (ranking == 1) winRatio = 0;
        else if (ranking == nUsers) winRatio = 1;


        // Arrow centre sits at the meter's left edge plus (1 − winRatio) of its width. Example:
        // 100 − 40/2 + floor(0.7 × 800) = 640px for a 40px arrow. Rank 1 gives 100 − 20 + 800 =
        // 880px.
        int statsArrowLeftMargin = (int) ((statsLeftMargin -
                (statsArrowParams.width / 2f)) + Math.floor((1 - winRatio) * statsFieldWidth));

        // The bottom label is inset m1 from the left and the top label m1 from the right, halfway
        // into the margin beside the meter.
        bottomPlayerNumberParams.setMargins(m1, 0, 0, 0);
        topPlayerNumberParams.setMargins(0, 0, m1, 0);
        statsArrowParams.setMargins(statsArrowLeftMargin, 0, 0, 0);

        meter.setLayoutParams(statsField);
        bottomPlayerNumber.setLayoutParams(bottomPlayerNumberParams);
        topPlayerNumber.setLayoutParams(topPlayerNumberParams);

        topPlayerNumber.setText(String.valueOf(1));
        bottomPlayerNumber.setText(String.valueOf(nUsers));
        currentPlayerNumber.setText(String.valueOf(ranking));

        // Shown only now, after its margin is set, so it appears already in place.
        arrow.setLayoutParams(statsArrowParams);
        arrow.setVisibility(View.VISIBLE);
    }


}
