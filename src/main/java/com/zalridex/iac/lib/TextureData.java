/*
 * Holds one instance's animation playback state, read and written by Texture.
 */
package com.zalridex.iac.lib;

public class TextureData{
	int CurrentFrame; ///internal using, readonly
	
	int Sequence;
	int SequenceFrame;	
	int Frame;
	
	long StartTick;
	boolean StopWhenDone;
	
}
