/*
 * Runs the game on its own thread at a fixed update rate, requesting one rendered frame per pass
 * and waiting for the GL thread before sleeping out the rest of the frame. A pass does nothing
 * unless the surface exists and the window has focus. While the projector is ready, it decodes
 * queued touch input, advances projector time, iterates sprites and scripts, and renders.
 * Otherwise, once loaded, it starts texture loading after a surface reload, starts the projector
 * when textures and sound are loaded, and may render a static screen.
 */
package com.zalridex.iac.lib;

import android.util.Log;

import java.io.IOException;
import java.io.PipedReader;

public class GameLoop
    extends Thread
{

    private ProjectorActivity m_Activity;
    private GLRenderer m_Render;
    /**
     * Reader end of the activity's pipe; each event begins with a type code read before its
     * coordinate values.
     */
    PipedReader ui;
    
    public GameLoop(ProjectorActivity activity, GLRenderer render)
    {
        m_Activity = activity;
        m_Render = render;
        this.ui = m_Activity.r;
    }
    
    /**
     * Volatile so that graceful_stop, called from another thread, is seen by the loop.
     */
    private volatile boolean running;

    public void graceful_stop()
    {
        m_Activity.mProjector.stop();
        running=false;
        // Polls every 100 ms until run returns, so it must not be called from this thread, which
        // would then wait on itself forever.
        while(this.getState()!=State.TERMINATED)
        {
            try
            {
                sleep(100);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        
        m_Activity = null;
        m_Render = null;
    }
    
    @Override
    public void run()
    {        
        running=true;
        int targetFPS=30;
        int targetUPS=30;
        long update_time=0;
        
        while(running)
        {
            // Default pause used when this pass neither updates nor renders.
            long sleep_time=100;
                        
            if(m_Render.m_SurfaceCreated && m_Activity.m_WindowFocused)
            {       
                if(!m_Render.m_NeedToReload && m_Activity.mProjector.isReady())
                {
                    // Time to update
                    long t=System.nanoTime();
                                        
                    if(update_time==0)
                    {
                        update_time=t;
                    }
                    
                    // Example: 100 ms since update_time gives 100/30, so 3 steps, and update_time
                    // then advances 3 times 33.3 ms, i.e. 100 ms, carrying any remainder to the
                    // next pass; the first pass sets update_time to now and gets 0.
                    int frames=(int)(((t-update_time)/1000000.0f)/targetUPS);
                    update_time+=(long)(frames*(1000000000.0f/targetUPS));
                    
                    if(frames>0)
                    {
                        // Read user input and pass it to the script manager
                        try
                        {
                            while(ui.ready())
                            {
                                int i=ui.read();
                                // Type 1 is a touch carrying an x and a y value.
                                if(i==1)
                                {
                                    int x=0,y=0;
                                    
                                    int c;
                                    // Each coordinate is built from four successive reads, shifted
                                    // left by 0, 1, 2 and 3 bits and ORed together.
                                    c=ui.read();
                                    x|=c;
                                    c=ui.read()<<1;
                                    x|=c;
                                    c=ui.read()<<2;
                                    x|=c;
                                    c=ui.read()<<3;
                                    x|=c;
                                    
                                    c=ui.read();
                                    y|=c;
                                    c=ui.read()<<1;
                                    y|=c;
                                    c=ui.read()<<2;
                                    y|=c;
                                    c=ui.read()<<3;
                                    y|=c;
                                    
                                    m_Activity.mProjector.m_ScriptManager.touchEvent(x, y);
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        
    
                        // iterations are fixed at projector frame rate
                        for(int i=0;i<frames;++i)
                        {
                            if(!running) break;
                        }
                        
                        // time is flowing at projector frame rate
                        m_Activity.mProjector.time+=frames*(1000.0f/targetUPS);
                        // Sprites and scripts iterate once per pass however many steps elapsed,
                        // while projector time grows by steps times 33.3 ms, e.g. 2 steps add
                        // 66.7.
                        m_Activity.mGLRender.mSpriteRender.iterate();
                        m_Activity.mProjector.m_ScriptManager.iterate();
                    }
                        
                    // Just render
                    m_Render.render();
                    
                    try
                    {
                        // Blocks until onDrawFrame signals, so at most one frame is pending at a
                        // time.
                        m_Render.m_RenderDone.await();
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // Calculate timeout for the rest of the frame
                    sleep_time=(int)(1000.0f/targetFPS-((System.nanoTime()-t)/1000000.0f));
                }
                else if(m_Activity.mProjector.isLoaded())
                {
                    // After a surface (re)creation, a new texture loader is built, filled by the
                    // projector and started; startLoader clears the flag, so this happens once per
                    // surface.
                    if(m_Render.m_NeedToReload)
                    {
                        m_Render.prepareLoader();
                        m_Activity.mProjector.fill_textures(m_Render.m_TextureLoader);
                        m_Render.startLoader();                    
                    }
                    
                    // The projector starts only when textures are loaded and the sound loader is
                    // absent or finished; touches made during loading are then discarded.
                    if(m_Render.m_TextureLoader.loaded &&
                       (m_Activity.mProjector.m_SoundManager.loader==null ||
                        m_Activity.mProjector.m_SoundManager.loader.loaded))
                    {
                        m_Activity.mProjector.start();
                        
                        // Empty out input stream
                        try
                        {
                            while(ui.ready()) ui.read();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        
                        // Reset update time
                        update_time=0;
                    }
                    
                    // While a static screen is active, time advances and sprites iterate, but
                    // input and scripts are not processed.
                    if(m_Activity.mProjector.m_ActiveStatic!=null)
                    {
                        // Time to update
                        long t=System.nanoTime();
                                            
                        if(update_time==0)
                        {
                            update_time=t;
                        }
                        
                        int frames=(int)(((t-update_time)/1000000.0f)/targetUPS);
                        update_time+=(long)(frames*(1000000000.0f/targetUPS));
                        
                        if(frames>0)
                        {
                            // time is flowing at projector frame rate
                            m_Activity.mProjector.time+=frames*(1000.0f/targetUPS);
                            m_Activity.mGLRender.mSpriteRender.iterate();
                        }
                        
                        m_Render.render();
                        
                        try
                        {
                            m_Render.m_RenderDone.await();
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        
                        // Calculate timeout for the rest of the frame
                        sleep_time=(int)(1000.0f/targetFPS-((System.nanoTime()-t)/1000000.0f));
                    }
                }
            }
    
            // Example: a pass taking 10 ms sleeps about 23 ms to fill the 33.3 ms frame; a pass
            // over budget gives a value of 0 or less and no sleep.
            if(sleep_time>0)
            {                
                try
                {
                    sleep(sleep_time);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        // Reached only after running is cleared, which lets graceful_stop see the thread
        // terminate.
        Log.i("TWA","Exit from GameLoop");
    }
    
    
    
}
