package com.zalridex.iac.lib;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Holds the project's textures, looked up by the id the sprites store.
 */
public class TextureManager {
	
	ProjectorManager Projector;
	Vector<Texture> m_Textures = new Vector<Texture>();
	
	public void dispose(){
		for(int i=0; i<m_Textures.size(); ++i)
			m_Textures.get(i).dispose();
		m_Textures.clear();
		Projector = null;
	}
	
	/**
	 * Layout: texture count, then each texture as Texture.load reads it.
	 */
	public void load(ByteBuffer bb){
		int cnt = bb.getInt();
		for(int i=0; i<cnt; ++i){
			Texture texture = new Texture(0);
			texture.Projector = Projector;
			texture.load(bb);
			m_Textures.add(texture);
		}
	}
	
	/**
	 * Returns null when no texture has that id.
	 */
	public Texture get(int id){
		for(int i=0; i<m_Textures.size(); ++i)
			if(m_Textures.get(i).tex_id == id)
				return m_Textures.get(i);
		return null;
	}
}
