/*
 * Location fix with source type, accuracy, time, speed, bearing and altitude, created only through
 * its nested Builder because the constructor is private. Getters derive age, staleness and
 * approximation from the stored fields, and bearingTo hands this and a target to PF_Bearing for
 * direction and distance. Unknown values use sentinels: 0 time, -1 speed, -1 bearing, 0 altitude
 * and 0 error.
 */
package com.brivero.firemapper.component.map.object;

import android.location.Location;

import com.brivero.firemapper.PF_Log;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class PF_Location {
	
	private static final int UNKNOWN_ALTITUDE = 0;
	private static final int UNKNOWN_BEARING  = -1;
	private static final int UNKNOWN_ERROR    = 0;
	private static final int UNKNOWN_TIME     = 0;
	private static final float UNKNOWN_SPEED  = -1.0f;

	private double latitude                   = 0.0;
	private double longitude                  = 0.0;

	private short locationError               = UNKNOWN_ERROR;
	private PF_LocationType locationType      = PF_LocationType.Unknown;
	private long time                          = UNKNOWN_TIME;

	private float speed                       = UNKNOWN_SPEED;
	private short bearing                     = UNKNOWN_BEARING;
	private double altitude                   = UNKNOWN_ALTITUDE;
	
	private PF_Location() {}

	public PF_LocationType getLocationType() {
		return locationType;
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public short getAccuracy() {
		return locationError;
	}
	
	public String getAccuracyString() {
		// The test is strictly greater than 1000, and integer division drops the remainder: 1000
		// gives "± 1000m", 1500 gives "± 1km".
		if (getAccuracy() > 1000) {
			return "± "+getAccuracy()/1000+"km";
		} else {
			return "± "+getAccuracy()+"m";
		}
	}

	/** Returns the time and date that this location was updated */
	public Date getUpdated() {
		return new Date(time);
	}
	
	public long getTime() {
		return time;
	}

	public float getSpeed() {
		return speed;
	}

	public short getBearing() {
		return bearing;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getAge() {
		// An unset time yields an age of 0 seconds, so a location without a timestamp never counts
		// as old.
		if (getTime() == UNKNOWN_TIME) return 0;
		// Age is whole seconds, truncated: a fix 4999 ms old gives 4.
		return (System.currentTimeMillis() - getTime()) / 1000;
	}

	public boolean isApproximate() {
		return getAccuracy() > 100;
	}

	public boolean isOld() {
		// Allowed age in seconds per source: 2 for Bluetooth and ADS-B, 5 for internal, mocked and
		// simulated, 120 for network and TrackPlus; Unknown and Radio reach the default, which
		// logs an error and reports not old.
		switch (locationType) {
			case BluetoothGPS:
			case ADSBReceiver:
				return getAge() > 2;
			case InternalGPS:
			case MockedGPS:
			case Simulation:
				return getAge() > 5;
			case NetworkGPS:
			case TrackPlus:
				return getAge() > 120;
			default:
				PF_Log.e(this, "Unexpected type for isOld()"+locationType);
				return false;	
		}
	}

	public PF_Bearing bearingTo(PF_Location target) {
		return new PF_Bearing(this,target);
	}
	
	@Override
	public int hashCode() {
		// Combines latitude, longitude, accuracy and time; type, speed, bearing and altitude do
		// not affect the hash, and equals is not overridden, so equality stays by identity.
		long latBits = Double.doubleToLongBits(latitude);
		long lonBits = Double.doubleToLongBits(longitude);
		return (int) ((int) (latBits ^ (latBits >>> 32)) * 91 + 23
				+ (int) (lonBits ^ (lonBits >>> 32)) * 91 + locationError * 91 + time * 91L);
	}
	
	@Override
	public String toString() {
		// Comma-separated in the order type short name, time, latitude, longitude, altitude,
		// error, speed, bearing, ending with a trailing comma.
		return "" + locationType.getShortName() + ","
				  + time + ","
				  + latitude + ","
				  + longitude + ","
				  + altitude + ","
				  + locationError + ","
				  + speed + ","
				  + bearing + ",";
	}

    public static class Builder {
	    /**
	     * build() returns this same instance, so setter calls on the Builder after build() change
	     * the location already returned.
	     */
	    private PF_Location location = new PF_Location();
	    public Builder() {}

	    public Builder latitude(double value) {
		    location.latitude = value;
		    return this;
	    }

	    public Builder longitude(double value) {
		    location.longitude = value;
		    return this;
	    }

	    public Builder latLng(LatLng point) {
		    // A null point leaves the coordinates unchanged.
		    if (point != null) {
			    location.latitude = point.latitude;
			    location.longitude = point.longitude;
		    }
		    return this;
	    }
	    /** Uses the first point as the position and its distance to the second point as the locationError */
	    public Builder latLng(LatLng point, LatLng otherPoint) {
		    location.latitude = point.latitude;
		    location.longitude = point.longitude;
		    // The error is the distance between the two points, truncated to an int and then
		    // narrowed to short.
		    location.locationError = (short) (int) PF_DistanceFormat.getDistance(point, otherPoint);
		    return this;
	    }

	    public Builder locationError(short value) {
		    location.locationError = value;
		    return this;
	    }

	    public Builder location(Location value) {
		    // A null Location leaves the builder unchanged; locationType is not set here and needs
		    // its own call.
		    if (value != null) {
			    location.locationError = (short) value.getAccuracy();
			    location.latitude = value.getLatitude();
			    location.longitude = value.getLongitude();
			    location.time = value.getTime();
			    // Negative altitudes are clamped to 0, as altitude(int) also does.
			    location.altitude = value.getAltitude() < 0 ? 0 : value.getAltitude();
			    location.speed = value.getSpeed();
			    // Bearing is kept only while moving; at speed 0 it is stored as unknown (-1).
			    if (location.speed > 0) {
				    location.bearing = (short) value.getBearing();
			    } else {
				    location.bearing = UNKNOWN_BEARING;
			    }
		    }
		    return this;
	    }

	    public Builder locationType(PF_LocationType value) {
		    location.locationType = value;
		    return this;
	    }

	    public Builder updated(Date value) {
		    if (value != null) location.time = value.getTime();
		    return this;
	    }


	    public Builder time(long value) {
		    location.time = value;
		    return this;
	    }

	    public Builder speed(float value) {
		    location.speed = value;
		    return this;
	    }

	    public Builder bearing(short value) {
		    location.bearing = value;
		    return this;
	    }

	    public Builder altitude(int value) {
		    location.altitude = value < 0 ? 0 : value;
		    return this;
	    }

	    public PF_Location build() {
		    // Coordinates are rounded to 6 decimal places: 151.2073456 becomes 151.207346.
		    location.latitude = (Math.round(location.latitude * 1e6)) / 1e6;
		    location.longitude = (Math.round(location.longitude * 1e6)) / 1e6;
		    return location;
	    }
    }

}
