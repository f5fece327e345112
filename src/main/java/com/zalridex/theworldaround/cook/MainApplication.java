/*
 * Initializes the Tune SDK when the application process starts, before any activity calls into it.
 */
package com.zalridex.theworldaround.cook;

import android.app.Application;

import com.tune.Tune;

public class MainApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		Tune.init(this, "YOUR_TUNE_ADVERTISER_ID", "YOUR_TUNE_CONVERSION_KEY");
	}
}
