/*
 * Facebook request callback that reports only whether the request succeeded, as a boolean, to the
 * Haxe method named at construction. The response is handed to the GL view's event queue so the
 * Haxe call runs on the render thread.
 */
package org.velritor.lime;

import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;

class CompleteCallback implements Request.Callback
{
    CFacebookIntegration m_Instance;
    String m_Function;
    
    public CompleteCallback(CFacebookIntegration pInstance, String function)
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
        Log.i("facebook","CompleteCallback Error: " + response.getError());
        CFacebookIntegration.m_Callback.call1(m_Function,success);
    }
}
