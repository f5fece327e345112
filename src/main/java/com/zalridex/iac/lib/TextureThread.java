/*
 * Decodes each queued drawable, scales it by scale and uploads it as a GL texture from its own
 * thread and EGL context. Callers queue ids with enque and set scale before start; run fills
 * m_Names with resource id to texture name, then releases its context and sets loaded, after which
 * get returns the names.
 */
package com.zalridex.iac.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.HashMap;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Loads the queued drawables into GL textures on a context shared with the GL view's, so the
 * game can show a static scene while they load. GameLoop polls loaded.
 */
public class TextureThread extends Thread {
	
	/**
	 * EGL10 has no constant for the client-version attribute key, so it is declared here for the
	 * context attribute list.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	EGL10 egl;
	EGLContext shared;
	EGLDisplay display;
	EGLConfig config;
	Context mContext;
	
	public float scale = 1.0f;
	public volatile boolean loaded = false;
	
	private Vector<Integer> m_Queue = new Vector<Integer>();
	private HashMap<Integer, Integer> m_Names = new HashMap<Integer, Integer>();
	
	public TextureThread(GL10 gl, EGL10 egl, EGLContext context, EGLDisplay display, EGLConfig config, Context mContext){
		this.egl = egl;
		this.shared = context;
		this.display = display;
		this.config = config;
		this.mContext = mContext;
	}
	
	/**
	 * Duplicates are dropped, so a drawable queued twice is decoded and uploaded once.
	 */
	public void enque(int res_id){
		if(!m_Queue.contains(res_id))
			m_Queue.add(res_id);
	}
	
	/**
	 * Returns 0 for a drawable that was not queued or did not decode.
	 */
	public int get(int res_id){
		Integer name = m_Names.get(res_id);
		return (name == null) ? 0 : name;
	}
	
	@Override
	public void run(){
		int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		EGLContext context = egl.eglCreateContext(display, config, shared, attrib_list);
		int[] surface_attribs = {EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE};
		EGLSurface surface = egl.eglCreatePbufferSurface(display, config, surface_attribs);
		egl.eglMakeCurrent(display, surface, surface, context);
		
		int[] tex = new int[1];
		for(int i=0; i<m_Queue.size(); ++i){
			int res_id = m_Queue.get(i);
			// Density scaling is off, so the projector scale is the only one, as for the logo.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), res_id, options);
			if(bmp == null)
				continue;
			if(scale != 1.0f){
				// Each side is rounded and kept at least 1 pixel: a 128 px bitmap at scale 0.5875
				// becomes round(75.2) = 75 px.
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)), Math.max(1, Math.round(bmp.getHeight() * scale)), true);
				// createScaledBitmap can hand back the same bitmap when the size is unchanged, so
				// the source is recycled only if a new one was made.
				if(scaled != bmp)
					bmp.recycle();
				bmp = scaled;
			}
			GLES20.glGenTextures(1, tex, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
			bmp.recycle();
			m_Names.put(res_id, tex[0]);
		}
		// Waits for the uploads to complete before the context is released, so the names hold
		// finished textures.
		GLES20.glFinish();
		
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		egl.eglDestroySurface(display, surface);
		egl.eglDestroyContext(display, context);
		// Written last, after teardown; as a volatile write it makes the m_Names entries visible
		// to a thread that reads it true.
		loaded = true;
	}
}
