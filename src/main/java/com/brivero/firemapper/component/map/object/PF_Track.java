/*
 * Holds the last reported state of one tracked person or resource and turns it into what the map
 * shows: an icon, a rotation, a title and a bounding box. The expiry and staleness flags pick the
 * icon set and title prefix, with expired taking precedence over stale. Resource type and movement
 * then choose between person, top-view and side-view icons. Hashing and ordering depend only on
 * trackID. A new track holds only its id and category and is marked as a placeholder.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class PF_Track extends PF_Feature implements Comparable<PF_Track> {
    public long objectID = DEFAULT_OBJECT_ID;
    public PF_TrackType trackType = PF_TrackType.Unknown;
    public LatLng coordinate = new LatLng(0,0);
    public short accuracy = 0;
    public int altitude = 0;
    public PF_LocationType locationType = PF_LocationType.Unknown;
    public PF_ActivityType activity = PF_ActivityType.Unknown;
    /**
     * -1 means no bearing; isMoving only accepts 0 to 360.
     */
    public short bearing = -1;
    public String firstName = null;
    public String lastName = null;
    public String organisation = null;
    public String role = null;
    public PF_ResourceType resourceType = PF_ResourceType.None;
    public String resourceSubtype = null;
    public String resourceName = null;
    public String resourceRego = null;
    public String resourceStatus = null;
    public String deviceName = null;
    public String deviceType = null;
    /**
     * -1 means unknown, which isLowBattery never counts as low.
     */
    public int deviceBattery = -1;
    public String deviceStatus = null;
    public int deviceID;
    public String phoneNumber = null;
    public long updatedTime;
    public long uploadedTime;
    public long expiresTime;
    public long staleTime;
    public String timeZoneName = null;
    public int timeZoneOffset = 0;
    public float speed;
    public String appVersion;
    public String osVersion;
    public int targetAltitude;
    public float targetLatitude;
    public float targetLongitude;
    public String destinationName;
    public float destinationLatitude;
    public float destinationLongitude;

    public int trackID;
    public boolean placeholder;
    public boolean isStale;
    public boolean isExpired;
    public PF_TrackCategory trackCategory;
    public static final int DEFAULT_OBJECT_ID = -1;

    public PF_Track(int trackID, PF_TrackCategory trackCategory) {
        this.trackID = trackID;
        this.trackCategory = trackCategory;
        this.placeholder = true;
    }

    @Override
    public Date getUpdated() {
        return new Date(updatedTime);
    }

    /**
     * Within each state, a track with no resource type gets the generic user icon. A moving
     * resource gets its top-view icon and any other resource its side-view icon.
     */
    public int getDrawableId() {
        if (isExpired) {
            if (this.resourceType == PF_ResourceType.None) {
                return R.drawable.user_expired;
            } else if (isMoving()) {
                return this.resourceType.getTopExpiredDrawableID();
            } else {
                return this.resourceType.getSideExpiredDrawableID();
            }
        } else if (isStale) {
            if (this.resourceType == PF_ResourceType.None) {
                return R.drawable.user_stale;
            } else if (isMoving()) {
                return this.resourceType.getTopStaleDrawableID();
            } else {
                return this.resourceType.getSideStaleDrawableID();
            }
        } else {
            if (this.resourceType == PF_ResourceType.None) {
                return R.drawable.user_active;
            } else if (isMoving()) {
                return this.resourceType.getTopActiveDrawableID();
            } else {
                return this.resourceType.getSideActiveDrawableID();
            }
        }
    }

    /**
     * Only moving tracks turn to their bearing; all others are drawn at 0.
     */
    public float getRotation() {
        if (this.isMoving()) {
            return this.bearing;
        }

        return 0;
    }

    @Override
    public PF_Location getLocation() {
        return new PF_Location.Builder()
                .latLng(this.coordinate)
                .locationError(this.accuracy)
                .updated(new Date(this.updatedTime))
                .locationType(this.locationType)
                .build();
    }

    public PF_LocationType getLocationType() {
        return this.locationType;
    }

    @Override
    public String getTitle(boolean includeState) {
        if (includeState) {
            if (isExpired) {
                return "EXPIRED - " + getTitle();
            } else if (isStale) {
                return "STALE - " + getTitle();
            } else {
                return getTitle();
            }
        } else {
            return getTitle();
        }
    }
    /**
     * Non-person resources prefer resource name, then registration. After that the order is full
     * name, first name, last name, resource name, registration, resource type name, and last a
     * label for the device type. Example: firstName "Ann" with an empty lastName gives "Ann".
     */
    private String getTitle() {
        if (!resourceType.isPerson()) {
            if (resourceName != null && resourceName.length() > 0) {
                return resourceName;
            } else if (resourceRego != null && resourceRego.length() > 0) {
                return resourceRego;
            }
        }

        if (firstName != null && lastName != null && firstName.length() > 0 && lastName.length() > 0) {
            return firstName + " " + lastName;
        } else if (firstName != null && firstName.length() > 0) {
            return firstName;
        } else if (lastName != null && lastName.length() > 0) {
            return lastName;
        } else if (resourceName != null && resourceName.length() > 0) {
            return resourceName;
        } else if (resourceRego != null && resourceRego.length() > 0) {
            return resourceRego;
        } else if (resourceType != PF_ResourceType.None) {
            return resourceType.name;
        } else {
            switch (trackType) {
                case IPad:
                    return "iPad Device";
                case IPhone:
                    return "iPhone Device";
                case Android:
                    return "Android Device";
                case ADSB:
                    return "ADSB Track";
                case Unknown:
                default:
                    return "Device";
            }
        }
    }

    @Override
    public LatLng getCoordinate() {
        return coordinate;
    }

    @Override
    public PF_Extents getExtents() {
        double latitude  = this.coordinate.latitude;
        double longitude = this.coordinate.longitude;

        // Accuracy below 1 gives a fixed box of 0.000001 degrees on each side, so the extents
        // never collapse to a single point.
        if (this.accuracy < 1) {
            PF_Extents extents = new PF_Extents();
            extents.maxLatitude = latitude + 0.000001;
            extents.minLatitude = latitude - 0.000001;
            extents.maxLongitude = longitude + 0.000001;
            extents.minLongitude = longitude - 0.000001;
            return extents;
        }

        //Set up a bounding box around the point.
        double latitudeOffset = this.accuracy / (111132.92 + (-559.82 * Math.cos(2 * latitude / 180 * Math.PI)) + (1.175 * Math.cos(4 * latitude / 180 * Math.PI)) + (-0.0023 * Math.cos(6 * latitude / 180 * Math.PI)));
        // Each divisor is a cosine series giving metres per degree at this latitude, so dividing
        // the accuracy in metres gives an offset in degrees. Example: at latitude 0 with accuracy
        // 100, the latitude divisor is about 110574.27, giving about 0.000904, and the longitude
        // divisor is about 111319.46, giving about 0.000898. The longitude divisor shrinks toward
        // the poles, so that offset grows.
        double longitudeOffset = this.accuracy / (111412.84 * Math.cos(latitude / 180 * Math.PI) + (-93.5 * Math.cos(3 * latitude / 180 * Math.PI)) + (0.118 * Math.cos(5 * latitude / 180 * Math.PI)));

        PF_Extents extents = new PF_Extents();
        extents.maxLatitude = latitude + latitudeOffset;
        extents.minLatitude = latitude - latitudeOffset;
        extents.maxLongitude = longitude + longitudeOffset;
        extents.minLongitude = longitude - longitudeOffset;
        return extents;
    }

    public boolean isLowBattery() {
        return deviceBattery >= 0 && deviceBattery < 25;
    }

    /**
     * The offset is in milliseconds, and integer division truncates to whole hours. Example:
     * 19800000 becomes 5, shown as "5 hrs".
     */
    public String getTimeZone() {
        return timeZoneName + " (" +
                (timeZoneOffset / 1000 / 60 / 60) +
                " hrs)";
    }

    public boolean isMoving() {
        // Needs a rotatable resource type, a valid bearing and speed above 1.0.
        return resourceType.isRotatable() && bearing >= 0 && bearing <= 360 && speed > 1.0f;
    }

    @Override
    public int hashCode() {
        // Matches compareTo, which orders tracks by trackID ascending.
        return trackID;
    }

    @Override
    public int compareTo(PF_Track o) {
        return Long.compare(trackID, o.trackID);
    }
}
