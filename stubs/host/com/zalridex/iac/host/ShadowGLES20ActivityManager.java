package com.zalridex.iac.host;

import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device's answer: Robolectric reports no GLES version, this device has 2.0.
 */
@Implements(ActivityManager.class)
public class ShadowGLES20ActivityManager extends ShadowActivityManager {

	@Implementation
	@Override
	protected ConfigurationInfo getDeviceConfigurationInfo() {
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = 0x20000;
		return info;
	}
}
