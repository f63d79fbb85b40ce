package se.brisatra.quizkampen.views.opengles;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Factory for shaders
 *
 */
public class ShaderFactory {

	/** Name of the scene texture shader file */
	private static final String SCENE_TEXTURE_SHADER = "SceneTextureShader";

	/**
	 * Loads the specified shader code for use.
	 */
	public static int loadShader(Context context, String shaderName, int type) {
		// Only vertex or fragment types are accepted, because the type selects the file extension.
		if (type != GLES20.GL_VERTEX_SHADER && type != GLES20.GL_FRAGMENT_SHADER) {
			throw new RuntimeException("Invalid shader type " + type);
		}

		try {
			// For example, the scene shader of type GL_VERTEX_SHADER is read from
			// "shaders/SceneTextureShader.vert".
			String fileExt = type == GLES20.GL_VERTEX_SHADER ? ".vert" : ".frag";
			InputStream is = context.getAssets()
					.open("shaders/" + shaderName + fileExt);
			StringBuilder builder = new StringBuilder();
			int lastRead;
			// Each byte becomes one char, so shader files must be plain ASCII.
			while ((lastRead = is.read()) != -1) {
				builder.append((char)lastRead);
			}
			is.close();
			String shaderCode = builder.toString();

			// Assigns the shader code to the shader and compiles it.
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, shaderCode);
			GLES20.glCompileShader(shader);
			return shader;

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Loads the texture shader code for use.
	 */
	public static int loadSceneTextureShader(Context context, int type) {
		return loadShader(context, SCENE_TEXTURE_SHADER, type);
	}
}
