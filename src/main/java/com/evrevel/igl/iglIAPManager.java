/*
 * Connects the game to the Play Store in-app billing service (version 3) and passes every result
 * to native code. StartIInAppBillingService binds the service, and the connection callback stores
 * the proxy in s_Service and checks version 3 support. requestProducts, purchaseProduct,
 * consumeProduct and checkForUnConsumedProducts each make their remote calls on a new background
 * thread and report back only through the static native callbacks. A purchase launches a buy
 * screen on the stored activity under iapRequestCode, and the activity must forward its result to
 * onActivityResult, which parses the returned purchase JSON. All state is static, so
 * StartIInAppBillingService must run before any other call, because every path uses s_activity.
 */
package com.evrevel.igl;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class iglIAPManager
{
	private final static String TAG = "iglIAPManager";

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Null means there is no
	 * usable connection, and every request method checks this before making a remote call.
	 */
	public static IInAppBillingService s_Service = null;
	/**
	 * Supplies the package name for every remote call and the context for binding and starting buy
	 * intents. It must be set by StartIInAppBillingService before any request method or
	 * onActivityResult runs.
	 */
	public static iglActivity s_activity = null;
	
	/**
	 * Keys and the item type string used in Bundles exchanged with the billing service. They must
	 * match the service's names exactly, or lookups return null or 0.
	 */
	public final static String ITEM_TYPE_INAPP = "inapp";
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public final static String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public final static String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public final static String RESPONSE_INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public final static String GET_SKU_DETAILS_ITEM_ID_LIST = "ITEM_ID_LIST";
	public final static String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";

	public final static int IN_APP_BILLING_VERSION_3 = 3;

	/**
	 * Response codes as returned by the billing service. Failure paths pass them unchanged to the
	 * native failure callbacks.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK					= 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE	= 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	= 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR		= 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR				= 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;
	
	/**
	 * Local codes that the service never sends. 20 means a details query returned OK but no list,
	 * 9 means there was no connection when a worker started, and 10 means a remote or JSON
	 * exception was caught in requestProducts.
	 */
	public final static int BILLING_ERROR_NO_DETAILS_LIST 				= 20;
	
	public final static int ERROR_NO_BILLING_SERVICE 			= 9;
	public final static int ERROR_BILLING_SERVICE_EXCEPTION_THROWN 	= 10;

	/**
	 * Purchase states as they appear in the purchase JSON. The switches below test the literals 0
	 * and 1 rather than these names.
	 */
	public final static int PURCHASE_STATE_PURCHASED	= 0;
	public final static int PURCHASE_STATE_CANCELLED	= 1;
	public final static int PURCHASE_STATE_REFUNDED		= 2;
	
	/**
	 * Upper bound on the one-second waits checkForUnConsumedProducts makes for the connection
	 * before it gives up.
	 */
	private static final int CONNECTION_TRY_TIMEOUT = 10;
	
    private static Handler s_Handler = null;
	
	/**
	 * Creates the handler on the calling thread, which therefore needs a Looper, records the
	 * activity and binds asynchronously. s_Service stays null until onServiceConnected runs, so
	 * requests made right after this call fail with BILLING_RESPONSE_RESULT_ERROR or
	 * ERROR_NO_BILLING_SERVICE.
	 */
	public static void StartIInAppBillingService(iglActivity activity)
	{
		s_Handler = new Handler();

		s_activity  = activity;
		
		Intent i =new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package is required because Android 5 and later reject implicit intents for
		// binding services.
		i.setPackage("com.android.vending");
		activity.bindService(i, s_ServiceConn,Context.BIND_AUTO_CREATE);
	}
	public static void StopIInAppBillingService()
	{
		// Unbinds only after a connection was made. s_Service keeps its value afterwards, because
		// Android does not call onServiceDisconnected for a deliberate unbind.
		if (s_Service !=null && s_ServiceConn != null && s_activity != null)
		{
			try
			{
				// unbindService throws IllegalArgumentException when the connection is not
				// registered, for example on a second stop. That case is only logged.
				s_activity.unbindService(s_ServiceConn);         
			}catch (IllegalArgumentException e)
			{
				Log.d(TAG,"Error unbinding service: " + e.getMessage());
			}
		}
	}

	//PlayStorePurchase
	public final static int iapRequestCode = 10051005;

	static ServiceConnection s_ServiceConn = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name)
		{
			s_Service = null;
		}
		public void onServiceConnected(ComponentName name, 
		IBinder service)
		{ 
			// Wraps the binder in a proxy. From this point the hasBillingService checks in the
			// request methods pass.
			s_Service = IInAppBillingService.Stub.asInterface(service);

			String packageName  = s_activity.getPackageName();

			try
			{
				Log.d(TAG, "Checking for in-app billing 3 support.");

				// A non-OK answer keeps the connection open but asks the user to update the Play
				// Store through iglHelper. Later requests still go ahead and fail with the
				// service's own codes.
				int response = s_Service.isBillingSupported(IN_APP_BILLING_VERSION_3, packageName, ITEM_TYPE_INAPP);
				if (response != BILLING_RESPONSE_RESULT_OK)
				{
					iglHelper.showPlayStoreUpdateDialog();

					Log.d(TAG, "In-app billing version 3 NOT SUPPORTED " + packageName);
				}else
				{
					Log.d(TAG, "In-app billing version 3 supported for " + packageName);
				}

			}catch (RemoteException e)
			{
				Log.d(TAG, "RemoteException while setting up in-app billing.");

				e.printStackTrace();
			}
		}
	};

	/**
	 * Accepts the code boxed either as Integer or as Long. A missing key counts as OK, so callers
	 * must check for their payload separately, as requestProducts does by testing for the details
	 * list first. Any other type throws RuntimeException.
	 */
	static int getResponseCodeFromBundle(Bundle bundle)
	{
		Object responseCode = bundle.get(RESPONSE_CODE);
		if (responseCode == null)
		{
			Log.d(TAG, "Bundle RESPONSE_CODE is null");
			return BILLING_RESPONSE_RESULT_OK;
		}
		else if (responseCode instanceof Integer)
		{
			return ((Integer)responseCode).intValue();
		}
		else if (responseCode instanceof Long)
		{
			return (int)((Long)responseCode).longValue();
		}
		else
		{
			throw new RuntimeException("Unexpected type for bundle RESPONSE_CODE: "+ responseCode.getClass().getName());
		}
	}

    public static boolean hasBillingService()
    {
        return s_Service != null? true : false;
    }

    public void requestProducts(final String[] skus)
	{
        // This check runs on the caller's thread and reports 6. The worker repeats it and reports
        // 9 if the connection dropped in between.
        if(hasBillingService() == false) {
            requestProductsFailed(BILLING_RESPONSE_RESULT_ERROR);
            return;
        }

		// Backed by the caller's array. Each sublist below is copied into a new ArrayList before
		// it goes into the Bundle.
		final List<String> skuList = Arrays.asList(skus);

		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				if (s_Service == null)
				{
					requestProductsFailed(ERROR_NO_BILLING_SERVICE);
					return;
				}

                int responseCode = BILLING_ERROR_NO_DETAILS_LIST;
			    try
				{
					ArrayList<String> productIdsList = new ArrayList<String>();
	        		ArrayList<String> pricesList = new ArrayList<String>();
	        		ArrayList<String> titlesList = new ArrayList<String>();
	        		ArrayList<String> descriptionsList = new ArrayList<String>();;

	        		
			    	// Asks for at most 19 SKUs per getSkuDetails call. For 45 SKUs the chunks are
			    	// [0,19), [19,38) and [38,45). Results from all chunks build up in the four
			    	// parallel lists and are delivered in one callback.
			    	for (int i = 0; i < skus.length; i += 19)
			    	{
			    		int end = Math.min(i + 19, skus.length);
		    	        final List<String> subSkuList = skuList.subList(i, end);
		    	        
					    Bundle skuDetails = new Bundle();
	    	        	skuDetails.putStringArrayList(GET_SKU_DETAILS_ITEM_ID_LIST, new ArrayList<String>(subSkuList));
	    	        	Bundle querySkus = s_Service.getSkuDetails(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), ITEM_TYPE_INAPP, skuDetails);
	
	    	        	// A missing details list ends the whole request and discards details
	    	        	// already gathered from earlier chunks. A non-OK code is reported as it
	    	        	// is, while an OK code with no list is reported as
	    	        	// BILLING_ERROR_NO_DETAILS_LIST.
	    	        	if (!querySkus.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) 
	    	        	{
	    	        	    responseCode = getResponseCodeFromBundle(querySkus);
	    	        	    if (responseCode !=  BILLING_RESPONSE_RESULT_OK)
	    	        	    {
		    	        		Log.d(TAG, "requestProducts responseCode: " + responseCode);
		    	        		requestProductsFailed(responseCode);
		    	        		return;
	    	        	    }
	    	        	    else
	    	        	    {
	    	        	    	responseCode = BILLING_ERROR_NO_DETAILS_LIST;
	    	    	        	Log.d(TAG, "requestProducts responseCode: " + responseCode);
	    	    	        	requestProductsFailed(responseCode);
	    	        	    }
	    	        	    return;
	    	        	}
	
	        	        // Extract the JSON data from the bundle.
	        	        ArrayList<String> responseList = querySkus.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
	        	        
	        	        // Each entry is one product's JSON. A missing key throws JSONException and
	        	        // fails the whole request, so on success the four lists always have the
	        	        // same length and stay aligned by index.
	        	        for (String thisResponse : responseList) 
	        	        {
        		            JSONObject object = JSONObjectInstrumentation.init(thisResponse);
	        		        productIdsList.add(object.getString("productId"));
	        		        pricesList.add(object.getString("price"));
	        		        titlesList.add(object.getString("title"));
	        		        descriptionsList.add(object.getString("description"));
	        	        }
			    	}
			    	
			    	// Index i of every array describes the same product, in the order the service
			    	// returned the products.
			    	String [] productIds = new String[productIdsList.size()];
			    	productIdsList.toArray(productIds);
			    	
			    	String [] titles = new String[titlesList.size()];
			    	titlesList.toArray(titles);

			    	String [] descriptions = new String[descriptionsList.size()];
			    	descriptionsList.toArray(descriptions);

			    	String [] prices = new String[pricesList.size()];
			    	pricesList.toArray(prices);

        	        requestProductsRecived(productIds, titles, descriptions, prices);

				}catch (RemoteException e)
				{
					e.printStackTrace();
					requestProductsFailed(ERROR_BILLING_SERVICE_EXCEPTION_THROWN);
				} catch (JSONException e) 
				{
					e.printStackTrace();
                    requestProductsFailed(ERROR_BILLING_SERVICE_EXCEPTION_THROWN);
				}
			}

        });
        t.start();
    }

    /**
     * Implemented in native code and called from the worker threads, not from the UI thread.
     */
    private static native void requestProductsRecived(String []productIds, String []titles, String []descriptions, String []prices);
    private static native void requestProductsFailed(int responseCode);

	/**
	 * Sets m_blockSplashScreen before any work starts. A worker thread then asks for a buy intent
	 * whose developer payload is a JSON object of the five ints, and checkForUnConsumedProducts
	 * later reads the same keys back to restore the purchase. An OK answer here only launches the
	 * buy screen; the outcome arrives through onActivityResult.
	 */
	public void purchaseProduct(final String product, final int type, final int gemQty, final int goldQty,
			final int salePcnt, final int iCost)
    {
    	s_activity.m_blockSplashScreen = true;
    	
    	Thread t = new Thread(new Runnable ()
        {
            public void run()
            {
            	if(hasBillingService() == false) {
            		purchaseProductFailed(ERROR_NO_BILLING_SERVICE);
                    return;
                }
            	
            	int responseCode = -1;
            	
            	try {
            		
            		JSONObject dev_json = new JSONObject();
            		dev_json.put("type", type);
            		dev_json.put("gem", gemQty);
            		dev_json.put("gold", goldQty);
            		dev_json.put("sale", salePcnt);
            		dev_json.put("cost", iCost);
            		
            		// The instanceof test is always true for a JSONObject, so the payload always
            		// comes from JSONObjectInstrumentation.toString.
            		String put_payload = ((Object)dev_json instanceof JSONObject)? JSONObjectInstrumentation.toString(dev_json) : dev_json.toString();
            		
                	Bundle buyIntentBundle = s_Service.getBuyIntent(iglIAPManager.IN_APP_BILLING_VERSION_3, 
                			s_activity.getPackageName(), product, iglIAPManager.ITEM_TYPE_INAPP,
                			put_payload);
                	
                	// Bundle.getInt returns 0 when the key is missing, and 0 is handled as OK.
                	responseCode = buyIntentBundle.getInt(iglIAPManager.RESPONSE_CODE);
                	
                	switch(responseCode) {
                		case BILLING_RESPONSE_RESULT_OK:
                			PendingIntent pendingIntent = buyIntentBundle.getParcelable(iglIAPManager.RESPONSE_BUY_INTENT);
                			
                			// Shows the Play Store purchase screen. Its result comes back to the
                			// activity with iapRequestCode, and the activity must forward it to
                			// onActivityResult. The three flag arguments are all 0.
                			s_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
            		        	iapRequestCode, new Intent(),
            		        	Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(),
            		        	Integer.valueOf(0).intValue());
            		        return;
            		    
    		    		// Already owned: look for a completed purchase of this product among the owned items
                		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:

            		        String continuationToken = null;
            		        
            		        // Pages through owned items, passing back the continuation token from
            		        // the previous page until the service returns none.
            		        do
            		        {
	            		        Bundle ownedItems = s_Service.getPurchases(iglIAPManager.IN_APP_BILLING_VERSION_3, 
	            		        			s_activity.getPackageName(), iglIAPManager.ITEM_TYPE_INAPP, continuationToken);
	            		        
	                            int response = ownedItems.getInt(iglIAPManager.RESPONSE_CODE);
	                            
	                            if (response == BILLING_RESPONSE_RESULT_OK)
	                            {
	                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(iglIAPManager.RESPONSE_INAPP_ITEM_LIST);
	                            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(iglIAPManager.RESPONSE_INAPP_PURCHASE_DATA_LIST);
	                            ArrayList<String> signatureList = ownedItems.getStringArrayList(iglIAPManager.RESPONSE_INAPP_SIGNATURE_LIST);
	                    		
	                    		continuationToken = ownedItems.getString(iglIAPManager.RESPONSE_INAPP_CONTINUATION_TOKEN);

	                            // ownedSkus and purchaseDataList are aligned by index. A matching
	                            // item in state 0 reports success with the stored data and ends
	                            // the thread. Any other state, or a JSON error, moves on to the
	                            // next item.
	                            for (int i = 0; i < purchaseDataList.size(); ++i)
	            		        {
	            		            String sku = ownedSkus.get(i);

	            		            if (sku.equals(product))
	            		            {
	            		              String purchaseData = purchaseDataList.get(i);
	            		              // A missing signature list gives an empty signature rather
	            		              // than an error, so success can still be reported.
	            		              String signature = signatureList == null ? "" : signatureList.get(i);
	            		              try
	            		              {
	            		            	  JSONObject jo = JSONObjectInstrumentation.init(purchaseData);
	            		            	  final String productId =  jo.getString("productId");
	            		            	  final String orderId =  jo.getString("orderId");
	            		            	  final long purchaseTime =  Long.parseLong(jo.getString("purchaseTime"));
	            		            	  int purchaseState =  Integer.parseInt(jo.getString("purchaseState"));
	            		            	  final String purchaseToken =  jo.getString("purchaseToken");
	 
		                                  switch (purchaseState)
			                              {
			                              case 0:
						            		  purchaseProductSucceeded(productId, orderId,
												purchaseTime, purchaseToken, 
					                          	signature, purchaseData);
			                                  return;
		                                  }

	            		              }catch (JSONException e)
	            		              {
	            		                  e.printStackTrace();
	            		              }
			                    }
	            		      }
	                            }
            		        }while (continuationToken != null);
            		        
                            
    		    		// No usable owned purchase found: falls through and reports the failure
                		default:
                			
                    		purchaseProductFailed(responseCode);
                			return;
                	}
                    
            	}catch (RemoteException e)
                {
                    e.printStackTrace();
                    purchaseProductFailed(responseCode);
                }
                catch (IntentSender.SendIntentException e)
                {
                    e.printStackTrace();
                    purchaseProductFailed(responseCode);
				}
                catch (JSONException e) 
                {
                    e.printStackTrace();
                    purchaseProductFailed(responseCode);
                }
            }

        });
        t.start();
    }

    private static native void purchaseProductSucceeded(String productId, String orderId,
			long purchaseTime, String purchaseToken, String signature, String purchaseData);
    private static native void purchaseProductFailed(int responseCode);
    
    /**
     * Consumes the purchase identified by its purchase token on a worker thread. On OK the token
     * itself goes back through consumeProductSucceeded, so native code must match results by
     * token. -1 is reported when the remote call throws before any response arrives.
     */
    public void consumeProduct(final String token)
	{
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
            	if(hasBillingService() == false) {
            		consumeProductFailed(ERROR_NO_BILLING_SERVICE);
                    return;
                }
            	
            	int response = -1;
            	
            	try
            	{
    				response = s_Service.consumePurchase(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), token);
    				if (response == BILLING_RESPONSE_RESULT_OK)
    				{	
    					consumeProductSucceeded(token);
    				}else
    				{
    					consumeProductFailed(response);
    				}
            	}
            	catch (RemoteException e)
            	{
                    e.printStackTrace();
                    consumeProductFailed(response);
                }
            }
        });
        t.start();
	}
	
    private static native void consumeProductSucceeded(String productId);
    private static native void consumeProductFailed(int responseCode);
    private static native void consumeProductRefunded(String productId);
    private static native void consumeProductCanceled(String productId);
	
    /**
     * Restores purchases left unconsumed, for example after a crash between buying and granting.
     * It waits for the connection, pages through all owned in-app items, hands purchased ones to
     * native code with their original payload, and consumes cancelled ones.
     */
    public void checkForUnConsumedProducts()
    {
    	
    	Thread t = new Thread(new Runnable()
        {
            public void run()
            {
            	int connectionTries = 0;
            	// This may run before onServiceConnected, so it polls once per second. The
            	// Runnable itself is the monitor and nothing notifies it, so each wait lasts the
            	// full second. connectionTries counts 1 to 10 and continues; after the 11th wait
            	// it is 11, so the thread gives up after about 11 seconds.
            	while(s_Service == null) {
                	try {
                    	synchronized (this) {
                			wait (1000);
                			connectionTries++;
                    		if (connectionTries <= CONNECTION_TRY_TIMEOUT) {
                    			continue;
                    		}else {
                    			Log.d(TAG,"Could not connect to In-app billing service");
                    			return;
                    		}
                    	}
                	} catch (InterruptedException e) {
                		e.printStackTrace();
        			}
                    
                }
            	
            	String continuationToken = null;
            	
            	try
            	{
            		do {
		            	Bundle querySkus = s_Service.getPurchases(IN_APP_BILLING_VERSION_3, 
		            			s_activity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
	                    
	                    int response = querySkus.getInt(RESPONSE_CODE);
	                    if (response == BILLING_RESPONSE_RESULT_OK)
	                    {
	                    	ArrayList<String> ownedSkus = querySkus.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
	                        ArrayList<String> purchaseDataList = querySkus.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
	                        ArrayList<String> signatureList = querySkus.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
	                        continuationToken = querySkus.getString(RESPONSE_INAPP_CONTINUATION_TOKEN);
	                        
	                        // Each owned purchase is handled on its own. A JSON error, including a
	                        // missing or non-JSON developerPayload, skips only that item and the
	                        // loop goes on.
	                        for (int i = 0; i < purchaseDataList.size(); ++i)
	                        {
	                            String purchaseData = purchaseDataList.get(i);
	                            
	                            String signature = signatureList == null ? "" : signatureList.get(i);
	                            
	                            try
	                            {
	                            	JSONObject json = JSONObjectInstrumentation.init(purchaseData);
	                            	final String productId =  json.getString("productId");
	                    		
	                            	final String orderId =  json.getString("orderId");
	                    		
	                            	final long purchaseTime =  Long.parseLong(json.getString("purchaseTime"));
	                                
	                            	int purchaseState =  Integer.parseInt(json.getString("purchaseState"));
	                            	final String purchaseToken =  json.getString("purchaseToken");
	                                String developerPayload = json.getString("developerPayload");
	
	                    	        // State 0 items go to native code together with the payload
	                    	        // fields that purchaseProduct stored. State 1 items are
	                    	        // consumed at once and reported by token. All other states are
	                    	        // left untouched.
	                    	        switch (purchaseState)
		                            {
		                            case 0:
		                            	
		                            	JSONObject dev_json =  JSONObjectInstrumentation.init(developerPayload);
		                            	int type = dev_json.getInt("type");
		                            	int gem = dev_json.getInt("gem");
		                            	int gold = dev_json.getInt("gold");
		                            	int sale = dev_json.getInt("sale");
		                            	int cost = dev_json.getInt("cost");
		                            	
		                            	claimUnconsume(productId, orderId, purchaseTime, purchaseToken,
		                                		signature, purchaseData, type, gem, gold, sale, cost);
		                            	
		                            	break;
		                            case 1:
		                            	
		        						// Reuses response. A non-OK consume here triggers no
		        						// callback, so the item shows up again on the next scan.
		        						response = s_Service.consumePurchase(IN_APP_BILLING_VERSION_3, s_activity.getPackageName(), purchaseToken);
		        						if (response == BILLING_RESPONSE_RESULT_OK)
		        						{
		        							consumeProductSucceeded(purchaseToken);	
		        						}
		                             	
		                                break;
	                            	}

	                            }catch (JSONException e)
	                            {
	                                e.printStackTrace();
	                            }
	                        }
	                    }
            		}while(continuationToken != null);
            	}
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

        });
        t.start();
    }
    
    private static native void claimUnconsume(String productId, String orderId,
    		long purchaseTime, String purchaseToken,
    		String dataSignature, String purchaseData,
			int type, int gem, int gold, int sale, int cost);
			
    private static native void checkPendingPurchaseInfo();

    
	/**
	 * Returns without effect for other request codes, so the activity can forward every result
	 * here. Otherwise it sets m_blockSplashScreen again and reports the purchase from the returned
	 * intent.
	 */
	public static void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		if(requestCode != iapRequestCode) {
			return;
		}
		
    	s_activity.m_blockSplashScreen = true;
			
		if(resultCode == s_activity.RESULT_OK && data != null) 
	    {
	        // A missing extra defaults to 0, which counts as OK.
	        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        switch(responseCode) {
			
	        // ITEM_ALREADY_OWNED still goes on to parse any purchase data in the intent, just as
	        // OK does. Every other code is reported as a failure at once.
	        case iglIAPManager.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
	        	Log.d(TAG, "Item already owned - tring to reconsume");
	        	break;
	        case iglIAPManager.BILLING_RESPONSE_RESULT_OK:
	        	break;
	        default:
	        	purchaseProductFailed(responseCode);
	        	return;
	        		 
	        }    
	        
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
	        
	        if(purchaseData != null && dataSignature != null) {
		         try
		         {
		        	JSONObject jo = JSONObjectInstrumentation.init(purchaseData);
			
		        	final String orderId =  jo.getString("orderId");
			
		        	final String packageName =  jo.getString("packageName");
		        	final String productId =  jo.getString("productId");
			
		        	final long purchaseTime =  Long.parseLong(jo.getString("purchaseTime"));
		        	int purchaseState =  Integer.parseInt(jo.getString("purchaseState"));
		        	final String purchaseToken =  jo.getString("purchaseToken");
		         
		        	// A purchase for another package is rejected using the intent's response code,
		        	// which may be 0 even though this is a failure.
		        	if(!packageName.equals(s_activity.getPackageName())) {
		        		purchaseProductFailed(responseCode);
		        	}else {
			         // Only state 0 counts as success and passes the signature and raw JSON
			         // through, so native code can check the purchase itself.
			         switch (purchaseState)
			         {
			             case 0:
			            	 purchaseProductSucceeded(productId, orderId,
			     		        		 purchaseTime, purchaseToken, 
			     		        		dataSignature, purchaseData);
			                 break;
			             default:
			            	 purchaseProductFailed(responseCode);
			            	 break;
			         }
		        	}
		         }catch (JSONException e)
		         {
		             e.printStackTrace();
		             purchaseProductFailed(responseCode);
		         }
	        }else {
	        	// Logs which of the two extras was missing before the failure is reported.
	        	if(purchaseData == null) {
	        		Log.d(TAG, "purchaseData == null");
	        	}
				
	        	if(dataSignature == null) {
	        		Log.d(TAG, "dataSignature == null");
	        	}
	        	
	        	purchaseProductFailed(responseCode);
	        }
				
		}//if(resultCode == RESULT_OK && data != null) 
		else {
			// -1 stands for a result other than RESULT_OK or a null intent, and differs from every
			// code the service returns.
			purchaseProductFailed(-1);
		}		
	}

	
}
