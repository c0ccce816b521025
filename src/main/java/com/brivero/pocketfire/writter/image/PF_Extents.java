/*
 * Holds a latitude/longitude bounding box in degrees and offers ways to build one, combine two,
 * test points and boxes against it, measure it in metres and convert it to and from JSON. The
 * boxes come from map features, map view bounds, corner points, a centre and radius, or fixed
 * regions. Most factories build an instance and set its four public fields directly. Only
 * fromLatLng and the helpers that call it check ranges and order, so other instances can hold
 * inverted or zero-size boxes that isValid then rejects. Inverted or zero-size boxes reaching clip
 * or merge make fromLatLng throw IllegalArgumentException.
 */
package com.brivero.pocketfire.writter.image;

import android.location.Location;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PF_Extents {
    /**
     * Edges in degrees, south/north and west/east; longitude is never wrapped, so the box always
     * runs from minLongitude eastward to maxLongitude.
     */
    public double minLatitude, maxLatitude, minLongitude, maxLongitude;

    /**
     * Tries three sources in order, moving on while the result is null or invalid: the map set's
     * features, then the extents saved in its view settings, then the whole world with an error
     * logged, so it never returns null.
     */
    public static PF_Extents fromMapSet(PF_MapSet mapSet, int paddingPercent) {
        PF_Extents extents = fromFeatures(
                mapSet.getPoints(),
                mapSet.getLines(),
                mapSet.getPhotos(),
                mapSet.getAreas(),
                paddingPercent
        );

        if((extents == null || !extents.isValid()) && mapSet.getViewSettings() != null) {
            extents = mapSet.getViewSettings().getExtents();
        }

        if (extents == null || !extents.isValid()) {
            PF_Log.e("PF_Extents", "Invalid Extents for PF_MapSet!");
            extents = PF_Extents.entireWorld();
        }

        return extents;
    }

    public static PF_Extents fromFeatures(
            Iterable<PF_MapPoint> points,
            Iterable<PF_MapLine> lines,
            Iterable<PF_MapPhoto> photos,
            Iterable<PF_MapArea> areas,
            int paddingPercent) {
        // The box starts inverted (min 90 > max -90) so the first included feature sets every
        // edge; if nothing is included it stays inverted.
        PF_Extents extents = new PF_Extents();
        extents.minLatitude = 90;
        extents.maxLatitude = -90;
        extents.minLongitude = 180;
        extents.maxLongitude = -180;

        if (points != null) {
            for (PF_MapPoint mapPoint : points) {
                // Deleted points and the shared map centre marker do not count toward the box.
                if (mapPoint.deleted || mapPoint.source == PF_Source.SharedMapCenter) {
                    continue;
                }

                extents.minLatitude = (float) Math.min(extents.minLatitude, mapPoint.coordinate.latitude);
                extents.maxLatitude = (float) Math.max(extents.maxLatitude, mapPoint.coordinate.latitude);
                extents.minLongitude = (float) Math.min(extents.minLongitude, mapPoint.coordinate.longitude);
                extents.maxLongitude = (float) Math.max(extents.maxLongitude, mapPoint.coordinate.longitude);
            }
        }
        if (lines != null) {
            for (PF_MapLine mapLine : lines) {
                // Lines from a PDF border are left out along with deleted lines.
                if (mapLine.deleted || mapLine.source == PF_Source.PDFBorder) {
                    continue;
                }

                extents.minLatitude = (float) Math.min(extents.minLatitude, mapLine.extents.getSouth());
                extents.maxLatitude = (float) Math.max(extents.maxLatitude, mapLine.extents.getNorth());
                extents.minLongitude = (float) Math.min(extents.minLongitude, mapLine.extents.getWest());
                extents.maxLongitude = (float) Math.max(extents.maxLongitude, mapLine.extents.getEast());
            }
        }
        if (photos != null) {
            for (PF_MapPhoto mapPhoto : photos) {
                if (mapPhoto.deleted) {
                    continue;
                }
                extents.minLatitude = (float) Math.min(extents.minLatitude, mapPhoto.coordinate.latitude);
                extents.maxLatitude = (float) Math.max(extents.maxLatitude, mapPhoto.coordinate.latitude);
                extents.minLongitude = (float) Math.min(extents.minLongitude, mapPhoto.coordinate.longitude);
                extents.maxLongitude = (float) Math.max(extents.maxLongitude, mapPhoto.coordinate.longitude);
            }
        }
        if (areas != null) {
            for (PF_MapArea mapArea : areas) {
                if (mapArea.deleted) {
                    continue;
                }

                extents.minLatitude = (float) Math.min(extents.minLatitude, mapArea.extents.getSouth());
                extents.maxLatitude = (float) Math.max(extents.maxLatitude, mapArea.extents.getNorth());
                extents.minLongitude = (float) Math.min(extents.minLongitude, mapArea.extents.getWest());
                extents.maxLongitude = (float) Math.max(extents.maxLongitude, mapArea.extents.getEast());
            }
        }

        // Returns null when no feature was included, and also when all features share one latitude
        // or one longitude, for example a lone point, because isValid needs a nonzero span.
        if (!extents.isValid()) {
            return null;
        }

        //Add padding
        extents.minLatitude -= 1e-05;
        // A fixed margin of 1e-05 degrees on each side gives a box around nearly coincident
        // features some size before the percentage padding.
        extents.maxLatitude += 1e-05;
        extents.minLongitude -= 1e-05;
        extents.maxLongitude += 1e-05;

        // The min edge moves out by paddingPercent of the current span, and the max edge is then
        // computed from the span after that move; for a span of 1.0 and 10, min moves 0.1 and max
        // moves 0.11.
        extents.minLatitude -= (extents.getLatitudeDelta() * paddingPercent) / 100f;
        extents.maxLatitude += (extents.getLatitudeDelta() * paddingPercent) / 100f;
        extents.minLongitude -= (extents.getLongitudeDelta() * paddingPercent) / 100f;
        extents.maxLongitude += (extents.getLongitudeDelta() * paddingPercent) / 100f;

        // Latitude is clamped to ±85 (the same limits as epsg3857) and longitude to ±180, so
        // padding can't push edges out of range.
        extents.minLatitude = Math.max(extents.minLatitude, -85f);
        extents.maxLatitude = Math.min(extents.maxLatitude, 85f);
        extents.minLongitude = Math.max(extents.minLongitude, -180f);
        extents.maxLongitude = Math.min(extents.maxLongitude, 180f);
        return extents;
    }

    public static PF_Extents entireWorld() {
        // Full latitude and longitude range, checked by fromLatLng like the other fixed regions.
        return PF_Extents.fromLatLng(-90f, 90f, -180f, 180f);
    }
    public static PF_Extents epsg3857() {
        return PF_Extents.fromLatLng(-85f, 85f, -180f, 180f);
    }
    public static PF_Extents newZealand() {
        return PF_Extents.fromLatLng(-47.53, -34.03, 166.31, 178.61);
    }
    public static PF_Extents quebec() {
        return PF_Extents.fromLatLng(45,63,-80,-57);
    }

    public static PF_Extents fromGoogleMap(GoogleMap googleMap){
        // Uses whatever region the map's current projection reports as visible.
        return fromProjection(googleMap.getProjection());
    }
    public static PF_Extents fromProjection(Projection projection) {
        return fromBounds(projection.getVisibleRegion().latLngBounds);
    }
    public static PF_Extents fromBounds(LatLngBounds bounds) {
        // Taking min and max on each axis means the two corners may be given in either order.
        PF_Extents extents = new PF_Extents();
        extents.minLatitude = Math.min(bounds.northeast.latitude, bounds.southwest.latitude);
        extents.maxLatitude = Math.max(bounds.northeast.latitude, bounds.southwest.latitude);
        extents.minLongitude = Math.min(bounds.northeast.longitude, bounds.southwest.longitude);
        extents.maxLongitude = Math.max(bounds.northeast.longitude, bounds.southwest.longitude);
        return extents;
    }

    /**
     * Only the centre is checked; the edges are clamped to the world range. A negative radius
     * leaves min above max, and fromLatLng then throws.
     */
    public static PF_Extents fromCenter(double latitudeCentre, double longitudeCentre, double latitudeRadiusDegrees, double longitudeRadiusDegrees) {
        if (latitudeCentre > 90 || latitudeCentre < -90) {
            throw new IllegalArgumentException("Invalid latitudeCentre for extents");
        }
        if (longitudeCentre > 180 || longitudeCentre < -180) {
            throw new IllegalArgumentException("Invalid longitudeCentre for extents");
        }

        return PF_Extents.fromLatLng(
                Math.max(latitudeCentre - latitudeRadiusDegrees, -90),
                Math.min(latitudeCentre + latitudeRadiusDegrees, 90),
                Math.max(longitudeCentre - longitudeRadiusDegrees, -180),
                Math.min(longitudeCentre + longitudeRadiusDegrees, 180)
        );
    }

    /**
     * The single checked constructor: it throws IllegalArgumentException for out-of-range values
     * or min above max, but equal min and max pass here although isValid would reject them.
     */
    public static PF_Extents fromLatLng(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        PF_Extents extents = new PF_Extents();
        extents.minLatitude = minLatitude;
        extents.maxLatitude = maxLatitude;
        extents.minLongitude = minLongitude;
        extents.maxLongitude = maxLongitude;

        if (extents.minLatitude > 90 || extents.minLatitude < -90) {
            throw new IllegalArgumentException("Invalid minLatitude for extents. " + extents.minLatitude);
        }
        if (extents.maxLatitude > 90 || extents.maxLatitude < -90) {
            throw new IllegalArgumentException("Invalid maxLatitude for extents. " + extents.maxLatitude);
        }
        if (extents.minLongitude > 180 || extents.minLongitude < -180) {
            throw new IllegalArgumentException("Invalid minLongitude for extents. " + extents.minLongitude);
        }
        if (extents.maxLongitude > 180 || extents.maxLongitude < -180) {
            throw new IllegalArgumentException("Invalid maxLongitude for extents. " + extents.maxLongitude);
        }

        if(extents.minLatitude > extents.maxLatitude) {
            throw new IllegalArgumentException("minLatitude must be less than maxLatitude");
        }
        if(extents.minLongitude > extents.maxLongitude) {
            throw new IllegalArgumentException("minLongitude must be less than maxLongitude");
        }
        return extents;
    }

    /**
     * Gives the smallest box holding all four corners, for example of a rotated rectangle. No
     * range or order check is made.
     */
    public static PF_Extents fromOuterCorners(LatLng corner1, LatLng corner2, LatLng corner3, LatLng corner4) {
        double maxLatitude = Math.max(Math.max(corner1.latitude,
                corner2.latitude),
                Math.max(corner3.latitude,
                        corner4.latitude));

        double minLatitude = Math.min(Math.min(corner1.latitude,
                corner2.latitude),
                Math.min(corner3.latitude,
                        corner4.latitude));

        double maxLongitude = Math.max(Math.max(corner1.longitude,
                corner2.longitude),
                Math.max(corner3.longitude,
                        corner4.longitude));

        double minLongitude = Math.min(Math.min(corner1.longitude,
                corner2.longitude),
                Math.min(corner3.longitude,
                        corner4.longitude));


        PF_Extents extents = new PF_Extents();
        extents.maxLatitude = maxLatitude;
        extents.minLatitude = minLatitude;
        extents.maxLongitude = maxLongitude;
        extents.minLongitude = minLongitude;
        return extents;
    }

    /**
     * Gives a box inside the four corners: each axis is sorted and the second and third values are
     * kept. Latitudes 10, 11, 19, 20 give 11..19, while an axis-aligned rectangle (10, 10, 20, 20)
     * gives 10..20 as the outer box would. Returns null when those middle values are equal.
     */
    public static PF_Extents fromInnerCorners(LatLng corner1, LatLng corner2, LatLng corner3, LatLng corner4) {
        List<Double> inputlatitudes = new ArrayList<>(4);
        inputlatitudes.add(corner1.latitude);
        inputlatitudes.add(corner2.latitude);
        inputlatitudes.add(corner3.latitude);
        inputlatitudes.add(corner4.latitude);
        Collections.sort(inputlatitudes);

        List<Double> inputlongitudes = new ArrayList<>(4);
        inputlongitudes.add(corner1.longitude);
        inputlongitudes.add(corner2.longitude);
        inputlongitudes.add(corner3.longitude);
        inputlongitudes.add(corner4.longitude);
        Collections.sort(inputlongitudes);

        double maxLatitude = inputlatitudes.get(2);
        double minLatitude = inputlatitudes.get(1);
        if (maxLatitude == minLatitude) {
            return null;
        }

        double maxLongitude = inputlongitudes.get(2);
        double minLongitude = inputlongitudes.get(1);
        if (maxLongitude == minLongitude) {
            return null;
        }

        PF_Extents extents = new PF_Extents();
        extents.maxLatitude = maxLatitude;
        extents.minLatitude = minLatitude;
        extents.maxLongitude = maxLongitude;
        extents.minLongitude = minLongitude;
        return extents;
    }

    /**
     * Intersection of the two boxes. Disjoint boxes leave min above max, so fromLatLng throws.
     * Boxes that only touch give a zero-width result, which is returned but fails isValid.
     */
    public static PF_Extents clip(PF_Extents original, PF_Extents clip) {
        return fromLatLng(Math.max(original.minLatitude, clip.minLatitude),
                Math.min(original.maxLatitude, clip.maxLatitude),
                Math.max(original.minLongitude, clip.minLongitude),
                Math.min(original.maxLongitude, clip.maxLongitude));
    }

    /**
     * Union of two boxes; both inputs are treated the same way.
     */
    public static PF_Extents merge(PF_Extents extents1, PF_Extents extents2) {
        // Throws through fromLatLng if either input has an out-of-range or inverted edge.
        return fromLatLng(Math.min(extents1.minLatitude, extents2.minLatitude),
                Math.max(extents1.maxLatitude, extents2.maxLatitude),
                Math.min(extents1.minLongitude, extents2.minLongitude),
                Math.max(extents1.maxLongitude, extents2.maxLongitude));
    }

    /**
     * Strict checks, so a box with zero height or width counts as invalid, as does an inverted
     * one.
     */
    public boolean isValid(){
        if (minLatitude >= maxLatitude) {
            return false;
        }

        if (minLongitude >= maxLongitude) {
            return false;
        }
        return true;
    }
    public double getCenterLatitude() {
        // The float literal is widened to double, so this is a plain midpoint; it ignores
        // longitude wrapping.
        return (minLatitude + maxLatitude) / 2f;
    }

    public double getCenterLongitude() {
        return (minLongitude + maxLongitude) / 2f;
    }

    public LatLng getCenter() {
        return new LatLng(getCenterLatitude(), getCenterLongitude());
    }

    public LatLng getNorthWest() {
        return new LatLng(maxLatitude,
                minLongitude);
    }

    public LatLng getSouthEast() {
        return new LatLng(minLatitude,
                maxLongitude);
    }

    public LatLng getNorthEast() {
        return new LatLng(maxLatitude,
                maxLongitude);
    }

    public LatLng getSouthWest() {
        return new LatLng(minLatitude,
                minLongitude);
    }

    public double getLatitudeDelta() {
        return maxLatitude - minLatitude;
    }

    public double getLongitudeDelta() {
        return maxLongitude - minLongitude;
    }

    /**
     * The location error is half the larger of width and height in metres, cast to short. Values
     * above 32767 m saturate at that limit.
     */
    public PF_Location getLocation() {
        PF_Location.Builder builder = new PF_Location.Builder()
                .latitude(getCenterLatitude())
                .longitude(getCenterLongitude())
                .locationError((short) Math.min(Math.max(getWidth() / 2, getHeight() / 2), Short.MAX_VALUE));
        return builder.build();
    }

    /**
     * Location.distanceBetween gives metres on the WGS84 ellipsoid. The south and north edges
     * differ in length away from the equator, so the longer of the two is returned.
     */
    public double getWidth() {
        float [] distanceSouth = new float[1];
        float [] distanceNorth = new float[1];
        Location.distanceBetween(minLatitude, minLongitude, minLatitude, maxLongitude, distanceSouth);
        Location.distanceBetween(maxLatitude, minLongitude, maxLatitude, maxLongitude, distanceNorth);
        return Math.max(distanceSouth[0], distanceNorth[0]);
    }
    /**
     * Measures the west and east edges, reusing the South/North array names, and returns the
     * longer one.
     */
    public double getHeight() {
        float [] distanceSouth = new float[1];
        float [] distanceNorth = new float[1];
        Location.distanceBetween(minLatitude, minLongitude, maxLatitude, minLongitude, distanceSouth);
        Location.distanceBetween(minLatitude, maxLongitude, maxLatitude, maxLongitude, distanceNorth);
        return Math.max(distanceSouth[0], distanceNorth[0]);
    }

    public double getSouth() {
        return minLatitude;
    }

    public double getNorth() {
        return maxLatitude;
    }

    public double getEast() {
        return maxLongitude;
    }

    public double getWest() {
        return minLongitude;
    }

    public double getMinLatitude() {
        return minLatitude;
    }

    public double getMaxLatitude() {
        return maxLatitude;
    }

    public double getMinLongitude() {
        return minLongitude;
    }

    public double getMaxLongitude() {
        return maxLongitude;
    }

    /**
     * Delegates to the LatLng overload after getting the location's coordinate.
     */
    public boolean contains(PF_Location location) {
        return contains(location.getLatLng());
    }

    /**
     * All four edges are inclusive, so points on the border count as inside.
     */
    public boolean contains(LatLng location) {
        if (location.latitude < minLatitude) {
            return false;
        }
        if (location.latitude > maxLatitude) {
            return false;
        }
        if (location.longitude < minLongitude) {
            return false;
        }
        if (location.longitude > maxLongitude) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on every edge, so boxes that only share an edge or corner count as overlapping.
     */
    public boolean overlaps(PF_Extents compareTo) {
        if (compareTo.maxLatitude < minLatitude) {
            return false;
        }
        if (compareTo.minLatitude > maxLatitude) {
            return false;
        }
        if (compareTo.maxLongitude < minLongitude) {
            return false;
        }
        if (compareTo.minLongitude > maxLongitude) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive, so two identical boxes each enclose the other.
     */
    public boolean encloses(PF_Extents compareTo) {
        if (compareTo.minLatitude < minLatitude) {
            return false;
        }
        if (compareTo.maxLatitude > maxLatitude) {
            return false;
        }
        if (compareTo.minLongitude < minLongitude) {
            return false;
        }
        if (compareTo.maxLongitude > maxLongitude) {
            return false;
        }
        return true;
    }

    public PF_Extents clip(PF_Extents clip) {
        // Throws like the static clip when the boxes don't intersect.
        return clip(this, clip);
    }

    public PF_Extents merge(PF_Extents other) {
        return merge(this, other);
    }

    public LatLngBounds toLatLngBounds() {
        // The Maps LatLngBounds is built from south-west and north-east corners. Invalid boxes,
        // including zero-size ones, yield null instead.
        if(isValid()){
            return new LatLngBounds(getSouthWest(), getNorthEast());
        }else{
            return null;
        }
    }

    /**
     * Product of the longer east-west edge and the longer north-south edge in square metres, not a
     * true area on the sphere.
     */
    public double getArea() {
        return getWidth() * getHeight();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PF_Extents)) {
            return false;
        }

        // Each edge is compared after rounding to a thousandth of a degree. 45.0004 and 45.0001
        // both round to 45000 and match, while 45.0004 and 45.0006 (45000 and 45001) do not.
        PF_Extents extents = (PF_Extents) obj;
        if (Math.round(extents.maxLatitude * 1000) == Math.round(maxLatitude * 1000)) {
            if (Math.round(extents.minLatitude * 1000) == Math.round(minLatitude * 1000)) {
                if (Math.round(extents.maxLongitude * 1000) == Math.round(maxLongitude * 1000)) {
                    if (Math.round(extents.minLongitude * 1000) == Math.round(minLongitude * 1000)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public PF_Extents addPadding(int paddingPercent) {
        // Builds a new box and leaves this one unchanged. Unlike fromFeatures, both sides use the
        // original span, so a span of 2.0 with 25 moves each edge 0.5. There is no fixed margin,
        // and latitude is clamped to ±90 instead of ±85.
        PF_Extents extents = new PF_Extents();
        extents.minLatitude = getMinLatitude();
        extents.maxLatitude = getMaxLatitude();
        extents.minLongitude = getMinLongitude();
        extents.maxLongitude = getMaxLongitude();

        extents.minLatitude -= (getLatitudeDelta() * paddingPercent) / 100f;
        extents.maxLatitude += (getLatitudeDelta() * paddingPercent) / 100f;
        extents.minLongitude -= (getLongitudeDelta() * paddingPercent) / 100f;
        extents.maxLongitude += (getLongitudeDelta() * paddingPercent) / 100f;

        extents.minLatitude = Math.max(extents.minLatitude, -90f);
        extents.maxLatitude = Math.min(extents.maxLatitude, 90f);
        extents.minLongitude = Math.max(extents.minLongitude, -180f);
        extents.maxLongitude = Math.min(extents.maxLongitude, 180f);
        return extents;
    }

    @Override
    public int hashCode() {
        // Combines the raw edge values with fixed multipliers and truncates the result to int.
        return (int) ((((this.maxLatitude * 91.0 + 23.0) * 37.0 + this.minLatitude * 91.0) * 23.0
                + this.maxLongitude * 91.0) * 37.0 + this.minLongitude * 91.0);
    }

    @Override
    public String toString() {
        // Same text as toJson, with edges rounded to seven decimal places.
        return toJson().toString();
    }

    /**
     * A null element gives null. A non-object element makes Gson's getAsJsonObject throw. The
     * values are read as they are, with no range or order check.
     */
    public static PF_Extents fromJson(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        PF_Extents extents = new PF_Extents();
        // Accepts both the long and the short key names
        if (jsonObject.has("min_latitude")) {
            extents.minLatitude = jsonObject.get("min_latitude").getAsDouble();
            extents.maxLatitude = jsonObject.get("max_latitude").getAsDouble();
            extents.minLongitude = jsonObject.get("min_longitude").getAsDouble();
            extents.maxLongitude = jsonObject.get("max_longitude").getAsDouble();
        } else {
            extents.minLatitude = jsonObject.get("min_lat").getAsDouble();
            extents.maxLatitude = jsonObject.get("max_lat").getAsDouble();
            extents.minLongitude = jsonObject.get("min_lng").getAsDouble();
            extents.maxLongitude = jsonObject.get("max_lng").getAsDouble();
        }
        return extents;
    }

    public JsonElement toJson() {
        // Writes the long key names, which fromJson reads back.
        JsonObject jsonObject = new JsonObject();
        // Rounds to seven decimal places: 12.345678949 becomes 123456789.49, then 123456789, then
        // 12.3456789.
        jsonObject.add("min_latitude", new JsonPrimitive(Math.round(this.minLatitude * 1E07) / 1E07));
        jsonObject.add("max_latitude", new JsonPrimitive(Math.round(this.maxLatitude * 1E07) / 1E07));
        jsonObject.add("min_longitude", new JsonPrimitive(Math.round(this.minLongitude * 1E07) / 1E07));
        jsonObject.add("max_longitude", new JsonPrimitive(Math.round(this.maxLongitude * 1E07) / 1E07));
        return jsonObject;
    }
}
