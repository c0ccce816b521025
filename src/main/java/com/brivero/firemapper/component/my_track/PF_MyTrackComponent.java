/*
 * Relays addon callbacks to the single my-track service. Location updates go straight to the
 * service, which updates the track and sends it itself. Organisation and map set changes first
 * refresh the track's profile fields, then send the same shared track object through the tracks
 * service. Every callback reaches the service through getInstance with the callback's context.
 */
package com.brivero.firemapper.component.my_track;

import android.content.Context;

import com.brivero.firemapper.addons.PF_LocationAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.tracks.PF_TracksService;

/**
 * this passes location, organisation and map set updates on to the "my track" and sends it
 */
public class PF_MyTrackComponent extends PF_Component implements PF_LocationAddon, PF_OrganisationAddon, PF_MapSetAddon {

    public PF_MyTrackComponent() {
    }

    // ===========  PF_LOCATION ADDON   ==================
    @Override
    public void onLocationUpdate(Context context, PF_Location location, boolean stationary) {
        // The stationary flag decides the track's stale and expiry times and whether heading and
        // speed are kept.
        PF_MyTrackService.getInstance(context).onLocationUpdate(location, stationary);
    }

    // ===========  PF_ORGANISATION ADDON   ==================
    @Override
    public void onOrganisationChanged(Context context, PF_ConfigFile configFile) {
        PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(context);
        // onProfileUpdate must run before the send, so the sent track carries the new names,
        // category, track ID and organisation name. The service reads these from the current
        // profile and organisation state, not from configFile.
        myTrackService.onProfileUpdate();
        PF_TracksService.getInstance(context).sendTrack(myTrackService.getTrack());
    }

    @Override
    public void onMapSetChange(Context context, PF_MapSet mapSet) {
        PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(context);
        // Same refresh-then-send order as for an organisation change. A map set change resends the
        // profile-based track, not a location.
        myTrackService.onProfileUpdate();
        PF_TracksService.getInstance(context).sendTrack(myTrackService.getTrack());
    }
}
