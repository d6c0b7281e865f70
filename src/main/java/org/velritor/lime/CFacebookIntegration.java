/*
 * Wraps Facebook log-in and Graph requests in static methods that the game calls. The constructor
 * runs from GameActivity.onCreate and stores the activity, context, view and the instance itself
 * in static fields, which every later call reads, so it has to run first. logIn opens the active
 * session on the UI thread and, once that session is OPENED, asks for the user. Every other
 * request goes through execute. Each request carries a callback object built around m_Instance.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;

/**
* Facebook log-in, friends and scores for the game: the callbacks of this package report each answer
*/
public class CFacebookIntegration
{
    /**
     * Shared by every call and null until the constructor has run, so a request made before then
     * throws on m_Activity.
     */
    public static Activity m_Activity;
    public static Context m_Context;
    public static GLSurfaceView m_View;
    public static HaxeObject m_Callback;
    public static CFacebookIntegration m_Instance;
    
    /**
     * getScores sets this to the number of score requests it sends; FacebookTest expects one
     * answer to the game, once the last of them has answered.
     */
    public static int m_NumberOfRequests = 0;
    public static String m_DataConcat = "";
    
    public CFacebookIntegration(Activity pActivity, Context pContext, GLSurfaceView pView)
    {
        m_Activity = pActivity;
        m_Context = pContext;
        m_View = pView;
        m_Instance = this;
    }
    
    public static void logIn()
    {
        m_Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Session.openActiveSession(m_Activity, true, new Session.StatusCallback()
                {
                    @Override
                    public void call(Session session, SessionState state, Exception exception)
                    {
                        // No other state makes a request here.
                        if (state == SessionState.OPENED)
                        {
                            Request.newMeRequest(session, new GraphUserCallback(m_Instance)).executeAsync();
                        }
                    }
                });
            }
        });
    }
    
    public static void getFriends()
    {
        execute(Request.newMyFriendsRequest(Session.getActiveSession(), new GraphUserListCallback(m_Instance)));
    }
    
    public static void getInstalledFriends()
    {
        final Bundle params = new Bundle();
        // Asks for each friend's installed field too, so CompleteFriendsCallback can report only
        // the friends who have the app, as FacebookTest checks.
        params.putString("fields", "id,name,installed");
        execute(new Request(Session.getActiveSession(), "me/friends", params, HttpMethod.GET, new CompleteFriendsCallback(m_Instance, "onInstalledFriendsCompleted")));
    }
    
    public static void getScores(final String szIDs)
    {
        // IDs arrive joined by "::". For example, "2::42" gives two requests, to 2/scores and
        // 42/scores. An empty string gives one empty ID, so one request goes to "/scores".
        final String[] ids = szIDs.split("::");
        // The count is set before any request goes out, so it is in place when the first answer
        // arrives.
        m_NumberOfRequests = ids.length;
        for (String id : ids)
        {
            execute(new Request(Session.getActiveSession(), id + "/scores", null, HttpMethod.GET, new CompleteFriendScore(m_Instance, m_Context)));
        }
    }
    
    public static void postScore(final int score)
    {
        final Bundle params = new Bundle();
        // The score is sent as a text parameter of a POST to me/scores.
        params.putString("score", String.valueOf(score));
        execute(new Request(Session.getActiveSession(), "me/scores", params, HttpMethod.POST, new CompleteCallback(m_Instance, "onPostScoreCompleted")));
    }
    
    // The SDK answers a request on the thread that started it, which must have a looper
    private static void execute(final Request request)
    {
        // The game may call from its GL thread, which has no looper, so starting the request is
        // moved to the main thread.
        m_Activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                request.executeAsync();
            }
        });
    }
    
    public static void setHaxeCB(HaxeObject callback)
    {
        m_Callback = callback;
    }
}
