/*
 * Owns a list of Animation objects and runs the one that is playing: play and playCut pick an
 * animation and record the start time, and iterate, called once per drawn frame, turns the elapsed
 * time into a frame number. The play, pause, resume and stop state lives here in flags plus the
 * current animation's frame fields. When play is given a blend time, the outgoing animation's
 * values are stored in one shared AnimationBlend and faded into the new animation over that time.
 * Projector supplies the clock and has to be set before anything plays.
 */
package com.zalridex.iac.lib;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AnimationContainer {

	public List<Animation> m_Animations = new ArrayList<Animation>();
	/**
	 * Null when nothing plays; iterate then does nothing.
	 */
	Animation CurrentAnimation;
	/**
	 * Source of the blend snapshot; cleared once the blend finishes.
	 */
	Animation BlendFromAnimation;
	ProjectorManager Projector;
	boolean inLoop;
	boolean inPause;
	boolean inStop;
	/**
	 * Projector.time at which the current playback, or the resumed playback, started.
	 */
	long Tick;
	AnimationBlend BlendData = new AnimationBlend();
	
	public AnimationContainer() { }
	
	public void dispose() {
		clear();
		m_Animations = null;
		Projector = null;
	}
	
	public void clear() 
	{
		for(int i=0;i<m_Animations.size();i++)
			m_Animations.get(i).dispose();
		m_Animations.clear();
	}
	
	/**
	 * Animations are created here so that each one shares the container's Projector before
	 * loading.
	 */
	public Animation add() {
		Animation animation = new Animation();
		animation.Projector = Projector;
		m_Animations.add(animation);
		return animation;
	}
	
	public void delete(Animation animation) {
		m_Animations.remove(animation);
		animation.dispose();
	}
	
	public Animation findByName(String name) {
		for(int i=0;i<m_Animations.size();i++)
		{    
			if(m_Animations.get(i).Name.equals(name))
				return m_Animations.get(i);
		}	
		return null;
	}
	
	public void reset() {
		CurrentAnimation = null;
	}
	
	void play(int indx, int from, boolean loop, int blend_time) {
		
		if (indx >= 0 && indx < m_Animations.size()) {

			// A blend starts only when a time is given, playback was not stopped, and something is
			// already playing; the snapshot is taken at the old animation's current frame.
			if (blend_time > 0 && !inStop && CurrentAnimation != null) {
				BlendFromAnimation = CurrentAnimation;
				BlendFromAnimation.getBlendData(BlendData);
				BlendData.StartTick = Projector.time;
				BlendData.BlendTime = blend_time;
				BlendData.BlendFactor = 0.0f;
			} else {
				BlendData.BlendTime = 0;
			}
			
			CurrentAnimation = m_Animations.get(indx);
			Tick = Projector.time;
			CurrentAnimation.FrameDuration = 0;
			// When playing while paused, the new animation keeps its stored FrameOffset instead of
			// from, so playback resumes at that point.
			if (!inPause) {
				CurrentAnimation.FrameOffset = from;
			} else {
				inPause = false;
			}
			inStop = false;
			inLoop = loop;
		}
	}
	
	void play(String name, int from, boolean loop, int blend_time) {
		for(int i=0;i<m_Animations.size();i++) { 
			if(m_Animations.get(i).Name.equals(name)) {
				play(i, from, loop, blend_time);
				break;
			}
		}
	}
	
	void play(Animation animation, int from, boolean loop, int blend_time) {
		int indx = m_Animations.indexOf(animation);
		play(indx, from, loop, blend_time);
	}
	
	void playCut(int indx, int from, int to, boolean loop, int blend_time) {
		if (indx >= 0 && indx < m_Animations.size()) {
			CurrentAnimation = m_Animations.get(indx);
			Tick = Projector.time;
			// Inclusive range: from 10 to 19 gives 10 frames.
			CurrentAnimation.FrameDuration = to - from + 1;
			CurrentAnimation.FrameOffset = from;
			inPause = false;
			inStop = false;
			inLoop = loop;
		}
	}
	
	void playCut(String name, int from, int to, boolean loop, int blend_time) {
		for(int i=0;i<m_Animations.size();i++) { 
			if(m_Animations.get(i).Name.equals(name)) {
				playCut(i, from, to, loop, blend_time);
				break;
			}
		}
	}
	
	void playCut(Animation animation, int from, int to, boolean loop, int blend_time) {
		int indx = m_Animations.indexOf(animation);
		playCut(indx, from, to, loop, blend_time);
	}
	
	void stop() {
		if (CurrentAnimation != null) {
			CurrentAnimation.FrameOffset = 0;
			CurrentAnimation.FrameDuration = 0;
			CurrentAnimation = null;
			inPause = false;
			inStop = true;
		}
	}
	
	void pause() {
		if (CurrentAnimation != null) {
			inPause = true;
			// For full playback the current frame becomes the new start point; a cut keeps its
			// start, so after resume the cut begins again from its first frame.
			if (CurrentAnimation.FrameDuration == 0)
				CurrentAnimation.FrameOffset = CurrentAnimation.CurrentFrame;
		}
	}
	
	void resume() {
		if (CurrentAnimation != null) {
			inPause = false;
			// Restarting the clock makes the elapsed time count from the paused position rather
			// than from the original start.
			Tick = Projector.time;
		}
	}
	
	public void iterate(float[] ModelMatrix, float[] StaticTranslate, float[] color, int[] ZOrder) {
		if (CurrentAnimation != null) {
			if (!inPause && !inStop) {
				if (CurrentAnimation.FrameDuration > 0) {
					
					if (!inLoop && 
						Math.round((float)(Projector.time-Tick)/1000*CurrentAnimation.FPS) >= CurrentAnimation.FrameDuration) {
						// A finished non-looping cut snaps back to its first frame.
						CurrentAnimation.CurrentFrame = CurrentAnimation.FrameOffset;
						inStop = true;
					}
					else {
						// Looping cut: from 10, length 10, with 25 frames elapsed gives 10 + 25 %
						// 10 = 15.
						CurrentAnimation.CurrentFrame = CurrentAnimation.FrameOffset + (Math.round((float)(Projector.time-Tick)/1000*CurrentAnimation.FPS) % CurrentAnimation.FrameDuration);
					}
					
				} 
				else {
					if (!inLoop && 
						CurrentAnimation.FrameOffset + Math.round((float)(Projector.time-Tick)/1000*CurrentAnimation.FPS) >= CurrentAnimation.Duration+1) {
						CurrentAnimation.CurrentFrame = CurrentAnimation.Duration;
						inStop = true;
					} 
					else {
						// Duration is the last frame, inclusive, so the modulus is Duration+1:
						// Duration 100 with 120 frames elapsed gives frame 19.
						CurrentAnimation.CurrentFrame = (
								CurrentAnimation.FrameOffset + Math.round((float)(Projector.time-Tick)/1000*CurrentAnimation.FPS)
								) % (CurrentAnimation.Duration+1);
					}
				}
			}
 
			// Runs even while paused or stopped, so the last frame set keeps being applied.
			if (BlendData.BlendTime > 0) {
				if (Projector.time - BlendData.StartTick >= BlendData.BlendTime) {
					// Reaching the blend time applies one last pass with factor 1, which is pure
					// current values; later calls take the iterate path.
					BlendData.BlendTime = 0;
					BlendData.BlendFactor = 1.0f;
					BlendFromAnimation = null;
				}
				else {
					// Factor rises linearly from 0 to 1: with a blend time of 200, 50 units in
					// gives 0.25.
					BlendData.BlendFactor = (float)(Projector.time - BlendData.StartTick) / (float)(BlendData.BlendTime);
				}
				CurrentAnimation.blend(ModelMatrix, StaticTranslate, color, ZOrder, BlendData);		
			}
			else {
				CurrentAnimation.iterate(ModelMatrix, StaticTranslate, color, ZOrder);				
			}
			
		}
	}
	
	public boolean isStopped() {
		return inStop;
	}
	
	void load(ByteBuffer bb) {
		int cnt = bb.getInt();
		for(int i=0;i<cnt;i++) {
			add().load(bb);
		}		
	}
	
	/**
	 * Snapshot of the outgoing animation's track values, plus the blend timing; one instance is
	 * reused for every blend.
	 */
	public static class AnimationBlend {
		
		float[] Position = new float[4];
		float[] Rotation = new float[4];
		float[] Scale = new float[4];
		float[] Opacity = new float[4];
		float[] ZOrder = new float[4];

		float BlendFactor;
		int BlendTime;
		long StartTick;
		
	}
	
}
