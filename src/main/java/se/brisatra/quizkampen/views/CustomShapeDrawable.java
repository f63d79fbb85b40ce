/*
 * Fills the given shape with one solid colour, set on the drawable's paint when it is constructed.
 */
package se.brisatra.quizkampen.views;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * A shape filled with one colour.
 */
public class CustomShapeDrawable extends ShapeDrawable {

    public CustomShapeDrawable(Shape shape, int color) {
        super(shape);
        getPaint().setColor(color);
    }
}
