// Stand-in for the SponsorPay SDK start (com.sponsorpay.SponsorPay): no network; it checks and
// keeps the credentials it is started with.
package com.sponsorpay;

import android.app.Activity;

public final class SponsorPay {

	public static volatile String appId;
	public static volatile String userId;
	public static volatile String securityToken;

	public static void start(String appId, String userId, String securityToken, Activity activity) {
		if (appId == null || appId.trim().length() == 0) {
			throw new IllegalArgumentException("SponsorPay: an app id is required");
		}
		SponsorPay.appId = appId;
		SponsorPay.userId = userId;
		SponsorPay.securityToken = securityToken;
	}
}
