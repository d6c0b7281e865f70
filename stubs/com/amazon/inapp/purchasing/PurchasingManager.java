/*
 * Stand-in for Amazon's first in-app purchasing API (com.amazon.inapp.purchasing), which no registry serves.
 * It plays the Amazon Appstore: a catalogue, the signed-in user and what that user is entitled to, and answers
 * each request on the main thread. It answers unpaid: a purchase FAILS unless approve() was called for its SKU.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	private static final Map<String, Item> catalogue = new HashMap<String, Item>();
	private static final Map<String, Receipt> entitlements = new HashMap<String, Receipt>();
	private static final Set<String> approved = new HashSet<String>();
	private static String userId;
	private static PurchasingObserver observer;

	/** The store: puts an item in the catalogue */
	public static void addItem(Item item)
	{
		catalogue.put(item.getSku(), item);
	}

	/** The store: a user signs in, entitled to nothing yet; null signs out, and the store then FAILS */
	public static void signIn(String user)
	{
		userId = user;
		entitlements.clear();
		approved.clear();
	}

	/** The store: the user pays for the next purchase of this SKU */
	public static void approve(String sku)
	{
		approved.add(sku);
	}

	public static void registerObserver(PurchasingObserver purchasingObserver)
	{
		observer = purchasingObserver;
		answer(() -> observer.onSdkAvailable(true));
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset)
	{
		final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(userId == null
				? PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED
				: PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new HashSet<Receipt>(entitlements.values()));
		answer(() -> observer.onPurchaseUpdatesResponse(response));
	}

	public static void initiatePurchaseRequest(String sku)
	{
		Receipt receipt = null;
		PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
		if (!catalogue.containsKey(sku))
			status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
		else if (entitlements.containsKey(sku))
			status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
		else if (userId != null && approved.remove(sku))
		{
			status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
			receipt = new Receipt(sku, UUID.randomUUID().toString());
			if (catalogue.get(sku).getItemType() != Item.ItemType.CONSUMABLE)
				entitlements.put(sku, receipt);
		}
		final PurchaseResponse response = new PurchaseResponse(status, receipt);
		answer(() -> observer.onPurchaseResponse(response));
	}

	public static void initiateItemDataRequest(Set<String> skus)
	{
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (catalogue.containsKey(sku))
				items.put(sku, catalogue.get(sku));
			else
				unavailable.add(sku);
		}
		final ItemDataResponse response = new ItemDataResponse(unavailable.isEmpty()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, items);
		answer(() -> observer.onItemDataResponse(response));
	}

	public static void initiateGetUserIdRequest()
	{
		final GetUserIdResponse response = new GetUserIdResponse(userId);
		answer(() -> observer.onGetUserIdResponse(response));
	}

	private static void answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}
}
