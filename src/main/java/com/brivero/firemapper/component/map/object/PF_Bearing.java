package com.brivero.firemapper.component.map.object;

import com.brivero.pocketfire.formatter.PF_DistanceFormat;

/**
 * Great-circle bearing and distance from a source to a target location, plus their combined
 * accuracy, all fixed at construction.
 */
public class PF_Bearing {
	
	/** Bearing relative to true north (0-360 degrees) */
	private int bearing;	
	/** Distance from the source location (in Meters) */
	private long distance;
	/** Combined accuracy of both locations (in Meters) */
	private long accuracy;
	
	public PF_Bearing(PF_Location source, PF_Location target) {
		// Accuracies combine as a root sum of squares, so 30 m and 40 m give 50 m.
		accuracy = (int) Math.sqrt(source.getAccuracy()*source.getAccuracy() + target.getAccuracy()*target.getAccuracy());
		
		//
		//	Calculate Bearing
		//
		
        double b_lat = ((target.getLatitude()/180)*Math.PI);							//	Original lat/long values are in degrees
        double a_lat = ((source.getLatitude()/180)*Math.PI);							//	Need to convert to Radians to do the trig.
        double b_lon = ((target.getLongitude()/180)*Math.PI);
        double a_lon = ((source.getLongitude()/180)*Math.PI);
        double y = Math.sin(b_lon-a_lon) * Math.cos(b_lat);
        double x = Math.cos(a_lat)*Math.sin(b_lat) - Math.sin(a_lat)*Math.cos(b_lat)*Math.cos(b_lon-a_lon);
        // atan2 yields -180 to 180 degrees; truncation to int drops the fraction before the wrap
        // below.
        bearing = (int) (Math.atan2(y, x) * 180d/ Math.PI);
        // After this the bearing lies in 0 to 359, so -90 becomes 270.
        if (bearing < 0) bearing += 360;
		
		//
		//	Calculate Distance
		//
        
        final double R = 6371000; 														// earth's mean radius in m
        double φ1 = target.getLatitude() * Math.PI / 180;								//	Original lat/long values are in degrees
        double φ2 = source.getLatitude() * Math.PI / 180;								//	Need to convert to Radians to do the trig.
        double Δφ = (source.getLatitude()-target.getLatitude()) * Math.PI / 180;
        double Δλ = (source.getLongitude()-target.getLongitude()) * Math.PI / 180;

        // Haversine formula; the result does not depend on which point is source or target.
        double h = Math.sin(Δφ/2)*Math.sin(Δφ/2) + Math.sin(Δλ/2)*Math.sin(Δλ/2) * Math.cos(φ1)*Math.cos(φ2);
        double ang_distance = 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1-h));
        // Truncated to whole metres.
        distance = (int) (R * ang_distance);
	}

	/** Bearing relative to true north (0-360 degrees) */
	public int getBearing() {
		return bearing;
	}

	/** Distance from the source location (in Meters) */
	public long getDistance() {
		return distance;
	}

	/** Combined accuracy of both locations (in Meters) */
	public long getAccuracy() {
		return accuracy;
	}
	
	public boolean isApproximate() {
		return getError() > 40;
	}
	
	public int getError() {
		// Error is accuracy as a percentage of distance, so 20 m over 100 m gives 20. A distance
		// of zero divides a float by zero, and the cast then yields Integer.MAX_VALUE or 0.
		return (int) (accuracy*100.0f/distance);
	}
	
	public String getAccuracyString(boolean brief) {
        if (accuracy >= 1) {
        	return "(± "+PF_DistanceFormat.localizedUnits(brief,accuracy)+")";
        } else {
        	return "";
        }
	}

	public String getDistanceString(boolean brief) {
		if (isApproximate()) {
			// When approximate the distance is shown as an upper bound, distance plus accuracy.
			return "< "+PF_DistanceFormat.localizedUnits(brief,accuracy+distance);
		} else {
			return PF_DistanceFormat.localizedUnits(brief,distance);
		}
	}
	
	/**
	 * Each 16-point sector is 22.5 degrees wide, centred on its heading; N covers both below 11.25
	 * and from 348.75 up.
	 */
	public String getBearingString() {
		if (isApproximate()) {
			return "";
		} else if (bearing < 0) {
			return "?";
		} else if (bearing < 11.25) {
			return "N";
		} else if (bearing < 33.75) {
			return "NNE";
		} else if (bearing < 56.25) {
			return "NE";
		} else if (bearing < 78.75) {
			return "ENE";
		} else if (bearing < 101.25) {
			return "E";
		} else if (bearing < 123.75) {
			return "ESE";
		} else if (bearing < 146.25) {
			return "SE";
		} else if (bearing < 168.75) {
			return "SSE";
		} else if (bearing < 191.25) {
			return "S";
		} else if (bearing < 213.75) {
			return "SSW";
		} else if (bearing < 236.25) {
			return "SW";
		} else if (bearing < 258.75) {
			return "WSW";
		} else if (bearing < 281.25) {
			return "W";
		} else if (bearing < 303.75) {
			return "WNW";
		} else if (bearing < 326.25) {
			return "NW";
		} else if (bearing < 348.75) {
			return "NNW";
		} else if (bearing <= 360) {
			return "N";
		} else {
			return "?";
		}
	}
	
	public String getTwoLineString(boolean brief) {
		if (isApproximate()) {
			// Between 41 and 59 percent error the bounded distance is still shown; from 60 up only
			// "Nearby".
			if (getError() < 60) {
				return "Nearby\n"+getDistanceString(brief);
			} else {
				return "Nearby";
			}
		} else {
			return getBearingString()+"\n"+getDistanceString(brief);
		}
	}
	
	public String getThreeLineString(boolean brief) {
		if (isApproximate()) {
			if (getError() < 60) {
				return "Nearby\n"+getDistanceString(brief);
			} else {
				return "Nearby";
			}
		} else {
			return getBearingString()+"\n"+"("+getBearing()+"°)\n"+getDistanceString(brief);
		}
	}

}
