/*
 * Sets up a fullscreen OpenGL ES 2.0 view with a hidden FPS label, hands it to a ProjectorManager
 * and, once start_project is called, shows a centered logo over the GL view. On each resume it
 * builds a new character pipe and GameLoop; pause, destroy and a confirmed back press stop that
 * loop. Touch releases are written into the pipe as small packets. Device orientation is turned
 * into 0 or 180 degree rotations for the sprite renderer. If the device lacks GLES 2.0, no views
 * or manager are created and the later setup methods do nothing.
 */
package com.zalridex.iac.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.util.Locale;

public class ProjectorActivity extends Activity {

	public GLView mGLView;
	public GLRenderer mGLRender;	
	private GameLoop mGameLoop;
	
	FrameLayout game = null;
	public ProjectorManager mProjector;
	public TextView textFPS;
	public ImageView logo;
	/**
	 * Both pipe ends are null until onResume and are dropped after a failed write, so touches then
	 * stop being sent.
	 */
	PipedReader r;
	PipedWriter w;
	
	/**
	 * Set by the first back press and cleared again after three seconds; a second press inside
	 * that window exits.
	 */
	private boolean mCanExit = false;

    @Override    
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Locale current = getResources().getConfiguration().locale;
        current.getLanguage();
	    m_WindowFocused = false;
	    // Every GL object, the layout and mProjector are only created here, so the other methods
	    // null-check them.
	    if(hasGLES20()){	    	
	    	mGLView = new GLView(this);
	        mGLView.setEGLContextClientVersion(2);  
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	              mGLView.setPreserveEGLContextOnPause(true);
	        }
	        // Asks for 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer.
	        mGLView.setEGLConfigChooser(8 , 8, 8, 8, 16, 0);	        	        
	        mGLRender = new GLRenderer(this);	        
	        mGLView.setRenderer(mGLRender);	
	        mGLView.setRenderMode (GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	        
	        game = new FrameLayout(this);
	        	        	        	  
	        LinearLayout layout = new LinearLayout(this);	        
	        textFPS = new TextView(this);
	        textFPS.setWidth(300);
	        textFPS.setText("FPS: 0");
	        // Stays hidden; threadUpdateFPS still keeps its text current.
	        textFPS.setVisibility(TextView.INVISIBLE);
	        layout.addView(textFPS);
	        game.addView(mGLView);
	        game.addView(layout);
	        
	        mProjector = new ProjectorManager(this);
	    }
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Starting from ROTATION_0 means a display already there makes no set_orientation call;
		// only a display that starts at another rotation does.
		m_LastRotation = Surface.ROTATION_0;
		// With -1, the display's own rotation is used instead of sensor degrees.
		checkRotation(-1);

		orientationEventListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN is reported when the device lies flat, so no rotation is
				// guessed from it.
				if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
					checkRotation(orientation);
				}
			}
		};
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}
    }
    
    int m_LastRotation = -1;

	/**
	 * Maps sensor degrees to a rotation: 316..359 or 0..44 gives ROTATION_0 and 136..224 gives
	 * ROTATION_180; any other angle keeps the last rotation. For example 200 degrees gives
	 * ROTATION_180, so the sprite renderer gets set_orientation(true); 90 degrees changes nothing.
	 */
	protected void checkRotation(int orientation) {
		int rotate = getWindowManager().getDefaultDisplay().getRotation();
		if (orientation != -1) {
			rotate = m_LastRotation;
			if (orientation > 315 || orientation < 45) {
				rotate = Surface.ROTATION_0; // portrait
			}
			if (orientation > 135 && orientation < 225) {
				rotate = Surface.ROTATION_180; // reverse portrait
			}
		}

		// Without a renderer the new rotation is still stored below, so it is not re-applied
		// later.
		if (rotate != m_LastRotation && mGLRender != null) {

			switch (rotate) {
				case Surface.ROTATION_0:
					// rotate 0 portrait
					mGLRender.mSpriteRender.set_orientation(false);
					break;
				case Surface.ROTATION_180:
					// reverse portrait
					mGLRender.mSpriteRender.set_orientation(true);
					break;
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
				default:
					break;
			}

		}
		// Logs only when the rotation flips by half a turn, i.e. 0 to 180 or 90 to 270 and back.
		if (rotate != m_LastRotation && (rotate&1) == (m_LastRotation&1)) {
			Log.i("TWA", "unhandled orientation changed >>> " + rotate);
		}
		m_LastRotation = rotate;
	}
    
    /**
     * Does nothing when GLES 2.0 was missing, because game is then null.
     */
    public void start_project(String filename, int logo_id){
    	if(game != null){
    		// Loading first matters: it sets m_Scale, which sizes the logo below.
    		mProjector.load(filename);
    		
    		logo = new ImageView(this);
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		options.inScaled = false;
    		Bitmap bmp = BitmapFactory.decodeResource(getResources(), logo_id, options);
    		if(mProjector.m_Scale != 1.0f)
    			bmp = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * mProjector.m_Scale)), Math.max(1, Math.round(bmp.getHeight() * mProjector.m_Scale)), true);
    		logo.setImageBitmap(bmp);
    		game.addView(logo); 
    		
    		DisplayMetrics metrics = new DisplayMetrics ();
            getWindowManager().getDefaultDisplay ().getMetrics (metrics);
    		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    		// Centers the logo, e.g. a 1920 pixel wide screen and a 400 pixel wide bitmap give a
    		// left margin of 760.
    		params.leftMargin = (int)Math.round((metrics.widthPixels-bmp.getWidth())*.5);
    	    params.topMargin = (int)Math.round((metrics.heightPixels-bmp.getHeight())*.5);
    		logo.setLayoutParams(params);
    		
    		// The activity only gets a content view here, not in onCreate.
    		setContentView(game);
    	}
	}
    
    private boolean hasGLES20() {
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    ConfigurationInfo info = am.getDeviceConfigurationInfo();
	    // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means version
	    // 2.0.
	    return info.reqGlEsVersion >= 0x20000;
	}
    
    /**
     * Callable from any thread; the text change is posted to the main looper because views may
     * only be touched there.
     */
    public void threadUpdateFPS(final int fps){
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if(textFPS != null)
					textFPS.setText("FPS: " + fps);
			}
		});
	}
    
    @Override
	public void onBackPressed()
	{
		// gotoFirstScene returns true when it moved back to the first scene, and then the back
		// press only does that.
		if(mProjector != null && !mProjector.gotoFirstScene()){			
			if(mCanExit){	
				if(mGameLoop != null){
					// The teardown matches onDestroy; the fields are nulled so the later onDestroy
					// skips what is already gone.
					mGameLoop.graceful_stop();
					mGameLoop = null;
				}
				if(mProjector != null){
					mProjector.dispose();
					mProjector = null;
				}				
				if(mGLRender != null){
					mGLRender.dispose();
					mGLRender = null;
					mGLView = null;
				}
				textFPS = null;
			    logo = null;
				game = null;
				if(orientationEventListener != null) {
					orientationEventListener.disable();
					orientationEventListener = null;
				}
				this.finish();
			}else{
				Toast.makeText(this, "Press Back Button again to exit", Toast.LENGTH_SHORT).show();
				mCanExit = true;
				// This Handler is tied to the main thread calling onBackPressed, so mCanExit is
				// reset on that same thread.
				new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mCanExit = false;					
				}}, 3 * 1000);
			}			
		}
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_UP: {
			// Only finger-up events are sent, and only while a pipe exists.
			if(w != null){
				int x = (int)event.getX();
				int y = (int)event.getY();
				// touch packet: tag 1 followed by the x and y coordinate values
				try{		
					w.append((char)1);
					w.write(x);
					w.write((x>>1));
					w.write((x>>2));
					w.write((x>>3));
					w.write(y);
					w.write((y>>1));
					w.write((y>>2));
					w.write((y>>3));
					w.flush();
				}catch(IOException e){
					e.printStackTrace();
					// After a failed write both ends are dropped, so later touches skip the pipe
					// until the next onResume.
					r = null;
					w = null;
				}
			}
			break;
		}
		}
		// The event is never consumed here; the superclass decides the return value.
		return super.onTouchEvent(event);
	}
    
    @Override
	protected void onResume() {
    	super.onResume();    	
    	if(mGLView != null){
    		mGLView.onResume();
    		// A new pipe with a 1024-character buffer is made on every resume.
    		r = new PipedReader(1024);    		
    		try{
    			w = new PipedWriter(r);
    		}catch(IOException e){
    			e.printStackTrace();
    		}
    		// onPause discards the old loop, so each resume starts a fresh one.
    		mGameLoop = new GameLoop(this, mGLRender);
	    	mGameLoop.start();
    	}
    	if(mProjector != null){
    		mProjector.m_SoundManager.resume();
    	}
	}
    
    @Override
	protected void onSaveInstanceState(Bundle outState){
    	// Saves only the manager's integer state.
    	if(mProjector != null)
    		outState.putInt("state", mProjector.getState());
    	super.onSaveInstanceState(outState);
	}

    public boolean m_WindowFocused;
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus){
		m_WindowFocused = hasFocus;    	
    	super.onWindowFocusChanged(hasFocus);
	}
    
    @Override
	protected void onPause() {
    	// The loop is stopped before the GL view is paused.
    	if(mGameLoop != null){
    		mGameLoop.graceful_stop();
    		mGameLoop = null;
    	}
		if(mGLView != null){
			mGLView.onPause();
		}
		if(mProjector != null){
    		mProjector.m_SoundManager.pause();
    	}
		super.onPause();
	}
    
    @Override
    public void onDestroy() {       
    	if(mGameLoop != null){
    		mGameLoop.graceful_stop();
    		mGameLoop = null;
    	}
    	try{
    		// The writer end is closed before the reader end.
    		if(w != null)
    			w.close();
    		if(r != null)
    			r.close();
    	}catch(IOException e){e.printStackTrace();}
    	if(mProjector != null){
    		mProjector.dispose();
    		mProjector = null;
    	}
    	if(mGLRender != null){
    		mGLRender.dispose();
    		mGLRender = null;
    		mGLView = null;
    	}    	
		textFPS = null;
	    logo = null;
		game = null;
		if(orientationEventListener != null) {
			orientationEventListener.disable();
			orientationEventListener = null;
		}
        super.onDestroy();         
    }

	/**
	 * Created in onCreate and disabled and cleared by both teardown paths.
	 */
	OrientationEventListener orientationEventListener = null;
}
