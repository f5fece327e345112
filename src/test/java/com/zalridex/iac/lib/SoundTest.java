/*
 * Checks that the sound commands of sound.cia reach the shadowed sound library in script order. It
 * also checks that an audio output without properties still gives usable buffer and rate values
 * and loads both sounds.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import com.zalridex.iac.host.ShadowAudioOutput;
import com.zalridex.iac.host.ShadowSoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
		// Boom is played plainly and then with reset, Theme and Boom each loop until a handler
		// stops them, and Theme starts again before the scene switch.
		assertEquals(Arrays.asList("Boom", "Boom", "Theme", "Boom", "Theme"), played);
		// After load_scene other nothing is left playing.
		assertTrue(library.playing().isEmpty());
		assertFalse(sounds.m_Sounds.get(1).isPlay);
		assertTrue(sounds.loader.loaded);
		game.end();
	}

	/** A device whose audio output reports no properties. */
	@Implements(AudioManager.class)
	public static class NoOutputProperties extends ShadowAudioOutput {
		@Implementation
		@Override
		protected String getProperty(String key) {
			// Every key reads as null, so SoundManager has to fall back to 1000 frames per buffer
			// and 48000 Hz.
			return null;
		}
	}

	@Test
	@Config(shadows = NoOutputProperties.class)
	public void outputWithoutPropertiesTakesTheDefaultsAndLoadsTheSounds() {
		// Only the sound manager's fields are read here, so the project is loaded through
		// Game.load.
		SoundManager sounds = Game.load("sound.cia").projector.m_SoundManager;
		assertEquals(1000, sounds.outputFramesPerBuff);
		assertEquals(48000, sounds.outputSampleRate);
		assertEquals(2, sounds.m_Sounds.size());
	}
}
