/*
 * Turns raw touch events into press feedback for one button. Down presses it, and a move switches
 * the pressed look as the finger leaves or re-enters the button. Up clicks only if the button is
 * still pressed and the finger is inside. mPressed carries the state between events, so one helper
 * serves one button at a time.
 */
package se.brisatra.quizkampen.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for a button with auto-fitted text: while pressed the text takes the pressed
 * size (moved by the given offsets) and the button shows its pressed state; a release on the
 * button clicks it.
 */
public class FeoShrinkTextOnTouchHelper {

    private boolean mPressed;

    public FeoShrinkTextOnTouchHelper() {
    }

    /**
     * Always consumes the event.
     */
    public boolean handleTouch(View button, FeoAutoFitTextView2 textView, MotionEvent event,
                               int pressedTextSizePx, int normalTextSizePx, int pressedOffsetX, int pressedOffsetY) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(button, textView, true, pressedTextSizePx, pressedOffsetX, pressedOffsetY);
                break;
            case MotionEvent.ACTION_MOVE:
                boolean inside = isInside(button, event);
                // Acts only when the finger crosses the edge, so the text size is not forced again
                // on every move event.
                if (inside != mPressed) {
                    setPressed(button, textView, inside, inside ? pressedTextSizePx : normalTextSizePx, pressedOffsetX, pressedOffsetY);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Read before setPressed clears mPressed.
                boolean click = mPressed && isInside(button, event);
                setPressed(button, textView, false, normalTextSizePx, pressedOffsetX, pressedOffsetY);
                if (click) {
                    button.performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(button, textView, false, normalTextSizePx, pressedOffsetX, pressedOffsetY);
                break;
            default:
                break;
        }
        return true;
    }

    private void setPressed(View button, FeoAutoFitTextView2 textView, boolean pressed, int textSizePx, int offsetX, int offsetY) {
        mPressed = pressed;
        button.setPressed(pressed);
        // A size of 0 or less keeps the current text size, and only the offsets change.
        if (textSizePx > 0) {
            textView.forceTextSize(textSizePx);
        }
        textView.setTranslationX(pressed ? offsetX : 0);
        textView.setTranslationY(pressed ? offsetY : 0);
    }

    private static boolean isInside(View view, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Event coordinates are relative to the view, so its own area runs from 0 to its width and
        // height, edges included.
        return x >= 0 && y >= 0 && x <= view.getWidth() && y <= view.getHeight();
    }
}
