/*
 * Stand-in for the Haxe engine's renderer, which draws the game into GameActivity's GLSurfaceView.
 * The engine is not here: this renderer draws nothing.
 */
package standin;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HaxeRenderer implements GLSurfaceView.Renderer
{
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	public void onDrawFrame(GL10 gl)
	{
	}
}
