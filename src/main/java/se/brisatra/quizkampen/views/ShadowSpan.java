/*
 * Puts a shadow under the characters it spans by setting the shadow layer on the paint each time
 * they are drawn.
 */
package se.brisatra.quizkampen.views;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A text shadow on part of a text.
 */
public class ShadowSpan extends CharacterStyle {

    private final float dx;
    private final float dy;
    private final float radius;
    private final int color;

    public ShadowSpan(float dx, float dy, float radius, int color) {
        this.dx = dx;
        this.dy = dy;
        this.radius = radius;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // A radius of 0 removes the shadow layer.
        tp.setShadowLayer(radius, dx, dy, color);
    }
}
