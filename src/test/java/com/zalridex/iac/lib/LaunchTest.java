/*
 * Launches the shipped app and checks the logo's size and placement, the projector scale, and that
 * the first scene replaces the logo.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** cook.cia targets 480x800 on the 320x470 screen: the 128 px logo shows at 75 px. */
	@Test
	public void mainActivityShowsTheLogoThenReachesTheFirstScene() {
		Game game = Game.main();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) game.activity.logo.getLayoutParams();
		assertEquals(View.VISIBLE, game.activity.logo.getVisibility());
		assertEquals(75, game.activity.logo.getDrawable().getIntrinsicWidth());
		// The logo is centred: (320 - 75) / 2 = 122.5 rounds to 123, and (470 - 75) / 2 = 197.5 to
		// 198.
		assertEquals(123, params.leftMargin);
		assertEquals(198, params.topMargin);
		// Scale follows the height ratio, screen 470 over target 800.
		assertEquals(470f / 800, game.projector.m_Scale, 1e-6);
		assertEquals(1, game.projector.m_Scenes.size());

		game.await("the first scene", () -> game.projector.m_ActiveScene == game.projector.m_Scenes.get(0)
				&& game.projector.isReady());
		game.await("the logo to go", () -> game.activity.logo.getVisibility() == View.GONE);
		assertTrue(game.projector.time > 0);
		game.end();
	}
}
