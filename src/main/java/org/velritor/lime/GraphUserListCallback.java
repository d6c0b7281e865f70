/*
 * Sends a Facebook user list to Haxe's onFriendsCompleted on the GL view's thread, as one string
 * of "id,name::" entries.
 */
package org.velritor.lime;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;

import java.util.List;

class GraphUserListCallback implements Request.GraphUserListCallback
{
    CFacebookIntegration m_Instance;
    
    public GraphUserListCallback(CFacebookIntegration pInstance)
    {
        m_Instance = pInstance;
    }
    
    @Override
    public void onCompleted(final List<GraphUser> users, final Response response)
    {
        CFacebookIntegration.m_View.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                completed(users, response);
            }
        });
    }
    
    public void completed(List<GraphUser> users, Response response)
    {
        String concat = "";
        // A null list gives an empty string; otherwise every user is included with no filtering,
        // e.g. two users give "1,nameA::2,nameB::" with a trailing separator.
        if(users != null)
        {
            for(GraphUser user : users)
            {
                concat += user.getId() + "," + user.getName() + "::";
            }
        }
        
        CFacebookIntegration.m_Callback.call1("onFriendsCompleted",concat);
    }
}
