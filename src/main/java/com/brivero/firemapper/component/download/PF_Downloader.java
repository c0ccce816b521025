/*
 * Downloads the map tiles a base layer is missing over given extents, for every zoom from the
 * layer's minimum to maximum inclusive, as a Runnable on its own thread. run makes two passes. The
 * first counts tiles the tile provider lacks, which gives the total behind the percentage. The
 * second asks the provider to download each tile and counts downloads, skips and errors. Any zoom
 * whose extents span more than 400 tiles is skipped in both passes. Progress and completion go to
 * the listener, and cancel sets a flag that both passes check before each tile.
 */
package com.brivero.firemapper.component.download;

import android.content.Context;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.layer.PF_TileProvider;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_Projection;

import java.util.Date;

public class PF_Downloader implements Runnable {

    /**
     * onProgress can be called from the download thread and also from cancel on the caller's
     * thread; onDownloadComplete only from the download thread.
     */
    public interface PF_DownloadListener {
        void onProgress(PF_Downloader downloader);
        void onDownloadComplete(PF_Downloader downloader);
    }

    //Per Zoom Level Tile Count Maximum
    private final int _totalZoomLevelMaximum = 400;

    //Downloader Config
    private final PF_BaseLayer _baseLayer;
    private final PF_Extents _extents;
    private final PF_DownloadListener _listener;
    private final int _minZoom;
    private final int _maxZoom;
    private final PF_TileProvider _tileProvider;

    //Download counters
    private int _zoomErrorMaximum = 5;
    private int _totalDownloadCount;
    private int _totalSkipCount = 0;
    private int _totalErrorCount = 0;
    /**
     * Set by the first pass and used as the denominator of the percentage.
     */
    private int _totalTileCount;
    /**
     * Counts every tile tried in the second pass, including skipped and failed ones.
     */
    private int _totalProcessed = 0;
    private int _percentage = 0;
    private boolean _cancel = false;
    private boolean _complete = false;
    private Date _startTime = null;
    private Date _endTime = null;
    private long _timeout = 300;

    //Bytes Metrics
    private long _totalBytes;

    /**
     * Throws before a tile provider is made if the zoom range is reversed or the extents miss the
     * layer's extents; PF_DownloadService catches this.
     */
    public PF_Downloader(Context context, PF_BaseLayer baseLayer, PF_Extents extents, PF_DownloadListener listener) throws Exception {

        //Set Config
        _baseLayer = baseLayer;
        _extents = extents;
        _listener = listener;

        //Check zoom levels
        _minZoom = baseLayer.getMinZoom();
        _maxZoom = baseLayer.getMaxZoom();
        // Equal min and max are accepted and download that single zoom level, because the loops
        // below include max zoom.
        if (_maxZoom < _minZoom) {
            throw new Exception("Invalid min/max zoom level for download");
        }

        //Check we are within base layers extents
        if (!extents.overlaps(baseLayer.getExtents())) {
            throw new Exception(baseLayer.getName() + " Layer is not available for download extents");
        }

        //Load Tile Provider
        _tileProvider = new PF_TileProvider(context, baseLayer);

    }

    public PF_BaseLayer getBaseLayer() {
        return _baseLayer;
    }

    public int getPercentage() {
        return _percentage;
    }

    public void cancel() {
        // A cancel after completion is ignored, so the status stays "Download Complete".
        if(!_complete) {
            _cancel = true;
            // Reports at once, so listeners can show "Download Cancelled" without waiting for the
            // thread to stop.
            _listener.onProgress(this);
        }
    }

    public String getStatus() {
        // Cancelled is checked first because a cancel during the run leaves both flags true once
        // the finally block sets complete.
        if (_cancel) {
            return "Download Cancelled";
        } else if (_complete) {
            return "Download Complete";
        } else if (_percentage == 0) {
            // At 0%, a nonzero total means counting has finished; zero means counting is still
            // under way.
            if (_totalTileCount > 0) {
                return "Starting Download...";
            } else {
                return "Checking Base Layer...";
            }
        }
        return "Downloading Current Extents... (" + getPercentage() + "%)";
    }

    public int getStatusColor() {
        if (_cancel) {
            // ARGB red for a cancelled download, blue otherwise.
            return 0xffcc0000;
        }
        return 0xff1466bf;
    }

    public boolean isCancelled(){
        return _cancel;
    }

    public boolean isDownloading() {
        return !_complete && !_cancel;
    }

    @Override
    public void run() {

        //Update Download Options
        _startTime = new Date();
        // Total is still 0 here, so listeners see "Checking Base Layer...".
        _listener.onProgress(this);

        //Download Tiles
        try {

            //Count Tiles
            _totalTileCount = 0;
            int z = _minZoom;
            // First pass only counts missing tiles so the percentage has a total; max zoom is
            // included.
            while (z <= _maxZoom && !_cancel) {

                //Calculate projection value
                PF_Projection projection = new PF_Projection(_extents, z);

                //Calc number of tiles at this level
                int tileCount = projection.getTileCount();
                // A zoom over the limit adds nothing to the total and is skipped again in the
                // second pass.
                if (tileCount <= _totalZoomLevelMaximum) {

                    //Get extents
                    int xMin = projection.getMinTileX();
                    int yMin = projection.getMinTileY();
                    int xMax = projection.getMaxTileX();
                    int yMax = projection.getMaxTileY();

                    //Count missing tiles
                    int zoomDownloadCount = 0;
                    // The per-zoom cap of 400 also limits counting, matching the cap on downloads
                    // in the second pass.
                    for (int x = xMin; x <= xMax && !_cancel && zoomDownloadCount < _totalZoomLevelMaximum; x++) {
                        for (int y = yMin; y <= yMax && !_cancel && zoomDownloadCount < _totalZoomLevelMaximum; y++) {

                            //Check tile exists
                            if (!_tileProvider.tileExists(x, y, z)) {
                                zoomDownloadCount++;
                                _totalTileCount++;
                            }

                        }
                    }
                }

                //Increment Zoom level
                z++;

            }

            //Set progress update for 0%
            _listener.onProgress(this);

            //Write tiles
            if(_totalTileCount > 0) { //Check we have tiles to process

                //Fetch and write tiles
                z = _minZoom;
                // The second pass runs only if the first found at least one missing tile.
                while (z <= _maxZoom && !_cancel) {

                    //Calculate projection value
                    PF_Projection projection = new PF_Projection(_extents, z);

                    //Calc number of tiles at this level
                    int tileCount = projection.getTileCount();
                    if (tileCount <= _totalZoomLevelMaximum) {

                        //Get extents
                        int xMin = projection.getMinTileX();
                        int yMin = projection.getMinTileY();
                        int xMax = projection.getMaxTileX();
                        int yMax = projection.getMaxTileY();

                        //Download tiles
                        int zoomErrorCount = 0;
                        int zoomDownloadCount = 0;
                        for (int x = xMin; x <= xMax && !_cancel && zoomDownloadCount < _totalZoomLevelMaximum; x++) {
                            for (int y = yMin; y <= yMax && !_cancel && zoomDownloadCount < _totalZoomLevelMaximum; y++) {

                                //Increment total processed
                                _totalProcessed++;

                                //Write tile
                                try {

                                    //Get tile
                                    if (_tileProvider.downloadTile(x, y, z)) {
                                        //Update counters
                                        _totalDownloadCount++;
                                        // Only successful downloads count toward the per-zoom cap
                                        // and the percentage; a false return counts as a skip
                                        // instead.
                                        zoomDownloadCount++;
                                        updateProgress();
                                    } else {
                                        _totalSkipCount++;
                                    }

                                } catch (Exception ex) {
                                    _totalErrorCount++;
                                    zoomErrorCount++;
                                    // The error count is not reset within a zoom. After the sixth
                                    // error, this and every later error at that zoom ends the
                                    // current column, and the next x starts again from yMin.
                                    if (zoomErrorCount > _zoomErrorMaximum) {
                                        break;
                                    }
                                    // Errors do not change the download count, so this repeats the
                                    // current percentage to the listener.
                                    updateProgress();
                                }

                            }
                        }
                    }

                    //Increment Zoom level
                    z++;

                }
            }

        } catch(Exception ex){

            // An exception outside the per-tile try, such as from a projection, ends the whole
            // run; the finally block still marks it complete.
            PF_Log.e(this, "Error while downloading tiles", ex);

        } finally {

            //Update Download Options
            _complete = true;
            _endTime = new Date();
            // In PF_DownloadService this callback removes the downloader from the active list.
            _listener.onDownloadComplete(this);
            // Sends a last progress report only if at least one tile was downloaded.
            updateProgress();
        }

    }

    private synchronized void updateProgress() {
        // With no total or no downloads the percentage stays 0 and the listener is not called.
        if (_totalTileCount == 0 || _totalDownloadCount == 0) {
            _percentage = 0;
        } else {
            // Example: 37 downloaded of 150 counted gives 3700 / 150 = 24.67, truncated to 24; min
            // keeps the result at most 100.
            _percentage = Math.min((int) ((_totalDownloadCount * 100.0f) / (float) _totalTileCount), 100);
            _listener.onProgress(this);
        }
    }

}
