/*
 * Builds a full-screen frame in code holding a title, a game-mode selector view and a help button,
 * then starts a game for the user and optional opponent given in the intent extras. onCreate reads
 * the extras, loads the user from DatabaseHandler and adds the views in the order addTitle,
 * addModeSelector, addHelpButton. The ModeSelectorView calls back through ModeSelectorListner:
 * selected fades the title, and the classic and lifeline callbacks pass mode 0 or 1 to startGame
 * and set startedGame. After a game has started, the next window focus gain finishes the activity,
 * first showing the dialog set through setBeforeFinishDialog if there is one.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

@SuppressWarnings("WeakerAccess")
public class QkGameModeSelectorActivity extends QkBackgroundActivity implements ModeSelectorListner {

    /**
     * Intent extra keys read in onCreate; callers use them to supply the opponent and whether that
     * opponent was recommended.
     */
    public static String KEY_OPPONENT_NAME = "KEY_OPPONENT_NAME";
    public static String KEY_OPPONENT_ID = "KEY_OPPONENT_ID";
    public static String KEY_OPPONENT_TAGLINE = "KEY_OPPONENT_TAGLINE";
    public static String KEY_WAS_RECOMMENDED = "KEY_WAS_RECOMMENDED";

    private DatabaseHandler dbHandler;
    private ModeSelectorView modeSelectorView;
    private FeoAutoFitTextView2 title;

    private FrameLayout parentView;

    private User user;
    /**
     * Stays null unless both a nonzero opponent id and a name are supplied; null makes startGame
     * request a random game instead of one against a chosen player.
     */
    private User opponent;
    private boolean wasRecommended;

    /**
     * Set once a mode is chosen; it switches onWindowFocusChanged from animating the buttons in to
     * finishing the activity.
     */
    private boolean startedGame = false;
    /**
     * Optional builder shown once before finishing; cleared after use so it is not shown again.
     */
    private CustomDialog.Builder mBeforeFinishDialog;

    private void addTitle() {
        // Title spans 65% of the screen width and sits 7% of the screen height from the top, e.g.
        // on a 1080x1920 screen it is 702 px wide with a 134 px top margin.
        int titleWidth = (int) (screenWidth * 0.65f);
        int titleTopMargin = (int) (screenHeight * 0.07f);
        String titleText = getString(R.string.mode_select_title);


        title = new FeoAutoFitTextView2(this);
        title.setGravity(Gravity.CENTER);
        title.setText(titleText);
        title.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        int titleTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_huge);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        title.setSingleLine();

        FeoGraphicsHelper.addMiguelStyle1(title);

        // Fixed width with wrap-content height, centred horizontally below the top margin.
        FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(titleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLp.setMargins(0, titleTopMargin, 0, 0);
        textLp.gravity = Gravity.CENTER_HORIZONTAL;

        // parentView must already exist, which is why onCreate creates it before calling this
        // method.
        parentView.addView(title, textLp);
    }

    private void addModeSelector() {

        // Selector width is 80% of the screen width, e.g. 864 px on a 1080 px wide screen; the
        // view itself wraps its content and is centred in the frame.
        float modeSelectorWidth = screenWidth * 0.8f;

        modeSelectorView = new ModeSelectorView(this, modeSelectorWidth, this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        // Clipping is turned off here and on parentView so children drawn or animated beyond the
        // selector's bounds stay visible.
        modeSelectorView.setClipChildren(false);
        parentView.addView(modeSelectorView, lp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!startedGame) {
                modeSelectorView.animateButtonsIn();
            } else {
                if (mBeforeFinishDialog != null) {

                    // The finish is deferred to the dialog's dismissal, so the dialog is seen
                    // before the screen closes.
                    mBeforeFinishDialog.setDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            supportFinishAfterTransition();
                        }
                    }).build().show();
                    // Cleared so a later focus gain finishes directly instead of building the same
                    // dialog again.
                    mBeforeFinishDialog = null;

                } else {
                    supportFinishAfterTransition();
                }
            }
        }
    }

    /**
     * Only takes effect if set before focus returns after a game starts; a single builder is held,
     * so a later call replaces an earlier one.
     */
    public void setBeforeFinishDialog(@NonNull CustomDialog.Builder dialog) {
        mBeforeFinishDialog = dialog;
    }

    @Override
    protected void hideActionbar() {
        doHideActionbar();
    }

    @Override
    protected void onDestroy() {
        // Assumes onCreate completed, since modeSelectorView is only created there.
        modeSelectorView.clear();

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackgroundWithPattern(this);


        dbHandler = new DatabaseHandler(this);
        // Extras are required because getExtras() is dereferenced directly; a missing long value
        // reads as 0.
        long userId = this.getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);


        long opponentId = this.getIntent().getExtras().getLong(KEY_OPPONENT_ID);
        String opponentName = this.getIntent().getExtras().getString(KEY_OPPONENT_NAME);
        String opponentTagLine = this.getIntent().getExtras().getString(KEY_OPPONENT_TAGLINE);
        // A zero id or a missing name leaves opponent null, which later selects a random-opponent
        // game.
        if (opponentId != 0 && opponentName != null) {
            opponent = new User(opponentId, opponentName, null, opponentTagLine);
        }

        // A missing flag reads as false.
        wasRecommended = this.getIntent().getExtras().getBoolean(KEY_WAS_RECOMMENDED);


        this.hideActionbar();

        user = dbHandler.getUser(userId);


        parentView = new FrameLayout(this);
        parentView.setClipChildren(false);
        parentView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        // Order sets drawing order: views added later draw on top, so the help button sits above
        // the selector and the selector above the title.
        addTitle();
        addModeSelector();
        addHelpButton();


        int currentapiVersion = Build.VERSION.SDK_INT;
        // Software layer rendering on API 14 to 18
        if (currentapiVersion >= 14 && currentapiVersion < 19) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        setContentView(parentView);
    }

    /**
     * Adds a "?" label in the bottom-right corner that opens QkWebActivity; its text size is 8% of
     * the screen width, e.g. 86 px on a 1080 px wide screen, with a 5 dp right margin.
     */
    private void addHelpButton() {
        TextView info = new TextView(this);

        info.setText("?");
        info.setTextColor(Color.parseColor("#99FFFFFF"));

        int fontSize = (int) (screenWidth * 0.08f);
        int rMargin = DpHelper.dipsToIntPixels(5f, this);
        info.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        ViewHelper.setMarginCompat(this, lp, 0, 0, rMargin, 0);

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(QkGameModeSelectorActivity.this, QkWebActivity.class);
                // The URL is the backend link from ProductHelper with the news info-page query
                // appended, passed to the web activity under the KEY_URL extra.
                String url = String.format("%s/?infopage=news", ProductHelper.getBackendLink(QkGameModeSelectorActivity.this));
                intent.putExtra("KEY_URL", url);

                startActivity(intent);

            }
        });

        parentView.addView(info, lp);



    }

    /**
     * Mode 0 comes from the classic callback and 1 from the lifeline callback.
     */
    private void startGame(int mode) {
        if (opponent == null) {
            QkPermissionsHelper.createRandomGamePermission(dbHandler, user, mode, this);
        } else {
            QkPermissionsHelper.createGamePermission(dbHandler, user, opponent, mode, this, wasRecommended);
        }
    }

    @Override
    public void selected() {
        // Fades the title to fully transparent over one second as soon as a mode is picked.
        ViewPropertyAnimator.animate(title).setDuration(1000).alpha(0);
    }

    @Override
    public void classicModeSelected() {
        // startedGame is set after the request is issued, so the next focus gain finishes this
        // screen.
        startGame(0);
        startedGame = true;
    }

    @Override
    public void lifelineModeSelected() {
        startGame(1);
        startedGame = true;
    }
}
