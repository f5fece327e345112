/*
 * Holds one named animation as a list of keyed transform tracks and applies the values for its
 * current frame to a model matrix, a colour and a z-order. AnimationContainer sets CurrentFrame,
 * FrameOffset and FrameDuration before each call to iterate or blend, so this class never advances
 * time itself. Scale and rotation are applied to the incoming matrix first, then the static
 * translation, then position, and after that opacity and z-order. The blend path mixes each track
 * with a snapshot taken from the previous animation, and getBlendData fills that snapshot.
 */
package com.zalridex.iac.lib;

import android.opengl.Matrix;

import com.zalridex.iac.lib.union.TransformType;
import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Animation {

	public String Name;
	public int Duration;
	public int FPS;
	public int m_Duration = 400;
	/**
	 * Frame to sample in every track; written by AnimationContainer.iterate, and read by pause to
	 * remember where playback stopped.
	 */
	int CurrentFrame;
	/**
	 * First frame of playback: the start of a cut, or the resume point for full playback.
	 */
	int FrameOffset;
	/**
	 * Cut length in frames; 0 means the whole animation from 0 to Duration is played.
	 */
	int FrameDuration;

	ProjectorManager Projector;
	public Vector<AnimationTransform> m_Transforms = new Vector<AnimationTransform>();
	
	public void dispose() {
		Projector = null;
	}

	/**
	 * Linear scan that returns the first track whose Type matches, or null when the animation has
	 * no such track.
	 */
	public AnimationTransform findTransform(int type) {

		for (int i = 0; i < m_Transforms.size(); i++) {
			if (m_Transforms.get(i).Type == type)
				return m_Transforms.get(i);
		}
		return null;
	}

	/**
	 * Unlike findTransform, this never returns null: a missing track is created and appended, so a
	 * second call with the same type returns that same instance.
	 */
	public AnimationTransform GetTransform(int type) {
		AnimationTransform Transform = findTransform(type);
		if (Transform == null) {
			Transform = new AnimationTransform(type);
			m_Transforms.add(Transform);
		}
		return Transform;
	}

	/**
	 * A track's values are applied only when it exists and CalcValues returns true for
	 * CurrentFrame; otherwise that step leaves the outputs untouched.
	 */
	public void iterate(float[] ModelMatrix, float[] StaticTranslate, float[] color, int[] zorder) {

		float[] Values = new float[4];

		AnimationTransform Transform;
		// Scratch matrix reset to identity before each step, so one step's values never carry into
		// the next.
		float[] m = new float[16]; 

		Transform = findTransform(TransformType.SCALE);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Matrix.setIdentityM(m, 0);
			Matrix.scaleM(m, 0, Values[0], Values[1], Values[2]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}

		Transform = findTransform(TransformType.ROTATION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Matrix.setIdentityM(m, 0);
			Matrix.rotateM(m, 0, Values[0], Values[1], Values[2], Values[3]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}

		// The static translation is composed between rotation and position, so scale and rotation
		// act before the object's fixed offset is added.
		Util.multiplyMM(ModelMatrix, 0, StaticTranslate, 0, ModelMatrix, 0);

		Transform = findTransform(TransformType.POSITION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Matrix.setIdentityM(m, 0);
			// The Y component is negated, so a positive track value moves the object the opposite
			// way along Y from the other axes.
			Matrix.translateM(m, 0, Values[0], -Values[1], Values[2]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}
		
		Transform = findTransform(TransformType.OPACITY);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			color[3] = Values[0];
		}

		Transform = findTransform(TransformType.ZORDER);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			// Z-order is tracked as a float and rounded, so 2.5 becomes 3 and 2.4 becomes 2.
			zorder[0] = Math.round(Values[0]);
		}
		
	}

	/**
	 * Same order of steps as iterate, but each component is first mixed linearly:
	 * snapshot*(1-BlendFactor) + current*BlendFactor, so with factor 0.25, snapshot scale 1 and
	 * current scale 2, the scale used is 1.25.
	 */
	public void blend(float[] ModelMatrix, float[] StaticTranslate, float[] color, int[] zorder, AnimationContainer.AnimationBlend blend_data) {

		float[] Values = new float[4];

		AnimationTransform Transform;
		float[] m = new float[16]; 

		Transform = findTransform(TransformType.SCALE);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Values[0] = blend_data.Scale[0]*(1-blend_data.BlendFactor) + Values[0]*blend_data.BlendFactor;
			Values[1] = blend_data.Scale[1]*(1-blend_data.BlendFactor) + Values[1]*blend_data.BlendFactor;
			Values[2] = blend_data.Scale[2]*(1-blend_data.BlendFactor) + Values[2]*blend_data.BlendFactor;
			Matrix.setIdentityM(m, 0);
			Matrix.scaleM(m, 0, Values[0], Values[1], Values[2]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}

		Transform = findTransform(TransformType.ROTATION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Values[0] = blend_data.Rotation[0]*(1-blend_data.BlendFactor) + Values[0]*blend_data.BlendFactor;
			Values[1] = blend_data.Rotation[1]*(1-blend_data.BlendFactor) + Values[1]*blend_data.BlendFactor;
			Values[2] = blend_data.Rotation[2]*(1-blend_data.BlendFactor) + Values[2]*blend_data.BlendFactor;
			Values[3] = blend_data.Rotation[3]*(1-blend_data.BlendFactor) + Values[3]*blend_data.BlendFactor;
			Matrix.setIdentityM(m, 0);
			Matrix.rotateM(m, 0, Values[0], Values[1], Values[2], Values[3]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}

		Util.multiplyMM(ModelMatrix, 0, StaticTranslate, 0, ModelMatrix, 0);

		Transform = findTransform(TransformType.POSITION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Values[0] = blend_data.Position[0]*(1-blend_data.BlendFactor) + Values[0]*blend_data.BlendFactor;
			Values[1] = blend_data.Position[1]*(1-blend_data.BlendFactor) + Values[1]*blend_data.BlendFactor;
			Values[2] = blend_data.Position[2]*(1-blend_data.BlendFactor) + Values[2]*blend_data.BlendFactor;
			Matrix.setIdentityM(m, 0);
			Matrix.translateM(m, 0, Values[0], -Values[1], Values[2]);
			Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
		}
		
		Transform = findTransform(TransformType.OPACITY);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Values[0] = blend_data.Opacity[0]*(1-blend_data.BlendFactor) + Values[0]*blend_data.BlendFactor;
			color[3] = Values[0];
		}

		Transform = findTransform(TransformType.ZORDER);
		if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
			Values[0] = blend_data.ZOrder[0]*(1-blend_data.BlendFactor) + Values[0]*blend_data.BlendFactor;
			zorder[0] = Math.round(Values[0]);
		}
		
	}

	/**
	 * Writes each existing track's values at CurrentFrame straight into the snapshot arrays; the
	 * empty if-bodies are there because only the side effect of CalcValues is wanted, and arrays
	 * of missing tracks keep their earlier contents.
	 */
	public void getBlendData(AnimationContainer.AnimationBlend blend_data) {
		AnimationTransform Transform;

		Transform = findTransform(TransformType.SCALE);
		if (Transform != null && Transform.CalcValues(CurrentFrame, blend_data.Scale)) {}

		Transform = findTransform(TransformType.ROTATION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, blend_data.Rotation)) {}

		Transform = findTransform(TransformType.POSITION);
		if (Transform != null && Transform.CalcValues(CurrentFrame, blend_data.Position)) {}
		
		Transform = findTransform(TransformType.OPACITY);
		if (Transform != null && Transform.CalcValues(CurrentFrame, blend_data.Opacity))	{}

		Transform = findTransform(TransformType.ZORDER);
		if (Transform != null && Transform.CalcValues(CurrentFrame, blend_data.ZOrder))	{}
	}
	
	/**
	 * Applies only the one requested kind of transform; any type other than scale, rotation or
	 * position leaves the matrix unchanged.
	 */
	public void transform(int type, float[] ModelMatrix) {

		float[] Values = new float[4];

		AnimationTransform Transform;
		float[] m = new float[16]; 

		if (type == TransformType.SCALE) {
			Transform = findTransform(TransformType.SCALE);
			if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
				Matrix.setIdentityM(m, 0);
				Matrix.scaleM(m, 0, Values[0], Values[1], Values[2]);
				Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
			}
		}

		if (type == TransformType.ROTATION) {
			Transform = findTransform(TransformType.ROTATION);
			if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
				Matrix.setIdentityM(m, 0);
				Matrix.rotateM(m, 0, Values[0], Values[1], Values[2], Values[3]);
				Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
			}
		}

		if (type == TransformType.POSITION) {
			Transform = findTransform(TransformType.POSITION);
			if (Transform != null && Transform.CalcValues(CurrentFrame, Values)) {
				Matrix.setIdentityM(m, 0);
				Matrix.translateM(m, 0, Values[0], -Values[1], Values[2]);
				Util.multiplyMM(ModelMatrix, 0, m, 0, ModelMatrix, 0);
			}
		}
		
	}

	public void load(ByteBuffer bb) {
		// Record layout: name string, then Duration, FPS and the track count as ints in the
		// buffer's byte order, then each track's own data.
		Name = Util.load_wstring(bb);

		Duration = bb.getInt();
		FPS = bb.getInt();
		int cnt = bb.getInt();

		for (int i = 0; i < cnt; i++) {
			AnimationTransform Transform = new AnimationTransform(TransformType.NONE);
			// Projector must already be set, as AnimationContainer.add does, since it is passed to
			// every track as it loads.
			Transform.load(bb, Projector);
			m_Transforms.add(Transform);
		}

	}

}
