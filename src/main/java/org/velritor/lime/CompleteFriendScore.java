/*
 * Handles one of several Facebook score requests that share static state on CFacebookIntegration.
 * Each response appends at most one "id,name,score::" entry to a shared string and decrements the
 * outstanding-request count. The response that brings the count to zero sends the whole string to
 * Haxe and clears it. The count has to equal the number of requests issued, or the report fires
 * early or never.
 */
package org.velritor.lime;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.inertiasoftware.darkmoorpaid.R;

import org.json.JSONArray;
import org.json.JSONObject;

class CompleteFriendScore implements Request.Callback
{
    CFacebookIntegration m_Instance;
    Context m_Context;
    
    public CompleteFriendScore(CFacebookIntegration pInstance, Context pContext)
    {
        m_Instance = pInstance;
        m_Context = pContext;
    }
    
    @Override
    public void onCompleted(final Response response)
    {
        // Changes this class makes to the shared counter and string therefore happen on the GL
        // view's thread.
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
        final boolean error = (response.getError() != null);
        
        if(error)
        {
            Log.e("facebook",response.getError().toString());
        }
        else
        {
            processJSON(response);
        }
        
        // Decremented for failed requests too, so an error still counts as answered; e.g. with
        // three requests the third response, success or not, triggers the report.
        CFacebookIntegration.m_NumberOfRequests--;
        
        // Report the collected scores once every request has answered
        if(CFacebookIntegration.m_NumberOfRequests == 0)
        {
            String concat = CFacebookIntegration.m_DataConcat;
            // Cleared before the call so the next round of requests starts from an empty string.
            CFacebookIntegration.m_DataConcat = "";
            
            CFacebookIntegration.m_Callback.call1("onGetScoresCompleted",concat);
        }
    }
    
    public void processJSON(final Response response)
    {
        final GraphObject graphObject = response.getGraphObject();
        final JSONObject innerJSONObject = graphObject.getInnerJSONObject();
        
        try
        {
            final JSONArray scores = innerJSONObject.getJSONArray("data");
            
            if(scores != null)
            {
                for(int i=0; i<scores.length();i++)
                {
                    final JSONObject jScore = scores.getJSONObject(i);

                    if(jScore != null)
                    {
                        // A missing score, user or application field throws, which is caught below
                        // and ends processing of this response without appending anything.
                        final int score = jScore.getInt("score");
                        
                        final JSONObject user = jScore.getJSONObject("user");
                        final JSONObject application = jScore.getJSONObject("application");

                        if(user != null && application != null)
                        {
                            final Resources res = m_Context.getResources();

                            // Only the first score belonging to this app is used
                            if(application.getString("id").equalsIgnoreCase(res.getString(R.string.app_id)))
                            {
                                // Each entry ends with "::", so the reported string has a trailing
                                // separator, e.g. "12,nameA,300::".
                                CFacebookIntegration.m_DataConcat += user.getString("id") + "," + user.getString("name") + "," + score + "::";
                                
                                break;
                            }
                        }
                    }
                }
            }
            
        }
        catch(Exception e)
        {
            Log.i("facebook", "Exception: " + e.toString());  
        }
    }
}
