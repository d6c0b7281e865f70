/*
 * Tests CFacebookIntegration against FacebookGraph, which plays the Graph service with three
 * users. Ann is friends with Bob and Cy, only Bob has installed the app, and scores are kept per
 * app ID. Each test signs a token in on the activity, then calls logIn. The game's calls are read
 * through Game.next, which runs the main looper, where the requests start and answer.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.velritor.Game;
import org.velritor.nme.GameActivity;

import standin.FacebookGraph;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
	/**
	 * The app ID whose scores the integration reports; Bob's 70, set under the other ID, must
	 * never appear.
	 */
	private static final String APP = "100000000000001";
	private GameActivity activity;
	private Game game = new Game();

	@Before
	public void start()
	{
		// Each test is a new run of the app, but the SDK keeps the context of the first one for its token cache
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		activity = Game.start();
		FacebookGraph.addUser("1", "Ann", "ann-token");
		FacebookGraph.addUser("2", "Bob", "bob-token");
		FacebookGraph.addUser("3", "Cy", "cy-token");
		FacebookGraph.addFriends("1", "2");
		FacebookGraph.addFriends("1", "3");
		FacebookGraph.install("2");
		FacebookGraph.setScore(APP, "2", 50);
		FacebookGraph.setScore("200000000000002", "2", 70);
		FacebookGraph.setScore(APP, "3", 20);
		CFacebookIntegration.setHaxeCB(game);
	}

	private String logIn(String token) throws Exception
	{
		FacebookGraph.signIn(activity, token);
		CFacebookIntegration.logIn();
		return game.next();
	}

	@Test
	public void logInGivesTheUser() throws Exception
	{
		assertEquals("onLogInCompleted[1,Ann,ann-token]", logIn("ann-token"));
	}

	@Test
	public void friendsAreListed() throws Exception
	{
		logIn("ann-token");
		CFacebookIntegration.getFriends();
		assertEquals("onFriendsCompleted[2,Bob::3,Cy::]", game.next());
	}

	@Test
	public void installedFriendsLeaveOutTheOthers() throws Exception
	{
		logIn("ann-token");
		CFacebookIntegration.getInstalledFriends();
		assertEquals("onInstalledFriendsCompleted[2,Bob::]", game.next());
	}

	@Test
	public void scoresAreThisAppsOnceTheLastRequestAnswers() throws Exception
	{
		logIn("ann-token");
		// 42 is not a user, yet an answer still comes, listing only Bob, in one call after the
		// last request has answered.
		CFacebookIntegration.getScores("2::42");
		assertEquals("onGetScoresCompleted[2,Bob,50::]", game.next());
		// A second call, made after the first has completed, gets its own answer with nothing
		// carried over from the first.
		CFacebookIntegration.getScores("3");
		assertEquals("onGetScoresCompleted[3,Cy,20::]", game.next());
	}

	@Test
	public void postedScoreIsStored() throws Exception
	{
		logIn("ann-token");
		// The post stores 80 under Ann, and her own scores request then reads it back.
		CFacebookIntegration.postScore(80);
		assertEquals("onPostScoreCompleted[true]", game.next());
		CFacebookIntegration.getScores("1");
		assertEquals("onGetScoresCompleted[1,Ann,80::]", game.next());
	}

	@Test
	public void postFailsForAnUnknownToken() throws Exception
	{
		// FacebookGraph does not know stale-token, so log-in reports no user and the post fails.
		assertEquals("onLogInCompleted[]", logIn("stale-token"));
		CFacebookIntegration.postScore(80);
		assertEquals("onPostScoreCompleted[false]", game.next());
	}
}
