/*
 * Track provider lifecycle in which startTrackProvider returns a boolean and receives the
 * PF_TrackListener it can report updates to. sendTrack pushes one track out and stopTrackProvider
 * ends the provider. A PF_Status and a drawable resource icon describe the provider's current
 * state.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import androidx.annotation.DrawableRes;

import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.search.PF_Status;

public interface PF_TrackProviderAddon
{
	boolean startTrackProvider(Context context, PF_LocationSharing locationSharing, PF_Track myTrack, PF_TrackFilter trackFilter, PF_TrackListener trackListener);
	void stopTrackProvider(Context context);
	void sendTrack(Context context, PF_Track track);
	PF_Status getTrackStatus();
	@DrawableRes
	int getTrackStatusIcon();
}
