package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteCommandsTest {

	@Test
	public void transitionAfterTransformEndsAtItsTarget() {
		Game game = Game.run("transform.cia");
		game.awaitScriptEnd();
		Sprite box = game.sprite("box");
		assertEquals(100f, box.m_Result[12], 0.01f);
		assertEquals(-50f, box.m_Result[13], 0.01f);
		game.end();
	}
}
