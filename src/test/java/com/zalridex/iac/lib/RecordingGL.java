package com.zalridex.iac.lib;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Test shadows that record what reaches GL: each frame's draws (the bound texture and the x of
 * the transform), deleted textures and uploaded bitmap sizes. A semaphore set in finishes or
 * frames holds the texture loader before glFinish, or the GL thread before a frame's glClear,
 * until the test releases a permit.
 */
public class RecordingGL {

	static final List<List<float[]>> frames = Collections.synchronizedList(new ArrayList<>());
	static final List<Integer> deleted = Collections.synchronizedList(new ArrayList<>());
	static final List<int[]> uploads = Collections.synchronizedList(new ArrayList<>());
	static volatile Semaphore finishes;
	static volatile Semaphore frameGate;
	private static volatile int bound;
	private static volatile float x;

	static void reset() {
		frames.clear();
		deleted.clear();
		uploads.clear();
		finishes = null;
		frameGate = null;
	}

	/** The draws of the last whole frame: {texture, x} each. */
	static List<float[]> lastFrame() {
		synchronized (frames) {
			return frames.size() < 2 ? new ArrayList<>() : frames.get(frames.size() - 2);
		}
	}

	private static void pass(Semaphore gate) {
		if (gate != null)
			gate.acquireUninterruptibly();
	}

	@Implements(GLES20.class)
	public static class GLES extends ShadowGLES20 {

		@Implementation
		protected static void glClear(int mask) {
			pass(frameGate);
			frames.add(Collections.synchronizedList(new ArrayList<>()));
		}

		@Implementation
		protected static void glBindTexture(int target, int texture) {
			bound = texture;
		}

		@Implementation
		protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
			x = value[offset + 12];
		}

		@Implementation
		protected static void glDrawElements(int mode, int count, int type, int offset) {
			synchronized (frames) {
				frames.get(frames.size() - 1).add(new float[] {bound, x});
			}
		}

		@Implementation
		protected static void glDeleteTextures(int n, int[] textures, int offset) {
			deleted.add(textures[offset]);
		}

		@Implementation
		protected static void glFinish() {
			pass(finishes);
		}
	}

	@Implements(GLUtils.class)
	public static class Utils {

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			uploads.add(new int[] {bitmap.getWidth(), bitmap.getHeight()});
		}
	}
}
