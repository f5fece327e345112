package com.zalridex.iac.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalridex.theworldaround.cook.MainActivity;
import com.zalridex.theworldaround.cook.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Opens a test project in ProjectorActivity as MainActivity opens cook.cia, and plays the main
 * thread: the main looper is idled with its clock following real time while GameLoop runs.
 */
class Game {

	final ActivityController<? extends ProjectorActivity> controller;
	final ProjectorActivity activity;
	final ProjectorManager projector;

	private Game(ActivityController<? extends ProjectorActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		projector = activity.mProjector;
	}

	/** Created and loaded, not resumed: no GameLoop runs. */
	static Game load(String file) {
		ActivityController<ProjectorActivity> controller = Robolectric.buildActivity(ProjectorActivity.class).create();
		controller.get().start_project(file, R.drawable.propeller);
		return new Game(controller);
	}

	/** Resumed with window focus: the GL thread and GameLoop run. */
	static Game run(String file) {
		Game game = load(file);
		game.controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return game;
	}

	/** The app itself: MainActivity on the shipped cook.cia. */
	static Game main() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		return new Game(controller);
	}

	void idle(long ms) {
		for (long t = 0; t < ms; t += 20) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	void await(String what, BooleanSupplier condition) {
		for (long t = 0; t < 20000; t += 20) {
			if (condition.getAsBoolean())
				return;
			idle(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the running script has run its Main block to the end, and sprites have stepped after it. */
	void awaitScriptEnd() {
		await("the script to end", () -> projector.m_ScriptManager.m_Script == null);
		long time = projector.time;
		await("updates after the script", () -> projector.time > time + 70);
	}

	Script script(String name) {
		return projector.m_ScriptManager.findScript(name);
	}

	/** A script's local int, or null before it is reserved. */
	Integer intVar(String script, String name) {
		Script s = script(script);
		int i = s.indexOfIntVar(name);
		return i < 0 ? null : s.m_IntVars.get(i).Value;
	}

	Sprite sprite(String path) {
		String[] names = path.split("\\.");
		for (Scene scene : projector.m_Scenes) {
			Sprite sprite = scene.findSprite(names[0]);
			for (int i = 1; sprite != null && i < names.length; i++)
				sprite = sprite.findChild(names[i]);
			if (sprite != null)
				return sprite;
		}
		return null;
	}

	void tap(int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
		activity.dispatchTouchEvent(up);
		up.recycle();
	}

	void end() {
		controller.pause().stop().destroy();
	}
}
