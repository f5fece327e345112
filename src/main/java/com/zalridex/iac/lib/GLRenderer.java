/*
 * Drives GLSurfaceView drawing through SpriteRender, keeps frames in step with a caller thread,
 * and defers texture deletion to the GL thread. A caller runs render, which resets m_RenderDone
 * and requests a frame. onDrawFrame clears the buffers, draws, deletes texture ids queued by
 * release, then signals m_RenderDone. onSurfaceCreated resets GL state and sets m_NeedToReload,
 * which startLoader clears after prepareLoader builds a TextureThread from the view's EGL objects.
 * The static createProgram and loadShader compile and link shaders, returning 0 on failure.
 */
package com.zalridex.iac.lib;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer
{
    Context mContext;
    SpriteRender mSpriteRender;
    GL10 mgl;
    private int[] m_MaxTexSize = new int[]{0};
    private int[] m_MaxTexImageUnits = new int[]{0};
    /**
     * Texture ids queued by release from any thread and drained in onDrawFrame, where the GL
     * context is current.
     */
    private final Vector<Integer> m_ReleaseQueue;
    
    /**
     * Reset by render and signaled at the end of onDrawFrame, so a thread that awaits it after
     * render waits for that frame to finish.
     */
    public ThreadEvent m_RenderDone;
    public boolean m_SurfaceCreated=false;
    public int m_Width=-1;
    public int m_Height=-1;
    public boolean m_NeedToReload;    
    public TextureThread m_TextureLoader;
    
    /**
     * Start of the current one-second counting window; mFPS counts frames drawn since then.
     */
    private long mLastTime = System.nanoTime();
    private int mFPS = 0;


    public GLRenderer(Context context)
    {
        mContext = context;
        mSpriteRender = new SpriteRender(this);
        m_RenderDone = new ThreadEvent();
        m_ReleaseQueue = new Vector<Integer>();
        
        // The context must be a ProjectorActivity whose mGLView already exists, since it is cast
        // here and gets a surface callback.
        final GLSurfaceView gv=((ProjectorActivity)mContext).mGLView;
        
        gv.getHolder().addCallback(new SurfaceHolder.Callback() 
        {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, 
                                       int width, int height) {}

            @Override
            public void surfaceCreated(SurfaceHolder holder) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) 
            {
                Log.i("TWA","Surface destroyed.");
                // Clearing the flag keeps the game loop from driving frames until a new surface
                // arrives.
                m_SurfaceCreated=false;
            }
        });
    }
    
    public void dispose()
    {
        mContext = null;
        mSpriteRender.dispose();
        mSpriteRender=null;
        m_TextureLoader = null;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        Log.i("TWA", "Surface created.");
                
        // Sizes stay -1 until onSurfaceChanged reports the new surface's dimensions.
        m_Width=-1;
        m_Height=-1;
        
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, m_MaxTexSize, 0);
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, m_MaxTexImageUnits, 0);
        
        // Set the background clear color and depth
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClearDepthf(1.0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // This second call replaces the first, so source-alpha blending is what takes effect.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
         
        // Initialize the sprite rendering core
        mSpriteRender.init();
        
        // Allow thread that starts textures loading to start it
        m_SurfaceCreated = true;
        
        // Indicate that we've been just destroyed and that we will need to restore all textures
        m_NeedToReload = true;
        
        // Clear queue for textures generated before surface becoming invalid
        m_ReleaseQueue.clear();
    }

    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        Log.i("TWA","Surface changed width:"+width+" height:"+height);
        
        if(!m_SurfaceCreated) m_SurfaceCreated=true;
        
        // Store current resolution
        m_Width = width;
        m_Height = height;
        
        // A zero width or height skips setup, so SpriteRender is never configured for an empty
        // surface.
        if (m_Width != 0 && m_Height != 0)
        {
            mSpriteRender.setup(m_Width, m_Height);
        }       
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        mFPS++;
        long curTime = System.nanoTime();
        long diffTime = curTime - mLastTime;
        // Once a second or more has passed, the frame count goes to the activity and restarts,
        // e.g. 30 frames drawn over 1.02 s reports 30.
        if (diffTime >= 1000L * 1000L * 1000L)
        {
            ((ProjectorActivity)mContext).threadUpdateFPS(mFPS);
            mFPS = 0;
            mLastTime = curTime;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        mSpriteRender.begin_render();
        mSpriteRender.render();
        mSpriteRender.end_render();

        // The size check is only a quick test made without the lock; the deletion and clearing
        // happen under it.
        if(m_ReleaseQueue.size()>0)
        {
            int[] t=new int[1];
            
            // Holding the queue's lock keeps release from adding an id between the last
            // delete and the clear.
            synchronized(m_ReleaseQueue)
            {
                for(int i=0;i<m_ReleaseQueue.size();++i)
                {
                    t[0]=m_ReleaseQueue.get(i);
                    GLES20.glDeleteTextures(1,t,0);
                }
                
                m_ReleaseQueue.clear();
            }
        }
        
        // Signaled last, so the waiting thread resumes only after both drawing and texture
        // deletion are done.
        m_RenderDone.signal();
    }
    
    
    public void render()
    {
        m_RenderDone.reset();
        ((ProjectorActivity)mContext).mGLView.requestRender();        
    }
    
    /**
     * Builds a fresh loader from the display, config and context GLView recorded when its GL
     * context was created.
     */
    public void prepareLoader()
    {
        GLView v=((ProjectorActivity)mContext).mGLView;
        m_TextureLoader = new TextureThread(mgl,v.egl,v.context,v.display,v.config,mContext);
    }
    
    /**
     * Id 0 means no texture; zeroing the id after queueing means a second release of the same
     * Texture queues nothing.
     */
    public void release(Texture t)
    {
        if(t.TEX[0]!=0)
        {
            m_ReleaseQueue.add(Integer.valueOf(t.TEX[0]));
            t.TEX[0]=0;
        }
    }
    
    public void startLoader()
    {
        m_TextureLoader.start();
        // Clearing the flag stops the game loop from building another loader on its next pass.
        m_NeedToReload=false;
    }
    
    /**
     * Returns 0 if either shader fails; when the fragment shader fails, the compiled vertex shader
     * is deleted so it does not linger.
     */
    public static int createProgram(String vertexSource, String fragmentSource)
    {
        int kRet = 0;

        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (0 == vertexShader)
        {
            GLES20.glDeleteShader(vertexShader);
        }
        else
        {
            int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (0 != pixelShader)
            {
                kRet = createProgram(vertexShader, pixelShader);
            }
            else
            {
                GLES20.glDeleteShader(vertexShader);
            }
        }
        return kRet;
    }

    /**
     * On link failure it logs the program info log, deletes both shaders and the program, and
     * returns 0; on success the shaders stay attached.
     */
    public static int createProgram(int vertexShader, int pixelShader)
    {
        int kRet = GLES20.glCreateProgram();
        if (kRet != 0)
        {
            GLES20.glAttachShader(kRet, vertexShader);
            GLES20.glAttachShader(kRet, pixelShader);
            GLES20.glLinkProgram(kRet);
            int linkStatus[] = new int[1];
            GLES20.glGetProgramiv(kRet, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE)
            {
                Log.e("TWA", "Could not link program: ");
                Log.e("TWA", GLES20.glGetProgramInfoLog(kRet));
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
                GLES20.glDeleteProgram(kRet);
                kRet = 0;
            }
        }
        return kRet;
    }

    /**
     * Returns the shader handle, or 0 when creation or compilation fails, after logging the
     * compile log.
     */
    public static int loadShader(int type, String shaderCode)
    {
        int kRet = GLES20.glCreateShader(type);
        if (kRet != 0)
        {
            GLES20.glShaderSource(kRet, shaderCode);
            GLES20.glCompileShader(kRet);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(kRet, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0)
            {
                Log.e("TWA", "Could not compile shader " + type + ":");
                Log.e("TWA", GLES20.glGetShaderInfoLog(kRet));
                GLES20.glDeleteShader(kRet);
                kRet = 0;
            }
        }
        return kRet;
    }

	/**
	 * Returns frames counted since the last report, not the last completed one-second rate.
	 */
	public int getFPS() {
		return mFPS;
	}

	public int getWidth() {
		return m_Width;
	}

	public int getHeight() {
		return m_Height;
	}

}
