package com.zalridex.iac.lib;

/**
 * Manual-reset event: once signalled it stays set, releasing every waiter, until reset.
 */
public class ThreadEvent {
	
	private boolean m_Set = false;
	
	public synchronized void signal(){
		m_Set = true;
		notifyAll();
	}
	
	public synchronized void reset(){
		m_Set = false;
	}
	
	public synchronized void await() throws InterruptedException{
		while(!m_Set)
			wait();
	}
}
