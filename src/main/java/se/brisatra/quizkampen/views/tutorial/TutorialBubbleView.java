/*
 * Shows tutorial speech bubbles on top of the TutorialView base. Callers register
 * TutorialSpeechBubble entries, and showBubble(id) then builds a wrapper holding the bubble text,
 * an avatar and a hidden OK button, sliding the wrapper in. beginTextAnimation and
 * beginButtonAnimation fade in the text and the button, and both depend on views that showBubble
 * creates. beginTryAnimation and beginViewAnimation add looping arrow hints beside target bounds.
 * Their ValueAnimators are kept in loopAnimators so that remove() can cancel them. A static flag,
 * set by showBubble and cleared on removal, records whether a bubble is showing.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

/**
 * The lint suppression covers the lack of the standard View constructors; only the custom one
 * exists.
 */
@SuppressLint("ViewConstructor")
public class TutorialBubbleView extends TutorialView {


    /**
     * Side codes for beginViewAnimation. Any other value leaves the arrow without an image and the
     * layout params at their default gravity and margins.
     */
    public static final int ARROW_LEFT = 0;
    public static final int ARROW_RIGHT = 1;
    public static final int ARROW_TOP = 2;
    public static final int ARROW_BOTTOM = 3;
    public static final int ANIMATION_DURATION = 500;
    /**
     * Index into tutorialSpeechBubbles, -1 until the first showBubble. After that, each showBubble
     * slides the previous wrapper out.
     */
    public int activeBubbleId = -1;
    public ArrayList<TutorialSpeechBubble> tutorialSpeechBubbles = new ArrayList<TutorialSpeechBubble>();
    /**
     * Bubble width: bounds width minus 17.5%, set in the constructor.
     */
    public int width;
    /**
     * When positive, replaces the per-bubble bottom fraction for bottom-aligned bubbles.
     */
    private int bottomMargin;

    private FrameLayout wrapper;
    private LinearLayout titleTextWrapper;
    private LinearLayout viewItWrapper;
    private ImageView avatarView;
    private int cornerRadius;
    private ImageShrinkTitleButton2 gotIt;
    /**
     * Animators that repeat forever; remove() cancels and clears them.
     */
    private final ArrayList<ValueAnimator> loopAnimators = new ArrayList<ValueAnimator>();

    /**
     * Static, so it is shared by every instance rather than tracked per view.
     */
    private static boolean IS_SHOWING = false;
    public static boolean isShowing() {return IS_SHOWING;}
    private static void setNotShowing() { IS_SHOWING = false; }

    public TutorialBubbleView(Context context,
                              int tutorialId,
                              int seenTimes,
                              boolean autoUpdateLayout,
                              AnimationFactory.VisibilityListener visibilityListener)
    {
        super(context, tutorialId, seenTimes, autoUpdateLayout, visibilityListener);
        // For example, a bounds width of 1000 gives side 175 and width 825.
        final int side = (int)((float)bounds.width() * 0.175f);
        width = bounds.width() - side;
    }

    public void addSpeechBubble(TutorialSpeechBubble speechBubble) {
        this.tutorialSpeechBubbles.add(speechBubble);
    }

    /**
     * Runs the base removal first, then cancels the looping animators and drops the current bubble
     * wrapper.
     */
    public void remove() {
        super.remove();
        for (ValueAnimator loopAnimator : loopAnimators) {
            loopAnimator.cancel();
        }
        loopAnimators.clear();
        removeChildren();
    }

    /**
     * Only the current wrapper is detached here; the arrow hint views from the try and view
     * animations are not removed.
     */
    private void removeChildren() {
        if (wrapper != null) {
            removeView(wrapper);
            wrapper = null;
        }
        setNotShowing();
    }

    /**
     * Slides the view in from the side matching the layout direction. The delay becomes a start
     * offset, and fill-after keeps the end position.
     */
    private void animateBubbleIn(View view, int delay) {
        final Animation anim;
        if (FeoGraphicsHelper.isRTL(getContext())) {
            anim = AnimationFactory.inFromRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
        } else {
            anim = AnimationFactory.inFromLeftAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
        }
        anim.setStartOffset(delay);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        // showBubble leaves these views GONE, so they are made visible right as the slide starts.
        // Any running animation is cancelled before the new one replaces it.
        view.setVisibility(View.VISIBLE);
        final Animation oldAnim = view.getAnimation();
        if (oldAnim != null) {
            oldAnim.cancel();
        }
        view.startAnimation(anim);
    }

    public int bottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    /**
     * On old Android the view is removed at once. Otherwise it slides out, and a
     * RemoveViewRunnable for it is posted when the slide ends.
     */
    private void animateBubbleOut(final View view) {
        if (isOldAndroid()) {
            removeView(view);
        } else {
            final Runnable removeViewRunnable = new RemoveViewRunnable(view);
            final Animation anim;
            if (FeoGraphicsHelper.isRTL(getContext())) {
                anim = AnimationFactory.outToRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
            } else {
                anim = AnimationFactory.outToRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
            }

            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animator) {
                }

                @Override
                public void onAnimationEnd(Animation animator) {
                    // getHandler() returns null when this view is not attached, and then nothing
                    // is posted.
                    final Handler handler = getHandler();
                    if (handler != null) {
                        handler.post(removeViewRunnable);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animator) {
                }
            });
            view.setVisibility(View.VISIBLE);
            final Animation oldAnim = view.getAnimation();
            if (oldAnim != null) {
                oldAnim.cancel();
            }
            view.startAnimation(anim);
        }
    }

    /**
     * The id must be a valid index into tutorialSpeechBubbles, or get() throws. The old wrapper is
     * animated out before the field is overwritten, so showing a second bubble replaces the first.
     */
    public void showBubble(int id) {
        IS_SHOWING = true;
        if (activeBubbleId != -1) {
            animateBubbleOut(wrapper);
        }
        activeBubbleId = id;
        wrapper = new FrameLayout(getContext());
        wrapper.setClipChildren(false);

        TutorialSpeechBubble tutorialSpeechBubble = tutorialSpeechBubbles.get(activeBubbleId);
        // The bubble's bottomMargin is a fraction of the bounds height; for example, 0.1 of 1600
        // gives 160 px.
        final int tutMarginBottom = (int)((float)bounds.height() * tutorialSpeechBubble.bottomMargin);

        FrameLayout.LayoutParams wlp = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        if (tutorialSpeechBubble.alignment == TutorialSpeechBubble.Alignment.BOTTOM) {
            wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            // An explicit bottomMargin above zero wins over the bubble's own fraction.
            wlp.setMargins(0, 0, 0, bottomMargin > 0 ? bottomMargin : tutMarginBottom);
        } else {
            wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Top-aligned bubbles reuse the same fraction as a top margin.
            wlp.setMargins(0, tutMarginBottom, 0, 0);
        }
        addView(wrapper, wlp);


        // All sizes scale with width. For width 825 this gives text padding 82, bottom and top
        // padding 61, avatar 231, button side 277 and bubble lift 94.
        final int textPadding = (int) (width * 0.1f);
        final int bottomTextPadding = (int) (width * 0.075f);
        int topTextPadding = bottomTextPadding;
        final int avatarSide = (int) ((float) width * 0.28f);
        final int gotItSide = (int) (avatarSide * 1.2f);
        final int gotItPaddingBottom = (int) (width * 0.115f);

        final TextView textView = new TextView(getContext());
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_large);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(tutorialSpeechBubble.text);
        titleTextWrapper = new LinearLayout(getContext());
        titleTextWrapper.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams txtlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // The text starts transparent; beginTextAnimation fades it in.
        ViewHelper.setAlpha(titleTextWrapper, 0f);

        // A titleId of 0 means no title image. With a title, the image is half the avatar side
        // high and the top padding is halved.
        if (tutorialSpeechBubble.titleId != 0) {
            final ImageView title = new ImageView(getContext());
            title.setImageResource(tutorialSpeechBubble.titleId);
            title.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ptlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ptlp.height = (int)(avatarSide * 0.5f);
            titleTextWrapper.addView(title, ptlp);
            topTextPadding /= 2;
        }

        titleTextWrapper.addView(textView, txtlp);
        titleTextWrapper.setPadding(textPadding, topTextPadding, textPadding, bottomTextPadding);

        final FrameLayout textWrapper = new FrameLayout(getContext());
        int triangleHeight = (int)getResources().getDimension(R.dimen.qk_tut_triangle_height);
        textWrapper.setBackgroundDrawable(new BubbleShapeDrawable(0.15f, triangleHeight));
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.TOP;
        textWrapper.addView(titleTextWrapper, tlp);

        FrameLayout.LayoutParams twlp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        twlp.gravity = Gravity.BOTTOM;
        final FrameLayout textWrapperWrapper = new FrameLayout(getContext());
        textWrapperWrapper.addView(textWrapper);

        // Lifts the bubble above the wrapper's bottom edge, where the avatar (bottom-left) and OK
        // button (bottom-right) are anchored, so they overlap its lower part.
        textWrapperWrapper.setPadding(0, 0, 0, gotItPaddingBottom);

        wrapper.addView(textWrapperWrapper, twlp);

        FrameLayout.LayoutParams avlp = new FrameLayout.LayoutParams(avatarSide, avatarSide);
        avatarView = new ImageView(getContext());
        avatarView.setImageResource(R.drawable.help_avatar_new);
        avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avlp.setMargins(0,0,0,0);
        avlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        wrapper.addView(avatarView, avlp);

        // Detaches the previous button's listener, so the button of a bubble still sliding out no
        // longer reacts to clicks.
        if (gotIt != null) {
            gotIt.setOnClickListener(null);
        }

        String title = getContext().getResources().getString(R.string.general_ok);

        gotIt = new ImageShrinkTitleButton2(getContext(), title, null, gotItSide, R.drawable.green_button_selector, R.drawable.game_green_button_medium_down, true);
        gotIt.addGreenStyle();
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(gotIt.width, gotIt.height);
        // Right margin is 10% of the button's width.
        bp.setMargins(0,0,(int)((float)gotIt.width *0.1f),0);
        bp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        wrapper.addView(gotIt, bp);

        // All of these start GONE. animateBubbleIn makes the wrapper and text visible, while the
        // button stays hidden until beginButtonAnimation.
        wrapper.setVisibility(View.GONE);

        gotIt.setVisibility(View.GONE);

        textWrapper.setVisibility(View.GONE);

        // The wrapper slides in at once, and the text bubble follows after ANIMATION_DURATION (500
        // ms).
        animateBubbleIn(wrapper, 0);
        animateBubbleIn(textWrapper, ANIMATION_DURATION);
    }

    /**
     * Fades the title and text in over 1000 ms; titleTextWrapper is null until showBubble has run.
     */
    public void beginTextAnimation() {
        ViewPropertyAnimator.animate(titleTextWrapper)
                .setDuration(ANIMATION_DURATION * 2)
                .alpha(1);
    }

    /**
     * Fades the OK button in over 500 ms and attaches the click listener right away, before the
     * fade ends.
     */
    public void beginButtonAnimation(OnClickListener onClickListener) {
        ViewHelper.setAlpha(gotIt, 0f);
        gotIt.setVisibility(View.VISIBLE);
        ViewPropertyAnimator.animate(gotIt)
                .setDuration(ANIMATION_DURATION)
                .alpha(1);
        gotIt.setOnClickListener(onClickListener);

    }

    /**
     * Skips everything when the target at id is null. The hint loops forever until remove()
     * cancels it.
     */
    public void beginTryAnimation(int id) {
        TutorialTarget tutorialTarget = tutorialTargets.get(id);
        if (tutorialTarget != null) {
            // The hint swings up to 20 dp toward the start and back: leftward in left-to-right
            // layouts and mirrored in right-to-left ones.
            final int animationOffset = -DpHelper.asIntPixels(20f, getContext());
            int tryArrowSide = (int)getResources().getDimension(R.dimen.qk_try_arrow_side);
            int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
            int tryArrowMarginLeft = DpHelper.dipsToIntPixels(7f, getContext());


            final LinearLayout tryWrapper = new LinearLayout(getContext());

            tryWrapper.setOrientation(LinearLayout.HORIZONTAL);

            final TextView textView = new TextView(getContext());
            textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
            textView.setTextColor(Color.WHITE);
            textView.setText(getResources().getString(R.string.tut_try_it_out));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            final ImageView imageView = new ImageView(getContext());
            imageView.setImageResource(R.drawable.tutorial_arrow);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tlp.gravity = Gravity.CENTER_VERTICAL;
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, tryArrowSide);
            ilp.gravity = Gravity.CENTER_VERTICAL;
            se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), ilp, tryArrowMarginLeft, 0, 0, 0);
            // In right-to-left layouts the arrow comes before the text.
            if (FeoGraphicsHelper.isRTL(getContext())) {
                tryWrapper.addView(imageView, ilp);
                tryWrapper.addView(textView, tlp);
            } else {
                tryWrapper.addView(textView, tlp);
                tryWrapper.addView(imageView, ilp);
            }

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Anchored top-right. The right margin is the target's width, and the top margin
            // centers the arrow on the target's middle. For example, top 400, height 100 and arrow
            // 60 give 400 + 50 - 30 = 420.
            lp.gravity = Gravity.TOP | Gravity.RIGHT;
            final int marginRight = tutorialTarget.bounds.width();
            final int marginTop = tutorialTarget.bounds.top + (tutorialTarget.bounds.height() / 2) - (tryArrowSide / 2);
            lp.setMargins(0, marginTop, marginRight, 0);

            ViewHelper.setAlpha(tryWrapper, 0f);
            addView(tryWrapper, lp);

            ViewPropertyAnimator.animate(tryWrapper)
                    .setDuration(ANIMATION_DURATION)
                    .alpha(1);

            // Runs 0 to 1 over 500 ms, then reverses, repeating without end.
            final ValueAnimator va = ValueAnimator.ofFloat(0, 1);

            va.setDuration(ANIMATION_DURATION);
            va.setRepeatMode(ValueAnimator.REVERSE);
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final float newValue = ((Float) (valueAnimator.getAnimatedValue()));
                    final float offsetX = newValue * (float)animationOffset;
                    ViewHelper.setTranslationX(tryWrapper, offsetX * (FeoGraphicsHelper.isRTL(getContext()) ? -1 : 1));

                }
            });
            loopAnimators.add(va);
            va.start();
        }
    }

    /**
     * Needs at least one active target; otherwise min and max keep their extreme start values. The
     * arrow is placed around the union of the active targets' bounds.
     */
    public void beginViewAnimation(int side, int duration, final int orientation) {
        Point min = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point max = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

        for (TutorialTarget t : tutorialTargets) {
            if (t.active) {
                min.x = Math.min(t.bounds.left, min.x);
                min.y = Math.min(t.bounds.top, min.y);
                max.x = Math.max(t.bounds.right, max.x);
                max.y = Math.max(t.bounds.bottom, max.y);
            }
        }

        final int arrowSide = (int)getResources().getDimension(R.dimen.qk_try_arrow_side);

        viewItWrapper = new LinearLayout(getContext());
        viewItWrapper.setOrientation(LinearLayout.HORIZONTAL);

        final ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Left uses the arrow image as is, right flips it, top rotates it 90 degrees and bottom
        // rotates it 180 degrees.
        if (side == ARROW_LEFT) {
            imageView.setImageResource(R.drawable.tutorial_arrow);
        } else if (side == ARROW_RIGHT) {
            imageView.setImageDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.tutorial_arrow));
        } else if (side == ARROW_TOP) {
            imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 90.0f));
        } else if (side == ARROW_BOTTOM) {
            imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 180.0f));
        }

        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, arrowSide);
        ilp.gravity = Gravity.CENTER_VERTICAL;

        viewItWrapper.addView(imageView, ilp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (side == ARROW_LEFT) {
            lp.gravity = Gravity.TOP | Gravity.END;
        } else if (side == ARROW_RIGHT) {
            lp.gravity = Gravity.TOP | Gravity.START;
        } else if (side == ARROW_TOP) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (side == ARROW_BOTTOM) {
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        // Both horizontal margins equal the width of the union; marginTop and marginBottom are its
        // top and bottom edges.
        int marginLeft = max.x - min.x;
        int marginTop = min.y;
        int marginBottom = max.y;
        int marginRight = max.x - min.x;

        final int translation;

        // Travel distance is the union's span along the chosen axis minus the arrow size. For
        // example, a vertical span of 300 with a 60 px arrow gives 240.
        if (orientation == LinearLayout.VERTICAL) {
            translation = (max.y - min.y) - arrowSide;
        } else {
            translation = (max.x - min.x) - arrowSide;
        }

        if (side == ARROW_LEFT) {
            se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), lp, 0, marginTop, marginLeft, 0);
        } else if (side == ARROW_RIGHT) {
            se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), lp, marginRight, marginTop, 0, 0);
        } else if (side == ARROW_TOP) {
            // A top arrow sits above the union by its full travel plus its own size: min.y 800,
            // travel 240 and arrow 60 give a top margin of 500.
            se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), lp, 0, marginTop - translation - arrowSide , 0, 0);
        } else if (side == ARROW_BOTTOM) {
            // A bottom arrow starts at the union's bottom edge.
            se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), lp, 0, marginBottom, 0, 0);
        }

        ViewHelper.setAlpha(viewItWrapper, 0f);

        addView(viewItWrapper, lp);

        ViewPropertyAnimator.animate(viewItWrapper)
                .setDuration(ANIMATION_DURATION)
                .alpha(1);

        final ValueAnimator va = ValueAnimator.ofFloat(0, 1);

        final View arrowView = viewItWrapper;
        // Uses the caller's duration, bouncing back and forth without end.
        va.setDuration(duration);
        va.setRepeatMode(ValueAnimator.REVERSE);
        va.setRepeatCount(ValueAnimator.INFINITE);
        va.setInterpolator(new AccelerateDecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Stops itself and leaves loopAnimators once its arrow has been detached, for
                // example by hideViewAnimation.
                if (arrowView.getParent() == null) {
                    valueAnimator.cancel();
                    loopAnimators.remove(valueAnimator);
                    return;
                }
                final float newValue = ((Float) (valueAnimator.getAnimatedValue()));
                final float offsetX = newValue * (float)translation;
                if (orientation == LinearLayout.VERTICAL) {
                    ViewHelper.setTranslationY(viewItWrapper, offsetX);
                } else {
                    ViewHelper.setTranslationX(viewItWrapper, offsetX);
                }
            }
        });
        loopAnimators.add(va);
        va.start();
    }

    /**
     * Hides the latest view-it arrow; the field is null until beginViewAnimation has run.
     */
    public void hideViewAnimation() {
        hideViewAnimation(this.viewItWrapper);
    }

    /**
     * Fades the view out over 500 ms, then posts a RemoveViewRunnable for it if this view still
     * has a handler. On old Android the view is removed before the fade is started.
     */
    public void hideViewAnimation(final View view) {
        if (isOldAndroid()) {
            removeView(view);
        }
        final Runnable removeViewRunnable = new RemoveViewRunnable(view);
        ViewPropertyAnimator.animate(view)
                .setDuration(ANIMATION_DURATION)
                .alpha(0f)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {}

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        final Handler handler = getHandler();
                        if (handler != null) {
                            handler.post(removeViewRunnable);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {}

                    @Override
                    public void onAnimationRepeat(Animator animator) {}
                });
    }
}
