/*
 * Describes every kind of tracked resource on the map as an enum constant that holds a short
 * numeric code and a display label. fromCode turns a received code back into a constant by
 * indexing the values array, and falls back to None for codes outside it. Each constant then
 * answers drawable resource IDs through six switch methods: a top-view and a side-view icon, each
 * in an active, stale and expired variant. getZoom, isRotatable and isPerson give a per-type
 * integer and two flags. The code-to-constant lookup and all six icon switches rely on the
 * declaration order and codes below staying in step.
 */
package com.brivero.firemapper.component.map.type;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;

/**
 * A new constant must be appended after Radio with code 49 so that its code still equals its
 * ordinal. Inserting or reordering constants shifts every later ordinal, so fromCode would return
 * a different constant for codes already stored or sent. A new constant that is not added to the
 * switch methods gets the default branches: user_* icons, zoom 12, rotatable true and person
 * false.
 */
public enum PF_ResourceType {
    /**
     * Code 0 is the fallback that fromCode returns for out-of-range codes. It has no case in any
     * icon switch, so it always shows the user_* drawables. It is also the only constant besides
     * the personnel roles that isPerson reports as a person.
     */
    None((short) 0, "None"),
    SmallFixedWing((short) 1, "Small Fixed Wing"),
    SmallRotaryWing((short) 2, "Small Rotary Wing"),
    HeavyTanker((short) 3, "Heavy Tanker"),
    MediumTanker((short) 4, "Medium Tanker"),
    LightTanker((short) 5, "Light Tanker"),
    UltraLight((short) 6, "Ultra Light/Slip-On"),
    HeavyPumper((short) 7, "Heavy Pumper"),
    MediumPumper((short) 8, "Medium Pumper"),
    Pumper((short) 9, "Pumper"),
    BulkWaterCarrier((short) 10, "Bulk Water Carrier"),
    PrivateVehicle((short) 11, "Private Vehicle"),
    SmallBus((short) 12, "Small Bus"),
    LargeBus((short) 13, "Large Bus"),
    FieldCommandVehicle((short) 14, "Field Command Vehicle"),
    FieldOperationsVehicle((short) 15, "Field Operations Vehicle"),
    MobileCommandVehicle((short) 16, "Mobile Command Vehicle"),
    GroundObserverVehicle((short) 17, "Ground Observer Vehicle"),
    SpecialistResponse((short) 18, "Specialist Response"),
    SupportVehicle((short) 19, "Support Vehicle"),
    CommandVehicle((short) 20, "Command Vehicle"),
    GroupVehicle((short) 21, "Ground Vehicle"),
    CaptainVehicle((short) 22, "Captain Vehicle"),
    CateringVehicle((short) 23, "Catering Vehicle"),
    CommunicationVehicle((short) 24, "Communication Vehicle"),
    FireBoat((short) 25, "Fire Boat"),
    OtherBoat((short) 26, "Other Boat"),
    Dozer((short) 27, "Dozer"),
    MotorBike((short) 28, "Motor Bike"),
    QuadBike((short) 29, "Quad Bike"),
    LargeFixedWing((short) 30, "Large Fixed Wing"),
    LargeRotaryWing((short) 31, "Large Rotary Wing"),
    Jetski((short) 32, "Jetski"),
    InflatableRescueBoat((short) 33, "Inflatable Rescue Boat"),
    RescueBoat((short) 34, "Rescue Boat"),
    PoliceBoat((short) 35, "Police Boat"),
    PoliceCar((short) 36, "Police Car"),
    Ambulance((short) 37, "Ambulance"),
    IncidentController((short) 38, "Incident Controller"),
    OperationsOfficer((short) 39, "Operations Officer"),
    DivisionCommand((short) 40, "Divisional Commander"),
    SectorCommand((short) 41, "Sector Commander"),
    SafetyOfficer((short) 42, "Safety Officer"),
    BaseCampCoordinator((short) 43, "Base Camp Coordinator"),
    StagingAreaCoordinator((short) 44, "Staging Area Coordinator"),
    AirBaseManager((short) 45, "Air Base Manager"),
    TeamLeader((short) 46, "Team Leader"),
    Team((short) 47, "Team"),
    Radio((short) 48, "Radio");

    // codes equal ordinals, so fromCode indexes this array directly
    private static final PF_ResourceType[] resourceTypes = PF_ResourceType.values();

    /**
     * This is the numeric code passed to fromCode. It is kept as a short, so callers decode from a
     * short and fromCode's bounds check is done on a short.
     */
    public final short value;
    /**
     * This is the human-readable label, for example "Ultra Light/Slip-On". It is a separate field
     * from the built-in name() method, which returns the constant identifier. For GroupVehicle,
     * name() gives "GroupVehicle" while this field holds "Ground Vehicle", so callers must pick
     * the one they mean.
     */
    public final String name;

    /**
     * The code and label are stored unchanged. No check here ties the code to the ordinal; that
     * rule is kept only by the order of declaration.
     */
    PF_ResourceType(short code, String name) {
        this.value = code;
        this.name = name;
    }

    /**
     * Decodes a code by using it directly as an index into the cached values array, with no
     * search. For example, code 3 returns resourceTypes[3], which is HeavyTanker. Code 48 returns
     * Radio. Code 49 or -1 fails the bounds check, logs an error, and yields None, so callers
     * never receive null.
     */
    public static PF_ResourceType fromCode(short code) {
        // The lower bound matters because a short can be negative. Without it, a negative code
        // would throw ArrayIndexOutOfBoundsException instead of falling back to None.
        if (code >= 0 && code < resourceTypes.length)
            return resourceTypes[code];
        else
            PF_Log.e("PF_ResourceType", "Unknown Resource Type code with " + code);
        // Only the log call belongs to the else branch, since it has no braces. This return is
        // reached only when the in-range branch did not already return.
        return None;
    }


    /**
     * Picks the top-view icon for a resource in its active state. Several constants share one
     * icon: both heavy and medium tankers give top_tanker_active, and all twelve general vehicle
     * types give top_vehicle_active. Types that have no top-view artwork in this method, such as
     * the boats, police, ambulance, personnel roles and radio, return their side_* active drawable
     * instead. That makes the top view identical to getSideActiveDrawableID for those types.
     */
    public int getTopActiveDrawableID() {
        switch (this) {
            case SmallFixedWing:
                return R.drawable.top_fixedwing_active;
            case LargeFixedWing:
                // Large fixed wing and large rotary wing use their own vlat and skycrane drawables
                // rather than the small-aircraft icons.
                return R.drawable.top_vlat_active;
            case SmallRotaryWing:
                return R.drawable.top_rotarywing_active;
            case LargeRotaryWing:
                return R.drawable.top_skycrane_active;
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.top_tanker_active;
            case LightTanker:
            case UltraLight:
                return R.drawable.top_cat9_active;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.top_pumper_active;
            case FireBoat:
                return R.drawable.top_fireboat_active;
            case OtherBoat:
                return R.drawable.top_boat_active;
            case Dozer:
                return R.drawable.top_dozer_active;
            case BulkWaterCarrier:
                return R.drawable.top_bulkwater_active;
            case SmallBus:
            case LargeBus:
                return R.drawable.top_bus_active;
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case SupportVehicle:
            case CommandVehicle:
            case GroupVehicle:
            case CaptainVehicle:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.top_vehicle_active;
            case MotorBike:
                return R.drawable.top_motorbike_active;
            case QuadBike:
                return R.drawable.top_quadbike_active;
            case Jetski:
                // From here to Radio, the top view reuses the side-view active drawables, because
                // these types have no top_* image in this switch.
                return R.drawable.side_jetski_active;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_active;
            case RescueBoat:
                return R.drawable.side_rescue_boat_active;
            case PoliceBoat:
                return R.drawable.side_police_boat_active;
            case PoliceCar:
                return R.drawable.side_police_car_active;
            case Ambulance:
                return R.drawable.side_ambulance_active;
            case IncidentController:
                return R.drawable.side_incident_controller_active;
            case OperationsOfficer:
                return R.drawable.side_operations_officer_active;
            case DivisionCommand:
                return R.drawable.side_divisional_commander_active;
            case SectorCommand:
                return R.drawable.side_sector_commander_active;
            case SafetyOfficer:
                return R.drawable.side_safety_officer_active;
            case BaseCampCoordinator:
                return R.drawable.side_base_camp_coordinator_active;
            case StagingAreaCoordinator:
                return R.drawable.side_staging_area_coordinator_active;
            case AirBaseManager:
                return R.drawable.side_air_base_manager_active;
            case TeamLeader:
                return R.drawable.side_team_leader_active;
            case Team:
                return R.drawable.side_team_active;
            case Radio:
                return R.drawable.side_radio_active;
            // Every constant except None has a case above, so None is the only value that lands
            // here.
            default:
                return R.drawable.user_active;
        }
    }

    /**
     * Picks the top-view icon for the stale state, with the same sharing of icons between types as
     * the active version. Unlike the active method, the ten personnel roles from
     * IncidentController to Team have no case here. They fall to the default user_stale icon, so a
     * stale person loses the role-specific image shown while active.
     */
    public int getTopStaleDrawableID() {
        switch (this) {
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case SupportVehicle:
            case CommandVehicle:
            case GroupVehicle:
            case CaptainVehicle:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.top_vehicle_stale;
            case Jetski:
                return R.drawable.side_jetski_stale;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_stale;
            case RescueBoat:
                return R.drawable.side_rescue_boat_stale;
            case PoliceBoat:
                return R.drawable.side_police_boat_stale;
            case PoliceCar:
                return R.drawable.side_police_car_stale;
            case Ambulance:
                return R.drawable.side_ambulance_stale;
            // Light tanker and ultra light share the cat9 icon, separate from the heavy and medium
            // tankers, which matches the top active grouping.
            case LightTanker:
            case UltraLight:
                return R.drawable.top_cat9_stale;
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.top_tanker_stale;
            case SmallFixedWing:
                return R.drawable.top_fixedwing_stale;
            case LargeFixedWing:
                return R.drawable.top_vlat_stale;
            case SmallRotaryWing:
                return R.drawable.top_rotarywing_stale;
            case LargeRotaryWing:
                return R.drawable.top_skycrane_stale;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.top_pumper_stale;
            case FireBoat:
                return R.drawable.top_fireboat_stale;
            case OtherBoat:
                return R.drawable.top_boat_stale;
            case Dozer:
                return R.drawable.top_dozer_stale;
            case BulkWaterCarrier:
                return R.drawable.top_bulkwater_stale;
            case SmallBus:
            case LargeBus:
                return R.drawable.top_bus_stale;
            case MotorBike:
                return R.drawable.top_motorbike_stale;
            case QuadBike:
                return R.drawable.top_quadbike_stale;
            case Radio:
                return R.drawable.side_radio_stale;
            // This branch is reached by None and by the ten personnel roles (codes 38 to 47).
            default:
                return R.drawable.user_stale;
        }
    }

    /**
     * Picks the top-view icon for the expired state, with exactly the same case set and grouping
     * as getTopStaleDrawableID. Boats, police, ambulance and radio reuse their side_* expired
     * images. The personnel roles and None fall to user_expired. Keeping the stale and expired
     * switches in step means a type changes only its state styling, not its shape, as it ages.
     */
    public int getTopExpiredDrawableID() {
        switch (this) {
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case SupportVehicle:
            case CommandVehicle:
            case GroupVehicle:
            case CaptainVehicle:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.top_vehicle_expired;
            case Jetski:
                return R.drawable.side_jetski_expired;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_expired;
            case RescueBoat:
                return R.drawable.side_rescue_boat_expired;
            case PoliceBoat:
                return R.drawable.side_police_boat_expired;
            case PoliceCar:
                return R.drawable.side_police_car_expired;
            case Ambulance:
                return R.drawable.side_ambulance_expired;
            case LightTanker:
            case UltraLight:
                return R.drawable.top_cat9_expired;
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.top_tanker_expired;
            case SmallFixedWing:
                return R.drawable.top_fixedwing_expired;
            case LargeFixedWing:
                return R.drawable.top_vlat_expired;
            case SmallRotaryWing:
                return R.drawable.top_rotarywing_expired;
            case LargeRotaryWing:
                return R.drawable.top_skycrane_expired;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.top_pumper_expired;
            case FireBoat:
                return R.drawable.top_fireboat_expired;
            case OtherBoat:
                return R.drawable.top_boat_expired;
            case Dozer:
                return R.drawable.top_dozer_expired;
            case BulkWaterCarrier:
                return R.drawable.top_bulkwater_expired;
            case SmallBus:
            case LargeBus:
                return R.drawable.top_bus_expired;
            case MotorBike:
                return R.drawable.top_motorbike_expired;
            case QuadBike:
                return R.drawable.top_quadbike_expired;
            case Radio:
                return R.drawable.side_radio_expired;
            // This branch is reached by None and the ten personnel roles, as in the stale variant.
            default:
                return R.drawable.user_expired;
        }
    }

    /**
     * Picks the side-view icon for the active state. It splits the general vehicles three ways:
     * support, group and captain vehicles share side_group_active; command vehicle has
     * side_command_active; the other eight use side_vehicle_active. In the top view, all twelve
     * share one icon. Light tanker and ultra light keep their own side_cat9_active icon here.
     */
    public int getSideActiveDrawableID() {
        switch (this) {
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.side_vehicle_active;
            case SupportVehicle:
            case GroupVehicle:
            case CaptainVehicle:
                // SupportVehicle, GroupVehicle and CaptainVehicle are grouped together here, even
                // though CommandVehicle sits between them in code order.
                return R.drawable.side_group_active;
            case CommandVehicle:
                return R.drawable.side_command_active;
            case Jetski:
                return R.drawable.side_jetski_active;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_active;
            case RescueBoat:
                return R.drawable.side_rescue_boat_active;
            case PoliceBoat:
                return R.drawable.side_police_boat_active;
            case PoliceCar:
                return R.drawable.side_police_car_active;
            case Ambulance:
                return R.drawable.side_ambulance_active;
            case LightTanker:
            case UltraLight:
                return R.drawable.side_cat9_active;
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.side_tanker_active;
            case SmallFixedWing:
                return R.drawable.side_fixedwing_active;
            case LargeFixedWing:
                return R.drawable.side_vlat_active;
            case SmallRotaryWing:
                return R.drawable.side_rotarywing_active;
            case LargeRotaryWing:
                return R.drawable.side_skycrane_active;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.side_pumper_active;
            case FireBoat:
                return R.drawable.side_fireboat_active;
            case OtherBoat:
                return R.drawable.side_boat_active;
            case Dozer:
                return R.drawable.side_dozer_active;
            case BulkWaterCarrier:
                return R.drawable.side_bulkwater_active;
            case SmallBus:
            case LargeBus:
                return R.drawable.side_bus_active;
            case MotorBike:
                return R.drawable.side_motorbike_active;
            case QuadBike:
                return R.drawable.side_quadbike_active;
            // The personnel roles have side-view active icons, which are the same images the
            // top-view active method returns for them.
            case IncidentController:
                return R.drawable.side_incident_controller_active;
            case OperationsOfficer:
                return R.drawable.side_operations_officer_active;
            case DivisionCommand:
                return R.drawable.side_divisional_commander_active;
            case SectorCommand:
                return R.drawable.side_sector_commander_active;
            case SafetyOfficer:
                return R.drawable.side_safety_officer_active;
            case BaseCampCoordinator:
                return R.drawable.side_base_camp_coordinator_active;
            case StagingAreaCoordinator:
                return R.drawable.side_staging_area_coordinator_active;
            case AirBaseManager:
                return R.drawable.side_air_base_manager_active;
            case TeamLeader:
                return R.drawable.side_team_leader_active;
            case Team:
                return R.drawable.side_team_active;
            case Radio:
                return R.drawable.side_radio_active;
            // Only None reaches this branch, because every other constant is listed above.
            default:
                return R.drawable.user_active;
        }
    }

    /**
     * Picks the side-view icon for the stale state. The grouping matches the active version with
     * two differences. All four tanker types (light, ultra light, medium and heavy) collapse to
     * side_tanker_stale, so the cat9 image appears only while active. The personnel roles have no
     * case and fall to user_stale.
     */
    public int getSideStaleDrawableID() {
        switch (this) {
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.side_vehicle_stale;
            case SupportVehicle:
            case GroupVehicle:
            case CaptainVehicle:
                return R.drawable.side_group_stale;
            case CommandVehicle:
                return R.drawable.side_command_stale;
            case Jetski:
                return R.drawable.side_jetski_stale;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_stale;
            case RescueBoat:
                return R.drawable.side_rescue_boat_stale;
            case PoliceBoat:
                return R.drawable.side_police_boat_stale;
            case PoliceCar:
                return R.drawable.side_police_car_stale;
            case Ambulance:
                return R.drawable.side_ambulance_stale;
            // Unlike getSideActiveDrawableID, light tanker and ultra light are merged with the
            // heavier tankers here.
            case LightTanker:
            case UltraLight:
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.side_tanker_stale;
            case SmallFixedWing:
                return R.drawable.side_fixedwing_stale;
            case LargeFixedWing:
                return R.drawable.side_vlat_stale;
            case SmallRotaryWing:
                return R.drawable.side_rotarywing_stale;
            case LargeRotaryWing:
                return R.drawable.side_skycrane_stale;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.side_pumper_stale;
            case FireBoat:
                return R.drawable.side_fireboat_stale;
            case OtherBoat:
                return R.drawable.side_boat_stale;
            case Dozer:
                return R.drawable.side_dozer_stale;
            case BulkWaterCarrier:
                return R.drawable.side_bulkwater_stale;
            case SmallBus:
            case LargeBus:
                return R.drawable.side_bus_stale;
            case MotorBike:
                return R.drawable.side_motorbike_stale;
            case QuadBike:
                return R.drawable.side_quadbike_stale;
            case Radio:
                return R.drawable.side_radio_stale;
            // This branch is reached by None and the ten personnel roles.
            default:
                return R.drawable.user_stale;
        }
    }

    /**
     * Picks the side-view icon for the expired state, with the same case set and grouping as
     * getSideStaleDrawableID. The case order differs from the stale method, for example PoliceCar
     * comes after the tankers. This has no effect because each constant appears in exactly one
     * case.
     */
    public int getSideExpiredDrawableID() {
        switch (this) {
            case PrivateVehicle:
            case FieldCommandVehicle:
            case FieldOperationsVehicle:
            case MobileCommandVehicle:
            case GroundObserverVehicle:
            case SpecialistResponse:
            case CateringVehicle:
            case CommunicationVehicle:
                return R.drawable.side_vehicle_expired;
            case SupportVehicle:
            case GroupVehicle:
            case CaptainVehicle:
                return R.drawable.side_group_expired;
            case CommandVehicle:
                return R.drawable.side_command_expired;
            case Jetski:
                return R.drawable.side_jetski_expired;
            case InflatableRescueBoat:
                return R.drawable.side_inflatable_rescue_boat_expired;
            case RescueBoat:
                return R.drawable.side_rescue_boat_expired;
            case PoliceBoat:
                return R.drawable.side_police_boat_expired;
            case Ambulance:
                return R.drawable.side_ambulance_expired;
            // All four tanker types share side_tanker_expired, as in the stale variant.
            case LightTanker:
            case UltraLight:
            case HeavyTanker:
            case MediumTanker:
                return R.drawable.side_tanker_expired;
            case PoliceCar:
                return R.drawable.side_police_car_expired;
            case SmallFixedWing:
                return R.drawable.side_fixedwing_expired;
            case LargeFixedWing:
                return R.drawable.side_vlat_expired;
            case SmallRotaryWing:
                return R.drawable.side_rotarywing_expired;
            case LargeRotaryWing:
                return R.drawable.side_skycrane_expired;
            case HeavyPumper:
            case MediumPumper:
            case Pumper:
                return R.drawable.side_pumper_expired;
            case FireBoat:
                return R.drawable.side_fireboat_expired;
            case OtherBoat:
                return R.drawable.side_boat_expired;
            case Dozer:
                return R.drawable.side_dozer_expired;
            case BulkWaterCarrier:
                return R.drawable.side_bulkwater_expired;
            case SmallBus:
            case LargeBus:
                return R.drawable.side_bus_expired;
            case MotorBike:
                return R.drawable.side_motorbike_expired;
            case QuadBike:
                return R.drawable.side_quadbike_expired;
            case Radio:
                return R.drawable.side_radio_expired;
            // This branch is reached by None and the ten personnel roles.
            default:
                return R.drawable.user_expired;
        }
    }

    /**
     * Returns a per-type integer from fixed tiers rather than any calculation. Large aircraft get
     * 4, small aircraft get 6, pumpers and every tanker get 10, and everything else gets 12. For
     * example, LargeFixedWing returns 4, LightTanker returns 10, and Dozer or None fall through to
     * the default 12. Team and TeamLeader are listed explicitly, but their value is the same as
     * the default.
     */
    public int getZoom() {
        switch (this) {
            case Team:
            case TeamLeader:
                return 12;
            // Pumpers and tankers are separate cases but return the same value, so changing one
            // group does not affect the other.
            case Pumper:
            case MediumPumper:
            case HeavyPumper:
                return 10;
            case UltraLight:
            case LightTanker:
            case MediumTanker:
            case HeavyTanker:
                return 10;
            case SmallRotaryWing:
            case SmallFixedWing:
                return 6;
            case LargeRotaryWing:
            case LargeFixedWing:
                return 4;
            default:
                return 12;
        }
    }

    /**
     * Reports false for the ten personnel roles, Radio and None, and true for every vehicle,
     * aircraft and boat. A constant added later without a case here is treated as rotatable by the
     * default branch.
     */
    public boolean isRotatable() {
        switch (this) {
            case Team:
            case TeamLeader:
            case IncidentController:
            case OperationsOfficer:
            case DivisionCommand:
            case SectorCommand:
            case SafetyOfficer:
            case BaseCampCoordinator:
            case StagingAreaCoordinator:
            case AirBaseManager:
            case Radio:
            case None:
                return false;
            default:
                return true;
        }
    }

    /**
     * Reports true for the same ten personnel roles and for None. Radio is the only constant that
     * differs from isRotatable: it is neither rotatable nor a person. Every other non-person type
     * returns false through the default branch.
     */
    public boolean isPerson() {
        switch (this) {
            case Team:
            case TeamLeader:
            case IncidentController:
            case OperationsOfficer:
            case DivisionCommand:
            case SectorCommand:
            case SafetyOfficer:
            case BaseCampCoordinator:
            case StagingAreaCoordinator:
            case AirBaseManager:
            case None:
                return true;
            default:
                return false;
        }
    }

}
