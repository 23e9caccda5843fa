/*
 * Robolectric tests that drive DawnActivity and the static igl helpers, then check which engine
 * calls the EngineLog rule recorded. Each test starts from a fresh activity built in launch()
 * after FakeBillingService is reset. idle() runs pending main-looper posts, and sync() also
 * flushes the GL thread, so calls queued there are recorded before the log is read. engine.clear()
 * before an action limits a comparison to the calls that action causes.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.LoginFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.vending.billing.FakeBillingService;
import com.evrevel.dawn.DawnActivity;
import com.evrevel.dawn.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Rule whose lines() gives the recorded engine calls in order and whose clear() empties them.
	 */
	@Rule public EngineLog engine = new EngineLog();
	ActivityController<DawnActivity> ctl;
	DawnActivity act;

	@Before
	public void launch() {
		// Reset before the activity is built, so it sees fresh fake billing state rather than what
		// an earlier test left.
		FakeBillingService.reset();
		ctl = Robolectric.buildActivity(DawnActivity.class).setup();
		act = ctl.get();
		// Runs posts made during setup, so each test starts from the settled screen.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Waits until the GL thread has run all it holds (and what that queued), then runs the UI thread's posts
	List<String> sync() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The nesting matters. The outer task runs after everything already queued, and the inner
		// one queues behind anything those tasks added, so the latch opens only after both rounds.
		act.runOnGLThread(() -> act.runOnGLThread(done::countDown));
		// Fails instead of hanging if the GL thread does not get there within five seconds.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		idle();
		return engine.lines();
	}

	/**
	 * Builds a MotionEvent from x,y pairs: touch(a, 10, 20, 30, 40) gives pointers with ids 5 and
	 * 6 at (10,20) and (30,40). Starting ids at 5 lets the engine lines show that ids, not
	 * indexes, are passed on.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = 5 + i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// The arguments after the coords are metaState 0, buttonState 0, x and y precision 1,
		// deviceId 0, edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void launchHandsEnginePathsAndKeepsUuid() {
		// The first five engine calls of a launch hand over the APK path, then the internal asset,
		// doc, lib and cache directories, in that order.
		assertEquals(Arrays.asList("nativeSetApkPath " + act.getApplicationInfo().sourceDir,
				"nativeSetInternalAssetPath " + act.getDir("assets", 0), "nativeSetInternalDocPath " + act.getFilesDir(),
				"nativeSetInternalLibPath " + act.getDir("lib", 0), "nativeSetInternalCachePath " + act.getDir("cache", 0)),
				engine.lines().subList(0, 5));
		assertTrue(act.m_GLSurfaceView.isShown() && act.findViewById(R.id.gree_webview) != null && act.findViewById(R.id.listView) != null);
		assertSame(act.getAssets(), iglHelper.getAssetManager());
		assertEquals("Dawn", iglHelper.getAppName());
		// Stored under UUID_key in the knights_UUID preferences; 36 characters is the length of
		// the hyphenated UUID string form.
		String uuid = act.getSharedPreferences("knights_UUID", 0).getString("UUID_key", null);
		assertEquals(36, uuid.length());
		assertEquals(uuid, iglHelper.getUUID());
		assertTrue(iglIAPManager.hasBillingService());
		iglNotificationService.ScheduleLocalNotification(2000000000L, "hi".getBytes(), 1);
		// Scheduling a local notification must register an alarm with AlarmManager.
		assertNotNull(shadowOf(act.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		// A second launch must reuse the stored UUID rather than make a new one.
		Robolectric.buildActivity(DawnActivity.class).setup();
		assertEquals(uuid, iglHelper.getUUID());
	}

	@Test
	public void lifecycleReachesRendererAndAudioFocus() throws Exception {
		assertTrue(iglAudioHelper.canWePlayMusic());
		engine.clear();
		// Pausing abandons audio focus and turns off music permission; the following resume turns
		// it back on.
		ctl.pause();
		assertFalse(iglAudioHelper.canWePlayMusic());
		assertNotNull(shadowOf(act.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
		ctl.resume();
		assertTrue(iglAudioHelper.canWePlayMusic());
		// The resume alone sends no nativeOnResume; that call is recorded only once window focus
		// arrives below.
		assertEquals(Arrays.asList("nativeOnPause"), sync());
		ctl.windowFocusChanged(true);
		sync();
		ctl.pause();
		sync();
		// Focus is still held here, so this resume alone produces nativeOnResume.
		ctl.resume();
		sync();
		act.onDestroy();
		assertEquals(Arrays.asList("nativeOnPause", "nativeOnResume", "nativeOnPause", "nativeOnResume", "nativeOnDestroy"), sync());
	}

	@Test
	public void touchesReachEngineWithIdsAndCoordinates() throws Exception {
		engine.clear();
		View v = act.m_GLSurfaceView;
		// Pointer index 1 shifted into the action's index bits, marking the second pointer for
		// POINTER_DOWN and POINTER_UP.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		v.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22));
		// DOWN and POINTER_DOWN report only the new pointer, and the UPs report only the lifted
		// one, so POINTER_UP gives id 6 at 31,41. MOVE and CANCEL report id, x and y arrays, and a
		// CANCEL after the UP still reaches the engine.
		assertEquals(Arrays.asList("nativeTouchesBegin 5 10 20", "nativeTouchesBegin 6 30 40",
				"nativeTouchesMove [ 5 6 ] [ 11 31 ] [ 21 41 ]", "nativeTouchesEnd 6 31 41", "nativeTouchesEnd 5 11 21",
				"nativeTouchesCancel [ 5 ] [ 12 ] [ 22 ]"), sync());
	}

	@Test
	public void backHidesBrowserElseReachesEngine() throws Exception {
		// The WebView's parent is the panel whose visibility shows and hides the browser.
		View browser = (View) act.findViewById(R.id.gree_webview).getParent();
		iglBrowser.showBrowser("about:blank");
		idle();
		assertEquals(View.VISIBLE, browser.getVisibility());
		engine.clear();
		// With the browser shown, back only hides it and sends nothing. The second press finds it
		// hidden and reaches nativeHandleBack, the only line logged.
		act.onBackPressed();
		assertEquals(View.INVISIBLE, browser.getVisibility());
		act.onBackPressed();
		assertEquals(Arrays.asList("nativeHandleBack"), sync());
	}

	@Test
	public void keyboardFiltersTypingUpdateAndClose() throws Exception {
		iglEditText et = act.m_GLSurfaceView.getiglEditText();
		InputMethodManager imm = act.getSystemService(InputMethodManager.class);
		String[] in = { "bo b!_x@y.z", "Bo.b+1@x", "Sir Bob.2!", "a-b9cdefghij" };
		String[] out = { "bob_x@y.", "Bo.b1x", "Sir Bob2", "ABCDEFGH" };
		for (int i = 0; i < 4; i++) {
			iglGLSurfaceView.openIMEKeyboard((i + 1) << 24 | InputType.TYPE_CLASS_TEXT, 8, in[i]);
			idle();
			assertEquals(out[i], et.getText().toString());
		}
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// 0x04000000 is 4 << 24, the same filter as the last round, so a second open with new text
		// replaces the shown text with "AB".
		iglGLSurfaceView.openIMEKeyboard(0x04000000 | InputType.TYPE_CLASS_TEXT, 8, "a-b9");
		idle();
		assertEquals("AB", et.getText().toString());
		engine.clear();
		et.append("x");
		iglGLSurfaceView.updateIMEKeyboard(8, "q-r");
		idle();
		// updateIMEKeyboard replaces the text, dropping the appended "x", and applies the filter,
		// so "q-r" becomes "QR".
		assertEquals("QR", et.getText().toString());
		iglGLSurfaceView.closeIMEKeyboard();
		idle();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		et.append("z");
		// The single line comes from appending "x" while open, upper-cased by the filter to "ABX".
		// The update and the typing after closeIMEKeyboard send nothing.
		assertEquals(Arrays.asList("nativeUpdateText ABX"), sync());
		et.onEditorAction(EditorInfo.IME_ACTION_DONE);
		et.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the DONE action and back before the IME report nativeKeyboardClosed, once each.
		assertEquals(Arrays.asList("nativeUpdateText ABX", "nativeKeyboardClosed", "nativeKeyboardClosed"), sync());
	}

	@Test
	public void dialogsShowAndSendPressedFlag() throws Exception {
		Runnable[] canned = { iglHelper::showCannotGoBackDialog, iglHelper::showCannotBackFromUpdateDialog,
				iglHelper::showMustChooseAfterPvpDialog, iglHelper::showPlayStoreUpdateDialog, iglHelper::showSmsErrorDialog };
		int[] texts = { R.string.cannot_go_back_title, R.string.cannot_go_back_message, R.string.cannot_stop_update_title,
				R.string.cannot_stop_update_message, R.string.choose_option_title, R.string.choose_option_message_pvp,
				R.string.update_play_store_title, R.string.update_play_store_message, R.string.sms_failed_title,
				R.string.sms_failed_message };
		// The title and message ids of canned dialog i sit at 2*i and 2*i+1 of texts; i = 2 checks
		// choose_option_title and choose_option_message_pvp.
		for (int i = 0; i < canned.length; i++) {
			canned[i].run();
			ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(act.getString(texts[2 * i]), d.getTitle().toString());
			assertEquals(act.getString(texts[2 * i + 1]), d.getMessage().toString());
		}
		int[] places = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		int[] labels = { R.string.button_yes, R.string.button_no, R.string.button_cancel };
		engine.clear();
		for (int i = 0; i < 3; i++) {
			// Each round shows a fresh three-button dialog and presses a different button: yes
			// (positive), no (neutral), cancel (negative).
			act.showDialogOnUiThread("t", "m", iglHelper.DIALOG_BUTTON_YES_NO_CANCEL);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(act.getString(labels[i]), d.getButton(places[i]).getText().toString());
			assertTrue(iglHelper.isAlertDialogShowing());
			d.getButton(places[i]).performClick();
			idle();
			assertFalse(iglHelper.isAlertDialogShowing());
		}
		iglHelper.showOutOfSpaceDialog();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.out_of_space_title), shadowOf(d).getTitle().toString());
		assertEquals(act.getString(R.string.button_exit), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The presses report 8, 16 and 4 in press order, so yes is 8, no 16 and cancel 4. Showing
		// the out-of-space dialog logs nativeSaveGame at once, with no button press and no sync.
		assertEquals(Arrays.asList("nativeDialogCallback 8", "nativeDialogCallback 16", "nativeDialogCallback 4", "nativeSaveGame"),
				engine.lines());
		iglHelper.showLoadingSpinnerDialog();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		iglHelper.dismissLoadingSpinnerDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void splashCoversUntilHiddenAndAfterResumeUnlessBlocked() {
		// The splash image's parent is the view that is toggled.
		View splash = (View) act.findViewById(R.id.splash_image_view).getParent();
		assertEquals(View.VISIBLE, splash.getVisibility());
		iglHelper.hideSplashScreen();
		idle();
		assertEquals(View.INVISIBLE, splash.getVisibility());
		// Any pause and resume brings the splash back after it was hidden.
		ctl.pause().resume();
		assertEquals(View.VISIBLE, splash.getVisibility());
		iglHelper.hideSplashScreen();
		idle();
		ctl.pause();
		// A result for the IAP request code between pause and resume keeps the splash hidden on
		// that resume.
		act.onActivityResult(iglIAPManager.iapRequestCode, Activity.RESULT_CANCELED, null);
		ctl.resume();
		assertEquals(View.INVISIBLE, splash.getVisibility());
	}

	@Test
	public void filterArraysApiFromVersionCodeAndImmersiveSize() throws Exception {
		Class<?>[] kinds = { LoginFilter.UsernameFilterGeneric.class, LoginFilter.UsernameFilterGMail.class,
				iglEditText.KnightsNameFilter.class, iglEditText.FriendCodesFilter.class };
		for (int i = 0; i < 4; i++) {
			// Kinds 1 to 4 in the top byte each yield exactly that one filter. A max length of 0
			// adds no LengthFilter, while 3 adds one with max 3.
			InputFilter[] f = iglGLSurfaceView.buildFilterArray(0, (i + 1) << 24);
			assertEquals(1, f.length);
			assertSame(kinds[i], f[0].getClass());
		}
		assertEquals(0, iglGLSurfaceView.buildFilterArray(0, 0).length);
		assertEquals(3, ((InputFilter.LengthFilter) iglGLSurfaceView.buildFilterArray(3, 0)[0]).getMax());
		Field code = iglHelper.class.getDeclaredField("androidVersionCode");
		code.setAccessible(true);
		// Stored version code and expected API level: 21050 gives 21, 5 gives 50, 0 gives 0,
		// 1234567 gives 12. These match taking the first two digits, with a single digit padded by
		// 0.
		int[][] api = { { 21050, 21 }, { 5, 50 }, { 0, 0 }, { 1234567, 12 } };
		for (int[] a : api) {
			// The field is private and static, so it is written by reflection with a null target.
			code.setInt(null, a[0]);
			assertEquals(a[1], iglHelper.getAPIFromAndroidVersionCode());
		}
		iglGLSurfaceView v = act.m_GLSurfaceView;
		Point real = new Point();
		v.getDisplay().getRealSize(real);
		// With immersive mode on, onSizeChanged ignores the given 100x50 and uses the display's
		// real size, with the longer side as width.
		v.onSizeChanged(100, 50, 0, 0);
		assertEquals(Math.max(real.x, real.y) + "x" + Math.min(real.x, real.y), v.m_iglRenderer.m_ScreenWidth + "x" + v.m_iglRenderer.m_ScreenHeight);
		iglActivity.immersiveModeEnabled = false;
		v.onSizeChanged(100, 50, 0, 0);
		// The static flag is restored before asserting, so a failing assert does not leave it off
		// for later tests; with it off, the given 100x50 is used.
		iglActivity.immersiveModeEnabled = true;
		assertEquals("100x50", v.m_iglRenderer.m_ScreenWidth + "x" + v.m_iglRenderer.m_ScreenHeight);
	}
}
