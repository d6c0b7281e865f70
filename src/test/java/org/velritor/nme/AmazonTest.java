/*
 * Tests CInAppPurchaseAmazon against PurchasingManager, which holds a catalogue, the signed-in
 * user and that user's entitlements, and answers on the main looper. Each test starts the
 * activity, adds a sword for sale and signs a user in. Signing in clears entitlements and
 * approvals, so each test starts owning nothing.
 */
package org.velritor.nme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.Game;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest
{
	private Game game = new Game();

	@Before
	public void start()
	{
		Game.start();
		PurchasingManager.addItem(new Item("sword", Item.ItemType.ENTITLED, "$1.00", "Sword", "Sharp"));
		PurchasingManager.signIn("amzn1.user");
		CInAppPurchaseAmazon.setHaxeCB(game);
	}

	@Test
	public void purchaseReportsThePaidSkuOnly() throws Exception
	{
		CInAppPurchaseAmazon.doRequestPurchase("sword");
		// The sword is not approved, so the store answers FAILED and the game gets an empty SKU.
		assertEquals("onCompletedPurchase[]", game.next());
		PurchasingManager.approve("sword");
		CInAppPurchaseAmazon.doRequestPurchase("sword");
		assertEquals("onCompletedPurchase[sword]", game.next());
		// Each stored SKU is preceded by "::", so one item gives "::sword".
		assertEquals("::sword", CInAppPurchaseAmazon.queryStoredItems());
	}

	@Test
	public void restoreGivesTheEntitlementsOrFails() throws Exception
	{
		PurchasingManager.approve("sword");
		CInAppPurchaseAmazon.doRequestPurchase("sword");
		game.next();
		// The activity is started a second time, and restore rebuilds the stored list from the
		// store's entitlements.
		Game.start();
		CInAppPurchaseAmazon.restorePurchases();
		assertEquals("onCompletedRestore[true]", game.next());
		assertEquals("::sword", CInAppPurchaseAmazon.queryStoredItems());

		// Signing out makes the updates request fail, so restore reports false.
		PurchasingManager.signIn(null);
		CInAppPurchaseAmazon.restorePurchases();
		assertEquals("onCompletedRestore[false]", game.next());
	}

	@Test
	public void queryGivesEachItemAndLogsTheUnavailable() throws Exception
	{
		CInAppPurchaseAmazon.queryAvailableItems("sword::axe");
		assertEquals("onCompletedQuery[TitlenullSkunullDescription::Sword::ENTITLED::sword::$1.00::Sharp]", game.next());
		// axe is not in the catalogue, so it is logged under inapp and left out of the answer.
		assertTrue(Game.logs("inapp").contains("Unavailable SKU:axe"));
	}

	@Test
	public void queryUserIdLogsIt()
	{
		CInAppPurchaseAmazon.queryUserId();
		// The user id answer is posted to the main looper, so the looper is run by hand before the
		// log is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Game.logs("inapp").contains("amzn1.user"));
	}
}
