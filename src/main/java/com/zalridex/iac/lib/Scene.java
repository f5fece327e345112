/*
 * Holds the sprites of one scene, read from the project buffer. m_Items keeps only the top-level
 * sprites, while m_Scene is a flat pool that also holds every descendant and is what gets disposed
 * and unloaded. AbsoluteIndex numbers sprites in depth-first order, parents before children.
 * setActive records the previous non-static scene so the manager can release its textures.
 */
package com.zalridex.iac.lib;

import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

public class Scene {

	ProjectorManager m_Parent;	
	
	String Name;
	boolean m_Static = false;	
	Vector<Sprite> m_Items;	
	Vector<Sprite> m_Scene;	
	
	public Scene(){
		m_Items = new Vector<Sprite>();
		m_Scene = new Vector<Sprite>();
	}
	
	public void dispose(){
		for(int i=0; i<m_Scene.size(); ++i)
			m_Scene.get(i).dispose();
		m_Scene.clear();
	}
	
	Sprite add(AttachPoint parent){
		Sprite sprite = new Sprite(m_Parent);
		if(parent != null)
			parent.m_Parent.attach(sprite, parent);		
		else
			m_Items.add(sprite);		
		// Every sprite goes into the flat pool, while only parentless ones become top-level items.
		m_Scene.add(sprite);
		updateIndices();
		return sprite;
	}
	
	/**
	 * Returns the next free index, e.g. roots A (children B, C) and D get A=0, B=1, C=2, D=3.
	 */
	int traverse(Sprite parent, int cnt){
		for(int i=0; i<parent.m_Childs.size(); ++i){
			parent.m_Childs.get(i).AbsoluteIndex = cnt;
			cnt++;
			cnt = traverse(parent.m_Childs.get(i), cnt);
		}
		return cnt;
	}
	
	void updateIndices(){
		int cnt = 0;
		for(int i=0; i<m_Items.size(); ++i){
			m_Items.get(i).AbsoluteIndex = cnt;
			cnt++;
			cnt = traverse(m_Items.get(i), cnt);
		}
	}
	
	void setActive(){
		if(m_Parent.m_ActiveScene != null && !m_Parent.m_ActiveScene.m_Static)
			m_Parent.m_UnloadScene = m_Parent.m_ActiveScene;
		m_Parent.m_ActiveScene = this;
	}
	
	void reset(){
		for(int i=0; i<m_Items.size(); ++i)
			m_Items.get(i).reset();
	}
	
	void loadTextures(){
		
	}
	
	void unloadTextures(){
		for(int i=0; i<m_Scene.size(); ++i)
			if(m_Scene.get(i).texture != null)
				m_Scene.get(i).texture.unload();
	}
	
	/**
	 * Only top-level sprites are searched, not children.
	 */
	Sprite findSprite(String name){
		for(int i=0; i<m_Items.size(); ++i)
			if(m_Items.get(i).Name.equals(name))
				return m_Items.get(i);
		return null;
	}
	
	void addToPool(Sprite sprite){
		for(int i=0; i<sprite.m_Childs.size(); ++i){
			m_Scene.add(sprite.m_Childs.get(i));
			addToPool(sprite.m_Childs.get(i));
		}
	}
	
	void load(ByteBuffer bb){
		Name = Util.load_wstring(bb); 
		m_Static = bb.get() == 1;
		int cnt = bb.getInt();
		for(int i=0; i<cnt; ++i){
			Sprite sprite = add(null);
			sprite.load(bb);
			// Puts the loaded sprite's descendants into the flat pool; the sprite itself was added
			// by add.
			addToPool(sprite);
		}
		updateIndices();
	}
}
