/*
 * Single callback, given only a context, to share the map.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

public interface PF_ShareMapAddon
{
	void onShareMap(Context context);
}
