package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * The answer clock: a bar that shrinks while the time runs and tells its listener once when it
 * is empty. In review mode (the question workshop) it doesn't tick; the bar shows how many
 * questions are left of those given to startTimer.
 */
public class TimerView extends View {

    private static final int TICK_MS = 30;

    private TimerViewListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int totalTime;
    /** Time used before the current running stretch began. */
    private long usedBefore;
    /** Time counted against the clock that was given back (more time, refresh). */
    private long givenBack;
    private long runningSince;
    private boolean running;
    private boolean timedOut;
    private boolean cqmReview;
    private int currentTime;
    private boolean showTutorial;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (getRemaining() <= 0) {
                running = false;
                usedBefore = usedBefore + (SystemClock.uptimeMillis() - runningSince);
                timedOut = true;
                invalidate();
                if (listener != null) {
                    listener.timerHasTimedOut();
                }
            } else {
                invalidate();
                postDelayed(this, TICK_MS);
            }
        }
    };

    public TimerView(Context context, int height, TimerViewListener listener) {
        super(context);
        this.listener = listener;
        barPaint.setColor(ContextCompat.getColor(context, R.color.timer_bar));
        backPaint.setColor(ContextCompat.getColor(context, R.color.timer_background));
        textPaint.setColor(ContextCompat.getColor(context, R.color.timer_text));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(height * 0.6f);
        textPaint.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        setVisibility(INVISIBLE);
    }

    /**
     * Starts a fresh count of ms milliseconds; in review mode ms is the number of questions.
     */
    public void startTimer(int ms) {
        totalTime = ms;
        if (cqmReview) {
            currentTime = ms;
            invalidate();
            return;
        }
        removeCallbacks(tick);
        usedBefore = 0;
        givenBack = 0;
        timedOut = false;
        running = true;
        runningSince = SystemClock.uptimeMillis();
        postDelayed(tick, TICK_MS);
        invalidate();
    }

    public void pauseTimer() {
        if (cqmReview || !running) {
            return;
        }
        removeCallbacks(tick);
        usedBefore += SystemClock.uptimeMillis() - runningSince;
        running = false;
    }

    /**
     * Resumes a paused clock; with fromStart the full time is given back first.
     */
    public void unPauseTimer(boolean fromStart) {
        if (cqmReview || timedOut || totalTime <= 0) {
            return;
        }
        if (fromStart) {
            givenBack = usedBefore;
        }
        if (!running) {
            running = true;
            runningSince = SystemClock.uptimeMillis();
            postDelayed(tick, TICK_MS);
        }
        invalidate();
    }

    /**
     * Resumes after a lifeline or purchase paused the clock.
     */
    public void chargeTimer() {
        unPauseTimer(false);
    }

    /**
     * Undoes a time-out that happened behind a popup: the clock is full again and runs.
     */
    public void refreshTimer() {
        if (cqmReview || totalTime <= 0) {
            return;
        }
        removeCallbacks(tick);
        if (running) {
            usedBefore += SystemClock.uptimeMillis() - runningSince;
        }
        givenBack = usedBefore;
        timedOut = false;
        running = true;
        runningSince = SystemClock.uptimeMillis();
        postDelayed(tick, TICK_MS);
        invalidate();
    }

    public void stopTimer() {
        if (running) {
            usedBefore += SystemClock.uptimeMillis() - runningSince;
        }
        running = false;
        removeCallbacks(tick);
    }

    /**
     * A full, stopped clock.
     */
    public void reset() {
        removeCallbacks(tick);
        running = false;
        timedOut = false;
        usedBefore = 0;
        givenBack = 0;
        clearAnimation();
        invalidate();
    }

    /**
     * The more-time lifeline: the clock is full again.
     */
    public void doLifelineTime() {
        if (cqmReview) {
            return;
        }
        long used = usedBefore + (running ? SystemClock.uptimeMillis() - runningSince : 0);
        givenBack = used;
        invalidate();
    }

    /**
     * Seconds the player has had the question, pauses left out.
     */
    public float getTimeSpentInFloat() {
        long used = usedBefore + (running ? SystemClock.uptimeMillis() - runningSince : 0);
        return used / 1000f;
    }

    public void removeListner() {
        listener = null;
    }

    public void setCqmReview(boolean cqmReview) {
        this.cqmReview = cqmReview;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
        invalidate();
    }

    public void showTimerView(int ms) {
        setVisibility(VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(ms);
        startAnimation(fade);
    }

    public void hideTimerView(int ms) {
        if (getVisibility() != VISIBLE) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(ms);
        startAnimation(fade);
        setVisibility(INVISIBLE);
    }

    public void doOutOfTimeAnimation() {
        AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
        blink.setDuration(150);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(5);
        startAnimation(blink);
    }

    /**
     * Reminds the player, while the coin store is open, that the clock keeps running.
     */
    public void showTimerTutorial() {
        showTutorial = true;
        invalidate();
    }

    public void hideTimerTutorial() {
        showTutorial = false;
        invalidate();
    }

    private long getRemaining() {
        long used = usedBefore + (running ? SystemClock.uptimeMillis() - runningSince : 0);
        return totalTime - (used - givenBack);
    }

    /**
     * Part of the bar still full, 0 to 1.
     */
    private float getFraction() {
        if (totalTime <= 0) {
            return cqmReview ? 0f : 1f;
        }
        if (cqmReview) {
            return Math.max(0f, Math.min(1f, currentTime / (float) totalTime));
        }
        if (timedOut) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, getRemaining() / (float) totalTime));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float radius = h / 2f;
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, radius, radius, backPaint);
        float fraction = getFraction();
        if (fraction > 0) {
            rect.set(0, 0, Math.max(h, w * fraction), h);
            canvas.drawRoundRect(rect, radius, radius, barPaint);
        }
        if (showTutorial) {
            String text = getContext().getString(R.string.timer_still_running);
            canvas.drawText(text, w / 2f, h / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        }
    }
}
