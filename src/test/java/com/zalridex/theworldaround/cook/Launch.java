package com.zalridex.theworldaround.cook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, and does the host's part: builds MainActivity, gives it
 * window focus, runs the main looper in real time for -Dseconds (10 by default), delivers the taps
 * in -Dtaps ("x,y x,y ...") one a second, then pauses, stops and destroys it. Not part of the test
 * run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws InterruptedException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		MainActivity activity = controller.get();

		String[] taps = System.getProperty("taps", "").trim().split("\\s+");
		long seconds = Long.getLong("seconds", 10);
		int tap = 0;
		boolean logo = true;
		for (long ms = 0; ms < seconds * 1000; ms += 50) {
			if (logo && activity.logo.getVisibility() == View.GONE) {
				logo = false;
				System.out.println("logo gone after " + ms + " ms, project ready: " + activity.mProjector.isReady());
			}
			if (ms > 0 && ms % 1000 == 0 && tap < taps.length && !taps[tap].isEmpty()) {
				String[] xy = taps[tap++].split(",");
				long now = SystemClock.uptimeMillis();
				MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
				System.out.println("tap " + xy[0] + "," + xy[1]);
				activity.dispatchTouchEvent(up);
				up.recycle();
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		controller.pause().stop().destroy();
	}
}
