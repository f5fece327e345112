/*
 * Checks with the recording GL shadows that a frame draws sprites by z-order then index, that
 * GameLoop blocks while the GL thread holds a frame, and that the FPS text updates.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGL.GLES.class, RecordingGL.Utils.class})
public class FrameTest {

	/** Draw x in clip space on the 320 px wide screen: x / 160 - 1. */
	@Test
	public void drawsByZOrderThenIndexAndWaitsForEachFrame() {
		RecordingGL.reset();
		Game game = Game.run("frame.cia");
		game.awaitScriptEnd();
		game.await("a frame of the scene", () -> RecordingGL.lastFrame().size() > 0);
		List<float[]> draws = RecordingGL.lastFrame();
		// The recorded x values come out as 20, 10, 30 in clip space, e.g. 20 / 160 - 1 = -0.875
		// for the first draw.
		assertEquals(3, draws.size());
		assertEquals(20f / 160 - 1, draws.get(0)[1], 1e-5);
		assertEquals(10f / 160 - 1, draws.get(1)[1], 1e-5);
		assertEquals(30f / 160 - 1, draws.get(2)[1], 1e-5);

		// While the GL thread holds a frame, GameLoop waits and the clock stands.
		RecordingGL.frameGate = new Semaphore(0);
		// Idles long enough for GameLoop to reach the closed gate before the clock is read.
		game.idle(200);
		long time = game.projector.time;
		game.idle(300);
		assertEquals(time, game.projector.time);
		Semaphore gate = RecordingGL.frameGate;
		RecordingGL.frameGate = null;
		gate.release();
		game.await("the clock to go on", () -> game.projector.time > time);

		// Waits until the FPS text has counted at least one frame.
		game.await("an FPS count", () -> !game.activity.textFPS.getText().toString().equals("FPS: 0"));
		assertTrue(Integer.parseInt(game.activity.textFPS.getText().toString().substring(5)) > 0);
		game.end();
	}
}
