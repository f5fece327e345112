/*
 * Runs scenes.cia under the RecordingGL shadows and checks that loading the game scene swaps
 * textures while the static wait scene is drawn. The loader is held at a glFinish, so the test can
 * see the spinner drawn, time advance and the script still at step 1. It then releases the loader
 * and checks the new textures and the deletion of the title texture.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingGL.GLES.class, RecordingGL.Utils.class})
public class SceneTest {

	/** scenes.cia is at scale 0.5: the 128 px drawable loads and sizes at 64 px. */
	@Test
	public void loadSceneSwapsTexturesWhileTheStaticSceneShows() {
		RecordingGL.reset();
		// Two permits let two glFinish calls through; the next one blocks in the loader until the
		// release further down.
		RecordingGL.finishes = new Semaphore(2);
		Game game = Game.run("scenes.cia");
		ProjectorManager p = game.projector;
		Texture title = p.m_TextureManager.get(1), hero = p.m_TextureManager.get(2), spinner = p.m_TextureManager.get(3);
		game.await("the title scene", () -> Integer.valueOf(1).equals(game.intVar("main", "step")));
		int titleName = title.TEX[0];
		assertNotEquals(0, titleName);
		assertEquals(64, title.Width);

		// The game scene's textures are held in the loader: the static scene shows, scripts wait.
		Scene wait = p.m_Scenes.get(2);
		game.await("the static scene", () -> p.m_ActiveStatic == wait);
		// lastFrame is the second-to-last recorded frame, so this waits for a finished frame whose
		// single draw binds the spinner's texture.
		game.await("a frame of the static scene", () -> RecordingGL.lastFrame().size() == 1
				&& RecordingGL.lastFrame().get(0)[0] == spinner.TEX[0]);
		long time = p.time;
		game.idle(300);
		// The projector's time keeps moving while the loader is held, and the script stays at step
		// 1.
		assertTrue(p.time > time);
		assertEquals(Integer.valueOf(1), game.intVar("main", "step"));

		RecordingGL.finishes.release();
		game.await("the game scene", () -> Integer.valueOf(2).equals(game.intVar("main", "step")));
		assertSame(p.m_Scenes.get(1), p.m_ActiveScene);
		assertNull(p.m_ActiveStatic);
		// After the switch the title texture's name reads 0, and its old name reaches
		// glDeleteTextures later, so that check waits.
		assertEquals(0, title.TEX[0]);
		game.await("the title texture deleted", () -> RecordingGL.deleted.contains(titleName));
		assertNotEquals(0, hero.TEX[0]);
		assertEquals(64, hero.Height);
		// Every upload, including those of the three 128 px textures, must come out at 64 by 64.
		for (int[] size : RecordingGL.uploads)
			assertArrayEquals(new int[] {64, 64}, size);
		game.end();
	}
}
