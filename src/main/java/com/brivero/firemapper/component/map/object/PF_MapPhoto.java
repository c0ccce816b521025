/*
 * Builds an immutable point-shaped photo feature from a PF_MapPhotoBuilder. The static build step
 * first fills in the user's distance from the builder's track. The constructor then range-checks
 * the coordinate, rotation, accuracy, altitudes, elevation angle and target position, throwing
 * IllegalArgumentException on the first value out of range. The stored fields drive everything
 * else: extents grown from accuracy, a direction name derived from rotation, and a choice between
 * rotated and no-direction symbol drawables. Metadata reports only the fields that differ from
 * their zero or -1 defaults.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.type.PF_MapPhotoType;
import com.brivero.firemapper.component.map_markers.PF_Symbol;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

public class PF_MapPhoto extends PF_MapFeature {

    public final PF_MapPhotoType type;
    public final LatLng coordinate;

    public final short accuracy;
    public final short altitude;
    public final short elevationAngle;
    public final short rotation;
    public final short targetAltitude;
    public final float targetLatitude;
    public final float targetLongitude;

    public PF_MapPhoto(PF_MapPhotoBuilder builder) {
        super(build(builder));
        if (builder.coordinate == null) {
            throw new IllegalArgumentException("Coordinates must not be null!");
        }
        // Rotation may be -1 up to 360 inclusive. Everything below 0 and 360 itself still count as
        // "no direction" in invalidRotation.
        if (builder.rotation < -1) {
            throw new IllegalArgumentException("Rotation is too small! " + builder.rotation);
        }
        if (builder.rotation > 360) {
            throw new IllegalArgumentException("Rotation is too large! " + builder.rotation);
        }
        if (builder.accuracy < 0) {
            throw new IllegalArgumentException("Accuracy is too small! " + builder.accuracy);
        }
        if (builder.altitude < 0) {
            throw new IllegalArgumentException("Altitude is too small! " + builder.altitude);
        }
        if (builder.elevationAngle < -90) {
            throw new IllegalArgumentException("Elevation angle is too small! " + builder.elevationAngle);
        }
        if (builder.elevationAngle > 90) {
            throw new IllegalArgumentException("Elevation angle is too large! " + builder.elevationAngle);
        }
        if (builder.targetAltitude < 0) {
            throw new IllegalArgumentException("Target Altitude is too small! " + builder.targetAltitude);
        }
        if (builder.targetLatitude < -90) {
            throw new IllegalArgumentException("Target Latitude is too small! " + builder.targetLatitude);
        }
        if (builder.targetLatitude > 90) {
            throw new IllegalArgumentException("Target Latitude is too large! " + builder.targetLatitude);
        }
        if (builder.targetLongitude < -180) {
            throw new IllegalArgumentException("Target Longitude is too small! " + builder.targetLongitude);
        }
        if (builder.targetLongitude > 180) {
            throw new IllegalArgumentException("Target Longitude is too large! " + builder.targetLongitude);
        }

        this.type = builder.type;
        this.coordinate = builder.coordinate;
        this.accuracy = builder.accuracy;
        this.altitude = builder.altitude;
        this.elevationAngle = builder.elevationAngle;
        this.rotation = builder.rotation;
        this.targetAltitude = builder.targetAltitude;
        this.targetLatitude = builder.targetLatitude;
        this.targetLongitude = builder.targetLongitude;
    }

    /**
     * Adjust any parameters prior to processing
     * @param builder Builder object to adjust
     * @return Adjusted Builder object
     */
    private static PF_MapPhotoBuilder build(PF_MapPhotoBuilder builder) {
        // Set the user proximity if possible
        if (builder.userProximity < 0 && builder.track != null && builder.track.coordinate != null) {
            LatLng userLocation = builder.track.coordinate;
            int userProximity = (int) PF_DistanceFormat.getDistance(builder.coordinate, userLocation);

            builder.userProximity = userProximity;
        }

        return builder;
    }

    /**
     * Return if the current rotation is valid and usable or not.
     * @return true if the rotation is not usable, false otherwise
     */
    public boolean invalidRotation() {
        // Valid headings are 0 through 359; -1 and 360 pass construction but count as unusable
        // here.
        return rotation < 0 || rotation >= 360;
    }

    public String getRotationShortName() {
        // The heading is passed with 16 as the first argument to PF_BearingFormat.
        return PF_BearingFormat.getLetter(16, rotation);
    }

    public String getRotationLongName() {
        return PF_BearingFormat.getName(16, rotation);
    }

    @Override
    public Bitmap getBitmap(Context context) {
        return getBitmap(context, true);
    }

    public Bitmap getBitmap(Context context, boolean withGlow) {
        // A glow colour of 0 is passed when no glow is wanted.
        int color = withGlow ? getGlowColor() : 0;
        // Invalid rotations, such as -1, are drawn unrotated, with 0 passed instead of the raw
        // value.
        if (rotation == 0 || invalidRotation()) {
            return PF_Symbol.getImage(context, getDrawableId(context), 1.0f, getSymbolColor(), color, 0);
        }
        return PF_Symbol.getImage(context, getDrawableId(context), 1.0f, getSymbolColor(), color, rotation);

    }

    @Override
    public Bitmap getMapBitmap(Context context, float scaling) {
        // Without a usable direction, a drawable named "photo" plus the type value plus "_nodir"
        // is looked up. getIdentifier returns 0 when no such resource exists, and then the code
        // logs and falls back to the normal rotated type drawable below.
        if (invalidRotation()) {
            String feature = "photo" + type.value + "_nodir";
            int id = context.getResources().getIdentifier(feature, "drawable", context.getPackageName());
            if (id > 0) {
                return PF_Symbol.getImage(context, id, scaling, getSymbolColor(), getGlowColor(), 0);
            } else {
                PF_Log.e(this, "Unable to find drawable for photo");
            }
        }
        return PF_Symbol.getImage(context, type.getDrawableId(context), scaling, getSymbolColor(), getGlowColor(), rotation);
    }

    @Override
    public String getTitle(boolean simplified) {
        // Same prefix order as lines: a non-blank name first, then deleted before uploaded.
        if (name.trim().length() > 0) {
            if (this.deleted) {
                return "DELETED - " + name;
            }

            if (this.uploaded) {
                return "UPLOADED - " + name;
            }

            return name;
        }

        if (this.deleted) {
            return "DELETED - " + getFeatureType();
        }

        if (this.uploaded) {
            return "UPLOADED - " + getFeatureType();
        }

        // The simplified title uses the creation time, not the update time. It adds a short
        // direction only for rotations 0 to 359, plus a relative interval within a week or a dated
        // suffix after that.
        if (simplified) {
            if (created == null) {
                return getFeatureType() + " - (UNKNOWN TIME)";
            }

            String details = (System.currentTimeMillis() - created.getTime()) < (1000 * 60 * 60 * 24 * 7)
                    ? " (" + PF_IntervalFormat.format(created).toUpperCase() + ")"
                    : DateFormat.format(" (d MMM yyyy)", created).toString();

            String rotation = this.rotation >= 0 && this.rotation < 360 ? " - " + getRotationShortName() : "";

            return getFeatureType() + rotation + details;
        }

        // The full title names the direction in words, or says it is unknown for rotations outside
        // 0 to 359.
        if (this.rotation >= 0 && this.rotation < 360) {
            return getFeatureType() + " (" + getRotationLongName() + ")";
        }

        return getFeatureType() + " (UNKNOWN DIRECTION)";
    }

    @Override
    public PF_Location getLocation() {
        return new PF_Location.Builder()
                .latLng(coordinate)
                .updated(updated)
                .locationError(accuracy)
                .build();
    }

    @Override
    public PF_Extents getExtents() {
        double lat = coordinate.latitude;
        double lng = coordinate.longitude;

        // If we have 0 accuracy then create an arbitrarily small square surrounding the position
        if (accuracy < 1) {
            PF_Extents extents = new PF_Extents();
            extents.maxLatitude = lat + 0.000001;
            extents.minLatitude = lat - 0.000001;
            extents.maxLongitude = lng + 0.000001;
            extents.minLongitude = lng - 0.000001;

            return extents;
        }

        // Converts degrees to radians for the cosine series below.
        double latRadians = lat / 180.0 * Math.PI;

        // Estimate the length in metres of one degree of latitude and longitude at this latitude
        double m1 = 111132.92;
        double m2 = -559.82;
        double m3 = 1.175;
        double m4 = -0.0023;

        double p1 = 111412.84;
        double p2 = -93.5;
        double p3 = 0.118;

        // Accuracy is treated as metres and divided by the approximate metres per degree at this
        // latitude. At the equator with accuracy 50, the latitude divisor is about 110574.27,
        // giving about 0.000452 degrees. The longitude divisor is about 111319.46, giving about
        // 0.000449 degrees.
        double latSize = accuracy / (m1 + m2 * Math.cos(latRadians * 2) + m3 * Math.cos(latRadians * 4) + m4 * Math.cos(latRadians * 6));
        double lngSize = accuracy / (p1 * Math.cos(latRadians) + p2 * Math.cos(latRadians * 3) + p3 * Math.cos(latRadians * 5));

        PF_Extents extents = new PF_Extents();
        extents.maxLatitude = lat + latSize;
        extents.minLatitude = lat - latSize;
        extents.maxLongitude = lng + lngSize;
        extents.minLongitude = lng - lngSize;

        return extents;
    }

    @Override
    public LatLng getCoordinate() {
        return coordinate;
    }

    @Override
    public String getFeatureType() {
        return type.name;
    }

    @Override
    public PF_Metadata getMetadata() {
        PF_Metadata properties = super.getMetadata();
        properties.add("Type", type.value);

        // Each field is written only when it differs from its default, 0 or -1 for rotation. A
        // genuine zero value is therefore not written.
        if (accuracy != 0) {
            properties.add("Accuracy", accuracy);
        }
        if (altitude != 0) {
            properties.add("Altitude", altitude);
        }
        if (elevationAngle != 0) {
            properties.add("ElevationAngle", elevationAngle);
        }
        if (rotation != -1) {
            properties.add("Rotation", rotation);
        }
        if (targetAltitude != 0) {
            properties.add("TargetAltitude", targetAltitude);
        }
        if (targetLatitude != 0) {
            properties.add("TargetLatitude", targetLatitude);
        }
        if (targetLongitude != 0) {
            properties.add("TargetLongitude", targetLongitude);
        }

        return properties;
    }

    @Override
    public int getDrawableId(Context context) {
        // Uses the same "_nodir" lookup as getMapBitmap, falling back to the type's drawable when
        // no such resource exists.
        if (invalidRotation()) {
            String feature = "photo" + type.value + "_nodir";
            int id = context.getResources().getIdentifier(feature, "drawable", context.getPackageName());
            if (id > 0) {
                return id;
            } else {
                PF_Log.e(this, "Unable to find image for " + feature);
            }
        }
        return type.getDrawableId(context);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the coordinate to the base hash in the usual 31-multiplier form.
        result = 31 * result + coordinate.hashCode();
        return result;
    }
}
