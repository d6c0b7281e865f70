/*
 * Bridges the Amazon in-app purchasing SDK to the same Haxe callbacks as the Google Play class.
 * The static request methods start requests through PurchasingManager. The SDK answers
 * asynchronously by calling this observer, which the constructor registers, so the constructor
 * must run before any request. Each response updates the product-to-token map where it applies and
 * posts a Haxe callback to the UI thread.
 */
package org.velritor.nme;

import android.app.Activity;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CInAppPurchaseAmazon extends PurchasingObserver {
	
	public static HaxeObject m_Callback;
	/**
	 * Maps SKU to purchase token; purchases and restores fill it, and it is created in the
	 * constructor.
	 */
	private static HashMap<String, String> purchasedItems;
	private static CInAppPurchaseAmazon m_Instance;
	
	public static boolean m_bSuccess = false;
	public static String m_szConcat = "";
	
	public static String m_szSku = "";
	

	public CInAppPurchaseAmazon(Activity activity) {
		super(activity);
		m_Instance = this;
		purchasedItems = new HashMap<String, String>();
		PurchasingManager.registerObserver(this);
	}
	
	/**
	 * Starts from the first offset; onPurchaseUpdatesResponse requests any further pages itself.
	 */
	public static void restorePurchases()
	{
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		
	}

	/**
	 * Stores the receipt token on success and reports the SKU as onCompletedPurchase. Every other
	 * status reports an empty string, because the SKU is read only from a successful receipt.
	 */
	@Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) 
	{
	    String sku = "";
		switch(purchaseResponse.getPurchaseRequestStatus()) 
		{
	        case SUCCESSFUL:
	            sku = purchaseResponse.getReceipt().getSku();
				String purchaseToken = purchaseResponse.getReceipt().getPurchaseToken();
				purchasedItems.put(sku, purchaseToken);
				
				//success
				break;
			case ALREADY_ENTITLED:
				trace("inapp", "you already own this, good job!");
				break;
			case FAILED:
				//failured
				trace("inapp", "failed " + sku );
				
				break;
			case INVALID_SKU:
				//sku doesnt exist:
				trace("inapp", "invalid_sku " + sku);
				break;
		}
		
		 m_szSku = sku;
		 GameActivity.getInstance().runOnUiThread (new Runnable () 
		   {
				   public void run () 
				   {
				   	m_Callback.call("onCompletedPurchase", new Object[]{ m_szSku });
				   }
		   });
		 

	  	 	 
	}
	
	/**
	 * Builds one string sent as onCompletedQuery: a fixed leading token, then five fields per item
	 * in the order title, type, sku, price, description, each preceded by "::". A failed request
	 * sends an empty string.
	 */
	@Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) 
	{
		String concat="";
		switch(itemDataResponse.getItemDataRequestStatus())
		{
	        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS: //do the same as SUCCESSFUL
	            // Get unavailable SKUs
	            for(String s : itemDataResponse.getUnavailableSkus()) {
	            	trace("inapp", "Unavailable SKU:" + s);
	            }
	        case SUCCESSFUL:
	            // Get item data
				concat = concat+"Title" + "null" + "Sku" + "null" + "Description";

	            // Items appear in the map's key order.
	            Map<String, Item> itemData = itemDataResponse.getItemData();
				for(String key : itemData.keySet()) 
				{
					Item i = itemData.get(key);
					concat=concat+("::"+i.getTitle()+"::" + i.getItemType() + "::"+i.getSku()+"::" + i.getPrice() + "::" + i.getDescription());
					trace("inapp", String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", 
	                        i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
				}
				break;
			case FAILED:
				trace("inapp", "failed");
				break;
		}
		
		m_szConcat = concat;
		GameActivity.getInstance().runOnUiThread (new Runnable () 
		{
			public void run () 
			{
				m_Callback.call("onCompletedQuery", new Object[]{ m_szConcat });
			}
		 });
	}
	
	/**
	 * Merges each page's receipts into the map and, while more remain, requests the next page from
	 * the returned offset. Only the last page triggers onCompletedRestore, and its flag reflects
	 * that page's status alone.
	 */
	@Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdateResponse) 
	{
	    	boolean bSuccess = true;
			switch (purchaseUpdateResponse.getPurchaseUpdatesRequestStatus()) 
			{
	            case SUCCESSFUL:
	            	for (Receipt receipt : purchaseUpdateResponse.getReceipts()) 
	            	{
	            		String sku = receipt.getSku();
						String purchaseToken = receipt.getPurchaseToken();
						purchasedItems.put(sku, purchaseToken);
					}
				  	break;
	            case FAILED:
					trace("inapp", "failed");
					bSuccess = false;
		            break;
			   
	        }

	        if (purchaseUpdateResponse.isMore()) 
			{
	            PurchasingManager.initiatePurchaseUpdatesRequest(purchaseUpdateResponse.getOffset());
	        } 
			else
			{
				m_bSuccess = bSuccess;
				GameActivity.getInstance().runOnUiThread (new Runnable ()
				{
					public void run () 
					{
						m_Callback.call("onCompletedRestore", new Object[]{ m_bSuccess });
					}
				});
				
	        }    
			
	}
    
    @Override
    public void onSdkAvailable(boolean isSandboxMode) 
	{
		trace("inapp", "sandbox mode: " + isSandboxMode);
	}

    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
	{
    	trace("inapp", getUserIdResponse.getUserId());
	}
    
    /**
     * Uses the same format as the Google Play version: "::a::b" for SKUs a and b, and "" when the
     * map is empty.
     */
    public static String queryStoredItems()
	{
		String concat = "";
		Set<String> keys = purchasedItems.keySet();
		for (String key : keys) {
			concat += "::" + key;
		}
		return concat;		
	}
    
    /**
     * The outcome arrives later in onPurchaseResponse.
     */
    public static void doRequestPurchase(String itemID)
	{
		PurchasingManager.initiatePurchaseRequest(itemID);
	}
    
    /**
     * Splits on "::" and drops duplicates, so "gem::gem::coin" asks for {gem, coin}; the result
     * arrives in onItemDataResponse.
     */
    public static void queryAvailableItems(String itemID)
	{
    	HashSet<String> itemIDs = new HashSet<String> (Arrays.asList(itemID.split("::")));
		PurchasingManager.initiateItemDataRequest(itemIDs);
	}
    
    public static void queryUserId()
	{		
		PurchasingManager.initiateGetUserIdRequest();
	}
    
    
    public static  void setHaxeCB(HaxeObject callback)
	{	
		m_Callback = callback;
	}
    

    public static void destroy() 
    {
    	
    }
    
    /**
     * Logs at verbose level under the given tag.
     */
    public static void trace(String TAG, String output)
    {
     Log.v(TAG, output);   
    }
}
