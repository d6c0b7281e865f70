/*
 * Turns a Facebook friends response into an "id,name::" string of friends who have the app
 * installed. It sends that string, on the GL view's thread, to the Haxe method named at
 * construction. An error or an unreadable response still triggers the callback, with an empty
 * string.
 */
package org.velritor.lime;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import java.util.List;

class CompleteFriendsCallback implements Request.Callback
{
    CFacebookIntegration m_Instance;
    String m_Function;
    
    public CompleteFriendsCallback(CFacebookIntegration pInstance, String function)
    {
        m_Instance = pInstance;
        m_Function = function;
    }
    
    @Override
    public void onCompleted(final Response response)
    {
        CFacebookIntegration.m_View.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                completed(response);
            }
        });
    }
    
    public void completed(final Response response)
    {
        final boolean success = (response.getError() == null);
        String concat = "";
        
        if(success)
        {
            final List<GraphUser> friends = getResults(response);
            if (friends != null)
            {
                for (GraphUser friend : friends)
                {
                    // Only friends who have installed the app
                    final Object installed = friend.getProperty("installed");
                    // Friends without an "installed" property are skipped; e.g. two installed
                    // friends give "1,nameA::2,nameB::", with a trailing separator.
                    if(installed != null)
                        concat += friend.getId() + "," + friend.getName() + "::";
                }
            }
        }
        
        CFacebookIntegration.m_Callback.call1(m_Function,concat);
    }
    
    /**
     * Returns null when the response cannot be read as a multi-result or has no data list, which
     * completed treats as no friends.
     */
    private List<GraphUser> getResults(Response response) {
        GraphMultiResult multiResult = response.getGraphObjectAs(GraphMultiResult.class);
        if (multiResult != null)
        {
            GraphObjectList<GraphObject> data = multiResult.getData();
            if (data != null)
            {
                return data.castToListOf(GraphUser.class);
            }
        }
        return null;
    }
}
