/*
 * Checks MarketingController's conversion tracking against a local AnalyticsCollector. Each track
 * posts one signed payload from an HttpRequestHandlerES thread, and the answer decides what goes
 * into shared preferences: ad network ids, cached first-run flags, and whether tracking is still
 * pending. setUp points the controller singleton at the collector and clears its static ids, extra
 * pairs, wait timer and first-run flag, which persist across tests. settle joins the request
 * threads so results can be read after each call.
 */
package com.talveren.marketing;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.talveren.marketing.controller.MarketingController;
import com.talveren.marketing.http.HttpRequestHandlerES;
import com.talveren.marketing.util.PreferencesManager;
import com.talveren.marketing.util.Utils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AnalyticsCollector;
import server.AnalyticsCollector.Received;

@RunWith(RobolectricTestRunner.class)
public class MarketingControllerTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * A singleton, so settings from one test remain for the next; setUp resets them.
	 */
	private final MarketingController mc = MarketingController.getMarketingInstance();
	private AnalyticsCollector collector;

	@Before
	public void setUp() throws Exception {
		collector = new AnalyticsCollector("sec");
		collector.start();
		mc.setServerUrl(null, collector.url("/m"));
		mc.setNameValuePair(null);
		MarketingController.setWaitTmer(0);
		MarketingController.setIsAppFirstRun(true);
		MarketingController.setPlayerId(ctx, null);
		MarketingController.setDeviceId(ctx, null);
		MarketingController.setReferrer(ctx, null);
	}

	@After
	public void tearDown() throws Exception {
		settle();
		collector.stop();
	}

	/**
	 * Joins every live HttpRequestHandlerES thread for up to 10 s each, so the post and its
	 * preference updates are finished before assertions run.
	 */
	private static void settle() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HttpRequestHandlerES) {
				t.join(10000);
			}
		}
	}

	private void track() throws Exception {
		MarketingController.conversionTrackAllNetworks(ctx, "pub", "sec");
		settle();
	}

	private SharedPreferences prefs() {
		return PreferencesManager.getSharedPreferences(ctx);
	}

	// URL choice, then one signed post with device fields, ids, referrer, first-run flags and extra pairs
	@Test
	public void conversionPostIsSigned() throws Exception {
		mc.setServerUrl("development", "");
		// With an empty or null URL the built-in address is chosen by target: http only for
		// development, https for both production and staging.
		assertEquals("http://us-marketing-api.example/index.php/leviathan/marketing", mc.createUri());
		mc.setServerUrl("production", null);
		assertEquals("https://us-marketing-api.example/index.php/leviathan/marketing", mc.createUri());
		mc.setServerUrl("staging", null);
		assertEquals("https://us-marketing-api.example/index.php/leviathan/marketing", mc.createUri());
		mc.setServerUrl("development", collector.url("/m"));
		MarketingController.setPlayerId(ctx, "p 1");
		MarketingController.setDeviceId(ctx, "d1");
		MarketingController.setReferrer(ctx, "utm=x");
		List<NameValuePair> extra = Arrays.<NameValuePair> asList(new BasicNameValuePair("campaign", "c1"));
		long t0 = System.currentTimeMillis();
		MarketingController.conversionTrackAllNetworks(ctx, "pub", "sec", extra);
		// The call must return quickly because the post happens on a handler thread.
		assertTrue(System.currentTimeMillis() - t0 < 4000);
		settle();
		List<Received> got = collector.received();
		assertEquals(1, got.size());
		Received r = got.get(0);
		assertEquals("/m", r.path);
		assertTrue(r.tokenOk);
		JSONObject p = r.payload;
		assertEquals("pub", p.getString("game_public_key"));
		// Player id and referrer are URL-encoded in the payload: "p 1" becomes "p+1" and "="
		// becomes "%3D".
		assertEquals("p+1", p.getString("player_id"));
		assertEquals("d1", p.getString("gree_device_id"));
		assertEquals("utm%3Dx", p.getString("referrer"));
		// is_first_run is the string "1", while the other two first-run fields are booleans.
		assertEquals("1", p.getString("is_first_run"));
		assertTrue(p.getBoolean("is_sdk_first_run"));
		assertTrue(p.getBoolean("is_app_first_run"));
		assertEquals(ctx.getPackageName(), p.getString("packagename"));
		assertEquals("android", p.getString("sdk_os"));
		assertTrue(p.has("udid") && p.has("androidid") && p.has("os_version") && p.has("device_type"));
		assertEquals("c1", p.getString("campaign"));
	}

	// ad network ids of a 200 answer are stored and read back; tracking is then registered
	@Test
	public void successStoresAdNetworkIds() throws Exception {
		// The collector answers with these ids grouped by network; after a success they can be
		// read back per network or all at once.
		collector.putAdNetworkId("netX", "id", "7");
		collector.putAdNetworkId("netX", "key", "k");
		collector.putAdNetworkId("netY", "app", "a1");
		track();
		// A successful post leaves tracking no longer pending.
		assertFalse(Utils.hasRegisterConversionTracking(ctx));
		Map<String, String> x = new HashMap<String, String>();
		x.put("id", "7");
		x.put("key", "k");
		assertEquals(x, MarketingController.getsKeysForAdNetwork(ctx, "netX"));
		Map<String, Map<String, String>> all = MarketingController.getAllKeysFromAdNetworks(ctx);
		assertEquals(2, all.size());
		assertEquals(x, all.get("netX"));
		assertEquals("a1", all.get("netY").get("app"));
	}

	// no server or a 500 caches the first-run state once and registers nothing; success clears it; clear resets
	@Test
	public void failureCachesFirstRunForRetry() throws Exception {
		// Binds a free port and then closes it, so the URL points at nothing and the connection
		// fails.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		mc.setServerUrl(null, "http://127.0.0.1:" + s.getLocalPort() + "/m");
		s.close();
		track();
		// The failure caches the app first-run flag and marks the cache as read, so a retry sends
		// the original value.
		assertTrue(prefs().getBoolean(MarketingController.readCacheAppFirstRun, false));
		assertTrue(prefs().getBoolean(MarketingController.appFirstRun, false));
		// The live flag is now false, yet the next retry still reports true from the cache.
		MarketingController.setIsAppFirstRun(false);
		mc.setServerUrl(null, collector.url("/m"));
		collector.setStatus(500);
		collector.putAdNetworkId("netX", "id", "7");
		track();
		assertTrue(collector.received().get(0).payload.getBoolean("is_app_first_run"));
		assertTrue(prefs().getBoolean(MarketingController.appFirstRun, false));
		// A 500 leaves tracking pending and stores no ad network ids, even though the answer
		// includes some.
		assertTrue(Utils.hasRegisterConversionTracking(ctx));
		assertTrue(MarketingController.getAllKeysFromAdNetworks(ctx).isEmpty());
		collector.setStatus(0);
		track();
		assertFalse(Utils.hasRegisterConversionTracking(ctx));
		// A success removes both cached first-run keys.
		assertFalse(prefs().contains(MarketingController.readCacheAppFirstRun) || prefs().contains(MarketingController.appFirstRun));
		Utils.clearConversionTracking(ctx);
		// Clearing makes tracking pending again.
		assertTrue(Utils.hasRegisterConversionTracking(ctx));
	}

	// Utils encryption, SHA1, lower-case keys, referrer store
	@Test
	public void utils() throws Exception {
		byte[] key = "0123456789abcdef".getBytes("UTF-8");
		// encryptValue returns Base64 of a 16-byte IV followed by the AES-CBC ciphertext; "hello"
		// pads to one 16-byte block, giving 32 bytes.
		byte[] all = java.util.Base64.getDecoder().decode(Utils.encryptValue("hello", "0123456789abcdef"));
		assertEquals(32, all.length);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
		assertEquals("hello", new String(c.doFinal(Arrays.copyOfRange(all, 16, all.length)), "UTF-8"));
		// An empty key returns the value unchanged; a key too short for AES returns null.
		assertEquals("hello", Utils.encryptValue("hello", ""));
		assertNull(Utils.encryptValue("hello", "short"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.SHA1("abc"));
		JSONObject low = Utils.getJSONWithLowerCaseKeys(new JSONObject("{\"AbC\":{\"X\":1}}"));
		// Only top-level keys are lower-cased; the nested "X" keeps its case.
		assertEquals("{\"abc\":{\"X\":1}}", low.toString());
		assertEquals("", Utils.getReferrer(ctx));
		Utils.saveReferrer(ctx, "r1");
		// Saving null does not overwrite a stored referrer; with nothing stored it reads as "".
		Utils.saveReferrer(ctx, null);
		assertEquals("r1", Utils.getReferrer(ctx));
	}
}
