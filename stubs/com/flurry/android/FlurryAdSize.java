// Stand-in for Flurry's ad size (com.flurry.android.FlurryAdSize).
package com.flurry.android;

public enum FlurryAdSize {
	/**
	 * Only FULLSCREEN; Flurry's enum also has banner sizes.
	 */
	FULLSCREEN
}
