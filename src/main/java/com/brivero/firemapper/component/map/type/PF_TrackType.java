/*
 * Identifies the kind of device or feed that reported a track, with a byte code and display name
 * for each kind. fromCode looks codes up by array index, so codes must match declaration order.
 */
package com.brivero.firemapper.component.map.type;

import android.graphics.Color;

import com.brivero.firemapper.PF_Log;

/**
 * Device or source type that reported a track
 */
public enum PF_TrackType {
	Unknown(0, "Unknown"),
	Android(1, "Android"),
	IPhone(2, "iPhone"),
	IPad(3, "iPad"),
	Web(4, "Web"),
	ADSB(5, "ADS-B"),
	Simulation(6, "Simulation"),
	TracPlus(7, "TracPlus"),
	Radio(8, "Radio"),
	;

	private static final PF_TrackType trackTypes[] = values();
	public static PF_TrackType fromCode(byte code) {
		// An out-of-range code is reported and returns Unknown.
		if (code < 0 || code >= trackTypes.length) {
			PF_Log.e(PF_TrackType.class.getSimpleName(), "Unknown Track Type code with " + code);
			return Unknown;
		}
		return trackTypes[code];
	}

	public final byte code;
	public final String name;
	private PF_TrackType(int code, String name) {
		this.code = (byte) code;
		this.name = name;
	}

	public int getColor() {
		return Color.BLACK;
	}
}
