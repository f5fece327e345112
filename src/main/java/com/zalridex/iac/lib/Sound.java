/*
 * Holds one sound entry read from the buffer along with its playing state, and forwards play and
 * stop requests to its SoundManager. isPlay is set before a play request and cleared after a stop
 * or when the stopped callback arrives.
 */
package com.zalridex.iac.lib;

import android.content.res.Resources;

import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Sound {
	
	class SoundMark {
		int Time;
		int Duration;
		String Name;
		public SoundMark(int time, int duration, String name) {
			Name = name;
			Time = time;
			Duration = duration;
		}
		
	}
	
	int snd_id;
	int res_id;	
	String Name;
	String Path;
	boolean isPlay;
	SoundManager Parent;
	Vector<SoundMark> m_Sequence;
	
	public void dispose() {
		Parent = null;
	}
	
	public void playSound() {
		isPlay = true;
		Parent.play(this, false);
	}
	
	public void stopSound() {
		Parent.stop(this);
		isPlay = false;
	}
	
	public void playMark(String name) {
	}
	
	public void playMusic(boolean loop) {
		isPlay = true;
		Parent.play(this, loop);
	}
	
	public void stopMusic() {
		Parent.stop(this);
		isPlay = false;
	}
	
	public void callbackStopped() {
		isPlay = false;
	}
	
	/**
	 * Parent must be set first, since the resource lookups go through it.
	 */
	void load(ByteBuffer bb) {
        Resources resources = Parent.Projector.mContext.getResources();

        snd_id = bb.getInt();

		Name = Util.load_wstring(bb);
		Path = Util.load_string(bb);
		// The path loses its extension and is lowercased, then prefixed with the res_path string
		// to form a raw resource name; for example, Theme.OGG becomes theme before the prefix.
		int pos = Path.lastIndexOf(".");
		if (pos != -1) Path = Path.substring(0, pos);
		Path = Path.toLowerCase();
		String pack = Parent.Projector.mContext.getPackageName();
		int path_id = resources.getIdentifier("res_path", "string", pack);
		Path = resources.getString(path_id) + Path;
		res_id = resources.getIdentifier(Path, "raw", pack);	
		boolean has_sequence = (bb.get() == 1);
		if (has_sequence) {
			int cnt_sequence = bb.getInt();
			m_Sequence = new Vector<SoundMark>();
			for (int i = 0; i < cnt_sequence; i++) {
				// Java evaluates the arguments left to right, so time, duration and name are read
				// from the buffer in that order.
				m_Sequence.add(new SoundMark(bb.getInt(), bb.getInt(), Util.load_string(bb, 64)));
			}
		}
	}
	
}
