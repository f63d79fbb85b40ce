/*
 * Renders FIREWORKS Firework objects with OpenGL ES 2.0 as round, alpha-blended point sprites.
 * onSurfaceCreated builds the shader program and looks up its handles. onSurfaceChanged records
 * the size and makes a new set of fireworks for it. onDrawFrame advances each firework one step,
 * copies its particle coordinates into the shared direct buffer and draws them as points.
 * GLSurfaceView calls all three on its render thread, and they share the buffer, program handles
 * and size fields.
 */
package se.brisatra.quizkampen.views.opengles;

import android.content.res.Resources;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a few Firework rockets as GL points on a transparent surface. The scene runs from
 * -width to width and -height to height, as Firework expects: each frame a rocket climbs until
 * it has exploded, then its particles scatter and fade.
 */
public class FireworkRenderer implements GLSurfaceView.Renderer {

    private static final int FIREWORKS = 6;
    /**
     * Firework i takes COLORS[i % 6], so with FIREWORKS = 6 each colour is used exactly once.
     */
    private static final int[] COLORS = {
            Color.rgb(255, 80, 80), Color.rgb(255, 220, 60), Color.rgb(90, 200, 255),
            Color.rgb(120, 255, 120), Color.rgb(255, 120, 255), Color.rgb(255, 160, 40)};
    /** Point size in pixels per unit of Firework.particleSize. */
    private static final float POINT_SCALE = 100f;

    /**
     * Dividing by uScene maps positions of ±width and ±height to the clip-space edges ±1, so the
     * scene's origin is the centre of the surface.
     */
    private static final String VERTEX_SHADER =
            "uniform vec2 uScene;\n"
                    + "uniform float uPointSize;\n"
                    + "attribute vec2 aPosition;\n"
                    + "void main() {\n"
                    + "  gl_Position = vec4(aPosition.x / uScene.x, aPosition.y / uScene.y, 0.0, 1.0);\n"
                    + "  gl_PointSize = uPointSize;\n"
                    + "}\n";
    /**
     * gl_PointCoord runs 0..1 across a point; discarding fragments farther than 0.5 from the
     * centre (squared distance above 0.25) turns square points into discs.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform vec4 uColor;\n"
                    + "void main() {\n"
                    + "  vec2 d = gl_PointCoord - vec2(0.5);\n"
                    + "  if (dot(d, d) > 0.25) discard;\n"
                    + "  gl_FragColor = uColor;\n"
                    + "}\n";

    private final ArrayList<Firework> fireworks = new ArrayList<>();
    private final FloatBuffer points;
    private int program;
    private int positionHandle;
    private int sceneHandle;
    private int pointSizeHandle;
    private int colorHandle;
    private int width;
    private int height;

    public FireworkRenderer() {
        // Room for FIREWORK_PARTICLES x,y pairs of 4-byte floats; glVertexAttribPointer reads from
        // a direct buffer in native byte order.
        points = ByteBuffer.allocateDirect(Firework.FIREWORK_PARTICLES * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Clears to fully transparent black.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        sceneHandle = GLES20.glGetUniformLocation(program, "uScene");
        pointSizeHandle = GLES20.glGetUniformLocation(program, "uPointSize");
        colorHandle = GLES20.glGetUniformLocation(program, "uColor");
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, so a colour's alpha sets how much of what lies beneath shows
        // through.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        this.width = width;
        this.height = height;
        // Density is rounded to a whole number of at least 1: 1.5 becomes 2 and 0.4 becomes 1.
        int density = Math.max(1, Math.round(Resources.getSystem().getDisplayMetrics().density));
        // A surface change discards the old fireworks and starts new ones sized to the new
        // surface.
        fireworks.clear();
        for (int i = 0; i < FIREWORKS; i++) {
            fireworks.add(new Firework(width, height, COLORS[i % COLORS.length], density));
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Until onSurfaceChanged has supplied a size, frames are only cleared.
        if (width == 0 || height == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glUniform2f(sceneHandle, width, height);
        for (Firework firework : fireworks) {
            // A rocket moves until hasExploded is set; from then on, each frame calls explode
            // instead.
            if (!firework.hasExploded) {
                firework.move();
            } else {
                firework.explode();
            }
            // Every firework refills the same buffer from position 0, and the buffer is rewound
            // before being handed to GL so drawing starts at the first pair.
            points.position(0);
            for (int i = 0; i < Firework.FIREWORK_PARTICLES; i++) {
                points.put(firework.x[i]);
                points.put(firework.y[i]);
            }
            points.position(0);
            // Point size in pixels: a particleSize of 0.05 gives 5 px.
            GLES20.glUniform1f(pointSizeHandle, firework.particleSize * POINT_SCALE);
            GLES20.glUniform4fv(colorHandle, 1, firework.getmColorAsFloatArray(), 0);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, points);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, Firework.FIREWORK_PARTICLES);
            // The attribute array is enabled only around each draw call.
            GLES20.glDisableVertexAttribArray(positionHandle);
        }
    }
}
