/*
 * Renders only on requestRender whatever the render mode, passes null as the GL object, and sizes
 * the surface to the whole screen rather than to the view's layout.
 */
package com.zalridex.iac.host;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Stand-in for GLSurfaceView's GL thread, which cannot run under Robolectric. From onResume a
 * thread makes the context through the view's EGLContextFactory, calls onSurfaceCreated and
 * onSurfaceChanged with the screen size, then draws one frame for each requestRender until
 * onPause.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {

	@RealObject
	private GLSurfaceView realView;

	private GLSurfaceView.Renderer renderer;
	private final Semaphore frames = new Semaphore(0);
	private volatile boolean running;
	private Thread glThread;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	/**
	 * Ignored, so RENDERMODE_CONTINUOUSLY draws no frames unless requestRender is called, unlike
	 * the real view.
	 */
	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected void requestRender() {
		frames.release();
	}

	@Implementation
	protected void onResume() {
		if (renderer == null || glThread != null)
			return;
		running = true;
		frames.drainPermits();
		glThread = new Thread(this::runGL, "GLThread");
		glThread.start();
	}

	@Implementation
	protected void onPause() {
		running = false;
		if (glThread != null) {
			try {
				glThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			glThread = null;
		}
	}

	private void runGL() {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, new int[2]);
		EGLConfig[] configs = new EGLConfig[1];
		egl.eglChooseConfig(display, null, configs, 1, new int[1]);
		GLSurfaceView.EGLContextFactory factory = ReflectionHelpers.getField(realView, "mEGLContextFactory");
		EGLContext context = factory.createContext(egl, display, configs[0]);

		DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
		renderer.onSurfaceCreated(null, configs[0]);
		renderer.onSurfaceChanged(null, metrics.widthPixels, metrics.heightPixels);
		while (running) {
			try {
				if (frames.tryAcquire(20, TimeUnit.MILLISECONDS))
					renderer.onDrawFrame(null);
			} catch (InterruptedException e) {
				break;
			}
		}
		factory.destroyContext(egl, display, context);
	}
}
