/*
 * Callback handed an updated PF_Track along with a context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_Track;

public interface PF_TracksAddon
{
	void onTrackUpdate(Context activity, PF_Track track);
}
