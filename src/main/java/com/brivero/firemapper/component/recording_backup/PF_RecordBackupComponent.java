/*
 * Keeps a plain-text backup of a GPS track while it is recorded, and turns a leftover backup into
 * a recovered line. onRecordingStart opens a writer on the current map set's backup file and
 * writes a type header and a points header. Each onLocationUpdate then appends one row and flushes
 * it. onRecordingEnd closes the writer and deletes the file, so a file that is still there at the
 * next onMapSetChange means a recording was cut short; that method parses it, saves and selects
 * the rebuilt line, posts a notice, then deletes the file. onMapSetChange has to run before
 * onRecordingStart, because it is the only place that sets the backup location.
 */
package com.brivero.firemapper.component.recording_backup;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LocationAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_RecordingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PF_RecordBackupComponent extends PF_Component implements PF_MapSetAddon, PF_RecordingAddon, PF_LocationAddon
{
    /**
     * Writer that is open only between onRecordingStart and onRecordingEnd; while it is null,
     * onLocationUpdate writes nothing.
     */
    private Writer _backupStream;
    /**
     * Backup file for the current map set; it is null when no map set is loaded, and
     * onRecordingStart then logs and returns.
     */
    private PF_File _backupLocation;

    @Override
    public void onMapSetChange(final Context appContext, PF_MapSet mapSet)
    {
        /* Check for existing backup file */
        try
        {
            // The return inside the try leaves the whole method, so the reset step below is
            // skipped when there is no map set.
            if (mapSet == null)
            {
                _backupLocation = null;

                return;
            }

            // Each map set has one backup, at "recording/backup" inside its own folder.
            _backupLocation = mapSet.getMapID().getFolder(appContext).getFile("recording/backup");

            if (_backupLocation.exists())
            {
                List<LatLng> points = new ArrayList<>();
                BufferedReader reader = new BufferedReader(_backupLocation.reader());

                String line = reader.readLine();

                // Expected layout: "[lineType]", a line holding the type code as a short,
                // "[linePoints]", then one comma-separated row per point. A mismatch throws to the
                // outer catch, which logs it, and the reset below still deletes the file, so a
                // malformed backup is dropped rather than read again.
                if ("[lineType]".equals(line) == false)
                {
                    throw new Exception("Invalid Backup 'lineType' Header");
                }

                PF_MapLineType lineType = PF_MapLineType.fromCode(Short.parseShort(reader.readLine()));

                line = reader.readLine();

                if ("[linePoints]".equals(line) == false)
                {
                    throw new Exception("Invalid Backup 'linePoints' Header");
                }

                // Ends as the time of the last row, e.g. rows stamped 1000 and 2000 give 2000;
                // with no rows it stays 0, the epoch.
                long lastUpdate = 0;

                line = reader.readLine();

                while (line != null)
                {
                    // Only the first three fields are read, and the accuracy column is ignored;
                    // "1000,-33.8,151.2,5" gives time 1000 and LatLng(-33.8, 151.2).
                    String[] parts = line.split(",");

                    lastUpdate = Long.parseLong(parts[0]);
                    double lat = Double.parseDouble(parts[1]);
                    double lng = Double.parseDouble(parts[2]);

                    points.add(new LatLng(lat, lng));

                    line = reader.readLine();
                }

                Date lastUpdateDate = new Date(lastUpdate);

                PF_MapService service = PF_MapService.getInstance(appContext);
                PF_MyTrackService track = PF_MyTrackService.getInstance(appContext);

                // The recovered line is tagged with the backup source, and its created and updated
                // times are both the last point's time. It is attached to the current map set and
                // track, and it needs sync only when auto-sharing is on.
                PF_MapLineBuilder builder = new PF_MapLineBuilder();

                builder.points = points;
                builder.source = PF_Source.BackupRecoveredGPSTrack;
                builder.version = 1;
                builder.type = lineType;
                builder.created = lastUpdateDate;
                builder.updated = lastUpdateDate;
                builder.layerInfo = new WeakReference<>(service.getMapSet());
                builder.track(track.getTrack());
                builder.syncRequired = service.autoSharing();

                PF_MapLine line2 = new PF_MapLine(builder);

                // The line is saved first and then selected, which matches the dialog's wording
                // that the line is currently selected.
                service.updateFeature(line2);

                PF_EditorService.getInstance(appContext).setSelectedFeature(line2);

                // The dialog is built on the main looper because Android UI has to be created on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            new AlertDialog.Builder(appContext)
                                    .setTitle("Recording Backup Found")
                                    .setMessage("The GPS track recording was interrupted during recording.\n\nThis line has been recovered and is currently selected.")
                                    .setPositiveButton("CLOSE", null)
                                    .show();
                        }
                        catch (Exception e)
                        {
                            PF_Log.e(this, e);
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
        }

        /* Reset backup file */
        try
        {
            // Runs after both a successful recovery and a parse failure, so each backup is used at
            // most once.
            _backupLocation.deleteFile();
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
        }
    }

    @Override
    public void onRecordingStart(Context appContext, PF_Track track, PF_MapLineType type)
    {
        try
        {
            if (_backupLocation == null)
            {
                PF_Log.e(this, "No backup file location.");

                return;
            }

            // Any writer left from an earlier start is closed before it is replaced.
            synchronized (this)
            {
                if (_backupStream != null)
                {
                    PF_Log.e(this, "Backup file is already open");

                    _backupStream.close();
                    _backupStream = null;
                }
            }

            // Deleting first means each recording starts a fresh file. The headers below are
            // written in the order onMapSetChange checks, and type.value is the code it reads back
            // through fromCode.
            _backupLocation.deleteFile();

            _backupStream = _backupLocation.writer(false);
            _backupStream.write("[lineType]" + "\n");
            _backupStream.write(type.value + "\n");
            _backupStream.write("[linePoints]" + "\n");
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
        }
    }

    /**
     * Intentionally empty, because points are written from onLocationUpdate instead.
     */
    @Override
    public void onRecordingUpdate(Context appContext, PF_Track track, float distance)
    {
    }

    @Override
    public void onRecordingEnd(Context appContext, float distance)
    {
        try
        {
            // The file is deleted after a normal end, so only an interrupted recording leaves
            // something to recover.
            if (_backupStream != null)
            {
                _backupStream.close();
                _backupStream = null;
            }

            _backupLocation.deleteFile();
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
        }
    }

    @Override
    public void onLocationUpdate(Context appContext, final PF_Location location, boolean stationary)
    {
        try
        {
            // Locks on this, as onRecordingStart does, so a row is not written while the writer is
            // being swapped.
            synchronized (this)
            {
                if (_backupStream != null)
                {
                    // Example row: "1000,-33.8,151.2,4" for accuracy 4.9, since the cast
                    // truncates. The flush after each row keeps every point reported so far in the
                    // file even if the process stops.
                    String line = location.getTime() + "," +
                            location.getLatitude() + "," +
                            location.getLongitude() + "," +
                            (int)location.getAccuracy() + "\n";

                    _backupStream.write(line);
                    _backupStream.flush();
                }
            }
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
        }
    }
}
