/*
 * Shows the category-choice screen: a header with a fixed "vs" string above the opponent's name,
 * and below it a CakeContainer that gets this view as its ChooseCategoryListener. Building the
 * layout at once starts a header fade-in, and a sound is scheduled shortly after the fade begins.
 * When a category is picked, the question set is stored on the round and the cakes and header
 * animate out. At the end of the header fade the GameActivity is told through
 * viewAnimatedOffScreen, and then the reference to it is dropped. cleanView releases the round,
 * the opponent, the activity and the cake container.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CircularChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView {
    /**
     * Static single-thread scheduler shared by every instance, so delayed sound tasks from all
     * instances run one after another on its own thread, not the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    CakeContainer cakeContainer;
    private RelativeLayout header;
    /**
     * Held only until the off-screen notification is sent or cleanView runs; after that
     * getGameActivity returns null.
     */
    private GameActivity offScreenAnimation;
    private QkRound round;
    private User opponent;
    private int screenHeight;
    private int screenWidth;
    private final int ANIMATION_DURATION_IN = 400;
    private final int ANIMATION_DURATION_OUT = 1000;

    public CircularChooseCategoryView(Context context, int screenWidth, int screenHeight, GameActivity offScreenAnimation, QkRound round, User opponent) {
        super(context);

        this.screenWidth  = screenWidth;
        this.screenHeight = screenHeight;
        this.offScreenAnimation = offScreenAnimation;
        this.round = round;
        this.opponent = opponent;
        initGUI();
    }

    @Override
    public void cleanView() {
        // After this, a header fade-out that is still running finds no activity and skips the
        // off-screen callback.
        offScreenAnimation = null;
        opponent = null;
        round = null;

        cakeContainer.clearView();
        cakeContainer = null;
    }

    public void initGUI() {

        header = new RelativeLayout(getContext());
        // The header needs an id so that cakeLayout can be placed BELOW it.
        header.setId(600);
        // The header text takes id 20 and the name text is placed below id 20, so these two
        // arguments must stay equal.
        layoutHeaderText(header, 20);
        layoutNameText  (header, 20);

        RelativeLayout.LayoutParams headerContainer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerContainer.addRule(CENTER_HORIZONTAL);
        addView(header, headerContainer);

        // Cakes span 80% of the screen width, e.g. a width of 1080 px gives 864.
        int cakeWidth   = (int) (screenWidth * 0.8);

        cakeContainer = new CakeContainer(getContext(), cakeWidth, round, this, ANIMATION_DURATION_IN, ANIMATION_DURATION_OUT);
        RelativeLayout.LayoutParams cakeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        cakeParams.setMargins(0,0,0,0);
        cakeParams.addRule(CENTER_HORIZONTAL);

        // ROTATION OVERFLOW:
        setClipChildren(false);
        // END ROTATION OVERFLOW.

        RelativeLayout cakeLayout = new RelativeLayout(getContext());
        // Each parent clips its own children, so both this view and cakeLayout turn clipping off
        // to let the cakes draw past their bounds.
        cakeLayout.setClipChildren(false);
        cakeLayout.addView(cakeContainer, cakeParams);
        LayoutParams cakeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cakeLayoutParams.addRule(BELOW, header.getId());
        addView(cakeLayout, cakeLayoutParams);

        // Runs at the end of construction, so the header starts fading in as soon as the view is
        // built.
        animateOnScreen();
    }

    private void layoutHeaderText(RelativeLayout layout, int id) {

        // The header text is inset one seventh of the width on each side, e.g. a width of 700
        // gives offsetX 100 and textWidth 500. Its height is 5% of the screen height and its top
        // margin is 10%, e.g. 50 and 100 for a height of 1000.
        int offsetX      = (int)((float)screenWidth * (1.0 / 7.0));
        int textHeight   = (int)(screenHeight * 0.05f);
        int textWidth    = screenWidth - offsetX*2;
        String headerText = getResources().getString(R.string.game_choose_cat_vs);

        Typeface tf     = FeoGraphicsHelper.getBoldFont(getContext());
        FeoAutoFitTextView2 t = new FeoAutoFitTextView2(getContext());
        t.setText       (headerText);
        t.setTypeface   (tf);
        t.setSingleLine ();
        FeoGraphicsHelper.addMiguelStyle1(t);
        t.setGravity    (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(textWidth, textHeight);
        int topMargin  = (int)(screenHeight * 0.1);
        textViewParams.setMargins(0,topMargin,0,0);
        textViewParams.addRule(CENTER_HORIZONTAL);

        layout.addView(t, textViewParams);
        t.setId(id);
    }

    private void layoutNameText(RelativeLayout layout, int idBelow) {

        // opponent must be non-null here; it is read during construction, before cleanView can
        // clear it.
        String username = opponent.getName();
        float   widthPercentage    = 0.9f;
        // The name box is 90% of the screen width and 8% of its height, e.g. 972 by 80 on a 1080
        // by 1000 screen.
        int textHeight   = (int)(screenHeight * 0.08f);
        int textWidth    = (int)(screenWidth  * widthPercentage);

        Typeface tf = FeoGraphicsHelper.getBoldFont(getContext());
        FeoAutoFitTextView2 t = new FeoAutoFitTextView2(getContext());
        t.setText        (username);
        t.setTypeface    (tf);
        t.setSingleLine  ();
        t.setGravity     (Gravity.CENTER_HORIZONTAL);
        FeoGraphicsHelper.addMiguelStyle1(t);

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(textWidth, textHeight);
        textViewParams.addRule(BELOW, idBelow);
        textViewParams.addRule(CENTER_HORIZONTAL);

        layout.addView(t, textViewParams);

    }

    private void animateOnScreen() {
        fadeInHeader(ANIMATION_DURATION_IN);
    }

    private void fadeInHeader(final int duration) {

        Animation a = AnimationFactory.fadeInAnimation(duration, 0);

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

                // The sound runs on the shared worker 190 ms after the fade begins, and it reads
                // the activity when it fires, not when it is scheduled.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        SoundHandler.getInstance(getGameActivity()).playSound(getGameActivity(), 0);
                    }
                };
                worker.schedule(task, 190, TimeUnit.MILLISECONDS);

            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) { }
        });
        header.startAnimation(a);
    }


    /**
     * Lets the anonymous listener below pass this view, since inside the listener the keyword this
     * refers to the listener.
     */
    private View getView() {
        return this;
    }

    private void fadeOutHeader(final int duration, int delay) {

        Animation a = AnimationFactory.fadeOutAnimation(duration, header);
        // The start offset holds the header fade back by the same delay that is given to the
        // cakes.
        a.setStartOffset(delay);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // This is null once the notification has been sent or cleanView has run, so
                // viewAnimatedOffScreen is called at most once per view.
                GameActivity l = getGameActivity();
                if (l != null) {
                    l.viewAnimatedOffScreen(getView());
                    removeOffScreenListener();
                }
            }
        });
        header.startAnimation(a);
    }

    private void animateViewOffScreen() {
        // Cakes and header both wait 200 ms, and the header then fades for 1000 ms, so the
        // off-screen callback comes about 1200 ms after the selection.
        int delay = 200;
        cakeContainer.animateCakesOut(delay);
        fadeOutHeader(1000, delay);
    }

    @Override
    public void onCategorySelected(@NonNull QkQuestionSet chosenQuestionSet) {
        // The choice is stored on the round before any out-animation starts.
        round.setChosenQuestionSet(chosenQuestionSet);
        animateViewOffScreen();
    }

    private void removeOffScreenListener() {
        offScreenAnimation = null;
    }

    public GameActivity getGameActivity() {
        return offScreenAnimation;
    }
}
