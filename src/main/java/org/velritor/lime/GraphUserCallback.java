/*
 * Reports a Facebook login to Haxe's onLogInCompleted on the GL view's thread. The value is
 * "id,name,accessToken" when a user came back, or an empty string otherwise.
 */
package org.velritor.lime;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

class GraphUserCallback implements Request.GraphUserCallback
{
    CFacebookIntegration m_Instance;
    
    public GraphUserCallback(CFacebookIntegration pInstance)
    {
        m_Instance = pInstance;
    }
    
    @Override
    public void onCompleted(final GraphUser user, final Response response)
    {
        CFacebookIntegration.m_View.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                completed(user, response);
            }
        });
    }
    
    public void completed(GraphUser user, Response response)
    {
        String id = "";
        if (user != null)
        {
            // The token is read from the active session, so one has to exist whenever a user is
            // returned.
            id = user.getId() + "," + user.getName() + "," + Session.getActiveSession().getAccessToken();
        }
        
        CFacebookIntegration.m_Callback.call1("onLogInCompleted",id);
    }
}
