/*
 * Text field for typing over the app's GL surface view. Each constructor turns off the full-screen
 * extract editor. A back key seen before the keyboard gets it hands focus back to the linked
 * surface view and tells it the keyboard closed, and a long-pressed menu key is reported as
 * handled. The three input filters share one pattern: copy the source, mark rejected characters
 * from start to end, drop every marked character, then copy spans onto the result.
 */
package com.evrevel.igl;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Locale;

public class iglEditText extends EditText {

	public iglEditText(Context context) {
		super(context);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public iglEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public iglEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	/**
	 * Only ASCII A to Z and a to z count; accented or other letters return false.
	 */
	public static boolean isLetter(char c) {
		if (c <= 0x0080) {
			if (c >= 'A' && c <= 'Z') {
				return true;
			} else if (c >= 'a' && c <= 'z') {
				return true;
			}
		}
		return false;
	}

	public static boolean isPrintableAscii(char c) {
		// Space through tilde.
		return (c >= 0x20 && c <= 0x7E);
	}

	/**
	 * Must be set before a back key arrives, since onKeyPreIme uses it without a null check.
	 */
	public void setiglGLSurfaceView(iglGLSurfaceView p_iglGLSurfaceView) {
		m_iglGLSurfaceView = p_iglGLSurfaceView;
	}

	@Override
	public boolean onKeyPreIme(int pKeyCode, KeyEvent pKeyEvent) {
		boolean ret = super.onKeyPreIme(pKeyCode, pKeyEvent);
		// There is no check on key action, so the down and up events of one back press each call
		// onKeyboardClose.
		if (pKeyCode == KeyEvent.KEYCODE_BACK) {
			m_iglGLSurfaceView.requestFocus();
			m_iglGLSurfaceView.onKeyboardClose();
		}

		return ret;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);

		// Other keys keep whatever super.onKeyDown returned.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.isLongPress()) {
				handled = true;
			}
		}
		return handled;

	}

	// Input filter that only allows ASCII letters and upper-cases them
	static public class FriendCodesFilter implements InputFilter {
		StringBuilder m_temp = new StringBuilder(10);

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// The shared buffer is cleared on each call; it copies the whole source, so index i
			// matches source.charAt(i).
			m_temp.delete(0, m_temp.length());
			m_temp.append(source);
			char currentChar;
			for (int i = start; i < end; i++) {
				currentChar = source.charAt(i);
				if (!iglEditText.isLetter(currentChar)) {
					m_temp.replace(i, i + 1, ".");
				}
			}

			StringBuilder temp = new StringBuilder(10);

			for (int i = 0; i < m_temp.length(); i++) {
				char curr = m_temp.charAt(i);
				if (curr != '.') {
					temp.append(curr);
				}
			}
			// Example with start 0: "ab3c" becomes "ab.c", then "abc", then "ABC".
			String s = temp.toString();
			// Friend codes should be upper case. Always.
			s = s.toUpperCase(Locale.US);

			// This new "s" will NOT have any spans
			// so we need to copy any spans over from
			// the source:
			if (source instanceof Spanned) {
				SpannableString sp2 = new SpannableString(s);
				// Copies the spans found in source from start to start plus the result length onto
				// the result, from offset 0.
				TextUtils.copySpansFrom((Spanned) source, start, s.length(),
						null, sp2, 0);
				return sp2;
			} else {
				return s;
			}
		}

	}

	// Input filter that only allows ASCII letters, digits and spaces
	static public class KnightsNameFilter implements InputFilter {
		StringBuilder m_temp = new StringBuilder(10);

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			m_temp.delete(0, m_temp.length());
			m_temp.append(source);
			char currentChar;
			for (int i = start; i < end; i++) {
				currentChar = source.charAt(i);
				// isDigit and isSpaceChar accept any Unicode digit or space separator, while
				// letters stay ASCII only: "Sir 7!" becomes "Sir 7".
				if (!iglEditText.isLetter(currentChar)
						&& !Character.isDigit(currentChar)
						&& !Character.isSpaceChar(currentChar)) {
					m_temp.replace(i, i + 1, ".");
				}
			}

			StringBuilder temp = new StringBuilder(10);

			for (int i = 0; i < m_temp.length(); i++) {
				char curr = m_temp.charAt(i);
				if (curr != '.') {
					temp.append(curr);
				}
			}
			String s = temp.toString();

			// This new "s" will NOT have any spans
			// so we need to copy any spans over from
			// the source:
			if (source instanceof Spanned) {
				SpannableString sp2 = new SpannableString(s);
				TextUtils.copySpansFrom((Spanned) source, start, s.length(),
						null, sp2, 0);
				return sp2;
			} else {
				return s;
			}
		}

	}

	static public class AsciiOnlyFilter implements InputFilter {
		StringBuilder m_temp = new StringBuilder(10);

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			m_temp.delete(0, m_temp.length());
			m_temp.append(source);
			char currentChar;
			// The marker lies above 0x7E, so isPrintableAscii never keeps it; for example "café"
			// becomes "caf".
			char replaceChar = (char) 0xA8;
			for (int i = start; i < end; i++) {
				currentChar = source.charAt(i);
				if (!iglEditText.isPrintableAscii(currentChar)) {
					m_temp.replace(i, i + 1, Character.toString(replaceChar));
				}
			}

			StringBuilder temp = new StringBuilder(10);

			for (int i = 0; i < m_temp.length(); i++) {
				char curr = m_temp.charAt(i);
				if (curr != replaceChar) {
					temp.append(curr);
				}
			}
			String s = temp.toString();

			// This new "s" will NOT have any spans
			// so we need to copy any spans over from
			// the source:
			if (source instanceof Spanned) {
				SpannableString sp2 = new SpannableString(s);
				TextUtils.copySpansFrom((Spanned) source, start, s.length(),
						null, sp2, 0);
				return sp2;
			} else {
				return s;
			}
		}

	}

	/**
	 * Surface view that takes focus and gets onKeyboardClose on back; null until
	 * setiglGLSurfaceView is called.
	 */
	private iglGLSurfaceView m_iglGLSurfaceView;
}
