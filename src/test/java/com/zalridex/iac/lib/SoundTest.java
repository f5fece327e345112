package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalridex.iac.host.ShadowSoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	/**
	 * sound.cia plays Boom, replays it with reset, loops Theme until a handler's stop_music,
	 * loops Boom until a handler's stop_sound, then loops Theme and switches scene.
	 */
	@Test
	public void scriptSoundsReachTheSoundLibrary() {
		Game game = Game.run("sound.cia");
		game.awaitScriptEnd();
		SoundManager sounds = game.projector.m_SoundManager;
		ShadowSoundManager library = Shadow.extract(sounds);
		List<String> played = new ArrayList<>();
		for (Sound sound : library.played())
			played.add(sound.Name);
		assertEquals(Arrays.asList("Boom", "Boom", "Theme", "Boom", "Theme"), played);
		assertTrue(library.playing().isEmpty());
		assertFalse(sounds.m_Sounds.get(1).isPlay);
		assertTrue(sounds.loader.loaded);
		game.end();
	}
}
