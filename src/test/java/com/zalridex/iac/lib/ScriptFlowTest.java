/*
 * Stores 10 for the global g in the globals preferences, runs flow.cia to its end and reads back
 * what each command left. The stored 10 wins over the reserved 3, so inc makes g 11 in the script
 * manager and in the preferences. Every taken branch sets its marker to 1, and no wrong path sets
 * bad.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptFlowTest {

	@Test
	public void variablesBranchesBlocksAndScripts() {
		SharedPreferences globals = RuntimeEnvironment.getApplication().getSharedPreferences("globals", 0);
		globals.edit().putInt("g", 10).commit();
		Game game = Game.run("flow.cia");
		game.awaitScriptEnd();

		assertEquals(Integer.valueOf(10), game.intVar("main", "a"));
		// random r 4 4 can only give 4.
		assertEquals(Integer.valueOf(4), game.intVar("main", "r"));
		assertTrue(game.script("main").getBoolVar("f"));
		// skip was reserved as local, and intVar reads it as null after the script ends.
		assertNull(game.intVar("main", "skip"));
		assertEquals(11, game.projector.m_ScriptManager.getInt("g"));
		assertEquals(11, globals.getInt("g", 0));

		for (String taken : new String[] {"eq", "lt", "gt", "is", "not", "sw", "in", "in2", "back"})
			assertEquals(taken, Integer.valueOf(1), game.intVar("main", taken));
		assertNull(game.intVar("main", "bad"));
		assertEquals(Integer.valueOf(1), game.intVar("lib", "called"));
		assertEquals(Integer.valueOf(1), game.intVar("next", "ran"));
		game.end();
	}
}
