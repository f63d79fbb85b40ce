/*
 * Builds a GL surface for the fireworks only when the device reports OpenGL ES 2.0 or later, with
 * version 0x20000 meaning 2.0. It then requests an ES 2 context, puts the surface on top, and
 * attaches FireworkRenderer. Otherwise no renderer is set.
 */
package se.brisatra.quizkampen.views.opengles;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public class FireworkSurfaceView extends GLSurfaceView {
	public FireworkSurfaceView(Context context) {
		super(context);

		final ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final ConfigurationInfo configurationInfo =
				activityManager.getDeviceConfigurationInfo();

		if (configurationInfo.reqGlEsVersion >= 0x20000)
		{
			setEGLContextClientVersion(2);
			setZOrderOnTop(true);                // bring surface to top.
			// Red, green, blue and alpha of 8 bits each, a 16-bit depth buffer and no stencil.
			setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			getHolder().setFormat(PixelFormat.RGBA_8888);
			setLayerType(LAYER_TYPE_HARDWARE, new Paint());
			getHolder().setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			setRenderer(new FireworkRenderer());
		}
	}
}
