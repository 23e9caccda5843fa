/*
 * Tests GreeAnalyticMarketing end to end against a local AnalyticsCollector HTTP server under
 * Robolectric. All tests share one static singleton, collector, Config and EventDataStore, set up
 * once by the first setUp. Each later setUp puts the limits back, flushes what earlier tests left
 * and empties the store. Most tests change the shared cfg live and expect the running instance to
 * follow it. They then poll the collector's received requests or the store until the expected
 * posts or counts show up, or until ten seconds pass.
 */
package jp.talveren.marketing;

import static org.junit.Assert.*;

import android.content.Context;

import com.evrevel.dawn.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import jp.talveren.marketing.data.Event;
import jp.talveren.marketing.data.db.EventDataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AnalyticsCollector;
import server.AnalyticsCollector.Received;

@RunWith(RobolectricTestRunner.class)
public class GreeAnalyticMarketingTest {
    /**
     * The one instance used by every test; its config and stored events carry over from test to
     * test, which is why setUp resets them.
     */
    static final GreeAnalyticMarketing gam = GreeAnalyticMarketing.getInstance();
    static AnalyticsCollector col;
    static Context ctx;
    static Config cfg;
    static EventDataStore store;

    /**
     * Points the static URLs at the collector. It runs again before every test because loading the
     * XML config overwrites Config.ANALYTICS_URL, as the init test shows.
     */
    static void urls() {
        Config.ANALYTICS_URL = col.url("/v1");
        Config.MARKETING_URL = col.url("/marketing");
        Config.CHECK_CONNECTION_URL = col.url("/index.php/admin/status");
    }

    @Before
    public void setUp() throws Exception {
        // Runs only for the first test: the static fields outlive a single test, and init must see
        // events queued before it.
        if (col == null) {
            // The two strings match cfg.analyticGameSecret and cfg.marketingGameSecret set below;
            // the tokenOk checks in the tests rely on these secrets agreeing.
            col = new AnalyticsCollector("as", "ms");
            col.start();
            ctx = RuntimeEnvironment.getApplication();
            cfg = new Config(false);
            cfg.analyticApiKey = "ak";
            cfg.analyticGameKey = "gk";
            cfg.analyticGameSecret = "as";
            cfg.marketingGameKey = "mk/1";
            cfg.marketingGameSecret = "ms";
            cfg.syncFrequencyMillis = 60000;
            cfg.requestDelayMillis = 10;
            urls();
            // Two events sent before any init; activityStartAndSync checks that they were sent
            // later, in this order, in one batch.
            gam.send(ctx, GreeMapBuilder.createEvent("pre1").build());
            gam.send(ctx, GreeMapBuilder.createEvent("pre2").build());
            gam.init(ctx, cfg);
            // A second init with the XML resource; the init test asserts that the first config
            // stays in force (api_key "ak", not the XML's key).
            gam.init(ctx, R.xml.analytic_marketing_config);
            gam.activityStart(ctx);
            store = new EventDataStore(ctx);
            // Blocks until the replayed pre-init batch has reached the collector.
            posts("pre1", 1);
        }
        // Puts back limits that tests lower; gam reads this same cfg object, so values a test
        // changes would otherwise leak into the next one.
        cfg.analyticEventMaximumSize = 10000;
        cfg.analyticPayloadMaximumSize = 50000;
        cfg.requestMaxRetryCount = 100;
        cfg.syncStartMinEventCount = 100;
        cfg.sessionTimeOutMillis = 60000;
        cfg.databaseMaximumSizeMb = 10;
        cfg.eventDefaultBatchSize = 100;
        col.setStatus(0);
        urls();
        // Flushes leftovers, waits for the store to drain, and allows 200 ms for requests still in
        // flight. removeAll then drops events kept with retries.
        gam.dispatch(ctx);
        await(() -> store.getCount() == 0);
        Thread.sleep(200);
        store.removeAll();
    }

    @AfterClass
    public static void stop() {
        if (col != null) {
            col.stop();
        }
    }

    static void await(BooleanSupplier c) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. The final assert evaluates the condition again, so a
        // timeout fails the test.
        for (long end = System.currentTimeMillis() + 10000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    static List<Received> find(int from, Predicate<Received> p, int n) throws Exception {
        List<Received> found = new ArrayList<>();
        // Each round rescans received()[from..] and rebuilds found, so it counts matches since
        // from. It stops on reaching n or at the deadline, then demands exactly n. With n = 0 the
        // loop never runs, so posts("d1", 0) only checks the requests already received.
        for (long end = System.currentTimeMillis() + 10000; found.size() < n && System.currentTimeMillis() < end; Thread.sleep(20)) {
            List<Received> all = col.received();
            found.clear();
            for (Received r : all.subList(from, all.size())) {
                if (p.test(r)) {
                    found.add(r);
                }
            }
        }
        assertEquals(n, found.size());
        return found;
    }

    static List<Received> posts(String type, int n) throws Exception {
        // Matches any analytics post whose events JSON text contains "_type":"<type>", searching
        // from index 0. Posts from earlier tests therefore count too, which is why each test uses
        // event types of its own.
        return find(0, r -> r.payload != null && r.payload.has("log_data")
                && r.payload.optJSONObject("log_data").optJSONArray("events").toString().contains("\"_type\":\"" + type + "\""), n);
    }

    static JSONObject log(String type) throws Exception {
        // Returns the log_data of the single post carrying this type; a second such post fails the
        // exact-count assert.
        return posts(type, 1).get(0).payload.getJSONObject("log_data");
    }

    static Received marketing(int from) throws Exception {
        // Returns the first /marketing request received after index from, so a caller passes the
        // request count taken before its activityStart.
        return find(from, r -> r.path.equals("/marketing"), 1).get(0);
    }

    static int retries() {
        // The retry count of the oldest stored event; it throws while the store is empty, so
        // callers poll it only while an event is kept.
        return store.getData().get(0).mTotalRetryCount;
    }

    // the XML sets the fields it names (defaults stay); a second init keeps the first config
    @Test
    public void init() throws Exception {
        // Building a Config from the XML also sets the static ANALYTICS_URL, so urls() must
        // restore the collector URLs before anything is sent.
        Config x = new Config(ctx, R.xml.analytic_marketing_config);
        assertEquals("https://analytics-api.example/v1", Config.ANALYTICS_URL);
        urls();
        assertEquals("dawn_analytic_api_key", x.analyticApiKey);
        assertEquals("dawn_marketing_game_secret", x.marketingGameSecret);
        assertEquals(300000, x.sessionTimeOutMillis);
        assertEquals("0", x.test);
        assertEquals(100, x.requestMaxRetryCount);
        gam.init(ctx, R.xml.analytic_marketing_config);
        gam.send(ctx, GreeMapBuilder.createEvent("i").build());
        gam.dispatch(ctx);
        JSONObject p = posts("i", 1).get(0).payload;
        assertEquals("ak", p.getString("api_key"));
        assertEquals("1", p.getString("test"));
    }

    // pre-init events replayed in order; one signed batch per session; marketing event alone, URL-encoded, signed
    @Test
    public void activityStartAndSync() throws Exception {
        // pre1 and pre2 arrive in one batch; their _seq values differ by exactly 1.
        JSONArray pre = log("pre1").getJSONArray("events");
        assertEquals("pre2", pre.getJSONObject(1).getString("_type"));
        assertEquals(pre.getJSONObject(0).getLong("_seq") + 1, pre.getJSONObject(1).getLong("_seq"));
        // The request count before activityStart, so marketing() ignores marketing posts from
        // setUp and earlier tests.
        int from = col.received().size();
        gam.activityStart(ctx);
        Received m = marketing(from);
        assertTrue(m.tokenOk);
        // The key "mk/1" arrives as "mk%2F1": the marketing payload is URL-encoded.
        assertEquals("mk%2F1", m.payload.getString("game_public_key"));
        assertEquals("android", m.payload.getString("sdk_os"));
        gam.send(ctx, GreeMapBuilder.createEvent("level_up", "level", "5").build());
        gam.send(ctx, GreeMapBuilder.createEvent("quest_done").build());
        gam.dispatch(ctx);
        Received r = posts("level_up", 1).get(0);
        assertTrue(r.tokenOk);
        assertEquals("/v1", r.path);
        assertEquals("gk", r.payload.getString("game_public_key"));
        JSONObject l = r.payload.getJSONObject("log_data");
        assertEquals("android", l.getString("os"));
        assertFalse(l.getString("session_id").isEmpty());
        JSONArray ev = l.getJSONArray("events");
        assertEquals(2, ev.length());
        assertEquals("5", ev.getJSONObject(0).getJSONObject("_data").getString("level"));
        assertTrue(ev.getJSONObject(0).has("_time_delta"));
        assertEquals("quest_done", ev.getJSONObject(1).getString("_type"));
        // Waits for the store to drain so the batch is not still pending when the next setUp runs.
        await(() -> store.getCount() == 0);
    }

    // an oversized event keeps only its type; an oversized payload is not sent but kept with a retry; batches hold eventDefaultBatchSize
    @Test
    public void sizeLimits() throws Exception {
        // The 300-character blob pushes the event past 200 bytes, so its data is replaced by the
        // TrimmedEvent marker while _type stays.
        cfg.analyticEventMaximumSize = 200;
        gam.send(ctx, GreeMapBuilder.createEvent("big", "blob", "x".repeat(300)).build());
        await(() -> store.getCount() == 1);
        // A 100-byte payload limit is below any batch, so dispatch sends nothing and instead
        // counts one retry on the stored event.
        cfg.analyticPayloadMaximumSize = 100;
        gam.dispatch(ctx);
        await(() -> retries() == 1);
        cfg.analyticPayloadMaximumSize = 50000;
        gam.dispatch(ctx);
        JSONObject e = log("big").getJSONArray("events").getJSONObject(0);
        assertEquals("{\"TrimmedEvent\":\"TrimmedEvent\"}", e.getJSONObject("_data").toString());
        // With a batch size of 2, three events go out as two posts: s1 and s2 together, then s3
        // alone.
        cfg.eventDefaultBatchSize = 2;
        for (String t : new String[] {"s1", "s2", "s3"}) {
            gam.send(ctx, GreeMapBuilder.createEvent(t).build());
        }
        gam.dispatch(ctx);
        assertEquals(2, log("s1").getJSONArray("events").length());
        assertEquals(1, log("s3").getJSONArray("events").length());
    }

    // a failing post keeps the event with a retry, dropped at requestMaxRetryCount; syncStartMinEventCount wakes the sync
    @Test
    public void retriesAndWakeUp() throws Exception {
        col.setStatus(500);
        // Status 500 makes every post fail. The first dispatch leaves retry count 1; the second
        // post brings it to 2, the maximum, so the event is dropped and the store empties.
        cfg.requestMaxRetryCount = 2;
        gam.send(ctx, GreeMapBuilder.createEvent("f").build());
        gam.dispatch(ctx);
        posts("f", 1);
        await(() -> retries() == 1);
        gam.dispatch(ctx);
        posts("f", 2);
        await(() -> store.getCount() == 0);
        col.setStatus(0);
        // With a minimum of 2, w1 alone stays stored (checked after 300 ms). Sending w2 starts a
        // sync without dispatch, and both go out in one batch.
        cfg.syncStartMinEventCount = 2;
        gam.send(ctx, GreeMapBuilder.createEvent("w1").build());
        await(() -> store.getCount() == 1);
        Thread.sleep(300);
        assertEquals(1, store.getCount());
        gam.send(ctx, GreeMapBuilder.createEvent("w2").build());
        assertEquals(2, log("w1").getJSONArray("events").length());
    }

    // activityStart drops stored events when the database is over its size and the connection check fails
    @Test
    public void databaseLimit() throws Exception {
        // A 0 MB limit puts any stored data over the limit; with status 500 the connection check
        // fails, so activityStart drops d1.
        cfg.databaseMaximumSizeMb = 0;
        gam.send(ctx, GreeMapBuilder.createEvent("d1").build());
        col.setStatus(500);
        int from = col.received().size();
        gam.activityStart(ctx);
        // Waiting for the marketing post shows that activityStart has run before the store is
        // inspected.
        marketing(from);
        for (Event e : store.getData()) {
            assertFalse(e.toString().contains("d1"));
        }
        col.setStatus(0);
        gam.send(ctx, GreeMapBuilder.createEvent("d2").build());
        gam.activityStart(ctx);
        posts("d2", 1);
        // Runs after d2's post has been seen, so d1 was not sent in the same batch as d2.
        posts("d1", 0);
    }

    // common and session info reach the next payload until cleared; session kept within the timeout, new after it
    @Test
    public void infoAndSessions() throws Exception {
        gam.addToAnalyticCommonInfo(ctx, GreeMapBuilder.createCommonInfo("guild", "red").build());
        gam.addToSessionInfo(ctx, GreeMapBuilder.createSessionInfo("stage", "forest").build());
        gam.send(ctx, GreeMapBuilder.createEvent("i1").build());
        gam.dispatch(ctx);
        JSONObject l = log("i1");
        assertEquals("red", l.getString("guild"));
        assertEquals("forest", l.getString("stage"));
        gam.clearAnalyticCommonInfo(ctx);
        gam.clearSessionInfo(ctx);
        gam.send(ctx, GreeMapBuilder.createEvent("i2").build());
        gam.dispatch(ctx);
        l = log("i2");
        assertFalse(l.has("guild") || l.has("stage"));
        // Stop then start inside the 60000 ms timeout keeps i2's session id; with a timeout of 0
        // the next restart must open a new one.
        gam.activityStop(ctx);
        gam.activityStart(ctx);
        gam.send(ctx, GreeMapBuilder.createEvent("i3").build());
        gam.dispatch(ctx);
        assertEquals(l.getString("session_id"), log("i3").getString("session_id"));
        cfg.sessionTimeOutMillis = 0;
        gam.activityStop(ctx);
        gam.activityStart(ctx);
        gam.send(ctx, GreeMapBuilder.createEvent("i4").build());
        gam.dispatch(ctx);
        assertNotEquals(l.getString("session_id"), log("i4").getString("session_id"));
    }

    // addToMarketingCommonInfo keeps any key for the next marketing payload
    @Test
    public void marketingCommonInfo() throws Exception {
        gam.addToMarketingCommonInfo(ctx, GreeMapBuilder.createCommonInfo("campaign", "spring sale").build());
        int from = col.received().size();
        gam.activityStart(ctx);
        // The space in "spring sale" arrives as "+", the form encoding.
        assertEquals("spring+sale", marketing(from).payload.getString("campaign"));
    }

    // the builder's forms; a login event's player_id reaches the analytic common info
    @Test
    public void mapBuilder() throws Exception {
        assertEquals(Map.of("_type", "t"), GreeMapBuilder.createEvent("t").build());
        // set with null stores JSONObject.NULL; setAll overrides earlier keys, _type included.
        Map<String, Object> m = GreeMapBuilder.createEvent("t", "k", 1).set("n", null).setAll(Map.of("k", 2, "_type", "u")).build();
        assertEquals(Map.of("_type", "u", "k", 2, "n", JSONObject.NULL), m);
        // A string second argument is parsed as a JSON object whose keys become fields; text that
        // fails to parse leaves only _type.
        assertEquals(Map.of("_type", "j", "a", 1), GreeMapBuilder.createEvent("j", "{\"a\":1}").build());
        assertEquals(Map.of("_type", "j"), GreeMapBuilder.createEvent("j", "{bad").build());
        assertEquals(Map.of("_type", "exception_client", "stack_trace", "boom"), GreeMapBuilder.createException("boom").build());
        Map<String, Object> login = GreeMapBuilder.createLoginEvent("p1").build();
        assertEquals(Map.of("_type", "login", "player_id", "p1"), login);
        gam.send(ctx, login);
        gam.dispatch(ctx);
        assertEquals("p1", log("login").getString("player_id"));
    }
}
