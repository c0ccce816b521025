/*
 * Serves the map view with the points, lines, areas and photos of the map set that PF_MapService
 * returns, filtering by visibility, view extents and zoom, and answers hit tests for a tapped
 * region. Every query returns null while no map set is loaded. Layout callbacks hold a GoogleMap
 * reference between load and unload, and view settings are applied to it only in that window.
 * Photo images are JPEG files under "images/" in the current map's folder, and adding one also
 * writes EXIF tags through PF_ExifInfo. An interval callback saves the map service on every fifth
 * tick.
 */
package com.brivero.firemapper.component.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_IntervalAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.addons.PF_ViewSettingsAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.importer.PF_MapID;
import com.brivero.firemapper.component.map.json.PF_File;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map component provides the points, lines, areas and photos of the current map set.
 */
public class PF_MapComponent extends PF_Component implements PF_LayoutAddon, PF_MapPointAddon, PF_MapLineAddon, PF_MapPhotoAddon, PF_MapAreaAddon, PF_ViewSettingsAddon, PF_PhotoAddon, PF_IntervalAddon
{
    /**
     * The Google Map instance, set while the layout is loaded.
     */
    private GoogleMap _googleMap;

    public PF_MapComponent()
    {
    }

    @Override
    public void onLoadLayout(@NonNull Activity activity, @NonNull FragmentBase fragment, @NonNull RelativeLayout layout, @NonNull GoogleMap googleMap)
    {
        // Kept for onViewSettingsUpdate; onUnloadLayout clears it so later updates are ignored.
        _googleMap = googleMap;

        // Disable indoor maps
        googleMap.setIndoorEnabled(false);

        // Allow tilt, disable rotation and hide the built-in controls
        UiSettings settings = googleMap.getUiSettings();
        settings.setTiltGesturesEnabled(true);
        settings.setRotateGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setCompassEnabled(false);
    }

    @Override
    public void onUnloadLayout(@NonNull Activity activity)
    {
        _googleMap = null;
    }

    @Override
    public void onLoadPreLayout(@NonNull Activity activity, @NonNull FragmentBase fragment, @NonNull RelativeLayout layout) {

    }

    /**
     * Returns visible points whose coordinate lies inside the extents, in map set order, up to
     * maxCount; zoom is not used.
     */
    @Nullable
    @Override
    public List<PF_MapPoint> getPoints(@NonNull Context context, @NonNull PF_Extents extents, float zoom, int maxCount)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        List<PF_MapPoint> points = new ArrayList<>();
        for (PF_MapPoint point : mapSet.getPoints())
        {
            if (point.isHidden())
                continue;
            if (!extents.contains(point.coordinate))
                continue;
            points.add(point);
            // The size is checked after adding, so a maxCount of zero or less still returns one
            // match.
            if (points.size() >= maxCount)
                break;
        }

        return points;
    }

    @Nullable
    @Override
    public PF_MapPoint getPointByID(@NonNull Context context, long id)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;
        return mapSet.getPoint(id);
    }

    /**
     * Returns the first visible point inside the extents, so when several points fall in the
     * region the map set's order decides which one wins; zoom is not used.
     */
    @Nullable
    @Override
    public PF_MapPoint getPoint(@NonNull Context context, @NonNull PF_Extents extents, float zoom)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        for (PF_MapPoint point : mapSet.getPoints())
        {
            if (point.isHidden())
                continue;
            if (!extents.contains(point.coordinate))
                continue;
            return point;
        }

        return null;
    }

    @Nullable
    @Override
    public PF_MapLine getLineByID(@NonNull Context context, long id)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;
        return mapSet.getLine(id);
    }

    /**
     * Lines are filtered by bounding-extents overlap and by their minimum zoom: a line with zoom
     * 12 is skipped at map zoom 11.5 and shown at 12.
     */
    @Nullable
    @Override
    public List<PF_MapLine> getLines(@NonNull Context context, @NonNull PF_Extents extents, float zoom, int maxCount)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        List<PF_MapLine> lines = new ArrayList<>();
        for (PF_MapLine line : mapSet.getLines())
        {
            if (line.isHidden())
                continue;
            if (!line.extents.overlaps(extents))
                continue;
            if (line.zoom > zoom)
                continue;

            lines.add(line);

            if (lines.size() >= maxCount)
                break;
        }

        return lines;
    }

    /**
     * Hit test for a line. A line matches when the center of the extents, projected onto one of
     * its segments, still falls inside the extents. Zoom is not used.
     */
    @Nullable
    @Override
    public PF_MapLine getLine(@NonNull Context context, @NonNull PF_Extents extents, float zoom)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        double minLat = extents.minLatitude;
        double maxLat = extents.maxLatitude;
        double minLng = extents.minLongitude;
        double maxLng = extents.maxLongitude;
        LatLng center = extents.getCenter();

        for (PF_MapLine line : mapSet.getLines())
        {
            if (line.isHidden())
                continue;
            if (!extents.overlaps(line.extents))
                continue;

            List<LatLng> points = line.points;

            int count = points.size();
            // A line with a single point has no segments, so the inner loop never runs and it
            // cannot match.
            LatLng from = points.get(0);
            for (int i = 1; i < count; i++)
            {
                LatLng next = points.get(i);
                // These four checks skip segments whose two ends both lie past the same side of
                // the extents, since such a segment cannot cross them; from still advances so the
                // next segment starts at the right point.
                if (next.latitude < minLat && from.latitude < minLat)
                {
                    from = next;
                    continue;
                }
                if (next.latitude > maxLat && from.latitude > maxLat)
                {
                    from = next;
                    continue;
                }
                if (next.longitude < minLng && from.longitude < minLng)
                {
                    from = next;
                    continue;
                }
                if (next.longitude > maxLng && from.longitude > maxLng)
                {
                    from = next;
                    continue;
                }

                // Project the extents center onto the segment's line
                double x = next.longitude - from.longitude;
                double y = next.latitude - from.latitude;
                // t is the scalar projection of the center onto the segment direction and is not
                // clamped to 0..1, so the foot may lie on the extension past either end; e.g. from
                // (0,0), next (0,2), center (1,1) as (lat,lng) gives x=2, y=0, t=0.5 and a foot at
                // (0,1).
                double t = (x * (center.longitude - from.longitude) + y * (center.latitude - from.latitude)) / (x * x + y * y);
                LatLng result = new LatLng(from.latitude + t * y, from.longitude + t * x);
                if (extents.contains(result))
                    return line;

                // The current end becomes the start of the next segment, so the segments are
                // tested in the order the points are stored.
                from = next;
            }

        }

        return null;
    }

    /**
     * Same filtering as getPoints: visible photos inside the extents, up to maxCount, with at
     * least one returned once a match exists.
     */
    @Nullable
    @Override
    public List<PF_MapPhoto> getPhotos(@NonNull Context context, @NonNull PF_Extents extents, float zoom, int maxCount)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        List<PF_MapPhoto> photos = new ArrayList<>();
        for (PF_MapPhoto photo : mapSet.getPhotos())
        {
            if (photo.isHidden())
                continue;
            if (!extents.contains(photo.coordinate))
                continue;

            photos.add(photo);

            if (photos.size() >= maxCount)
                break;
        }

        return photos;
    }

    @Nullable
    @Override
    public PF_MapPhoto getPhotoByID(@NonNull Context context, long id)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;
        return mapSet.getPhoto(id);
    }

    /**
     * Returns the first visible photo inside the extents in map set order; zoom is not used.
     */
    @Nullable
    @Override
    public PF_MapPhoto getPhoto(@NonNull Context context, @NonNull PF_Extents extents, float zoom)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        for (PF_MapPhoto photo : mapSet.getPhotos())
        {
            if (photo.isHidden())
                continue;
            if (!extents.contains(photo.coordinate))
                continue;
            return photo;
        }

        return null;
    }

    /**
     * Looks first for "images/<localID>.jpg" and falls back to "images/<globalFeatureID>.jpg",
     * returning the fallback file whether or not it exists, so callers must check exists().
     */
    @Nullable
    private PF_File getImageFile(Context context, @NonNull PF_MapPhoto photo) throws IOException
    {
        // A missing layer info is only logged; the lookup continues with the current map ID.
        if (photo.getLayerInfo() == null)
            PF_Log.e(this, "LayerInfo is null");
        PF_MapID mapID = PF_MapService.getInstance(context).getMapID();


        String path = "images/" + photo.localID + ".jpg";
        PF_File file = mapID.getFolder(context).getFile(path);
        if (file.exists())
            return file;

        path = "images/" + photo.getGlobalFeatureID() + ".jpg";

        file = mapID.getFolder(context).getFile(path);

        return file;
    }

    /**
     * True when either of the two candidate files exists on disk.
     */
    @Override
    public boolean hasPhoto(@NonNull Context context, @NonNull PF_MapPhoto photo) throws Exception
    {
        PF_File file = getImageFile(context, photo);
        return file != null && file.exists();
    }

    /**
     * Reads whichever file getImageFile resolved, which may be the fallback path even when no file
     * is there.
     */
    @Override
    public Bitmap getPhoto(@NonNull Context context, @NonNull PF_MapPhoto photo, @Nullable PF_Listener listener) throws IOException
    {
        PF_File file = getImageFile(context, photo);
        if (file == null)
            return null;

        return file.readImage();
    }

    /**
     * Only photos whose layer info is a PF_MapSet are saved; others return without writing
     * anything.
     */
    @Override
    public void addPhoto(Context context, @NonNull PF_MapPhoto photo, Bitmap bitmap) throws Exception
    {
        if (!(photo.getLayerInfo() instanceof PF_MapSet))
            return;

        PF_MapID mapID = PF_MapService.getInstance(context).getMapID();

        String path = "images/" + photo.localID + ".jpg";
        PF_File file = mapID.getFolder(context).getFile(path);
        // An existing image is never overwritten; the caller gets an exception instead.
        if (file.exists())
            throw new Exception("File already exists with same path");

        file.saveImage(bitmap);

        // EXIF tags are written after the image is saved because writeExif edits the file on disk;
        // its failures are logged, not thrown.
        PF_ExifInfo.writeExif(context, file.getPath(), photo);
    }

    @Override
    public PF_File[] getPhotos(Context context) throws IOException
    {
        // Lists the files of the map's image folder as returned by the map ID.
        return PF_MapService.getInstance(context).getMapID().getImageFolder(context).getFiles();
    }

    @Nullable
    @Override
    public PF_MapArea getAreaByID(@NonNull Context context, long id)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;
        return mapSet.getArea(id);
    }

    /**
     * Same overlap and minimum-zoom filtering as getLines, applied to areas and capped at
     * maxCount.
     */
    @Nullable
    @Override
    public List<PF_MapArea> getAreas(@NonNull Context context, @NonNull PF_Extents extents, float zoom, int maxCount)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        List<PF_MapArea> areas = new ArrayList<>();
        for (PF_MapArea area : mapSet.getAreas())
        {
            if (area.isHidden())
                continue;
            if (!area.extents.overlaps(extents))
                continue;
            if (area.zoom > zoom)
                continue;

            areas.add(area);

            if (areas.size() >= maxCount)
                break;
        }

        return areas;
    }

    /**
     * Same segment projection test as getLine, run over the area's outline points. The first
     * matching area is returned; zoom is not used.
     */
    @Nullable
    @Override
    public PF_MapArea getArea(@NonNull Context context, @NonNull PF_Extents extents, float zoom)
    {
        PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
        if (mapSet == null)
            return null;

        double minLat = extents.minLatitude;
        double maxLat = extents.maxLatitude;
        double minLng = extents.minLongitude;
        double maxLng = extents.maxLongitude;
        LatLng center = extents.getCenter();

        for (PF_MapArea area : mapSet.getAreas())
        {
            if (area.isHidden())
                continue;
            if (!extents.overlaps(area.extents))
                continue;

            List<LatLng> points = area.points;

            int count = points.size();
            // Consecutive outline points are paired, so the closing edge from the last point back
            // to the first is tested only if the stored outline repeats its first point.
            LatLng from = points.get(0);
            for (int i = 1; i < count; i++)
            {
                LatLng next = points.get(i);
                // The same four side checks as in getLine skip edges that lie wholly beyond one
                // side of the extents.
                if (next.latitude < minLat && from.latitude < minLat)
                {
                    from = next;
                    continue;
                }
                if (next.latitude > maxLat && from.latitude > maxLat)
                {
                    from = next;
                    continue;
                }
                if (next.longitude < minLng && from.longitude < minLng)
                {
                    from = next;
                    continue;
                }
                if (next.longitude > maxLng && from.longitude > maxLng)
                {
                    from = next;
                    continue;
                }

                // Project the extents center onto the segment's line
                double x = next.longitude - from.longitude;
                double y = next.latitude - from.latitude;
                // The same unclamped projection as in getLine; the area matches when the projected
                // center lies inside the extents, so a tap well inside a large area but far from
                // every edge does not match.
                double t = (x * (center.longitude - from.longitude) + y * (center.latitude - from.latitude)) / (x * x + y * y);
                LatLng result = new LatLng(from.latitude + t * y, from.longitude + t * x);
                if (extents.contains(result))
                    return area;

                from = next;
            }

        }

        return null;
    }

    @Override
    public void onViewSettingsUpdate(@NonNull PF_ViewSettings viewSettings)
    {
        // Settings are ignored while no map is loaded, between onUnloadLayout and the next
        // onLoadLayout.
        if (_googleMap == null)
            return;
        viewSettings.applySettings(_googleMap);
    }

    @Override
    public void onInterval(Activity activity, long tick)
    {
        // Ticks 0, 5, 10 and so on trigger a save; the length of a tick is set by the caller.
        if (tick % 5 == 0)
            PF_MapService.getInstance(activity).save();
    }
}
