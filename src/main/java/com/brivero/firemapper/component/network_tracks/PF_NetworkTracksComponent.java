/*
 * Plugs local-network track exchange into the app's track provider interface, gated by the
 * organisation's networkTracks feature. startTrackProvider opens a PF_NetworkSocket whose
 * callbacks forward received tracks to the supplied PF_TrackListener and update a PF_Status
 * describing the connection; stopTrackProvider closes it. sendTrack passes the user's own track to
 * the open socket, and getTrackStatusIcon maps the current status to a drawable. Socket callbacks
 * run on the receive thread, so the status is written under a lock.
 */
package com.brivero.firemapper.component.network_tracks;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_TrackListener;
import com.brivero.firemapper.addons.PF_TrackProviderAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.object.PF_TrackFilter;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.PF_Status;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Provides Network Tracks - exchanges tracks with nearby devices on the local network
 */
public class PF_NetworkTracksComponent
    extends PF_Component
    implements PF_TrackProviderAddon
{

    private PF_NetworkSocket _socket;
    private PF_TrackListener _listener;
    private PF_Status _trackStatus;
    /**
     * Makes the detected message appear only once per start.
     */
    private boolean _hasTracks;
    private boolean _enabled;

    @Override
    public boolean startTrackProvider(Context context,
                                      PF_LocationSharing locationSharing,
                                      PF_Track sharedTrack,
                                      PF_TrackFilter filter,
                                      final PF_TrackListener listener)
    {
        // The flag is read on every start, so turning the feature off takes effect the next time
        // the provider starts.
        _enabled = PF_OrganisationService.getInstance(context).getAppFeatures().networkTracks();
        if (!_enabled)
        {
            onStatusChange(null);
            return false;
        }
        // Reset so the first track after this start shows the detected message again.
        _hasTracks = false;
        try
        {
            _listener = listener;
            // A repeated start keeps the open socket, whose callbacks still use the listener
            // captured when it was created.
            if (_socket == null)
            {
                _socket = new PF_NetworkSocket(context, new PF_NetworkSocket.PF_SocketListener() {
                    public void onTrackReceived(PF_Track track)
                    {
                        listener.onTrackUpdate(track);
                        if (!_hasTracks)
                        {
                            _hasTracks = true;
                            PF_MessageService.success("FireMapper Tracks detected from nearby devices");
                        }
                        String updated = SimpleDateFormat.getTimeInstance().format(new Date());
                        // Rewritten for every received track, stamped with the local time of
                        // receipt.
                        onStatusChange(PF_Status.success("Nearby FireMapper Tracks\nLast Update: " + updated));
                    }

                    public PF_Track getTrack(int trackID, PF_TrackCategory category)
                    {
                        return listener.getTrack(trackID, category);
                    }

                    public void onSocketError(Exception ex)
                    {
                        onStatusChange(PF_Status.error("Unable to display nearby FireMapper Tracks.\n" + ex.getLocalizedMessage()));
                    }
                });
                // A fresh socket has no status until a track or error arrives, so the error icon
                // shows meanwhile.
                onStatusChange(null);
            }
            return true;
        }
        catch (Exception ex)
        {
            // Reached when the socket cannot be opened, such as when the port is already bound.
            // All state is reset so a later start retries from scratch.
            onStatusChange(PF_Status.error("Unable to display nearby FireMapper Tracks\n" + ex.getLocalizedMessage()));
            PF_Log.e(this, ex);
            _hasTracks = false;
            _listener = null;
            if (_socket != null)
            {
                _socket.close();
                _socket = null;
            }
            return false;
        }
    }

    @Override
    public void stopTrackProvider(Context context)
    {
        // After stop, sendTrack does nothing until the next successful start.
        onStatusChange(null);
        _listener = null;
        if (_socket != null)
        {
            _socket.close();
            _socket = null;
        }
    }

    public PF_Status getTrackStatus()
    {
        return _trackStatus;
    }

    @Override
    public int getTrackStatusIcon()
    {
        // Success, Info and Warning have their own icons; a null status or any other level falls
        // through to the error icon.
        if (_trackStatus != null)
        {
            switch (_trackStatus.level())
            {
                case Success:
                    return R.drawable.network_tracks_connected;
                case Info:
                    return R.drawable.network_tracks_info;
                case Warning:
                    return R.drawable.network_tracks_warning;
            }
        }
        return R.drawable.network_tracks_error;
    }

    public void sendTrack(Context context, PF_Track track)
    {
        if (_socket != null)
            _socket.sendTrack(track);
    }

    /**
     * Status is written from the socket's receive thread as well as the caller's thread, hence the
     * lock.
     */
    private void onStatusChange(PF_Status status)
    {
        synchronized (this)
        {
            _trackStatus = status;
        }
    }
}
