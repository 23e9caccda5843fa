/*
 * Sends the conversion-tracking request on its own thread: run() posts the form entity given to
 * the constructor to the URL built by the marketing controller, and the outcome decides what stays
 * in shared preferences. getRequest builds the request, and executeRequest runs it with a fresh
 * client, stores any response body on the controller and shuts the client down.
 * sendConversionTracking then reads the status code. A 200 reports success to the controller,
 * records the conversion through Utils and removes the two first-run flags; any other outcome,
 * including no response or no status line, saves those flags so a later attempt can use them.
 */
package com.talveren.marketing.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRequestHandlerES extends Thread{
	
	/**
	 * TAG.
	 */
	private final static String TAG = HttpRequestHandlerES.class.getSimpleName();
	
	/**
     * Http GET request type
     */
    protected static final int HTTP_GET = 0;
    
    /**
     * Http POST request type
     */
    protected static final int HTTP_POST = 1;
    
    /**
     *  Expected response toggle.
     */
    protected boolean expectedResponseToggle = false;
    
    /**
     * Form body sent by run(); when it is null, getRequest leaves the POST without an entity.
     */
    UrlEncodedFormEntity entityForm = null;  

	/**
	 * @param entityForm the entityForm to set
	 */
	public HttpRequestHandlerES(UrlEncodedFormEntity entityForm) {
		this.entityForm = entityForm;
	}

	/**
     * Gets DefaultHttpClient instance.
     * @return DefaultHttpClient
     */
    public static DefaultHttpClient getDefaultHttpClient() {
        // A new client is built for each request, because executeRequest shuts down the client's
        // connection manager once its request finishes.
        return new DefaultHttpClient();
    }

    /**
     * Builds a GET or POST request for the given URL; a POST carries the entity when one is given.
     */
    private static HttpRequestBase getRequest(String baseUrl, int requestMethod, HttpEntity requestContent)
            throws UnsupportedEncodingException {
        HttpRequestBase request;
        // Only HTTP_GET yields a GET; every other requestMethod value, not just HTTP_POST, yields
        // a POST.
        if (requestMethod == HTTP_GET) {
            request = new HttpGet(baseUrl);
        } else {
            HttpPost post = new HttpPost(baseUrl);
            request = post;
            if (requestContent != null) {
                post.setEntity(requestContent);
            }
        }
        return request;
    }

    /**
     * Runs the whole send-and-record sequence. Any exception thrown along the way, from the
     * controller, the request or the preferences, is logged and ends the attempt, and no retry
     * flags are saved if it comes before a save.
     */
    private void sendConversionTracking(Context context, int requestMethod, UrlEncodedFormEntity requestContent) {
    	Logger.i(TAG, "First Run");
    	try {
    		// create Request URL
    		String baseUrl  = MarketingController.getMarketingInstance().createUri(); 
    		Logger.i(TAG,"Request URL: " + baseUrl);
    		HttpRequestBase request = getRequest(baseUrl, requestMethod, requestContent);

    		// executeRequest returns null when execute itself threw, which leads into the Response
    		// Null branch below.
    		HttpResponse response = executeRequest(request, getDefaultHttpClient());
    		boolean readSuccess = false;
    		// Stays 0 when there is no response or no status line, and logResponseMessage then
    		// leaves the status code out of its line.
    		int httpResponseCode = 0;
    		String failureMessage = null;

    		if (response == null) {
    			failureMessage = "Response Null";
    			//Retry logic depends on the response code that shall be available
    			//as part of StatusLine
    			saveisAppFirstRunForRetry(context, 0);
    			readSuccess = false;
    		} else {
    			if(response.getStatusLine() == null) {
    				failureMessage = "Response Status Line Null" ;
    				saveisAppFirstRunForRetry(context, 0);
    				readSuccess = false;
    			} else {
    				httpResponseCode = response.getStatusLine().getStatusCode();
    				if (httpResponseCode == HttpStatus.SC_OK) {
    					// At this point we can consider that the conversion has been triggered.
    					MarketingController.getMarketingInstance().onConversionSuccess();
    					Utils.registerConversionTracking(context);
    					// Both flags are removed only on success, so the next failure makes
    					// saveisAppFirstRunForRetry write them afresh.
    					SharedPreferences.Editor prefEd = PreferencesManager.getSharedPreferencesEditor(context);
    					//Clear the flags
    					prefEd.remove(MarketingController.readCacheAppFirstRun);
    					prefEd.remove(MarketingController.appFirstRun);
    					prefEd.commit();
    					readSuccess = true;
    				} else if (httpResponseCode == HttpStatus.SC_BAD_GATEWAY) {
    					//502 BAD GATEWAY
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_BAD_REQUEST) {
    					//400 BAD REQUEST
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_CONFLICT) {
    					//409 CONFLICT
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_EXPECTATION_FAILED) {
    					//417 EXPECTATION FAILED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_FAILED_DEPENDENCY) {
    					//424 FAILED DEPENDENCY
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_FORBIDDEN) {
    					//403 FORBIDDEN
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
    					//504 GATEWAY TIMEOUT
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_GONE) {
    					//410 GONE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_HTTP_VERSION_NOT_SUPPORTED) {
    					//505 HTTP VERSION NOT SUPPORTED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_INSUFFICIENT_SPACE_ON_RESOURCE) {
    					//419 INSUFFICIENT SPACE ON RESOURCE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
    					//500 INTERNAL SERVER ERROR
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_METHOD_FAILURE) {
    					//420 METHOD FAILURE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
    					//405 METHOD NOT ALLOWED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_NOT_ACCEPTABLE) {
    					//406 NOT ACCEPTABLE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
    					//416 REQUESTED RANGE NOT SATISFIABLE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_NOT_FOUND) {
    					//404 NOT FOUND
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_NOT_IMPLEMENTED) {
    					//501 NOT IMPLEMENTED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_PAYMENT_REQUIRED) {
    					//402 PAYMENT REQUIRED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_PRECONDITION_FAILED) {
    					//412 PRECONDITION FAILED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_REQUEST_TIMEOUT) {
    					//408 REQUEST TIMEOUT
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_REQUEST_TOO_LONG) {
    					//413 REQUEST TOO LONG
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
    					//503 SERVICE UNAVAILABLE
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
    					//422 UNPROCESSABLE ENTITY
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else if (httpResponseCode == HttpStatus.SC_UNAUTHORIZED) {
    					//401 UNAUTHORIZED
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				} else {
    					// Codes not listed above get the same handling as the listed ones, so
    					// every non-200 status saves the retry flags and leaves readSuccess false.
    					saveisAppFirstRunForRetry(context, httpResponseCode);
    				}
                 	
    			}
    		}

    		// Reached for every outcome that did not throw; failureMessage is set only in the two
    		// cases where the response or its status line is missing.
    		logResponseMessage(readSuccess, httpResponseCode, failureMessage);
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
		}
    }

	/**
	 * Writes the retry flags at most once until a success removes them. readCacheAppFirstRun acts
	 * as the guard, so the first failure stores the controller's first-run value at that moment
	 * and later failures leave it unchanged. The status code is only logged.
	 */
	private static void saveisAppFirstRunForRetry(Context context, int httpResponseCode) {
		SharedPreferences prefs = PreferencesManager.getSharedPreferences(context);
		if (!(prefs.getBoolean(MarketingController.readCacheAppFirstRun, false))) {
			PreferencesManager.setPreference(MarketingController.readCacheAppFirstRun, true, context);
			PreferencesManager.setPreference(MarketingController.appFirstRun, MarketingController.getIsAppFirstRun(), context);
		}
		Log.e(TAG, "Http response code" + httpResponseCode);
	}

    /**
     * Logs response message.
     * @param readSuccess
     * @param httpResponseCode 
     * @param extraMessage
     */
    protected static void logResponseMessage(boolean readSuccess, int httpResponseCode, String extraMessage) {
    	// For a missing response with no stored body the line reads "Response Failed: Response
    	// Null"; extraMessage is appended with no separator. For a 503 with a body it reads
    	// "Response Failed: Status Code 503, Body content: ...".
    	StringBuilder sb = new StringBuilder();
    	sb.append("Response ");
    	if (readSuccess) {
    		sb.append("Success: ");
    	} else {
    		sb.append("Failed: ");
    	}

    	if (httpResponseCode > 0) {
    		sb.append("Status Code ");
    		sb.append(httpResponseCode);
    	}

    	// The body is whatever the controller holds; executeRequest sets it only when a response
    	// carries an entity, so it can be null.
    	String reponseEntity =  MarketingController.getMarketingInstance().getEntityResponse();
    	if (reponseEntity != null) {
    		sb.append(", Body content: ");
    		sb.append(reponseEntity);
    	}
    	if (extraMessage == null) {
    		Logger.i(TAG, sb.toString());
    	} else {
    		Logger.i(TAG, sb.append(extraMessage).toString());
    	}
    }

    /**
     * Executes request and stores the response body on the marketing instance.
     * @return HttpResponse, or null if the request failed
     */
    protected static HttpResponse executeRequest(HttpRequestBase request, HttpClient httpClient) {
        HttpResponse response = null;
        HttpEntity entity = null;
    	String fullResponse = null;
        try {
        	
			// Exceptions from execute or from reading the body are caught and logged. response
			// stays null if execute threw, but is still returned if only reading the body failed.
			response = httpClient.execute(request);
            entity = response.getEntity();
            
            if (entity != null) {
            	// The body must be read here, before the finally block shuts down the connection
            	// manager behind its stream.
            	fullResponse = EntityUtils.toString(entity);
            	MarketingController.getMarketingInstance().setEntityResponse(fullResponse);
            }
                   
            
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // When HttpClient instance is no longer needed, 
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
        	httpClient.getConnectionManager().shutdown();
        }
        return response;
    }
    
    /**
     * @return expectedResponseToggle.
     */
    protected boolean isExpectedResponseToggle() {
        return expectedResponseToggle;
    }

	@Override
	public void run() {
		// Always sends as a POST with the controller's base context. When the caller uses start(),
		// the network work runs on this thread rather than the caller's.
		sendConversionTracking(MarketingController.getMarketingInstance().getBaseContext(), HTTP_POST, entityForm);
	}
	
	
}
