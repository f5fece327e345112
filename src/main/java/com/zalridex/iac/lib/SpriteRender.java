/*
 * Draws a list of textured quads with one OpenGL ES 2.0 program and finds which drawn quad lies
 * under a screen point. iterate rebuilds mRenderContainer from the external scene and the own
 * container, sorts it and advances the root sprites. render draws that list in order, and both
 * selection methods walk it backwards, so the sprite drawn last wins. m_View, m_Flip and
 * m_Projection are shared by drawing and hit-testing. GL calls need the order init, setup, then
 * begin_render, render, end_render.
 */
package com.zalridex.iac.lib;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.zalridex.iac.lib.union.ShapeType;
import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class SpriteRender{
	
	private final int COORDS_PER_VERTEX=4;
	private final int vertexStride=COORDS_PER_VERTEX*4;
	
	private Vector<Sprite> mContainer;
	Vector<Sprite> mRenderContainer;
	Vector<Sprite> mTempList;
	
	/**
	 * Scratch matrix that render reuses for each sprite's combined transform, so no matrix is
	 * allocated per sprite.
	 */
	float[] m=new float[16];
	
	int m_Width;
	int m_Height;
	
	float m_Scale=1.0f;
	
	// x, y, z, w, u, v per vertex
	private float[] triangleCoords = {
		0f,-1.0f,    1.0f, 1.0f,0.0f, 1.0f,
		0f, 0f, 1.0f, 1.0f,0.0f,0.0f,
		1.0f, 0.0f,    1.0f,1.0f, 1.0f,0.0f,
		1.0f,-1.0f,    1.0f,1.0f,1.0f,1.0f
	};
		
	private final int vertexCount = triangleCoords.length / COORDS_PER_VERTEX;
	private short triangleIndx[] = { 0,1,2,2,0,3};
	 
	private GLRenderer mRender;
	 
	private float[] m_Projection = new float[16];
	private float[] m_View = new float[16];
	private float[] m_Flip = new float[16];
	private int m_OffsetX;
	private int m_OffsetY;

	private FloatBuffer vertexBuffer;
	private ShortBuffer indexBuffer;
	
	private int[] VAO={0};
	private int[] VBO={0};
	private int[] IBO={0};
	
	
	private int vPositionHandle;
	private int vTexAnimHandle;
	private int vAddColorHandle;
	private int vMulColorHandle;
	private int vSizeHandle;
	private int vTransformHandle;
	private int vTextureHandle;
	private int vTexSizeHandle;
	
	/**
	 * Scales the unit quad by uSize and applies uTransform. It then maps the quad's 0..1 texture
	 * coordinates into one animation frame, using uTexAnim's x and z as offsets and its y and w as
	 * scales.
	 */
	static final String mVertexShader=
			"attribute vec4 aPosition;\t\t\t\t\t\t\t"+
			"attribute vec2 aTex;\t\t\t\t\t\t\t"+
			"uniform vec2 uSize;\t\t\t\t\t\t\t"+
			"uniform vec2 uScreen;\t\t\t\t\t\t\t"+
			"uniform mat4 uTransform;\t\t\t\t\t\t\t"+						
			"uniform vec4 uTexAnim;\t\t\t\t\t\t\t"+
			"uniform vec2 uTexSize;\t\t\t\t\t\t\t"+
			"varying vec2 vTex;"+
			"void main(){"+	
			"vec4 pos=vec4(aPosition.xy*uSize.xy,aPosition.zw);"+	
			"pos=uTransform*pos;"+
			"gl_Position = pos;"+
			"vec2 tex=aTex*uTexAnim.yw+uTexAnim.xz;"+
			"vTex=tex*uTexSize;"+
			"}";
	
	/**
	 * Where alpha is above zero, divides the colour by it to undo premultiplied alpha, then
	 * applies the sprite's multiply and add colours.
	 */
	static final String mFragmentShader= 
			"precision mediump float;"+
			"uniform vec4 vAddColor;"+
			"uniform vec4 vMulColor;"+
			"varying vec2 vTex;"+
			"uniform sampler2D sTex;"+
			"void main(){"+		
			"vec4 tex=texture2D(sTex,vTex);"+
			"if(tex.a>0.0)tex.rgb/=tex.a;"+
			"gl_FragColor=tex*vMulColor+vAddColor;"+
			"}";
	private int spriteProgram;
	private float ScreenWidth,ScreenHeight;
	
	/**
	 * Copies the quad into native-order direct buffers, which the GL upload needs; no GL call is
	 * made here.
	 */
	public  SpriteRender(GLRenderer render){
		mRender=render;
		
		m_OffsetX=0;
		m_OffsetY=0;
		
		ByteBuffer bb=ByteBuffer.allocateDirect(triangleCoords.length*4);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer=bb.asFloatBuffer();
		vertexBuffer.put(triangleCoords);
		vertexBuffer.position(0);		
		
		bb=ByteBuffer.allocateDirect(triangleIndx.length*2);
		bb.order(ByteOrder.nativeOrder());
		indexBuffer=bb.asShortBuffer();
		indexBuffer.put(triangleIndx);		
		indexBuffer.position(0);
		 
		mContainer = new Vector<Sprite>();		
		mRenderContainer= new Vector<Sprite>();
		mTempList = new Vector<Sprite>();
	}
	
	public void dispose(){
		mContainer.clear();
		mRenderContainer.clear();
		mTempList.clear();
        mExternalContainer = null;
		mRender = null;
	}
	
	/**
	 * Needs a current GL context. Compiles the program, caches the uniform locations and uploads
	 * the quad into static buffers, then unbinds them.
	 */
	public void init() {
		spriteProgram=GLRenderer.createProgram(mVertexShader, mFragmentShader);
		 
		vAddColorHandle=GLES20.glGetUniformLocation(spriteProgram, "vAddColor");
		vMulColorHandle=GLES20.glGetUniformLocation(spriteProgram, "vMulColor");
		vSizeHandle=GLES20.glGetUniformLocation(spriteProgram, "uSize");
		vTransformHandle=GLES20.glGetUniformLocation(spriteProgram, "uTransform");
		
		vTextureHandle=GLES20.glGetUniformLocation(spriteProgram, "sTex");
		
		vTexAnimHandle=GLES20.glGetUniformLocation(spriteProgram, "uTexAnim");
		vTexSizeHandle=GLES20.glGetUniformLocation(spriteProgram, "uTexSize");
		
		///fill and bind vertex buffer
		GLES20.glGenBuffers(1, VBO,0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,VBO[0]);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,vertexBuffer.capacity()*4,vertexBuffer,GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		 
		///fill and bind index buffer
		GLES20.glGenBuffers(1, IBO,0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,IBO[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,indexBuffer.capacity()*2,indexBuffer,GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
	
	/**
	 * Places the pixel origin at the top-left of the screen. The view shifts by (-width/2,
	 * height/2) plus the camera offset, and the projection scales by 2/width and 2/height; for
	 * width 800, x=0 goes to -400 and then to -1.
	 */
	public void setup(int width, int height){
		m_Width=width;
		m_Height=height;
		
		Matrix.setIdentityM(m_Flip, 0);
		Matrix.scaleM(m_Flip,0,1,1,1);
		
		Matrix.setIdentityM(m_Projection,0);
		Matrix.scaleM(m_Projection,0,2.0f/width,2.0f/height,1.0f);
		
		Matrix.setIdentityM(m_View,0);
		Matrix.translateM(m_View,0,-width/2.0f+m_OffsetX,(height)/2.0f+m_OffsetY,0);
	}
	
	/**
	 * A non-null scene is merged at the next iterate; null re-sorts the current render list at
	 * once.
	 */
	public void setScene(Vector<Sprite> scene){
		mExternalContainer=scene;
		if(mExternalContainer==null){
			updateScene();
		}
	}
	
	/**
	 * Returns the last sprite in draw order whose size rectangle holds the touch point, or null.
	 * Sprites that are hidden, unselectable, untouchable during interactive picks, or have a
	 * non-invertible m_Result are skipped.
	 */
	public Sprite getSelection(int x, int y, boolean isInteractive) {
		float[] MouseVector=new float[8];
		float[] InvMatrix=new float[16];
		MouseVector[0]=0.0f;
		MouseVector[1]=0.0f;
		MouseVector[2]=0.0f;
		MouseVector[3]=1.0f;
		Matrix.setIdentityM(InvMatrix, 0);
		
		// set_orientation(true) turns the screen half a turn, so the touch point is mirrored to
		// match.
		if(m_Flip[0]<0){
			x=m_Width-x;
			y=m_Height-y;
		}
		
		// Both pairs use y up. c_mx and c_my remove the view translation for scrolling sprites,
		// while mx and my are measured from the screen centre for fixed sprites; on 800x600 with
		// no offset, touch (100,50) gives c=(100,-50) and m=(-300,250).
		int c_mx=Math.round(x-m_Width/2.0f-m_View[12]);
		int c_my=Math.round(-y+m_Height/2.0f-m_View[13]);
		
		int mx=Math.round(x-m_Width/2.0f);
		int my=Math.round(-y+m_Height/2.0f);
		
		for(int i=mRenderContainer.size()-1;i>=0;i--){
			Sprite sprite=mRenderContainer.get(i);
			if(!sprite.m_Visible || !sprite.m_Selectable || (isInteractive && !sprite.m_Touchable)) continue;
			
			if(!Matrix.invertM(InvMatrix, 0, sprite.m_Result, 0)) continue;
			
			if(sprite.m_Fixed){
				MouseVector[0]=mx;
				MouseVector[1]=my;
			}else{
				MouseVector[0]=c_mx;
				MouseVector[1]=c_my;
			}
			
			Matrix.multiplyMV(MouseVector,4,InvMatrix,0,MouseVector,0);
			
			// The quad spans local y from -size[1] to 0, so adding the height lets both axes be
			// checked against 0..size.
			MouseVector[5]+=sprite.size[1];
			if(MouseVector[4]<0 || MouseVector[4]>=sprite.size[0]) continue;
			if(MouseVector[5]<0 || MouseVector[5]>=sprite.size[1]) continue;
			
			return sprite;
		}		

		return null;
	}
		
	/**
	 * Like getSelection, but tests the sprite's shape and accepts shapes that are touchable or
	 * maskable. A non-invertible m_Result is used as it is in place of its inverse.
	 */
	public Sprite getSelectionByShape(int x, int y) {
		float[] MouseVector=new float[8];
		float[] InvMatrix=new float[16];
		MouseVector[0]=0.0f;
		MouseVector[1]=0.0f;
		MouseVector[2]=0.0f;
		MouseVector[3]=1.0f;
		Matrix.setIdentityM(InvMatrix, 0);
		
		if(m_Flip[0]<0){
			x=m_Width-x;
			y=m_Height-y;
		}
		
		int c_mx=Math.round(x-m_Width/2.0f-m_View[12]);
		int c_my=Math.round(-y+m_Height/2.0f-m_View[13]);
		
		int mx=Math.round(x-m_Width/2.0f);
		int my=Math.round(-y+m_Height/2.0f);
		
		for(int i=mRenderContainer.size()-1;i>=0;i--){
			Sprite sprite=mRenderContainer.get(i);
			if(!sprite.m_Visible || (!sprite.shape.Touchable && !sprite.shape.Maskable)) continue;
			
			if(!Matrix.invertM(InvMatrix, 0, sprite.m_Result, 0))
				System.arraycopy(sprite.m_Result, 0, InvMatrix, 0, sprite.m_Result.length);
			
			if(sprite.m_Fixed){
				MouseVector[0]=mx;
				MouseVector[1]=my;
			}else{
				MouseVector[0]=c_mx;
				MouseVector[1]=c_my;
			}
			Matrix.multiplyMV(MouseVector,4,InvMatrix,0,MouseVector,0);
			
			// Moves the origin to the shape's LeftTopCenter, scaled by m_Scale like the extents.
			MouseVector[4]-=sprite.shape.LeftTopCenter.x*m_Scale;
			MouseVector[5]+=sprite.shape.LeftTopCenter.y*m_Scale;
			
			
			// Types below CIRCLE are tested as rectangles extending right and down; the others as
			// ellipses. Radii (10,5) and point (6,3) give (0.6,0.6), length about 0.85, which is a
			// hit.
			if(sprite.shape.type<ShapeType.CIRCLE){
				// The rectangle spans x in [0,width) and, since local y points up, y in
				// (-height,0].
				if(MouseVector[4]<0 || MouseVector[4]>=sprite.shape.WidthHeightRadius.x*m_Scale) continue;
				if(MouseVector[5]>0 || MouseVector[5]<=-sprite.shape.WidthHeightRadius.y*m_Scale) continue;			
			}else{
				MouseVector[4]/=sprite.shape.WidthHeightRadius.x*m_Scale;
				MouseVector[5]/=sprite.shape.WidthHeightRadius.y*m_Scale;
				if(Math.sqrt(MouseVector[4]*MouseVector[4]+MouseVector[5]*MouseVector[5])>1.0) continue;				
			}
			
			return sprite;
		}		

		return null;
	}

	/**
	 * Sorts ascending by ZOrder, then by AbsoluteIndex, so higher values draw later and on top.
	 * Collections.sort is stable.
	 */
	void updateScene(){
		Collections.sort(mRenderContainer, new Comparator<Sprite>(){
			@Override
			public int compare(Sprite s1, Sprite s2) {
				return s1.ZOrder<s2.ZOrder?-1:(s1.ZOrder>s2.ZOrder?1:(s1.AbsoluteIndex<s2.AbsoluteIndex?-1:(s1.AbsoluteIndex>s2.AbsoluteIndex?1:0)));
			}
		});
	}
	
	Vector<Sprite> mExternalContainer;
	
	/**
	 * Only sprites without a parent are iterated here. Those with BindedToPin set are held in
	 * mTempList and iterated after every other root sprite.
	 */
	public void iterate(){
		mRenderContainer.clear();
		mTempList.clear();
		
		if(mExternalContainer!=null) mRenderContainer.addAll(mExternalContainer);
		mRenderContainer.addAll(mContainer);
		
		updateScene();
		
		for(int i=0;i<mRenderContainer.size();i++){
			if(mRenderContainer.get(i).m_Parent==null){
				 if(mRenderContainer.get(i).BindedToPin!=null)
				 	mTempList.add(mRenderContainer.get(i));
				 else
					 mRenderContainer.get(i).iterate();
			}
		}
		
		for(int i=0;i<mTempList.size();i++){
			mTempList.get(i).iterate();
			
		}
	}
	
	/**
	 * Translating the pure-translation view by the negated offsets removes them before they are
	 * zeroed.
	 */
	public void reset_camera(int x, int y){
		Matrix.translateM(m_View,0,-m_OffsetX, -m_OffsetY,0);
		
		m_OffsetX=0;
		m_OffsetY=0;

	}
	
	/**
	 * Offsets add up across calls. The view is rebuilt from the stored size, so before setup it
	 * uses a size of zero.
	 */
	public void move_camera(int x, int y){
		m_OffsetX+=x;
		m_OffsetY+=y;
		
		Matrix.setIdentityM(m_View,0);
		Matrix.translateM(m_View,0,-m_Width/2.0f+m_OffsetX, m_Height/2.0f+m_OffsetY,0);			
		
	}
	
	/**
	 * Flipped scales both axes by -1, a half turn about the centre; otherwise m_Flip is the
	 * identity.
	 */
	public void set_orientation(boolean flipped){
		Matrix.setIdentityM(m_Flip,0);
		Matrix.scaleM(m_Flip,0,(flipped)?-1:1,(!flipped)?1:-1,1);		
	}
	
	/**
	 * Attribute 0 reads four floats at byte 0, and attribute 1 reads two floats at byte 16 of each
	 * 24-byte vertex.
	 */
	public void begin_render(){
		///prepare render state
	   
  	   GLES20.glUseProgram(spriteProgram);
	   
	   GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, VBO[0]);
	   GLES20.glEnableVertexAttribArray(0);			   
	   GLES20.glVertexAttribPointer(0,COORDS_PER_VERTEX,GLES20.GL_FLOAT,false,24,0);
	   GLES20.glEnableVertexAttribArray(1);	
	   GLES20.glVertexAttribPointer(1,2,GLES20.GL_FLOAT,false,24,16);
	   
	   GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, IBO[0]);
	}
	
	/**
	 * Skips hidden sprites and sprites whose texture is missing or has no GL name.
	 */
	public void render(){
		///render container	
	   
	   int cnt=mRenderContainer.size();
	   
	   for(int i=0;i<cnt;i++){
		   	Sprite sprite=mRenderContainer.get(i);
		   	if(!sprite.m_Visible || sprite.texture==null || sprite.texture.TEX[0]==0) continue;
  	   
		   	sprite.texture.set();
		   	
			System.arraycopy(sprite.m_Result, 0, m, 0, sprite.m_Result.length);
			// Combines m_Result with the view, flip and projection matrices, in that order.
			Util.multiplyMM(m,0,m_View,0,m,0);
			Util.multiplyMM(m,0,m_Flip,0,m,0);
			Util.multiplyMM(m,0,m_Projection,0,m,0);
			
			GLES20.glUniform4fv(vAddColorHandle, 1, sprite.add_color, 0);
			GLES20.glUniform4fv(vMulColorHandle, 1, sprite.mul_color, 0);
			GLES20.glUniform2fv(vSizeHandle, 1, sprite.size, 0);
			GLES20.glUniformMatrix4fv(vTransformHandle, 1, false, m, 0);
			
			GLES20.glUniform1i(vTextureHandle, 0);	//TextureUnit
			GLES20.glUniform4fv(vTexAnimHandle, 1, sprite.tex_anim, 0);	//AnimFrameX,WidthX,AnimFrameY,WidthY
			GLES20.glUniform2fv(vTexSizeHandle, 1, sprite.tex_size, 0);
			
			GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP,6,GLES20.GL_UNSIGNED_SHORT,0);
	   }

	}
	
	/**
	 * Clears the buffer and texture bindings; the program stays in use.
	 */
	public void end_render(){
		///END render state
	   GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

	   GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

	   GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}
	
}
