/*
 * Builds a card view that shows the back made by QuestionCardFactory until a tap or flipCard turns
 * it to the question face. Before turning, an image question either fetches its picture through
 * the shared image loader, retrying after each failure, or swaps to its backup question. The front
 * is then built from whichever question is current and revealed by a two-stage scale animation.
 * Once flipped and with swiping on, a tap or a mostly horizontal fling plays the fly-out
 * animation. The flags flipping, flipped and flyingOut keep a flip from starting twice at once and
 * a fly-out from repeating, and each stage is reported to the QuestionCardAnimationListener.
 */
package se.brisatra.quizkampen.act.game;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.views.QuestionCardFactory;

/**
 * A question card: it shows its back (the category) until tapped, then flips to the question.
 * Once swiping is enabled a tap or a swipe sends it flying out. An image question whose picture
 * can't be had, or that is turned off for the game, shows its text backup question instead.
 */
public class QuestionCard extends FrameLayout {

    /**
     * Each half of the flip (shrinking to zero width, then growing back) lasts this many
     * milliseconds, so a whole flip takes 300 ms.
     */
    private static final int FLIP_HALF_DURATION = 150;
    /**
     * Milliseconds the fly-out rotation and slide take.
     */
    private static final int FLY_OUT_DURATION = 400;
    /**
     * flyOut compares only with FLY_RIGHT, so FLY_LEFT and any other value send the card left.
     */
    public static final int FLY_RIGHT = 1;
    public static final int FLY_LEFT = 2;

    /**
     * The question the card was built with; it keeps its identity after a switch to the backup, so
     * flipCard's type checks and setMyUsedType act on it.
     */
    private final Question originalQuestion;
    /**
     * The question shown on the face and returned by getQuestion; switchToBackup replaces it with
     * the backup.
     */
    private Question question;
    /**
     * May be null; every callback site checks it first.
     */
    private QuestionCardAnimationListener listener;
    private final int cardWidth;
    /**
     * Only compared with 1 in showFront, where it picks the side value passed to the front
     * factory.
     */
    private final int mode;
    /**
     * Extra load attempts after the first failure: with 2, the picture is tried up to three times
     * before the backup is used.
     */
    private final int imageRetries;
    /**
     * When set, shouldUseBackup returns true before looking at the game.
     */
    private final boolean imageQuestionDisabled;
    /**
     * May be null; then there is no card image URL and the opponent check in shouldUseBackup is
     * skipped.
     */
    private final Game game;

    /**
     * Hidden at the midpoint of the flip, when the front takes its place.
     */
    private final FrameLayout cardBack;
    /**
     * Null until showFront builds it, which is why showCopyright checks it.
     */
    private FrameLayout cardFront;
    /**
     * Passed to createCardFront, so it must be set before the flip to affect the front.
     */
    private boolean isCqm;
    /**
     * Gates both the tap-to-fly-out in normalClick and the fling detection in onTouchEvent.
     */
    private boolean swipeEnabled;
    /**
     * True from the start of flipCard until the flip animation ends or the backup turns out to be
     * missing.
     */
    private boolean flipping;
    /**
     * Set only when the second half of the flip ends and never cleared; flyOut and flings need it.
     */
    private boolean flipped;
    /**
     * Set on the first fly-out and never cleared, so later fly-outs return early and touches are
     * swallowed.
     */
    private boolean flyingOut;
    private final GestureDetector gestureDetector;

    public QuestionCard(@NonNull QkBackgroundActivity activity, Question question, QuestionCardAnimationListener listener, int cardWidth, int mode,
                        int imageRetries, boolean imageQuestionDisabled, @Nullable Game game) {
        super(activity);
        this.originalQuestion = question;
        this.question = question;
        this.listener = listener;
        this.cardWidth = cardWidth;
        this.mode = mode;
        this.imageRetries = imageRetries;
        this.imageQuestionDisabled = imageQuestionDisabled;
        this.game = game;
        // Lets child views draw outside the card's own bounds.
        setClipChildren(false);

        // Only a QkGame supplies a card image; any other game, or a null game, gets an empty URL.
        String cardImageUrl = game instanceof QkGame ? ((QkGame) game).getCardImageURL() : "";
        cardBack = QuestionCardFactory.getCardBackView(activity, question.getCategory(), cardWidth, cardImageUrl);
        addView(cardBack, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Taps reach normalClick through the normal click path, which onTouchEvent keeps open via
        // super.onTouchEvent.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                normalClick(v);
            }
        });
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The fling must be more horizontal than vertical: velocityX -1200 with velocityY
                // 300 flies left, while 200 with 900 is ignored.
                if (swipeEnabled && flipped && Math.abs(velocityX) > Math.abs(velocityY)) {
                    flyOut(velocityX > 0 ? FLY_RIGHT : FLY_LEFT);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector is fed only while swiping is on; the event still goes on to the click
        // handling below.
        if (swipeEnabled) {
            gestureDetector.onTouchEvent(event);
        }
        // During and after the fly-out every touch is consumed here, so no further clicks reach
        // normalClick.
        if (flyingOut) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The question on the card's face; the backup question when the card fell back to it.
     */
    public Question getQuestion() {
        return question;
    }

    public void setIsCqm(boolean isCqm) {
        this.isCqm = isCqm;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * A tap: flips a card that shows its back, flies out an answered one.
     */
    public void normalClick(@Nullable View v) {
        // A tap on the back flips the card whether or not swiping is on; a tap on a flipped card
        // with swiping off does nothing.
        if (!flipped) {
            flipCard();
        } else if (swipeEnabled) {
            flyOut(FLY_LEFT);
        }
    }

    public void animateCardIn(int duration) {
        // Made visible first so the slide-in is seen from its first frame.
        setVisibility(VISIBLE);
        AnimationSet set = new AnimationSet(true);
        // Starts one parent height below its place (Y relative to parent 1f) and slides up to its
        // layout position while fading in.
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 0));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(duration);
        set.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.cardHasAnimatedIn();
                }
            }
        });
        startAnimation(set);
    }

    /**
     * Turns the card to its question. An image question's picture is fetched first (with the
     * allowed retries); a card with neither picture nor backup reports cardFailed.
     */
    public void flipCard() {
        // Ignores taps that arrive while a flip or image load is in progress, or after the card
        // has turned.
        if (flipping || flipped) {
            return;
        }
        // Set before the possibly slow image load so repeated taps during loading are ignored.
        flipping = true;
        if (listener != null) {
            listener.cardWillFlip();
        }
        // Three cases: type 1 without backup conditions loads the picture, type 1 with them
        // switches to the backup, any other type is shown at once.
        if (originalQuestion.getType() == 1 && !shouldUseBackup()) {
            // Type 1 is treated as an ImageQuestion here; the retry count starts at imageRetries.
            loadImage(((ImageQuestion) originalQuestion).getUrl(), imageRetries);
        } else if (originalQuestion.getType() == 1) {
            switchToBackup();
        } else {
            showFront();
        }
    }

    /**
     * An image question turns into its backup when images are off for this game, or when the
     * opponent already played the backup at this place.
     */
    private boolean shouldUseBackup() {
        if (imageQuestionDisabled) {
            return true;
        }
        // Otherwise the backup is used only when a current round exists, the opponent has
        // answered, and the opponent's used type for this question was not 1.
        return game != null && game.getCurrentRound() != null && game.getCurrentRound().opponentHasAnsweredQuestions()
                && originalQuestion.getOpponentUsedType() != 1;
    }

    /**
     * Each failure evicts the URI from the cache and calls itself with one retry fewer; with
     * retriesLeft 0 a failure goes to the backup instead.
     */
    private void loadImage(final String url, final int retriesLeft) {
        ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
        loader.loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Evicting the failed entry makes the next attempt fetch the picture again rather
                // than reuse the bad copy.
                ImageCacheHelper.removeImageFromCache(imageUri, getContext());
                if (retriesLeft > 0) {
                    loadImage(url, retriesLeft - 1);
                } else {
                    switchToBackup();
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap is not kept here; showFront builds the front from question.
                showFront();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                // A cancelled load goes straight to the backup without using the remaining
                // retries.
                switchToBackup();
            }
        });
    }

    /**
     * The answer view must deal the backup's alternatives, so it is told before the flip starts.
     */
    private void switchToBackup() {
        // Only a QkImageQuestion can supply a backup; any other question gets null.
        Question backup = originalQuestion instanceof QkImageQuestion ? ((QkImageQuestion) originalQuestion).getBackupQuestion() : null;
        if (backup == null) {
            // Clearing flipping lets a later flipCard try again; flipped stays false and the
            // listener hears cardFailed.
            flipping = false;
            if (listener != null) {
                listener.cardFailed();
            }
            return;
        }
        question = backup;
        // Records on the original question which type the player ended up answering.
        originalQuestion.setMyUsedType(backup.getType());
        // Only an AnswerQuestionView listener gets the backup's alternatives and the backup flag,
        // before the flip starts.
        if (listener instanceof AnswerQuestionView) {
            AnswerQuestionView answerQuestionView = (AnswerQuestionView) listener;
            answerQuestionView.getAlternativeButtons().setAlternatives(backup);
            answerQuestionView.setShouldUseBackup(true);
        }
        showFront();
    }

    private void showFront() {
        // With no listener the front is never built and the card stays on its back.
        if (listener == null) {
            return;
        }
        // Lifeline games keep wider side margins, clear of the lifeline buttons.
        int side = mode == 1 ? 0 : 1;
        // Built from question, which is already the backup if switchToBackup ran.
        cardFront = QuestionCardFactory.createCardFront(getContext(), cardWidth, question, side, isCqm);
        // Kept hidden so the back stays visible during the first half of the flip.
        cardFront.setVisibility(GONE);
        addView(cardFront, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (question.getType() == 1) {
            // Copyright of a logo image stays hidden until the question is answered.
            View copyright = cardFront.findViewById(QuestionCardFactory.DISCLAIMER_VIEW_ID);
            if (copyright != null && ((ImageQuestion) question).isLogoImage()) {
                copyright.setVisibility(INVISIBLE);
            }
        }

        listener.startingFlip();
        // The card shrinks to zero width while accelerating, swaps back for front at that
        // invisible midpoint, then grows back while decelerating.
        animate().scaleX(0f).setDuration(FLIP_HALF_DURATION).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                cardBack.setVisibility(GONE);
                cardFront.setVisibility(VISIBLE);
                animate().scaleX(1f).setDuration(FLIP_HALF_DURATION).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // flipped is set only here, so taps and flings during the animation cannot
                        // start a fly-out.
                        flipping = false;
                        flipped = true;
                        if (listener != null) {
                            listener.questionCardHasFlipped();
                        }
                    }
                }).start();
            }
        }).start();
    }

    /**
     * Sends the card off screen; FLY_RIGHT goes right, anything else left.
     */
    public void flyOut(int direction) {
        // A card that has not turned, or is already leaving, does not fly out.
        if (flyingOut || !flipped) {
            return;
        }
        flyingOut = true;
        if (listener != null) {
            listener.cardWillFlyOut();
        }
        // Moving 1.5 parent widths takes the card fully off screen: in a 1080 px wide parent it
        // travels 1620 px.
        float toX = direction == FLY_RIGHT ? 1.5f : -1.5f;
        AnimationSet set = new AnimationSet(true);
        // Tilts 20 degrees about the card's centre, clockwise when going right and
        // counter-clockwise when going left.
        set.addAnimation(new RotateAnimation(0, toX > 0 ? 20 : -20, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
        set.setInterpolator(new AccelerateInterpolator());
        set.setDuration(FLY_OUT_DURATION);
        // fillAfter keeps the card at its end position until it is set GONE, so it does not jump
        // back.
        set.setFillAfter(true);
        set.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
                if (listener != null) {
                    // The listener receives this card itself, so it can tell which card left.
                    listener.cardHasFlewnOut(QuestionCard.this);
                }
            }
        });
        startAnimation(set);
    }

    /**
     * Shows the photo credit once the question is answered.
     */
    public void showCopyright() {
        // Before the flip there is no front, and the call does nothing.
        if (cardFront != null) {
            View copyright = cardFront.findViewById(QuestionCardFactory.DISCLAIMER_VIEW_ID);
            if (copyright != null) {
                copyright.setVisibility(VISIBLE);
            }
        }
    }

    public void accessibilityReadQuestion() {
        // Reads the text of the shown question, the backup if the card switched to it.
        announceForAccessibility(question.getQuestion());
    }

    /**
     * Leaves start and repeat empty, so each use only has to implement onAnimationEnd.
     */
    private abstract static class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
