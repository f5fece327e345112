package com.zalridex.iac.lib;

import com.zalridex.iac.lib.util.Util;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A named list of script tokens, read one at a time from m_Index. Events registered while the
 * block runs are kept in m_Events until the block is rewound.
 */
public class TokenBlock {
	
	static class Token {
		int TokenType;		///union.TokenType: 1 a command, 2 a declaration
		String TokenValue;	///the command's name
		String TokenArgs;	///its space-separated arguments
	}
	
	String Name;
	Vector<Token> m_Tokens = new Vector<Token>();
	int m_Index;
	Vector<ScriptEvent> m_Events = new Vector<ScriptEvent>();
	
	/**
	 * Returns null past the end, where m_Index stays at the token count.
	 */
	Token getNextToken(){
		if(m_Index < m_Tokens.size())
			return m_Tokens.get(m_Index++);
		return null;
	}
	
	void stepBack(){
		if(m_Index > 0)
			m_Index--;
	}
	
	void reset(){
		m_Index = 0;
		m_Events.clear();
	}
	
	void dispose(){
		reset();
		m_Tokens.clear();
	}
	
	/**
	 * Reads the name, the token count, then per token its type, value and arguments.
	 */
	void load(ByteBuffer bb){
		Name = Util.load_string(bb);
		int cnt = bb.getInt();
		for(int i=0; i<cnt; ++i){
			Token token = new Token();
			token.TokenType = bb.getInt();
			token.TokenValue = Util.load_string(bb);
			token.TokenArgs = Util.load_string(bb);
			m_Tokens.add(token);
		}
	}
}
