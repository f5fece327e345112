/*
 * A node in a tree of drawable sprites. Each iterate() call rebuilds m_Result from several sources
 * in a fixed order: the loaded origin, then either a fixed animation key or the running container
 * animation, then a timed straight-line transition, a transform animation, the user scale, rotate
 * and translate matrices, and finally the parent pin and the bound pin. The result is then pushed
 * into each attach point. Children hang off attach points, and play, stop, pause, resume, reset
 * and setFrame repeat themselves down the child tree. load() builds a whole subtree from a
 * ByteBuffer, including the children and an optional animation container.
 */
package com.zalridex.iac.lib;

import android.graphics.Point;
import android.opengl.Matrix;

import com.zalridex.iac.lib.union.ShapeType;
import com.zalridex.iac.lib.union.TransformType;
import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Sprite
{	
	/**
	 * Hit or mask region read by load(); type stays ShapeType.UNDEFINED until load() replaces it,
	 * and the two Points hold the four raw ints read after it.
	 */
	static class RegionShape
	{
		int type;
		boolean Touchable;
		boolean Maskable;

		Point LeftTopCenter = new Point();
		Point WidthHeightRadius = new Point();
		
		Sprite sprite;
	}
	
	String Name = "";
	public int AbsoluteIndex;
	
	Texture texture;
	TextureData texture_data;
	
	/**
	 * A value other than -1 makes iterate() sample m_Animation at this key instead of letting the
	 * animation container run.
	 */
	int Key;
	public float Alpha;
	
	/**
	 * Drawn size; the 50 by 50 default stays until load() or a texture frame overwrites it.
	 */
	float[] size = {50.0f, 50.0f};
	
	public int ZOrder;
	boolean InTransform;
	boolean InTransition;
	int TransitionTime;
	
	float[] add_color = {0.0f, 0.0f, 0.0f, 0.0f};
	float[] mul_color = {1.0f, 1.0f, 1.0f, 1.0f};
	float[] tex_anim = {0.0f, 0.0f, 0.0f, 0.0f};
	float[] tex_size = {0.0f, 0.0f};
	
	public float[] m_Origin = new float[16];
    public float[] m_StaticTranslate = new float[16];
    public float[] m_Scale = new float[16];
	public float[] m_Rotate = new float[16];
	public float[] m_Translate = new float[16];
	/**
	 * Rebuilt from m_Origin on every iterate() call, so any change written to it directly lasts
	 * only until the next frame.
	 */
	public float[] m_Result = new float[16];
	
	public boolean m_Visible;
	public boolean m_Selectable;
	public boolean m_Touchable;
	public boolean m_Fixed;
	
	long TransitionStartTime;
	float[] TransitionFrom = new float[4];
	float[] TransitionTo = new float[4];
	
	float[] TransformScale = new float[16];
	float[] TransformRotate = new float[16];
	float[] TransformTranslate = new float[16];
	Animation TransformAnim;
	long TransformStartTime;
	
	public Vector<Sprite> m_Childs;
	public Sprite m_Parent;
	
	public Vector<AttachPoint> m_AttachList;	
	public AttachPoint BindedToPin;
	public AttachPoint m_AttachedToPin; 

    public AnimationContainer m_AnimationContainer;
    Animation m_Animation;

    ProjectorManager Projector;
    
    RegionShape shape;
    
    /**
     * All six matrices start as identity, so a sprite that is never loaded draws untransformed;
     * only m_Visible and m_Selectable start true.
     */
    public Sprite( ProjectorManager Projector )
    {
    	this.Projector = Projector;
    	
    	this.m_Visible = true;
    	this.m_Selectable = true;
    	
    	Matrix.setIdentityM( this.m_Origin , 0 );
    	Matrix.setIdentityM( this.m_Scale , 0 );
    	Matrix.setIdentityM( this.m_Rotate , 0 );
    	Matrix.setIdentityM( this.m_Translate , 0 );
    	Matrix.setIdentityM( this.m_StaticTranslate , 0 );
    	Matrix.setIdentityM( this.m_Result , 0 );
    	
    	this.m_Childs = new Vector<Sprite>();
    	this.m_AttachList = new Vector<AttachPoint>();
    	this.m_AnimationContainer = new AnimationContainer();
    	this.m_AnimationContainer.Projector = Projector;
    	
    	this.Key = -1;
    	this.texture_data = new TextureData();
    	
    	this.shape = new RegionShape();
    	this.shape.sprite = this;
    	this.shape.type = ShapeType.UNDEFINED;
    }
    
    /**
     * Children are only removed from the list, not disposed, and m_AnimationContainer and m_Childs
     * become null, so methods such as reset, play or iterate must not be called afterwards.
     */
    public void dispose()
    {
    	this.texture = null;
    	
    	this.m_Parent = null;
    	
    	this.shape.sprite = null;
    	
    	this.m_AnimationContainer.dispose();
    	this.m_AnimationContainer = null;
    	
    	this.m_Childs.clear();
    	this.m_Childs = null;
    
    	this.Projector = null;
    	
    	this.BindedToPin = null;
    	this.m_AttachedToPin = null;
    	
    	for( int i = 0; i < this.m_AttachList.size(); i++ )
    		this.m_AttachList.get( i ).dispose();
    		
    	this.m_AttachList.clear();
    }

    /**
     * Returns null instead of failing once dispose() has cleared the container.
     */
    Animation findAnimation( String name )
    {
        return this.m_AnimationContainer != null ? this.m_AnimationContainer.findByName( name ) : null;
    }

    Sprite findChild( String name )
    {
        for( int i = 0; i < this.m_Childs.size(); i++ )
        {
            if ( this.m_Childs.get( i ).Name.equals( name ) )
                return this.m_Childs.get( i );
        }
        return null;
    }

    /**
     * Computes m_Result once with no parent pin; attach() calls this so a new child has a valid
     * result straight away.
     */
    public void init()
    {
        this.iterate( null );
    }

    /**
     * Clears only the user matrices and the fixed key; m_Origin and m_StaticTranslate from load()
     * are kept, and every child is reset the same way.
     */
    public void reset()
    {
    	this.Key = -1;
    	
    	if ( this.m_AnimationContainer!= null )
            this.m_AnimationContainer.reset();
    	
        Matrix.setIdentityM( this.m_Scale , 0 );
        Matrix.setIdentityM( this.m_Rotate , 0 );
        Matrix.setIdentityM( this.m_Translate , 0 );

        for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).reset();
    }

    /**
     * If no animation has this name, m_Animation becomes null while Key is set; iterate() then
     * dereferences it.
     */
    public void setFrame( String AnimationName , int key )
    {
        this.Key = key;
        this.m_Animation = this.m_AnimationContainer.findByName( AnimationName );

        for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).setFrame( AnimationName , key );        
    }

    /**
     * Both modes negate y, so the target is in y-down units: without offset, transitionTo(10, 20,
     * 0, t, false) targets (10, -20, 0); with offset, the same call from (5, -5, 0) targets (15,
     * -25, 0). iterate() interpolates between the two positions over time, in the units of
     * Projector.time.
     */
    public void transitionTo( float x , float y , float z , int time , boolean offset )
    {
    	// a running transition is finished at once before the new one starts
    	if( this.InTransition )
    	{
    		this.m_Translate[12] = this.TransitionTo[0];
        	this.m_Translate[13] = this.TransitionTo[1];
        	this.m_Translate[14] = this.TransitionTo[2];
    	}

    	this.InTransition = true;
    	
    	this.TransitionFrom[0] = this.m_Translate[12];
    	this.TransitionFrom[1] = this.m_Translate[13];
    	this.TransitionFrom[2] = this.m_Translate[14];
    	
    	if( offset )
    	{
    		this.TransitionTo[0] = this.m_Translate[12] + x;
    		this.TransitionTo[1] = this.m_Translate[13] - y;
    		this.TransitionTo[2] = this.m_Translate[14] + z;
    	}
    	else
    	{
    		this.TransitionTo[0] = x;
    		this.TransitionTo[1] = -y;
    		this.TransitionTo[2] = z;
    	}
    	
    	this.TransitionTime = time;
    	this.TransitionStartTime = this.Projector.time;
    }

    /**
     * The animation is rewound to frame 0 and timed from Projector.time. With offset the animation
     * builds on the current scale, rotate and translate; without it, it starts from identity.
     * Children look up an animation with the same name in their own containers.
     */
    public void transform( Animation anim , boolean offset )
    {
        this.InTransform = true;
        this.TransformAnim = anim;
        this.TransformAnim.CurrentFrame = 0;
        this.TransformAnim.FrameOffset = 0;
        this.TransformAnim.FrameDuration = 0;
        this.TransformStartTime = this.Projector.time;

        if ( offset )
        {
        	System.arraycopy( this.m_Scale , 0 , this.TransformScale , 0 , this.m_Scale.length );
        	System.arraycopy( this.m_Rotate , 0 , this.TransformRotate , 0 , this.m_Rotate.length );
        	System.arraycopy( this.m_Translate , 0 , this.TransformTranslate , 0 , this.m_Translate.length );
        }
        else
        {
        	Matrix.setIdentityM( this.TransformScale , 0 );
        	Matrix.setIdentityM( this.TransformRotate , 0 );
        	Matrix.setIdentityM( this.TransformTranslate , 0 );
        }

        for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).transform( anim.Name , offset );
    }

    public void transform( String name , boolean offset )
    {
    	this.transform( this.m_AnimationContainer.findByName( name ) , offset );
    }

    /**
     * The animation is passed to the container by name, so each child plays its own animation of
     * that name; a null animation does nothing at any level.
     */
    public void play( Animation anim , int blend , boolean repeat , int blend_time )
    {
    	if ( anim != null )
        {
    		this.m_AnimationContainer.play( anim.Name , blend , repeat , blend_time );

    		for( int i = 0; i < this.m_Childs.size(); i++ )
                this.m_Childs.get( i ).play( anim , blend , repeat , blend_time );
        }
    }
    
    public void playCut( Animation anim , int start , int end , boolean repeat , int blend_time )
    {
    	if ( anim != null )
        {
    		this.m_AnimationContainer.playCut( anim.Name , start , end , repeat , blend_time );

    		for( int i = 0; i < this.m_Childs.size(); i++ )
                this.m_Childs.get( i ).playCut( anim , start , end , repeat , blend_time );
        }
    }

    public void stop()
    {
    	this.m_AnimationContainer.stop();
    	for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).stop();
    }

    public void pause()
    {
    	this.m_AnimationContainer.pause();
    	for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).pause();
    }

    public void resume()
    {
    	this.m_AnimationContainer.resume();
    	for( int i = 0; i < this.m_Childs.size(); i++ )
            this.m_Childs.get( i ).resume();
    }

    public void iterate()
    {
        this.iterate( null );
    }

    /**
     * Pin is the parent's attach point when a parent drives this call. The order of the
     * multiplications below sets the composition order, so moving a step changes how scale,
     * rotation and position combine.
     */
    public void iterate( AttachPoint Pin )
    {
        int i;
        // Scratch arrays are allocated on every call.
        float[] Values = new float[4];
        float[] matrix = new float[16];
        AnimationTransform Transform;

        System.arraycopy( this.m_Origin , 0 , this.m_Result , 0 , this.m_Origin.length );
        // Alpha is the base opacity; the OPACITY track or the container may overwrite it later in
        // this call.
        this.mul_color[3] = this.Alpha;

        // Fixed key: each track is sampled at Key and applied scale, rotation, static translate,
        // position in that order; the position track's y is negated like every other translation
        // here.
        if ( this.Key != -1 )
        {
            Transform = this.m_Animation.findTransform( TransformType.SCALE );
            if ( Transform != null && Transform.CalcValues( this.Key , Values ) )
            {
            	Matrix.setIdentityM( matrix , 0 );
            	Matrix.scaleM( matrix , 0 , Values[0] , Values[1] , Values[2] );
            	Util.multiplyMM( this.m_Result , 0 , matrix , 0 , this.m_Result , 0 );
            }
            
            Transform = this.m_Animation.findTransform( TransformType.ROTATION );
            if ( Transform != null && Transform.CalcValues( this.Key , Values ) )
            {
            	Matrix.setIdentityM( matrix , 0 );
            	Matrix.rotateM( matrix , 0 , Values[0] , Values[1] , Values[2] , Values[3] );
            	Util.multiplyMM( this.m_Result , 0 , matrix , 0 , this.m_Result , 0 );
            }
            
            Util.multiplyMM( this.m_Result , 0 , this.m_StaticTranslate , 0 , this.m_Result , 0 );
            Transform = this.m_Animation.findTransform( TransformType.POSITION );
            if ( Transform != null && Transform.CalcValues( this.Key , Values ) )
            {
            	Matrix.setIdentityM( matrix , 0 );
            	Matrix.translateM( matrix , 0 , Values[0] , -Values[1] , Values[2] );
            	Util.multiplyMM( this.m_Result , 0 , matrix , 0 , this.m_Result , 0 );
            }

            Transform = this.m_Animation.findTransform( TransformType.OPACITY );
            if ( Transform != null && Transform.CalcValues( this.Key , Values ) )
            	this.mul_color[3] = Values[0];
            
            Transform = this.m_Animation.findTransform( TransformType.ZORDER );
            if ( Transform != null && Transform.CalcValues( this.Key , Values ) )
            	this.ZOrder = Math.round( Values[0] );
        }
        else if( this.m_AnimationContainer != null && this.m_AnimationContainer.CurrentAnimation != null )
        {
        	int[] zorder = new int[1];
        	zorder[0] = this.ZOrder;
        	this.m_AnimationContainer.iterate( this.m_Result , this.m_StaticTranslate , this.mul_color , zorder );
        	this.ZOrder = zorder[0];
        }
        else
        	Util.multiplyMM( this.m_Result , 0 , this.m_StaticTranslate , 0 , this.m_Result , 0 );

        
        if ( this.InTransition )
        {
            // Example: start 1000, time 1250, TransitionTime 500 gives progress 0.5, so a move
            // from x 0 to 100 sits at 50.
            float progress = (float) (this.Projector.time - this.TransitionStartTime) / this.TransitionTime; 
            
            // The zero test is needed because 0 divided by 0 is NaN, and NaN fails the >= test,
            // which would leave the transition running forever.
            if( progress >= 1.0f || this.TransitionTime == 0 )
            {
            	progress = 1.0f;
            	this.InTransition = false;
            }
            
            this.m_Translate[12] = this.TransitionFrom[0] + (this.TransitionTo[0] - this.TransitionFrom[0]) * progress; 
            this.m_Translate[13] = this.TransitionFrom[1] + (this.TransitionTo[1] - this.TransitionFrom[1]) * progress;
            this.m_Translate[14] = this.TransitionFrom[2] + (this.TransitionTo[2] - this.TransitionFrom[2]) * progress;
        }

        if( this.InTransform )
        {
            // Elapsed time divided by 1000 and multiplied by FPS gives frames. Example: 1500
            // elapsed at 24 FPS with FrameOffset 0 gives frame 36; if Duration is 30, the frame is
            // clamped to 30 and the transform ends.
            if ( this.TransformAnim.FrameOffset + Math.round( ((float) (this.Projector.time - this.TransformStartTime) / 1000) * this.TransformAnim.FPS ) 
            		>= this.TransformAnim.Duration )
            {
                this.TransformAnim.CurrentFrame = this.TransformAnim.Duration;
                this.InTransform = false;
            }
            else
                this.TransformAnim.CurrentFrame = (this.TransformAnim.FrameOffset + Math.round( (float) (this.Projector.time - this.TransformStartTime) / 1000 * this.TransformAnim.FPS )) % (this.TransformAnim.Duration + 1);

            // Each frame starts again from the saved base matrices, so the animation values
            // replace rather than add up on m_Scale, m_Rotate and m_Translate.
            System.arraycopy( this.TransformScale , 0 , this.m_Scale , 0 , this.TransformScale.length );
            System.arraycopy( this.TransformRotate , 0 , this.m_Rotate , 0 , this.TransformRotate.length );
            System.arraycopy( this.TransformTranslate , 0 , this.m_Translate , 0 , this.TransformTranslate.length );
            this.TransformAnim.transform( TransformType.SCALE , this.m_Scale );
            this.TransformAnim.transform( TransformType.ROTATION , this.m_Rotate );
            this.TransformAnim.transform( TransformType.POSITION , this.m_Translate );
        }

 		Util.multiplyMM( this.m_Result , 0 , this.m_Scale , 0 , this.m_Result , 0 );
		Util.multiplyMM( this.m_Result , 0 , this.m_Rotate , 0 , this.m_Result , 0 );
		Util.multiplyMM( this.m_Result , 0 , this.m_Translate , 0 , this.m_Result , 0 );

        if ( Pin != null )
        	Util.multiplyMM( this.m_Result , 0 , Pin.m_Transform , 0 , this.m_Result , 0 );
        
        // follow only the position of the bound pin
        if( this.BindedToPin != null )
        {
        	// res[4..7] is the homogeneous origin (0,0,0,1); multiplying it by the pin transform
        	// gives the pin's position in res[0..2]. Only that position is added, so the pin's
        	// rotation and scale do not reach this sprite.
        	float[] res = new float[8];
        	
        	res[4] = 0.0f;
            res[5] = 0.0f;
            res[6] = 0.0f;
            res[7] = 1.0f;
            
        	Matrix.multiplyMV( res , 0 , this.BindedToPin.m_Transform , 0 , res , 4 );
        	Matrix.setIdentityM( matrix , 0 );
        	Matrix.translateM( matrix , 0 , res[0] , res[1] , res[2] );
        	Util.multiplyMM( this.m_Result , 0 , matrix , 0 , this.m_Result , 0 );
        }
        
        // Attach points receive the finished result, so children driven through a pin see this
        // frame's transform.
        int cnt = this.m_AttachList.size();
        
        for( i = 0; i < cnt; i++ )
            this.m_AttachList.get( i ).update( this.m_Result );

        // A texture takes over size and texture coordinates from whatever load() read.
        if ( this.texture != null )
        {
            this.texture.updateFrame( this.texture_data );

            this.size[0] = this.texture.FrameSize[0];
            this.size[1] = this.texture.FrameSize[1];

            this.tex_anim[0] = this.texture.TexAnim[0];
            this.tex_anim[1] = this.texture.TexAnim[1];
            this.tex_anim[2] = this.texture.TexAnim[2];
            this.tex_anim[3] = this.texture.TexAnim[3];

            this.tex_size[0] = this.texture.TexSize[0];
            this.tex_size[1] = this.texture.TexSize[1];
        }
        
        // Overwrites the z-z entry of the column-major result with 1 whatever scale or rotation
        // produced.
        this.m_Result[10] = 1.0f;
    }

    public AttachPoint add_attach()
    {
        AttachPoint _attach = new AttachPoint();
        _attach.m_Parent = this;
        this.m_AttachList.add( _attach );
        return _attach;
    }

    public void attach( Sprite s , int Pin )
    {
        // Pin is an index into m_AttachList and must be in range.
        this.attach( s , this.m_AttachList.get( Pin ) );
    }

    public void attach( Sprite s , AttachPoint Pin )
    {
        // A sprite already under a parent is first detached from that parent, so it never sits in
        // two child lists.
        if ( s != null )
        {
            if ( s.m_AttachedToPin != null && s.m_Parent != null )
                s.m_Parent.detach( s , s.m_Parent.m_AttachList.indexOf( s.m_AttachedToPin ) );

            s.m_Parent = this;
            // children are kept grouped by attach point, in attach point order
            int indx = 0;
            // The count includes the objects of Pin itself, so the new child goes after that pin's
            // last child. Example: pin A holds 2 and pin B holds 1; attaching to B gives index 3.
            // A pin not in the list yields the end of m_Childs.
            for ( int i = 0; i < this.m_AttachList.size(); i++ )
            {
            	indx += this.m_AttachList.get( i ).m_Objects.size();
                if ( this.m_AttachList.get( i ) == Pin )
                    break;
            }
            
            this.m_Childs.insertElementAt( s , indx );
            
            Pin.m_Objects.add( s );
            s.m_AttachedToPin = Pin;
            s.init();
        }
    }

    /**
     * Does nothing when s is not on that pin.
     */
    public void detach( Sprite s , int Pin )
    {
    	AttachPoint _attach = this.m_AttachList.get( Pin );
    	
        int pos = _attach.m_Objects.indexOf( s );
        if ( pos != -1 )
        {
            this.m_Childs.remove( s );
            s.m_Parent = null;
            _attach.m_Objects.remove( pos );
            s.m_AttachedToPin = null;
        }
    }

    public void bind( int Pin )
    {
        this.bind( this.m_AttachList.get( Pin ) );
    }

    /**
     * Ignored for a sprite that has a parent, so a child is never both attached and bound.
     */
    public void bind( AttachPoint Pin )
    {
        if ( this.m_Parent == null )
            this.BindedToPin = Pin;
    }

    public void unbind()
    {
        this.BindedToPin = null;
    }

    /**
     * The read order is the file format: name, add and mul colors, size, tex_anim, tex_size,
     * texture id, a 16-float matrix, origin translate, scale and rotate, static translate, alpha,
     * z-order, shape, attach points, children per attach point, and an animation flag byte.
     */
    public void load( ByteBuffer f )
    {
    	this.Name = Util.load_wstring( f );
    	
    	Util.load_float( f , this.add_color , 4 );
    	Util.load_float( f , this.mul_color , 4 );
    	Util.load_float( f , this.size , 2 );
    	Util.load_float( f , this.tex_anim , 4 );
    	Util.load_float( f , this.tex_size , 2 );
    	
    	// The texture is looked up by its int id in the projector's texture manager; if that gives
    	// null, no texture data is set up.
    	this.texture = this.Projector.m_TextureManager.get( f.getInt() );
    	
    	if( this.texture != null )
    		this.texture.init_data( this.texture_data );

    	// the stored matrix is read and discarded; the origin is rebuilt from translate, scale and rotate below
    	Util.load_float( f , this.m_Origin , 16 );
    	
    	float[] v = new float[4];
    	float[] m = new float[16];
    	
    	Matrix.setIdentityM( this.m_Origin , 0 );
    	
    	Util.load_float( f , v , 3 );
    	Matrix.setIdentityM( m , 0 );
    	// x and y are multiplied by Projector.m_Scale and y is negated, while z is left unscaled:
    	// with m_Scale 2, (10, 5, 1) becomes (20, -10, 1).
    	Matrix.translateM( m , 0 , v[0] * this.Projector.m_Scale , -v[1] * this.Projector.m_Scale , v[2] );
    	Util.multiplyMM( this.m_Origin , 0 , m , 0 , this.m_Origin , 0 );
    	
    	Util.load_float( f , v , 3 );
    	Matrix.setIdentityM( m , 0 );
    	Matrix.scaleM( m , 0 , v[0] , v[1] , v[2] );
    	Util.multiplyMM( this.m_Origin , 0 , m , 0 , this.m_Origin , 0 );
    	
    	// Four floats go straight to rotateM as angle in degrees, then the x, y, z axis.
    	Util.load_float( f , v , 4 );
    	Matrix.setIdentityM( m , 0 );
    	Matrix.rotateM( m , 0 , v[0] , v[1] , v[2] , v[3] );
    	Util.multiplyMM( this.m_Origin , 0 , m , 0 , this.m_Origin , 0 );
    	
    	Util.load_float( f , v , 3 );
    	Matrix.setIdentityM( this.m_StaticTranslate , 0 );
    	Matrix.translateM( this.m_StaticTranslate , 0 , v[0] * this.Projector.m_Scale , -v[1] * this.Projector.m_Scale , v[2] );
    	
    	this.Alpha = f.getFloat();
    	this.ZOrder = f.getInt();
    	  
    	this.shape.type = f.getInt();
    	this.shape.LeftTopCenter.x = f.getInt();
    	this.shape.LeftTopCenter.y = f.getInt();
    	this.shape.WidthHeightRadius.x = f.getInt();
    	this.shape.WidthHeightRadius.y = f.getInt();
    	
        // All attach points are read before any children, because each child is attached by pin
        // index.
        int cnt_i = f.getInt();
        
        int i, j;
        
        for ( i = 0; i < cnt_i; i++ )
        	this.add_attach().load( f );
        
        for ( i = 0 ; i < cnt_i; i++ )
	    {
	        int cnt_j = f.getInt();
	        for ( j = 0; j < cnt_j; j++ )
	        {
	        	Sprite sprite = new Sprite( this.Projector );
	            // The child is attached, and so initialised with defaults, before its own data is
	            // read; its load then fills its data and its subtree.
	            this.attach( sprite , i );
	            sprite.load( f );
	        }
	    }
        
        // Only a flag byte equal to 1 means animation data follows; any other value leaves the
        // container as it is.
        if( f.get() == 1 )
        {
        	if( this.m_AnimationContainer == null )
        		this.m_AnimationContainer = new AnimationContainer();
        	
        	this.m_AnimationContainer.load( f );
        }
    }
}
