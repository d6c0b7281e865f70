/*
 * Stand-in for Facebook's sign-in and Graph API, which can't be reached here.
 * Sign-in: signIn() puts a token in the SDK's own cache, as for a user who logged in before, so that the SDK
 * opens the session without its log-in screen. Graph API: an in-process https handler that answers the SDK's
 * requests from a small store of users, friendships, who installed the app and scores by app. All it answers
 * comes from what a test or the example put into it.
 */
package standin;

import android.content.Context;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookGraph
{
	private static final Map<String, String> names = new HashMap<String, String>();
	private static final Map<String, String> tokens = new HashMap<String, String>();
	private static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	private static final Set<String> installed = new HashSet<String>();
	private static final Map<String, Map<String, Integer>> scores = new HashMap<String, Map<String, Integer>>();

	static
	{
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url)
			{
				return new Connection(url);
			}
		} : null);
	}

	public static void addUser(String id, String name, String token)
	{
		names.put(id, name);
		tokens.put(token, id);
		friends.put(id, new HashSet<String>());
		scores.put(id, new HashMap<String, Integer>());
	}

	public static void addFriends(String id, String friendId)
	{
		friends.get(id).add(friendId);
		friends.get(friendId).add(id);
	}

	/** The user installed the game */
	public static void install(String id)
	{
		installed.add(id);
	}

	public static void setScore(String appId, String id, int score)
	{
		scores.get(id).put(appId, score);
	}

	/** Signs in, on this device, with the token that Facebook gave the user before */
	public static void signIn(Context context, String token)
	{
		Bundle bundle = new Bundle();
		TokenCachingStrategy.putToken(bundle, token);
		TokenCachingStrategy.putExpirationDate(bundle, new Date(System.currentTimeMillis() + 86400000L));
		TokenCachingStrategy.putSource(bundle, AccessTokenSource.FACEBOOK_APPLICATION_WEB);
		TokenCachingStrategy.putPermissions(bundle, Arrays.asList("public_profile", "user_friends", "publish_actions"));
		TokenCachingStrategy.putLastRefreshDate(bundle, new Date());
		new SharedPreferencesTokenCachingStrategy(context).save(bundle);
	}

	private static JSONObject user(String id) throws JSONException
	{
		return new JSONObject().put("id", id).put("name", names.get(id));
	}

	/** Answers a Graph request: its path without the API version, its parameters (the SDK puts them all in the URL), and whether it is a POST */
	private static JSONObject answer(String path, Map<String, String> params, boolean post) throws JSONException
	{
		final String me = tokens.get(params.get("access_token"));
		if (me == null)
			throw new JSONException("Invalid OAuth access token");
		final String[] parts = path.substring(1).split("/");
		final String id = parts[0].equals("me") ? me : parts[0];
		if (!names.containsKey(id))
			throw new JSONException("Unknown object " + parts[0]);
		if (parts.length == 1)
			return user(id);

		final JSONArray data = new JSONArray();
		if (parts[1].equals("friends"))
		{
			final boolean askInstalled = String.valueOf(params.get("fields")).contains("installed");
			for (String friend : friends.get(id))
			{
				data.put(askInstalled && installed.contains(friend) ? user(friend).put("installed", true) : user(friend));
			}
		}
		else if (parts[1].equals("scores") && post && id.equals(me))
		{
			scores.get(me).put(Settings.getApplicationId(), Integer.parseInt(params.get("score")));
			return new JSONObject().put("success", true);
		}
		else if (parts[1].equals("scores"))
		{
			for (Map.Entry<String, Integer> score : scores.get(id).entrySet())
			{
				data.put(new JSONObject().put("user", user(id)).put("score", score.getValue())
						.put("application", new JSONObject().put("id", score.getKey())));
			}
		}
		else
			throw new JSONException("Unknown path " + path);
		return new JSONObject().put("data", data);
	}

	private static class Connection extends HttpURLConnection
	{
		// The SDK asks for it even for a GET; the body of a POST, gzipped, repeats the parameters of its URL
		private final ByteArrayOutputStream body = new ByteArrayOutputStream();
		private byte[] response;

		Connection(URL url)
		{
			super(url);
		}

		private void respond()
		{
			if (response != null)
				return;
			final Map<String, String> params = new HashMap<String, String>();
			for (String param : String.valueOf(url.getQuery()).split("&"))
			{
				final String[] pair = param.split("=", 2);
				params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			JSONObject json;
			try
			{
				json = answer(url.getPath().replaceFirst("^/v[0-9.]+", ""), params, "POST".equals(method));
				responseCode = HTTP_OK;
			}
			catch (JSONException e)
			{
				json = new JSONObject(Map.of("error", Map.of("message", e.getMessage(), "type", "GraphMethodException", "code", 100)));
				responseCode = HTTP_BAD_REQUEST;
			}
			response = json.toString().getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public int getResponseCode()
		{
			respond();
			return responseCode;
		}

		@Override
		public InputStream getInputStream()
		{
			respond();
			return new ByteArrayInputStream(response);
		}

		@Override
		public InputStream getErrorStream()
		{
			return getInputStream();
		}

		@Override
		public OutputStream getOutputStream()
		{
			return body;
		}

		@Override
		public void connect()
		{
		}

		@Override
		public void disconnect()
		{
		}

		@Override
		public boolean usingProxy()
		{
			return false;
		}
	}
}
