/*
 * Every call succeeds without GL work; created objects carry only a rising handle, and
 * eglMakeCurrent keeps context, display, draw and read surfaces in four per-thread slots.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the device's EGL driver, which the host cannot load. It hands out display, config,
 * context and surface objects with no GL behind them and keeps each thread's current ones.
 * Compiled into the test classes, it is found before android-all's.
 */
public class EGLImpl implements EGL10 {

	private static long nextHandle = 1;

	private static final ThreadLocal<Object[]> current = ThreadLocal.withInitial(() -> new Object[4]);

	private static synchronized long handle() {
		return nextHandle++;
	}

	/**
	 * Ignores attrib_list and always reports one config, where a driver returns only matching
	 * ones, possibly none.
	 */
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		if (configs != null && config_size > 0)
			configs[0] = new EGLConfigImpl(handle());
		if (num_config != null)
			num_config[0] = 1;
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContextImpl(handle());
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return new EGLSurfaceImpl(handle());
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return new EGLSurfaceImpl(handle());
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
		return new EGLSurfaceImpl(handle());
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	/**
	 * Every attribute reads 0, where the driver gives the config's actual value.
	 */
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		return eglChooseConfig(display, null, configs, config_size, num_config);
	}

	public EGLContext eglGetCurrentContext() {
		return (EGLContext) current.get()[0];
	}

	public EGLDisplay eglGetCurrentDisplay() {
		return (EGLDisplay) current.get()[1];
	}

	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return (EGLSurface) current.get()[readdraw == EGL_READ ? 3 : 2];
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return new EGLDisplayImpl(1);
	}

	/**
	 * Always EGL_SUCCESS; the driver returns this thread's last error.
	 */
	public int eglGetError() {
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		Object[] now = current.get();
		now[0] = context;
		now[1] = display;
		now[2] = draw;
		now[3] = read;
		return true;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglReleaseThread() {
		return eglMakeCurrent(EGL_NO_DISPLAY, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
