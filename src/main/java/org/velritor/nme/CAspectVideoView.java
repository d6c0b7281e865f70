package org.velritor.nme;

import android.content.Context;
import android.widget.VideoView;

/**
* The view that CNativeVideo plays into, over the game's view
*/
public class CAspectVideoView extends VideoView
{
	public CAspectVideoView(Context context)
	{
		super(context);
	}
}
