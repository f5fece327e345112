/*
 * Launcher activity that reports a Tune session with referral sources when created, then starts
 * the project file with a drawable. On destroy it unbinds the billing service connection, but only
 * if one was stored.
 */
package com.zalridex.theworldaround.cook;

import android.content.ServiceConnection;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.zalridex.iac.lib.ProjectorActivity;
import com.tune.Tune;

public class MainActivity extends ProjectorActivity
{
	ServiceConnection m_ServiceConn;
	IInAppBillingService m_Service;
	boolean m_BillingSupported;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tune.getInstance().setReferralSources(this);
		Tune.getInstance().measureSession();

		start_project("cook.cia", R.drawable.propeller);
	}

	@Override
	public void onDestroy()
	{
		// Unbinding runs before super.onDestroy so the activity is still live during the call.
		if (m_ServiceConn != null)
			unbindService(m_ServiceConn);
		super.onDestroy();
	}

}
