/*
 * Provides an OpenGL ES 2 surface view that passes touch, key, size and lifecycle events on to an
 * iglRenderer. Most events go to the GL thread through queueEvent. Static methods let other code
 * open, update or close the soft keyboard and hide the splash screen. They do this by posting
 * messages to a Handler made in initView, which then works on the attached iglEditText. The top
 * byte of a keyboard request's input type selects an input filter and the low 24 bits become the
 * edit text's input type. The renderer has to be set through setiglRenderer before any event
 * arrives, because every handler calls it without a null check.
 */
package com.evrevel.igl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("ClickableViewAccessibility")
public class iglGLSurfaceView extends GLSurfaceView 
{
	private static final  String	TAG		 = iglGLSurfaceView.class.getSimpleName();
	/**
	 * Each constructed view overwrites these statics in initView, so the static keyboard methods
	 * always act on the most recently created view.
	 */
	public static iglGLSurfaceView 	m_iglGLSurfaceView;
	public static iglTextInputWraper s_iglTextInputWraper = null;
	
	private int                     m_inputType;
	/**
	 * These selectors sit in the top byte of a request's input type, apart from the standard
	 * input-type bits in the low 24.
	 */
	private static final int 		KEYBOARD_FILTER_FRIENDS_CODE = 0x04000000;
	private static final int 		KEYBOARD_FILTER_USERNAME = 0x01000000;
	private static final int 		KEYBOARD_FILTER_GMAIL = 0x02000000;
	private static final int 		KEYBOARD_FILTER_KNIGHTS_CUSTOM = 0x03000000;
	private View 					m_splashScreen; 
	
	private static final int        HANDLER_OPEN_IME_KEYBOARD = 2;
	private static final int 		HANDLER_CLOSE_IME_KEYBOARD = 3;
	private static final int 		HANDLER_HIDE_SPLASH_SCREEN = 4;
	private static final int 		HANDLER_UPDATE_IME_KEYBOARD = 5;
	
	private iglEditText			    m_iglEditText;
	public iglRenderer			    m_iglRenderer;
	/**
	 * The static keyboard and splash methods use this handler, so a view must have been
	 * constructed before any of them is called.
	 */
	private static Handler          sHandler;
	
	@SuppressLint("NewApi")
    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        super.surfaceDestroyed( holder );
        m_iglRenderer.handleOnSurfaceDestroy();
    }
	
	/**
	 * A max length of 0 means no length limit. The top-byte selector picks a character filter, and
	 * any other selector, 0 included, yields either an empty array or only a LengthFilter.
	 */
	public static InputFilter[] buildFilterArray( int pMaxLength, int pType ) {
		InputFilter[] tInList;
		
		switch( pType ) {
		case KEYBOARD_FILTER_USERNAME:
			tInList = pMaxLength == 0 ? 
			    new InputFilter[]{ new LoginFilter.UsernameFilterGeneric() } : 
			    new InputFilter[]{ new LoginFilter.UsernameFilterGeneric(), new InputFilter.LengthFilter( pMaxLength ) };
			break;
		case KEYBOARD_FILTER_GMAIL:
			tInList = pMaxLength == 0 ? 
			    new InputFilter[]{ new LoginFilter.UsernameFilterGMail() } : 
			    new InputFilter[]{ new LoginFilter.UsernameFilterGMail(), new InputFilter.LengthFilter( pMaxLength ) };
			break;
		case KEYBOARD_FILTER_KNIGHTS_CUSTOM:
			tInList = pMaxLength == 0 ? 
			    new InputFilter[]{ new iglEditText.KnightsNameFilter() } : 
			    new InputFilter[]{ new iglEditText.KnightsNameFilter(), new InputFilter.LengthFilter( pMaxLength ) };
			break;
		case KEYBOARD_FILTER_FRIENDS_CODE:
			tInList = pMaxLength == 0 ? 
			    new InputFilter[]{ new iglEditText.FriendCodesFilter() } : 
			    new InputFilter[]{ new iglEditText.FriendCodesFilter(), new InputFilter.LengthFilter( pMaxLength ) };
			break;
		default:
			tInList = pMaxLength == 0 ? new InputFilter[]{} : new InputFilter[]{ new InputFilter.LengthFilter( pMaxLength ) };
			break;  
		}
		
		return tInList;
	}
	
	public iglGLSurfaceView( Context context ) 
    {
        super( context );
        // The base class requires the client version to be set before setRenderer, so it is set
        // here in the constructor.
        this.setEGLContextClientVersion( 2 );
        initView();
    }
	
	public iglGLSurfaceView( Context context, AttributeSet attrs ) 
	{
		super( context, attrs );
		this.setEGLContextClientVersion( 2 );
		initView();
	}

	protected void initView() 
	{
		this.setFocusableInTouchMode( true );
	    m_iglGLSurfaceView = this;
	    
		s_iglTextInputWraper = new iglTextInputWraper( this );
		
	    // The handler binds to the looper of the thread that built the view, so every keyboard and
	    // splash change below runs on that thread whatever thread posted it.
	    sHandler = new Handler() {
	        @Override
	        public void handleMessage(Message pMsg) {
	            switch( pMsg.what ) 
	            {
	            case HANDLER_UPDATE_IME_KEYBOARD:
	            	{
	            		if( m_iglEditText != null )
	            		{
	            			// The text watcher is detached while the text is reset and refilled so
	            			// that these programmatic edits fire none of its callbacks. It is
	            			// reattached afterwards.
	            			m_iglEditText.removeTextChangedListener( s_iglTextInputWraper );
	            			
	            			iglKeyboardRequest kr = (iglKeyboardRequest)pMsg.obj;
	
	            			m_iglEditText.setText( "" );
	            			// The update request carries no input type, so the filter comes from
	            			// the input type stored by the last open request. The filters are set
	            			// before the text is appended, so the new max length cuts it.
	            			m_iglEditText.setFilters( buildFilterArray( kr.max_length, m_inputType & 0xff000000 ) );
	            			m_iglEditText.append( kr.keyboard_text );
	            			
	            			m_iglEditText.addTextChangedListener( s_iglTextInputWraper );
	            		}
	            	}
	            	break;
	            case HANDLER_HIDE_SPLASH_SCREEN:
	                {
	                    if( m_splashScreen != null ) 
	                    	setSplashScreenVisibility( View.INVISIBLE );
	                }
	                break;
	            case HANDLER_OPEN_IME_KEYBOARD:
	                {
	                	// Nothing happens, not even storing the new input type, unless the edit
	                	// text actually takes focus.
	                	if( m_iglEditText != null && m_iglEditText.requestFocus() ) 
	                	{
	                		m_iglEditText.removeTextChangedListener( s_iglTextInputWraper );
	                		m_iglEditText.setText( "" );
	                		final iglKeyboardRequest kr = (iglKeyboardRequest)pMsg.obj;
							
	                		// Low 24 bits are the input type, the high byte selects the filter
	                		m_inputType	= kr.input_type;
                            m_iglEditText.setInputType(m_inputType & 0x00ffffff);
                            // For example, input_type 0x02000021 gives the edit text input type
                            // 0x21 and filter selector 0x02000000, which is the GMail username
                            // filter.
                            m_iglEditText.setFilters( buildFilterArray( kr.max_length, m_inputType & (~0x00ffffff) ) );
                            
                            m_iglEditText.append( kr.keyboard_text );
                            m_iglEditText.addTextChangedListener( s_iglTextInputWraper );
                            
                            final InputMethodManager imm = (InputMethodManager)m_iglGLSurfaceView.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
                            imm.showSoftInput( m_iglEditText, 0 );
                            Log.d( "GLSurfaceView", "showSoftInput" );
	                	}
                	}
	            	break;
	            case HANDLER_CLOSE_IME_KEYBOARD:
	                {
	                	if( m_iglEditText != null )
	                	{
	                		// The watcher stays detached after closing until the next open or
	                		// update request reattaches it.
	                		m_iglEditText.removeTextChangedListener( s_iglTextInputWraper );
	                		final InputMethodManager imm = (InputMethodManager)m_iglGLSurfaceView.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
	                		imm.hideSoftInputFromWindow( m_iglEditText.getWindowToken(), 0 );
	                		Log.d( "GLSurfaceView", "HideSoftInput" );
	                	}
                	}
	                break;
	            }
	        }
	    };
	}

	/**
	 * Only packs the request and posts it. The edit text changes later, when the handler processes
	 * the message.
	 */
	public static void openIMEKeyboard( int input_type, int max_length, String starting_value ) 
	{
		Message msg = new Message();
	    msg.what = HANDLER_OPEN_IME_KEYBOARD;
	    
	    iglKeyboardRequest kr = new iglKeyboardRequest();
	    kr.input_type = input_type;
	    kr.max_length = max_length;
	    kr.keyboard_text = starting_value;
	    
	    msg.obj = kr;
	    sHandler.sendMessage( msg );
    }
	
	public static void closeIMEKeyboard() {
	    Message msg = new Message();
	    msg.what = HANDLER_CLOSE_IME_KEYBOARD;
	    sHandler.sendMessage( msg );
	    // This runs on the calling thread straight after posting, without waiting for the handler
	    // to process the close message.
	    iglActivity.triggerImmersiveRunnable();
	}
	
	public static void updateIMEKeyboard( int max_length, String update_value ) {
	    Message msg = new Message();
	    msg.what = HANDLER_UPDATE_IME_KEYBOARD;
	    
	    iglKeyboardRequest kr = new iglKeyboardRequest();
	    kr.max_length = max_length;
	    kr.keyboard_text = update_value;
	    	    
	    msg.obj = kr;
	    sHandler.sendMessage( msg );
	}
	
	public static void hideSplashScreen() {
        Message msg = new Message();
        msg.what = HANDLER_HIDE_SPLASH_SCREEN;
        sHandler.sendMessage( msg );
    }
	
	/**
	 * The base class accepts setRenderer only once per view, so this should be called a single
	 * time.
	 */
	public void setiglRenderer( final iglRenderer pRenderer ) {
		m_iglRenderer = pRenderer;
	    this.setRenderer( m_iglRenderer );
	}

	public iglEditText getiglEditText() {
		return this.m_iglEditText;
	}

	public void setiglEditText( final iglEditText pIglEditText ) 
	{
		this.m_iglEditText = pIglEditText;

		// Wires the wrapper in as the editor-action listener and gives the edit text a back
		// reference, then focuses this surface rather than the edit text.
		if( this.m_iglEditText != null && s_iglTextInputWraper != null ) 
		{
			this.m_iglEditText.setOnEditorActionListener( s_iglTextInputWraper );
			this.m_iglEditText.setiglGLSurfaceView( this );
			
			this.requestFocus();
		}
	}
	
	public void setSplashScreen( final View pSplashScreen ) { m_splashScreen = pSplashScreen; }
    
	public static class iglKeyboardRequest {
	    public int input_type;
	    public int max_length;
	    public String keyboard_text;
	}
	
	public void setSplashScreenVisibility( int pVisibility ) 
	{
	    m_splashScreen.setVisibility( pVisibility );
	    // Changing the splash visibility always clears the activity's splash-blocking flag,
	    // whichever visibility is set.
	    iglActivity.m_activity.m_blockSplashScreen = false;
	}
	 
	////////////////////////////////////////////////////////////////
	// Window Events                                              //
	////////////////////////////////////////////////////////////////
	@Override
	public void onResume()
	{	
		super.onResume();
		
		// The context must be an iglActivity. The renderer is resumed only if the activity
		// currently has focus.
		if( ((iglActivity)getContext()).getHasFocus() ) 
            iglActivity.m_activity.runOnGLThread( new Runnable() 
		    {
		        public void run()
		        {
		            m_iglRenderer.handleOnResume();
		        }
		    } );
	}

	@Override
	public void onPause()
	{
		// The pause event is queued before the base class pauses its rendering thread.
		queueEvent( new Runnable() {
			public void run() {
				m_iglRenderer.handleOnPause();
			}
		} );
		
		super.onPause();
	}
	
	public void onDestroy() {
		// Unlike the other callbacks, this one calls the renderer directly on the caller's thread.
		m_iglRenderer.handleOnDestroy();
	}
	
	public void onKeyboardClose()
	{
	    queueEvent( new Runnable()
        {
            public void run()
            {	
                m_iglRenderer.handleKeyboardClosed();
                iglActivity.triggerImmersiveRunnable();
            }
        } );
	}
	
	@Override
	public boolean onKeyDown( final int pKeyCode, final KeyEvent pKey ) 
	{
		boolean pResult = super.onKeyDown( pKeyCode, pKey );
	    
	    // Long presses of the menu key are reported as handled.
	    if( pKeyCode == KeyEvent.KEYCODE_MENU )
	    {
	        if( pKey.isLongPress() ) 
	            pResult = true;
	    }
	    
		return pResult;
	}

	@Override
	public boolean onTouchEvent( final MotionEvent pMotionEvent ) 
	{
		final int  pointerNumber = pMotionEvent.getPointerCount();
		// Pointer data is copied into new arrays because the runnables run later on the GL thread.
		// The move and cancel cases hand these arrays over as they are.
		final int[ ] ids = new int[ pointerNumber ];
		final float[ ] xs = new float[ pointerNumber ];
		final float[ ] ys = new float[ pointerNumber ];

		for( int i = 0; i < pointerNumber; i++ ) 
		{
			ids[i] = pMotionEvent.getPointerId( i );
			xs[i] = pMotionEvent.getX( i );
			ys[i] = pMotionEvent.getY( i );
		}

		switch( pMotionEvent.getAction() & MotionEvent.ACTION_MASK )
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Primary down and up events always report pointer index 0.
				final int idDown = pMotionEvent.getPointerId( 0 );
				final float xDown = xs[0];
				final float yDown = ys[0];
				
				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionDown( idDown, xDown, yDown );
					}
				} );

				break;
			}

			case MotionEvent.ACTION_UP:
			{
				final int idUp = pMotionEvent.getPointerId( 0 );
				final float xUp = xs[0];
				final float yUp = ys[0];
				
				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionUp( idUp, xUp, yUp );
					}
				} );
	
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionMove( ids, xs, ys );
					}
				} );
	
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionCancel( ids, xs, ys );
					}
				} );
	
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The pointer index sits in the action's second byte. For example, action 0x0105
				// shifted right by 8 gives index 1, which is the second pointer.
				final int indexPointerDown = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int idPointerDown = pMotionEvent.getPointerId( indexPointerDown );
				final float xPointerDown = pMotionEvent.getX( indexPointerDown );
				final float yPointerDown = pMotionEvent.getY( indexPointerDown );
	
				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionDown( idPointerDown, xPointerDown, yPointerDown );
					}
				} );
	
				break;
			}

			case MotionEvent.ACTION_POINTER_UP:
			{
				final int indexPointUp = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				final int idPointerUp = pMotionEvent.getPointerId( indexPointUp );
				final float xPointerUp = pMotionEvent.getX( indexPointUp );
				final float yPointerUp = pMotionEvent.getY( indexPointUp );

				this.queueEvent( new Runnable() 
				{
					public void run() 
					{
						m_iglRenderer.handleActionUp( idPointerUp, xPointerUp, yPointerUp );
					}
				} );
	
				break;
			}
		}
		// Every touch event is reported as consumed, whatever its action.
		return true;
	}

	public void handleBackButton()
	{
		this.queueEvent( new Runnable() {
			public void run() {
				m_iglRenderer.handleBackButton();
			}
		} );
	}
	
	 @SuppressLint("NewApi")
        @Override
	 protected void onSizeChanged( int pNewSurfaceWidth, int pNewSurfaceHeight, int pOldSurfaceWidth, int pOldSurfaceHeight ) 
	 {
	    // In a layout editor preview the renderer is not told about size changes.
	    if( ! this.isInEditMode() ) 
	    {
	    	if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
        	{
        	    // In immersive mode the real display size is used, forced to landscape. A
        	    // 1080x1920 display reports 1920x1080 and a square one keeps x as the width.
        	    if( true == iglActivity.immersiveModeEnabled )
        	    {
        	    	Point pResolution = new Point();
        	    	
        	    	this.getDisplay().getRealSize( pResolution );
        	    	
        	    	// Report the real display size as landscape (width >= height)
        	    	int pActualWidth  = pResolution.x > pResolution.y ? pResolution.x : pResolution.y;
        	    	int pActualHeight = pResolution.x == pActualWidth ? pResolution.y : pResolution.x;
        	    	
        	        m_iglRenderer.setScreenWidthAndHeight( pActualWidth, pActualHeight );
        	    }
        	    else
        	    {
        	        m_iglRenderer.setScreenWidthAndHeight( pNewSurfaceWidth, pNewSurfaceHeight );
        	    }
        	}
        	else
        	{
        	    m_iglRenderer.setScreenWidthAndHeight( pNewSurfaceWidth, pNewSurfaceHeight );
        	}
	    }
      }

	public void updateText( final String pText )
	{
		// The text is handed to the renderer on the GL thread, not on the caller's thread.
		this.queueEvent( new Runnable() {
			public void run() {
				m_iglRenderer.handleUpdateText( pText );
			}
		}		 
		);
	}
}
