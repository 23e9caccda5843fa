package com.evrevel.igl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.evrevel.dawn.R;
import com.google.android.gms.games.PlayGames;
import com.sponsorpay.publisher.SponsorPayPublisher;

/**
 * The main activity. It builds the GL view and the overlays, starts the helpers and hands the
 * lifecycle, focus, back and activity results on to them.
 */
public class iglActivity extends Activity implements iglHelper.iglHelperListener, SponsorPayPublisher.SPBrandEngageRequestListener {

	public static iglActivity m_activity;
	public static boolean immersiveModeEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

	public boolean m_blockSplashScreen = false;
	public boolean isNativeDebug = false;
	public iglGLSurfaceView m_GLSurfaceView;

	private static final int IMMERSIVE_DELAY_MS = 500;
	private static final int REQUEST_ACHIEVEMENTS = 5001;

	// Dialog buttons in the order they take the positive, neutral and negative places
	private static final int[] DIALOG_BUTTONS = { iglHelper.DIALOG_BUTTON_OK, iglHelper.DIALOG_BUTTON_YES,
			iglHelper.DIALOG_BUTTON_RETRY, iglHelper.DIALOG_BUTTON_NO, iglHelper.DIALOG_BUTTON_IGNORE,
			iglHelper.DIALOG_BUTTON_ABORT, iglHelper.DIALOG_BUTTON_CANCEL };
	private static final int[] DIALOG_LABELS = { R.string.button_ok, R.string.button_yes, R.string.button_retry,
			R.string.button_no, R.string.button_ignore, R.string.button_abort, R.string.button_cancel };

	private boolean m_hasFocus = false;
	private Handler m_handler;
	private iglBrowser m_browser;
	private iglAudioHelper m_audioHelper;
	private AlertDialog m_alertDialog;
	private ProgressDialog m_spinnerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_activity = this;
		super.onCreate(savedInstanceState);
		m_handler = new Handler(Looper.getMainLooper());

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		FrameLayout frame = new FrameLayout(this);
		iglEditText editText = new iglEditText(this);
		frame.addView(editText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		m_GLSurfaceView = new iglGLSurfaceView(this);
		m_GLSurfaceView.setiglRenderer(new iglRenderer());
		frame.addView(m_GLSurfaceView);
		m_GLSurfaceView.setiglEditText(editText);

		View chatMain = addLayout(frame, R.layout.chat_main);
		View chatMini = addLayout(frame, R.layout.chat_mini);
		View chatInput = addLayout(frame, R.layout.chat_input);
		View supportInput = addLayout(frame, R.layout.support_input);
		View browserView = addLayout(frame, R.layout.browser);
		m_GLSurfaceView.setSplashScreen(addLayout(frame, R.layout.splash));
		setContentView(frame);

		new iglChatManager(this, chatMain, chatMini, chatInput);
		new iglSupportManager(this, supportInput);
		m_browser = new iglBrowser(this, browserView);

		iglHelper.init(this, this);
		iglNotificationService.init(this);
		iglContactManager.SetActivity(this);
		iglEmailMessage.SetActivity(this);
		iglIAPManager.StartIInAppBillingService(this);
		m_audioHelper = new iglAudioHelper(this);
	}

	private View addLayout(FrameLayout frame, int layout) {
		View view = getLayoutInflater().inflate(layout, frame, false);
		frame.addView(view);
		return view;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The splash covers the GL view until the engine hides it again
		if (!m_blockSplashScreen) {
			m_GLSurfaceView.setSplashScreenVisibility(View.VISIBLE);
		}
		m_GLSurfaceView.onResume();
		m_audioHelper.onResume();
		m_browser.onResume();
		iglChatManager.m_chatManager.restoreChatViewLayouts();
		iglSupportManager.m_supportManager.restoreSupportInputView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		m_GLSurfaceView.onPause();
		m_audioHelper.onPause();
		m_browser.onPause();
	}

	@Override
	protected void onDestroy() {
		m_GLSurfaceView.onDestroy();
		iglIAPManager.StopIInAppBillingService();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		m_hasFocus = hasFocus;
		if (hasFocus) {
			changeSystemUI(false);
			// The GL view hands a resume on only with focus, which comes after onResume
			m_GLSurfaceView.onResume();
		}
	}

	public boolean getHasFocus() {
		return m_hasFocus;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		iglIAPManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (m_browser.m_browserView.getVisibility() == View.VISIBLE) {
			m_browser.onBackButton();
		} else {
			m_GLSurfaceView.handleBackButton();
		}
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		m_GLSurfaceView.queueEvent(pRunnable);
	}

	/**
	 * false hides the status and navigation bars (immersive), true shows them again.
	 */
	@SuppressWarnings("deprecation")
	public void changeSystemUI(boolean pShowSystemUI) {
		if (!immersiveModeEnabled) {
			return;
		}
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (!pShowSystemUI) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	public static void triggerImmersiveRunnable() {
		m_activity.m_handler.postDelayed(new ImmersiveRunnable(m_activity), IMMERSIVE_DELAY_MS);
	}

	@Override
	public void showDialogOnUiThread(final String pTitle, final String pMessage, final int DialogButtons) {
		runOnUiThread(() -> showDialog(pTitle, pMessage, DialogButtons));
	}

	/**
	 * One button per DIALOG_BUTTON flag set: the first takes the positive place, the last the
	 * negative one and a middle one the neutral one. A press sends that button's flag.
	 */
	@Override
	public void showDialog(String pTitle, String pMessage, int DialogButtons) {
		// ERROR has every bit set, so it is matched whole: an error dialog gets OK
		int buttons = DialogButtons == iglHelper.DIALOG_BUTTON_ERROR ? iglHelper.DIALOG_BUTTON_OK : DialogButtons;
		m_alertDialog = new AlertDialog.Builder(this).setTitle(pTitle).setMessage(pMessage)
				.setCancelable(buttons == iglHelper.DIALOG_BUTTON_NONE).create();

		int total = 0;
		for (int flag : DIALOG_BUTTONS) {
			if ((buttons & flag) != 0) total++;
		}
		int n = 0;
		for (int i = 0; i < DIALOG_BUTTONS.length; i++) {
			final int flag = DIALOG_BUTTONS[i];
			if ((buttons & flag) == 0) continue;
			int place = n == 0 ? DialogInterface.BUTTON_POSITIVE
					: n == total - 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
			n++;
			m_alertDialog.setButton(place, getString(DIALOG_LABELS[i]), (dialog, which) -> iglHelper.sendDialogResults(flag));
		}

		if (!isFinishing()) {
			m_alertDialog.show();
		}
	}

	public boolean isAlertDialogShowing() {
		return m_alertDialog != null && m_alertDialog.isShowing();
	}

	@SuppressWarnings("deprecation")
	public void showLoadingSpinnerDialog() {
		runOnUiThread(() -> {
			if (m_spinnerDialog == null) {
				m_spinnerDialog = ProgressDialog.show(this, null, getString(R.string.loading_message), true, false);
			}
		});
	}

	public void dismissLoadingSpinnerDialog() {
		runOnUiThread(() -> {
			if (m_spinnerDialog != null) {
				m_spinnerDialog.dismiss();
				m_spinnerDialog = null;
			}
		});
	}

	/**
	 * 0 for a debuggable build, 1 for a release build.
	 */
	public int getBuildType() {
		return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 0 : 1;
	}

	/**
	 * 0 (low) on a low performance device, else 1 (normal).
	 */
	public int getAssetType() {
		return iglHelper.isLowPerformanceDevice() ? 0 : 1;
	}

	/**
	 * An install under another package than the final one is told to get the final package.
	 */
	public void checkIfOldVersionOfGame() {
		final String finalPackage = getString(R.string.package_name_final);
		if (getPackageName().equals(finalPackage)) {
			return;
		}
		runOnUiThread(() -> {
			m_alertDialog = new AlertDialog.Builder(this).setTitle(R.string.migration_title)
					.setMessage(getString(R.string.migration_message1) + "\n\n" + getString(R.string.migration_message2))
					.setCancelable(false)
					.setPositiveButton(R.string.button_get_new_version, (dialog, which) -> iglHelper.showStorePageForPackageName(finalPackage))
					.create();
			if (!isFinishing()) {
				m_alertDialog.show();
			}
		});
	}

	public void sendShareIntent(String subj, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subj);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, subj));
	}

	// Google Play Games

	public void BeginGoogleSignIn() {
		PlayGames.signIn(this);
	}

	public void beginGoogleSignOut() {
		PlayGames.signOut();
	}

	public boolean isPlayerSignedInGoogle() {
		return PlayGames.isSignedIn();
	}

	public boolean isGooglePlayServicesAvailable() {
		return PlayGames.isAvailable(this);
	}

	public void unlockGooglePlayAchievement(String achievementId) {
		PlayGames.unlock(achievementId);
	}

	public void incrementGooglePlayAchievement(String achievementId, int increment) {
		PlayGames.increment(achievementId, increment);
	}

	public void updateProgressGooglePlayAchievement(String achievementId, int current) {
		PlayGames.setSteps(achievementId, current);
	}

	public void showGoogleAchievements() {
		startActivityForResult(PlayGames.getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
	}

	public void syncGPGSAchievements(String[] ids) {
		for (String id : ids) {
			PlayGames.unlock(id);
		}
	}

	public void syncGPGSIncrementalAchievements(String[] ids, int[] values) {
		for (int i = 0; i < ids.length; i++) {
			PlayGames.setSteps(ids[i], values[i]);
		}
	}

	// Adjust

	public void adjustSdkTrackEvent(String token) {
		Adjust.trackEvent(token);
	}

	public void adjustSdkTrackRevenue(float amount) {
		Adjust.trackRevenue(amount);
	}

	// SponsorPay rewarded video (Mobile Brand Engage)

	@Override
	public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity) {
		startActivity(spBrandEngageActivity);
	}

	@Override
	public void onSPBrandEngageOffersNotAvailable() {
		iglHelper.nativeShowNoOfferPopup();
	}

	/**
	 * Keeps the activity so that changeSystemUI(false) can run later.
	 */
	private static class ImmersiveRunnable implements Runnable {
		final iglActivity activity;

		ImmersiveRunnable(final iglActivity mainActivity) {
			activity = mainActivity;
		}

		@Override
		public void run() {
			activity.changeSystemUI(false);
		}
	}
}
