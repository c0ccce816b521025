/*
 * Keeps at most one downloader per base layer and runs each on its own minimum-priority thread.
 * startDownload returns without doing anything when there is no internet or when the list already
 * has a downloader for an equal layer. A shared listener posts every progress report as a bus
 * event and removes a downloader from the list when it finishes. Every read or change of the list
 * happens under its lock. The listener is called from download threads, while the other methods
 * run on the caller's thread.
 */
package com.brivero.firemapper.component.download;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Bus;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.ArrayList;
import java.util.List;

public class PF_DownloadService {

    public static class PF_DownloadUpdateEvent {

        /**
         * The downloader that reported, so subscribers can read its status, colour and percentage.
         */
        public final PF_Downloader downloader;

        public PF_DownloadUpdateEvent(PF_Downloader downloader) {
            this.downloader = downloader;
        }
    }

    //Singleton Instance
    private static PF_DownloadService DOWNLOAD_SERVICE;

    //Application Context
    private final Context _appContext;

    //Download Listener
    private final PF_Downloader.PF_DownloadListener _listener;

    //Active Downloaders
    private final List<PF_Downloader> _downloaders;

    //Singleton Accessor
    public static PF_DownloadService getInstance(Context context) {
        // The first call creates the instance. Later calls return it and ignore their context.
        if (DOWNLOAD_SERVICE == null) {
            DOWNLOAD_SERVICE = new PF_DownloadService(context);
        }
        return DOWNLOAD_SERVICE;
    }

    //Singleton Initiator
    private PF_DownloadService(Context context) {

        //Set app context
        _appContext = context.getApplicationContext();

        //Create storage
        _downloaders = new ArrayList<>();

        //Set Listener
        _listener = new PF_Downloader.PF_DownloadListener() {
            @Override
            public void onProgress(PF_Downloader downloader) {

                // Every progress report becomes one bus event; nothing here filters or throttles
                // them.
                PF_Bus.post(new PF_DownloadUpdateEvent(downloader));
            }

            @Override
            public void onDownloadComplete(PF_Downloader downloader) {

                //Remove Downloader
                synchronized (_downloaders) {
                    // If the downloader was already removed, for example by cancelDownload, this
                    // leaves the list unchanged.
                    _downloaders.remove(downloader);
                }
            }
        };

    }

    public void startDownload(PF_BaseLayer layer, PF_Extents extents) {
        try {

            //Make sure we have internet
            if (!PF_Device.hasInternet(_appContext)) {
                // The caller gets no signal or event when nothing is started for lack of internet.
                return;
            }

            //Add downloader
            synchronized (_downloaders) {

                //Check for existing download
                for (PF_Downloader download : _downloaders) {
                    // Layers are matched with equals, so a new request for an equal layer is
                    // ignored even if its extents differ.
                    if (download.getBaseLayer().equals(layer)) {
                        return;
                    }
                }

                //Add new download
                PF_Downloader downloader = new PF_Downloader(_appContext, layer, extents, _listener);
                // The downloader constructor can throw, for instance for bad zoom levels or
                // extents outside the layer. In that case nothing is added and the error is logged
                // below.
                _downloaders.add(downloader);

                //Start download
                Thread thread = new Thread(downloader);
                // Minimum priority keeps tile fetching behind other work.
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setName("DownloadService");
                thread.start();
            }

        } catch (Exception ex) {
            PF_Log.e(this, "Unable to download map", ex);
        }
    }

    public void cancelDownload(PF_BaseLayer layer) {
        synchronized (_downloaders) {
            for (PF_Downloader downloader : _downloaders) {
                if (downloader.getBaseLayer().equals(layer)) {
                    // cancel only sets a flag that the download thread checks between tiles, so
                    // that thread may still be finishing a tile after this returns.
                    downloader.cancel();
                    _downloaders.remove(downloader);
                    // Returning right after the removal means the loop never continues over the
                    // changed list; only the first match is cancelled.
                    return;
                }
            }
        }
    }

    public void cancelDownloads() {
        synchronized (_downloaders) {
            for (PF_Downloader downloader : _downloaders) {
                downloader.cancel();
            }
            // Cleared after every downloader has been told to cancel, so their later completion
            // calls find nothing to remove.
            _downloaders.clear();
        }
    }

    public boolean isDownloading(PF_BaseLayer layer) {
        synchronized (_downloaders) {
            for (PF_Downloader download : _downloaders) {
                if (download.getBaseLayer().equals(layer)) {
                    return true;
                }
            }
        }
        // False when no listed downloader has an equal layer.
        return false;
    }

}
