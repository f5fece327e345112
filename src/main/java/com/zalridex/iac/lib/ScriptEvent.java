/*
 * Represents one condition that a script waits on, and tests it each time isFired is called. The
 * constructor sets the kind: a timer with an optional random period, a set of variable conditions
 * on a script, a playing sound, or a sprite with an action code. isFired checks a sprite first,
 * then a script, and otherwise falls back to the timer or sound, so the reference a constructor
 * set decides which test runs. Timer events rearm themselves after firing by resetting their start
 * time from the projector clock.
 */
package com.zalridex.iac.lib;

import com.zalridex.iac.lib.union.OpType;

import java.util.Vector;

public class ScriptEvent {
	
    /**
     * One condition on a script variable. VarType 0 reads a bool var and any other value reads an
     * int var, while Op holds an OpType constant.
     */
    public static class StateExp {
        public int VarType;
        public String Name;
        public int Op;
        public int Value;
    }
	
	int m_Action;
	int m_Timer;
	int TimeFrom;
	int TimeTo;
	long m_Time;
	Script m_Script;
	Sprite m_Sprite;
	Sound m_Sound;
	Vector<StateExp> m_States;
	String m_Data;
	ProjectorManager Projector;
	
	/**
	 * When random_to is above zero, the period is drawn between timer and random_to. For timer
	 * 1000 and random_to 3000, a random value of 0.25 gives 1000 + round(500) = 1500. The start
	 * time comes from the projector clock here, so projector must not be null.
	 */
	public ScriptEvent(int timer, int random_to, ProjectorManager projector ) {
		m_States = new Vector<StateExp>();
		m_Data = "";
		Projector = projector;
		m_Action = 0;
		if (random_to > 0){
			TimeFrom = timer;
			TimeTo = random_to;
			m_Timer = TimeFrom + Math.round((float)(Math.random() * (TimeTo - TimeFrom)));
		}else {
			TimeFrom = 0;
			TimeTo = 0;
			m_Timer = timer;
		}
		m_Time = Projector.time;
	}
	
	public ScriptEvent(Script script, ProjectorManager projector)  {
		m_States = new Vector<StateExp>();
		m_Data = "";
		Projector = projector;
		m_Action = 0;
		m_Script = script;
	}
	
	public ScriptEvent(Sound sound, ProjectorManager projector) {
		m_States = new Vector<StateExp>();
		m_Data = "";
		Projector = projector;
		m_Action = 0;
		m_Sound = sound;
	}
	
	public ScriptEvent(Sprite sprite, int action, ProjectorManager projector)  {
		m_States = new Vector<StateExp>();
		m_Data = "";
		Projector = projector;
		m_Sprite = sprite;
		m_Action = action;
	}
	
	public void dispose() {
		Projector = null;
		m_Sprite = null;
		m_Script = null;
	}
	/**
	 * Conditions are kept only for script events; on any other event the call does nothing.
	 */
	public void pushState(int type, String name, int op, int value) {
		if (m_Script != null) {
            StateExp exp = new StateExp();
			exp.VarType = type; 
			exp.Name = name; 
			exp.Op = op; 
			exp.Value = value;
			
			m_States.add(exp);
		}
	}
	
	/**
	 * touched is read only for action 1, where the sprite must be the very same object in the
	 * list.
	 */
	public boolean isFired(Vector<Sprite> touched) {
		boolean res = false;
		if (m_Sprite != null){
			if (m_Action == 0) {
				if (m_Sprite.m_AnimationContainer != null && m_Sprite.m_AnimationContainer.isStopped())
					res = true;
			}
			if (m_Action == 2) {
				if (!m_Sprite.InTransition && !m_Sprite.InTransform) res = true;
			}
			if (m_Action == 3) {
				// Action 3 fires on the last frame of the current sequence, or on frame FrameCount
				// - 1 of a timed texture that has no sequences. In both cases StopWhenDone must be
				// set.
				if (m_Sprite.texture != null && m_Sprite.texture_data.StopWhenDone){
					if (m_Sprite.texture.Sequences.size() > 0) {
						if (m_Sprite.texture_data.SequenceFrame == 
								m_Sprite.texture.Sequences.get(m_Sprite.texture_data.Sequence).Frames.size() - 1)
                            res = true;
					}else{
						if (m_Sprite.texture.Duration > 0) {
							if (m_Sprite.texture_data.CurrentFrame == m_Sprite.texture.FrameCount - 1) res = true;
						}
					}
				}
			}
			if (m_Action == 4) {
				if (m_Sprite.m_AnimationContainer != null && m_Sprite.m_AnimationContainer.BlendData.BlendTime == 0) res = true;
			}
			if (m_Action == 1) {
				for (int i = 0; i < touched.size(); i++){
					if (touched.get(i) == m_Sprite) return true;
				}
			}
		} else if (m_Script != null) {
			// Every state must hold, and an empty list fires at once. EQUAL on a bool var matches
			// Value == 1; the other ops compare the int var with Value.
			res = true;
			for (int i = 0; i < m_States.size(); i++) {
				switch (m_States.get(i).Op) {
				case OpType.EQUAL:
					if (m_States.get(i).VarType == 0) {
                        if (m_Script.getBoolVar(m_States.get(i).Name) != (m_States.get(i).Value == 1))
                            res = false;
                    }
					else{
						if (m_Script.getIntVar(m_States.get(i).Name) != m_States.get(i).Value)
                            res = false;
					}
					break;
				case OpType.SMALLER:
					if (m_Script.getIntVar(m_States.get(i).Name) >= m_States.get(i).Value)
                        res = false;
					break;
				case OpType.SMALLER_EQUAL:
					if (m_Script.getIntVar(m_States.get(i).Name) > m_States.get(i).Value)
                        res = false;
					break;
				case OpType.GREATER:
					if (m_Script.getIntVar(m_States.get(i).Name) <= m_States.get(i).Value)
                        res = false;
					break;
				case OpType.GREATER_EQUAL:
					if (m_Script.getIntVar(m_States.get(i).Name) < m_States.get(i).Value) 
                        res = false;
					break;
				}
				if (!res) break;
			}				
		}else {
			if (m_Timer > 0) {
				// Elapsed time is measured from construction or from the last firing, so the event
				// fires again every m_Timer units. The period is redrawn only when both bounds are
				// positive.
				if (Projector.time - m_Time >= m_Timer) {
					res = true;
					if(TimeFrom > 0 && TimeTo > 0){
						m_Timer = TimeFrom + Math.round((float)(Math.random() * (TimeTo - TimeFrom)));
					}
					m_Time = Projector.time;
				}
			} else {
				// With no timer, a sound event fires once isPlay is false, which Sound clears on
				// stop or on its stopped callback.
				if (m_Sound != null && !m_Sound.isPlay) res = true;
			}
		}
		return res;
	}
	
}
