/*
 * Maps integer codes, resource types and map zoom levels onto four ordered category levels.
 * fromCode looks a code up by array index, so each constant's code must match its declaration
 * order. fromResourceType and fromZoom each pick one of the same four levels. Out-of-range codes,
 * a null resource type and any unlisted type all fall back to Level_3.
 */
package com.brivero.firemapper.component.map.type;

import com.brivero.firemapper.PF_Log;

/**
 * Track category level, derived from the resource type or the map zoom
 */
public enum PF_TrackCategory {
	Level_0(0),
	Level_1(1),
	Level_2(2),
	Level_3(3)
	;

	/**
	 * Cached once because values() builds a new array on every call.
	 */
	private static final PF_TrackCategory trackTypes[] = values();
	public static PF_TrackCategory fromCode(int code) {
		// A code such as 4 or -1 is reported and mapped to Level_3 instead of raising an index
		// exception.
		if (code < 0 || code >= trackTypes.length) {
			PF_Log.e(PF_TrackCategory.class.getSimpleName(),"Unknown Track Category code with " + code);
			return Level_3;
		}
		return trackTypes[code];

	}

	public final byte code;
	private PF_TrackCategory(int code) {
		this.code = (byte) code;
	}

	public static PF_TrackCategory fromResourceType(PF_ResourceType resType) {
		if (resType == null) {
			return Level_3;
		}
		// Large aircraft give Level_0, small aircraft Level_1, the listed vehicles, boats and
		// bikes Level_2, and anything else Level_3.
		switch (resType) {
			case LargeFixedWing:
			case LargeRotaryWing:
				return PF_TrackCategory.Level_0;

			case SmallFixedWing:
			case SmallRotaryWing:
				return PF_TrackCategory.Level_1;

			case Ambulance:
			case FieldCommandVehicle:
			case FieldOperationsVehicle:
			case MobileCommandVehicle:
			case GroundObserverVehicle:
			case SpecialistResponse:
			case SupportVehicle:
			case CommandVehicle:
			case GroupVehicle:
			case LightTanker:
			case CaptainVehicle:
			case HeavyTanker:
			case MediumTanker:
			case UltraLight:
			case HeavyPumper:
			case MediumPumper:
			case Pumper:
			case BulkWaterCarrier:
			case PrivateVehicle:
			case SmallBus:
			case LargeBus:
			case CateringVehicle:
			case CommunicationVehicle:

			// The blank lines do not end the group: these cases fall through to the same Level_2
			// return as the vehicles above.
			case FireBoat:
			case OtherBoat:

			case Dozer:

			case MotorBike:
			case QuadBike:
			case Jetski:
			case InflatableRescueBoat:
			case RescueBoat:
			case PoliceBoat:
			case PoliceCar:
				return PF_TrackCategory.Level_2;

			default:
				return PF_TrackCategory.Level_3;
		}
	}

	/**
	 * Each threshold is an exclusive upper bound. Zoom 8 or below (negatives included) gives
	 * Level_0, 9–10 gives Level_1, 11–13 gives Level_2, and 14 or more gives Level_3.
	 */
	public static PF_TrackCategory fromZoom(int zoom) {
		if (zoom < 9) return PF_TrackCategory.Level_0;
		if (zoom < 11) return PF_TrackCategory.Level_1;
		if (zoom < 14) return PF_TrackCategory.Level_2;
		return PF_TrackCategory.Level_3;
	}

}
