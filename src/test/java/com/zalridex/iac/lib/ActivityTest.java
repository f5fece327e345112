/*
 * Robolectric tests that drive ProjectorActivity through Game for the back key, pause and resume,
 * a device without GLES 2.0 and opening URLs. Each test waits on the projector's state by polling
 * while the main looper is idled, rather than sleeping a fixed time.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import com.zalridex.iac.host.ShadowGLES20ActivityManager;
import com.zalridex.iac.host.ShadowSoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

	/** back.cia goes on to the level scene on its first run only. */
	@Test
	public void backAwayFromTheFirstSceneShowsTheStaticSceneAndRerunsTheScript() {
		Game game = Game.run("back.cia");
		ProjectorManager p = game.projector;
		// Scene 2 is the level scene; back is pressed only once it is active and ready.
		game.await("the level scene", () -> p.m_ActiveScene == p.m_Scenes.get(2) && p.isReady());
		game.activity.onBackPressed();
		// The press switches at once to the first static scene while the script reruns.
		assertSame(p.m_StaticScenes.get(0), p.m_ActiveStatic);
		game.await("the first scene", () -> p.m_ActiveScene == p.m_Scenes.get(0) && p.isReady()
				&& p.m_ScriptManager.m_Script == null);
		// The script's runs counter at 2 shows it ran a second time.
		assertEquals(2, p.m_ScriptManager.getInt("runs"));
		assertFalse(game.activity.isFinishing());
		game.end();
	}

	@Test
	public void backOnTheFirstSceneExitsOnASecondPressWithinThreeSeconds() {
		Game game = Game.main();
		game.await("the first scene", () -> game.projector.m_ActiveScene != null && game.projector.isReady());
		game.activity.onBackPressed();
		assertEquals("Press Back Button again to exit", ShadowToast.getTextOfLatestToast());
		// Idling 3100 ms lets the three-second window lapse, so the next press counts as a first
		// press again and shows a second toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		game.activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(game.activity.isFinishing());
		// This press comes within the window of the last one, so the activity finishes and drops
		// its projector.
		game.activity.onBackPressed();
		assertTrue(game.activity.isFinishing());
		assertNull(game.activity.mProjector);
		game.end();
	}

	@Test
	public void pauseHoldsTheGameAndSoundsUntilResume() {
		Game game = Game.run("cook.cia");
		ShadowSoundManager library = Shadow.extract(game.projector.m_SoundManager);
		game.await("the game to run", () -> game.projector.isReady() && game.projector.time > 0);
		game.controller.pause();
		assertTrue(library.isPaused());
		// The game loop reference is cleared on pause, and the clock stays put over the next 300
		// ms.
		assertNull(ReflectionHelpers.getField(game.activity, "mGameLoop"));
		long time = game.projector.time;
		game.idle(300);
		assertEquals(time, game.projector.time);
		Bundle state = new Bundle();
		game.controller.saveInstanceState(state);
		// Saving while paused with a projector writes a state entry; the no-GLES test sees none
		// without one.
		assertTrue(state.containsKey("state"));

		game.controller.resume();
		assertFalse(library.isPaused());
		game.await("the game to go on", () -> game.projector.time > time);
		// Tearing down through pause, stop and destroy clears both the projector and the renderer.
		game.controller.pause().stop().destroy();
		assertNull(game.activity.mProjector);
		assertNull(game.activity.mGLRender);
	}

	/** A device without GLES 2.0. */
	@Implements(ActivityManager.class)
	public static class NoGLES20 extends ShadowGLES20ActivityManager {
		@Implementation
		@Override
		protected ConfigurationInfo getDeviceConfigurationInfo() {
			// A fresh ConfigurationInfo leaves reqGlEsVersion at zero, so the device reports no
			// GLES version.
			return new ConfigurationInfo();
		}
	}

	@Test
	@Config(shadows = NoGLES20.class)
	public void withoutGles20NothingShowsYetTheActivityTurnsAndSaves() {
		Game game = Game.main();
		// No projector is made without GLES 2.0, yet the orientation listener and state saving
		// still run.
		assertNull(game.projector);
		game.activity.orientationEventListener.onOrientationChanged(180);
		assertEquals(Surface.ROTATION_180, game.activity.m_LastRotation);
		Bundle state = new Bundle();
		game.controller.pause().saveInstanceState(state);
		assertFalse(state.containsKey("state"));
		game.controller.stop().destroy();
	}

	@Test
	public void openUrlViewsTheNamedStringOrTheDefault() {
		Game game = Game.run("url.cia");
		game.awaitScriptEnd();
		// The most recent intent comes first.
		assertEquals("https://example.invalid/two", shadowOf(game.activity).getNextStartedActivity().getDataString());
		// After the most recent one, the next started activity is the earlier intent, a VIEW on
		// the text Cook.
		Intent first = shadowOf(game.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, first.getAction());
		assertEquals("Cook", first.getDataString());
		game.end();
	}
}
