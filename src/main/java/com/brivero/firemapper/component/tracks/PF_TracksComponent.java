/*
 * Decides when the shared tracks service runs. Updates start only while the activity is resumed
 * and a map set is shown, and stop two seconds after either condition lapses. Each lifecycle
 * callback sets one flag and calls updateStatus, which either cancels a pending shutdown and
 * starts the service or schedules a single stop on a Timer thread. Organisation changes restart a
 * running service so startUpdates reads the new config, and feature selection records the chosen
 * track in the service's filter.
 */
package com.brivero.firemapper.component.tracks;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;

import java.util.Timer;
import java.util.TimerTask;

public class PF_TracksComponent extends PF_Component implements PF_ActivityAddon, PF_MapSetAddon, PF_SelectFeatureAddon, PF_OrganisationAddon
{
    /**
     * True between onActivityResume and onActivityPause.
     */
    private boolean _isActive;
    /**
     * Pending delayed stop; non-null while a stop is scheduled or has already fired and has not
     * yet been cleared by an active status.
     */
    private Timer _shutdownTimer;
    /**
     * True while a non-null map set is shown.
     */
    private boolean _isMapView;

    public PF_TracksComponent()
    {
    }

    @Override
    public void onFeatureSelected(Context context, PF_Feature feature)
    {
        // Any non-track selection, including null, clears the selected track because instanceof is
        // false for null.
        if (feature instanceof PF_Track)
            PF_TracksService.getInstance(context).trackFilter().selectedTrack = (PF_Track) feature;
        else
            PF_TracksService.getInstance(context).trackFilter().selectedTrack = null;
    }

    @Override
    public void onActivityPause(Activity activity)
    {
        _isActive = false;
        updateStatus(activity);
    }

    @Override
    public void onActivityResume(Activity activity)
    {
        _isActive = true;
        updateStatus(activity);
    }

    @Override
    public void onMapSetChange(Context context, PF_MapSet mapSet)
    {
        _isMapView = mapSet != null;
        updateStatus(context);
    }

    @Override
    public void onOrganisationChanged(Context context, PF_ConfigFile activeConfigFile)
    {
        // The service is stopped first because startUpdates returns early while it is already
        // running, so a plain start would keep the old config.
        if (_isActive && _isMapView)
        {
            PF_TracksService tracksService = PF_TracksService.getInstance(context);
            tracksService.stopUpdates();
            tracksService.startUpdates();
        }
    }

    /**
     * Synchronized so pause, resume and map-set callbacks cannot race on _shutdownTimer.
     */
    private synchronized void updateStatus(Context context)
    {
        final PF_TracksService tracksService = PF_TracksService.getInstance(context);
        if (_isActive && _isMapView)
        {
            // A pause followed by a resume within two seconds cancels the pending stop here, and
            // startUpdates then returns early because the service never stopped.
            if (_shutdownTimer != null)
            {
                _shutdownTimer.cancel();
                _shutdownTimer = null;
            }

            tracksService.startUpdates();
        }
        else
        {
            // delay the shutdown so short pauses don't restart the providers
            if (_shutdownTimer == null)
            {
                // Only one stop is scheduled; further inactive calls do not push the deadline
                // back, so the stop fires two seconds after the first inactive call.
                _shutdownTimer = new Timer();
                _shutdownTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the Timer's background thread; exceptions are logged so a
                        // failing stop does not escape the timer thread.
                        try
                        {
                            tracksService.stopUpdates();
                        }
                        catch (Exception e)
                        {
                            PF_Log.e(this, e);
                        }
                    }
                }, 2 * 1000);
            }
        }
    }

}
