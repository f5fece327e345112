/*
 * Loads a project that covers every section and checks that each field lands where the engine's
 * load methods put it, from version and textures through sounds, scripts, target size and scenes
 * with their sprites, pins and animations.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalridex.theworldaround.cook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProjectLoadTest {

	@Test
	public void readsEverySectionInTheFilesOrder() {
		ProjectorManager p = Game.load("load.cia").projector;
		assertArrayEquals(new int[] {1, 0, 0}, p.version);

		Texture tex = p.m_TextureManager.get(3);
		assertEquals("propeller", tex.Name);
		assertEquals(R.drawable.propeller, tex.res_id);
		assertTrue(tex.isAnimated);
		assertArrayEquals(new int[] {8, 4, 2, 800}, new int[] {tex.FrameCount, tex.FrameCountX, tex.FrameCountY, tex.Duration});
		assertEquals("spin", tex.Sequences.get(0).Name);
		assertEquals(150, tex.Sequences.get(0).Duration);
		assertEquals(2, tex.Sequences.get(0).Frames.get(1).Frame);
		// Id 5 is present with a res_id of 0, while no texture has id 4, so get returns null for
		// it.
		assertEquals(0, p.m_TextureManager.get(5).res_id);
		assertNull(p.m_TextureManager.get(4));

		Sound boom = p.m_SoundManager.m_Sounds.get(0);
		assertEquals("Boom", boom.Name);
		assertEquals("sfx/boom", boom.Path);
		assertEquals(100, boom.m_Sequence.get(0).Duration);
		assertTrue(boom.m_Sequence.get(0).Name.startsWith("hit"));
		// A sound loaded without marks has no sequence at all rather than an empty one.
		assertNull(p.m_SoundManager.m_Sounds.get(1).m_Sequence);

		Script main = p.m_ScriptManager.m_Scripts.get(0);
		assertEquals(Arrays.asList("Boom"), main.m_Sounds);
		assertEquals("load_scene", main.m_Main.m_Tokens.get(0).TokenValue);
		// The second Main token is a declaration, type 2, and keeps its space-separated arguments.
		assertEquals(2, main.m_Main.m_Tokens.get(1).TokenType);
		assertEquals("1 2", main.m_Main.m_Tokens.get(1).TokenArgs);
		assertEquals("b1", main.m_Blocks.get(0).Name);
		// The entry point is the same Script object that findScript returns.
		assertSame(p.m_ScriptManager.findScript("other"), p.m_ScriptManager.m_EntryPoint);

		assertArrayEquals(new int[] {400, 940, 30}, new int[] {p.TargetWidth, p.TargetHeight, p.FPS});
		assertEquals(0.5f, p.m_Scale, 0);
		// Target 400x940 on the 320x470 screen: scale 470 / 940 = 0.5, and the scaled width 200
		// leaves (320 - 200) / 2 = 60 as offset.
		assertEquals(60f, p.m_Offset, 0);

		assertEquals("play", p.m_Scenes.get(0).Name);
		assertSame(p.m_Scenes.get(1), p.m_StaticScenes.get(0));
		Sprite root = p.m_Scenes.get(0).m_Items.get(0);
		Sprite kid = root.findChild("kid");
		// m_Scene flattens the tree, parent before its child.
		assertEquals(Arrays.asList(root, kid), p.m_Scenes.get(0).m_Scene);
		assertSame(tex, root.texture);
		assertEquals(4, root.ZOrder);
		assertArrayEquals(new int[] {1, 1, 2, 3, 4}, new int[] {root.shape.type, root.shape.LeftTopCenter.x,
				root.shape.LeftTopCenter.y, root.shape.WidthHeightRadius.x, root.shape.WidthHeightRadius.y});
		assertEquals(5f, root.m_Origin[12], 0);
		assertEquals(-10f, root.m_Origin[13], 0);
		assertEquals(15f, root.m_AttachList.get(0).m_Translation[12], 0);
		assertSame(root.m_AttachList.get(0), kid.m_AttachedToPin);
		// The child's absolute index is 1, its place after the root in m_Scene.
		assertEquals(1, kid.AbsoluteIndex);

		Animation all = root.m_AnimationContainer.findByName("all");
		assertArrayEquals(new int[] {20, 24}, new int[] {all.Duration, all.FPS});
		for (int type = 1; type <= 5; type++)
			assertEquals(type, all.m_Transforms.get(type - 1).Type);
		AnimationTransform move = all.findTransform(1);
		assertEquals(20f, move.get(1).Value[0], 0);
		// Move tracks carry a separate param curve; here it has two keys.
		assertEquals(2, move.Params.size());
		assertEquals(90f, all.findTransform(2).get(0).Value[0], 0);
	}
}
