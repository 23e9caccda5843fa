package com.evrevel.igl;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Hands the text typed into the edit text on to the GL view. An editor action (done, send, ...)
 * closes the keyboard and tells the GL view it closed.
 */
public class iglTextInputWraper implements TextWatcher, TextView.OnEditorActionListener {

	private final iglGLSurfaceView m_iglGLSurfaceView;

	public iglTextInputWraper(iglGLSurfaceView pGLSurfaceView) {
		m_iglGLSurfaceView = pGLSurfaceView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// only the text after a change is handed on
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// see afterTextChanged
	}

	@Override
	public void afterTextChanged(Editable s) {
		m_iglGLSurfaceView.updateText(s.toString());
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		iglGLSurfaceView.closeIMEKeyboard();
		m_iglGLSurfaceView.requestFocus();
		m_iglGLSurfaceView.onKeyboardClose();
		return true;
	}
}
