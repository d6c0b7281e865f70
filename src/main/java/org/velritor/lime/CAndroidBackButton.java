/*
 * Relays Android back-button presses to a Haxe callback object, posting each call onto the
 * inherited GL view's event queue so Haxe handles it on the render thread.
 */
package org.velritor.lime;

import org.velritor.extension.Extension;

/**
* Forwards the Android back button to Haxe
*/
public class CAndroidBackButton extends Extension
{
	public static HaxeObject m_Callback;
	
	public CAndroidBackButton()
	{

		
	}

    public static void setHaxeCB(HaxeObject callback)
    {
        m_Callback = callback;
    }


	@Override
    public void onBackButton()
    {
        CAndroidBackButton.mainView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
				m_Callback.call0("onBackButtonPressed");
            }
        });

    }

}
