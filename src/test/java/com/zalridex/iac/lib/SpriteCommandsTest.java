/*
 * Runs sprite projects to their script end and reads back the sprite state the commands leave.
 * sprites.cia gives each command its own sprite, so one assertion checks one command. points.cia
 * checks that array points are handed out without repeats until reset_array. transform.cia checks
 * that an absolute transition after a transform ends on its target.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SpriteCommandsTest {

	/** sprites.cia is at scale 0.5; each command acts on its own sprite. */
	@Test
	public void commandsActOnTheSelectedSprites() {
		Game game = Game.run("sprites.cia");
		game.awaitScriptEnd();
		AnimationContainer s1 = game.sprite("s1").m_AnimationContainer;
		assertEquals("walk", s1.CurrentAnimation.Name);
		assertTrue(s1.inLoop);
		AnimationContainer s2 = game.sprite("s2").m_AnimationContainer;
		assertEquals("jump", s2.CurrentAnimation.Name);
		assertEquals("walk", s2.BlendFromAnimation.Name);
		assertEquals(100000, s2.BlendData.BlendTime);
		assertTrue(game.sprite("s3").m_AnimationContainer.inPause);
		assertFalse(game.sprite("s4").m_AnimationContainer.inPause);
		assertEquals("walk", game.sprite("s4").m_AnimationContainer.CurrentAnimation.Name);
		assertNull(game.sprite("s5").m_AnimationContainer.CurrentAnimation);
		assertTrue(game.sprite("s5").m_AnimationContainer.isStopped());

		// At scale 0.5, transition s6 100 40 gives x 50 and y -20, so y is halved and negated.
		assertEquals(50f, game.sprite("s6").m_Translate[12], 0);
		assertEquals(-20f, game.sprite("s6").m_Translate[13], 0);
		// s7 goes to 10,10 and then by offset 20,5, which is 30,15 before scale and 15,-7.5 after.
		assertEquals(15f, game.sprite("s7").m_Translate[12], 0);
		assertEquals(-7.5f, game.sprite("s7").m_Translate[13], 0);
		// reset_sprite runs after s8's transition has ended, and clears both its position and its
		// animation.
		assertEquals(0f, game.sprite("s8").m_Translate[12], 0);
		assertNull(game.sprite("s8").m_AnimationContainer.CurrentAnimation);

		Sprite hero = game.sprite("hero");
		// attach s9 hero 0 binds s9 to hero's first pin.
		assertSame(hero.m_AttachList.get(0), game.sprite("s9").BindedToPin);
		// visible group off reaches both batch members, s10 and hero.hat, and leaves hero visible.
		assertFalse(game.sprite("s10").m_Visible);
		assertFalse(game.sprite("hero.hat").m_Visible);
		assertTrue(hero.m_Visible);
		assertEquals("walk", game.sprite("hero.hat").m_AnimationContainer.CurrentAnimation.Name);
		assertEquals("jump", game.sprite("hero.cap").m_AnimationContainer.CurrentAnimation.Name);

		Sprite s11 = game.sprite("s11");
		// spin is the second sequence of texture 1, so its index is 1.
		assertEquals(1, s11.texture_data.Sequence);
		assertTrue(s11.texture_data.StopWhenDone);
		assertEquals(0.5f, s11.tex_anim[0], 0);
		assertEquals(0.5f, s11.tex_anim[2], 0);
		game.end();
	}

	@Test
	public void pointArrayGivesDistinctPointsUntilReset() {
		Game game = Game.run("points.cia");
		game.awaitScriptEnd();
		HashSet<Float> xs = new HashSet<>();
		for (int i = 1; i <= 3; i++)
			xs.add(game.sprite("p" + i).m_Translate[12]);
		// A set is used because which batch member takes which point is not checked.
		assertEquals(new HashSet<>(Arrays.asList(10f, 20f, 30f)), xs);
		// p4 finds the array used up and stays at 0; after reset_array, p5 takes one of the three
		// points again.
		assertEquals(0f, game.sprite("p4").m_Translate[12], 0);
		assertTrue(xs.contains(game.sprite("p5").m_Translate[12]));
		game.end();
	}

	@Test
	public void transitionAfterTransformEndsAtItsTarget() {
		Game game = Game.run("transform.cia");
		game.awaitScriptEnd();
		Sprite box = game.sprite("box");
		// With no target set, 100 50 lands at x 100 and y -50; the tolerance allows for float
		// error from the interpolation.
		assertEquals(100f, box.m_Result[12], 0.01f);
		assertEquals(-50f, box.m_Result[13], 0.01f);
		game.end();
	}
}
