/*
 * Shows web pages in an in-app panel: a WebView with JavaScript on, a progress bar, and back and
 * close buttons taken from the given view. The constructor stores itself in the static m_browser,
 * so the static showBrowser and refreshBackButtonVisibility need a browser to be built first and
 * act on the latest one. showBrowser loads a URL on the UI thread and shows the panel; once that
 * load finishes, history is cleared and the back button is updated. onPause parks the WebView on a
 * local asset page, and onResume reloads the remembered URL.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.evrevel.dawn.R;

@SuppressLint("SetJavaScriptEnabled")
public class iglBrowser {

	iglActivity m_mainActivity;
	static iglBrowser m_browser;
	View m_browserView;
	WebView m_webView;
	WebSettings m_webSettings;
	MyWebViewClient m_webClient;
	ImageButton m_backButton;
	boolean m_clearHistoryOnLoad;
	String tempUrl;
	String fakeUrl = "file:///android_asset/infAppPaused.html";
	ImageButton m_closeButton;

	/**
	 * The panel starts hidden until showBrowser runs; the ids below must exist in the view, or
	 * findViewById returns null and the next call on it throws.
	 */
	public iglBrowser(iglActivity p_act, View p_parentView) {
		m_browser = this;
		m_mainActivity = p_act;

		m_browserView = p_parentView;
		m_browserView.setVisibility(View.INVISIBLE);
		m_webView = (WebView) m_browserView.findViewById(R.id.gree_webview);
		m_webSettings = m_webView.getSettings();
		m_webSettings.setJavaScriptEnabled(true);
		m_webClient = new MyWebViewClient();
		m_webView.setWebViewClient(m_webClient);
		m_webClient.m_progressBar = (ProgressBar) m_browserView
				.findViewById(R.id.web_loading_progress);
		tempUrl = "";

		m_backButton = (ImageButton) m_browserView.findViewById(R.id.gree_back);
		m_backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_webView.goBack();
			}
		});
		// Works inside the constructor because m_browser was already set to this.
		refreshBackButtonVisibility();

		m_closeButton = (ImageButton) m_browserView
				.findViewById(R.id.gree_close);
		m_closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_browserView.setVisibility(View.INVISIBLE);
				nativeOnBrowserClose();

			}
		});
	}

	/**
	 * Returns true only when it hides a visible panel; going back in history returns false. Hiding
	 * here does not call nativeOnBrowserClose, unlike the close button.
	 */
	public boolean onBackButton() {
		if (m_webView.canGoBack()) {
			m_backButton.performClick();
		} else {
			if (m_browser.m_browserView.getVisibility() == View.VISIBLE) {
				m_browserView.setVisibility(View.INVISIBLE);
				return true;
			}
		}
		return false;
	}

	private native void nativeOnBrowserClose();

	public static void refreshBackButtonVisibility() {
		if (m_browser.m_webView.canGoBack()) {
			m_browser.m_backButton.setVisibility(View.VISIBLE);
		} else {
			m_browser.m_backButton.setVisibility(View.INVISIBLE);
		}
	}

	public static void showBrowser(final String url) {
		m_browser.m_mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_browser.m_webView.clearView();
				// History is cleared once the new load has finished, so back cannot return to a
				// page from an earlier showBrowser.
				m_browser.m_clearHistoryOnLoad = true;
				m_browser.m_webView.loadUrl(url);
				m_browser.m_browserView.setVisibility(View.VISIBLE);
				m_browser.m_browserView.requestLayout();

			}
		});

	}

	private class MyWebViewClient extends WebViewClient {
		public ProgressBar m_progressBar;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			m_progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			m_progressBar.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
			if (m_clearHistoryOnLoad) {
				m_clearHistoryOnLoad = false;
				view.clearHistory();
			}
			refreshBackButtonVisibility();
		}
	}

	public void onPause() {
		// getUrl can be null before any load, and onResume skips null as well as empty values.
		tempUrl = m_webView.getUrl();
		m_webView.loadUrl(fakeUrl);
	}
	
	public void onResume() {
		if (tempUrl != null && !tempUrl.equals("")) {
			m_webView.loadUrl(tempUrl);
		}
	}
}
