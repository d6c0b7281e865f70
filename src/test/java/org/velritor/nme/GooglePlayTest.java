/*
 * Tests CInAppPurchase against GooglePlayBilling, which Robolectric returns for any bindService
 * call with CInAppPurchase's bind intent. A purchase goes out as an intent sender request with
 * code 1001. Its result is fed back through callOnActivityResult and reaches CInAppPurchase
 * through GameActivity.onActivityResult. Game.next runs the main looper while waiting for each
 * answer.
 */
package org.velritor.nme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.Game;
import org.velritor.extension.Extension;

import standin.GooglePlayBilling;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest
{
	private GameActivity activity;
	private GooglePlayBilling store;
	private Game game = new Game();

	// The game connects from its own thread, which waits until the service connects on the main thread
	@Before
	public void connect() throws Exception
	{
		activity = Game.start();
		store = new GooglePlayBilling(activity);
		store.addItem("sword", "$1.00", "Sword", "Sharp");
		store.addItem("shield", "$2.00", "Shield", "Round");
		// Every bindService call for this intent gets the store as its service, under a Play
		// component name.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(CInAppPurchase.getBindIntent(),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		Thread[] gameThread = new Thread[1];
		Extension.mainView.queueEvent(() ->
		{
			gameThread[0] = Thread.currentThread();
			CInAppPurchase.setHaxeCB(game);
		});
		// Sleeps in steps of 10 ms, at most 1000 times, until the GL thread has run the queued
		// call and is WAITING with work posted to the main looper. Idling before then could run
		// the looper before the bind is posted.
		for (int i = 0; i < 1000 && (gameThread[0] == null || gameThread[0].getState() != Thread.State.WAITING || shadowOf(Looper.getMainLooper()).isIdle()); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String purchase(String sku, boolean paid) throws Exception
	{
		CInAppPurchase.doRequestPurchase(sku);
		// The purchase must have started a request with code 1001, the code the result below is
		// sent back with.
		assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A cancelled result carries no data; a paid one carries what store.pay returns for the
		// SKU.
		shadowOf(activity).callOnActivityResult(1001, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, paid ? store.pay(sku) : null);
		return game.next();
	}

	@Test
	public void queryGivesEachItemsDetails() throws Exception
	{
		CInAppPurchase.queryAvailableItems("sword::shield");
		assertEquals("onCompletedQuery[productId::type::price::title::description::sword::inapp::$1.00::Sword::Sharp::shield::inapp::$2.00::Shield::Round]", game.next());
	}

	@Test
	public void purchaseReportsThePaidSkuOnly() throws Exception
	{
		// The cancelled purchase comes first: the game gets an empty SKU and nothing is stored.
		assertEquals("onCompletedPurchase[]", purchase("shield", false));
		assertEquals("onCompletedPurchase[sword]", purchase("sword", true));
		assertEquals("::sword", CInAppPurchase.queryStoredItems());
	}

	@Test
	public void consumeRemovesTheItem() throws Exception
	{
		purchase("sword", true);
		CInAppPurchase.doRequestConsume("sword");
		assertEquals("onCompletedConsume[sword]", game.next());
		// After the consume, nothing is stored, so the list is empty, with no leading "::".
		assertEquals("", CInAppPurchase.queryStoredItems());
	}

	@Test
	public void restoreGivesWhatTheUserOwns() throws Exception
	{
		// Paid for outside the game, so only restore can find it.
		store.pay("shield");
		CInAppPurchase.restorePurchases();
		assertEquals("onCompletedRestore[true]", game.next());
		assertEquals("::shield", CInAppPurchase.queryStoredItems());
	}
}
