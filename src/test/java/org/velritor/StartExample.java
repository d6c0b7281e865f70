package org.velritor;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.velritor.lime.CAndroidBackButton;
import org.velritor.nme.GameActivity;

/**
* The start, no test: runs GameActivity in Robolectric (the Android host here), hands CAndroidBackButton a
* HaxeObject that prints each call it gets, as the game would receive it, and presses the back key.
* mvn test -Dtest=StartExample
*/
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		CountDownLatch called = new CountDownLatch(1);
		CAndroidBackButton.setHaxeCB((function, args) ->
		{
			System.out.println("game: " + function + Arrays.toString(args));
			called.countDown();
			return null;
		});
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		called.await(10, TimeUnit.SECONDS);
	}
}
