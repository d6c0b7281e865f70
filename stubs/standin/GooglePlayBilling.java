/*
 * Stand-in for Google Play's billing service (in-app billing, version 3), which only a device with the store has.
 * It holds a catalogue and what the user owns. It answers unpaid: nothing is owned and no purchase completes
 * until pay() is called for it, which also gives the result that the store's purchase screen returns.
 */
package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class GooglePlayBilling extends IInAppBillingService.Stub
{
	private final Context context;
	private final Map<String, String> catalogue = new HashMap<String, String>();
	private final Map<String, String> owned = new HashMap<String, String>();

	public GooglePlayBilling(Context context)
	{
		this.context = context;
	}

	public void addItem(String sku, String price, String title, String description)
	{
		catalogue.put(sku, new JSONObject(Map.of("productId", sku, "type", "inapp", "price", price, "title", title, "description", description)).toString());
	}

	/** The user pays on the store's purchase screen: the result that the screen returns */
	public Intent pay(String sku)
	{
		owned.put(sku, UUID.randomUUID().toString());
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku)).putExtra("INAPP_DATA_SIGNATURE", "");
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion == 3 ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (owned.containsKey(sku))
			return response(7);
		if (!catalogue.containsKey(sku))
			return response(4);
		Bundle bundle = response(0);
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> purchases = new ArrayList<String>();
		for (String sku : owned.keySet())
			purchases.add(purchaseData(sku));
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.values().remove(purchaseToken) ? 0 : 8;
	}

	private String purchaseData(String sku)
	{
		return new JSONObject(Map.of("productId", sku, "purchaseToken", owned.get(sku))).toString();
	}

	private static Bundle response(int responseCode)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}
}
