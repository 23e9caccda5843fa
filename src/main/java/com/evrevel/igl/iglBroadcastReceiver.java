/*
 * Passes every received intent straight to iglNotificationService.runIntentInService, then sets
 * RESULT_OK as the result code with null data and extras.
 */
package com.evrevel.igl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iglBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		iglNotificationService.runIntentInService(context, intent);

		this.setResult(Activity.RESULT_OK, null, null);
	}

}
