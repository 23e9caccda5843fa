package com.evrevel.igl;

import com.evrevel.dawn.R;

public class GreeAnalyticMarketingHelper {

	/**
	 * The sender id for push registration: the app's Google project number.
	 */
	public static String getGcmSenderID() {
		return iglActivity.m_activity.getString(R.string.app_id);
	}
}
