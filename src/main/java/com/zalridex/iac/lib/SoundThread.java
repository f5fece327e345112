/*
 * A thread whose run only sets loaded, started by SoundManager.load_sounds.
 */
package com.zalridex.iac.lib;

public class SoundThread extends Thread {
	
	public boolean loaded = false;
	
	public void run() {
		loaded = true;
	}
	
}
