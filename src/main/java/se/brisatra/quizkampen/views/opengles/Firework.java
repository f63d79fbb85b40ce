/*
 * Simulates one firework as FIREWORK_PARTICLES particles that share a launch point below the
 * scene, wait a random number of frames, then rise together under GRAVITY in move(). When their
 * shared vertical speed turns positive, move() gives each particle its own random speed and sets
 * hasExploded. From then on, explode() damps and moves the particles, applies gravity and fades
 * the color's alpha, and calls init() to start a new launch once alpha reaches zero.
 */
package se.brisatra.quizkampen.views.opengles;

import android.graphics.Color;

public class Firework {
	/**
	 * Added to ySpeed every frame; because positions subtract speed, this slows the rise until
	 * ySpeed turns positive.
	 */
	private static final float GRAVITY = 0.0017f;
	private static final float HEIGHT_SPEED_LOWER_FACTOR = -0.001869919f;
	private static final float HEIGHT_SPEED_UPPER_FACTOR = 0.000542005f;
	public static final int FIREWORK_PARTICLES = 100;
	private long framesUntilLaunch;
	private final int mColor;
	public float[] x = new float[FIREWORK_PARTICLES];
	public float[] y = new float[FIREWORK_PARTICLES];
	private float[] xSpeed = new float[FIREWORK_PARTICLES];
	private float[] ySpeed = new float[FIREWORK_PARTICLES];
	private float mDensity;
	private float mSceneWidth;
	private float mSceneHeight;
	public boolean hasExploded;
	public float particleSize;
	private float[] mColorAsFloatArray;
	public float[] getmColorAsFloatArray() {
		return mColorAsFloatArray;
	}


	public Firework(int sceneWidth, int sceneHeight, int color, int density)
	{
		this.mDensity = density;
		this.mSceneWidth = sceneWidth;
		this.mSceneHeight = sceneHeight;
		this.mColor = color;
		init();
	}

	/**
	 * Returns a value in (-1, 1) with a random sign, so the launch x lies in (-sceneWidth,
	 * sceneWidth).
	 */
	private float rand()
	{
		boolean neg = Math.random() < 0.5;
		float val = (float)(Math.random());
		if(neg)
			val = -val;
		return val;
	}

	private void init()
	{
		//Random launch pos.
		float xLoc = rand() * mSceneWidth;
		float xSpeed = -0.5f + (float)(Math.random()) * 1;
		// Always negative. For a height of 1000 it falls between about -1.87 and -1.33, so gravity
		// needs roughly 780 to 1100 frames to flip it.
		float ySpeed = mSceneHeight * HEIGHT_SPEED_LOWER_FACTOR + (float)(Math.random()) * mSceneHeight * HEIGHT_SPEED_UPPER_FACTOR;
		// RGBA in 0..1; index 3 is the alpha that explode() fades, and init() rebuilds it from
		// mColor.
		mColorAsFloatArray = new float[]{(Color.red(mColor) / 255f), (Color.green(mColor) / 255f),(Color.blue(mColor) / 255f), (Color.alpha(mColor) / 255f)};

		for(int loop = 0; loop < FIREWORK_PARTICLES; loop++)
		{
			x[loop] = xLoc;
			y[loop] = -mSceneHeight - 10;
			this.xSpeed[loop] = xSpeed;
			this.ySpeed[loop] = ySpeed;
		}

		// Launch delay of 0 to 400 frames, counted down by move().
		this.framesUntilLaunch = Math.round(Math.random() * 400);
		particleSize = (0.020833332f * mDensity) + ((float)Math.random() * 0.0125f * mDensity);
		hasExploded = false;

	}

	void move()
	{
		for(int loop = 0; loop < FIREWORK_PARTICLES; loop++)
		{
			// Particles stay still before launch, but the counter still drops each frame.
			if(framesUntilLaunch <= 0)
			{
				x[loop] += -xSpeed[loop];
				y[loop] += -ySpeed[loop];
				ySpeed[loop] += GRAVITY; //Add gravity
			}
		}

		framesUntilLaunch-=1;

		//Explode?
		if(ySpeed[0] > 0)
		{
			for(int loop = 0; loop < FIREWORK_PARTICLES; loop++)
			{
				//Random speed single particle.
				float xSpd = (float)Math.random() * 3f - 1.5f;
				float ySpd = (float)Math.random() * 3f - 1.5f;
				xSpeed[loop] = xSpd;
				ySpeed[loop] = ySpd;
			}
			hasExploded = true;
		}
	}

	void explode()
	{
		for(int loop = 0; loop < FIREWORK_PARTICLES; loop++)
		{
			// Damps horizontal speed by 0.1% per frame.
			xSpeed[loop] *= .999;
			x[loop] += -xSpeed[loop];
			y[loop] += -ySpeed[loop];
			ySpeed[loop] += GRAVITY; //Add gravity
		}
		// Alpha falls 0.0004 per frame, so a full-alpha color fades in 2500 frames before init()
		// relaunches.
		if (mColorAsFloatArray[3] > 0) {
			mColorAsFloatArray[3] -= 0.0004f;
		} else {
			init();
		}
	}
}
