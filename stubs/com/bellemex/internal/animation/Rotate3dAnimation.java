/* Stand-in for the Bellemex ad SDK (not rebuilt; see README). */
package com.bellemex.internal.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Turns a view in from 90 degrees about the X or Y axis through its centre. */
public class Rotate3dAnimation extends Animation {

    public enum ReferenceAxis { XDirection, YDirection }

    private final ReferenceAxis axis;
    private final float fromDegrees;
    private final float toDegrees;
    private float centerX;
    private float centerY;
    private Camera camera;

    public Rotate3dAnimation(ReferenceAxis axis, float fromDegrees, float toDegrees) {
        this.axis = axis;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        camera.save();
        if (axis == ReferenceAxis.XDirection) {
            camera.rotateX(degrees);
        } else {
            camera.rotateY(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
