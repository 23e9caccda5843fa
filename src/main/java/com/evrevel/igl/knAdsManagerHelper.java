/*
 * Static bridge that forwards calls to the Flurry analytics and ads SDK and to the SponsorPay SDK,
 * using the activity held in iglActivity.m_activity as their Context. Most methods post a Runnable
 * to that activity's UI thread and return before the SDK call runs. isFlurryReady and
 * changeSponsorPayLocaleText instead run on the caller's thread. For a Flurry placement,
 * fetchFlurry requests an ad, isFlurryReady polls for it and showFlurry displays it. The code
 * itself does not enforce this order.
 */
package com.evrevel.igl;

import android.util.Log;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.SponsorPayPublisher.UIStringIdentifier;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class knAdsManagerHelper {

	private static final String TAG = knAdsManagerHelper.class.getSimpleName();
	/**
	 * Returns the static field as it stands. Every caller dereferences it at once, so calling any
	 * method before iglActivity.m_activity is set throws a NullPointerException.
	 */
	public static iglActivity getMainActivity() {
		return iglActivity.m_activity;
	}

	public static void FlurryStartSession(final String flurryKey) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.onStartSession(getMainActivity(), flurryKey);
			}	
		});
	}

	public static void FlurryEndSession(final String flurryKey) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.onEndSession(getMainActivity());
			}	
		});
	}

	public static void FlurryInitializeAds() {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAds.initializeAds(getMainActivity());
			}	
		});
	}

	/**
	 * Each call builds a new FrameLayout that is never added to a view and passes it as the ad
	 * container, requesting a FULLSCREEN ad with the same 1000 value that isFlurryReady uses.
	 */
	public static void showFlurry(final String placement) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout layout = new FrameLayout(getMainActivity());
				FlurryAds.getAd(getMainActivity(), placement, layout, FlurryAdSize.FULLSCREEN, 1000);
			}	
		});
	}

	/**
	 * Caches the result of the most recent isFlurryReady call. Only that method writes it.
	 */
	static boolean bFlurryReady = false;

	public static void setFlurryUserId(final String userId) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FlurryAgent.setUserId(userId);
			}	
		});
	}

	/**
	 * Sends a one-entry targeting map whose single key "userid" holds playerId.
	 */
	public static void setFlurryCookie(final String playerId) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				Map<String,String> targetingKeys = new TreeMap<String,String>(); 
				targetingKeys.put("userid", playerId); 
				FlurryAds.setUserCookies(targetingKeys); 
			}	
		});
	}

	public static void fetchFlurry(final String placement) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout layout = new FrameLayout(getMainActivity());
				FlurryAds.fetchAd(getMainActivity(), placement, layout, FlurryAdSize.FULLSCREEN);
			}	
		});
	}
	/**
	 * Runs synchronously on the calling thread instead of being posted, so the answer is available
	 * as soon as the call returns. The size and 1000 value must match those in showFlurry so that
	 * both refer to the same ad request.
	 */
	public static boolean isFlurryReady(String placement) {
		bFlurryReady = FlurryAds.isAdAvailable(getMainActivity(), placement, FlurryAdSize.FULLSCREEN, 1000);
		return bFlurryReady;
	}

	public static void startSponsorPay(final String appId, final String userId, final String securityToken) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					SponsorPay.start(appId, userId, securityToken, getMainActivity());
				} catch (RuntimeException e) {
					Log.d(TAG, e.getLocalizedMessage());
				}
			}	
		});
	}
	
	/**
	 * The result of the offer wall activity comes back through the main activity's
	 * onActivityResult, tagged with requestCode. The intent is built from the application context
	 * rather than from the activity.
	 */
	public static void showSponsorPayOfferWall(final int requestCode) {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				final iglActivity activity = getMainActivity();

				activity.startActivityForResult(
						SponsorPayPublisher.getIntentForOfferWallActivity(
								activity.getApplicationContext(),
								true), requestCode);
			}	
		});
	}
	
	public static void showSponsorPayRewardedVideo() {
		knAdsManagerHelper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				final iglActivity activity = getMainActivity();

				SponsorPayPublisher.getIntentForMBEActivity(activity, activity);
			}	
		});
	}
	
	/**
	 * Invalid JSON prints a stack trace and returns before setCustomUIStrings is called, leaving
	 * the current UI strings unchanged.
	 */
	public static void changeSponsorPayLocaleText(final String json_string) {
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(json_string);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		final EnumMap<UIStringIdentifier, String> UIStrings =
			new EnumMap<UIStringIdentifier, String>(UIStringIdentifier.class);
		
		for (final Iterator<String> it = jsonObj.keys(); it.hasNext();) {
			final String key = it.next();
			
			// Unknown keys fall back to GENERIC_ERROR, so they can overwrite one another in the
			// EnumMap. For example, {"foo":"A","GENERIC_ERROR":"B"} yields one GENERIC_ERROR
			// entry, holding whichever value was put last.
			UIStrings.put(sponsorPayStringToIdentifier(key),
					jsonObj.optString(key));
		}
	
		SponsorPayPublisher.setCustomUIStrings(UIStrings);
	}
	
	/**
	 * Matching ignores case, so "loading_offerwall" returns LOADING_OFFERWALL. Any name not in the
	 * list returns GENERIC_ERROR.
	 */
	private static UIStringIdentifier sponsorPayStringToIdentifier(String id_string) {
		if(id_string.equalsIgnoreCase("ERROR_DIALOG_TITLE"))
			return UIStringIdentifier.ERROR_DIALOG_TITLE;
		else if(id_string.equalsIgnoreCase("ERROR_LOADING_OFFERWALL_NO_INTERNET_CONNECTION"))
			return UIStringIdentifier.ERROR_LOADING_OFFERWALL_NO_INTERNET_CONNECTION;
		else if(id_string.equalsIgnoreCase("ERROR_LOADING_OFFERWALL"))
			return UIStringIdentifier.ERROR_LOADING_OFFERWALL;
		else if(id_string.equalsIgnoreCase("GENERIC_ERROR"))
			return UIStringIdentifier.GENERIC_ERROR;
		else if(id_string.equalsIgnoreCase("DISMISS_ERROR_DIALOG"))
			return UIStringIdentifier.DISMISS_ERROR_DIALOG;
		else if(id_string.equalsIgnoreCase("LOADING_INTERSTITIAL"))
			return UIStringIdentifier.LOADING_INTERSTITIAL;
		else if(id_string.equalsIgnoreCase("LOADING_OFFERWALL"))
			return UIStringIdentifier.LOADING_OFFERWALL;
		else if(id_string.equalsIgnoreCase("ERROR_PLAY_STORE_UNAVAILABLE"))
			return UIStringIdentifier.ERROR_PLAY_STORE_UNAVAILABLE;
		else if(id_string.equalsIgnoreCase("MBE_ERROR_DIALOG_BUTTON_TITLE_DISMISS"))
			return UIStringIdentifier.MBE_ERROR_DIALOG_BUTTON_TITLE_DISMISS;
		else if(id_string.equalsIgnoreCase("MBE_ERROR_DIALOG_MESSAGE_DEFAULT"))
			return UIStringIdentifier.MBE_ERROR_DIALOG_MESSAGE_DEFAULT;
		else if(id_string.equalsIgnoreCase("MBE_ERROR_DIALOG_MESSAGE_OFFLINE"))
			return UIStringIdentifier.MBE_ERROR_DIALOG_MESSAGE_OFFLINE;
		else if(id_string.equalsIgnoreCase("MBE_ERROR_DIALOG_TITLE"))
			return UIStringIdentifier.MBE_ERROR_DIALOG_TITLE;
		else if(id_string.equalsIgnoreCase("MBE_REWARD_NOTIFICATION"))
			return UIStringIdentifier.MBE_REWARD_NOTIFICATION;
		else if(id_string.equalsIgnoreCase("MBE_FORFEIT_DIALOG_TITLE"))
			return UIStringIdentifier.MBE_FORFEIT_DIALOG_TITLE;
		else
			return UIStringIdentifier.GENERIC_ERROR;
	}
}
