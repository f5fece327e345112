/*
 * Reads a little-endian project asset into texture, sound and script managers plus a list of
 * scenes, and keeps track of which scene and which static scene are active. load reads the header
 * and the manager sections, then the target size and FPS, scales to the screen height and builds
 * the scenes. Selecting a new scene clears ready and asks the renderer to reload; start then
 * releases the textures of the replaced scene, assigns textures for the active and static scenes
 * and sets ready again. fill_textures queues the same resource ids that start assigns.
 */
package com.zalridex.iac.lib;

import android.content.res.AssetManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.zalridex.iac.lib.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

public class ProjectorManager {
	
	/**
	 * Reaches the renderer and logo through this field; it is null after dispose.
	 */
	ProjectorActivity mContext;
	public long time;
	private boolean ready;
	
	private boolean loaded;
	
	int FPS;
	int TargetWidth;
	int TargetHeight;
	int[] version;
	
	/**
	 * Screen height divided by target height; it stays 1.0 when they already match.
	 */
	float m_Scale = 1.0f;
	float m_Offset = 0.0f;
	
	TextureManager m_TextureManager;
	SoundManager m_SoundManager;
	ScriptManager m_ScriptManager;
	/**
	 * Every loaded scene is in m_Scenes; static ones are also in m_StaticScenes.
	 */
	Vector<Scene> m_Scenes;
	Vector<Scene> m_StaticScenes;
	
	Scene m_UnloadScene;
	Scene m_ActiveScene;
	Scene m_ActiveStatic;
	
	private int State;
	
    public ProjectorManager(ProjectorActivity context){ 
    	version = new int[3];
    	mContext = context;
    	m_TextureManager = new TextureManager();
    	m_SoundManager = new SoundManager();
    	m_ScriptManager = new ScriptManager();
    	m_TextureManager.Projector = this;
    	m_SoundManager.Projector = this;
    	m_ScriptManager.Projector = this;
    	m_Scenes = new Vector<Scene>();
    	m_StaticScenes = new Vector<Scene>();
    	State = 0;
    	time = 0;
    	ready = false;
    }
    
    public void dispose(){
    	mContext = null;
    	m_UnloadScene = null;
    	m_ActiveScene = null;
    	m_ActiveStatic = null;
    	m_ScriptManager.dispose();
    	// A static scene sits in both lists, so dispose runs on it twice; the second call finds
    	// its sprite list already empty.
    	for(int i=0; i<m_Scenes.size(); ++i)
    		m_Scenes.get(i).dispose();
    	m_Scenes.clear();
    	for(int i=0; i<m_StaticScenes.size(); ++i)
    		m_StaticScenes.get(i).dispose();
    	m_StaticScenes.clear();
    	m_SoundManager.dispose();
    	m_TextureManager.dispose();    	
    }
    
    Scene add(){
    	Scene scene = new Scene();
    	scene.m_Parent = this;
    	m_Scenes.add(scene);
    	return scene;
    }
    
    public void selectScene(String name){    	
    	for(int i=0; i<m_Scenes.size(); ++i){
    		// The first scene with a matching name wins; selecting the already active scene does
    		// nothing.
    		if(m_Scenes.get(i).Name.equals(name)){
    			if(m_Scenes.get(i) != m_ActiveScene){
    				m_SoundManager.stop_all();
    				m_Scenes.get(i).setActive();
    				// Cleared readiness and the renderer's reload flag mark the new scene as still
    				// needing textures.
    				mContext.mGLRender.m_NeedToReload = true;
    				this.ready = false;
    			}
    			break;
    		}
    	}
    }
    
    public void selectStaticScene(String name){    	
    	for(int i=0; i<m_StaticScenes.size(); ++i){
    		if(m_StaticScenes.get(i).Name.equals(name)){
    			if(m_StaticScenes.get(i) != m_ActiveStatic){
    				m_ActiveStatic = m_StaticScenes.get(i);
    				mContext.mGLRender.mSpriteRender.setScene(m_ActiveStatic.m_Scene);
    			}
    			break;
    		}
    	}
    }
    
    public boolean gotoFirstScene(){
		// When the first scene is not active, the first static scene is shown, all sound stops and
		// the script runs again, and true is returned.
		if(m_ActiveScene != m_Scenes.get(0)){
			m_ActiveStatic = m_StaticScenes.get(0);
			mContext.mGLRender.mSpriteRender.setScene(m_ActiveStatic.m_Scene);
			m_SoundManager.stop_all();
		    m_ScriptManager.run();
		    return true;
		}
		return false;
    }
    
    public void load(String filename){    	 	
    	AssetManager mgr = mContext.getAssets();
    	try{
    		InputStream in = mgr.open(filename);
    		ByteBuffer bb = Util.readToByteBuffer(in);
    		// Field order: three version ints, the texture, sound and script sections, target
    		// width, height and FPS, then a scene count and the scenes.
    		bb.order(ByteOrder.LITTLE_ENDIAN);    		
    		version[0] = bb.getInt();
    		version[1] = bb.getInt();
    		version[2] = bb.getInt();    		    		
    		m_TextureManager.load(bb);
    		m_SoundManager.load(bb);
    		m_ScriptManager.load(bb);
    		TargetWidth = bb.getInt();
    		TargetHeight = bb.getInt();
    		FPS = bb.getInt();
    		
    		DisplayMetrics metrics = new DisplayMetrics ();
            mContext.getWindowManager().getDefaultDisplay ().getMetrics (metrics);

			if(metrics.heightPixels != TargetHeight)
            {
                // E.g. a 720x1280 target on a 1080x2340 screen gives scale 1.5 and offset (2340 -
                // 1920) / 2 = 210, so the camera shifts right by 210 pixels.
                m_Scale = (float) metrics.heightPixels / TargetHeight;
                m_Offset = (metrics.widthPixels - TargetWidth * m_Scale) / 2.0f;
                mContext.mGLRender.mSpriteRender.move_camera(Math.round(m_Offset), 0);
                mContext.mGLRender.mSpriteRender.m_Scale = m_Scale;
            }
    		
    		int cnt = bb.getInt();
    		for(int i=0; i<cnt; ++i){
    			Scene scene = add();
    			scene.load(bb);
    			// add() already put the scene in m_Scenes; a static scene is added to
    			// m_StaticScenes as well.
    			if(scene.m_Static)
    				m_StaticScenes.add(scene);
    		}
    	}catch(IOException e){
    		e.printStackTrace();
    	}
    	// Also runs after a failed read, and the manager is still marked loaded and ready.
    	m_ScriptManager.run();
    	this.loaded = true; 
    	this.ready = true;
    }
    
    public boolean isReady(){
    	return ready;
    }
    
    public boolean isLoaded(){
    	return loaded;
    }
    
    public void init(int state){
    	this.State = state;
    }
    
    /**
     * Replaced scene textures are released first; the active scene is reassigned every time, but
     * static textures only when TEX[0] is still 0, so they are kept between scene changes.
     */
    public void start(){
    	if(m_UnloadScene != null){
    		for(int i=0; i<m_UnloadScene.m_Scene.size(); ++i)
    			if(m_UnloadScene.m_Scene.get(i).texture != null)
    				mContext.mGLRender.release(m_UnloadScene.m_Scene.get(i).texture);
    		m_UnloadScene = null;
    	}
    	if(m_ActiveScene != null){    		
    		for(int i=0; i<m_ActiveScene.m_Scene.size(); ++i)
    			if(m_ActiveScene.m_Scene.get(i).texture != null)
    				m_ActiveScene.m_Scene.get(i).texture.assign(mContext.getResources(), mContext.mGLRender.m_TextureLoader.get(m_ActiveScene.m_Scene.get(i).texture.res_id), m_Scale);
    		mContext.mGLRender.mSpriteRender.setScene(m_ActiveScene.m_Scene);
    	}
    	for(int i=0; i<m_StaticScenes.size(); ++i)
    		for(int j=0; j<m_StaticScenes.get(i).m_Scene.size(); ++j){
    			if(m_StaticScenes.get(i).m_Scene.get(j).texture != null && m_StaticScenes.get(i).m_Scene.get(j).texture.TEX[0] == 0)
    				m_StaticScenes.get(i).m_Scene.get(j).texture.assign(mContext.getResources(), mContext.mGLRender.m_TextureLoader.get(m_StaticScenes.get(i).m_Scene.get(j).texture.res_id), m_Scale);
    		}
    	
    	// Needs start_project to have created the logo; hiding it runs on the UI thread.
    	if(mContext.logo.getVisibility() == View.VISIBLE)
    		mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mContext.logo.setVisibility(ImageView.GONE);
				}
			});
    	
    	m_ActiveStatic = null;
    	this.ready = true;
    }
    
    public void stop(){
    	this.ready = false;
    }
    
    public int getState(){
    	return State;
    }
    
    public void fill_textures(TextureThread loader){
    	// Uses the same selection rule as start: every active scene texture, and static ones whose
    	// TEX[0] is still 0.
    	loader.scale = m_Scale;
    	if(m_ActiveScene != null){
    		for(int i=0; i<m_ActiveScene.m_Scene.size(); ++i)
    			if(m_ActiveScene.m_Scene.get(i).texture != null)
    				loader.enque(m_ActiveScene.m_Scene.get(i).texture.res_id);
    	}
    	for(int i=0; i<m_StaticScenes.size(); ++i)
    		for(int j=0; j<m_StaticScenes.get(i).m_Scene.size(); ++j)
    			if(m_StaticScenes.get(i).m_Scene.get(j).texture != null && m_StaticScenes.get(i).m_Scene.get(j).texture.TEX[0] == 0)
    				loader.enque(m_StaticScenes.get(i).m_Scene.get(j).texture.res_id);
    }   
    
}
