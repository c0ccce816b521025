/*
 * Enumerates where a location fix came from and maps each source to a byte code, long and short
 * display names, a map icon and three ARGB colours. code() and fromCode() are inverse switches
 * covering 0 through 8, and each display method falls back to an Unknown or default value for any
 * constant it does not list.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.R;

public enum PF_LocationType {
	
	Unknown,
	InternalGPS,
	MockedGPS,
	NetworkGPS,
	BluetoothGPS,
	ADSBReceiver,
	Simulation,
	TrackPlus,
	Radio;
		
		/**
		 * Codes are explicit rather than ordinal(), so reordering constants keeps existing codes;
		 * a new constant needs a matching case here and in fromCode.
		 */
		public byte code() {
			switch (this) {
			case InternalGPS:
				return 1;
			case MockedGPS:
				return 2;
			case NetworkGPS:
				return 3;
			case BluetoothGPS:
				return 4;
			case ADSBReceiver:
				return 5;
			case Simulation:
				return 6;
			case TrackPlus:
				return 7;
			case Radio:
				return 8;
			default:
			case Unknown:
				return 0;
			}
		}
		
		public static PF_LocationType fromCode(byte value) {
			// Any byte outside 1-8, including negative ones, decodes to Unknown.
			switch (value) {
			case 1:
				return InternalGPS;
			case 2:
				return MockedGPS;
			case 3:
				return NetworkGPS;
			case 4:
				return BluetoothGPS;
			case 5:
				return ADSBReceiver;
			case 6:
				return Simulation;
			case 7:
				return TrackPlus;
			case 8:
				return Radio;
			default:
			case 0:
				return Unknown;
			}
		}

		public String getName() {
			switch (this) {
			case InternalGPS:
				return "Internal GPS";
			case MockedGPS:
				return "Mocked GPS Location";
			case NetworkGPS:
				return "Network Derived Location";
			case BluetoothGPS:
				return "External Bluetooth GPS";
			case ADSBReceiver:
				return "ADS-B Receiver";
			case Simulation:
				return "Simulation Location";
			case TrackPlus:
				return "TrackPlus Location";
			case Radio:
				return "Radio";
			default:
			case Unknown:
				return "Unknown Source";
			}
		}

		/**
		 * Short names are what PF_Location.toString writes as its first field.
		 */
		public String getShortName() {
			switch (this) {
			case InternalGPS:
				return "Internal";
			case MockedGPS:
				return "Mocked";
			case NetworkGPS:
				return "Network";
			case BluetoothGPS:
				return "Bluetooth";
			case ADSBReceiver:
				return "ADS-B";
			case Simulation:
				return "Simulation";
			case TrackPlus:
				return "TrackPlus";
			case Radio:
				return "Radio";
			default:
			case Unknown:
				return "Unknown";
			}
		}

		public int getIcon() {
			// TrackPlus, Radio and Unknown have no case and share the Simulation icon through the
			// default branch.
			switch(this) {
			case InternalGPS:
				return R.drawable.dot;
			case ADSBReceiver:
				return R.drawable.adsb_dot;
			case BluetoothGPS:
				return R.drawable.bt_dot;
			case MockedGPS:
				return R.drawable.ext_dot;
			case NetworkGPS:
				return R.drawable.net_dot;
			case Simulation:
				return R.drawable.no_dot;
			default:
				return R.drawable.no_dot;	
			}
		}

		public int getStrokeColor() {
			// TrackPlus, Radio and Unknown fall to the default red branch; MockedGPS and
			// Simulation share one colour.
			switch(this) {
			case InternalGPS:
            	return 0xFF6891C1;
			case ADSBReceiver:
            	return 0xFF009999;
			case BluetoothGPS:
            	return 0xFF536AC6;
			case MockedGPS:
				return 0xFF8B3481;
			case NetworkGPS:
				return 0xFFE76112;
			case Simulation:
				return 0xFF8B3481;
			default:
				return 0xFFcc0000;	// Red
			}
		}

		public int getFillColor() {
			// Each fill keeps the stroke's RGB with a 0x33 alpha byte instead of 0xFF, giving a
			// translucent version of the same colour.
			switch(this) {
			case InternalGPS:
				return 0x336891C1;	//33 @ 6891C1
			case ADSBReceiver:
				return 0x33009999;
			case BluetoothGPS:
				return 0x33536AC6;
			case MockedGPS:
				return 0x338B3481;
			case NetworkGPS:
				return 0x33E76112;
			case Simulation:
				return 0x338B3481;
			default:
				return 0x33cc0000;
			}
		}

		public int getTextColor() {
			// Text colours are separate opaque values, with the same default-branch grouping as
			// the stroke colours.
			switch(this) {
			case InternalGPS:
				return 0xFF4577A9;
			case ADSBReceiver:
				return 0xFF017474;
			case BluetoothGPS:
				return 0xFF314993;
			case MockedGPS:
				return 0xFF6F2B66;
			case NetworkGPS:
				return 0xFFBB4F0F;
			case Simulation:
				return 0xFF6F2B66;
			default:
				return 0xFFA30101;
			}
		}
}
