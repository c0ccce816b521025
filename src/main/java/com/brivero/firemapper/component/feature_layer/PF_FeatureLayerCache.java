package com.brivero.firemapper.component.feature_layer;

import android.content.Context;

import androidx.annotation.NonNull;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayerUpdateAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.feature_layer.geolayer.PF_FeatureLayerGet;
import com.brivero.firemapper.component.map.array.PF_MapFeatures;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the downloaded features of one layer, split by type, together with the area they were
 * requested for and the area they actually cover. Queries check the covered area and the layer's
 * minimum zoom before they scan any list.
 */
public class PF_FeatureLayerCache {
    private final PF_FeatureLayer layer;
    private List<PF_MapPoint> _points = new ArrayList<>();
    private List<PF_MapLine> _lines = new ArrayList<>();
    private List<PF_MapPhoto> _photos = new ArrayList<>();
    private List<PF_MapArea> _areas = new ArrayList<>();
    private Date _updated;
    /** The area requested during the last call to {@link PF_FeatureLayerCache#downloadFeaturesByExtents(Context, PF_Extents, float)} */
    private PF_Extents _cacheExtents;
    /** The area covered by the features currently held in the cache */
    private PF_Extents _featureExtents;
    private String _error;
    private boolean _updating;

    public PF_FeatureLayerCache(@NonNull PF_FeatureLayer layer) {
        this.layer = layer;
    }

    /**
     * Determines if the cache should be cleared and data re-downloaded or not.
     * @param extents Current view port for the map
     * @param zoom Current map zoom level
     * @return True if data should be downloaded, otherwise false.
     */
    public boolean isUpdateRequired(@NonNull PF_Extents extents, float zoom) {
        //The data is out of date, lets rebuild it
        if (this.isUpdateRequired()) return true;

        //We don't need more data (we are below layers minZoom
        if (this.layer.minZoom > zoom && !this.layer.downloadAll) return false;

        //The area of the map and the layer do not intersect (no point updating in this case)
        if (!this.layer.extents.overlaps(extents)) return false;

        //We don't have any data yet, and the map area does intersect the layer
        if (_cacheExtents == null) return true;

        //The map viewport changed enough we need to download new features
        return (!_cacheExtents.encloses(extents));
    }

    /**
     * _updated is kept here, so isUpdateRequired() is unaffected. isExpired() becomes true because
     * _cacheExtents is null.
     */
    public void clearCache() {
        //Remove current data
        _cacheExtents = null;
        _featureExtents = null;
        _points.clear();
        _lines.clear();
        _photos.clear();
        _areas.clear();
        _error = null;
    }

    /**
     * Determines if the cached data is still valid.
     * This does not mean we need more features in the viewport
     *
     * @return True if the data is old, else false.
     */
    public boolean isExpired() {

        if (_updated == null) return true;

        // A cache that was cleared, or never covered an area, is expired even if it has a
        // timestamp.
        if (_cacheExtents == null) return true;

        // Math.abs makes a clock moved backwards count as elapsed time, so the cache can still
        // expire. For example, 90,000 ms either way is 90 seconds.
        long seconds = Math.abs((System.currentTimeMillis() - _updated.getTime())) / 1000;

        return seconds > this.layer.expiryInterval;
    }

    /**
     * Determine if the cache is empty.
     *
     * @return True if the cache is empty else false.
     */
    public boolean isEmpty() {
        return _points.isEmpty() && _lines.isEmpty() && _photos.isEmpty() && _areas.isEmpty();
    }

    /**
     * Determines if an update to the cached data is required.
     *
     * @return True if we require an update, otherwise false.
     */
    public boolean isUpdateRequired() {

        if (_updated == null) return true;

        long seconds = Math.abs((System.currentTimeMillis() - _updated.getTime())) / 1000;

        return seconds > this.layer.updateInterval;
    }

    /**
     * Gets the last date and time the cache was updated.
     *
     * @return Time and date of the last update, null if the cache has never been built.
     */
    public Date getLastUpdate() {
        return _updated;
    }

    /**
     * Gets the last error generated while building the cache.
     *
     * @return The last error that occurred when updating the cache.
     */
    public String getLastError() {
        return _error;
    }

    /**
     * Determines if the features are being download
     * @return True if we are actively downloading features.
     */
    public boolean isUpdating() {
        return _updating;
    }

    /**
     * Builds the cache of map features based on the current view port.
     * First the data must be downloaded, it is then converted to a filtered PF_MapFeature list, thus
     * only the desired feature types are kept.
     * <p>
     * Once this is done, the old data is replaced with the new data.
     *
     * @param context                The android context.
     * @param extents                The extents of the map viewport.
     * @param zoom                   The current zoom level of the map viewport.
     */
    public void downloadFeaturesByExtents(@NonNull Context context, @NonNull PF_Extents extents, float zoom) {
        try {
            //We don't need more data (we are below layers minZoom
            if (zoom < this.layer.minZoom && !this.layer.downloadAll) return;

            //The area of the map and the layer do not intersect (no point updating in this case)
            if (!this.layer.extents.overlaps(extents) && !this.layer.downloadAll) return;

            //Seems we are already updating
            if (_updating) return;

            //Since we are about to update the cache, we are ignoring requests for a update
            _updating = true;

            //Calculate how much data to pull
            PF_Extents downloadExtents;

            if (this.layer.downloadAll) {
                // downloadAll layers always request the whole projected world, whatever the
                // viewport.
                downloadExtents = PF_Extents.epsg3857();
            } else {
                downloadExtents = extents;

                //Small viewports are expanded to a 2 degree area around their center
                double latitude = downloadExtents.getLatitudeDelta();
                double longitude = downloadExtents.getLongitudeDelta();

                // Both spans must be under one degree. A 0.5 by 0.3 degree view centred on (-33,
                // 151) becomes a 2 by 2 degree request around (-33, 151).
                if (latitude < 1.0 && longitude < 1.0) {
                    downloadExtents = PF_Extents.fromCenter(downloadExtents.getCenterLatitude(), downloadExtents.getCenterLongitude(), 2, 2);
                }

                //We don't need to download data we will never see
                downloadExtents = downloadExtents.clip(this.layer.extents);
            }

            //Try to download the data now
            List<PF_MapFeature> features = PF_FeatureLayerGet.getByExtents(this.layer, context, downloadExtents);

            //Actually use the new data
            replaceCacheWithFeatures(context, features, downloadExtents);
        } catch (Exception ex) {
            _updating = false;
            _error = ex.getLocalizedMessage();
            PF_Log.e(this, ex);
        }
    }

    /**
     * Downloads the map features with the specific id's and adds them to the cache.
     * @param context The android context.
     * @param ids The list of id's to download.
     * @return A list of the downloaded map features.
     */
    public PF_MapFeatures downloadFeaturesByIds(@NonNull Context context, @NonNull List<Long> ids) throws Exception {
        //Try to download the data now
        PF_MapFeatures features = PF_FeatureLayerGet.getByIds(this.layer, context, ids);

        //Actually use the new data
        addCacheWithFeatures(context, features);

        return features;
    }

    /**
     * Applies the downloaded data to the cache.
     * <p>
     * It essentually removes the old list of features and replaces it with the new list of features.
     * It also determines the extent that covers all the features.
     *
     * @param context                The android context.
     * @param features               The list features to use as the new cache.
     * @param downloadExtents        The area the features were downloaded for.
     */
    private void replaceCacheWithFeatures(@NonNull Context context, @NonNull List<PF_MapFeature> features, @NonNull PF_Extents downloadExtents) {
        //Mark the start of this update
        _updated = new Date();

        List<PF_MapPoint> points = new ArrayList<>();
        List<PF_MapLine> lines = new ArrayList<>();
        List<PF_MapPhoto> photos = new ArrayList<>();
        List<PF_MapArea> areas = new ArrayList<>();

        // The bounds start inverted, so the first feature kept replaces all four values.
        double featureMinLat = 90;
        double featureMaxLat = -90;
        double featureMinLng = 180;
        double featureMaxLng = -180;

        //Sort the features into there respective arrays for faster lookups
        for (PF_MapFeature feature : features) {
            if (feature instanceof PF_MapPoint && this.layer.isPointLayer) {
                PF_MapPoint point = (PF_MapPoint) feature;
                points.add(point);

                LatLng coords = point.getCoordinate();
                featureMinLat = Math.min(featureMinLat, coords.latitude);
                featureMaxLat = Math.max(featureMaxLat, coords.latitude);
                featureMinLng = Math.min(featureMinLng, coords.longitude);
                featureMaxLng = Math.max(featureMaxLng, coords.longitude);
            } else if (feature instanceof PF_MapLine && this.layer.isLineLayer) {
                PF_MapLine line = (PF_MapLine) feature;
                lines.add(line);

                PF_Extents extents = line.getExtents();
                featureMinLat = Math.min(featureMinLat, extents.minLatitude);
                featureMaxLat = Math.max(featureMaxLat, extents.maxLatitude);
                featureMinLng = Math.min(featureMinLng, extents.minLongitude);
                featureMaxLng = Math.max(featureMaxLng, extents.maxLongitude);
            } else if (feature instanceof PF_MapPhoto && this.layer.isPhotoLayer) {
                PF_MapPhoto photo = (PF_MapPhoto) feature;
                photos.add(photo);

                LatLng coords = photo.getCoordinate();
                featureMinLat = Math.min(featureMinLat, coords.latitude);
                featureMaxLat = Math.max(featureMaxLat, coords.latitude);
                featureMinLng = Math.min(featureMinLng, coords.longitude);
                featureMaxLng = Math.max(featureMaxLng, coords.longitude);
            } else if (feature instanceof PF_MapArea && this.layer.isAreaLayer) {
                PF_MapArea area = (PF_MapArea) feature;
                areas.add(area);

                PF_Extents extents = area.getExtents();
                featureMinLat = Math.min(featureMinLat, extents.minLatitude);
                featureMaxLat = Math.max(featureMaxLat, extents.maxLatitude);
                featureMinLng = Math.min(featureMinLng, extents.minLongitude);
                featureMaxLng = Math.max(featureMaxLng, extents.maxLongitude);
            } else {
                // A feature whose type is not enabled on this layer aborts the whole replacement
                // before any cache field is swapped. The exception reaches the catch in
                // downloadFeaturesByExtents, which clears the updating flag and records the error.
                throw new IllegalArgumentException("Unsupported Feature Type! " + feature.getClass().getName());
            }
        }

        //Make sure we have a valid extent
        if (featureMinLat > featureMaxLat || featureMinLng > featureMaxLng) {
            _featureExtents = null;
        } else {
            // A padding of 0.00001 degrees on each side gives the extents a non-zero size even for
            // a single point. A lone point at (10, 20) gives latitudes 9.99999 to 10.00001.
            _featureExtents = PF_Extents.fromLatLng(featureMinLat - 0.00001, featureMaxLat + 0.00001, featureMinLng - 0.00001, featureMaxLng + 0.00001);
        }

        //We are done updating, remove the flag
        _updating = false;
        //Important! Set the updated date!
        _points = points;
        _lines = lines;
        _photos = photos;
        _areas = areas;
        _updated = new Date();
        _cacheExtents = downloadExtents;
        _error = null;

        //Notify any listeners that the layer have updated
        PF_LayerUpdateAddon[] listeners = PF_ComponentManager.getAddons(PF_LayerUpdateAddon.class);

        // Point and photo layers raise the point event, and line layers raise the line event. A
        // layer that is only an area layer notifies nobody. Each listener runs in its own try, so
        // one failing listener does not stop the rest.
        if (this.layer.isPointLayer || this.layer.isPhotoLayer) {

            for (PF_LayerUpdateAddon listener : listeners) {

                try {
                    listener.onPointLayerUpdate(context);
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        } else if (this.layer.isLineLayer) {
            for (PF_LayerUpdateAddon listener : listeners) {

                try {
                    listener.onLineLayerUpdate(context);
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        }
    }

    /**
     * Appends the features to the existing cache.
     * The features must to loaded before hand, using {@link PF_FeatureLayerCache#downloadFeaturesByIds(Context, List)}
     * @param context The android context.
     * @param features The features to add to the cache.
     */
    private void addCacheWithFeatures(@NonNull Context context, @NonNull List<PF_MapFeature> features) {

        //Start from the existing extents, if any
        double featureMinLat = 90;
        double featureMaxLat = -90;
        double featureMinLng = 180;
        double featureMaxLng = -180;

        // Adding features can only widen the covered area, so the fold starts from the current
        // extents.
        if (_featureExtents != null) {
            featureMinLat = _featureExtents.minLatitude;
            featureMaxLat = _featureExtents.maxLatitude;
            featureMinLng = _featureExtents.minLongitude;
            featureMaxLng = _featureExtents.maxLongitude;
        }

        //Sort the features into there respective arrays for faster lookups
        for (PF_MapFeature feature : features) {
            if (feature instanceof PF_MapPoint && this.layer.isPointLayer) {
                PF_MapPoint point = (PF_MapPoint) feature;
                _points.add(point);

                LatLng coords = point.getCoordinate();
                featureMinLat = Math.min(featureMinLat, coords.latitude);
                featureMaxLat = Math.max(featureMaxLat, coords.latitude);
                featureMinLng = Math.min(featureMinLng, coords.longitude);
                featureMaxLng = Math.max(featureMaxLng, coords.longitude);
            } else if (feature instanceof PF_MapLine && this.layer.isLineLayer) {
                PF_MapLine line = (PF_MapLine) feature;
                _lines.add(line);

                PF_Extents extents = line.getExtents();
                featureMinLat = Math.min(featureMinLat, extents.minLatitude);
                featureMaxLat = Math.max(featureMaxLat, extents.maxLatitude);
                featureMinLng = Math.min(featureMinLng, extents.minLongitude);
                featureMaxLng = Math.max(featureMaxLng, extents.maxLongitude);
            } else if (feature instanceof PF_MapPhoto && this.layer.isPhotoLayer) {
                PF_MapPhoto photo = (PF_MapPhoto) feature;
                _photos.add(photo);

                LatLng coords = photo.getCoordinate();
                featureMinLat = Math.min(featureMinLat, coords.latitude);
                featureMaxLat = Math.max(featureMaxLat, coords.latitude);
                featureMinLng = Math.min(featureMinLng, coords.longitude);
                featureMaxLng = Math.max(featureMaxLng, coords.longitude);
            } else if (feature instanceof PF_MapArea && this.layer.isAreaLayer) {
                PF_MapArea area = (PF_MapArea) feature;
                _areas.add(area);

                PF_Extents extents = area.getExtents();
                featureMinLat = Math.min(featureMinLat, extents.minLatitude);
                featureMaxLat = Math.max(featureMaxLat, extents.maxLatitude);
                featureMinLng = Math.min(featureMinLng, extents.minLongitude);
                featureMaxLng = Math.max(featureMaxLng, extents.maxLongitude);
            } else {
                throw new IllegalArgumentException("Unsupported Feature Type! " + feature.getClass().getName());
            }
        }

        //Update the feature extents
        _featureExtents = PF_Extents.fromLatLng(featureMinLat, featureMaxLat, featureMinLng, featureMaxLng);

        //Notify any listeners that the layer have updated
        PF_LayerUpdateAddon[] listeners = PF_ComponentManager.getAddons(PF_LayerUpdateAddon.class);

        if (this.layer.isPointLayer || this.layer.isPhotoLayer) {

            for (PF_LayerUpdateAddon listener : listeners) {

                try {
                    listener.onPointLayerUpdate(context);
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        } else if (this.layer.isLineLayer) {
            for (PF_LayerUpdateAddon listener : listeners) {

                try {
                    listener.onLineLayerUpdate(context);
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        }
    }

    /**
     *  Removes the feature from the cache.
     *
     * @param feature The feature to remove from cache, the feature must be marked as deleted.
     */
    public void deleteFeature(@NonNull PF_MapFeature feature) {
        //Make sure the feature has been deleted
        if (!feature.deleted) throw new IllegalArgumentException("MapFeature is not deleted!");
        // This is a reference comparison. The feature's layer must be this exact layer object, not
        // just an equal one.
        if (feature.layerInfo.get() != this.layer)
            throw new IllegalArgumentException("MapFeature does not belong to this layer!");
        long id = feature.localID;

        if (feature instanceof PF_MapPoint) {
            for (PF_MapPoint point : _points) {
                if (point.localID != id) continue;
                // Returning straight after the removal keeps the enhanced for loop from advancing
                // over the modified list. Only the first match by localID is removed.
                _points.remove(point);
                return;
            }
        } else if (feature instanceof PF_MapLine) {
            for (PF_MapLine line : _lines) {

                if (line.localID != id) continue;
                _lines.remove(line);

                return;
            }
        } else if (feature instanceof PF_MapPhoto) {
            for (PF_MapPhoto photo : _photos) {

                if (photo.localID != id) continue;
                _photos.remove(photo);

                return;
            }
        } else if (feature instanceof PF_MapArea) {
            for (PF_MapArea area : _areas) {
                if (area.localID != id) continue;
                _areas.remove(area);

                return;
            }
        } else {
            // For a supported type with no matching id, the method returns without changes. The
            // feature extents are not shrunk after a removal.
            throw new IllegalArgumentException("Feature Type is Not Supported!");
        }
    }

    /**
     * Gets a list of points the intersect with the map bounds and zoom, and maxes out at the limit.
     */
    public List<PF_MapPoint> getPoints(@NonNull PF_Extents bounds, float zoom, int limit) {
        List<PF_MapPoint> results = new ArrayList<>();

        if (_featureExtents == null) return results;
        if (!_featureExtents.overlaps(bounds)) return results;
        if (this.layer.minZoom > zoom) return results;

        for (PF_MapPoint point : _points) {
            if (point.isHidden()) continue;
            // A feature is shown only once the map zoom reaches the feature's own zoom.
            if (point.zoom > zoom) continue;
            if (bounds.contains(point.coordinate)) {
                results.add(point);

                // The size is checked after adding, so a limit of zero or less still returns one
                // match.
                if (results.size() >= limit) {
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Gets a point with the specific id.
     */
    public PF_MapPoint getPointByID(long pointID) {

        if (_points.size() == 0) return null;

        // An id of 0 is treated as no id and never matches, even if a feature carries localID 0.
        if (pointID == 0) return null;

        for (PF_MapPoint point : _points) {
            if (pointID == point.localID) return point;
        }

        return null;
    }

    /**
     *  Gets the top most point that is under the users fingers (Map coordinates).
     */
    public PF_MapPoint getPoint(@NonNull PF_Extents bounds, float zoom) {

        if (_featureExtents == null) return null;
        if (this.layer.minZoom > zoom) return null;
        if (!bounds.overlaps(_featureExtents)) return null;

        for (PF_MapPoint point : _points) {
            if (point.isHidden()) continue;
            if (point.zoom > zoom) continue;
            // Points are checked in list order, and the first visible match is returned.
            if (bounds.contains(point.getCoordinate())) return point;
        }

        return null;
    }

    /**
     * Gets a list of lines the intersect with the map bounds and zoom, and maxes out at the limit.
     */
    public List<PF_MapLine> getLines(@NonNull PF_Extents bounds, float zoom, int limit) {
        List<PF_MapLine> results = new ArrayList<>();

        if (_featureExtents == null) return results;
        if (!bounds.overlaps(_featureExtents)) return results;
        if (this.layer.minZoom > zoom) return results;

        for (PF_MapLine line : _lines) {
            if (line.isHidden()) continue;
            if (line.zoom > zoom) continue;
            if (line.extents.overlaps(bounds)) {
                results.add(line);

                if (results.size() >= limit) {
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Gets a line with the specific id.
     */
    public PF_MapLine getLineByID(long lineID) {

        if (_lines.size() == 0) return null;
        if (lineID == 0) return null;

        for (PF_MapLine line : _lines) {
            if (lineID == line.localID) return line;
        }

        return null;
    }

    /**
     * Gets a line that matches the current bounds and zoom.
     * To check a thin line, we use the points that make up the line, we draw a line between the two points
     * Then find the closest point on that line to the center of the bounds.
     */
    public PF_MapLine getLine(@NonNull PF_Extents bounds, float zoom) {

        if (_featureExtents == null) return null;
        if (this.layer.minZoom > zoom) return null;
        if (!_featureExtents.overlaps(bounds)) return null;

        double minLat = bounds.minLatitude;
        double maxLat = bounds.maxLatitude;
        // Bounds edges are copied once, outside the loop over lines and segments.
        double minLng = bounds.minLongitude;
        double maxLng = bounds.maxLongitude;
        LatLng boundsCenter = bounds.getCenter();

        for (PF_MapLine line : _lines) {
            if (line.isHidden()) continue;
            if (line.zoom > zoom) continue;
            if (line.extents.overlaps(bounds)) {
                List<LatLng> coordinates = line.points;

                int len = coordinates.size();
                LatLng start;
                // At least one coordinate is required. A single-point line has no segments and
                // never matches.
                LatLng end = coordinates.get(0);

                for (int i = 1; i < len; i++) {

                    start = end;
                    end = coordinates.get(i);

                    //Skip segments that lie entirely outside the bounds
                    if (start.latitude < minLat && end.latitude < minLat) continue;
                    if (start.latitude > maxLat && end.latitude > maxLat) continue;
                    if (start.longitude < minLng && end.longitude < minLng) continue;
                    if (start.longitude > maxLng && end.longitude > maxLng) continue;

                    //Project the bounds center onto the segment's line
                    double xDelta = end.longitude - start.longitude;
                    double yDelta = end.latitude - start.latitude;

                    // u is the position along the segment of the point nearest the bounds centre:
                    // 0 at start, 1 at end. For a segment from (0,0) to (0,2) with the centre at
                    // (1,1), u = (1*0 + 1*2) / 4 = 0.5, so the nearest point is (0,1). u is not
                    // clamped, so the nearest point can also lie on the segment's extension.
                    double u = ((boundsCenter.latitude - start.latitude) * yDelta +
                            (boundsCenter.longitude - start.longitude) * xDelta) /
                            (xDelta * xDelta + yDelta * yDelta);

                    // The line counts as hit when that nearest point falls inside the touch
                    // bounds.
                    LatLng closest = new LatLng(start.latitude + u * yDelta, start.longitude + u * xDelta);

                    if (bounds.contains(closest)) return line;
                }
            }
        }

        return null;
    }

    /**
     * Gets a list of photos the intersect with the map bounds and zoom, and maxes out at the limit.
     */
    public List<PF_MapPhoto> getPhotos(@NonNull PF_Extents bounds, float zoom, int limit) {
        List<PF_MapPhoto> results = new ArrayList<>();

        if (_featureExtents == null) return results;
        if (!_featureExtents.overlaps(bounds)) return results;
        if (this.layer.minZoom > zoom) return results;

        for (PF_MapPhoto photo : _photos) {
            if (photo.isHidden()) continue;
            if (photo.zoom > zoom) continue;
            LatLng coords = photo.coordinate;

            if (bounds.contains(coords)) {
                results.add(photo);

                if (results.size() >= limit) {
                    break;
                }
            }
        }

        return results;
    }

    /**
     * Gets a photo with the specific id.
     */
    public PF_MapPhoto getPhotoByID(long photoID) {

        if (_photos.size() == 0) return null;
        if (photoID == 0) return null;

        for (PF_MapPhoto photo : _photos) {
            if (photoID == photo.localID) return photo;
        }

        return null;
    }

    /**
     * Gets a single photo that matches the specific bounds ands zoom level
     */
    public PF_MapPhoto getPhoto(@NonNull PF_Extents bounds, float zoom) {

        if (_featureExtents == null) return null;
        if (this.layer.minZoom > zoom) return null;
        if (!bounds.overlaps(_featureExtents)) return null;

        for (PF_MapPhoto photo : _photos) {
            if (photo.isHidden()) continue;
            if (photo.zoom > zoom) continue;

            LatLng coords = photo.coordinate;

            if (bounds.contains(coords)) return photo;
        }

        return null;
    }

    /**
     * Gets a list of areas the intersect with the map bounds and zoom, and maxes out at the limit.
     */
    public List<PF_MapArea> getAreas(@NonNull PF_Extents bounds, float zoom, int limit) {
        List<PF_MapArea> results = new ArrayList<>();

        if (_featureExtents == null) return results;
        if (!bounds.overlaps(_featureExtents)) return results;
        if (this.layer.minZoom > zoom) return results;

        for (PF_MapArea area : _areas) {
            if (area.isHidden()) continue;
            // Overlapping bounding boxes are enough for an area to be listed. The outline itself
            // is not tested here.
            if (!area.extents.overlaps(bounds)) continue;
            if (area.zoom > zoom) continue;

            results.add(area);

            if (results.size() >= limit) {
                break;
            }
        }

        return results;
    }

    /**
     * Gets a area with the specific id..
     */
    public PF_MapArea getAreaByID(long areaID) {

        if (_areas.size() == 0) return null;
        if (areaID == 0) return null;

        for (PF_MapArea area : _areas) {
            if (areaID == area.localID) return area;
        }

        return null;
    }

    /**
     * Gets a area that matches the current bounds and zoom.
     */
    public PF_MapArea getArea(@NonNull PF_Extents bounds, float zoom) {

        if (_featureExtents == null) return null;
        if (this.layer.minZoom > zoom) return null;
        if (!_featureExtents.overlaps(bounds)) return null;

        double minLat = bounds.minLatitude;
        double maxLat = bounds.maxLatitude;
        double minLng = bounds.minLongitude;
        double maxLng = bounds.maxLongitude;
        LatLng boundsCenter = bounds.getCenter();

        for (PF_MapArea area : _areas) {
            if (area.isHidden()) continue;
            if (area.zoom > zoom) continue;
            // The bounding box check runs first, so edges are walked only for areas whose box
            // touches the bounds.
            if (!area.extents.overlaps(bounds)) continue;

            List<LatLng> coordinates = area.points;

            int len = coordinates.size();
            LatLng start;
            LatLng end = coordinates.get(0);

            // Only consecutive vertices are paired. The edge from the last vertex back to the
            // first is tested only if the list repeats the first point at the end.
            for (int i = 1; i < len; i++) {

                start = end;
                end = coordinates.get(i);

                //Skip edges that lie entirely outside the bounds
                if (start.latitude < minLat && end.latitude < minLat) continue;
                if (start.latitude > maxLat && end.latitude > maxLat) continue;
                if (start.longitude < minLng && end.longitude < minLng) continue;
                if (start.longitude > maxLng && end.longitude > maxLng) continue;

                //Project the bounds center onto the edge's line
                double xDelta = end.longitude - start.longitude;
                double yDelta = end.latitude - start.latitude;

                double u = ((boundsCenter.latitude - start.latitude) * yDelta +
                        (boundsCenter.longitude - start.longitude) * xDelta) /
                        (xDelta * xDelta + yDelta * yDelta);

                LatLng closest = new LatLng(start.latitude + u * yDelta, start.longitude + u * xDelta);

                if (bounds.contains(closest)) return area;
            }
        }

        return null;
    }

    public PF_FeatureLayer getLayer() {
        return this.layer;
    }

    @NonNull
    @Override
    public String toString() {
        return this.layer.getLayerName();
    }
}
