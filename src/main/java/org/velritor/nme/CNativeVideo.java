/*
 * Plays a video from the app's raw resources in the game's video view and tells the Haxe callback
 * when it is ready and when it ends. play sets the source and three listeners: prepared starts
 * playback, completion hides and stops the view, and an error hides it. Both ending paths send
 * onVideoCompleted.
 */
package org.velritor.nme;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

public class CNativeVideo 
{
	public static HaxeObject m_Callback;
	public static CNativeVideo m_Instance;




	public CNativeVideo()
	{
	
		m_Instance = this;
		
	}

	static public void stop()
	{
		CAspectVideoView video = GameActivity.getVideoView();
		video.setVisibility(View.INVISIBLE);
		video.stopPlayback();
	}

	/**
	 * Returns the device's Android API level.
	 */
	static public Integer SDKnumber()
	{
		 return Build.VERSION.SDK_INT;
	}

	static public void play(String szVideoNameNoExt)
	{

		final CAspectVideoView video = GameActivity.getVideoView();

		Uri path = Uri.parse("android.resource://" + GameActivity.getInstance().getPackageName() + "/raw/" + szVideoNameNoExt);
		video.setVideoURI(path);
		video.requestFocus();
		video.setVisibility(View.VISIBLE);
		
		
		
		video.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
	        public boolean onError(MediaPlayer mp, int what, int extra) 
			{
	        
				GameActivity.getVideoView().setVisibility(View.INVISIBLE);
				Log.i("video", "in onError comeplete");
				GameActivity.getInstance().runOnUiThread (new Runnable () 
				{
					public void run () 
					{
						Log.i("video", "calling onVideoCompleted");
						m_Callback.call0("onVideoCompleted");
					}
				});
	   		   // Returning true marks the error as handled, so MediaPlayer does not also call the
	   		   // completion listener and onVideoCompleted is sent once.
	   		   return true;
		}

		} );
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
		public void onCompletion(MediaPlayer mp)
		{
			   stop();
			   GameActivity.getInstance().runOnUiThread (new Runnable () 
				{
					public void run () 
					{
						m_Callback.call0("onVideoCompleted");
					}
				});

		   }
		} );
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
	        public void onPrepared(MediaPlayer mediaPlayer)
			{
				GameActivity.getInstance().runOnUiThread (new Runnable () 
				{
					public void run () 
					{
						m_Callback.call0("onReadyForPlayback");
					}
				});
	  		  // Playback starts only after preparation finishes.
	  		  GameActivity.getVideoView().start();
			}
		} );


	}


	static public void setHaxeCB(HaxeObject callback)
	{
		m_Callback = callback;
	}
	
}
