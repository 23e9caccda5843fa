/*
 * Bridges a native game layer to an Android chat interface: a WebSocket link that forwards
 * incoming text to native callbacks, and three overlay views (a full chat list, a two-line mini
 * ticker, and a text input row). The constructor stores itself in the static m_chatManager, and
 * every static entry point reaches the views and connection through that single instance, so it
 * must be constructed first. Callers may be on any thread, so view changes are posted with
 * runOnUiThread while the visibility flags are flipped at once on the caller's thread. Layout
 * values are kept in static fields so restoreChatViewLayouts can reapply them later.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevel.dawn.R;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iglChatManager {
	/**
	 * Log tag shared by every log call in this class, including those inside the anonymous
	 * handlers and runnables.
	 */
	static final String TAG = "iglChatManager";
	iglActivity m_iglActivity;
	RelativeLayout m_chatMainView;
	RelativeLayout m_chatMiniView;
	RelativeLayout m_chatInputView;
	EditText m_editText;
	ListView m_chatMainListView;
	/**
	 * Visibility flags are the source of truth for show/hide: each is updated synchronously before
	 * the UI work is posted, so a second show or hide call returns false even if the first
	 * runnable has not run yet.
	 */
	boolean m_chatMainVisible;
	boolean m_chatMiniVisible;
	boolean m_chatInputVisible;
	/**
	 * One connection object for the instance's whole life; connectToChat reuses it rather than
	 * creating a new one per call.
	 */
	private final WebSocketConnection mConnection = new WebSocketConnection();
	/**
	 * Single shared instance; the static methods dereference it, and several (connectToChat, the
	 * layout initializers, reloadData) do so without a null check.
	 */
	static iglChatManager m_chatManager;
	/**
	 * Layout values saved by the initialize* methods and reapplied by the restore* methods; they
	 * start at zero until an initializer's runnable has run.
	 */
	static int mainViewLeftMargin,mainViewTopMargin,mainViewBottomMargin;
	static int mainViewWidth,mainViewHeight;	
	static int mainViewGravity;
	static int miniViewLeftMargin,miniViewTopMargin,miniViewBottomMargin;
	static int miniViewWidth,miniViewHeight;
	static int miniViewGravity;
	static int inputViewLeftMargin,inputViewTopMargin,inputViewBottomMargin;
	static int inputViewWidth,inputViewHeight;
	
	/**
	 * The static field is assigned first because the two findViewById lookups below read the views
	 * back through m_chatManager. Only the main and input views are hidden here; the mini view
	 * keeps its inflated visibility, and all three flags start false.
	 */
	public iglChatManager(iglActivity _iglActivity, View chatMainView, View chatMiniView, View chatInputView) {
		iglChatManager.m_chatManager = this;
		m_iglActivity = _iglActivity;
		
		m_chatMainView = (RelativeLayout)chatMainView;
		m_chatMiniView = (RelativeLayout)chatMiniView;
		m_chatInputView = (RelativeLayout)chatInputView;
		
		m_editText = (EditText)m_chatManager.m_chatInputView.findViewById(R.id.inputField);
		m_editText.setOnEditorActionListener(iglGLSurfaceView.s_iglTextInputWraper);
		
		m_chatMainListView = (ListView)m_chatManager.m_chatMainView.findViewById(R.id.listView);
		
		m_chatMainView.setVisibility(View.INVISIBLE);
		m_chatInputView.setVisibility(View.INVISIBLE);
		
		m_chatMainVisible = false;
		m_chatMiniVisible = false;
		m_chatInputVisible = false;
	}
    
    private static native void onDidOpen();
    private static native void onMessageReceived(String message);
    private static native void onDidClose();
    private static native void onDidError();    

	public static void connectToChat(String host, int port) {
		final String wsuri = "ws://"+host+":"+port+"/websocket";
		try {
			m_chatManager.mConnection.connect(wsuri, new WebSocketHandler() {
	            @Override
	            public void onOpen() {
	                Log.d(TAG, "Status: Connected to " + wsuri);
	                onDidOpen();
	            }

	            @Override
	            public void onTextMessage(String payload) {
	                Log.d(TAG, "Message received: " + payload);
	                // Wraps the plain text payload in a fixed sample message envelope
	                String message = "{ \"type\" : \"loqui.message\", \"payload\" : { \"body\":"+JSONObject.quote(payload)+", \"channel\":\"/guilds/63\",\"created_at\":1374769535,\"id\":\"51f1517faa8af36418e4e278\",\"metadata\":{\"guild\":\"63\"},\"sender\":{\"id\":\"681879638\",\"name\":\"Sample Player (Guild Master)\"}}}";
	                onMessageReceived(message);
	            }

	            @Override
	            public void onRawTextMessage(byte[] payload) {
	            	Log.d(TAG, "onRawTextMessage");
	            }

				@Override
				public void onBinaryMessage(byte[] payload) {
					Log.d(TAG, "onBinaryMessage");
					try {
						String message = new String(payload,"UTF-8");
						Log.d(TAG,message);
						onMessageReceived(message);
					} catch (UnsupportedEncodingException e) {
						Log.d(TAG, "Non UTF-8 encoding");
						e.printStackTrace();
					}
				}	            

	            @Override
	            public void onClose(int code, String reason) {
	                Log.d(TAG, "Connection lost. Code: " + code + " Reason: " + reason);
	                onDidClose();
	            }
	        });
		} catch (WebSocketException e) {
			if(e!=null) {
				Log.d(TAG, e.toString());
			}
			onDidError();
		}
	}
	
	/**
	 * The connected check runs on the caller's thread, then the send is posted to the UI thread,
	 * which checks the instance and connection again; when not connected the message is dropped
	 * without any signal.
	 */
	public static void sendMessage(final String message) {
		if(isConnected()) {
			iglChatManager.m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(m_chatManager!=null && m_chatManager.mConnection != null) {
						m_chatManager.mConnection.sendTextMessage(message);
					}
				}
			});
		}
	}
	
	/**
	 * Returns false instead of throwing when no instance exists yet.
	 */
	public static boolean isConnected() {
		return ((m_chatManager != null) && (m_chatManager.mConnection != null)) ?
				m_chatManager.mConnection.isConnected() : false;
	}
	
	/**
	 * Same pattern as sendMessage: does nothing unless connected, and the disconnect itself runs
	 * on the UI thread.
	 */
	public static void disconnect(){
		if(isConnected()) {
			iglChatManager.m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					if(m_chatManager!=null && m_chatManager.mConnection != null) {
						m_chatManager.mConnection.disconnect();
					}				
				}
			});
		}
	}
	
	/**
	 * Reapplies the last values stored by the three initializers; each restore posts its own
	 * runnable, so the three views update in separate UI passes.
	 */
	public void restoreChatViewLayouts(){
		restoreChatMainView();
		restoreChatMiniView();
		restoreChatInputView();
	}
	
	/**
	 * Returns true once the layout has been queued, before it is applied. It also attaches one
	 * touch listener to both the list and its container, so a tap on either dismisses the
	 * keyboard.
	 */
	public static boolean initializeChatMainView(final int x, final int y, final int width, final int height ) {
		boolean result = false;
		
		if((m_chatManager != null) && m_chatManager.m_chatMainView != null) {
			result = true;
			initializeChatMainViewLayout(x,y,width,height);
			
			// Tells a tap from a scroll: a touch that moves more than SCROLL_THRESHOLD pixels on
			// either axis is no longer treated as a tap. Because both views share this instance,
			// they share its start point and flag.
			View.OnTouchListener hideKeyboardOnTouch = new View.OnTouchListener(){  
			    float xStart = 0; 
			   	float yStart = 0; 
			   	boolean touchStarted = false; 
			   	final int SCROLL_THRESHOLD = 10;
			   	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					
					if(action == MotionEvent.ACTION_DOWN) {
						xStart = event.getX();
						yStart = event.getY();
						touchStarted = true;
					}
					else if(action==MotionEvent.ACTION_MOVE){
						float xEnd = event.getX();
						float yEnd = event.getY();
						
						// Example: down at (100, 100) and a move to (105, 112) gives a y distance
						// of 12, which is over 10, so the later ACTION_UP will not hide the
						// keyboard.
						if(Math.abs(xStart-xEnd) > SCROLL_THRESHOLD || Math.abs(yStart-yEnd) > SCROLL_THRESHOLD) {
							touchStarted = false;
						}
					}
					else if(action==MotionEvent.ACTION_UP){
						if(touchStarted == true) {
							iglChatManager.hideInputKeyboard();
						}
					}
					// Returning false leaves the event unconsumed, so the list still scrolls and
					// handles clicks normally.
					return false;
				}
			  };
			  m_chatManager.m_chatMainListView.setOnTouchListener(hideKeyboardOnTouch);
			  m_chatManager.m_chatMainView.setOnTouchListener(hideKeyboardOnTouch);
		}
		
		return result;
	}
	
	/**
	 * Writes the requested margins and size into the existing FrameLayout params and saves each
	 * value into the static fields in the same assignment, so restoreChatMainView can reproduce
	 * them.
	 */
	private static void initializeChatMainViewLayout(final int x, final int y, final int width, final int height) {
		iglChatManager.m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_chatManager.m_chatMainView.getLayoutParams();

				Log.d(TAG,"Initialize: MainView: x:"+x+", y:"+y+", width:"+width+", height:"+height);				
				lp.leftMargin = mainViewLeftMargin = x;
				lp.topMargin = mainViewTopMargin = y;
				lp.width = mainViewWidth = width;
				lp.height = mainViewHeight = height;
				
				// On API 10 and lower the view is anchored to the bottom and lifted by twice the
				// input field's height; for example an input height of 40 gives a bottom margin of
				// 80.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					mainViewGravity = Gravity.BOTTOM;
					lp.gravity = Gravity.BOTTOM;
					lp.bottomMargin = mainViewBottomMargin = m_chatManager.m_editText.getLayoutParams().height * 2;
				}
				
				m_chatManager.m_chatMainView.setLayoutParams(lp);
				m_chatManager.m_chatMainView.requestLayout();
			}
		});		
	}
	
	/**
	 * Uses only the saved static values and never reads the views' current params, so any layout
	 * change made since initialization is overwritten.
	 */
	private void restoreChatMainView() {
		if((m_chatManager!=null) && (m_chatManager.m_chatMainView != null)) {
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_chatManager.m_chatMainView.getLayoutParams();
	
					Log.d(TAG,"Restore: MainView: x:"+mainViewLeftMargin+", y:"+mainViewTopMargin+", width:"+mainViewWidth+", height:"+mainViewHeight);
					lp.leftMargin = mainViewLeftMargin;
					lp.topMargin = mainViewTopMargin;
					lp.width = mainViewWidth;
					lp.height = mainViewHeight;
					// Gravity and bottom margin are restored only on the same API levels where the
					// initializer set them.
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						lp.gravity = mainViewGravity;
						lp.bottomMargin = mainViewBottomMargin;
					}
	
					m_chatManager.m_chatMainView.setLayoutParams(lp);
					m_chatManager.m_chatMainView.requestLayout();
				}
			});
		}
	}
	
	/**
	 * Showing the main view also sets the activity's m_blockSplashScreen flag, and
	 * hideChatMainView clears it; the mini and input views leave it alone.
	 */
	public static boolean showChatMainView() {
		boolean result = false;
				
		if((m_chatManager != null) && (m_chatManager.m_chatMainView != null) && (m_chatManager.m_chatMainVisible == false)) {
			result = true;
			m_chatManager.m_chatMainVisible = true;
			m_chatManager.m_iglActivity.m_blockSplashScreen = true;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					// setAlpha exists only from API 11, so older devices depend on visibility
					// alone; the hide path resets alpha to 0 and this restores it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatMainView.setAlpha(1.0f);
					}					
					m_chatManager.m_chatMainView.setVisibility(View.VISIBLE);				
				}
			});
		}
		return result;
	}
	
	public static boolean hideChatMainView() {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatMainView != null) && (m_chatManager.m_chatMainVisible == true)) {
			result = true;
			m_chatManager.m_chatMainVisible = false;
			m_chatManager.m_iglActivity.m_blockSplashScreen = false;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					m_chatManager.m_chatMainView.setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatMainView.setAlpha(0.0f);
					}
				}
			});
		}
		return result;
	}
	
	/**
	 * Unlike the main view, no touch handling is attached here; the result is true as soon as the
	 * layout is queued.
	 */
	public static boolean initializeChatMiniView(final int x, final int y, final int width, final int height) {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatMiniView != null)) {
			result = true;
			initializeChatMiniViewLayout(x,y,width,height);
		}
		
		return result;
	}
	
	private static void initializeChatMiniViewLayout(final int x, final int y, final int width, final int height) {
		iglChatManager.m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_chatManager.m_chatMiniView.getLayoutParams();

				Log.d(TAG,"Initialize: MiniView: x:"+x+", y:"+y+", width:"+width+", height:"+height);
				lp.leftMargin = miniViewLeftMargin = x;
				lp.topMargin = miniViewTopMargin = y;
				lp.width = miniViewWidth = width;
				lp.height = miniViewHeight = height;
				
				// On API 10 and lower the bottom margin is a quarter of the view's height, using
				// integer division; for example a height of 200 gives 50.
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					miniViewGravity = Gravity.BOTTOM;
					lp.gravity = Gravity.BOTTOM;
					lp.bottomMargin = miniViewBottomMargin = miniViewHeight/4;
				}

				m_chatManager.m_chatMiniView.setLayoutParams(lp);
				m_chatManager.m_chatMiniView.requestLayout();
			}
		});		
	}
	
	private void restoreChatMiniView() {
		if((m_chatManager != null) && (m_chatManager.m_chatMiniView != null)) {
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)m_chatManager.m_chatMiniView.getLayoutParams();

					Log.d(TAG,"Restore: MiniView: x:"+miniViewLeftMargin+", y:"+miniViewTopMargin+", width:"+miniViewWidth+", height:"+miniViewHeight);					
					lp.leftMargin = miniViewLeftMargin;
					lp.topMargin = miniViewTopMargin;
					lp.width = miniViewWidth;
					lp.height = miniViewHeight;
					
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
						lp.gravity = miniViewGravity;
						lp.bottomMargin = miniViewBottomMargin;
					}
					
					m_chatManager.m_chatMiniView.setLayoutParams(lp);
					m_chatManager.m_chatMiniView.requestLayout();
				}
			});
		}
	}
	
	/**
	 * The mini view's visibility is never changed here: showing makes its text opaque white (ARGB
	 * 0xFFFFFFFF) and clears both rows, so earlier lines do not reappear.
	 */
	public static boolean showChatMiniView() {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatMiniView != null) && (m_chatManager.m_chatMiniVisible == false)) {
			result = true;
			m_chatManager.m_chatMiniVisible = true;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatMiniView.setAlpha(1.0f);
					}	
					TextView mini1 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row1);
					TextView mini2 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row2);
					mini1.setTextColor(0xFFFFFFFF);
					mini2.setTextColor(0xFFFFFFFF);
					mini1.setText("");
					mini2.setText("");
				}
			});
		}
		return result;
	}
	
	/**
	 * Hiding sets the row text fully transparent (ARGB 0x00000000) and, from API 11, the view's
	 * alpha to 0, while the visibility stays unchanged.
	 */
	public static boolean hideChatMiniView() {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatMiniView != null) && (m_chatManager.m_chatMiniVisible == true)) {
			result = true;
			m_chatManager.m_chatMiniVisible = false;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					TextView mini1 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row1);
					TextView mini2 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row2);
					mini1.setTextColor(0x00000000);
					mini2.setTextColor(0x00000000);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatMiniView.setAlpha(0.0f);
					}					
				}
			});
		}
		return result;
	}
	
	/**
	 * The parameters size the EditText, not the surrounding input container; the bottom margin
	 * comes from half the height, for example 45 gives 22 under integer division.
	 */
	public static boolean initializeChatInputView(final int x, final int y, final int width, final int height) {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null)) {
			result = true;
				
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)m_chatManager.m_editText.getLayoutParams();
					
					Log.d(TAG,"Initialize: EditText: x:"+x+", y:"+y+", width:"+width+", height:"+height);
					mlp.leftMargin = inputViewLeftMargin = x;
					mlp.topMargin = inputViewTopMargin = y;
					mlp.bottomMargin = inputViewBottomMargin = height/2;
					mlp.width = inputViewWidth = width;
					mlp.height = inputViewHeight = height;
					m_chatManager.m_editText.setLayoutParams(mlp);
					m_chatManager.m_editText.requestLayout();
				}
			});
		}
		return result;
	}
	
	/**
	 * Like the other restores, this copies only the saved statics back onto the EditText's margin
	 * params.
	 */
	private void restoreChatInputView() {
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null)) {			
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)m_chatManager.m_editText.getLayoutParams();
					
					Log.d(TAG,"Restore: EditText: x:"+inputViewLeftMargin+", y:"+inputViewTopMargin+", width:"+inputViewWidth+", height:"+inputViewHeight);
					mlp.leftMargin = inputViewLeftMargin;
					mlp.topMargin = inputViewTopMargin;
					mlp.bottomMargin = inputViewBottomMargin;
					mlp.width = inputViewWidth;
					mlp.height = inputViewHeight;
					m_chatManager.m_editText.setLayoutParams(mlp);
					m_chatManager.m_editText.requestLayout();
				}
			});
		}
	}
	
	/**
	 * Besides showing the view, this resets the field to empty white text and requests focus from
	 * touch, so the field is ready to take typing.
	 */
	public static boolean showChatInputView() {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null) && (m_chatManager.m_chatInputVisible == false)) {
			result = true;
			m_chatManager.m_chatInputVisible = true;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatInputView.setAlpha(1.0f);
					}					
					m_chatManager.m_chatInputView.setVisibility(View.VISIBLE);
					m_chatManager.m_editText.setTextColor(0xFFFFFFFF);
					m_chatManager.m_editText.setText("");
					m_chatManager.m_editText.setCursorVisible(true);
					m_chatManager.m_editText.setFocusableInTouchMode(true);
					m_chatManager.m_editText.requestFocusFromTouch();
				}
			});
		}
		return result;
	}
	
	/**
	 * Hiding does not clear the text or dismiss the keyboard; hideInputKeyboard does the latter
	 * separately.
	 */
	public static boolean hideChatInputView() {
		boolean result = false;
		
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null) && (m_chatManager.m_chatInputVisible == true)) {
			result = true;
			m_chatManager.m_chatInputVisible = false;
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				public void run() {
					m_chatManager.m_chatInputView.setVisibility(View.INVISIBLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    m_chatManager.m_chatInputView.setAlpha(0.0f);
					}					
				}
			});
		}
		return result;
	}
	
	/**
	 * Reads the EditText directly on the caller's thread and returns an empty string when no
	 * instance exists.
	 */
	public static String getInputText() {
		return ((m_chatManager != null) && (m_chatManager.m_chatInputView != null)) ?
				m_chatManager.m_editText.getText().toString() : "";
	}
	
	public static void setInputText(final String text) {
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null)) {
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				public void run() {
					m_chatManager.m_editText.setText(text);
				}
			});
		}		
	}
	
	/**
	 * Dismisses the soft keyboard through the main view's window token, which belongs to the same
	 * window as the input field, then deselects the field.
	 */
	public static void hideInputKeyboard() {
		if((m_chatManager != null) && (m_chatManager.m_chatInputView != null)) {
			m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager)m_chatManager.m_iglActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(m_chatManager.m_chatMainView.getWindowToken(),0);
				    iglActivity.triggerImmersiveRunnable();
				    m_chatManager.m_editText.setSelected(false);
				}
			});
		}
	}

	/**
	 * The bytes are expected to be a JSON array. It is wrapped in an object so JSONObject can
	 * parse it; for example ["a","b"] becomes {"source":["a","b"]} and the list holds a and b.
	 * getString returns each element's string form, so object elements arrive as their JSON text.
	 */
	public static void reloadData(byte[] jsonBytes) {
		String jsonString;
		try {
			jsonString = new String(jsonBytes,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.d(TAG, "Non UTF-8 encoding");
			e1.printStackTrace();
			return;
		}
		String newStr = "{\"source\":";
		newStr += jsonString;
		newStr += "}";
		final ArrayList<String> list = new ArrayList<String>();
		JSONObject data;
		try {
			data = new JSONObject(newStr);
			JSONArray messages = data.getJSONArray("source");
			
			 for(int i=0 ;i<messages.length() ;i++){
			        String child = messages.getString(i);
			        list.add(child);
		    }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The list is built off the UI thread and captured as final; the runnable then installs a
		// new adapter on every call, with transcript mode and stacking from the bottom so the
		// newest entry stays in view.
		m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        		ListView listView = (ListView)m_chatManager.m_chatMainView.findViewById(R.id.listView);
	    			ChatAdapter adapter = new ChatAdapter(iglChatManager.m_chatManager.m_iglActivity,list);
	    			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    			listView.setStackFromBottom(true);
	    			listView.setAdapter(adapter);
	        }
		});
	}
	
	/**
	 * Parses the same wrapped array as reloadData, but shows only the last two entries in the mini
	 * rows.
	 */
	public static void reloadMiniViewData(byte[] jsonBytes) {
		String jsonString;
		try {
			jsonString = new String(jsonBytes,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.d(TAG, "Non UTF-8 encoding");
			e1.printStackTrace();
			return;
		}
		String newStr = "{\"source\":";
		newStr += jsonString;
		newStr += "}";
		final ArrayList<String> list = new ArrayList<String>();
		JSONObject data;
		try {
			data = new JSONObject(newStr);
			JSONArray messages = data.getJSONArray("source");
			
			 for(int i=0 ;i<messages.length() ;i++){
			        String child = messages.getString(i);
			        list.add(child);
		    }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		m_chatManager.m_iglActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
    			TextView miniRow1 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row1);
    			TextView miniRow2 = (TextView)m_chatManager.m_chatMiniView.findViewById(R.id.chat_mini_row2);
    			
    			// With five entries, indices 3 and 4 go to rows one and two. With a single entry
    			// only row one is set and row two keeps its old text; an empty list changes
    			// neither row.
    			if(list.size() > 1) {
    				String line1 = list.get(list.size()-2);
    				String line2 = list.get(list.size()-1);    			
    				miniRow1.setText(getNameFromJsonString(line1)+": "+getMessageFromJsonString(line1));
    				miniRow2.setText(getNameFromJsonString(line2)+": "+getMessageFromJsonString(line2));
    			}
    			else if(list.size() == 1){
    				String line1 = list.get(list.size()-1);
    				miniRow1.setText(getNameFromJsonString(line1)+": "+getMessageFromJsonString(line1));
    			}
	        }
		});
	}
	
	/**
	 * The extractors below share a scheme: find the tag, cut everything before the value, then end
	 * the value at the first quote followed by a comma. For example name="Ann", rank="2" gives
	 * Ann. So a value that contains quote-comma is cut short, and the last field in a string has
	 * no closing quote-comma to stop at.
	 */
	public static String getTimestampFromJsonString(String jsonString) {
		String timestampMsgTag = "timestamp=\"";
		int timestampTagStart = jsonString.indexOf(timestampMsgTag);
		String tempStr = jsonString.substring(timestampTagStart+timestampMsgTag.length());
		int timestampDataEnd = tempStr.indexOf("\",");
		return tempStr.substring(0, timestampDataEnd);
	}
	public static String getPlayerIdFromJsonString(String jsonString) {
		String playeridMsgTag = "playerid=\"";
		int playeridTagStart = jsonString.indexOf(playeridMsgTag);
		String tempStr = jsonString.substring(playeridTagStart+playeridMsgTag.length());
		int playeridDataEnd = tempStr.indexOf("\",");
		return tempStr.substring(0, playeridDataEnd);
	}
	public static String getNameFromJsonString(String jsonString) {
		String nameMsgTag = "name=\"";
		int nameTagStart = jsonString.indexOf(nameMsgTag);
		String tempStr = jsonString.substring(nameTagStart+nameMsgTag.length());
		int nameDataEnd = tempStr.indexOf("\",");
		return tempStr.substring(0, nameDataEnd);
	}
	public static String getRankFromJsonString(String jsonString) {
		String rankMsgTag = "rank=\"";
		int rankTagStart = jsonString.indexOf(rankMsgTag);
		String tempStr = jsonString.substring(rankTagStart+rankMsgTag.length());
		int rankDataEnd = tempStr.indexOf("\",");
		return tempStr.substring(0, rankDataEnd);
	}
	/**
	 * The message body has no end marker and runs to the end of the string minus one character, so
	 * it must be the last field. For example bodyMsg="hi" gives hi, with the final quote dropped.
	 */
	public static String getMessageFromJsonString(String jsonString) {
		String bodyMsgTag = "bodyMsg=\"";
		int bodyTagStart = jsonString.indexOf(bodyMsgTag);
		return jsonString.substring(bodyTagStart+bodyMsgTag.length(),jsonString.length()-1);
	}
}
