/*
 * Checks the analytics client end to end. Events are written to its database, a background request
 * thread sends each session as one JSON payload to a local AnalyticsCollector, and the collector
 * checks the token signed with the shared secret. Each test starts from fresh singletons (request
 * thread, database provider, core) with sending disabled, queues events, then turns sending on and
 * waits until the collector has posts and the thread is idle again. Database checks afterwards
 * show which rows were removed once sent.
 */
package com.talveren.analytics;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.talveren.analytics.db.GreeAnalyticsDBProvider;
import com.talveren.analytics.db.GreeAnalyticsDBProxy;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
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
public class GreeAnalyticsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private AnalyticsCollector collector;

	@Before
	public void setUp() throws Exception {
		// The collector checks tokens with the same secret that init passes to initialize, so
		// tokenOk holds only when both sides agree.
		collector = new AnalyticsCollector("secret");
		collector.start();
		reset();
		init();
		// Sending is held back so events can be queued before any post; kick turns it on.
		GreeAnalytics.setSendEnabled(false);
		idle();
	}

	@After
	public void tearDown() throws Exception {
		reset();
		// Sets the core's URL back to the collector's /v1, which a test may have changed with
		// setServerUrl.
		GreeAnalyticsCore.setURL(collector.url("/v1"));
		collector.stop();
	}

	private void init() throws Exception {
		GreeAnalytics.initialize(ctx, "enc", "api", "game", "secret", "1", "production", collector.url("/v1"));
	}

	/**
	 * Stops the singleton request thread, calling forceStop up to 50 times with 100 ms joins. It
	 * then drops the thread, database provider and core singletons so the next init builds new
	 * ones.
	 */
	private static void reset() throws InterruptedException {
		GreeAnalyticsRequestThread t = GreeAnalyticsRequestThread.getInstance();
		for (int i = 0; t != null && t.isAlive() && i < 50; i++) {
			t.forceStop();
			t.join(100);
		}
		GreeAnalyticsRequestThread.resetInstance();
		GreeAnalyticsDBProvider.resetInstance();
		GreeAnalyticsCore.setInstance(null);
	}

	/**
	 * Waits up to about 5 s (100 × 50 ms) for the request thread to be parked in waitFor.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 100 && !waiting(GreeAnalyticsRequestThread.getInstance()); i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Reads idleness from the thread's stack: true when any frame is a method named waitFor.
	 */
	private static boolean waiting(Thread t) {
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getMethodName().equals("waitFor")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Idles first so all queued work is in the database, then enables sending, waits up to 5 s for
	 * n posts, and idles again so deletes after a success finish before the db is checked. It
	 * returns every post so far, which may be more than n.
	 */
	private List<Received> kick(int n) throws Exception {
		idle();
		GreeAnalytics.setSendEnabled(true);
		collector.await(n, 5000);
		idle();
		return collector.received();
	}

	/**
	 * Closes the cursor after counting it.
	 */
	private static int rows(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void assertDbEmpty() {
		assertEquals(0, rows(GreeAnalyticsDBProxy.getEvents()));
		assertEquals(0, rows(GreeAnalyticsDBProxy.getSessions()));
	}

	private static JSONArray events(Received r) throws Exception {
		return r.payload.getJSONObject("log_data").getJSONArray("events");
	}

	/**
	 * A session with one event yields three events: _start, the event and _end.
	 */
	private void session(String type, String data) throws Exception {
		GreeAnalytics.startAnalyticsSession(ctx);
		GreeAnalytics.analyticsEvent(ctx, type, data);
		GreeAnalytics.endAnalyticsSession(ctx);
	}

	// one signed payload per session reaches the collector; sent events and the ended session leave the db
	@Test
	public void sessionPostsOneSignedPayload() throws Exception {
		GreeAnalytics.startAnalyticsSession(ctx, "s-1");
		GreeAnalytics.analyticsEvent(ctx, "plain");
		GreeAnalytics.analyticsEvent(ctx, "level", "{\"name\":\"a b\",\"n\":3}");
		GreeAnalytics.addToSessionInfo(Collections.<String, Object> singletonMap("stage", "s1"));
		GreeAnalytics.endAnalyticsSession(ctx);
		List<Received> got = kick(1);
		assertEquals(1, got.size());
		Received r = got.get(0);
		assertEquals("/v1", r.path);
		assertTrue(r.tokenOk);
		JSONObject p = r.payload;
		assertEquals("api", p.getString("api_key"));
		assertEquals("game", p.getString("game_public_key"));
		assertEquals("1", p.getString("test"));
		assertEquals(64, p.getString("nonce").length());
		assertTrue(p.getString("time_stamp").endsWith("GMT"));
		JSONObject log = p.getJSONObject("log_data");
		assertEquals(ctx.getPackageName(), log.getString("game"));
		assertEquals("Android", log.getString("os"));
		assertTrue(log.has("udid") && log.has("player_id"));
		assertEquals("s-1", log.getString("session_id"));
		assertEquals("s1", log.getString("stage"));
		JSONArray ev = events(r);
		assertEquals(4, ev.length());
		String types = "";
		for (int i = 0; i < ev.length(); i++) {
			types += ev.getJSONObject(i).getString("_type") + " ";
			assertTrue(ev.getJSONObject(i).getLong("_time_delta") >= 0);
		}
		assertEquals("_start plain level _end ", types);
		JSONObject data = ev.getJSONObject(2).getJSONObject("_data");
		// Values in _data come back as URL-encoded strings: the space becomes "+" and the number 3
		// becomes "3".
		assertEquals("a+b", data.getString("name"));
		assertEquals("3", data.getString("n"));
		assertDbEmpty();
	}

	// events without a session or with bad JSON throw; failed answers keep events for a retry; send disabled holds back;
	// a delete by id keeps to that row whatever its extra clause says
	@Test
	public void errorsKeepEventsAndSendEnabledHolds() throws Exception {
		GreeAnalyticsDBProvider db = GreeAnalyticsDBProvider.getInstance();
		ContentValues v = new ContentValues();
		v.put("session_id", "x");
		long first = db.insert(v, "session");
		db.insert(v, "session");
		// With an id given, the delete keeps to that row, so the OR clause that matches both rows
		// still removes only one.
		assertEquals(1, db.delete(String.valueOf(first), "session_id = ? OR session_id = ?", new String[] {"y", "x"}, "session"));
		assertEquals(1, rows(GreeAnalyticsDBProxy.getSessions()));
		db.delete(null, null, null, "session");
		// With no core at all, the same error is thrown as with a core but no session.
		GreeAnalyticsCore.setInstance(null);
		try {
			GreeAnalytics.analyticsEvent(ctx, "early");
			fail();
		} catch (GreeAnalyticsException e) {
			assertEquals("Session not started.", e.getMessage());
		}
		init();
		try {
			GreeAnalytics.analyticsEvent(ctx, "early");
			fail();
		} catch (GreeAnalyticsException e) {
			assertEquals("Session not started.", e.getMessage());
		}
		GreeAnalytics.startAnalyticsSession(ctx);
		try {
			GreeAnalytics.analyticsEvent(ctx, "bad", "{oops");
			fail();
		} catch (GreeAnalyticsException e) {
			assertEquals("Error parsing json.", e.getMessage());
		}
		GreeAnalytics.endAnalyticsSession(ctx);
		// Sending is still disabled, so nothing arrives within 700 ms.
		assertEquals(0, collector.await(1, 700).size());
		// Neither the 500 answer nor the 200 set next is treated as success, so the same session
		// stays in the db and is sent again. Only the third post, under status 0, clears it.
		collector.setStatus(500);
		kick(1);
		collector.setStatus(200);
		kick(2);
		collector.setStatus(0);
		List<Received> got = kick(3);
		assertEquals(3, got.size());
		for (Received r : got) {
			assertEquals(events(got.get(0)).toString(), events(r).toString());
		}
		// Only _start and _end are sent; both analyticsEvent calls threw.
		assertEquals(2, events(got.get(0)).length());
		assertDbEmpty();
	}

	// a given URL wins over the deploy target; an unknown target keeps production
	@Test
	public void serverUrlRules() throws Exception {
		// A non-empty URL wins over the deploy target.
		GreeAnalytics.setServerUrl("development", collector.url("/given"));
		assertEquals(collector.url("/given"), GreeAnalyticsRequestThread.getAnalyticsUrl());
		// An empty or null URL falls back to the target's built-in address: http for development,
		// https for production, and "staging" is treated as production.
		GreeAnalytics.setServerUrl("development", "");
		assertEquals("http://us-analytics-api.gree-apps.net/v1", GreeAnalyticsRequestThread.getAnalyticsUrl());
		GreeAnalytics.setServerUrl("staging", null);
		assertEquals("https://us-analytics-api.gree-apps.net/v1", GreeAnalyticsRequestThread.getAnalyticsUrl());
	}

	// common info is saved and reused on the next start; setPlayerId replaces player_id; _seq grows by one
	@Test
	public void commonInfoReusedAndSequenceGrows() throws Exception {
		// The player id is saved with the common info, so it survives dropping the core and
		// calling init again.
		GreeAnalytics.setPlayerId(ctx, "p-7");
		GreeAnalyticsCore.setInstance(null);
		init();
		session("e", null);
		Received r = kick(1).get(0);
		assertEquals("p-7", r.payload.getJSONObject("log_data").getString("player_id"));
		JSONArray ev = events(r);
		// The events are _start, e and _end, and each _seq is one more than the one before it.
		assertEquals(3, ev.length());
		for (int i = 1; i < ev.length(); i++) {
			assertEquals(ev.getJSONObject(i - 1).getLong("_seq") + 1, ev.getJSONObject(i).getLong("_seq"));
		}
	}

	// a payload with a non-ASCII character is signed over all its UTF-8 bytes
	@Test
	public void nonAsciiTokenMatchesUtf8Sha256() throws Exception {
		session("caf\u00e9", null);
		Received r = kick(1).get(0);
		// r.data is the raw posted body: the payload as a string plus its token.
		JSONObject data = new JSONObject(r.data);
		String payload = data.getString("payload");
		assertTrue(payload, payload.contains("caf\u00e9"));
		StringBuilder hex = new StringBuilder();
		// The token is lower-case hex SHA-256 of the payload followed by the secret, taken over
		// UTF-8 bytes, so é counts as two bytes.
		for (byte b : MessageDigest.getInstance("SHA-256").digest((payload + "secret").getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		assertEquals(hex.toString(), data.getString("token"));
		assertTrue(r.tokenOk);
		assertDbEmpty();
	}
}
