/*
 * Holds one map's points, lines, photos and areas with its name, notes, type, sharing flag and
 * dates, stores it as JSON in a file named "map" in the map ID's folder, and answers the display's
 * per-feature layer questions. Every set is made through Builder: the constructor creates four
 * collections that each hold a weak reference back to the set, the Builder fills fields and
 * features, and build() checks the creation date and derives view settings when none were given.
 * fromJson and Builder.load both go through this path, and saveMap writes toJson's output back.
 * setMapName, setMapNotes and update() stamp the updated date.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.importer.PF_MapNamer;
import com.brivero.firemapper.component.map.PF_Sharing;
import com.brivero.firemapper.component.map.array.PF_MapAreas;
import com.brivero.firemapper.component.map.array.PF_MapLines;
import com.brivero.firemapper.component.map.array.PF_MapPhotos;
import com.brivero.firemapper.component.map.array.PF_MapPoints;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Acts as its own layer, so every feature it holds reports this set as its layer info, and
 * update() depends on that identity.
 */
public class PF_MapSet implements PF_Sharing, PF_LayerInfo {

    /**
     * File name under the map ID's folder; saveMap writes it and both Builder.load overloads read
     * it, so changing it orphans maps already saved.
     */
    private static final String MAP_FILE = "map";

    // Json labels
    private static final String MAP_ID = "MapId";
    private static final String MAP_SET_NAME = "MapSetName";
    private static final String MAP_SET_NOTES = "MapSetNotes";
    private static final String MAP_TYPE = "MapType";
    private static final String SUGGESTED_NAME = "SuggestedName";
    /**
     * SHARING, SUGGESTED_NAME, MAP_CREATED and MAP_UPDATED are also the keys getMetadata emits, so
     * renaming one changes that output as well as the JSON format.
     */
    private static final String SHARING = "Sharing";
    private static final String MAP_CREATED = "MapCreated";
    private static final String MAP_UPDATED = "MapUpdated";
    private static final String POINTS = "Points";
    private static final String LINES = "Lines";
    private static final String PHOTOS = "Photos";
    private static final String AREAS = "Areas";
    private static final String VIEW_SETTINGS = "ViewSettings";
    private static final String SYNC_REQUIRED = "SyncRequired";

    /**
     * MapId, MapCreated, MapUpdated, MapSetName, MapSetNotes, Points, Lines and Sharing must be
     * present, since Gson's get returns null for a missing key and the next call then throws;
     * SuggestedName, MapType, Photos, Areas and SyncRequired are optional. Any failure, including
     * build()'s checks, propagates to the caller.
     */
    public static PF_MapSet fromJson(JsonElement mapElement) throws Exception {

        // Create a map object based on the element/object from a json string
        JsonObject mapObject = mapElement.getAsJsonObject();

        PF_MapSet.Builder builder = new PF_MapSet.Builder();
        builder.mapID(PF_MapID.fromString(mapObject.get(MAP_ID).getAsString()));
        builder.created(PF_Date.fromJson(mapObject.get(MAP_CREATED)));
        builder.updated(PF_Date.fromJson(mapObject.get(MAP_UPDATED)));
        if (mapObject.has(SUGGESTED_NAME))
            builder.suggestedName(mapObject.get(SUGGESTED_NAME).getAsString());
        // The name passes through the builder's character filter and 50-character cut, so a stored
        // name outside those rules is cleaned on load.
        builder.mapName(mapObject.get(MAP_SET_NAME).getAsString());
        builder.mapNotes(mapObject.get(MAP_SET_NOTES).getAsString());
        // Without a MapType key the set keeps its default type, Local.
        if (mapObject.has(MAP_TYPE))
            builder.mapType(PF_MapType.fromCode(mapObject.get(MAP_TYPE).getAsInt()));
        // Every feature parsed below gets this weak reference to the set under construction, which
        // is the same object build() returns, so the parent link does not keep the set alive.
        WeakReference<PF_LayerInfo> mapSet = new WeakReference<>(builder.mapSet);

        // Get the Points in the Map
        for (JsonElement pointElement : mapObject.get(POINTS).getAsJsonArray()) {
            builder.addPoint((PF_MapPoint) PF_MapPoint.fromJson(pointElement.getAsJsonObject(), mapSet));
        }

        // Get the Lines in the Map
        for (JsonElement lineElement : mapObject.get(LINES).getAsJsonArray()) {
            builder.addLine((PF_MapLine) PF_MapLine.fromJson(lineElement.getAsJsonObject(), mapSet));
        }

        // Data without a Photos array keeps photos as points of type Photograph; the else branch
        // moves each such point into the photo collection.
        if (mapObject.has(PHOTOS)) {
            for (JsonElement photoElement : mapObject.get(PHOTOS).getAsJsonArray()) {
                builder.addPhoto((PF_MapPhoto) PF_MapLine.fromJson(photoElement.getAsJsonObject(), mapSet));
            }
        } else {
            // Convert photograph points into photos
            List<PF_MapPoint> photos = new ArrayList<>();
            for (PF_MapPoint point : builder.mapSet.getPoints()) {
                if (point.type != PF_MapPointType.Photograph)
                    continue;
                PF_MapPhotoBuilder photo = new PF_MapPhotoBuilder();
                // The photo starts from the point's own JSON, then source, shared, syncRequired
                // and coordinate are copied from the point object directly.
                photo.fromJson(point.toJson());
                photo.source = point.source;
                photo.shared = point.shared;
                photo.syncRequired = point.syncRequired;
                photo.coordinate = point.coordinate;
                builder.addPhoto(new PF_MapPhoto(photo));
                photos.add(point);
            }
            for (PF_MapPoint point : photos)
                builder.mapSet.removePoint(point);
        }

        // Get the Areas in the Map
        if (mapObject.has(AREAS)) {
            // Without an Areas key the set simply has no areas.
            for (JsonElement areaElement : mapObject.get(AREAS).getAsJsonArray()) {
                builder.addArea((PF_MapArea) PF_MapLine.fromJson(areaElement.getAsJsonObject(), mapSet));
            }
        }

        // Get the view settings of the Map
        builder.viewSettings(PF_ViewSettings.fromJson(mapObject.get(VIEW_SETTINGS)));

        // Get whether the Map is shared
        builder.sharing(mapObject.get(SHARING).getAsBoolean());

        // Get whether sync is required for the Map
        if (mapObject.has(SYNC_REQUIRED))
            builder.syncRequired(mapObject.get(SYNC_REQUIRED).getAsBoolean());

        // Create the new map set object
        return builder.build();
    }

    /**
     * Photos and Areas arrays are always written, even when empty, so a file saved here loads
     * through the Photos branch of fromJson rather than converting Photograph points again.
     */
    public JsonElement toJson() {

        // Create a map json object
        JsonObject result = new JsonObject();
        result.addProperty(MAP_ID, _mapID.toString());
        result.addProperty(MAP_SET_NAME, _mapName);
        result.addProperty(MAP_SET_NOTES, _mapNotes);
        // The type is stored as its numeric code; PF_MapType.fromCode turns it back into a
        // constant on load.
        result.addProperty(MAP_TYPE, _mapType.getTypeCode());
        result.addProperty(SUGGESTED_NAME, _suggestedName);
        result.addProperty(SHARING, _sharing);
        // Dates go through PF_Date so fromJson can read them back with PF_Date.fromJson.
        result.add(MAP_CREATED, PF_Date.toJson(getMapCreated()));
        result.add(MAP_UPDATED, PF_Date.toJson(getMapUpdated()));
        result.add(VIEW_SETTINGS, getViewSettings().toJson());

        // Write out the Points in the Map
        JsonArray jsonPoints = new JsonArray();
        for (PF_MapPoint point : _points)
            jsonPoints.add(point.toJson());
        result.add(POINTS, jsonPoints);

        // Write out the Lines in the Map
        JsonArray jsonLines = new JsonArray();
        for (PF_MapLine line : _lines)
            jsonLines.add(line.toJson());
        result.add(LINES, jsonLines);

        // Write out the Photos in the Map
        JsonArray jsonPhotos = new JsonArray();
        for (PF_MapPhoto photo : _photos)
            jsonPhotos.add(photo.toJson());
        result.add(PHOTOS, jsonPhotos);

        // Write out the Areas in the Map
        JsonArray jsonAreas = new JsonArray();
        for (PF_MapArea area : _areas)
            jsonAreas.add(area.toJson());
        result.add(AREAS, jsonAreas);

        return result;
    }

    /**
     * Null until a builder sets it; build() fills it from the features when it is still null, and
     * toJson calls toJson on it.
     */
    private PF_ViewSettings _viewSettings;
    private boolean _sharing;
    private Date _mapUpdated;
    private Date _mapCreated;

    /**
     * Final and created once in the constructor, so Builder.mapSet copies features into these
     * collections instead of replacing them.
     */
    private final PF_MapPoints _points;
    private final PF_MapLines _lines;
    private final PF_MapPhotos _photos;
    private final PF_MapAreas _areas;

    /**
     * Public and set directly; the builder fills it from JSON and isSyncRequired reads it.
     */
    public boolean syncRequired = false;
    /**
     * Set-level error flag; isSyncError also reports an error when any single feature has its own
     * syncError.
     */
    public boolean syncError = false;

    /**
     * Defaults for a brand-new map: Local type, a freshly generated ID and empty strings, which
     * getTitle treats as unset.
     */
    private PF_MapType _mapType = PF_MapType.Local;
    private PF_MapID _mapID = PF_MapID.generateID();
    private String _mapName = "";
    private String _mapNotes = "";
    private String _suggestedName = "";

    /**
     * Private, so only Builder can create a set; both dates start at the same instant.
     */
    private PF_MapSet() {

        WeakReference<PF_MapSet> mapSet = new WeakReference<>(this);

        _points = new PF_MapPoints(mapSet);
        _lines = new PF_MapLines(mapSet);
        _photos = new PF_MapPhotos(mapSet);
        _areas = new PF_MapAreas(mapSet);

        // Initialize dates to now and sharing flag to false
        _mapUpdated = _mapCreated = new Date();
        _sharing = false;

        Log.i("PF_MapSet", "MapSet created");
    }

    /**
     * Synchronized on the set so two saves of it don't interleave; any failure is logged and shown
     * as a toast rather than thrown, so a caller cannot tell that a save failed.
     */
    public synchronized void saveMap(Context context) {
        // Get the map's root directory and save the file
        try {
            _mapID.getFolder(context).getFile(MAP_FILE).saveJson(toJson());
        } catch (Exception e) {
            PF_Log.e(this, e);
            Toast.makeText(context, "Unable to save map", Toast.LENGTH_LONG).show();
        }
    }

    public PF_MapID getMapID() {
        return _mapID;
    }

    /**
     * Order: stored name, then trimmed suggested name, then a label by sharing flag. E.g. an empty
     * name with suggestion " Ridge " gives "Ridge"; both empty and sharing on gives "Shared Map".
     */
    public String getTitle() {
        if (_mapName.length() > 0)
            return _mapName;
        if (_suggestedName.length() > 0)
            return _suggestedName.trim();
        return isSharing() ? "Shared Map" : "Private Map";
    }

    public String getMapName() {
        return _mapName;
    }

    public void setMapName(final String mapName) {
        // Removes every character outside the bracketed set, then keeps the first 50. E.g. "Fire
        // #3: Ridge!" becomes "Fire #3 Ridge", since ':' and '!' are dropped. A null argument
        // throws.
        String newSetName = mapName.replaceAll("[^a-zA-Z0-9-_() #]", "");

        if (newSetName.length() > 50)
            newSetName = newSetName.substring(0, 50);

        _mapName = newSetName;
        _mapUpdated = new Date();
    }

    public PF_MapType getMapType() {
        return _mapType;
    }

    public void setMapType(PF_MapType mapType) {
        _mapType = mapType;
    }

    public String getSuggestedName() {
        return _suggestedName;
    }

    /**
     * Deleted points are skipped, so removing the last investigation point by marking it deleted
     * turns this false.
     */
    public boolean isInvestigation() {
        for (PF_MapPoint point : _points) {
            if (!point.deleted && point.type.isInvestigation())
                return true;
        }
        return false;
    }

    /**
     * Returns at once; a minimum-priority thread asks PF_MapNamer for a name and stores it only
     * when non-empty, so an existing suggestion survives a failure or empty result. A named map
     * clears its suggestion right away and starts no thread.
     */
    public void updateSuggestedNameAsync(final Context context) {

        // The MapSet already has a name, no need to create a new suggested one.
        if (_mapName.length() > 0) {
            _suggestedName = "";
            return;
        }

        // Start the async task for generating a suggested name for the map.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String suggestedName = PF_MapNamer.fromMapSet(PF_MapSet.this, context);
                    if (suggestedName != null && suggestedName.length() > 0)
                        _suggestedName = suggestedName;
                } catch (Exception exception) {
                    Log.i("PF_MapSet", "Unable to updated suggested name" + exception.getLocalizedMessage());
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("SuggestName");
        thread.start();
    }

    public String getMapNotes() {
        return _mapNotes;
    }

    public void setMapNotes(final String mapNotes) {
        _mapNotes = mapNotes;
        _mapUpdated = new Date();
    }

    public PF_ViewSettings getViewSettings() {
        return _viewSettings;
    }

    public void setViewSettings(PF_ViewSettings viewSettings) {
        _viewSettings = viewSettings;
    }

    public Date getMapCreated() {
        return _mapCreated;
    }

    public Date getMapUpdated() {
        return _mapUpdated;
    }

    /**
     * Each call to iterator() takes fresh iterators over the live collections and yields all
     * points, then lines, then photos, then areas. next() past the end falls through to the areas
     * iterator, and remove is not supported.
     */
    public Iterable<PF_MapFeature> getFeatures() {
        return new Iterable<PF_MapFeature>() {
            @Override
            public Iterator<PF_MapFeature> iterator() {
                return new Iterator<PF_MapFeature>() {
                    private final Iterator<PF_MapPoint> points = _points.iterator();
                    private final Iterator<PF_MapLine> lines = _lines.iterator();
                    private final Iterator<PF_MapPhoto> photos = _photos.iterator();
                    private final Iterator<PF_MapArea> areas = _areas.iterator();

                    @Override
                    public boolean hasNext() {
                        return points.hasNext() || lines.hasNext() || photos.hasNext() || areas.hasNext();
                    }

                    @Override
                    public PF_MapFeature next() throws NoSuchElementException {
                        if (points.hasNext())
                            return points.next();
                        if (lines.hasNext())
                            return lines.next();
                        if (photos.hasNext())
                            return photos.next();
                        return areas.next();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public Iterable<PF_MapPoint> getPoints() {
        return _points;
    }

    /**
     * Skips deleted points and points whose source is SharedMapCenter, so the count can be lower
     * than the number of points iterated.
     */
    public int getPointCount() {
        int count = 0;
        for (PF_MapPoint point : _points) {
            if (point.deleted || point.source == PF_Source.SharedMapCenter)
                continue;
            count++;
        }
        return count;
    }

    public PF_MapPoint getPoint(long pointId) {
        return _points.getPoint(pointId);
    }

    public void removePoint(PF_MapPoint point) {
        _points.removePoint(point);
    }

    public Iterable<PF_MapLine> getLines() {
        return _lines;
    }

    public PF_MapLine getLine(long lineId) {
        return _lines.getLine(lineId);
    }

    /**
     * Skips deleted lines and lines whose source is PDFBorder.
     */
    public int getLineCount() {
        int count = 0;
        for (PF_MapLine line : _lines) {
            if (line.deleted || line.source == PF_Source.PDFBorder)
                continue;
            count++;
        }
        return count;
    }

    public void removeLine(PF_MapLine line) {
        _lines.removeLine(line);
    }

    public Iterable<PF_MapPhoto> getPhotos() {
        return _photos;
    }

    public PF_MapPhoto getPhoto(long photoID) {
        return _photos.getPhoto(photoID);
    }

    /**
     * Only deleted photos are skipped; photos have no source exclusion here.
     */
    public int getPhotoCount() {
        int count = 0;
        for (PF_MapPhoto photo : _photos) {
            if (photo.deleted)
                continue;
            count++;
        }
        return count;
    }

    public void removePhoto(PF_MapPhoto photo) {
        _photos.removePhoto(photo);
    }

    public Iterable<PF_MapArea> getAreas() {
        return _areas;
    }

    public PF_MapArea getArea(long areaId) {
        return _areas.getArea(areaId);
    }

    /**
     * Only deleted areas are skipped.
     */
    public int getAreaCount() {
        int count = 0;
        for (PF_MapArea area : _areas) {
            if (area.deleted)
                continue;
            count++;
        }
        return count;
    }

    public void removeArea(PF_MapArea area) {
        _areas.removeArea(area);
    }

    @Override
    public void update(Context context, PF_MapFeature feature) {
        if (feature.getLayerInfo() != this)
            throw new IllegalArgumentException("Feature does not belong to mapset");
        if (feature instanceof PF_MapPoint)
            _points.updatePoint((PF_MapPoint) feature);
        else if (feature instanceof PF_MapLine)
            _lines.updateLine((PF_MapLine) feature);
        else if (feature instanceof PF_MapPhoto)
            _photos.updatePhoto((PF_MapPhoto) feature);
        else if (feature instanceof PF_MapArea)
            _areas.updateArea((PF_MapArea) feature);
        _mapUpdated = new Date();
    }

    @Override
    public void setSharing(boolean sharingMap) {
        _sharing = sharingMap;
    }

    @Override
    public boolean isSharing() {
        return _sharing;
    }

    public boolean isSyncRequired() {
        return syncRequired;
    }

    /**
     * Returns at the first hit: the set's own flag, then any point, line, photo or area with a
     * non-null syncError.
     */
    public boolean isSyncError() {
        if (syncError)
            return true;
        for (PF_MapPoint point : _points) {
            if (point.syncError != null)
                return true;
        }
        for (PF_MapLine line : _lines) {
            if (line.syncError != null)
                return true;
        }
        for (PF_MapPhoto photo : _photos) {
            if (photo.syncError != null)
                return true;
        }
        for (PF_MapArea area : _areas) {
            if (area.syncError != null)
                return true;
        }
        return false;
    }

    /**
     * Uses MapName and MapNotes here rather than the JSON keys MapSetName and MapSetNotes;
     * Builder.metadata matches each of these six keys case-insensitively.
     */
    public PF_Metadata getMetadata() {

        // Add mandatory metadata
        PF_Metadata metadata = new PF_Metadata();
        metadata.add(SHARING, _sharing);
        metadata.add(SUGGESTED_NAME, _suggestedName);
        metadata.add("MapName", _mapName);
        metadata.add("MapNotes", _mapNotes);
        metadata.add(MAP_CREATED, _mapCreated);
        metadata.add(MAP_UPDATED, _mapUpdated);

        return metadata;
    }

    @Override
    public String getLayerName() {
        return getTitle();
    }

    @Override
    public long getLayerID() {
        // The ID's int hashCode widened to long, so the value always lies within the int range.
        return _mapID.hashCode();
    }

    @Override
    public List<PF_Field> getSummaryFields(PF_MapFeature feature) {
        return null;
    }

    @Override
    public List<PF_Field> getDetailFields(PF_MapFeature feature) {
        return null;
    }

    @Override
    public int getSymbolColor(PF_MapFeature feature) {
        return 0;
    }

    @Override
    public int getTextColor(PF_MapFeature feature) {
        return 0xFF000000;
    }

    @Override
    public int getBackColor(PF_MapFeature feature) {
        if (feature.syncError != null)
            return 0xFFFFEBEE;
        if (feature.syncRequired)
            return 0xFFFFF3E0;
        if (feature.shared)
            return 0xFFF1F9E0;
        if (feature.uploaded)
            return 0xFFFFE7F6;
        return 0xFFFFFFFF;
    }

    @Override
    public int getSelectedColor(PF_MapFeature feature) {
        if (feature.syncError != null)
            return 0xFFFFCDD2;
        if (feature.syncRequired)
            return 0xFFFFE0B2;
        if (feature.shared)
            return 0xFFDCEDC8;
        if (feature.uploaded)
            return 0xFFFFD6F0;
        return 0xFFEEEEEE;
    }

    @Override
    public int getGlowColor(PF_MapFeature feature) {
        if (feature.syncError != null)
            return 0xFFEF9A9A;
        if (feature.syncRequired)
            return 0xFFFF9800;
        if (feature.shared)
            return 0xFF8BC34A;
        if (feature.uploaded)
            return 0xFFFFBEE8;
        return 0;
    }

    /**
     * Uploaded or deleted features and those whose source is PDFBorder or SharedMapCenter are
     * read-only.
     */
    @Override
    public boolean canEdit(PF_MapFeature feature) {
        return !feature.uploaded && !feature.deleted &&
                feature.source != PF_Source.PDFBorder &&
                feature.source != PF_Source.SharedMapCenter;
    }

    @Override
    public boolean canUpload(PF_MapFeature feature) {
        // When the set itself is shared, no feature can be uploaded, whatever its own flags.
        return !feature.uploaded && !feature.shared && !_sharing;
    }

    @Override
    public boolean confirmDelete(PF_MapFeature feature) {
        // Only shared features ask for confirmation before deletion.
        return feature.shared;
    }

    @Override
    public boolean canDelete(PF_MapFeature feature) {
        return true;
    }

    /**
     * Keeps the set being built in a public field; each method writes straight into it and build()
     * returns that same instance, so a Builder should yield only one set.
     */
    public static class Builder {

        public PF_MapSet mapSet;

        public Builder() {
            mapSet = new PF_MapSet();
        }

        public Builder load(PF_MapInfo mapInfo, Context context) throws Exception {
            // Replaces the builder's set with one fully read and built from the map file,
            // discarding anything set earlier on this builder.
            mapSet = PF_MapSet.fromJson(mapInfo.getMapID().getFolder(context).getFile(MAP_FILE).readJson());
            return this;
        }

        public Builder load(PF_MapID mapID, Context context) throws Exception {
            mapSet = PF_MapSet.fromJson(mapID.getFolder(context).getFile(MAP_FILE).readJson());
            return this;
        }

        /**
         * Copies the header fields and makes view settings centered on the map's extents, so
         * build() needs no features. The suggested name and sync flag keep their defaults.
         */
        public Builder mapInfo(PF_MapInfo mapInfo) throws Exception {
            mapSet._mapName = mapInfo.getMapName();
            mapSet._mapNotes = mapInfo.getMapNotes();
            mapSet._mapID = mapInfo.getMapID();
            mapSet._mapType = mapInfo.getMapType();
            mapSet._sharing = mapInfo.isSharing();
            mapSet._mapCreated = mapInfo.getMapCreated();
            mapSet._mapUpdated = mapInfo.getMapUpdated();
            mapSet._viewSettings = new PF_ViewSettings.Builder().viewCenter(mapInfo.getExtents().getCenter()).build();
            return this;
        }

        /**
         * Copies another set's header fields and passes its four collections to this set's update
         * methods; sharing and the sync flags are not copied.
         */
        public Builder mapSet(PF_MapSet source) {
            mapSet._mapID = source._mapID;
            mapSet._suggestedName = source._suggestedName;
            mapSet._mapName = source._mapName;
            mapSet._mapNotes = source._mapNotes;
            mapSet._mapType = source._mapType;
            mapSet._points.updatePoints(source._points);
            mapSet._lines.updateLines(source._lines);
            mapSet._photos.updatePhotos(source._photos);
            mapSet._areas.updateAreas(source._areas);
            mapSet._mapCreated = source._mapCreated;
            mapSet._mapUpdated = source._mapUpdated;
            mapSet._viewSettings = source._viewSettings;
            return this;
        }

        public Builder addPoint(PF_MapPoint point) {
            // Goes through updatePoint, the same call update() uses, so adding a point whose ID
            // already exists follows that method's rules.
            mapSet._points.updatePoint(point);
            return this;
        }

        public Builder addLine(PF_MapLine line) {
            mapSet._lines.updateLine(line);
            return this;
        }

        public Builder addPhoto(PF_MapPhoto photo) {
            mapSet._photos.updatePhoto(photo);
            return this;
        }

        public Builder addArea(PF_MapArea area) {
            mapSet._areas.updateArea(area);
            return this;
        }

        public Builder mapNotes(String mapNotes) {
            mapSet._mapNotes = mapNotes;
            return this;
        }

        public Builder mapType(PF_MapType mapType) {
            mapSet._mapType = mapType;
            return this;
        }

        public Builder created(Date created) {
            mapSet._mapCreated = created;
            return this;
        }

        public Builder updated(Date updated) {
            mapSet._mapUpdated = updated;
            return this;
        }

        public Builder suggestedName(String suggestedName) {
            mapSet._suggestedName = suggestedName;
            return this;
        }

        public Builder viewSettings(PF_ViewSettings viewSettings) {
            mapSet._viewSettings = viewSettings;
            return this;
        }

        public Builder mapName(String mapName) {
            // Same filter and 50-character cut as setMapName, but the updated date is left as it
            // is.
            String newSetName = mapName.replaceAll("[^a-zA-Z0-9-_() #]", "");

            if (newSetName.length() > 50)
                newSetName = newSetName.substring(0, 50);

            mapSet._mapName = newSetName;
            return this;
        }

        public Builder sharing(boolean sharing) {
            mapSet._sharing = sharing;
            return this;
        }

        public Builder syncRequired(boolean syncRequired) {
            mapSet.syncRequired = syncRequired;
            return this;
        }

        public Builder mapID(PF_MapID mapID) {
            mapSet._mapID = mapID;
            return this;
        }

        public Builder metadata(final String source, final String value) {
            // The key is lowercased and trimmed, so " MapName " matches. Dates are parsed as
            // millisecond longs and a non-numeric value throws NumberFormatException; unknown keys
            // are ignored and return the builder unchanged.
            String key = source.toLowerCase().trim();
            if ("mapid".equals(key))
                return mapID(PF_MapID.fromString(value));
            if ("sharing".equals(key))
                return sharing(Boolean.parseBoolean(value));
            if ("suggestedname".equals(key))
                return suggestedName(value);
            if ("mapname".equals(key))
                return mapName(value);
            if ("mapnotes".equals(key))
                return mapNotes(value);
            if ("mapcreated".equals(key))
                return created(new Date(Long.parseLong(value)));
            if ("mapupdated".equals(key))
                return updated(new Date(Long.parseLong(value)));
            return this;
        }

        /**
         * Throws if the creation date is after the current time, or if there are no view settings
         * and every collection is empty.
         */
        public PF_MapSet build() throws Exception {

            // Validate the Map Set
            if (mapSet._mapCreated.after(new Date()))
                throw new Exception("Map can not be created in the future.");

            // If the ViewSettings are not set then create it from the features
            if (mapSet._viewSettings == null) {
                // One non-empty collection of any kind is enough to derive view settings from the
                // features.
                if (mapSet._points.count() > 0 || mapSet._lines.count() > 0 || mapSet._photos.count() > 0 || mapSet._areas.count() > 0)
                    mapSet._viewSettings = new PF_ViewSettings.Builder().fromMapSet(mapSet).build();
                else
                    throw new Exception("Map does not have any features or extents.");
            }

            return mapSet;
        }
    }
}
