// Stand-in for Google Play Games services sign-in and achievements (Play services' games client):
// no Google account or network. Play services count as available when their package
// (com.google.android.gms) is installed; sign-in needs that; achievements are recorded only for a
// signed-in player.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayGames {

	public static final String GMS_PACKAGE = "com.google.android.gms";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	/** Unlocked achievement ids. */
	public static final Set<String> unlocked = Collections.synchronizedSet(new LinkedHashSet<String>());
	/** Steps of incremental achievements, by id. */
	public static final Map<String, Integer> steps = new ConcurrentHashMap<String, Integer>();
	private static volatile boolean signedIn;

	public static boolean isAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean signIn(Context context) {
		signedIn = isAvailable(context);
		return signedIn;
	}

	public static void signOut() {
		signedIn = false;
	}

	public static boolean isSignedIn() {
		return signedIn;
	}

	public static void unlock(String id) {
		if (signedIn) unlocked.add(id);
	}

	public static void increment(String id, int numSteps) {
		if (signedIn) steps.merge(id, numSteps, Integer::sum);
	}

	/** Steps only go up: a lower count leaves the achievement as it is. */
	public static void setSteps(String id, int numSteps) {
		if (signedIn) steps.merge(id, numSteps, Math::max);
	}

	public static Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS).setPackage(GMS_PACKAGE);
	}
}
