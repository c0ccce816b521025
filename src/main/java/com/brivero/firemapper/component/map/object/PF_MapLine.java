/*
 * Builds an immutable line-shaped map feature from a PF_MapLineBuilder. The static build step runs
 * before the superclass constructor and fills in the builder's local ID and user proximity. After
 * that, the constructor checks the point list, derives a bounding box, distance and area once, and
 * stores them in final fields. Location, centre coordinate, area test, title and metadata are then
 * all computed from those stored values rather than recomputed from the points.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.UUID;

/**
 * The points list is the builder's own list instance, not a copy, so later changes to that list
 * are visible here but not reflected in the precomputed extents, distance or area.
 */
public class PF_MapLine extends PF_MapFeature {

    public final List<LatLng> points;
    public final PF_MapLineType type;
    public final PF_Extents extents;
    public final double distance;
    public final double area;


    public PF_MapLine(PF_MapLineBuilder builder) {
        super(build(builder));
        // These checks run after build(builder), which already guards against null points itself.
        if (builder.points == null) {
            throw new IllegalArgumentException("Points array can't be null!");
        }

        if (builder.points.size() < 2) {
            throw new IllegalArgumentException("Points array must have at least 2 points");
        }

        this.type = builder.type;
        this.points = builder.points;

        // Initialise extents tracking
        double minLongitude = 180;
        // Bounds start inverted (min at the maximum legal value, max at the minimum) so the first
        // point sets both ends of each range.
        double maxLongitude = -180;
        double minLatitude = 90;
        double maxLatitude = -90;

        for (LatLng point : builder.points) {
            minLongitude = Math.min(minLongitude, point.longitude);
            maxLongitude = Math.max(maxLongitude, point.longitude);

            minLatitude = Math.min(minLatitude, point.latitude);
            maxLatitude = Math.max(maxLatitude, point.latitude);
        }
        extents = PF_Extents.fromLatLng(minLatitude, maxLatitude, minLongitude, maxLongitude);
        distance = PF_DistanceFormat.getDistance(builder.points);
        area = PF_AreaFormat.getArea(builder.points);
    }

    /**
     * Adjust any parameters prior to processing
     * @param builder Builder object to adjust
     * @return Adjusted Builder object
     */
    private static PF_MapLineBuilder build(PF_MapLineBuilder builder) {
        // Lines with more than two points get a repeatable ID: the first and last points are
        // rounded to four decimals and their midpoint is hashed. For example, endpoints latitude
        // 10.12345 and 10.54321 round to 10.1235 and 10.5432, giving a midpoint latitude near
        // 10.33335. Two-point lines, and any line whose hash comes out zero, fall through to a
        // random ID on the next line.
        if (builder.localID == 0 && builder.points != null && builder.points.size() > 2) {
            double lat0 = Math.round(builder.points.get(0).latitude * 10000)/10000.;
            double lng0 = Math.round(builder.points.get(0).longitude * 10000)/10000.;

            double lat1 = Math.round(builder.points.get(builder.points.size()-1).latitude * 10000)/10000.;
            double lng1 = Math.round(builder.points.get(builder.points.size()-1).longitude * 10000)/10000.;

            double lat = lat0/2 + lat1/2;
            double lng = lng0/2 + lng1/2;

            LatLng latLng = new LatLng(lat, lng);
            builder.localID = Math.abs(latLng.hashCode());
        }
        // A non-zero ID already on the builder is kept; a zero ID is replaced by the low 64 bits
        // of a random UUID.
        builder.localID = builder.localID != 0 ? builder.localID : UUID.randomUUID().getLeastSignificantBits();

        // Set the user proximity if possible
        if (builder.userProximity < 0 && builder.track != null && builder.track.coordinate != null && builder.points != null) {
            LatLng origin = builder.track.coordinate;
            // Starting value acting as "very far"; any real point distance below it replaces it.
            int distance = 100000000;

            for (LatLng point : builder.points) {
                int p = (int) PF_DistanceFormat.getDistance(point, origin);
                distance = Math.min(distance, p);
            }
            builder.userProximity = distance;
        }

        return builder;
    }

    /**
     * Identify if the shape should be considered an area based on the last/first co-ordinates or
     * if the last/first co-ordinates are start/end points.
     * @return True if this shape should be considered an area, false otherwise
     */
    public boolean isArea() {
        LatLng first = points.get(0);
        LatLng last = points.get(points.size() - 1);

        // Perfect closed shape match
        if (first.latitude == last.latitude && first.longitude == last.longitude) {
            return true;
        }

        // Nearly closed shape relative to its length
        double shapeDistance = PF_DistanceFormat.getDistance(first, last);
        // A shape counts as an area when the gap between its ends is under a fifth of its total
        // distance. For example, a distance of 1000 with ends 150 apart gives 0.15, so it is an
        // area.
        return shapeDistance / distance < 0.2;
    }

    @Override
    public PF_Location getLocation() {
        return new PF_Location.Builder()
                .updated(updated)
                .latitude(extents.getCenterLatitude())
                .longitude(extents.getCenterLongitude())
                .locationError((short) Math.min(Math.max(extents.getWidth() / 2., extents.getHeight() / 2.), Short.MAX_VALUE))
                .build();
    }

    @Override
    public PF_Extents getExtents() {
        return extents;
    }

    @Override
    public LatLng getCoordinate() {
        return extents.getCenter();
    }

    @Override
    public int getDrawableId(Context context) {
        return type.getDrawableId(context);
    }

    @Override
    public String getTitle(boolean includeDate) {
        // A non-blank name takes priority. A deleted state outranks an uploaded state in the
        // prefix.
        if (name != null && name.trim().length() > 0) {
            if (this.deleted) {
                return "DELETED - " + name;
            }

            if (this.uploaded) {
                return "UPLOADED - " + name;
            }

            return name;

        } else {
            if (this.deleted) {
                return "DELETED - " + getFeatureType();
            }

            if (this.uploaded) {
                return "UPLOADED - " + getFeatureType();
            }

            if (includeDate && type.isTimeDependent()) {
                if (updated == null) {
                    return getFeatureType() + " - (UNKNOWN TIME)";
                }

                // 1000*60*60*24*7 is 604,800,000 ms, one week, which fits in an int. Updates newer
                // than that show a relative interval; older ones show a day-month-year date.
                String details = (System.currentTimeMillis() - updated.getTime()) < (1000 * 60 * 60 * 24 * 7)
                        ? " (" + PF_IntervalFormat.format(updated).toUpperCase() + ")"
                        : DateFormat.format(" (d MMM yyyy)", updated).toString();

                return getFeatureType() + details;
            }

            return getFeatureType();
        }
    }

    @Override
    public PF_Metadata getMetadata() {
        PF_Metadata properties = super.getMetadata();
        properties.add("Type", type.value);
        properties.add("Distance", distance);
        properties.add("Area", area);
        return properties;
    }

    @Override
    public String getFeatureType() {
        return type.name;
    }

    @Override
    public int hashCode() {
        // Combines the point list with the update time, so the same line at a different time
        // hashes differently.
        int result = points.hashCode();

        if (updated != null) {
            result = result + 31 * updated.hashCode();
        }
        return result;
    }
}
