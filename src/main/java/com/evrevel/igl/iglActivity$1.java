package com.evrevel.igl;

/**
 * Keeps the activity so that changeSystemUI(false) can run later.
 */
class iglActivity$1 implements Runnable {
	final iglActivity activity;

	iglActivity$1(final iglActivity mainActivity) {
		activity = mainActivity;
	}

	@Override
	public void run() {
		activity.changeSystemUI(false);
	}
}
