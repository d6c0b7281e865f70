/*
 * Bridges Google Play in-app billing (API version 3) to a Haxe callback object. setHaxeCB stores
 * the callback, binds the billing service and blocks until onServiceConnected wakes the waiting
 * thread. The constructor must run first, because it sets the instance used for that wait and
 * creates the map of owned products. Purchase, query, consume and restore each set a busy flag
 * that rejects overlapping work, clear it when done, and report through a named Haxe callback
 * posted to the UI thread. Purchases and restores fill the map from product ID to purchase token,
 * and consumes empty it.
 */
package org.velritor.nme;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CInAppPurchase 
{
   /**
    * Billing API version passed as the first argument of every service call.
    */
   public static final int API_NUMBER = 3;
	
	 public static final int BILLING_RESPONSE_RESULT_OK = 0;
	 // User pressed back or canceled a dialog
	 public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	 // Billing API version is not supported for the type requested
	 public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	 // Requested product is not available for purchase
	 public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	 // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	 public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	 // Fatal error during the API action
	 public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	 // Failure to purchase since item is already owned
	 public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	 // Failure to consume since item is not owned
	 public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	 
	 /**
	  * Null until onServiceConnected runs, and null again after a disconnect or destroy.
	  */
	 private static IInAppBillingService m_Service;
	 private static ServiceConnection m_ServiceConn;
	 private static HaxeObject m_Callback;
	 /**
	  * Maps product ID to purchase token. A product present here counts as owned, so
	  * doRequestPurchase skips it and doRequestConsume needs its token.
	  */
	 private static HashMap<String, String> purchasedItems;
	 private static CInAppPurchase m_Instance;
	
	 /**
	  * Tag for the purchase flow; processActivityResult ignores any result whose request code
	  * differs from it.
	  */
	 private static int requestCode = 1001;
	 
	 /**
	  * Set by startAsync and cleared by endAsync; a second startAsync while it is set throws
	  * IllegalStateException.
	  */
	 private static boolean bAsync;
	 
	 
	 /**
	  * The UI-thread Runnables read these static copies instead of locals; in
	  * processActivityResult and skuDetailsFetched the locals are reassigned, so an anonymous
	  * class cannot capture them.
	  */
	 public static String m_szItemID = "";
	 public static String m_szConcat = "";
	 public static String m_szSku = "";
	 
	 /**
	  * Each construction replaces the shared instance and starts an empty product map, dropping
	  * any tokens already stored.
	  */
	 public CInAppPurchase()
	 {
		 m_Instance = this;
		 purchasedItems = new HashMap<String, String>();
	 }
	 
	 /**
	  * Creates the connection, starts binding, then waits on the instance monitor until
	  * onServiceConnected calls unpause. bindService delivers its callbacks on the main thread, so
	  * this must be called from another thread or the wait is never released.
	  */
	 public static void initServiceConn()
	{
		m_ServiceConn = new ServiceConnection()
			{
	   
   		    @Override
    			public void onServiceDisconnected(ComponentName name) 
				{
	        		m_Service = null;
	    		}
			
	    		@Override
	    		public void onServiceConnected(ComponentName name, IBinder service) 
				{
	        		// Wraps the binder as the billing interface before waking the thread blocked
	        		// in initServiceConn, so the woken code sees a usable m_Service.
	        		m_Service = IInAppBillingService.Stub.asInterface(service);
	        		m_Instance.unpause();
					
	    		}
			};

			doBindService();
			
			// Block until the billing service is connected
			try 
			{
				m_Instance.pause();
			} 
			catch (InterruptedException e) 
			{
				Log.e("inapp", e.toString());
			}
		}

    	public static ServiceConnection getServiceConn()
		{
			return m_ServiceConn;
		}

		public static Intent getBindIntent()
		{
			Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Android 5 and later bind only explicit service intents: the service is Google Play's store app
			intent.setPackage("com.android.vending");
			return intent;
		}

		/**
		 * BIND_AUTO_CREATE starts the service if it is not already running.
		 */
		public static void doBindService() 
		{
			GameActivity.getInstance().bindService(getBindIntent(), getServiceConn(), Context.BIND_AUTO_CREATE);
		}

		/**
		 * Unbinds only if a connection was created, then drops both references so later calls see
		 * no service.
		 */
		public void destroy()
		{
			if(getServiceConn() != null)
			{
				GameActivity.getInstance().unbindService(getServiceConn());
			}
	
			m_ServiceConn = null;
			m_Service = null;
		}
		
		/**
		 * Asks the store for a buy intent and launches it; the outcome comes back through
		 * processActivityResult. A product already in the map does nothing and sends no callback.
		 */
		public static void doRequestPurchase(String productID)
	{

		Bundle buyIntentBundle = null;
		if(purchasedItems.get(productID) == null)
		{
			startAsync();
			try 
			{
				while(purchasedItems.get(productID) == null)
				{	   
					// The developer payload is empty, and type "inapp" marks a managed one-off
					// product.
					buyIntentBundle = m_Service.getBuyIntent(API_NUMBER, GameActivity.getInstance().getPackageName(), productID, "inapp", "");
					int response = getResponseCodeFromBundle(buyIntentBundle);
	   
					// An already-owned response makes the loop ask again for as long as the
					// product is still absent from the map.
					if(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
					{
						Log.i("inapp", "loopy");
					}
					else
					{
						// Any other non-OK code clears the busy flag and returns without a Haxe
						// callback.
						if(response != BILLING_RESPONSE_RESULT_OK)
						{

							Log.i("inapp",response + " something is wrong but its not to do with the item being owned or not owned. ERROR");
							endAsync();
							return;
						}
						else
						{//if it is okay

							break;
						}
					}
				}
   
				// Reached only after an OK response, so the bundle holds the pending intent under
				// "BUY_INTENT".
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				try
				{
					// The empty Intent and the zero flags are the fill-in arguments; requestCode
					// ties the outcome to processActivityResult.
					GameActivity.getInstance().startIntentSenderForResult(pendingIntent.getIntentSender(),requestCode, new Intent(), 0, 0, 0);
				}
				catch (IntentSender.SendIntentException e)
				{
					Log.e("SendIntentException", e.toString());
				}
			}
			catch (RemoteException e) 
			{
				Log.e("RemoteException", e.toString());
			}
		}
}
	
	/**
	 * Records the bought product's token and reports its ID as onCompletedPurchase. A cancelled
	 * purchase, missing data or bad JSON reports an empty string instead.
	 */
	static public void processActivityResult(int myRequestCode,int resultCode,Intent data)
	{
		Log.e("inapp", "calling processActivityResult");
		if (requestCode == myRequestCode)
		{
			String sku = "";
			if (data != null && resultCode == Activity.RESULT_OK)
			{
			
				int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
				try 
				{
					// The purchase data is JSON: productId becomes the map key, and purchaseToken
					// is the value later used to consume.
					JSONObject jo = new JSONObject(purchaseData);
					sku = jo.getString("productId");
					String purchaseToken = jo.getString("purchaseToken");
					Log.i("inapp", purchaseToken);
					purchasedItems.put(sku, purchaseToken);
				} 
				catch (JSONException e)
				{
					Log.e("JSON", e.toString());
				}   
							 
			}
        	 endAsync();
			 
			 m_szSku = sku;
			 GameActivity.getInstance().runOnUiThread (new Runnable () 
		   	 {
				   public void run () 
				   {
				   m_Callback.call1("onCompletedPurchase", m_szSku);
				   }
			   });
		}
	}
	
	/**
	 * Must be called before any store operation, because it also binds the service and blocks
	 * until it is connected.
	 */
	public static void setHaxeCB(HaxeObject callback)
	{
		m_Callback = callback;
		initServiceConn();
	}


	/**
	 * Splits the IDs on "::", so "gem::coin" becomes [gem, coin], and queries their details
	 * synchronously; the answer goes straight to skuDetailsFetched.
	 */
	public static void queryAvailableItems(String itemID)
	{
		startAsync();
		Bundle querySkus = new Bundle();
		ArrayList<String> itemIDs = new ArrayList<String> (Arrays.asList(itemID.split("::")));
		querySkus.putStringArrayList("ITEM_ID_LIST", itemIDs);
		Bundle skuDetails;
		try 
		{
			skuDetails = m_Service.getSkuDetails(API_NUMBER, GameActivity.getInstance().getPackageName(), "inapp", querySkus);
			skuDetailsFetched(skuDetails);
		} 
		catch (RemoteException e) 
		{
			Log.i("inapp", e.toString());
		}
	}
	
	/**
	 * Flattens the details into one "::"-joined string sent as onCompletedQuery: the five field
	 * names first, then five values per product in the same order. One product gives
	 * "productId::type::price::title::description::gem::inapp::$0.99::Gem::Shiny". A non-OK code
	 * sends an empty string; a null bundle only logs and sends nothing.
	 */
	public static void skuDetailsFetched(Bundle skuDetails)
	{
		String concat="";
		if(skuDetails == null)
		{
			Log.i("inapp", "something could have gone wrong and our data returned is null");
		}
		else
		{
			int response = skuDetails.getInt("RESPONSE_CODE"); 
			if(response == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				ArrayList<String> responseInfo = new ArrayList<String>();
				responseInfo.add("productId");
				responseInfo.add("type");
				responseInfo.add("price");
				responseInfo.add("title");
				responseInfo.add("description");

				for(String thisResponse : responseList)
				{
					try 
					{
						JSONObject object = new JSONObject(thisResponse);
						// Reads the first five entries, which stay the field names because values
						// are appended after them. A missing field throws part-way, keeping the
						// values already added for that product.
						for(int i = 0; i < 5; i++)
						{
							responseInfo.add(object.getString(responseInfo.get(i)));
						}
					} 
					catch (JSONException e)
					{
						Log.i("inapp", e.toString());
					}	
				}
				for(String val : responseInfo)
				{
					concat = concat + val + "::";
				}
				// Drops the trailing "::" left by the join loop.
				concat = concat.substring(0, concat.length() - 2);
			}
			endAsync();
			m_szConcat = concat;
			GameActivity.getInstance().runOnUiThread (new Runnable () 
			{
				public void run () 
			{
				m_Callback.call1("onCompletedQuery", m_szConcat);
			}
			 });
		}
	}
	
	
	/**
	 * Consumes the stored token so the product can be bought again. When no token is stored, it
	 * reports failure through processConsume without calling the service.
	 */
	public static void doRequestConsume(String itemID)
	{

		String currentPurchaseToken = null;
		startAsync();
		currentPurchaseToken = purchasedItems.get(itemID);
   
		if (currentPurchaseToken != null && currentPurchaseToken != "")
		{
			try
			{
				Log.e("inapp", "calling consume purchase");
				int response = m_Service.consumePurchase(API_NUMBER, GameActivity.getInstance().getPackageName(), currentPurchaseToken);
				processConsume(response,itemID);
			}
			catch (RemoteException e)
			{
				Log.i("inapp", e.toString());
			}
		}
		else
		{
			processConsume(BILLING_RESPONSE_RESULT_ERROR, itemID);

        }
	}

	/**
	 * On OK, removes the product from the map. Either way it clears the busy flag and sends the
	 * item ID as onCompletedConsume, so the Haxe side gets no success flag.
	 */
	public static void processConsume (int response, String itemID)
	{

		if (response == BILLING_RESPONSE_RESULT_OK)
		{ //Item consumed
			Log.i("inapp", "SUCCESS!");
			purchasedItems.remove(itemID);
		}
		else
		{
			Log.i("inapp", "ERROR");
        }
        
        endAsync();
    
		m_szItemID = itemID;
		GameActivity.getInstance().runOnUiThread (new Runnable () 
		{
			public void run () 
			{
				m_Callback.call1("onCompletedConsume", m_szItemID);
			}
		});
	}
	
	
	/**
	 * Rebuilds the map from the store's list of owned products, then reports onCompletedRestore
	 * with true whether or not a page failed.
	 */
	public static void restorePurchases()
	{
		startAsync();
		Log.i("inapp", "before queryPurchasedItems");
		purchaseContinuation(null);
		Log.i("inapp", "after queryPurchasedItems");
		endAsync();
		GameActivity.getInstance().runOnUiThread (new Runnable () 
		{
			public void run () 
			{
				m_Callback.call1("onCompletedRestore", true);
			}
		 });
	}
	
	
	/**
	 * Fetches one page of owned products and merges each productId and token into the map. It
	 * recurses with the continuation token until the store returns none; a null token asks for the
	 * first page. A JSON failure skips only that entry.
	 */
	public static void purchaseContinuation(String contToken)
	{	
		try 
		{
			Bundle ownedItems = m_Service.getPurchases(API_NUMBER, GameActivity.getInstance().getPackageName(), "inapp", contToken); 
			int response = getResponseCodeFromBundle(ownedItems);  
			if(response == BILLING_RESPONSE_RESULT_OK)
			{
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
   	
				for(int i = 0; i < purchaseDataList.size(); ++i)
				{
    			
					try 
					{
						JSONObject purchaseData = new JSONObject(purchaseDataList.get(i));
						String ID = purchaseData.getString("productId");
						String token = purchaseData.getString("purchaseToken");
						purchasedItems.put(ID, token);
					} 
					catch (JSONException e)
					{
						Log.i("inapp", e.toString());
					}
				}
       			 
				if (continuationToken != null)
				{
					purchaseContinuation(continuationToken);
				}
			}
		} 
		catch (RemoteException e) 
		{
			Log.i("inapp", e.toString());
		}
   
	}
	
	/**
	 * Each product ID is prefixed by "::", so products a and b give "::a::b" in map order, and an
	 * empty map gives "".
	 */
	public static String queryStoredItems()
	{
		String concat = "";
		Set<String> keys = purchasedItems.keySet();
		for (String key : keys) 
		{
			concat = concat + "::" + key;
		}
		return concat;
	}
	
	/**
	 * A missing RESPONSE_CODE counts as OK, a Long is narrowed to int, and any other type yields
	 * -1.
	 */
	private static int getResponseCodeFromBundle(Bundle b)
	{
		Object code = b.get("RESPONSE_CODE");
		if (code == null)
		{
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (code instanceof Integer)
		{
			return (Integer) code;
		}
		else if (code instanceof Long)
		{
			return (int)((Long)code).longValue();
		}
		else
		{
			Log.i("inapp", "Unkown response code, returning -1");
			return -1;
		}
	}
	
	/**
	 * Waits on this object's monitor; unpause on the same instance releases it.
	 */
	private synchronized void pause() throws InterruptedException 
	{
		this.wait();
	}
	
	public synchronized void unpause() 
	{
		this.notify();
	}
	
	private static void startAsync()
	{
		   if (bAsync)
		   {
			   throw new IllegalStateException("async in progress");
		   }
		   bAsync = true;
	}
	
	private static void endAsync()
	{
		   bAsync = false;
	}
	
	
}
