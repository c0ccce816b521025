/*
 * Holds one map point feature as immutable values copied from a PF_MapPointBuilder, after checking
 * the builder's coordinate, rotation, accuracy and altitude. Before the superclass is built, a
 * missing user proximity is filled in from the builder's track. The stored type and rotation then
 * decide most output: the bounding extents, the metadata entries, the compass names and titles,
 * and which drawable is loaded and how far the bitmap is turned. A rotation outside 0 to 359
 * counts as "no direction" throughout.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map_markers.PF_Symbol;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

public class PF_MapPoint extends PF_MapFeature {
    public final short accuracy;
    public final short altitude;
    public final short rotation;
    public final PF_MapPointType type;
    public final LatLng coordinate;

    public PF_MapPoint(PF_MapPointBuilder builder) {
        // build(builder) runs inside the super call because Java needs super first. So the
        // proximity is set before PF_MapFeature reads the builder, and before this constructor's
        // own checks.
        super(build(builder));

        if (builder.coordinate == null) {
            throw new IllegalArgumentException("Coordinates must not be null!");
        } else if (builder.rotation < -1) {
            throw new IllegalArgumentException("Rotation is too small! " + builder.rotation);
        } else if (builder.rotation > 360) {
            throw new IllegalArgumentException("Rotation is too large! " + builder.rotation);
        } else if (builder.accuracy < 0) {
            throw new IllegalArgumentException("Accuracy is too small! " + builder.accuracy);
        } else if (builder.altitude < 0) {
            throw new IllegalArgumentException("Altitude is too small! " + builder.altitude);
        }


        this.type = builder.type;
        this.rotation = builder.rotation;
        this.accuracy = builder.accuracy;
        this.altitude = builder.altitude;
        this.coordinate = builder.coordinate;
    }

    private static PF_MapPointBuilder build(PF_MapPointBuilder builder) {
        // userProximity is filled only when it is still negative (unset) and the track has a
        // coordinate. It holds the distance between the point and the track, cast to int.
        if (builder.userProximity < 0 && builder.track != null && builder.track.coordinate != null)
            builder.userProximity = (int) PF_DistanceFormat.getDistance(builder.coordinate, builder.track.coordinate);

        return builder;
    }

    public boolean invalidRotation() {
        // For example, rotation -1 or 360 gives true, and 0 or 359 gives false.
        return rotation < 0 || rotation >= 360;
    }

    @Override
    public PF_Location getLocation() {
        return new PF_Location.Builder().latLng(coordinate).updated(updated).locationError(accuracy).build();
    }

    @Override
    public PF_Extents getExtents() {
        double lat = coordinate.latitude;
        double lon = coordinate.longitude;

        // With no accuracy, a box of plus or minus 0.000001 degrees is returned, so the extents
        // still have a nonzero size.
        if (accuracy < 1) {
            PF_Extents extents = new PF_Extents();
            extents.maxLatitude = lat + .000001;
            extents.minLatitude = lat - .000001;
            extents.maxLongitude = lon + .000001;
            extents.minLongitude = lon - .000001;
            return extents;
        } else {

            double latRadians = (lat / 180.0) * Math.PI;

            // Accuracy in metres is divided by the metres in one degree of latitude at this
            // latitude. At the equator the divisor is 111132.92 - 559.82 + 1.175 - 0.0023 ≈
            // 110574.27, so accuracy 100 gives about 0.000904 degrees.
            double deltaLatitude = accuracy / (111132.92 - 559.82 * Math.cos(2 * latRadians) +
                    1.175 * Math.cos(4 * latRadians) -
                    0.0023 * Math.cos(6 * latRadians));
            // The metres per degree of longitude shrink with cos(latitude). At the equator the
            // divisor is 111412.84 - 93.5 + 0.118 ≈ 111319.46, so accuracy 100 gives about
            // 0.000898 degrees, and the box widens toward the poles.
            double deltaLongitude = accuracy / (111412.84 * Math.cos(latRadians) -
                    93.5 * Math.cos(3 * latRadians) +
                    0.118 * Math.cos(5 * latRadians));

            PF_Extents extents = new PF_Extents();
            extents.maxLatitude = lat + deltaLatitude;
            extents.minLatitude = lat - deltaLatitude;
            extents.maxLongitude = lon + deltaLongitude;
            extents.minLongitude = lon - deltaLongitude;
            return extents;
        }
    }


    @Override
    public String getFeatureType() {
        return type.name;
    }

    @Override
    public PF_Metadata getMetadata() {
        PF_Metadata metadata = super.getMetadata();
        metadata.add("Type", type.value);
        metadata.add("Accuracy", accuracy);
        metadata.add("Altitude", altitude);
        metadata.add("Rotation", rotation);

        return metadata;
    }

    public String getRotationShortName() {
        if (type.isWindDirection()) {
            // For wind types the bearing is turned half a circle before it is named: rotation 90
            // is named as 270.
            return PF_BearingFormat.getLetter(16, (rotation + 180) % 360);
        } else {
            return PF_BearingFormat.getLetter(16, rotation);
        }
    }

    public String getRotationLongName() {
        if (type.isWindDirection()) {
            // Wind names use the 8-division name of the reversed bearing plus "erly". Fire
            // direction names use 16 divisions with "Moving " in front.
            return PF_BearingFormat.getName(8, (rotation + 180) % 360) + "erly";
        } else if (type.isFireDirection()) {
            return "Moving " + PF_BearingFormat.getName(16, rotation);

        } else {
            return PF_BearingFormat.getName(16, rotation);
        }
    }


    @Override
    public int getDrawableId(Context context) {
        // Types that need a direction but have none try a "point<value>_nodir" drawable.
        // getIdentifier returns 0 when none exists, so the code logs and falls through to the
        // normal icon.
        if (type.requireRotation() && invalidRotation()) {
            String resource = "point" + type.value + "_nodir";
            int id = context.getResources().getIdentifier(resource, "drawable", context.getPackageName());

            if (id > 0) {
                return id;
            }

            PF_Log.e(this, "Unable to find image for " + resource);
        }

        if (type.hasCustomIcon()) {
            // Custom icons are chosen by the 8-division letter of the rotation and lowercased to
            // match the resource name. This returns 0 if no drawable has that name.
            String resource = "point" + type.value + "_" + PF_BearingFormat.getLetter(8, rotation);
            return context.getResources().getIdentifier(resource.toLowerCase(), "drawable", context.getPackageName());
        }

        return type.getDrawableId(context);
    }


    @Override
    public Bitmap getBitmap(Context context) {
        return getBitmap(context, true);
    }

    public Bitmap getBitmap(Context context, boolean labels) {
        // A glow colour of 0 is passed when labels are off.
        int glowColor = 0;
        if (labels) {
            glowColor = getGlowColor();
        }

        // The symbol is turned only for a valid nonzero rotation on a type without a custom icon.
        // Custom icons already show the direction, so they and undirected points are drawn at 0.
        if (rotation != 0 && !type.hasCustomIcon() && !invalidRotation()) {
            return PF_Symbol.getImage(context, getDrawableId(context), 1, getSymbolColor(), glowColor, rotation);
        } else {
            return PF_Symbol.getImage(context, getDrawableId(context), 1, getSymbolColor(), glowColor, 0);
        }
    }


    @Override
    public Bitmap getMapBitmap(Context context, float scale) {
        if (type.requireRotation() && invalidRotation()) {
            String resource = "point" + type.value + "_nodir";
            int id = context.getResources().getIdentifier(resource.toLowerCase(), "drawable", context.getPackageName());

            if (id > 0) {
                return PF_Symbol.getImage(context, id, scale, getSymbolColor(), getGlowColor(), 0);
            } else {
                PF_Log.e(this, "Unable to find drawable for point");
            }
        }

        // These two types load the direction-specific drawable and draw it unturned. Every other
        // type turns its base drawable by the rotation.
        if (type == PF_MapPointType.FireDirection || type == PF_MapPointType.WeatherObservation) {
            String resource = "point" + type.value + "_" + PF_BearingFormat.getLetter(8, rotation);
            int drawableId = context.getResources().getIdentifier(resource.toLowerCase(), "drawable", context.getPackageName());
            return PF_Symbol.getImage(context, drawableId, scale, getSymbolColor(), getGlowColor(), 0);
        } else {
            return PF_Symbol.getImage(context, type.getDrawableId(context), scale, getSymbolColor(), getGlowColor(), rotation);
        }
    }

    @Override
    public LatLng getCoordinate() {
        return coordinate;
    }

    @Override
    public String getTitle(boolean metadata) {
        // A non-blank name wins, with a DELETED or UPLOADED prefix. Unnamed points use the type
        // name, checking deleted, uploaded, time-dependent and direction in that order.
        if (name.trim().length() > 0) {
            if (deleted) {
                return "DELETED - " + name;
            } else if (uploaded) {
                return "UPLOADED - " + name;
            }
            return name;
        } else if (deleted) {
            return "DELETED - " + getFeatureType();
        } else if (uploaded) {
            return "UPLOADED - " + getFeatureType();
        } else if (metadata && type.isTimeDependent()) {
            String timeDescription = " - (UNKNOWN TIME)";
            // With no creation time the title is the type plus " - (UNKNOWN TIME)", with no
            // direction.
            if (this.created == null) {
                return getFeatureType() + timeDescription;
            } else if (System.currentTimeMillis() - this.created.getTime() < 1000 * 60 * 60 * 24 * 7) {
                timeDescription = " (" + PF_IntervalFormat.format(this.created).toUpperCase() + ")";
            } else {
                timeDescription = DateFormat.format(" (d MMM yyyy)", this.updated).toString();
            }

            String direction = "";
            if (type.isRotatable() && rotation >= 0 && rotation < 360) {
                direction = " - " + getRotationShortName();
            }
            return getFeatureType() + direction + timeDescription;
        } else if (type.requireRotation() && (rotation < 0 || rotation >= 360)) {

            return getFeatureType() + " (UNKNOWN DIRECTION)";
        } else if (type.isRotatable() && rotation >= 0 && rotation < 360) {
            return getFeatureType() + " (" + getRotationLongName() + ")";
        } else {
            return getFeatureType();
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The superclass hash is combined with the coordinate, so two points differing only in
        // coordinate hash differently.
        return 31 * result + coordinate.hashCode();
    }
}
