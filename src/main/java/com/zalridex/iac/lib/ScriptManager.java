/*
 * Owns the scripts read from a buffer, picks and runs one of them, and keeps named int variables
 * that all scripts share and that are saved to the "globals" preferences. load fills the script
 * list and the entry point, run selects and sets up the current script, and iterate advances it
 * until it yields or the projector is not ready. Projector must be assigned before iterate,
 * touchEvent, or any variable or string call, since they all reach through it.
 */
package com.zalridex.iac.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Vector;

public class ScriptManager {
	
	Vector<Script> m_Scripts;
	Vector<Script.IntVar> m_IntVars;
	Script m_Script;
	Script m_EntryPoint;
	Random m_Random;
	ProjectorManager Projector;
	
	public ScriptManager() {
		m_Scripts = new Vector<Script>();
		m_IntVars = new Vector<Script.IntVar>();
		m_Random = new Random();
	}
	
	public void dispose() {
        for (int i = 0; i < m_Scripts.size(); i++) {
            m_Scripts.get(i).dispose();
        }
		m_Scripts.clear();
		Projector = null;
	}
	
	Script addScript() {
		Script script = new Script();
		script.m_Parent = this;
		m_Scripts.add(script);
		return script;
	}
	
	public void run() {
		run(null);
	}
	
	public void run(Script script) {
		// Chooses the given script, else the entry point, else the first loaded one; with no
		// scripts, nothing runs.
		m_Script = (script == null) ? m_EntryPoint : script;
		if (m_Script == null && !m_Scripts.isEmpty()) m_Script = m_Scripts.get(0);
		if (m_Script != null) {
			m_Script.setup();
		}
	}
	
	public void stop() {
		m_Script = null;
	}
	
	public void iterate() {
		if (m_Script != null && Projector.isReady())  {
			while (m_Script.loop() && Projector.isReady());
			// After the loop yields, the current script stops once execution sits in its main
			// block and the index has passed its last token.
			if (m_Script.m_CurrentBlock == m_Script.m_Main) {
				if (m_Script.m_CurrentBlock.m_Index == m_Script.m_CurrentBlock.m_Tokens.size()) {
					stop();
				}
			}
		}
	}

	public void touchEvent(int x, int y) {
		if (m_Script != null) {
            Sprite sprite = Projector.mContext.mGLRender.
                    mSpriteRender.getSelectionByShape(x,y);
			if (sprite != null) {
                m_Script.touchEvent(sprite);
			}
		}
	}
	
	public Script findScript(String name) {
		for (int i = 0; i < m_Scripts.size(); i++) {
			if (m_Scripts.get(i).Name.equals(name)) return m_Scripts.get(i);
		}
		return null;
	}
	
	int indexOfInt(String name) {
		for (int i = 0; i < m_IntVars.size(); i++) {
			if (m_IntVars.get(i).Name.equals(name)) return i;
		}
		return -1;
	}
	
	/**
	 * A cached value wins. Otherwise the stored preference, or def_value when none is stored, is
	 * cached and written back, so a first call with default 5 persists 5.
	 */
	int acquireInt(String name, int def_value) {
		int res;
		int indx = indexOfInt(name);
		if (indx > -1) {
			res = m_IntVars.get(indx).Value; 
		}else {
			SharedPreferences settings = this.Projector.mContext.getSharedPreferences("globals", Context.MODE_PRIVATE);
			res = (settings.contains(name)) ? settings.getInt(name, def_value) : def_value;
            Script.IntVar var = new Script.IntVar();
			var.Name = name;
			var.Value = res;
			m_IntVars.add(var);
			
			SharedPreferences.Editor e = settings.edit();
			e.putInt(name, res);
			e.commit();
		}
		return res;
	}
	
	/**
	 * Only variables already acquired are changed, both in the cache and in preferences. The old
	 * value is returned, or 0 when the name is unknown, in which case nothing is stored.
	 */
	int setInt(String name, int new_value) {
		int res = 0;
		int indx = indexOfInt(name);
		if (indx > -1) {
            res = m_IntVars.get(indx).Value;
			m_IntVars.get(indx).Value = new_value;

			SharedPreferences settings = this.Projector.mContext.getSharedPreferences("globals", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			e.putInt(name, new_value);
			e.commit();
		}
		return res;
	}
	
	int getInt(String name) {
		int indx = indexOfInt(name);
		return (indx > -1) ? m_IntVars.get(indx).Value : 0;
	}
	
	/**
	 * Looks the id up as a string resource name in this package. An unknown name makes
	 * getIdentifier return 0, and the method then yields def.
	 */
	String getString(String id, String def) {
		String res = "";
        ProjectorActivity mContext = this.Projector.mContext;
		Resources resources = mContext.getResources();
		int id_str = resources.getIdentifier(id, "string", mContext.getPackageName());
		if (id_str != 0) {
			res = resources.getString(id_str);
		}else {
			res = def;
		}
		return res;
	}
	
	public void load(ByteBuffer bb) {
		int size = bb.getInt();
		for (int i = 0; i < size; i++) {
			addScript().load(bb);			
		}
		// An index outside the loaded list leaves the entry point unchanged, so run falls back to
		// the first script.
		int entry_point = bb.getInt();
		if (entry_point >= 0 && entry_point < m_Scripts.size()) {
			m_EntryPoint = m_Scripts.get(entry_point);
		}
	}
	
}
