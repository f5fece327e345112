/*
 * Creates OpenGL ES 2.0 contexts for the surface and keeps the EGL objects of the latest one in
 * public fields, which GLRenderer.prepareLoader hands to a TextureThread.
 */
package com.zalridex.iac.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GLView extends GLSurfaceView
{
    public EGL10 egl;
    public EGLDisplay display;
    public EGLConfig config;
    public EGLContext context;
    
    
    public GLView(Context context)
    {
        super(context);

        setEGLContextFactory(new EGLContextFactory() 
        {
            // Attribute key for the client API version; paired with 2 in the attribute list, it
            // asks for an ES 2.0 context.
            private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
            {
                egl.eglDestroyContext(display, context);
            }
            
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
            { 
                int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
                EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
                // Recorded on every context creation, so after the context is lost and remade the
                // fields point at the new one.
                set_internals(egl,display,eglConfig,context);
                return context;
            }
        });
    }
    
    private void set_internals(EGL10 egl,EGLDisplay display,EGLConfig config,EGLContext context)
    {
        this.egl=egl;
        this.display=display;
        this.config=config;
        this.context=context;
    }
}
