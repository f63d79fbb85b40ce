package se.brisatra.quizkampen.views.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.views.AnimationFactory;

/**
 * A full-screen tutorial overlay: it dims the screen except for holes over its targets, lets
 * touches on the targets through and swallows the rest. insert() adds it to the activity,
 * show() fades it in, step() moves through the subclass's steps (onStep) and remove() takes it
 * away and counts it as seen. A tutorial whose id was seen seenTimes times is not shown again
 * (isSeen).
 */
public class TutorialView extends FrameLayout {

    private static final int DIM_COLOR = Color.argb(0xB0, 0, 0, 0);
    private static final int FADE_DURATION = 300;

    protected final int tutorialId;
    protected final int seenTimes;
    protected final boolean autoUpdateLayout;
    @Nullable
    protected final AnimationFactory.VisibilityListener visibilityListener;

    /** The overlay's own size, in its coordinates. */
    protected Rect bounds = new Rect();
    protected ArrayList<TutorialTarget> tutorialTargets = new ArrayList<TutorialTarget>();

    /** The step shown now; -1 before the first step(). */
    protected int currentStep = -1;

    private boolean inserted;
    private boolean shown;
    private boolean removed;

    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path holePath = new Path();

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (updateTargetBounds()) invalidate();
            return true;
        }
    };

    public TutorialView(Context context, int tutorialId, int seenTimes, boolean autoUpdateLayout,
                        @Nullable AnimationFactory.VisibilityListener visibilityListener) {
        super(context);
        this.tutorialId = tutorialId;
        this.seenTimes = seenTimes;
        this.autoUpdateLayout = autoUpdateLayout;
        this.visibilityListener = visibilityListener;

        setWillNotDraw(false);
        setClipChildren(false);
        setVisibility(View.INVISIBLE);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ViewGroup root = findRoot();
        if (root != null && root.getWidth() > 0 && root.getHeight() > 0) {
            bounds.set(0, 0, root.getWidth(), root.getHeight());
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            bounds.set(0, 0, dm.widthPixels, dm.heightPixels);
        }
    }

    /**
     * True when the tutorial has been seen at least seenTimes times.
     */
    public static boolean isSeen(Context context, int tutorialId, int seenTimes) {
        return TutorialSeenStore.getTutorialSeen(context, tutorialId) >= seenTimes;
    }

    protected boolean isOldAndroid() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    @Nullable
    private Activity getActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    @Nullable
    private ViewGroup findRoot() {
        Activity activity = getActivity();
        if (activity == null) return null;
        return (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public void addTargetView(TutorialTarget target) {
        tutorialTargets.add(target);
        updateTargetBounds();
        invalidate();
    }

    /**
     * Adds the (still invisible) overlay on top of the activity's content.
     */
    public void insert() {
        if (inserted) return;
        ViewGroup root = findRoot();
        if (root == null) return;
        inserted = true;
        removed = false;
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
        if (visibilityListener != null) visibilityListener.inserted();
    }

    public void show() {
        if (!inserted || removed) return;
        shown = true;
        setVisibility(View.VISIBLE);
        if (!isOldAndroid()) {
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(FADE_DURATION);
            startAnimation(fadeIn);
        }
        if (visibilityListener != null) visibilityListener.visible();
    }

    /**
     * Moves to the next step; the tutorial is removed when there is none.
     */
    public void step() {
        if (removed) return;
        currentStep++;
        if (!onStep(currentStep)) {
            remove();
        }
    }

    /**
     * Shows the given step; false when the tutorial has no such step.
     */
    protected boolean onStep(int step) {
        return false;
    }

    /**
     * Inserted and not yet removed.
     */
    public boolean isActive() {
        return inserted && !removed;
    }

    /**
     * Takes the tutorial away; a tutorial that was shown counts as seen once more.
     */
    public void remove() {
        if (removed) return;
        removed = true;
        if (shown) {
            TutorialSeenStore.setTutorialSeen(getContext(), tutorialId);
        }
        if (isOldAndroid() || getParent() == null) {
            detach();
        } else {
            Animation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(FADE_DURATION);
            fadeOut.setFillAfter(true);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            detach();
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(fadeOut);
            // Touches pass through while fading out.
            setClickable(false);
        }
        if (visibilityListener != null) visibilityListener.hidden();
    }

    /**
     * Drops the tutorial at once without counting it as seen.
     */
    public void removeAndClear() {
        removed = true;
        tutorialTargets.clear();
        detach();
    }

    private void detach() {
        clearAnimation();
        new RemoveViewRunnable(this).run();
        inserted = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoUpdateLayout) {
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateTargetBounds();
    }

    /**
     * Puts each target's place, in this view's coordinates, into its bounds; true on a change.
     */
    private boolean updateTargetBounds() {
        boolean changed = false;
        int[] own = new int[2];
        getLocationInWindow(own);
        int[] loc = new int[2];
        for (TutorialTarget t : tutorialTargets) {
            if (t.view == null) continue;
            t.view.getLocationInWindow(loc);
            int left = loc[0] - own[0];
            int top = loc[1] - own[1];
            Rect r = new Rect(left, top, left + t.view.getWidth(), top + t.view.getHeight());
            if (!r.equals(t.bounds)) {
                t.bounds.set(r);
                changed = true;
            }
        }
        return changed;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        for (TutorialTarget t : tutorialTargets) {
            if (!t.active || t.bounds.isEmpty()) continue;
            holePath.reset();
            holePath.addRoundRect(new RectF(t.bounds), t.getRadii(), Path.Direction.CW);
            canvas.drawPath(holePath, clearPaint);
        }
        canvas.restoreToCount(save);
        super.dispatchDraw(canvas);
    }

    /**
     * Touches on an active target go through to the view below; the rest stay here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (removed) return false;
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (TutorialTarget t : tutorialTargets) {
            if (t.active && t.bounds.contains(x, y)) {
                return false;
            }
        }
        return true;
    }
}
