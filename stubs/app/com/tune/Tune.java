package com.tune;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the TUNE ad-measurement SDK, which no registry here serves. It keeps its one
 * instance and sends nothing anywhere.
 */
public class Tune {

	private static Tune instance;

	public static synchronized Tune init(Context context, String advertiserId, String conversionKey) {
		if (instance == null)
			instance = new Tune();
		return instance;
	}

	/**
	 * Null until init has run.
	 */
	public static synchronized Tune getInstance() {
		return instance;
	}

	public void setReferralSources(Activity activity) {
	}

	public void measureSession() {
	}
}
