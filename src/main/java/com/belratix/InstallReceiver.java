/*
 * Runs on the package's first-launch broadcast and opens a connection to the Play install referrer
 * service, with itself as the listener. When setup reports OK, it reads the referrer string,
 * stores it in S8DeviceUtils.installReferrer and in shared preferences, then closes the
 * connection. The context saved in onReceive is the one the later callback uses for storage.
 */
package com.belratix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class InstallReceiver extends BroadcastReceiver implements InstallReferrerStateListener
{
	private Context _context;
	private InstallReferrerClient _referrerClient;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		_context = context;
		try
		{
			// Any other action is ignored, so the referrer lookup starts only from this broadcast.
			if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PACKAGE_FIRST_LAUNCH))
			{
				_referrerClient = InstallReferrerClient.newBuilder(context).build();
				_referrerClient.startConnection(this);
			}
		}
		catch (Exception ex) { }
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode)
	{
		if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
		{
			try
			{
				ReferrerDetails response = _referrerClient.getInstallReferrer();
				String referrer = response.getInstallReferrer();
				// A null referrer is written as an empty string, so neither the static field nor
				// the stored preference receives null from this path.
				if (referrer == null)
				{
					referrer = "";
				}
				S8DeviceUtils.installReferrer = referrer;
				if (_context != null)
				{
					S8SharedPrefs.SetInstallReferrer(_context, referrer);
				}
				_referrerClient.endConnection();
			}
			catch (Exception ex) { }
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected()
	{
	}
}
