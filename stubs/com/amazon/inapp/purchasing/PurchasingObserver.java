/* Part of the stand-in for Amazon's first in-app purchasing API: see PurchasingManager. */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the store's answers */
public abstract class PurchasingObserver
{
	public PurchasingObserver(Context context)
	{
	}

	public abstract void onSdkAvailable(boolean isSandboxMode);

	public abstract void onGetUserIdResponse(GetUserIdResponse response);

	public abstract void onItemDataResponse(ItemDataResponse response);

	public abstract void onPurchaseResponse(PurchaseResponse response);

	public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
