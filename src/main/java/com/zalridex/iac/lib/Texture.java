/*
 * Holds one GL texture name plus the frame-grid and named-sequence timing that animate it.
 * Per-instance playback state lives in the TextureData passed to each call, so one Texture can
 * serve many instances. load reads this metadata from a buffer, and assign records the GL name and
 * image size. updateFrame turns Projector.time into a frame and fills FrameSize, TexAnim and
 * TexSize. Projector must be set before load or any timing call.
 */
package com.zalridex.iac.lib;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Texture {
	int tex_id;	///current texture id
	String Name;
	
	int[] TEX={0};	///texture name 
	int res_id;		///resource id
	
	ProjectorManager Projector;
	
	int FrameCount;
	int FrameCountX;
	int FrameCountY;
	
	int Duration;
	
	int Height;
	int Width;
	
	boolean isAnimated;
		
	Vector<AnimSequence> Sequences;
	
	float[] FrameSize={0,0};
	float[] TexAnim={0,0,0,0};
	float[] TexSize={0,0};
		
	public Texture(int resource_id){
		res_id=resource_id;
		FrameCount=1;
		FrameCountX=1;
		FrameCountY=1;
		Duration=1;
		
		Sequences=new Vector<AnimSequence>();
	}
	
	void dispose(){
		unload();		
		Projector=null;
	}
	
	void unload(){
		if(TEX[0]!=0){
			GLES20.glDeleteTextures(1, TEX,0);
			TEX[0]=0;

		}
	}
	
	/**
	 * Selects the first sequence if any exist, otherwise -1 for the plain grid. Frame -1 means
	 * that time drives the frame.
	 */
	public void init_data(TextureData data){
		data.StartTick=0;
		if(Sequences.size()>0 && data.Sequence == -1){
			data.Sequence=0;
			data.SequenceFrame=0;			
		}else{
			data.Sequence=Sequences.size()>0 ? 0:-1;
			data.SequenceFrame = Sequences.size()>0 ? 0:-1;
		}
		
		data.Frame=-1;
		data.CurrentFrame=0;
		
		data.StopWhenDone=false;
	}
	
	/**
	 * Uses the first sequence whose name matches; an unknown name changes nothing.
	 */
	public void setSequence(TextureData data, String name){
		for(int i=0;i<Sequences.size();i++){
			if(Sequences.get(i).Name.equals(name))
			{
				setSequence(data,i);
				break;
			}
		}
	}
	
	/**
	 * An out-of-range index is ignored; a valid one restarts timing at the current time.
	 */
	public void setSequence(TextureData data, int indx){
		if(indx>=0 && indx<Sequences.size()){
			data.Sequence=indx;
			data.StartTick=Projector.time;
			data.StopWhenDone=false;
		}
	}

	/**
	 * Backdates StartTick so playback resumes at the held frame. With frame durations 100, 50 and
	 * 80 and Frame=1, StartTick becomes time-150, and updateFrame then lands on frame 1. Without
	 * sequences, Duration/FrameCount is integer division: 1000 and 10 with Frame 3 back it up by
	 * 400.
	 */
	public void play(TextureData data, boolean stopWhenDone){
		data.StartTick=Projector.time;
		
		if(data.Frame!=-1){
			if(data.Sequence!=-1){
				for(int i=0;i<=data.Frame;i++)
					data.StartTick-=Sequences.get(data.Sequence).Frames.get(i).Duration;
			}else
			if(data.Frame>0)
				data.StartTick-=Math.round(Duration/FrameCount*(data.Frame+1));
		}
		
		data.StopWhenDone=stopWhenDone;
		
		data.CurrentFrame=-1;
		data.Frame=-1;
		data.SequenceFrame=-1;
	}
	
	/**
	 * Frame -1 freezes on the frame now shown; any other value holds that grid frame or sequence
	 * frame.
	 */
	public void stop(TextureData data, int frame){
		if(data.Sequence==-1)
			data.Frame=(frame==-1)?data.CurrentFrame:frame;
		else{
			data.Frame=(frame==-1)?data.SequenceFrame:frame;
			data.SequenceFrame=data.Frame;
		}
	}
	
	/**
	 * Reads only the bitmap bounds; a scaled size is rounded and kept at least 1, so 100x50 at
	 * 0.25 gives 25x13.
	 */
	public void assign(Resources res,int tex_id,float scale){
		TEX[0]=tex_id;
		
		final BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeResource(res,res_id,options);
		
		if(scale==1.0f){
			Width=options.outWidth;
			Height=options.outHeight;
		}else{
			Width=Math.max(1,Math.round(options.outWidth*scale));
			Height=Math.max(1,Math.round(options.outHeight*scale));
		}
		
	}
		
	public void set(){
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,TEX[0]);
	}
	
	public void updateFrame(TextureData data){
		int Frame=0;
		int AbsoluteFrame=0;
		
		if(isAnimated){
			if(data.Sequence == -1 && Sequences.size()>0) init_data(data);
			
			if(Sequences.size()>0){
				AbsoluteFrame=(int)(Projector.time-data.StartTick);
				// StopWhenDone clamps the elapsed time at the end; otherwise it wraps around.
				if(data.StopWhenDone){
					if(AbsoluteFrame>=Sequences.get(data.Sequence).Duration) 
						AbsoluteFrame=Sequences.get(data.Sequence).Duration;
				}else
					AbsoluteFrame%=Sequences.get(data.Sequence).Duration;
			}else 
			if(Duration>0){				
				AbsoluteFrame=(int)(Projector.time-data.StartTick);
				if(data.StopWhenDone){
					if(AbsoluteFrame>=Duration) 
						AbsoluteFrame=Duration;					
				}else
					AbsoluteFrame%=Duration;
			}
			
		}
		
		if(data.Frame!=-1){		
			Frame=(data.Sequence==-1)?
					data.Frame:
					Sequences.get(data.Sequence).Frames.get(data.Frame).Frame;		
		}else
		if(Sequences.size()>0){
			// Subtracts each frame's duration until the remainder fits; <= keeps an exact boundary
			// in the earlier frame.
			for(int i=0;i<Sequences.get(data.Sequence).Frames.size();i++){											
				 if(AbsoluteFrame<=Sequences.get(data.Sequence).Frames.get(i).Duration){
					Frame=Sequences.get(data.Sequence).Frames.get(i).Frame;
					data.SequenceFrame=i;
					break;
				}
				AbsoluteFrame-=Sequences.get(data.Sequence).Frames.get(i).Duration;
			}	
		}else
		if(Duration>0)
			Frame=Math.round((float)(AbsoluteFrame)*(FrameCount-1)/Duration);
		
		data.CurrentFrame=Frame;
		
		// Frames fill the grid row by row: with FrameCountX=4, frame 5 is column 1, row 1.
		final int FrameX=Frame%FrameCountX;
		final int FrameY=(int)((float)Frame/FrameCountX);

		FrameSize[0]=(float)Width/FrameCountX;
		FrameSize[1]=(float)Height/FrameCountY;
		
		TexAnim[0]=(float)FrameX/FrameCountX;
		TexAnim[1]=1.0f/FrameCountX;
		TexAnim[2]=(float)FrameY/FrameCountY;
		TexAnim[3]=1.0f/FrameCountY;
				
		TexSize[0]=(float)Width/(Width);
		TexSize[1]=(float)Height/(Height);
		 
	}
	
	/**
	 * Layout: int id, name, flag byte (1 = animated), four ints, then a sequence count and the
	 * sequences. The name, stripped of its extension, selects the drawable resource.
	 */
	void load(ByteBuffer bb){
		int cnt;
		
		tex_id=bb.getInt();
		Name=Util.load_string(bb);
		
		int pos=Name.lastIndexOf(".");
		if(pos!=-1) Name=Name.substring(0, pos);
		
		res_id=Projector.mContext.getResources().getIdentifier(Name, "drawable",Projector.mContext.getPackageName());
		
		isAnimated=(bb.get()==1);
		FrameCount=bb.getInt();
		FrameCountX=bb.getInt();
		FrameCountY=bb.getInt();
		Duration=bb.getInt();
		
		cnt=bb.getInt();
		for(int i=0;i<cnt;i++){
			AnimSequence sequence=new AnimSequence();
			sequence.load(bb);
			Sequences.add(sequence);
		}		
	}
	
	class AnimSequence{
		String Name;
		public int Duration;
		public Vector<SequenceFrame> Frames;
		public AnimSequence(){			
			Duration=0;
			Frames=new Vector<SequenceFrame>();
		}
		
		public void load(ByteBuffer bb){
			Name=Util.load_string(bb);
			
			int cnt=bb.getInt();
			for(int i=0;i<cnt;i++){
				// Java evaluates arguments left to right, so the frame index is read before its
				// duration.
				SequenceFrame frame=new SequenceFrame(bb.getInt(),bb.getInt());
				Duration+=frame.Duration;
				Frames.add(frame);
			}
		}
	}

	class SequenceFrame {
		public int Duration;
		public int Frame;	

		public SequenceFrame(){
			Duration=0;
			Frame=0;
		}
		
		public SequenceFrame(int frame, int duration){					
			Duration=duration;			
			Frame=frame;
		}
	}

	
}
