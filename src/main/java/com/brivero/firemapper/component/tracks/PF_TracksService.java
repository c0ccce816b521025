/*
 * Process-wide singleton that gathers moving tracks from provider add-ons into four per-category
 * sparse arrays keyed by track ID and passes filtered updates to track add-ons. startUpdates,
 * given a location-sharing config, builds a listener, starts each provider with it, sends the
 * user's own track and starts a two-second timer; stopUpdates tears all of that down. Provider
 * updates enter through processTrackUpdate, which stamps stale and expired flags, stores the track
 * and notifies add-ons when the filter accepts it, while the timer re-evaluates those flags, drops
 * expired tracks and notifies about changes. Each array is locked on itself; lifecycle state is
 * locked on the service.
 */
package com.brivero.firemapper.component.tracks;

import android.content.Context;
import android.util.LongSparseArray;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_TrackListener;
import com.brivero.firemapper.addons.PF_TrackProviderAddon;
import com.brivero.firemapper.addons.PF_TracksAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.recording.PF_RecordingService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PF_TracksService
{
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PF_TracksService TRACKS_SERVICE;

    /**
     * The application context is kept so the singleton never holds on to an activity.
     */
    private final Context _appContext;

    /**
     * Shared with providers and callers: the component writes selectedTrack, getTracks reads
     * extents and trackCategory, and processTrackUpdate checks recordingTrack.
     */
    private final PF_TrackFilter _trackFilter;

    /**
     * Level_0 tracks go here, Level_1 to the small-aircraft array, Level_2 to vehicles and every
     * other category to user tracks; each array is its own lock.
     */
    private final LongSparseArray<PF_Track> _largeAircraftTracks;
    private final LongSparseArray<PF_Track> _smallAircraftTracks;
    private final LongSparseArray<PF_Track> _vehicleTracks;
    private final LongSparseArray<PF_Track> _userTracks;


    /**
     * Set only after providers and _trackProviders are in place, so a true value implies
     * _trackProviders is non-null.
     */
    private boolean _running;
    /**
     * True only when the config has location sharing and the profile has it enabled; gates
     * forwarding in sendTrack.
     */
    private boolean _shareMyTrack;
    private Timer _updateTimer;
    /**
     * One listener is shared by all providers of a run and is rebuilt after stopUpdates clears it.
     */
    private PF_TrackListener _listener;

    /**
     * Only the providers whose start call returned true, so stopUpdates stops exactly those; null
     * when stopped.
     */
    private PF_TrackProviderAddon[] _trackProviders;


    /**
     * Null means stopped; processTrackUpdate treats null as the shutdown signal and drops late
     * provider updates.
     */
    private PF_TracksAddon[] _addons;

    private PF_TracksService(Context appContext)
    {
        _appContext = appContext.getApplicationContext();

        _largeAircraftTracks = new LongSparseArray<>();
        _smallAircraftTracks = new LongSparseArray<>();
        _vehicleTracks = new LongSparseArray<>();
        _userTracks = new LongSparseArray<>();
        PF_Track myTrack = PF_MyTrackService.getInstance(_appContext).getTrack();
        // The filter is built around the user's own track, which getTrackByID checks before the
        // arrays.
        _trackFilter = new PF_TrackFilter(myTrack);
    }

    // PUBLIC METHODS

    public static synchronized PF_TracksService getInstance(Context context)
    {
        // Synchronized so concurrent first calls cannot create two instances.
        if (TRACKS_SERVICE == null)
        {
            TRACKS_SERVICE = new PF_TracksService(context);
        }
        return TRACKS_SERVICE;

    }


    /**
     * Does nothing if already running, or if the organisation config has no location sharing; in
     * that case it returns without setting _running, so a later call tries again.
     */
    public void startUpdates()
    {
        synchronized (this)
        {
            if (_running)
                return;

            PF_LocationSharing locationSharing = PF_OrganisationService.getInstance(_appContext).getConfigFile().locationSharing;
            if (locationSharing == null)
            {
                _shareMyTrack = false;
                _listener = null;
                _addons = null;
                return;
            }

            if (_addons == null)
                _addons = PF_ComponentManager.getAddons(PF_TracksAddon.class);

            if (_listener == null)
            {
                _listener = new PF_TrackListener()
                {
                    @Override
                    public void onTrackUpdate(PF_Track track)
                    {
                        processTrackUpdate(track);
                    }

                    @Override
                    public PF_Track getTrack(int id, PF_TrackCategory category)
                    {
                        // Hands a provider the stored track for an ID, or a new unstored one with
                        // that ID and category, so updates reuse the existing object where one
                        // exists.
                        switch (category)
                        {

                            case Level_0:
                                return getLargeAircraftTrack(id);
                            case Level_1:
                                return getSmallAircraftTrack(id);
                            case Level_2:
                                return getVehicleTrack(id);
                            default:
                                return getUserTrack(id);
                        }

                    }
                };
            }

            PF_Track myTrack = PF_MyTrackService.getInstance(_appContext).getTrack();
            List<PF_TrackProviderAddon> trackProviders = new ArrayList<>();
            PF_TrackProviderAddon[] addons = PF_ComponentManager.getAddons(PF_TrackProviderAddon.class);
            // Each provider gets a chance to start; one that throws is logged and left out of
            // _trackProviders, so stopUpdates never calls it.
            for (PF_TrackProviderAddon addon : addons)
            {
                try
                {
                    if (addon.startTrackProvider(_appContext, locationSharing, myTrack, _trackFilter, _listener))
                        trackProviders.add(addon);
                }
                catch (Exception e)
                {
                    PF_Log.e(this, e);
                }
            }

            _trackProviders = trackProviders.toArray(new PF_TrackProviderAddon[0]);
            _running = true;
            if (PF_OrganisationService.getInstance(_appContext).getConfigFile().locationSharing != null)
            {
                // Own-track sharing is switched on only when the user profile has location sharing
                // enabled.
                if (PF_Profile.getInstance(_appContext).isLocationSharing())
                    _shareMyTrack = true;

                // always send the current track
                sendTrack(PF_MyTrackService.getInstance(_appContext).getTrack());
            }

            // First run after two seconds, then every two seconds until stopUpdates cancels it.
            if (_updateTimer == null)
            {
                _updateTimer = new Timer();
                _updateTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        processTracksForState();
                    }
                }, 2 * 1000, 2 * 1000);
            }
        }
    }

    /**
     * Does nothing when not running; stored tracks stay in the arrays after a stop.
     */
    public void stopUpdates()
    {
        synchronized (this)
        {
            if (!_running)
                return;

            _running = false;
            _shareMyTrack = false;
            _listener = null;
            // Each provider is stopped separately so one failure does not leave the others
            // running.
            for (PF_TrackProviderAddon provider : _trackProviders)
            {
                try
                {
                    provider.stopTrackProvider(_appContext);
                }
                catch (Exception e)
                {
                    PF_Log.e(this, e);
                }
            }
            _trackProviders = null;
            if (_updateTimer != null)
            {
                _updateTimer.cancel();
                _updateTimer = null;
            }
            // Cleared last; provider callbacks still arriving after this are discarded in
            // processTrackUpdate.
            _addons = null;
        }
    }

    public boolean isRunning()
    {
        return _running;
    }


    public PF_TrackFilter trackFilter()
    {
        return _trackFilter;
    }

    /**
     * Returns null if the filter has no extents or category. Categories are cumulative: Level_0
     * returns only large aircraft inside the extents, Level_1 adds small aircraft, Level_2 adds
     * vehicles and any other value adds user tracks too.
     */
    public Set<PF_Track> getTracks()
    {
        PF_Extents extents = _trackFilter.extents;
        if (extents == null)
            return null;

        PF_TrackCategory filterLevel = _trackFilter.trackCategory;
        if (filterLevel == null)
            return null;


        Set<PF_Track> filteredTracks = new HashSet<>();

        synchronized (_largeAircraftTracks)
        {
            int trackCount = _largeAircraftTracks.size();

            for (int i = 0; i < trackCount; i++)
            {
                PF_Track track = _largeAircraftTracks.valueAt(i);
                if (extents.contains(track.coordinate))
                    filteredTracks.add(track);
            }
        }

        if (filterLevel == PF_TrackCategory.Level_0)
            return filteredTracks;

        synchronized (_smallAircraftTracks)
        {
            int trackCount = _smallAircraftTracks.size();

            for (int i = 0; i < trackCount; i++)
            {
                PF_Track track = _smallAircraftTracks.valueAt(i);
                if (extents.contains(track.coordinate))
                    filteredTracks.add(track);
            }
        }

        if (filterLevel == PF_TrackCategory.Level_1)
            return filteredTracks;

        synchronized (_vehicleTracks)
        {
            int trackCount = _vehicleTracks.size();

            for (int i = 0; i < trackCount; i++)
            {
                PF_Track track = _vehicleTracks.valueAt(i);
                if (extents.contains(track.coordinate))
                    filteredTracks.add(track);
            }
        }

        if (filterLevel == PF_TrackCategory.Level_2)
            return filteredTracks;

        synchronized (_userTracks)
        {
            int trackCount = _userTracks.size();

            for (int i = 0; i < trackCount; i++)
            {
                PF_Track track = _userTracks.valueAt(i);
                if (extents.contains(track.coordinate))
                    filteredTracks.add(track);
            }
        }
        return filteredTracks;
    }

    /**
     * Checks the user's own track first, then each array in category order; returns null if no
     * array holds the ID.
     */
    public PF_Track getTrackByID(int trackID)
    {
        if (_trackFilter.myTrack.trackID == trackID)
            return _trackFilter.myTrack;

        PF_Track track;
        synchronized (_largeAircraftTracks)
        {
            track = _largeAircraftTracks.get(trackID);
        }

        if (track != null)
            return track;

        synchronized (_smallAircraftTracks)
        {
            track = _smallAircraftTracks.get(trackID);
        }

        if (track != null)
            return track;

        synchronized (_vehicleTracks)
        {
            track = _vehicleTracks.get(trackID);
        }

        if (track != null)
            return track;

        synchronized (_userTracks)
        {
            track = _userTracks.get(trackID);
        }

        return track;
    }

    // INTERNAL METHODS
    private void processTrackUpdate(PF_Track track)
    {
        // Recording happens before the shutdown checks, so the recording track is recorded even
        // while stopped.
        if (_trackFilter.recordingTrack == track)
        {
            PF_RecordingService.getInstance(_appContext).recordTrackUpdate(track);
        }

        PF_TracksAddon[] addons = _addons;
        if (addons == null)
        {
            // we have been shutdown so we are just here waiting on providers to stop
            return;
        }

        if (_running == false)
            return;

        long now = System.currentTimeMillis();
        // Flags are recomputed on every update; for example a staleTime one second in the past
        // with expiresTime a minute ahead gives isStale true and isExpired false.
        track.isStale = track.staleTime < now;
        track.isExpired = track.expiresTime < now;

        // put replaces any earlier track with the same ID in that category.
        switch (track.trackCategory)
        {
            case Level_0:
                synchronized (_largeAircraftTracks)
                {
                    _largeAircraftTracks.put(track.trackID, track);
                }
                break;
            case Level_1:
                synchronized (_smallAircraftTracks)
                {
                    _smallAircraftTracks.put(track.trackID, track);
                }
                break;
            case Level_2:
                synchronized (_vehicleTracks)
                {
                    _vehicleTracks.put(track.trackID, track);
                }
                break;
            default:
                synchronized (_userTracks)
                {
                    _userTracks.put(track.trackID, track);
                }
                break;
        }

        // Only tracks the filter accepts reach add-ons, and each add-on call is isolated so one
        // failure does not block the rest.
        if (_trackFilter.contains(track))
        {
            for (PF_TracksAddon addon : addons)
            {
                try
                {
                    addon.onTrackUpdate(_appContext, track);
                }
                catch (Exception e)
                {
                    PF_Log.e(this, e);
                }
            }
        }
    }

    /**
     * A missing ID yields a new track that is not inserted here; it is stored only if it later
     * passes through processTrackUpdate.
     */
    private PF_Track getLargeAircraftTrack(int trackID)
    {
        PF_Track track;
        synchronized (_largeAircraftTracks)
        {
            track = _largeAircraftTracks.get(trackID);
            if (track == null)
            {
                track = new PF_Track(trackID, PF_TrackCategory.Level_0);
            }
        }
        return track;
    }

    private PF_Track getSmallAircraftTrack(int trackID)
    {
        PF_Track track;
        synchronized (_smallAircraftTracks)
        {
            track = _smallAircraftTracks.get(trackID);
            if (track == null)
            {
                track = new PF_Track(trackID, PF_TrackCategory.Level_1);
            }
        }
        return track;
    }

    private PF_Track getVehicleTrack(int trackID)
    {
        PF_Track track;
        synchronized (_vehicleTracks)
        {
            track = _vehicleTracks.get(trackID);
            if (track == null)
            {
                track = new PF_Track(trackID, PF_TrackCategory.Level_2);
            }
        }
        return track;
    }

    private PF_Track getUserTrack(int trackID)
    {
        PF_Track track;
        synchronized (_userTracks)
        {
            track = _userTracks.get(trackID);
            if (track == null)
            {
                track = new PF_Track(trackID, PF_TrackCategory.Level_3);
            }
        }
        return track;
    }

    /**
     * Timer callback. A track whose staleTime has passed flips isStale and is reported once; when
     * its expiresTime passes it is reported again and removed from its array.
     */
    private void processTracksForState()
    {
        if (!_running)
            return;

        long now = System.currentTimeMillis();

        List<PF_Track> updatedTracks = new ArrayList<>();
        List<PF_Track> staleTracks = new ArrayList<>();

        synchronized (_largeAircraftTracks)
        {
            int trackCount = _largeAircraftTracks.size();
            if (trackCount > 0)
            {
                for (int i = 0; i < trackCount; i++)
                {
                    PF_Track track = _largeAircraftTracks.valueAt(i);

                    boolean isStale = track.staleTime < now;
                    boolean isExpired = track.expiresTime < now;
                    // Only changes in either flag are reported, so an unchanged track is not
                    // re-sent every two seconds.
                    if (isStale != track.isStale || isExpired != track.isExpired)
                    {
                        track.isStale = isStale;
                        track.isExpired = isExpired;
                        updatedTracks.add(track);
                    }
                    if (isExpired)
                        staleTracks.add(track);
                }
                // Removal waits until after the loop because removing while indexing with valueAt
                // would shift later indexes.
                for (PF_Track track : staleTracks)
                {
                    _largeAircraftTracks.remove(track.trackID);
                }
                staleTracks.clear();
            }
        }

        synchronized (_smallAircraftTracks)
        {
            int trackCount = _smallAircraftTracks.size();
            if (trackCount > 0)
            {
                for (int i = 0; i < trackCount; i++)
                {
                    PF_Track track = _smallAircraftTracks.valueAt(i);

                    boolean isStale = track.staleTime < now;
                    boolean isExpired = track.expiresTime < now;
                    if (isStale != track.isStale || isExpired != track.isExpired)
                    {
                        track.isStale = isStale;
                        track.isExpired = isExpired;
                        updatedTracks.add(track);
                    }
                    if (isExpired)
                        staleTracks.add(track);
                }
                for (PF_Track track : staleTracks)
                {
                    _smallAircraftTracks.remove(track.trackID);
                }
                staleTracks.clear();
            }
        }

        synchronized (_vehicleTracks)
        {
            int trackCount = _vehicleTracks.size();
            if (trackCount > 0)
            {
                for (int i = 0; i < trackCount; i++)
                {
                    PF_Track track = _vehicleTracks.valueAt(i);

                    boolean isStale = track.staleTime < now;
                    boolean isExpired = track.expiresTime < now;
                    if (isStale != track.isStale || isExpired != track.isExpired)
                    {
                        track.isStale = isStale;
                        track.isExpired = isExpired;
                        updatedTracks.add(track);
                    }
                    if (isExpired)
                        staleTracks.add(track);
                }
                for (PF_Track track : staleTracks)
                {
                    _vehicleTracks.remove(track.trackID);
                }
                staleTracks.clear();
            }
        }

        synchronized (_userTracks)
        {
            int trackCount = _userTracks.size();
            if (trackCount > 0)
            {
                for (int i = 0; i < trackCount; i++)
                {
                    PF_Track track = _userTracks.valueAt(i);

                    boolean isStale = track.staleTime < now;
                    boolean isExpired = track.expiresTime < now;
                    if (isStale != track.isStale || isExpired != track.isExpired)
                    {
                        track.isStale = isStale;
                        track.isExpired = isExpired;
                        updatedTracks.add(track);
                    }
                    if (isExpired)
                        staleTracks.add(track);
                }
                for (PF_Track track : staleTracks)
                {
                    _userTracks.remove(track.trackID);
                }
            }
        }
        // Add-ons are notified outside every array lock, using one read of _addons; a stop in
        // between leaves it null and skips notification.
        PF_TracksAddon[] addons = _addons;
        if (addons != null)
        {
            for (PF_Track track : updatedTracks)
            {
                if (_trackFilter.contains(track))
                {
                    for (PF_TracksAddon addon : addons)
                    {
                        try
                        {
                            addon.onTrackUpdate(_appContext, track);
                        }
                        catch (Exception e)
                        {
                            PF_Log.e(this, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null whenever updates are not running.
     */
    public PF_TrackProviderAddon[] trackProviders()
    {
        return _trackProviders;
    }


    /**
     * Rejects tracks with a zero latitude or longitude, placeholders and zero track or device IDs,
     * then runs the local update path and forwards to every started provider only while sharing is
     * enabled and the service is running.
     */
    public void sendTrack(PF_Track track)
    {
        if (track.coordinate.latitude == 0 || track.coordinate.longitude == 0)
            return;

        if (track.placeholder)
            return;

        if (track.trackID == 0)
        {
            PF_Log.e(this, "Invalid Track ID!");
            return;
        }
        if (track.deviceID == 0)
        {
            PF_Log.e(this, "Invalid Device ID!");
            return;
        }

        // put the track through the local update path before sharing it
        processTrackUpdate(track);
        if (_shareMyTrack && _running)
        {
            for (PF_TrackProviderAddon trackProvider : _trackProviders)
            {
                try
                {
                    trackProvider.sendTrack(_appContext, track);
                }
                catch (Exception e)
                {
                    PF_Log.e(this, e);
                }
            }
        }
    }
}
