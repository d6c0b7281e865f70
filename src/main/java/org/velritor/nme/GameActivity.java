/*
 * Builds the screen as a FrameLayout with the GL view below the video view, which starts hidden.
 * It then publishes the activity, context and GL view in Extension's static fields and creates
 * each integration object. Only the back-button extension is kept in a list, and only the Google
 * Play purchase object is kept in a field. Back presses go to the listed extensions. Activity
 * results go first to purchases and then to the Facebook session. Destruction releases the
 * purchase object.
 */
package org.velritor.nme;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.Session;

import java.util.ArrayList;

import org.velritor.extension.Extension;
import org.velritor.lime.CAndroidBackButton;
import org.velritor.lime.CFacebookIntegration;
import org.velritor.lime.CInAppPurchaseAmazon2;

import standin.HaxeRenderer;

/**
* The game's activity: its view, the video view over it, and every class that needs an instance
*/
public class GameActivity extends Activity
{
	/**
	 * Static so that other classes can reach the running activity and its video view; each
	 * onCreate replaces both.
	 */
	private static GameActivity m_Instance;
	private static CAspectVideoView m_VideoView;
	private CInAppPurchase m_InAppPurchase;
	private ArrayList<Extension> m_Extensions = new ArrayList<Extension>();

	public static GameActivity getInstance()
	{
		return m_Instance;
	}

	public static CAspectVideoView getVideoView()
	{
		return m_VideoView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_Instance = this;

		GLSurfaceView view = new GLSurfaceView(this);
		view.setRenderer(new HaxeRenderer());
		m_VideoView = new CAspectVideoView(this);
		m_VideoView.setVisibility(View.INVISIBLE);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(view);
		layout.addView(m_VideoView);
		setContentView(layout);

		// Set before the objects below are built, so any of them that reads these fields sees this
		// activity's values.
		Extension.mainActivity = this;
		Extension.mainContext = this;
		Extension.mainView = view;

		m_Extensions.add(new CAndroidBackButton());
		new CNativeVideo();
		m_InAppPurchase = new CInAppPurchase();
		new CInAppPurchaseAmazon(this);
		new CInAppPurchaseAmazon2(this, this, view);
		new CFacebookIntegration(this, this, view);
	}

	@Override
	public void onBackPressed()
	{
		// There is no super call, so the back key does not finish the activity the way Activity's
		// default does.
		for (Extension extension : m_Extensions)
		{
			extension.onBackButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		CInAppPurchase.processActivityResult(requestCode, resultCode, data);
		// Both handlers see every result. The Facebook session is told only when one is active,
		// because getActiveSession gives null otherwise.
		Session session = Session.getActiveSession();
		if (session != null)
		{
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		// m_InAppPurchase is assigned in onCreate, so this relies on onCreate having run.
		m_InAppPurchase.destroy();
		super.onDestroy();
	}
}
