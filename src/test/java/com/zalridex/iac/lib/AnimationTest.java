package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.Matrix;

import com.zalridex.iac.lib.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sprites of anim.cia stepped by hand as GameLoop steps them: the clock is set, then the sprite
 * iterates. Its animations run at 10 FPS, one frame each 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {

	private ProjectorManager projector;
	private Sprite s;

	@Before
	public void load() {
		Game game = Game.load("anim.cia");
		projector = game.projector;
		s = game.sprite("s");
	}

	private float[] at(Sprite sprite, long time) {
		projector.time = time;
		sprite.iterate();
		return sprite.m_Result;
	}

	private void play(String name, boolean loop) {
		projector.time = 0;
		s.play(s.findAnimation(name), 0, loop, 0);
	}

	/** Scale keys: a cubic Bezier at t 0.5 weighs its two inner points 0.375 each. */
	@Test
	public void keysInterpolateLinearlyAlongBezierHandlesOrHold() {
		play("linear", false);
		assertEquals(1f, at(s, 100)[0], 0);
		assertEquals(2f, at(s, 700)[0], 1e-5);
		assertEquals(3f, s.m_Result[5], 1e-5);
		play("right", false);
		assertEquals(7.5f, at(s, 500)[0], 1e-4);
		assertEquals(15f, s.m_Result[5], 1e-4);
		play("left", false);
		assertEquals(7.5f, at(s, 500)[0], 1e-4);
		play("both", false);
		assertEquals(11.25f, at(s, 500)[0], 1e-4);
		play("hold", false);
		assertEquals(2f, at(s, 500)[0], 0);
		assertEquals(4f, at(s, 1000)[0], 0);
	}

	@Test
	public void moveTrackIsTimedByItsParamCurve() {
		play("move", false);
		assertEquals(50f, at(s, 500)[12], 1e-4);
		assertEquals(-25f, s.m_Result[13], 1e-4);
		play("eased", false);
		assertEquals(0f, at(s, 500)[12], 0);
		assertEquals(100f, at(s, 1000)[12], 1e-4);
	}

	@Test
	public void blendMixesFromTheSnapshotOverTheBlendTime() {
		play("two", true);
		at(s, 0);
		s.play(s.findAnimation("four"), 0, true, 1000);
		assertEquals(3f, at(s, 500)[0], 1e-5);
		assertEquals(4f, at(s, 1000)[0], 1e-5);
		assertEquals(0, s.m_AnimationContainer.BlendData.BlendTime);
	}

	/** The count animation's z-order track equals its frame. */
	@Test
	public void runsAndCutsLoopOrStop() {
		Animation count = s.findAnimation("count");
		play("count", false);
		at(s, 2900);
		assertEquals(29, s.ZOrder);
		assertFalse(s.m_AnimationContainer.isStopped());
		at(s, 3000);
		assertEquals(29, s.ZOrder);
		assertTrue(s.m_AnimationContainer.isStopped());
		play("count", true);
		at(s, 3200);
		assertEquals(2, s.ZOrder);

		projector.time = 0;
		s.playCut(count, 10, 19, true, 0);
		at(s, 1300);
		assertEquals(13, s.ZOrder);
		projector.time = 0;
		s.playCut(count, 10, 19, false, 0);
		at(s, 1000);
		assertEquals(10, s.ZOrder);
		assertTrue(s.m_AnimationContainer.isStopped());
		s.pause();
		s.playCut(count, 10, 19, true, 0);
		at(s, 1500);
		assertEquals(15, s.ZOrder);
	}

	/** grid: 5 frames on a 4x2 grid over 1000 ms; seq: frame 0 then frame 6, 100 ms each. */
	@Test
	public void textureFramesFollowTheGridOrTheSequence() {
		Sprite grid = projector.m_Scenes.get(0).findSprite("grid");
		at(grid, 500);
		assertEquals(0.5f, grid.tex_anim[0], 0);
		assertEquals(0f, grid.tex_anim[2], 0);
		at(grid, 875);
		assertEquals(0f, grid.tex_anim[0], 0);
		assertEquals(0.5f, grid.tex_anim[2], 0);

		Sprite seq = projector.m_Scenes.get(0).findSprite("seq");
		at(seq, 100);
		assertEquals(0f, seq.tex_anim[0], 0);
		at(seq, 150);
		assertEquals(0.5f, seq.tex_anim[0], 0);
		assertEquals(0.5f, seq.tex_anim[2], 0);
		at(seq, 250);
		assertEquals(0f, seq.tex_anim[0], 0);
	}

	/** Lookups by length along a line from x 0 to 99, and along a curve out to x 100 and back. */
	@Test
	public void uniformLookupFindsThePointAtTheGivenLength() {
		Bezier line = new Bezier();
		line.SetPoints(new Bezier.FloatPoint(0, 0), new Bezier.FloatPoint(33, 0), new Bezier.FloatPoint(66, 0), new Bezier.FloatPoint(99, 0), true);
		assertEquals(99f, line.GetPointFromUniformParam(1f).x, 1e-4);
		assertEquals(33f, line.GetPointFromUniformParam(33f / 99).x, 1e-4);
		Bezier loop = new Bezier();
		loop.SetPoints(new Bezier.FloatPoint(0, 0), new Bezier.FloatPoint(100, 0), new Bezier.FloatPoint(100, 0), new Bezier.FloatPoint(0, 0), true);
		assertEquals(74.96f, loop.GetPointFromUniformParam(0.4998f).x, 0.01);
	}

	/** A translation by x 7 times a scale by 2, each stored at an offset. */
	@Test
	public void matrixProductReadsAndWritesAtItsOffsets() {
		float[] m = new float[32];
		Matrix.setIdentityM(m, 0);
		Matrix.scaleM(m, 0, 2, 2, 2);
		Matrix.setIdentityM(m, 16);
		m[28] = 7;
		float[] result = new float[20];
		Util.multiplyMM(result, 4, m, 16, m, 0);
		assertEquals(2f, result[4], 0);
		assertEquals(7f, result[16], 0);
	}
}
