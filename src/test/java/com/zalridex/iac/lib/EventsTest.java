package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

	/**
	 * Each wait in events.cia ends only when its event fires: timer handler ticks, a random timer,
	 * move end, animation stop, texture animation stop, blend end, sound stop and state conditions,
	 * the failing ones registered first with a handler that would mark them.
	 */
	@Test
	public void eachEventEndsItsWait() {
		Game game = Game.run("events.cia");
		game.awaitScriptEnd();
		assertEquals(Integer.valueOf(2), game.intVar("main", "ticks"));
		assertNull(game.intVar("main", "bad"));
		game.end();
	}

	@Test
	public void timerFiresAfterItsDelayThenRearms() {
		ProjectorManager p = Game.load("events.cia").projector;
		Vector<Sprite> touched = new Vector<>();
		p.time = 1000;
		ScriptEvent timer = new ScriptEvent(100, 0, p);
		p.time = 1099;
		assertFalse(timer.isFired(touched));
		p.time = 1100;
		assertTrue(timer.isFired(touched));
		p.time = 1199;
		assertFalse(timer.isFired(touched));
		ScriptEvent random = new ScriptEvent(100, 300, p);
		assertTrue(random.m_Timer >= 100 && random.m_Timer <= 300);
	}
}
