package com.evrevel.igl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iglBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		iglNotificationService.runIntentInService(context, intent);

		// -1 is the value of Activity.RESULT_OK, with no result data or extras.
		this.setResult(-1, null, null);
	}

}
