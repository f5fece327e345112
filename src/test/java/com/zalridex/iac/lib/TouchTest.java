/*
 * Sends taps into touch.cia and checks, through the script's counters, which shapes receive them,
 * first unturned and then after accelerometer events turn the view half round and back. start
 * waits until balls is reserved and the main block holds three events, so the handlers are
 * registered before any tap. tapAndCount then waits for a counter to change. When the counter must
 * stay as it is, it idles instead, so a wrong count has time to show.
 */
package com.zalridex.iac.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * touch.cia is at scale 0.5 with camera offset 60. On screen, rect covers x 110-150, y 50-80;
 * the masked cover x 130-170 above it; the ellipse is centred at 280,220 with radii 20,10; off,
 * never enabled, covers x 110-150, y 300-330.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	private Game start() {
		Game game = Game.run("touch.cia");
		game.await("the script to wait for touches", () -> game.intVar("main", "balls") != null
				&& game.script("main").m_Main.m_Events.size() == 3);
		return game;
	}

	private void tapAndCount(Game game, int x, int y, String counter, int expected) {
		game.tap(x, y);
		// An unchanged expected value means the tap must have no effect, so a fixed idle replaces
		// the wait.
		if (Integer.valueOf(expected).equals(game.intVar("main", counter)))
			game.idle(300);
		else
			game.await(counter + " " + expected, () -> Integer.valueOf(expected).equals(game.intVar("main", counter)));
		assertEquals(counter, Integer.valueOf(expected), game.intVar("main", counter));
	}

	@Test
	public void tapsReachTheScriptThroughShapes() {
		Game game = start();
		// 140,60 lies in both rect and the masked cover, so this tap is absorbed. The tap at 115
		// hits only rect, and its handler unmasks cover, so the repeat at 140 counts.
		tapAndCount(game, 140, 60, "rects", 0);
		tapAndCount(game, 115, 60, "rects", 1);
		tapAndCount(game, 140, 60, "rects", 2);
		// 298,228 is outside the ellipse because (18/20)² + (8/10)² = 0.81 + 0.64, which exceeds
		// 1.
		tapAndCount(game, 298, 228, "balls", 0);
		tapAndCount(game, 280, 220, "balls", 1);
		// off lies at x 110 to 150, y 300 to 330, but it was never enabled, so hit_off must not
		// run.
		game.tap(120, 310);
		game.idle(300);
		assertNull(game.intVar("main", "offs"));
		game.end();
	}

	@Test
	public void halfTurnFlipsRenderingAndMirrorsTaps() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accelerometer);
		Game game = start();
		// m_Flip is the renderer's private matrix, read by reflection; entries 0 and 5 are its x
		// and y scales.
		float[] flip = ReflectionHelpers.getField(game.activity.mGLRender.mSpriteRender, "m_Flip");

		// Gravity along +y of the device reads as 180 degrees, along -x as 90, along -y as 0.
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, -9.8f, 0}).setTimestamp(1).build());
		assertEquals(-1f, flip[0], 0);
		assertEquals(-1f, flip[5], 0);
		// Under the half turn, this point mirrors 115,60 and must reach rect.
		tapAndCount(game, 320 - 115, 470 - 60, "rects", 1);

		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {-9.8f, 0, 0}).setTimestamp(2).build());
		// A 90-degree reading keeps the previous flip; only the 0-degree reading returns it to 1.
		assertEquals(-1f, flip[0], 0);
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 9.8f, 0}).setTimestamp(3).build());
		assertEquals(1f, flip[0], 0);
		tapAndCount(game, 115, 60, "rects", 2);
		game.end();
	}
}
