package com.zalridex.iac.host;

import android.content.res.AssetManager;

import com.zalridex.iac.lib.Sound;
import com.zalridex.iac.lib.SoundManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native sound library SoundManager loads. With no audio device a one-shot sound
 * ends at once, or on resume when played while paused, and is reported through
 * Sound.callbackStopped(); a looping one plays until it is stopped.
 */
@Implements(SoundManager.class)
public class ShadowSoundManager {

	private final List<Sound> played = new ArrayList<Sound>();
	private final List<Sound> playing = new ArrayList<Sound>();
	private final List<Sound> looping = new ArrayList<Sound>();
	private boolean paused;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void initSoundLib(Sound category, AssetManager am, int MaxSounds, int framesPerBuffer, int sampleRate) {
	}

	@Implementation
	protected synchronized void deinitSoundLib() {
		playing.clear();
		looping.clear();
	}

	@Implementation
	protected synchronized void playSound(Sound sound, boolean isLooping) {
		played.add(sound);
		playing.remove(sound);
		looping.remove(sound);
		playing.add(sound);
		if (isLooping)
			looping.add(sound);
		else if (!paused)
			stopSound(sound);
	}

	@Implementation
	protected synchronized void stopSound(Sound sound) {
		looping.remove(sound);
		if (playing.remove(sound))
			sound.callbackStopped();
	}

	@Implementation
	protected synchronized void stopSoundAll() {
		for (Sound sound : new ArrayList<Sound>(playing))
			stopSound(sound);
	}

	@Implementation
	protected synchronized void pauseSoundLib() {
		paused = true;
	}

	@Implementation
	protected synchronized void resumeSoundLib() {
		paused = false;
		for (Sound sound : new ArrayList<Sound>(playing))
			if (!looping.contains(sound))
				stopSound(sound);
	}

	/** Every sound played so far, in order. */
	public synchronized List<Sound> played() {
		return new ArrayList<Sound>(played);
	}

	/** The sounds playing now. */
	public synchronized List<Sound> playing() {
		return new ArrayList<Sound>(playing);
	}

	public synchronized boolean isPaused() {
		return paused;
	}
}
