/*
 * Bridges Amazon in-app purchasing to Haxe. Static methods called from Haxe start purchase-service
 * requests, and the listener methods receive the answers and forward them as strings to the Haxe
 * callback through callbackToHaxe. All state is static, so the constructor has to run to register
 * the listener and store the GL view, and setHaxeCB has to be called before any response arrives.
 * Lists are flattened into single strings joined with "::" because each Haxe callback takes one
 * value.
 */
package org.velritor.lime;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class CInAppPurchaseAmazon2 implements PurchasingListener
{
    public static Activity m_Activity;
    public static Context m_Context;
    /**
     * Every Haxe callback is queued on this view, and only the constructor sets it, so
     * callbackToHaxe needs an instance created first.
     */
    public static GLSurfaceView m_View;
    public static HaxeObject m_Callback;
    
    public CInAppPurchaseAmazon2(Activity pActivity, Context pContext, GLSurfaceView pView)
    {
        m_Activity = pActivity;
        m_Context = pContext;
        m_View = pView;
        
        // Register this class with the PurchasingService
        PurchasingService.registerListener(m_Context, this);
    }
    
    public static void getOwnedProductIDS()
    {
        // Request all purchase updates from the beginning
	    PurchasingService.getPurchaseUpdates(true);
    }
    
    public static void completePurchase(final String szReceiptID)
    {
        // Marks the receipt as delivered; the receipt ID is the part after "::" in the string sent
        // to onCompletedPurchase.
        PurchasingService.notifyFulfillment(szReceiptID, FulfillmentResult.FULFILLED);
    }
    

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        Log.i("inapp", "PURCHASE " + purchaseUpdatesResponse.toString());
        
        ArrayList<String> itemIDList = new ArrayList<String>();
        // Entitled SKUs are collected for Haxe; consumable receipts are reported back to the
        // service as unavailable and left out of the list.
        switch(purchaseUpdatesResponse.getRequestStatus())
        {
            case SUCCESSFUL:
                for(final Receipt receipt : purchaseUpdatesResponse.getReceipts()) 
                {
                    final String sku = receipt.getSku();
                    final String receiptID = receipt.getReceiptId();
                    if (receipt.getProductType() == ProductType.ENTITLED)
                    {
                        itemIDList.add(sku);
                    }
                    
                    if (receipt.getProductType() == ProductType.CONSUMABLE)
                    {
                        PurchasingService.notifyFulfillment(receiptID, FulfillmentResult.UNAVAILABLE);
                    }
                }
                // fall through to report the collected items
            default:
                // When the service has more pages it is asked for them without resetting, and this
                // listener runs again for the next response. Only a response with no more pages
                // reports the list, e.g. entitled SKUs "a" and "b" give "a::b".
                if(purchaseUpdatesResponse.hasMore())
                {
                    PurchasingService.getPurchaseUpdates(false);
                }
                else
                {
                    final String szItemIDs = implodeArray(itemIDList,"::");
                    callbackToHaxe("onCompletedOwnedProductIDS",szItemIDs);
                }
                break;
                
            // Failure and unsupported status both report an empty string, the same value Haxe gets
            // when nothing is owned.
            case FAILED:
                callbackToHaxe("onCompletedOwnedProductIDS","");
                break;
                
            case NOT_SUPPORTED:
                callbackToHaxe("onCompletedOwnedProductIDS","");
                break;
        }
    }
    
    //*********** REQUEST PURCHASE
    
    public static void requestPurchase(final String itemID)
    {
        PurchasingService.purchase(itemID);
    }
    
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
        String sku = "";
        String receiptID = "";
    	// SUCCESSFUL fills sku and receiptID then falls into default, sending e.g. "sku1::r1"; any
    	// status not listed below also reaches default, but with both still empty, giving just
    	// "::".
    	switch(purchaseResponse.getRequestStatus())
        {
            case SUCCESSFUL:
                sku = purchaseResponse.getReceipt().getSku();
                receiptID = purchaseResponse.getReceipt().getReceiptId();
            default:
                callbackToHaxe("onCompletedPurchase",sku + "::" +receiptID);
                break;
                
            // Known failure statuses go to a separate Haxe method with a fixed reason text.
            case ALREADY_PURCHASED:
                callbackToHaxe("onFailurePurchase","Product already purchased");
                break;

            case FAILED:
                callbackToHaxe("onFailurePurchase","Unknown error failed");
                break;

            case INVALID_SKU:
                callbackToHaxe("onFailurePurchase","Invalid SKU");
                break;

            case NOT_SUPPORTED:
                callbackToHaxe("onFailurePurchase","Not supported");
                break;
        }
    }
    
    //*********** PRODUCT DATA
    public static void getProductData(final String itemID)
    {
        // Haxe passes SKUs joined by "::"; splitting into a set drops duplicates, so "a::b::a"
        // requests {a, b}.
        final HashSet<String> productSkus = new HashSet<String>(Arrays.asList(itemID.split("::")));
        PurchasingService.getProductData(productSkus);
    }
    
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse)
    {
        Log.i("inapp","onProductDataResponse() START");
        
        ArrayList<String> itemIDList = new ArrayList<String>();
        switch(productDataResponse.getRequestStatus())
        {
            case SUCCESSFUL:
                final Map<String, Product> itemData = productDataResponse.getProductData();
                // Each product adds five entries in a fixed order: SKU, product type, price,
                // title, description. Haxe has to read the flat list in groups of five.
                for (String key : itemData.keySet())
                {
                    final Product product = itemData.get(key);
                    itemIDList.add(product.getSku().toString());
                    itemIDList.add(product.getProductType().toString());
                    itemIDList.add(product.getPrice().toString());
                    itemIDList.add(product.getTitle().toString());
                    itemIDList.add(product.getDescription().toString());
                }
            // SUCCESSFUL falls through here to send the joined list; other unlisted statuses
            // arrive with the list empty and send an empty string.
            default:
                final String szItemIDs = implodeArray(itemIDList,"::");
                Log.i("inapp","onProductDataResponse() END");
				callbackToHaxe("onCompletedProductDataCB",szItemIDs);
                break;
                
            case NOT_SUPPORTED:
                callbackToHaxe("onCompletedProductDataCB","");
                break;
                
            case FAILED:
                callbackToHaxe("onCompletedProductDataCB","");
                break;
        }
    }
    
     @Override
    public void onUserDataResponse(UserDataResponse userDataResponse)
    {
        // User data is only logged; nothing is sent to Haxe.
        if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
        {
            Log.i("inapp", userDataResponse.getUserData().getUserId());
        }
    }
    
    public static void queryUserId()
    {
        PurchasingService.getUserData();
    }
    
    //*********** HELPERS
    public static String implodeArray(ArrayList<String> inputArray, String glueString)
    {
        // Puts the glue between elements and none at the ends: ["a","b","c"] with "::" gives
        // "a::b::c", and an empty list gives "".
        String output = "";
        if (inputArray.size() > 0)
        {
            final StringBuilder sb = new StringBuilder();
            sb.append(inputArray.get(0));
            for (int i=1; i<inputArray.size(); i++) {
                sb.append(glueString);
                sb.append(inputArray.get(i));
            }
            
            output = sb.toString();
        }
        
        return output;
    }
    
    public static void callbackToHaxe(final String function, final Object value)
    {
         // Queued on the GL view so the Haxe call runs on its render thread rather than the
         // caller's thread; the arguments are final so the runnable can capture them.
         m_View.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
               
				m_Callback.call1(function,value);

            }
        });
    }
    

    /**
     * Sets the Haxe object that receives all callbacks from this class.
     */
    public static void setHaxeCB(HaxeObject callback)
    {
        m_Callback = callback;
    }
    
    public static void destroy()
    {
        
        
    }

}
