/*
 * Sets up the native sound engine from the device's audio settings, loads the sound list, and then
 * passes each play, stop, pause and resume request to native methods. load reads the music stream
 * volume and the output buffer properties before initialising the engine, then reads a count
 * followed by that many sounds. Projector must be assigned before load. dispose releases the
 * sounds before shutting the engine down.
 */
package com.zalridex.iac.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Vector;

public class SoundManager {

    Vector<Sound> m_Sounds;
    SoundThread loader;
    ProjectorManager Projector;

    int outputSampleRate;
    int outputFramesPerBuff;
    boolean lowLatency;
    float volume;
    float maxVolume;
    float actVolume;

    public SoundManager() {
        m_Sounds = new Vector<Sound>();
    }

    public void dispose() {
        for (int i = 0; i < m_Sounds.size(); i++) {
            Sound sound = m_Sounds.get(i);
            sound.dispose();
        }
        m_Sounds.clear();
        deinitSoundLib();
        Projector = null;
        loader = null;
    }

    public void pause() {
        pauseSoundLib();
    }

    public void resume() {
        resumeSoundLib();
    }

    public void play(Sound sound, boolean loop) {
        playSound(sound, loop);
    }

    public void stop(Sound sound) {
        stopSound(sound);
    }

    public void stop_all() {
        stopSoundAll();
    }

    public void load_sounds(Vector<String> sounds) {
        if (sounds.size() > 0) {
            loader = new SoundThread();
            loader.start();
        }
    }

    public void load(ByteBuffer bb) {

        AudioManager audioManager = (AudioManager) Projector.mContext.getSystemService(Activity.AUDIO_SERVICE);

        actVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The ratio of current to maximum music volume; for example, 10 of 15 gives about 0.67.
        volume = actVolume / maxVolume;

        PackageManager pm = Projector.mContext.getPackageManager();
        lowLatency = pm.hasSystemFeature("android.hardware.audio.low_latency");

        // These output properties are only queried from API 17 on. Older devices, and a device
        // that reports no value, get 1000 frames per buffer at 48000 Hz.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            String frames_per_buffer = audioManager.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER");
            // A property that is present but not numeric makes parseInt throw.
            outputFramesPerBuff = frames_per_buffer != null ? Integer.parseInt(frames_per_buffer) : 1000;
            String sampleRate = audioManager.getProperty("android.media.property.OUTPUT_SAMPLE_RATE");
            outputSampleRate = sampleRate != null ? Integer.parseInt(sampleRate) : 48000;
        }
        else{
            outputFramesPerBuff = 1000;
            outputSampleRate = 48000;
        }

        // The engine is started before any sound is read, with 8 passed as MaxSounds along with
        // the buffer size and sample rate found above.
        initSoundLib(new Sound(), Projector.mContext.getResources().getAssets(), 8, outputFramesPerBuff, outputSampleRate);

        int snd_count = bb.getInt();
        for (int i = 0; i < snd_count; i++) {
            Sound sound = new Sound();
            // Parent is set before load because Sound.load reads resources through it.
            sound.Parent = this; sound.load(bb);
            m_Sounds.add(sound);
        }

    }

    private native void initSoundLib(Sound category, AssetManager am, int MaxSounds, int framesPerBuffer, int sampleRate);
    private native void deinitSoundLib();
    private native void playSound(Sound sound, boolean isLooping);
    private native void stopSound(Sound sound);
    private native void stopSoundAll();
    private native void pauseSoundLib();
    private native void resumeSoundLib();

    private native String getGPSCoordinates(String providers);
    static {
        // The native libraries are loaded when the class is initialised, before any native method
        // here can be called.
        System.loadLibrary("crystax");
        System.loadLibrary("gnustl_shared");
        System.loadLibrary("boost_serialization");
        System.loadLibrary("test-ndk");
    }
}
