/*
 * Evaluates a keyframed track at an integer time key, writes up to four channel values into the
 * caller's array, and reads the track from a byte buffer. load fills Frames, and for POSITION also
 * Params, before CalcValues can produce anything but zeros. CalcValues scans the frames in order
 * for the first key at or past the requested time and blends from the previous frame. For POSITION
 * tracks the blend factor comes from the param curve rather than from elapsed time, and each
 * evaluation rewrites the Value of the params it uses.
 */
package com.zalridex.iac.lib;

import com.zalridex.iac.lib.union.InterpolatorType;
import com.zalridex.iac.lib.union.TransformType;
import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

/**
 * Keyed animation track for up to four float channels. POSITION tracks also carry a parallel
 * curve of param frames (same count) that supplies the blend factor between keyframes.
 */
public class AnimationTransform {
	
	/**
	 * Keyframes in load order. CalcValues stops at the first key at or past the time, so the keys
	 * must be ascending.
	 */
	Vector<AnimationFrame> Frames=new Vector<AnimationFrame>();
	
	/**
	 * Filled only by load and only for POSITION, with one entry per frame, index-aligned with
	 * Frames.
	 */
	Vector<AnimationParamFrame> Params=new Vector<AnimationParamFrame>();
	
	public float Result[]=new float[16];
	
	/**
	 * Compared against TransformType.POSITION. load replaces the constructor value with the type
	 * read from the buffer.
	 */
	public int Type;

	
	public AnimationTransform(int _type)
	{
		Type=_type;
	}
	
	public AnimationFrame get(int i)
	{
		return Frames.get(i);
	}
	
	public AnimationParamFrame getParam(int i)
	{
		return Params.get(i);
	}
	
	
	public int size()
	{
		return Frames.size();
	}
	
	/**
	 * Writes min(Values.length, 4) channels. Returns false and leaves Values untouched for an
	 * empty array. Returns false with Values zeroed when there are no frames or the time is before
	 * the first key. Otherwise returns true, and past the last key it holds the last frame.
	 */
	public boolean CalcValues(int TimeKey,float Values[])
	{
		int cnt=size();
		// Blend factor for POSITION tracks. It stays 0 unless a param case below sets it.
		double ReturnValue=0.0f;
		
		int len=Values.length;
		
		if (len==0) return false;
		if (len>4) len=4;
		
		if (cnt==0||Frames.get(0).TimeKey>TimeKey)
		{			
			// Clears the whole array, including any slots beyond the four channels.
			Arrays.fill(Values, 0.0f);
			return false;			
		}
		
		boolean ParamFound=false;
		
		// For POSITION, Params.get(i) is read alongside Frames.get(i), so Params must hold at least
		// as many entries as Frames.
		for(int i=0;i<cnt;i++)
		{			
			// POSITION: the param curve gives the blend factor between two frames
			if (Type==TransformType.POSITION&&!ParamFound)
			{
				// Exact hit: the factor becomes 1, so the blend below lands on frame i. The 1 is
				// also stored into the param itself.
				if (Params.get(i).TimeKey==TimeKey)
				{
					Params.get(i).Value=1.0f;
					ReturnValue=Params.get(i).Value;					
					ParamFound=true;
				}
				else
				if (Params.get(i).TimeKey>TimeKey)
				{
					// Reached when the first param key lies after the time even though the first
					// frame key does not. Values is left as it was.
					if (i==0) return false;
					// Fraction of the way between the two param keys, using float division. For
					// example, keys 10 and 20 at time 15 give 0.5.
					double t=(TimeKey-Params.get(i-1).TimeKey)/(float)(Params.get(i).TimeKey-Params.get(i-1).TimeKey);
					
					// Forces the endpoints to 0 and 1, overwriting the loaded values, so the curve
					// runs from 0 to 1 and the linear case yields ReturnValue equal to t.
					Params.get(i-1).Value=0.0f;
					Params.get(i).Value=1.0f;
					
					// A Bezier uses the handle's key and first value, and HOLD keeps the left
					// value. For any other combination ReturnValue stays 0.
					if (Params.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Params.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR)
					{
						ReturnValue=Params.get(i-1).Value+(Params.get(i).Value-Params.get(i-1).Value)*t;
					}
					else
					if (Params.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Params.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						// Both inner control points sit on the single handle at (handle key,
						// channel 0). x carries keys and y carries the factor, and pt.y becomes
						// the blend factor.
						Bezier bz=new Bezier();
						Bezier.CubicBezier b=new Bezier.CubicBezier();								
						b.p1.x=Params.get(i-1).TimeKey;b.p1.y=Params.get(i-1).Value;
						b.p2.x=Params.get(i).LeftInterpolator.TimeKey;b.p2.y=Params.get(i).LeftInterpolator.Value[0];
						b.p3.x=Params.get(i).LeftInterpolator.TimeKey;b.p3.y=Params.get(i).LeftInterpolator.Value[0];
						b.p4.x=Params.get(i).TimeKey;b.p4.y=Params.get(i).Value;
						bz.SetPoints(b,true);
						Bezier.FloatPoint pt=bz.GetPointFromUniformParam((float)t);
						ReturnValue=pt.y;
					}
					else
					if (Params.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Params.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR) 
					{
						Bezier bz=new Bezier();
						Bezier.CubicBezier b=new Bezier.CubicBezier();								
						b.p1.x=Params.get(i-1).TimeKey;b.p1.y=Params.get(i-1).Value;
						b.p2.x=Params.get(i-1).RightInterpolator.TimeKey;b.p2.y=Params.get(i-1).RightInterpolator.Value[0];
						b.p3.x=Params.get(i-1).RightInterpolator.TimeKey;b.p3.y=Params.get(i-1).RightInterpolator.Value[0];
						b.p4.x=Params.get(i).TimeKey;b.p4.y=Params.get(i).Value;
						bz.SetPoints(b,true);
						Bezier.FloatPoint pt=bz.GetPointFromUniformParam((float)t);
						ReturnValue=pt.y;							
					}
					else
					if (Params.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Params.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						Bezier bz=new Bezier();
						Bezier.CubicBezier b=new Bezier.CubicBezier();								
						b.p1.x=Params.get(i-1).TimeKey;b.p1.y=Params.get(i-1).Value;
						b.p2.x=Params.get(i-1).RightInterpolator.TimeKey;b.p2.y=Params.get(i-1).RightInterpolator.Value[0];
						b.p3.x=Params.get(i).LeftInterpolator.TimeKey;b.p3.y=Params.get(i).LeftInterpolator.Value[0];
						b.p4.x=Params.get(i).TimeKey;b.p4.y=Params.get(i).Value;
						bz.SetPoints(b,true);
						Bezier.FloatPoint pt=bz.GetPointFromUniformParam((float)t);
						ReturnValue=pt.y;							
					}
					else
					if (Params.get(i-1).RightInterpolator.Type==InterpolatorType.HOLD)
					{
						// Uses the left param value, which is 0 after the normalisation above.
						ReturnValue=Params.get(i-1).Value;
					}
					ParamFound=true;
				}

				if (ParamFound)
				{
					
					// Only an exact hit on the first param gets here. There is no previous frame,
					// so frame 0 is copied as it is.
					if (i==0) for(int j=0;j<len;j++) 
					{
						Values[j]=Frames.get(i).Value[j];					
					}
					else
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR)
					{						
						for(int j=0;j<len;j++)
						{
							float a=Frames.get(i-1).Value[j];
							float b=(Frames.get(i).Value[j]-Frames.get(i-1).Value[j]);						
							// For example, a factor of 0.5 between channel values 2 and 6 gives 2
							// + 4 * 0.5 = 4.
							Values[j]=a+b*(float)ReturnValue;							
						}												
					}
					else					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						// One curve object is reused for every channel, and all four points are
						// overwritten on each pass. The factor from the param curve is passed
						// directly as the curve parameter.
						Bezier.CubicBezier b=new Bezier.CubicBezier();																					
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i).LeftInterpolator.TimeKey;b.p2.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p3.x=Frames.get(i).LeftInterpolator.TimeKey;b.p3.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)ReturnValue);
							Values[j]=pt.y;							
						}						
					}
					else					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR) 
					{
						Bezier.CubicBezier b=new Bezier.CubicBezier();
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p2.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p3.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p3.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)ReturnValue);
							Values[j]=pt.y;							
						}						
					}
					else					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						Bezier.CubicBezier b=new Bezier.CubicBezier();
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p2.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p3.x=Frames.get(i).LeftInterpolator.TimeKey;b.p3.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)ReturnValue);
							Values[j]=pt.y;							
						}						
					}			
					else
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.HOLD)
					{
						// Step: hold the left frame until the next key, which an exact hit reaches.
						for(int j=0;j<len;j++)
						{
							// On an exact param hit this picks frame i, otherwise frame i-1.
							Values[j]=Frames.get(Params.get(i).TimeKey==TimeKey?i:i-1).Value[j];							
						}
						
					}	
					
					// Returns true even when no interpolator combination matched, and then Values
					// keeps its previous contents.
					return true;
				}
			}
			else
			{
				// Types other than POSITION interpolate directly on time; Params is not read.
				if (Frames.get(i).TimeKey==TimeKey)
				{
					for(int j=0;j<len;j++)
					{
						Values[j]=Frames.get(i).Value[j];					
					}
					return true;
				}
				else			
				if (Frames.get(i).TimeKey>TimeKey)
				{
					if (i==0) return false;
					// Fraction of elapsed time between the neighbouring keys. For example, keys 10
					// and 20 at time 12 give 0.2.
					double t=(TimeKey-Frames.get(i-1).TimeKey)/(float)(Frames.get(i).TimeKey-Frames.get(i-1).TimeKey);
					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR)
					{
						for(int j=0;j<len;j++)
						{
							float a=Frames.get(i-1).Value[j];
							float b=(Frames.get(i).Value[j]-Frames.get(i-1).Value[j]);
							Values[j]=a+b*(float)t;
						}
					}
					else
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.LINEAR&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						Bezier.CubicBezier b=new Bezier.CubicBezier();																					
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i).LeftInterpolator.TimeKey;b.p2.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p3.x=Frames.get(i).LeftInterpolator.TimeKey;b.p3.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							// The time fraction is passed directly as the curve parameter. The x
							// coordinates set above are not solved against.
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)t);
							Values[j]=pt.y;							
						}						
					}
					else					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.LINEAR) 
					{
						Bezier.CubicBezier b=new Bezier.CubicBezier();
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p2.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p3.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p3.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)t);
							Values[j]=pt.y;							
						}						
					}
					else					
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.BEZIER&&Frames.get(i).LeftInterpolator.Type==InterpolatorType.BEZIER) 
					{
						Bezier.CubicBezier b=new Bezier.CubicBezier();
						for(int j=0;j<len;j++)
						{
							b.p1.x=Frames.get(i-1).TimeKey;b.p1.y=Frames.get(i-1).Value[j];
							b.p2.x=Frames.get(i-1).RightInterpolator.TimeKey;b.p2.y=Frames.get(i-1).RightInterpolator.Value[j];
							b.p3.x=Frames.get(i).LeftInterpolator.TimeKey;b.p3.y=Frames.get(i).LeftInterpolator.Value[j];
							b.p4.x=Frames.get(i).TimeKey;b.p4.y=Frames.get(i).Value[j];
							Bezier.FloatPoint pt=Bezier.GetBezierPoint(b,(float)t);
							Values[j]=pt.y;							
						}						
					}			
					else 
					if (Frames.get(i-1).RightInterpolator.Type==InterpolatorType.HOLD)
					{
						for(int j=0;j<len;j++)
						{
							// Holds frame i-1. An exact hit on key i is caught by the equality
							// branch above.
							Values[j]=Frames.get(i-1).Value[j];
							
						}
						
					}
					// Also true when no combination matched, in which case Values is unchanged.
					return true;
				}
			}
			
		}		
					
		// past the last frame: hold its value
		for(int j=0;j<len;j++)
		{
			// Reached when every frame key is before the time. For POSITION it is reached when
			// every param key is before the time.
			Values[j]=Frames.get(cnt-1).Value[j];
			
		}		
		return true;
	}
	
	/**
	 * Reads, in order: type, frame count, then per frame an int key, 4 floats, then a left and a
	 * right interpolator (int type, float key, 4 floats). POSITION follows this with one param
	 * frame per keyframe.
	 */
	public void load(ByteBuffer bb, ProjectorManager projector)
	{
	
		// The buffer's type replaces the constructor argument and decides whether scaling and the
		// param block follow.
		Type=bb.getInt();
		int cnt=bb.getInt();
		
		// Entries are appended to whatever the lists already hold.
		for(int i=0;i<cnt;i++)
		{
			AnimationFrame frame=new AnimationFrame();
			
			frame.TimeKey=bb.getInt();
			
			Util.load_float(bb, frame.Value, 4);
			
			frame.LeftInterpolator.Type=bb.getInt();
			
			frame.LeftInterpolator.TimeKey=bb.getFloat();
			
			Util.load_float(bb, frame.LeftInterpolator.Value, 4);
						
			frame.RightInterpolator.Type=bb.getInt();
			
			frame.RightInterpolator.TimeKey=bb.getFloat();
			
			Util.load_float(bb, frame.RightInterpolator.Value, 4);
			
			// For POSITION only channels 0 and 1 are multiplied by the projector scale, including
			// both handles, so curve shapes stay consistent.
			if (Type==TransformType.POSITION)
			{
				// Scales the x and y channels by the projector scale and leaves channels 2 and 3
				// as read.
				frame.Value[0]*=projector.m_Scale; 
				frame.Value[1]*=projector.m_Scale;
				frame.LeftInterpolator.Value[0]*=projector.m_Scale;
				frame.LeftInterpolator.Value[1]*=projector.m_Scale;
				frame.RightInterpolator.Value[0]*=projector.m_Scale;
				frame.RightInterpolator.Value[1]*=projector.m_Scale;
			}
			
			Frames.add(frame);			
		}
		
		if (Type==TransformType.POSITION)
		{
			// The stream has no separate param count. It reuses the frame count read above.
			for(int i=0;i<cnt;i++)
			{
				AnimationParamFrame param=new AnimationParamFrame();				
				param.TimeKey=bb.getInt();
				
				// CalcValues overwrites this with 0 or 1 whenever the param borders the evaluated
				// time.
				param.Value=bb.getFloat();
				
				param.LeftInterpolator.Type=bb.getInt();
				
				param.LeftInterpolator.TimeKey=bb.getFloat();
				
				Util.load_float(bb, param.LeftInterpolator.Value, 4);								
							
				param.RightInterpolator.Type=bb.getInt();
				
				param.RightInterpolator.TimeKey=bb.getFloat();
				
				Util.load_float(bb, param.RightInterpolator.Value, 4);
					
				Params.add(param);
			}				
		}		
	}
	
	/**
	 * Param keyframe with one scalar value. CalcValues reads only Value[0] of its handles.
	 */
	class AnimationParamFrame 
	{
		public int TimeKey;
		
		public float Value;
		
		public Interpolator LeftInterpolator=new Interpolator();
		
		public Interpolator RightInterpolator=new Interpolator();
		
		
	}
	
	/**
	 * One side of a key: its mode, a float key and up to four handle values.
	 */
	class Interpolator
	{
		public int Type;
		
		public float[] Value=new float[4];
		
		public float TimeKey;
	}
	
	/**
	 * Keyframe with four channel values and separate interpolation on each side.
	 */
	class AnimationFrame 
	{
		public int TimeKey;
		
		public float[] Value=new float[4];
		
		public Interpolator LeftInterpolator=new Interpolator();
		
		public Interpolator RightInterpolator=new Interpolator();
		
	}
	
}
