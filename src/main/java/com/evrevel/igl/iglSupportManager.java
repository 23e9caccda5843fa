/*
 * Controls an on-screen text-entry overlay: a RelativeLayout container holding an EditText that
 * native-facing static methods position, show, hide, read and fill. The constructor stores the
 * instance in a static field that every entry point uses, and each one returns early (false, an
 * empty string or nothing) until an instance with a container exists. View changes are posted to
 * the UI thread, while visibility and keyboard state are kept in flags updated immediately.
 * Touching the field marks the keyboard open; a tap on the container that is not a drag hides the
 * keyboard and clears that mark.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.evrevel.dawn.R;

public class iglSupportManager {

    iglActivity m_iglActivity;
    RelativeLayout m_supportInputView; // generic container to hold created scaffolding
    EditText m_editText; // uses native input methods
    /**
     * Updated on the calling thread before the UI post, so a second hide returns false at once
     * even if the first has not yet run.
     */
    private boolean m_supportInputVisible = false;

    static final String TAG = "iglSupportManager";
    /**
     * The most recently constructed instance; all static methods act on it.
     */
    static iglSupportManager m_supportManager;
    /**
     * Last placement from initializeSupportInputView, reapplied by restoreSupportInputView; all
     * are 0 until initialization runs.
     */
    static int inputViewLeftMargin, inputViewTopMargin, inputViewBottomMargin, inputViewWidth, inputViewHeight;
    /**
     * Set true when the field is touched and false after a tap on the container; the container
     * listener consumes a touch-down only while it is true.
     */
    static boolean keyboardIsOpened = false;

    /**
     * The container must be a RelativeLayout holding an EditText with id inputField, or the casts
     * fail; both views start invisible.
     */
    public iglSupportManager(iglActivity activity, View supportInputView) {

        m_supportManager = this;

        this.m_iglActivity = activity;

        this.m_supportInputView = (RelativeLayout) supportInputView;


        this.m_editText      = (EditText) supportInputView.findViewById(R.id.inputField);


        // make invisible now
        this.m_supportInputView.setVisibility(View.INVISIBLE);
        this.m_editText.setVisibility(View.INVISIBLE);

    }

    public void showEmailComposer(String reasonStr) {}


    /**
     * Layout changes are queued for the UI thread, but the listeners are attached immediately on
     * the calling thread, and true is returned before the layout is applied.
     */
    public static boolean initializeSupportInputView(final int x, final int y, final int width, final int height) {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return false;
        }

        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // bottomMargin is measured from the renderer's stored height: with height 1080, y
                // = 800 and a 100-pixel field, it is 1080 - 900 = 180.
                int windowHeight = m_supportManager.m_iglActivity.m_GLSurfaceView.m_iglRenderer.m_ScreenHeight;

                // The cast relies on the field's layout params carrying margins, as RelativeLayout
                // params do.
                ViewGroup.MarginLayoutParams editTextParam = (ViewGroup.MarginLayoutParams)
                        m_supportManager.m_editText.getLayoutParams();

                Log.d(TAG, "Initialize: EditText: x:" + x + ", y:" + y + ", width:" + width + ", height:" + height);

                // place the field through its layout params and remember the values for restoring
                editTextParam.leftMargin   = inputViewLeftMargin   = x;
                editTextParam.topMargin    = inputViewTopMargin    = y;
                editTextParam.bottomMargin = inputViewBottomMargin = windowHeight - (y + height);
                editTextParam.width        = inputViewWidth        = width;
                editTextParam.height       = inputViewHeight       = height;

                m_supportManager.m_editText.setLayoutParams(editTextParam);
                m_supportManager.m_editText.requestLayout();
            }
        });

        View.OnTouchListener hideKeyboardOnTouch = new View.OnTouchListener() {

            // Movement of more than 10 pixels on either axis turns the touch into a drag rather
            // than a tap.
            final int SCROLL_THRESHOLD = 10;

            float xStart = 0;
            float yStart = 0;

            boolean touchStarted = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                int motionAction = event.getAction();

                // Returning keyboardIsOpened on touch-down decides whether this listener consumes
                // the gesture; when false, Android does not deliver the rest of the gesture here,
                // so the tap-to-hide path runs only while the keyboard is marked open.
                if (motionAction == MotionEvent.ACTION_DOWN) {
                    this.xStart = event.getX();
                    this.yStart = event.getY();

                    touchStarted = true;

                    // indicate that we are to handle the rest of the events.
                    // and let edit text know that we touched input view area
                    // control keyboardIsOpened
                    result = keyboardIsOpened;
                }
                else if (motionAction == MotionEvent.ACTION_MOVE) {

                    // Moving from (100, 100) to (112, 103) exceeds the threshold on x, so the
                    // later touch-up does not hide the keyboard.
                    if (Math.abs(this.xStart - event.getX()) > SCROLL_THRESHOLD ||
                        Math.abs(this.yStart - event.getY()) > SCROLL_THRESHOLD) {

                        touchStarted = false;
                    }
                }
                else if (motionAction == MotionEvent.ACTION_UP && touchStarted) {

                    // trigger the hiding of keyboard on touch
                    hideInputKeyboard();

                    // control keyboardIsOpened
                    keyboardIsOpened = false;

                    // Cleared so that a touch-up without a fresh touch-down cannot trigger another
                    // hide.
                    this.touchStarted = false;
                }

                return result;
            }
        };

        // Returning false lets the EditText's own touch handling continue, so focus, cursor
        // placement and the keyboard still work as usual.
        View.OnTouchListener showKeyboardOnTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // control keyboardIsOpened
                    keyboardIsOpened = true;
                }

                return false;
            }
        };

        // The field is a child of the container, so touches on it reach the field's listener
        // rather than the container's.
        m_supportManager.m_editText.setOnTouchListener(showKeyboardOnTouch);
        m_supportManager.m_supportInputView.setOnTouchListener(hideKeyboardOnTouch);

        return true;
    }

    /**
     * Reapplies the saved placement on the UI thread; before any initialization the saved values
     * are all 0, giving the field zero size at the top-left.
     */
    public void restoreSupportInputView() {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return;
        }

        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ViewGroup.MarginLayoutParams editTextParam = (ViewGroup.MarginLayoutParams)
                        m_supportManager.m_editText.getLayoutParams();

                Log.d(TAG, "Restore: EditText: x:" + inputViewLeftMargin + ", y:" + inputViewTopMargin +
                        ", width:" + inputViewWidth + ", height:" + inputViewHeight);

                editTextParam.leftMargin   = inputViewLeftMargin;
                editTextParam.topMargin    = inputViewTopMargin;
                editTextParam.bottomMargin = inputViewBottomMargin;
                editTextParam.width        = inputViewWidth;
                editTextParam.height       = inputViewHeight;

                m_supportManager.m_editText.setLayoutParams(editTextParam);
                m_supportManager.m_editText.requestLayout();

            }
        });
    }

    /**
     * Returns true whenever an instance exists, even if the view is already shown; alpha is
     * restored to 1 only on Honeycomb and later, where setAlpha exists.
     */
    public static boolean showSupportInputView() {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return false;
        }

        m_supportManager.m_supportInputVisible = true;
        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    m_supportManager.m_supportInputView.setAlpha(1.f);
                }

                m_supportManager.m_supportInputView.setVisibility(View.VISIBLE);
                m_supportManager.m_editText.setVisibility(View.VISIBLE);

                m_supportManager.m_editText.setCursorVisible(true);
                m_supportManager.m_editText.setFocusableInTouchMode(true);
                m_supportManager.m_editText.requestFocusFromTouch();
                m_supportManager.m_editText.requestLayout();

                Log.d("SUPPORT", "support view shown");
            }
        });

        return true;
    }

    /**
     * Mirror of show, except that it refuses, returning false, when the flag says the view is
     * already hidden.
     */
    public static boolean hideSupportInputView() {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return false;
        }

        // can't hide if we are already hidden, make no changes
        if (!m_supportManager.m_supportInputVisible) {
            return false;
        }
        m_supportManager.m_supportInputVisible = false;
        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                m_supportManager.m_supportInputView.setVisibility(View.INVISIBLE);
                m_supportManager.m_editText.setVisibility(View.INVISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
                    m_supportManager.m_supportInputView.setAlpha(0.f);
                }

                Log.d("SUPPORT", "support view hidden");
            }
        });

        return true;
    }

    /**
     * Reads the field directly on the calling thread instead of posting to the UI thread.
     */
    public static String getInputText() {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return "";
        }

        return m_supportManager.m_editText.getText().toString();
    }

    // sets the text of the EditText
    public static void setInputText(final String text) {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return;
        }

        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unchanged reference to text is set on the UI thread whenever that thread gets
                // to it.
                m_supportManager.m_editText.setText(text);
            }

        });
    }

    /**
     * On the UI thread, hides the soft keyboard using the field's window token, then calls
     * iglActivity.triggerImmersiveRunnable and deselects the field.
     */
    public static void hideInputKeyboard() {

        // verify this is set
        if (m_supportManager == null || m_supportManager.m_supportInputView == null) {
            return;
        }

        m_supportManager.m_iglActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) m_supportManager.m_iglActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(m_supportManager.m_editText.getWindowToken(), 0);

                iglActivity.triggerImmersiveRunnable();

                m_supportManager.m_editText.setSelected(false);
            }
        });
    }
}
