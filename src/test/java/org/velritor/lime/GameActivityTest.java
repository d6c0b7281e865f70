/*
 * Tests the parts that need a running GameActivity: the back key, CFunctionExtension's toast, key
 * hash and file checks, and CNativeVideo playing into the activity's video view. Calls to the game
 * are read through Game. Robolectric shadows take the place of the package manager, toasts, the
 * log and the video player, and the tests fire the player's listeners by hand.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.velritor.Game;
import org.velritor.nme.CAspectVideoView;
import org.velritor.nme.CNativeVideo;
import org.velritor.nme.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
	private GameActivity activity;
	private Game game = new Game();

	@Before
	public void start()
	{
		activity = Game.start();
	}

	@Test
	public void backKeyReachesTheGameOnItsThread() throws Exception
	{
		CAndroidBackButton.setHaxeCB(game);
		// The back key is sent as a down event and then an up event. The call must arrive on the
		// GL thread, not the main one.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("onBackButtonPressed[]", game.next());
		assertTrue(game.thread.getName().startsWith("GLThread"));
	}

	@Test
	public void nativeMessageShowsALongToast()
	{
		CFunctionExtension.nativeMessage("Game saved");
		assertEquals("Game saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void printHashKeyLogsTheDigestOfTheSignature() throws Exception
	{
		// Any bytes will do here, since the expected log is recomputed from them below.
		Signature signature = new Signature("308201a2a003020102");
		// Puts the signature on this package's info, where printHashKey reads it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = new Signature[]{ signature };
		CFunctionExtension.printHashKey();
		// The expected value is the SHA-1 digest of the signature bytes in Base64 with default
		// flags, which ends in a newline.
		byte[] digest = MessageDigest.getInstance("SHA").digest(signature.toByteArray());
		assertEquals(List.of(Base64.encodeToString(digest, Base64.DEFAULT)), Game.logs("KeyHash:"));
	}

	@Test
	public void getFilePathLogsTheLengthOrTheError() throws Exception
	{
		File file = File.createTempFile("level", ".dat");
		// Three bytes, so the expected log is "length: 3".
		Files.write(file.toPath(), new byte[]{ 1, 2, 3 });
		CFunctionExtension.getFilePath(file.getPath());
		// The missing file logs nothing under NativeFunctions; its exception is logged under the
		// tag NAtiveFunction.
		CFunctionExtension.getFilePath(file.getPath() + ".missing");
		assertEquals(List.of("length: 3"), Game.logs("NativeFunctions"));
		assertTrue(Game.logs("NAtiveFunction").get(0).contains("FileNotFoundException"));
	}

	@Test
	public void videoPlaysThenReportsItsEnd() throws Exception
	{
		CNativeVideo.setHaxeCB(game);
		CAspectVideoView video = GameActivity.getVideoView();
		ShadowVideoView player = shadowOf(video);
		CNativeVideo.play("intro");
		// The name is resolved as a raw resource of the app's package, so "intro" ends in
		// /raw/intro.
		assertEquals("android.resource://com.inertiasoftware.darkmoorpaid/raw/intro", player.getVideoURIString());
		assertEquals(View.VISIBLE, video.getVisibility());

		// Once prepared, the game is told it can play and the video starts.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals("onReadyForPlayback[]", game.next());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		// On completion, the game is told, the video stops and the view is hidden again.
		player.getOnCompletionListener().onCompletion(null);
		assertEquals("onVideoCompleted[]", game.next());
		assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
		assertEquals(View.INVISIBLE, video.getVisibility());
	}

	@Test
	public void videoErrorHidesItAndStopStopsIt() throws Exception
	{
		CNativeVideo.setHaxeCB(game);
		CAspectVideoView video = GameActivity.getVideoView();
		CNativeVideo.play("missing");
		// An error is reported to the game as a completion too, and it hides the view.
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		assertEquals("onVideoCompleted[]", game.next());
		assertEquals(View.INVISIBLE, video.getVisibility());

		CNativeVideo.play("intro");
		// stop hides the view and stops the player even right after play, before the video is
		// prepared.
		CNativeVideo.stop();
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		// SDKnumber is expected to give the API level the test runs at, 35.
		assertEquals(35, (int) CNativeVideo.SDKnumber());
	}
}
