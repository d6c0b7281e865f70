package org.velritor.extension;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;

/**
* Base of the classes that hook into the game's activity
*/
public class Extension
{
	public static Activity mainActivity;
	public static Context mainContext;
	public static GLSurfaceView mainView;

	/**
	* Called when the back key is pressed
	*/
	public void onBackButton()
	{
	}
}
