/*
 * Reports a fixed 48000 Hz sample rate and 256 frames per buffer, whatever the real output uses.
 */
package com.zalridex.iac.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the device's audio output, whose properties Robolectric leaves unanswered.
 */
@Implements(AudioManager.class)
public class ShadowAudioOutput extends ShadowAudioManager {

	@Implementation
	protected String getProperty(String key) {
		if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key))
			return "48000";
		if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key))
			return "256";
		return null;
	}
}
