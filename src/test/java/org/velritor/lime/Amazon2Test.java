/*
 * Tests how CInAppPurchaseAmazon2 turns store answers into calls to the game. Each test starts
 * GameActivity, builds a new listener on it and hands it a Game, which records every call the game
 * receives. Answers are given to the listener's response methods directly, and Game.next runs the
 * main looper while it waits, so answers posted there are delivered. Requests sent with no built
 * answer show what the SDK itself sends back, as when owned products come back empty.
 */
package org.velritor.lime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.velritor.Game;
import org.velritor.extension.Extension;
import org.velritor.nme.GameActivity;

// No Amazon Appstore answers here: the paid answers are made with the SDK's own builders and handed to the listener
@RunWith(RobolectricTestRunner.class)
public class Amazon2Test
{
	/**
	 * A new listener for each test, built after Game.start so that it gets this run's
	 * Extension.mainView.
	 */
	private CInAppPurchaseAmazon2 listener;
	private Game game = new Game();
	/**
	 * The same user goes into every built response; queryUserIdLogsIt expects this user's id in
	 * the log.
	 */
	private UserData user = new UserDataBuilder().setUserId("amzn1.user").setMarketplace("US").build();

	@Before
	public void start()
	{
		GameActivity activity = Game.start();
		listener = new CInAppPurchaseAmazon2(activity, activity, Extension.mainView);
		// Set after the listener is built, so the game callback is in place before any request is
		// made.
		CInAppPurchaseAmazon2.setHaxeCB(game);
	}

	private static Receipt receipt(String sku, ProductType type)
	{
		// The receipt id is the SKU followed by "-receipt": for example, "sword" gives
		// "sword-receipt", which the successful purchase reports after "::".
		return new ReceiptBuilder().setReceiptId(sku + "-receipt").setSku(sku).setProductType(type).setPurchaseDate(new Date()).build();
	}

	private String purchase(PurchaseResponse.RequestStatus status) throws Exception
	{
		// Hands the listener a purchase answer for sword with the given status and returns the
		// next call the game gets, so each status maps to exactly one onCompletedPurchase or
		// onFailurePurchase.
		listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setUserData(user).setReceipt(receipt("sword", ProductType.ENTITLED)).build());
		return game.next();
	}

	@Test
	public void ownedProductsAreNoneWhenTheStoreFails() throws Exception
	{
		// No answer is built here, so the store's own failure reaches the listener, which then
		// reports an empty list.
		CInAppPurchaseAmazon2.getOwnedProductIDS();
		assertEquals("onCompletedOwnedProductIDS[]", game.next());
	}

	@Test
	public void ownedProductsAreTheEntitledOnes() throws Exception
	{
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user).setHasMore(false)
				.setReceipts(List.of(receipt("sword", ProductType.ENTITLED), receipt("potion", ProductType.CONSUMABLE))).build());
		// Only the ENTITLED receipt is reported; potion is CONSUMABLE and is left out.
		assertEquals("onCompletedOwnedProductIDS[sword]", game.next());
	}

	@Test
	public void purchaseReportsTheReceiptOrWhyItFailed() throws Exception
	{
		// One request is made, then five answers are handed in, and each answer produces its own
		// call to the game.
		CInAppPurchaseAmazon2.requestPurchase("sword");
		assertEquals("onCompletedPurchase[sword::sword-receipt]", purchase(PurchaseResponse.RequestStatus.SUCCESSFUL));
		assertEquals("onFailurePurchase[Product already purchased]", purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
		assertEquals("onFailurePurchase[Unknown error failed]", purchase(PurchaseResponse.RequestStatus.FAILED));
		assertEquals("onFailurePurchase[Invalid SKU]", purchase(PurchaseResponse.RequestStatus.INVALID_SKU));
		assertEquals("onFailurePurchase[Not supported]", purchase(PurchaseResponse.RequestStatus.NOT_SUPPORTED));
	}

	@Test
	public void completePurchaseSendsTheFulfilment()
	{
		CInAppPurchaseAmazon2.completePurchase("sword-receipt");
		// No answer comes back to the game, so the check reads the SDK's log line under the tag
		// Kiwi.
		assertTrue(Game.logs("Kiwi").contains("Appstore SDK - Production Mode: d: sendNotifyFulfillment"));
	}

	@Test
	public void productDataGivesEachProduct() throws Exception
	{
		// Two SKUs are requested. The built answer marks axe as unavailable, so only sword is
		// reported, as sku::type::price::title::description.
		CInAppPurchaseAmazon2.getProductData("sword::axe");
		listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setUnavailableSkus(Set.of("axe"))
				.setProductData(Map.of("sword", new ProductBuilder().setSku("sword").setProductType(ProductType.ENTITLED)
						.setPrice("$1.00").setTitle("Sword").setDescription("Sharp").setSmallIconUrl("").build())).build());
		assertEquals("onCompletedProductDataCB[sword::ENTITLED::$1.00::Sword::Sharp]", game.next());
	}

	@Test
	public void queryUserIdLogsIt()
	{
		// The user id goes to the log under inapp, not to the game.
		CInAppPurchaseAmazon2.queryUserId();
		listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
		assertTrue(Game.logs("inapp").contains("amzn1.user"));
	}
}
