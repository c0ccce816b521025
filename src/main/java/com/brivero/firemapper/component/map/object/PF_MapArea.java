/*
 * Represents a closed polygon feature and precomputes its bounding extents, perimeter and area
 * when constructed. A static step runs on the builder before the superclass constructor: it fills
 * in a local ID if none was given and stores the distance from the builder's track position to the
 * nearest vertex as userProximity. The constructor then checks the ring and derives extents, while
 * getLocation, getCoordinate and getTitle report the polygon through its extents and name.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;

import com.brivero.firemapper.component.line_editor.PF_GeomUtil;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.UUID;

public class PF_MapArea extends PF_MapFeature {

    public final PF_Extents extents;
    public final PF_MapAreaType type;
    public final List<LatLng> points;
    public final double perimeter;
    public final double area;

	private static PF_MapAreaBuilder build(PF_MapAreaBuilder builder) {
		// Runs only when no ID was supplied and points exist; the result is the absolute hash of
		// the rounded midpoint, so the same first and last points give the same ID.
		if (builder.localID == PF_Default.FEATURE_ID && builder.points != null) {
			// Derive the ID from the midpoint of the first and last points, rounded to 4 decimal places
			double lat1 = Math.round(builder.points.get(0).latitude*10000)/10000.0;
			double long1 = Math.round(builder.points.get(0).longitude * 10000) / 10000.0;
			double lat2 = Math.round(builder.points.get(builder.points.size() - 1).latitude * 10000) / 10000.0;
			double long2 = Math.round(builder.points.get(builder.points.size() - 1).longitude * 10000) / 10000.0;
			LatLng sum = new LatLng(lat1 / 2 + lat2 / 2, long1 / 2 + long2 / 2);
			builder.localID = Math.abs(sum.hashCode());
		}
        // Falls back to a random ID when none was supplied and none could be derived, for example
        // when points is null.
        builder.localID = (builder.localID != PF_Default.FEATURE_ID)?builder.localID: UUID.randomUUID().getLeastSignificantBits();
		if (builder.track != null && builder.track.coordinate != null && builder.points != null) {
			// Starts high so the first measured distance replaces it; the smallest distance from
			// the track position to any vertex wins, and userProximity is untouched without a
			// track coordinate.
			int proximity = 100000000;
			LatLng position = builder.track.coordinate;
			for (LatLng point : builder.points) {
				proximity = Math.min(proximity, (int) PF_DistanceFormat.getDistance(point, position));
			}
			builder.userProximity = proximity;
		}
		return builder;
	}

	public PF_MapArea(PF_MapAreaBuilder builder) {
		super(build(builder));
		// A valid ring has at least 3 points, with the last equal to the first within 0.000001, so
		// the ring must be closed explicitly.
		if (builder.points == null) throw new IllegalArgumentException("Points array can't be null!");
		if (builder.points.size() < 3) throw new IllegalArgumentException("Points array must have at least 3 points");

		if (PF_GeomUtil.equals(builder.points.get(0), builder.points.get(builder.points.size()-1),0.000_001)) {
			// OK
		} else {
			throw new IllegalArgumentException("Point array must be a closed polygon!");
		}
		this.type = builder.type;
		this.points = builder.points;
        // Bounds start inverted so the first point sets both min and max; points with longitude
        // 150.1 and 150.3 give 150.1 to 150.3.
        double maxLongitude = -180;
        double minLongitude = 180;
        double maxLatitude = -90;
        double minLatitude = 90;

        for (LatLng point : points) {
            minLongitude = Math.min(minLongitude, point.longitude);
            maxLongitude = Math.max(maxLongitude, point.longitude);
            minLatitude = Math.min(minLatitude, point.latitude);
            maxLatitude = Math.max(maxLatitude, point.latitude);
        }
        this.extents = PF_Extents.fromLatLng(minLatitude,maxLatitude,minLongitude,maxLongitude);
		this.perimeter = PF_DistanceFormat.getDistance(builder.points);
		this.area = PF_AreaFormat.getArea(builder.points);
	}

    @Override
    public int getDrawableId(Context context) {
        return type.getDrawableId(context);
    }

    @Override
	public String getTitle(boolean brief) {
        // A non-blank name wins over the feature type; DELETED is tested before UPLOADED, so an
        // area that is both reads "DELETED - name".
        if (name.trim().length()>0) {
        	if (deleted) return "DELETED - " + name;
        	if (uploaded) return "UPLOADED - " + name;
        	return name;
        }

    	if (deleted) return "DELETED - " + getFeatureType();
    	if (uploaded) return "UPLOADED - " + getFeatureType();
        return getFeatureType();
    }

    @Override
    public PF_Location getLocation() {
		// Error is half the larger extent, cast to short; values above 32767 m saturate at that limit.
		double errorInMeters = Math.max(extents.getWidth()/2.0, extents.getHeight()/2.0);
        // A null updated leaves time at 0, so such a location reports age 0 and never counts as
        // old.
        return new PF_Location.Builder().updated(updated)
				.latitude(extents.getCenterLatitude())
				.longitude(extents.getCenterLongitude())
				.locationError( (short) Math.min(errorInMeters, Short.MAX_VALUE)).build();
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
    public PF_Metadata getMetadata() {
        PF_Metadata result = super.getMetadata();
        result.add("Type", type.value);
        result.add("Perimeter", perimeter);
        result.add("Area", area);
        return result;
    }

    @Override
    public String getFeatureType() {
        return type.name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The hash depends on the point list and update time only; type and name do not change it.
        int result = points.hashCode();
        if (updated != null) result = result + prime * updated.hashCode();
        return result;
    }


}
