/*
 * Callback for a connectivity change, given the activity and Android's NetworkInfo.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;
import android.net.NetworkInfo;

public interface PF_NetworkAddon
{
	void onConnectionChange(Activity activity, NetworkInfo networkInfo);
}
