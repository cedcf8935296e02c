/*
 * Shows a content view as its own top-level window through WindowManager, as a system alert
 * window, and removes it again. show and dismiss only post runnables to a Handler bound to the
 * thread that built the object; handleShow and handleHide then do the work on that thread's
 * looper, in the order they were posted, and mIsShowing turns a repeated show or hide into no
 * work. Size, focus, touch, transparency and position settings are stored by the setters and
 * copied into fresh layout params at each show, so changes take effect at the next show, not on a
 * window already on screen.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class FloatWindow
{
	private Context mContext;	

	private WindowManager mWindowManager;

	public View mContentView;

	/**
	 * The view actually added to the window manager: set to the content view at show and nulled at
	 * hide, so it is non-null only while shown.
	 */
	public View mWindowView;

	private boolean mIsShowing;

	private boolean mFocusable;

	/**
	 * One of the INPUT_METHOD_* constants; consulted only for a non-focusable window.
	 */
	private int mInputMethodMode;
	/**
	 * Default width
	 */
	private int mWidth;

	/**
	 * Default height
	 */
	private int mHeight;
	/**
	 * Size actually applied at the last show.
	 */
	private int mLastWidth;
	private int mLastHeight;
	/**
	 * View stay on the screen after touch outside of it?
	 */
	private boolean mOutsideTouchable = false;

	private boolean mClippingEnabled = true;

	private boolean mTouchable = true;

	private boolean mIgnoreCheekPress = false;

	private int mAnimationStyle;
	/**
	 * View current laid out, mDrawingLocation stores the position.
	 */
	private int[] mDrawingLocation = new int[2];
	/**
	 * View holds the values of {@link WindowManager.LayoutParams#x}, the x
	 * screen position of the view when showing.
	 */
	private int mX;
	/**
	 * View holds the values of {@link WindowManager.LayoutParams#y}, the y
	 * screen position of the view when showing.
	 */
	private int mY;
	/**
	 * Does it anchor above quick view?
	 */
	private boolean mAboveAnchor;
	
	private int mGravity;

	/**
	 * Pixel format of the window; PixelFormat.TRANSPARENT unless setTransparent changes it.
	 */
	private int mTransparent = PixelFormat.TRANSPARENT;
	private Rect mTempRect = new Rect();

	/**
	 * Created with the object, so it posts to the looper of the constructing thread; a thread
	 * without a looper makes construction throw.
	 */
	private final Handler mHandler = new Handler();
	Runnable mShowRunnable;
	Runnable mHideRunnable;

	/** Input method modes **/
	public static final int INPUT_METHOD_FROM_FOCUSABLE = 0;
	public static final int INPUT_METHOD_NEEDED = 1;
	public static final int INPUT_METHOD_NOT_NEEDED = 2;

	/**
	 * A FloatWindow can be dismiss.
	 */
	public static interface OnDismissListener
	{
		void onDismiss();
	}

	/**
	 * Create FloatWindow.
	 * 
	 * @param context
	 * @param attrs
	 */
	public FloatWindow(Context context, AttributeSet attrs)
	{
		this.mContext = context;
		this.mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
	}

	public FloatWindow(View contentView, int width, int height, boolean focusable)
	{
		mShowRunnable = new ShowRunnable();
		mHideRunnable = new HideRunnable();
		setContentView(contentView);
		setWidth(width);
		setHeight(height);
		setFocusable(focusable);
	}

	public FloatWindow()
	{
		this(null, 0, 0);
	}

	public FloatWindow(int width, int height)
	{
		this(null, width, height);
	}
	
	public FloatWindow(Context context)
	{
		this(context, null);
	}

	public FloatWindow(View contentView)
	{
		this(contentView, 0, 0);
	}

	public FloatWindow(View contentView, int width, int height)
	{
		this(contentView, width, height, false);
	}

	/**
	 * Three layout flags are always added; the other settings split on focus. A non-focusable
	 * window gets FLAG_NOT_FOCUSABLE, plus FLAG_ALT_FOCUSABLE_IM when the mode is
	 * INPUT_METHOD_NEEDED, while the touchable, outside-touch and clipping settings apply only to
	 * a focusable window. For example, a focusable window left at the defaults gets just the three
	 * base flags.
	 */
	private int computeFlags(int curFlags)
	{
		curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR 
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN 
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		if(mIgnoreCheekPress)
			curFlags |= WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES;
		if(mFocusable == false)
		{
			curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			if(mInputMethodMode == INPUT_METHOD_NEEDED)
				curFlags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
		}
		else
		{
			if(mTouchable == false)
				curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			if(mOutsideTouchable == true)
				curFlags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
			if(mClippingEnabled == false)
				curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		}
		return curFlags;
	}
	
	/**
	 * Builds new params from the current settings at each show and records the size used.
	 * TYPE_SYSTEM_ALERT puts the window above applications, which Android allows only with the
	 * SYSTEM_ALERT_WINDOW permission, and the null token means it is not tied to an activity
	 * window.
	 */
	private LayoutParams createLayout()
	{
		LayoutParams p = new LayoutParams();
		mLastWidth = p.width = mWidth;
		mLastHeight = p.height = mHeight;
		p.format = mTransparent;
		p.flags = computeFlags(p.flags);
		p.type = LayoutParams.TYPE_SYSTEM_ALERT;
		p.token = null;
		return p;
	}
	
    /**
     * Removes the window only if the view is still attached, but clears mWindowView and the
     * showing flag in either case.
     */
    private void handleHide()
    {
    	if(isShowing()==false || mWindowView == null)
    		return ;
		if(mWindowView.getParent() != null)
        {
        	mWindowManager.removeView(mWindowView);
        	if(mWindowView != mContentView && mWindowView instanceof ViewGroup)
        	{
        		((ViewGroup)mWindowView).removeView(mContentView);
        	}
        }
		mWindowView = null;
        mIsShowing = false;
    }
    
    /**
     * Does nothing when already showing or without a content view.
     */
    private void handleShow()
    {
    	if(this.isShowing() || mContentView == null)
    		return;
    	
        mWindowView = mContentView;
        LayoutParams p = createLayout();
        
        // Gravity 0 is replaced with left and vertically centred, and that choice is stored, so
        // later shows keep it until setShow changes it.
        if (mGravity == Gravity.NO_GRAVITY)
        	mGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        p.gravity = mGravity;
        p.x = mX;
        p.y = mY;
        
        // Restarts the content's layout animation, if it has one, on each show.
        if(mWindowView instanceof ViewGroup)
        	((ViewGroup)mWindowView).scheduleLayoutAnimation();
		// A view that a quick dismiss left still attached is taken off before it is added again.
		if(mWindowView.getParent() != null)
			mWindowManager.removeView(mWindowView);
		mWindowManager.addView(mWindowView, p);
		mIsShowing = true;
    }

	/**
	 * Returns at once; isShowing stays true until the posted hide has run.
	 */
	public void dismiss()
	{

		mHandler.post(mHideRunnable);
	}

	/**
	 * Returns at once; isShowing stays false until the posted show has run, so a check made right
	 * after this call still sees the old state.
	 */
	public void show()
	{
		mHandler.post(mShowRunnable);
	}
	
    public int getAnimationStyle()
    {
    	return mAnimationStyle;
    }
	
    public View getContentView()
    {
    	return mContentView;
    }

	public int getHeight()
	{
		return mHeight;
	}

	public int getMaxAvailableHeight(View anchor)
    {
		return getMaxAvailableHeight(anchor, 0);
	}

	/**
	 * Returns the larger free space below or above anchor inside its visible display frame, with
	 * yOffset taken off the lower side and added to the upper one. Example: frame 0 to 1920,
	 * anchor at y 500 and 100 tall, offset 0; below is 1920 - 600 = 1320, above is 500, so 1320 is
	 * returned. mTempRect is never set in this class, so the final subtraction is zero.
	 */
	public int getMaxAvailableHeight(View anchor, int yOffset)
    {
		Rect displayFrame = new Rect();

		anchor.getWindowVisibleDisplayFrame(displayFrame);

		// mDrawingLocation is reused as scratch space and overwritten by each call.
		final int[] drawingLocation = mDrawingLocation;
		anchor.getLocationOnScreen(drawingLocation);
		
		int distToBottom = displayFrame.bottom - (drawingLocation[1] + anchor.getHeight()) - yOffset;
		
		int distToTop = drawingLocation[1] - displayFrame.top + yOffset;

		int totalDist = Math.max(distToBottom, distToTop);
		
		return totalDist - (mTempRect.top + mTempRect.bottom);
	}
	
	public int getWidth()
	{
		return mWidth;
	}
	
	public boolean isAboveAnchor()
    {
		return mAboveAnchor;
	}
	
	public boolean isClippingEnabled()
	{
		return mClippingEnabled;
	}

	public boolean isFocusable()
	{
		return mFocusable;
	}

	public boolean isShowing()
	{
		return mIsShowing;
	}

	public boolean isTouchable()
	{
		return mTouchable;
	}

	public void setAnimationStyle(int animationStyle)
    {
    	mAnimationStyle = animationStyle;
    }
	
    public void setClippingEnabled(boolean enabled)
    {
    	mClippingEnabled = enabled;
    }

    /**
     * While showing, a new content view is ignored. A window made without a view takes its
     * context from the first view it is given.
     */
    public void setContentView(View contentView)
    {
    	if(isShowing() == false)
    		mContentView = contentView;
    	// The window manager is fetched here as well, since show needs it.
    	if(mContext == null && mContentView != null)
    	{
    		mContext = mContentView.getContext();
    		mWindowManager = (WindowManager) mContext
    				.getSystemService(Context.WINDOW_SERVICE);
    	}
    }

	public void setFocusable(boolean focusable)
	{
		mFocusable = focusable;
	}

	public void setHeight(int height)
	{
		mHeight = height;
	}

	public void setIgnoreCheekPress()
	{
		mIgnoreCheekPress = true;
	}
	
    public void setInputMethodMode(int mode)
	{
		mInputMethodMode = mode;
	}
    
    /**
     * Stores gravity and offsets for the next show; Gravity.NO_GRAVITY falls back to left and
     * vertically centred at that point.
     */
    public void setShow(int gravity, int x, int y)
    {
    	this.mGravity = gravity;
    	this.mX = x;
    	this.mY = y;
    }
    
    public void setTouchable(boolean touchable)
	{
		mTouchable = touchable;
	}

    public void setWidth(int width)
	{
		mWidth = width;
	}

	/**
	 * Valid only while shown, since mWindowView is null otherwise.
	 */
	public ViewParent getParent() 
	{
		return mWindowView.getParent();
	}

	public void setTransparent(int _transparent)
	{
		mTransparent = _transparent;
		
	}
	
	/**
	 * Same as setContentView, so it is ignored while shown.
	 */
	public void update(View _view)
	{
		setContentView(_view);
	}
	
	public void update(boolean focusable)
	{
		setFocusable(focusable);
	}
	
	public void update(View v,int _a,int _b)
	{
		
	}
	public void update(View v,int _a,int _b,int _width,int _height)
	{
		
	}
	public void update(int _a,int _b,int _width,int _height)
	{
		
	}
	public void update(int _a, int _b, int _width, int _height, boolean _b11)
	{
		
	}

	/**
	 * One instance of each runnable is reused for every post, so a show followed by a dismiss runs
	 * in that order.
	 */
	class ShowRunnable implements Runnable
	{
		public void run()
		{
			handleShow();
		}
	}
	
	class HideRunnable implements Runnable
	{
		public void run()
		{
			handleHide();
		}
	}
}
