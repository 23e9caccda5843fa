// Stand-in for the SponsorPay publisher SDK (com.sponsorpay.publisher.SponsorPayPublisher): the
// offer wall is an intent for the offer-wall activity component; the rewarded video (Mobile
// Brand Engage) request finds no offers unless a test sets mbeOffersAvailable. Custom UI strings
// are kept.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.EnumMap;

public final class SponsorPayPublisher {

	public enum UIStringIdentifier {
		ERROR_DIALOG_TITLE, ERROR_LOADING_OFFERWALL_NO_INTERNET_CONNECTION, ERROR_LOADING_OFFERWALL,
		GENERIC_ERROR, DISMISS_ERROR_DIALOG, LOADING_INTERSTITIAL, LOADING_OFFERWALL,
		ERROR_PLAY_STORE_UNAVAILABLE, MBE_ERROR_DIALOG_BUTTON_TITLE_DISMISS, MBE_ERROR_DIALOG_MESSAGE_DEFAULT,
		MBE_ERROR_DIALOG_MESSAGE_OFFLINE, MBE_ERROR_DIALOG_TITLE, MBE_REWARD_NOTIFICATION, MBE_FORFEIT_DIALOG_TITLE
	}

	/** Told whether rewarded video offers are available. */
	public interface SPBrandEngageRequestListener {
		void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

		void onSPBrandEngageOffersNotAvailable();
	}

	public static final String OFFER_WALL_ACTIVITY = "com.sponsorpay.publisher.ofw.OfferWallActivity";
	public static final String MBE_ACTIVITY = "com.sponsorpay.publisher.mbe.BrandEngageActivity";
	public static final String EXTRA_SHOULD_STAY_OPEN = "EXTRA_SHOULD_STAY_OPEN";

	public static final EnumMap<UIStringIdentifier, String> customUIStrings = new EnumMap<UIStringIdentifier, String>(UIStringIdentifier.class);
	public static volatile boolean mbeOffersAvailable;

	public static Intent getIntentForOfferWallActivity(Context context, Boolean shouldStayOpen) {
		return new Intent().setClassName(context, OFFER_WALL_ACTIVITY).putExtra(EXTRA_SHOULD_STAY_OPEN, shouldStayOpen.booleanValue());
	}

	public static void getIntentForMBEActivity(Activity activity, SPBrandEngageRequestListener listener) {
		// The listener is called here at once, before this method returns, and no offers are
		// fetched; the SDK itself asks its server for offers first.
		if (mbeOffersAvailable) {
			listener.onSPBrandEngageOffersAvailable(new Intent().setClassName(activity, MBE_ACTIVITY));
		} else {
			listener.onSPBrandEngageOffersNotAvailable();
		}
	}

	public static void setCustomUIStrings(EnumMap<UIStringIdentifier, String> strings) {
		synchronized (customUIStrings) {
			customUIStrings.putAll(strings);
		}
	}
}
