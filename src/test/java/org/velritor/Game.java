package org.velritor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.velritor.lime.HaxeObject;
import org.velritor.nme.GameActivity;

/**
* Plays the Haxe game's part: starts GameActivity and records each call that the game gets
*/
public class Game implements HaxeObject
{
	private final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	public volatile Thread thread;

	public static GameActivity start()
	{
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	/** The messages logged under the tag */
	public static List<String> logs(String tag)
	{
		return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).toList();
	}

	@Override
	public Object call(String function, Object[] args)
	{
		thread = Thread.currentThread();
		calls.add(function + Arrays.toString(args));
		return null;
	}

	/** The next call that the game gets, as "function[args]": runs the main looper while it waits */
	public String next() throws InterruptedException
	{
		for (int i = 0; i < 6000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			String call = calls.poll(10, TimeUnit.MILLISECONDS);
			if (call != null)
				return call;
		}
		return "nothing";
	}
}
