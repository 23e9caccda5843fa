/*
 * Robolectric tests for DawnActivity's browser panel, guild chat and support input field, mostly
 * through static entry points on iglBrowser, iglChatManager and iglSupportManager. Each test gets
 * a new activity, a cleared engine log and a reset static keyboard flag. heard checks recorded
 * engine calls and place checks view geometry. await polls while idling the main looper, to wait
 * for work done on other threads.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevel.dawn.DawnActivity;
import com.evrevel.dawn.R;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import server.ChatServer;

/** Browser panel, guild chat (connection, views, list) and support field, from DawnActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserChatSupportTest {
    @Rule public EngineLog engine = new EngineLog();
    ActivityController<DawnActivity> controller;
    DawnActivity activity;

    @Before
    public void launch() {
        // Static state that outlives an activity; cleared before the build, so supportField starts
        // with the keyboard marked closed.
        iglSupportManager.keyboardIsOpened = false;
        controller = Robolectric.buildActivity(DawnActivity.class).setup();
        activity = controller.get();
        idle();
        // Drops launch-time engine calls, so heard matches only calls made by the test.
        engine.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times with 50 ms sleeps, about five seconds, running main-looper posts
     * between polls so callbacks posted to the UI thread land. The last check gives the real state
     * even after a timeout.
     */
    boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        return done.getAsBoolean();
    }

    /**
     * A prefix match, so a line only has to begin with the call name and the leading arguments
     * given.
     */
    boolean heard(String prefix) {
        return engine.lines().stream().anyMatch(l -> l.startsWith(prefix));
    }

    /**
     * Asserts only and places nothing. The MarginLayoutParams must hold the given left, top, width
     * and height, and after layout the view must sit at x,y in the window with that size.
     */
    static void place(View v, int x, int y, int w, int h) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {at[0], at[1], v.getWidth(), v.getHeight()});
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, with metaState 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    // show loads the url, back walks page history (not reaching the engine) then hides, close tells the engine, pause/resume swap pages.
    @Test
    public void browser() throws Exception {
        WebView web = activity.findViewById(R.id.gree_webview);
        View panel = (View) web.getParent(), back = activity.findViewById(R.id.gree_back);
        ShadowWebView sw = shadowOf(web);
        // Set before the first show, so loadUrl fires the page-load client callbacks and the
        // loading indicator ends up hidden.
        sw.performSuccessfulPageLoadClientCallbacks();
        iglBrowser.showBrowser("http://127.0.0.1/a");
        idle();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("http://127.0.0.1/a", web.getUrl());
        // A single page has no history, so the back button stays hidden.
        assertEquals(View.INVISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.web_loading_progress).getVisibility());
        sw.pushEntryToHistory("http://127.0.0.1/a");
        // History is pushed by hand on the shadow; with two entries the back button shows after
        // the next load.
        sw.pushEntryToHistory("http://127.0.0.1/b");
        web.loadUrl("http://127.0.0.1/b");
        idle();
        assertEquals(View.VISIBLE, back.getVisibility());
        // Back with history goes one page back and leaves the panel shown.
        activity.onBackPressed();
        assertEquals("http://127.0.0.1/a", web.getUrl());
        assertEquals(View.VISIBLE, panel.getVisibility());
        CountDownLatch gl = new CountDownLatch(1);
        // Flushes the GL thread first, so a nativeHandleBack queued there would already be logged.
        activity.runOnGLThread(gl::countDown);
        assertTrue(gl.await(5, TimeUnit.SECONDS));
        idle();
        assertFalse(heard("nativeHandleBack"));
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        iglBrowser.showBrowser("http://127.0.0.1/c");
        idle();
        // Showing the panel again sends no close call; the close button sends one synchronously,
        // with no idle needed.
        assertFalse(heard("nativeOnBrowserClose"));
        activity.findViewById(R.id.gree_close).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(heard("nativeOnBrowserClose"));
        // Pausing swaps in the bundled paused page, and resuming reloads the last shown url.
        controller.pause();
        assertEquals("file:///android_asset/infAppPaused.html", web.getUrl());
        controller.resume();
        assertEquals("http://127.0.0.1/c", web.getUrl());
    }

    // open, a server message in the envelope, send, disconnect.
    @Test
    public void chatConnection() throws Exception {
        // Port 0 lets the server take a free port, which is read back with getPort.
        ChatServer server = ChatServer.launch(0);
        try {
            iglChatManager.connectToChat("127.0.0.1", server.getPort());
            assertTrue(await(() -> heard("onDidOpen")));
            assertTrue(iglChatManager.isConnected());
            server.broadcast("hello guild");
            // The server's text arrives wrapped in a JSON envelope with type loqui.message and the
            // body inside payload. Only the start is matched, as more fields follow.
            assertTrue(await(() -> heard("onMessageReceived { \"type\" : \"loqui.message\", \"payload\" : { \"body\":\"hello guild\",")));
            iglChatManager.sendMessage("hi all");
            assertTrue(await(() -> server.received.contains("hi all")));
            iglChatManager.disconnect();
            assertTrue(await(() -> heard("onDidClose")));
            assertFalse(iglChatManager.isConnected());
        } finally {
            // Shuts the server down even when an await fails, so it does not outlive the test.
            server.shutdown();
        }
    }

    // Error path: a port where nothing listens ends in onDidClose or onDidError.
    @Test
    public void chatNoServer() throws Exception {
        int port;
        // Binds a free port and closes it at once, leaving a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        iglChatManager.connectToChat("127.0.0.1", port);
        assertTrue(await(() -> heard("onDidClose") || heard("onDidError")));
        // Checked after the close or error has arrived, so a late open cannot slip past.
        assertFalse(heard("onDidOpen"));
    }

    // views placed and laid out there, show/hide flip once, a recreated activity gets the saved layout back.
    @Test
    public void chatViews() {
        iglChatManager m = iglChatManager.m_chatManager;
        // Before any show the mini view is transparent rather than invisible; it is shown and
        // hidden by alpha, unlike the other two.
        assertEquals(0f, m.m_chatMiniView.getAlpha(), 0);
        assertTrue(iglChatManager.initializeChatMainView(10, 20, 300, 200));
        assertTrue(iglChatManager.initializeChatMiniView(30, 40, 250, 60));
        assertTrue(iglChatManager.initializeChatInputView(30, 60, 280, 48));
        // Layout happens on the main looper, so geometry is checked only after idling.
        idle();
        place(m.m_chatMainView, 10, 20, 300, 200);
        place(m.m_chatMiniView, 30, 40, 250, 60);
        place(m.m_editText, 30, 60, 280, 48);
        assertEquals(24, ((ViewGroup.MarginLayoutParams) m.m_editText.getLayoutParams()).bottomMargin);

        // Each show returns true only when it changed something, so the repeat round returns false
        // for all three.
        assertTrue(iglChatManager.showChatMainView() && iglChatManager.showChatMiniView() && iglChatManager.showChatInputView());
        assertFalse(iglChatManager.showChatMainView() || iglChatManager.showChatMiniView() || iglChatManager.showChatInputView());
        idle();
        assertEquals(View.VISIBLE, m.m_chatMainView.getVisibility());
        assertEquals(1f, m.m_chatMiniView.getAlpha(), 0);
        assertEquals(View.VISIBLE, m.m_chatInputView.getVisibility());
        // Showing the chat sets m_blockSplashScreen on the activity.
        assertTrue(activity.m_blockSplashScreen);
        assertTrue(iglChatManager.hideChatMainView() && iglChatManager.hideChatMiniView() && iglChatManager.hideChatInputView());
        assertFalse(iglChatManager.hideChatMainView() || iglChatManager.hideChatMiniView() || iglChatManager.hideChatInputView());
        idle();
        assertEquals(View.INVISIBLE, m.m_chatMainView.getVisibility());
        assertEquals(0f, m.m_chatMiniView.getAlpha(), 0);
        assertEquals(View.INVISIBLE, m.m_chatInputView.getVisibility());

        // Recreation brings a new manager instance, so m is fetched again. The old geometry must
        // come back without any new initialize calls.
        controller.recreate();
        idle();
        m = iglChatManager.m_chatManager;
        place(m.m_chatMainView, 10, 20, 300, 200);
        place(m.m_chatMiniView, 30, 40, 250, 60);
        place(m.m_editText, 30, 60, 280, 48);
    }

    // the list gets one row per message, own ones in the other row colour; mini view shows the last two.
    @Test
    public void chatList() {
        // Three rows in the string format the chat code parses. Me, the only row with an empty
        // playerid, is the one expected in a different name colour.
        byte[] json = ("[\"name=\\\"Ann\\\", playerid=\\\"7\\\", timestamp=\\\"10:00\\\", bodyMsg=\\\"first\\\"\","
                + "\"name=\\\"Me\\\", playerid=\\\"\\\", timestamp=\\\"10:01\\\", bodyMsg=\\\"second\\\"\","
                + "\"name=\\\"Cy\\\", playerid=\\\"9\\\", timestamp=\\\"10:02\\\", bodyMsg=\\\"third\\\"\"]").getBytes(StandardCharsets.UTF_8);
        iglChatManager.reloadData(json);
        // The mini view takes the same data and shows only the last two messages as "name: body".
        iglChatManager.reloadMiniViewData(json);
        idle();
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter a = list.getAdapter();
        assertTrue(a instanceof ChatAdapter);
        assertEquals(3, a.getCount());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            View row = a.getView(i, null, list);
            colours[i] = ((TextView) row.findViewById(R.id.name)).getCurrentTextColor();
            assertEquals(new String[] {"first", "second", "third"}[i], ((TextView) row.findViewById(R.id.message)).getText().toString());
            // Row i has time 10:0i, so rows 0 to 2 show 10:00, 10:01 and 10:02.
            assertEquals("10:0" + i, ((TextView) row.findViewById(R.id.time)).getText().toString());
        }
        assertEquals(colours[0], colours[2]);
        assertNotEquals(colours[0], colours[1]);
        assertEquals("Me: second", ((TextView) activity.findViewById(R.id.chat_mini_row1)).getText().toString());
        assertEquals("Cy: third", ((TextView) activity.findViewById(R.id.chat_mini_row2)).getText().toString());
        iglChatManager.setInputText("gg");
        idle();
        assertEquals("gg", iglChatManager.getInputText());
    }

    // field placed from the renderer's height, show/hide/text, restored after recreation, tap outside hides the keyboard.
    @Test
    public void supportField() {
        iglSupportManager s = iglSupportManager.m_supportManager;
        // The renderer's screen height, from which the field's bottom margin is derived.
        int screen = activity.m_GLSurfaceView.m_iglRenderer.m_ScreenHeight;
        assertTrue(screen > 0);
        assertTrue(iglSupportManager.initializeSupportInputView(20, 100, 200, 40));
        idle();
        place(s.m_editText, 20, 100, 200, 40);
        // The bottom margin is the space under the field: with a 1000 pixel screen, 1000 - (100 +
        // 40) = 860.
        assertEquals(screen - 140, ((ViewGroup.MarginLayoutParams) s.m_editText.getLayoutParams()).bottomMargin);
        // Hide before any show returns false, since nothing changes.
        assertFalse(iglSupportManager.hideSupportInputView());
        assertTrue(iglSupportManager.showSupportInputView());
        idle();
        assertEquals(View.VISIBLE, s.m_supportInputView.getVisibility());
        assertEquals(View.VISIBLE, s.m_editText.getVisibility());
        iglSupportManager.setInputText("help me");
        idle();
        assertEquals("help me", iglSupportManager.getInputText());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        touch(s.m_editText, MotionEvent.ACTION_DOWN, 5, 5);
        // Touching the field and then showing the keyboard sets keyboardIsOpened.
        imm.showSoftInput(s.m_editText, 0);
        assertTrue(iglSupportManager.keyboardIsOpened);
        touch(s.m_supportInputView, MotionEvent.ACTION_DOWN, 5, 5);
        // A drag across the surrounding view (x from 5 to 60) is not a tap, so the keyboard stays
        // open.
        touch(s.m_supportInputView, MotionEvent.ACTION_MOVE, 60, 5);
        touch(s.m_supportInputView, MotionEvent.ACTION_UP, 60, 5);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        touch(s.m_supportInputView, MotionEvent.ACTION_DOWN, 5, 5);
        // A press and release with 1 pixel of movement counts as a tap outside; it hides the
        // keyboard and clears the flag.
        touch(s.m_supportInputView, MotionEvent.ACTION_UP, 6, 5);
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(iglSupportManager.keyboardIsOpened);

        assertTrue(iglSupportManager.hideSupportInputView());
        idle();
        assertEquals(View.INVISIBLE, s.m_supportInputView.getVisibility());
        assertFalse(iglSupportManager.hideSupportInputView());

        // The recreated manager restores the field's geometry without a new initialize call.
        controller.recreate();
        idle();
        place(iglSupportManager.m_supportManager.m_editText, 20, 100, 200, 40);
    }
}
