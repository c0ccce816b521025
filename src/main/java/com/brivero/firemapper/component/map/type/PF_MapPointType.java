/*
 * Defines the kinds of map point the app can draw, each with a fixed numeric code, a display label
 * and two colour ints, and answers questions about a type: how to draw and stack it, whether it
 * rotates or expires, and which type it becomes when its status changes. fromCode turns a numeric
 * code back into a constant through a map built on first use, and falls back to Unknown for any
 * code with no constant. Behaviour lives in switch statements over the constants, so a new
 * constant gets whatever default each method's switch gives unless it is added to that method's
 * case list. Images are found at run time under the resource name "point" followed by the code,
 * with point0 as the fallback.
 */
package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant passes four constructor arguments: the code into value, the label into name, then
 * color and colorLight. Only getZOrder, autoHideInterval, getDrawableId(Context) and getDrawable
 * override PF_MapFeatureType; the other methods belong to point types alone and need a
 * PF_MapPointType reference to be called.
 */
public enum PF_MapPointType implements PF_MapFeatureType {
    // Do not change the values
    Unknown((short) 0, "Point", 0xFF000000, 0xFFFFFFFF),
    /**
     * Codes are written as short casts because value is a short; the largest code in the list is
     * 910, well inside the short range. Declaration order mostly follows the code but is not tied
     * to it: Photograph, code 59, comes last. Lookups by code go through the map in fromCode, so
     * position does not affect them, but values() and ordinal() follow declaration order.
     */
    Hydrant((short) 1, "Hydrant", 0xFF000088, 0xFF4499FF),
    WaterPoint((short) 2, "Water Point", 0xFF000000, 0xFFFFFFFF),
    WaterHelicopter((short) 3, "Water Helicopter", 0xFF000000, 0xFFFFFFFF),
    WaterVehicle((short) 4, "Water Vehicle", 0xFF000000, 0xFFFFFFFF),
    /**
     * FireOrigin, SpotFire and HotSpot are all in isTimeDependent's list. SpotFire and HotSpot
     * also auto-hide after two days, while FireOrigin's autoHideInterval is 0. FireOrigin and
     * SpotFire pair with FireOriginUnconfirmed (71) and SpotFireUnconfirmed (72) through
     * getUnconfirmed and getConfirmed.
     */
    FireOrigin((short) 5, "Fire Origin", 0xFFCC0000, 0xFFFF4444),
    SpotFire((short) 6, "Spot Fire", 0xFFCC0000, 0xFFFF4444),
    AerialIgnition((short) 7, "Aerial Ignition", 0xFFCC0000, 0xFFFF4444),
    HotSpot((short) 8, "Hot Spot", 0xFFCC0000, 0xFFFF4444),
    /**
     * Asset, Defendable, PotentiallyDefendable, NotDefendable and ThreatenedAsset (codes 9 to 13)
     * are the group getZOrder returns 15 for. Asset and ThreatenedAsset, with HistoricSite at 15,
     * are also the undamaged states that getDamaged and getDestroyed start from.
     */
    Asset((short) 9, "Asset", 0xFF2244CC, 0xFF4499FF),
    Defendable((short) 10, "Defendable Asset", 0xFF2244CC, 0xFF4499FF),
    PotentiallyDefendable((short) 11, "Potentially Defendable Asset", 0xFF2244CC, 0xFF4499FF),
    NotDefendable((short) 12, "Not Defendable Asset", 0xFF2244CC, 0xFF4499FF),
    ThreatenedAsset((short) 13, "Threatened Asset", 0xFF2244CC, 0xFF4499FF),
    IndigenousSite((short) 14, "Indigenous Site", 0xFF2244CC, 0xFF4499FF),
    HistoricSite((short) 15, "Historic Site", 0xFF2244CC, 0xFF4499FF),
    Hazmat((short) 16, "Hazmat", 0xFF2244CC, 0xFF4499FF),
    FaunaAsset((short) 17, "Fauna Asset", 0xFF2244CC, 0xFF4499FF),
    FloraAsset((short) 18, "Flora Asset", 0xFF2244CC, 0xFF4499FF),
    /**
     * Airbase, Helibase, Helipad and the four vehicles at 25 to 28 are the completed forms of the
     * proposed types at 73 to 79; getProposed and getCompleted move between the two.
     */
    Airbase((short) 19, "Airbase", 0xFF000000, 0xFFFFFFFF),
    Helibase((short) 20, "Helibase", 0xFF000000, 0xFFFFFFFF),
    Helipad((short) 21, "Helipad", 0xFF000000, 0xFFFFFFFF),
    /**
     * SmokerStanding, SmokerDown and TreeDown (22 to 24) each pair with an unconfirmed entry in
     * the 150s through getUnconfirmed and getConfirmed. Their Complete entries at 157 to 159
     * appear in no transition method, so no method leads to or from them.
     */
    SmokerStanding((short) 22, "Smoker Standing", 0xFF000000, 0xFFFFFFFF),
    SmokerDown((short) 23, "Smoker Down", 0xFF000000, 0xFFFFFFFF),
    TreeDown((short) 24, "Tree Down", 0xFF000000, 0xFFFFFFFF),
    FireVehicle((short) 25, "Fire Fighting Vehicle", 0xFF000000, 0xFFFFFFFF),
    SESVehicle((short) 26, "SES Vehicle", 0xFF000000, 0xFFFFFFFF),
    PoliceVehicle((short) 27, "Police Vehicle", 0xFF000000, 0xFFFFFFFF),
    AmbulanceVehicle((short) 28, "Ambulance Vehicle", 0xFF000000, 0xFFFFFFFF),
    AccessPoint((short) 29, "Access Point", 0xFF000000, 0xFFFFFFFF),
    AssemblyArea((short) 30, "Assembly Area", 0xFF000000, 0xFFFFFFFF),
    BaseCamp((short) 31, "Base Camp", 0xFF000000, 0xFFFFFFFF),
    /**
     * ControlCentre at 32 has no proposed form. getProposed lists ControlCenter at 162 instead, so
     * ControlCentre.getProposed() returns null.
     */
    ControlCentre((short) 32, "Control Centre", 0xFF000000, 0xFFFFFFFF),
    ControlPoint((short) 33, "Control Point", 0xFF000000, 0xFFFFFFFF),
    DivisionalCommand((short) 34, "Divisional Command", 0xFF000000, 0xFFFFFFFF),
    DropZone((short) 35, "Drop Zone", 0xFF000000, 0xFFFFFFFF),
    EscapeRoute((short) 36, "Escape Route", 0xFF000000, 0xFFFFFFFF),
    EvacuationArea((short) 37, "Evacuation Area", 0xFF000000, 0xFFFFFFFF),
    EvacuationCenter((short) 38, "Evacuation Centre", 0xFF000000, 0xFFFFFFFF),
    /**
     * Medical's label is also used by FirstAidStationUS at 109. Because labels repeat, the name
     * field cannot identify a type; fromCode works from the code alone.
     */
    Medical((short) 39, "Medical", 0xFF008800, 0xFF77DD77),
    MobileWeatherStation((short) 40, "Mobile Weather Station", 0xFF000000, 0xFFFFFFFF),
    PlantMachinery((short) 41, "Plant Machinery", 0xFF000000, 0xFFFFFFFF),
    PortableCommunications((short) 42, "Portable Communications", 0xFF000000, 0xFFFFFFFF),
    RAFTCrew((short) 43, "RAFT Crew", 0xFF000000, 0xFFFFFFFF),
    RefugeArea((short) 44, "Refuge Area", 0xFF000000, 0xFFFFFFFF),
    RoadClosure((short) 45, "Road Closure Confirmed", 0xFF000000, 0xFFFFFFFF),
    SectorCommand((short) 46, "Sector Command", 0xFF000000, 0xFFFFFFFF),
    StagingArea((short) 47, "Staging Area", 0xFF000000, 0xFFFFFFFF),
    PropertyDamage((short) 48, "Property Damage", 0xFF000000, 0xFFFFFFFF),
    LiveStock((short) 49, "Livestock", 0xFF000000, 0xFFFFFFFF),
    BoatRescue((short) 50, "Boat Rescue", 0xFF000000, 0xFFFFFFFF),
    FloodedProperty((short) 51, "Flooded Property", 0xFF000000, 0xFFFFFFFF),
    BurnInProgressSign((short) 52, "Burn In Progress Sign", 0xFFBB5500, 0xFFFFAA44),
    SmokeHazardSign((short) 53, "Smoke Hazard Sign", 0xFFBB5500, 0xFFFFAA44),
    HRActualPoint((short) 54, "HR Actual Point", 0xFFBB5500, 0xFFFFAA44),
    HRProposalPoint((short) 55, "HR Proposal Point", 0xFFCC00AA, 0xFFDD88DD),
    /**
     * Evidence and Reference (56 and 58), together with Tree, AdvancingFire, LateralFire and
     * BackingFire, are the six types isInvestigation returns true for.
     */
    Evidence((short) 56, "Evidence", 0xFF000000, 0xFFFFFFFF),
    Interest((short) 57, "Interest", 0xFF000000, 0xFFFFFFFF),
    Reference((short) 58, "Reference", 0xFF000000, 0xFFFFFFFF),
    /**
     * Code 59 is skipped here because Photograph holds it at the end of the list. LateralFire,
     * BackingFire and AdvancingFire are in requireRotation and isFireDirection, and
     * getRotationsForType returns 8 for each.
     */
    LateralFire((short) 60, "Lateral Fire", 0xFFBB8800, 0xFFFFDD44),
    BackingFire((short) 61, "Backing Fire", 0xFF0044CC, 0xFF4499FF),
    FlightPlanWaypoint((short) 62, "Flight Plan Waypoint", 0xFFCC0000, 0xFFFF4444),
    AdvancingFire((short) 63, "Advancing Fire", 0xFFCC0000, 0xFFFF4444),
    /**
     * Tree is an investigation type but has no rotation, no time dependence and no special
     * stacking, so the other methods give their defaults: 0 rotations, autoHideInterval 0 and
     * z-order 30.
     */
    Tree((short) 64, "Tree", 0xFF008800, 0xFF77DD77),
    /**
     * IncidentFire, IncidentAccident and IncidentFlooding pair with the Unconfirmed entries
     * directly below them through getConfirmed and getUnconfirmed. Their codes sit one apart, for
     * example 65 and 66, unlike the incidents from 400 up, which sit 100 apart.
     */
    IncidentFire((short) 65, "Incident Fire", 0xFFCC0000, 0xFFFF4444),
    IncidentFireUnconfirmed((short) 66, "Incident Fire Unconfirmed", 0xFFCC0000, 0xFFFF4444),
    IncidentAccident((short) 67, "Incident Accident", 0xFF000000, 0xFFFFFFFF),
    IncidentAccidentUnconfirmed((short) 68, "Incident Accident Unconfirmed", 0xFF000000, 0xFFFFFFFF),
    IncidentFlooding((short) 69, "Incident Flooding", 0xFF000000, 0xFFFFFFFF),
    IncidentFloodingUnconfirmed((short) 70, "Incident Flooding Unconfirmed", 0xFF000000, 0xFFFFFFFF),
    FireOriginUnconfirmed((short) 71, "Fire Origin Unconfirmed", 0xFFCC0000, 0xFFFF4444),
    SpotFireUnconfirmed((short) 72, "Spot Fire Unconfirmed", 0xFFCC0000, 0xFFFF4444),
    /**
     * The proposed types at 73 to 79 and 82 to 98 each map to one completed type through
     * getCompleted, and getProposed maps back. For each of them, x.getCompleted().getProposed()
     * returns x.
     */
    AmbulanceVehicleProposed((short) 73, "Ambulance Vehicle Proposed", 0xFF000000, 0xFFFFFFFF),
    PoliceVehicleProposed((short) 74, "Police Vehicle Proposed", 0xFF000000, 0xFFFFFFFF),
    SESVehicleProposed((short) 75, "SES Vehicle Proposed", 0xFF000000, 0xFFFFFFFF),
    FireVehicleProposed((short) 76, "Fire Vehicle Proposed", 0xFF000000, 0xFFFFFFFF),
    AirbaseProposed((short) 77, "Airbase Proposed", 0xFF000000, 0xFFFFFFFF),
    HelibaseProposed((short) 78, "Helibase Proposed", 0xFF000000, 0xFFFFFFFF),
    HelipadProposed((short) 79, "Helipad Proposed", 0xFF000000, 0xFFFFFFFF),
    /**
     * DivisionalBoundary and SectorBoundary return 4 from getRotationsForType. The same holds for
     * DivisionalBoundaryNZ at 205 and for the US break markers.
     */
    DivisionalBoundary((short) 80, "Divisional Boundary", 0xFF2244CC, 0xFF6699CC),
    SectorBoundary((short) 81, "Sector Boundary", 0xFF2244CC, 0xFF6699CC),
    AccessPointProposed((short) 82, "Access Point Proposed", 0xFF000000, 0xFFFFFFFF),
    AnimalShelterProposed((short) 83, "Animal Shelter Proposed", 0xFF000000, 0xFFFFFFFF),
    AssemblyAreaProposed((short) 84, "Assembly Area Proposed", 0xFF000000, 0xFFFFFFFF),
    BaseCampProposed((short) 85, "Base Camp Proposed", 0xFF000000, 0xFFFFFFFF),
    ControlCenterProposed((short) 86, "Control Center Proposed", 0xFF000000, 0xFFFFFFFF),
    ControlPointProposed((short) 87, "Control Point Proposed", 0xFF000000, 0xFFFFFFFF),
    DivisionalCommandProposed((short) 88, "Divisional Command Proposed", 0xFF000000, 0xFFFFFFFF),
    DropZoneProposed((short) 89, "Drop Zone Proposed", 0xFF000000, 0xFFFFFFFF),
    EscapeRouteProposed((short) 90, "Escape Route Proposed", 0xFF000000, 0xFFFFFFFF),
    EvacuationAreaProposed((short) 91, "Evacuation Area Proposed", 0xFF000000, 0xFFFFFFFF),
    EvacuationCenterProposed((short) 92, "Evacuation Center Proposed", 0xFF000000, 0xFFFFFFFF),
    MedicalProposed((short) 93, "Medical Proposed", 0xFF008800, 0xFF77DD77),
    MobileWeatherStationProposed((short) 94, "Mobile Weather Station Proposed", 0xFF000000, 0xFFFFFFFF),
    RefugeAreaProposed((short) 95, "Refuge Area Proposed", 0xFF000000, 0xFFFFFFFF),
    SectorCommandProposed((short) 96, "Sector Command Proposed", 0xFF000000, 0xFFFFFFFF),
    StagingAreaProposed((short) 97, "Staging Area Proposed", 0xFF000000, 0xFFFFFFFF),
    RoadClosureProposed((short) 98, "Road Closure Proposed", 0xFF000000, 0xFFFFFFFF),
    /**
     * FireDirection is in isFireDirection, requireRotation, isTimeDependent, hasCustomIcon,
     * isCompassDirectional, the 60-minute group of autoHideInterval and the 8-rotation group. It
     * is not in isInvestigation.
     */
    FireDirection((short) 99, "Fire Direction", 0xFFCC0000, 0xFFFF4444),
    /**
     * WeatherObservation is in isWindDirection, requireRotation, isTimeDependent, hasCustomIcon,
     * isCompassDirectional, the 60-minute auto-hide group and the 8-rotation group.
     */
    WeatherObservation((short) 100, "Weather Observation", 0xFF115588, 0xFF6699CC),
    /**
     * The US entries at 101 to 149 and 284 to 291 repeat several labels used elsewhere.
     * AerialIgnitionUS and AerialIgnition both show "Aerial Ignition", so two constants with equal
     * name fields stay distinct only by their code.
     */
    AerialHazardUS((short) 101, "Aerial Hazard", 0xFF8800AA, 0xFFCC44FF),
    AerialIgnitionUS((short) 102, "Aerial Ignition", 0xFFCC0000, 0xFFFF4444),
    BranchBreakUS((short) 103, "Branch Break", 0xFF000000, 0xFFFFFFFF),
    CampUS((short) 104, "Camp", 0xFF0000CC, 0xFF6699CC),
    /**
     * DivisionBreakUS, BranchBreakUS (103), SegmentBreakUS, ZoneBreakUS and GateUS return 4 from
     * getRotationsForType but are not in requireRotation's list.
     */
    DivisionBreakUS((short) 105, "Division Break", 0xFF000000, 0xFFFFFFFF),
    DropPointUS((short) 106, "Drop Point", 0xFF0000CC, 0xFFFFFFFF),
    FireOriginUS((short) 107, "Fire Origin", 0xFFCC0000, 0xFFFF4444),
    FireStationUS((short) 108, "Fire Station", 0xFF000000, 0xFF6699CC),
    /**
     * FirstAidStationUS is labelled "Medical", yet its Enum.name() is still "FirstAidStationUS",
     * because the name field is separate from the enum's own name.
     */
    FirstAidStationUS((short) 109, "Medical", 0xFF115588, 0xFF6699CC),
    HelibaseUS((short) 110, "Helibase", 0xFF8800AA, 0xFFCC44FF),
    HelispotUS((short) 111, "Helispot", 0xFF8800AA, 0xFFCC44FF),
    HotSpotUS((short) 112, "Hot Spot - Spot Fire", 0xFFCC0000, 0xFFFF4444),
    IncidentBaseUS((short) 113, "Incident Base", 0xFF115588, 0xFF6699CC),
    IncidentCommandPostUS((short) 114, "Incident Command Post", 0xFF0000CC, 0xFF6699CC),
    IRDownlinkUS((short) 115, "IR Downlink", 0xFF115588, 0xFF6699CC),
    LookoutUS((short) 116, "Lookout", 0xFF000000, 0xFF6699CC),
    MediVacSiteUS((short) 117, "MediVac Site", 0xFFCC0000, 0xFFFF4444),
    MobileWeatherUnitUS((short) 118, "Mobile Weather Unit", 0xFF000088, 0xFF6699CC),
    RepeaterUS((short) 119, "Repeater", 0xFF000088, 0xFF6699CC),
    SafetyZoneUS((short) 120, "Safety Zone", 0xFF777700, 0xFFFFFF44),
    SegmentBreakUS((short) 121, "Segment Break", 0xFF000000, 0xFFFFFFFF),
    SpotFireUS((short) 122, "Spot Fire", 0xFFCC0000, 0xFFFF4444),
    StagingAreaUS((short) 123, "Staging Area", 0xFF0000CC, 0xFF6699CC),
    TelephoneUS((short) 124, "Telephone", 0xFF115588, 0xFF6699CC),
    /**
     * HazardUS and HazardTreeUS (139) are not in isHazard's list. Unlike Hazard at 800, they keep
     * the default z-order of 30.
     */
    WaterSourceUS((short) 125, "Water Source", 0xFF0000CC, 0xFF6699CC),
    /**
     * WindDirectionUS matches WeatherObservation in isWindDirection, requireRotation,
     * isTimeDependent, the 60-minute auto-hide group and the 8-rotation group. It is not compass
     * directional and has no custom icon.
     */
    WindDirectionUS((short) 126, "Wind Direction", 0xFF000000, 0xFFFFFFFF),
    ZoneBreakUS((short) 127, "Zone Break", 0xFF000000, 0xFFFFFFFF),
    GateUS((short) 128, "Gate", 0xFF000000, 0xFFFFFFFF),
    IRIsolatedHeatSourceUS((short) 129, "IR Isolated Heat Source", 0xFFCC0000, 0xFFFF4444),
    PumpUS((short) 130, "Pump", 0xFF115588, 0xFF6699CC),
    AirportUS((short) 131, "Airport", 0xFF8800AA, 0xFFCC44FF),
    BridgeUS((short) 132, "Bridge", 0xFF000000, 0xFFFFFFFF),
    AviationCheckPointUS((short) 133, "Aviation Check Point", 0xFF8800AA, 0xFFCC44FF),
    CleanUpAreaUS((short) 134, "Clean Up Area", 0xFF008800, 0xFF77DD77),
    ClosureUS((short) 135, "Closure", 0xFF0000CC, 0xFF6666FF),
    CulvertUS((short) 136, "Culvert", 0xFF008800, 0xFF77DD77),
    DozerPushUS((short) 137, "Dozer Push", 0xFF008800, 0xFF77DD77),
    FenceCutUS((short) 138, "Fence - Cut/Damaged", 0xFF008800, 0xFF77DD77),
    HazardTreeUS((short) 139, "Hazard Tree", 0xFF008800, 0xFF77DD77),
    HazardUS((short) 140, "Hazard", 0xFF000000, 0xFFFFFFFF),
    LandingLogDeckUS((short) 141, "Landing or Log Deck", 0xFF008800, 0xFF77DD77),
    LandmarkUS((short) 142, "Landmark", 0xFF000000, 0xFFFFFFFF),
    MobileRetardantBaseUS((short) 143, "Mobile Retardant Base", 0xFFCC0000, 0xFFFF4444),
    OtherUS((short) 144, "Other", 0xFF000000, 0xFFFFFFFF),
    RepairPointUS((short) 145, "Repair Point", 0xFF008800, 0xFF77DD77),
    ResourceLocationUS((short) 146, "Resource Location", 0xFF008800, 0xFF77DD77),
    WaterSourceRestrictedUS((short) 147, "Restricted Water Source", 0xFF0000CC, 0xFF6666FF),
    RoadRepairUS((short) 148, "Road Repair", 0xFF008800, 0xFF77DD77),
    RetardantAvoidanceUS((short) 149, "Retardant in Avoidance Area", 0xFF008800, 0xFF77DD77),
    /**
     * TreeDownUnconfirmed and the next four unconfirmed entries map to their confirmed forms at
     * codes 24, 151, 22 and 23 through getConfirmed. The codes are not offset by a fixed amount:
     * TreeDownUnconfirmed is 150 and TreeDown is 24.
     */
    TreeDownUnconfirmed((short) 150, "Unconfirmed Tree Down", 0xFF000000, 0xFFFFFFFF),
    DangerousTree((short) 151, "Dangerous Tree", 0xFF000000, 0xFFFFFFFF),
    DangerousTreeUnconfirmed((short) 152, "Unconfirmed Dangerous Tree", 0xFF000000, 0xFFFFFFFF),
    SmokerStandingUnconfirmed((short) 153, "Unconfirmed Smoker Standing", 0xFF000000, 0xFFFFFFFF),
    SmokerDownUnconfirmed((short) 154, "Unconfirmed Smoker Down", 0xFF000000, 0xFFFFFFFF),
    NeighbourhoodSaferPlace((short) 155, "Neighbourhood Safer Place", 0xFF007744, 0xFF44FF66),
    /**
     * The four Complete entries at 156 to 159 appear in no method's switch, so every method gives
     * its default for them: z-order 30, 0 rotations, autoHideInterval 0 and null from each
     * transition.
     */
    DangerousTreeComplete((short) 156, "Dangerous Tree Completed/Safe", 0xFF666666, 0xFFCCCCCC),
    SmokerStandingComplete((short) 157, "Smoker Standing Completed/Safe", 0xFF666666, 0xFFCCCCCC),
    SmokerDownComplete((short) 158, "Smoker Down Completed/Safe", 0xFF666666, 0xFFCCCCCC),
    TreeDownComplete((short) 159, "Tree Down Completed", 0xFF666666, 0xFFCCCCCC),
    /**
     * Codes 160 and 161 have no constant; fromCode for either logs an error and returns Unknown.
     */
    ControlCenter((short) 162, "Control Center", 0xFF000000, 0xFFFFFFFF),
    AnimalShelter((short) 163, "Animal Shelter", 0xFF000000, 0xFFFFFFFF),
    /**
     * The entries at 164 to 169 are the partially damaged and destroyed states of Asset,
     * ThreatenedAsset and HistoricSite. getDamaged, getDestroyed and getUndamaged move between the
     * three states of each family, for example Asset to AssetPartiallyDamaged to AssetDestroyed
     * and back to Asset.
     */
    AssetPartiallyDamaged((short) 164, "Asset Partially Damaged", 0xFFBB5500, 0xFFFFAA44),
    AssetDestroyed((short) 165, "Asset Destroyed", 0xFFCC0000, 0xFFFF4444),
    ThreatenedAssetPartiallyDamaged((short) 166, "Threatened Asset Partially Damaged", 0xFFBB5500, 0xFFFFAA44),
    ThreatenedAssetDestroyed((short) 167, "Threatened Asset Destroyed", 0xFFCC0000, 0xFFFF4444),
    HistoricSitePartiallyDamaged((short) 168, "Historic Site Partially Damaged", 0xFFBB5500, 0xFFFFAA44),
    HistoricSiteDestroyed((short) 169, "Historic Site Destroyed", 0xFFCC0000, 0xFFFF4444),
    /**
     * AssetAllClear is not part of the damage transitions; getDamaged, getDestroyed and
     * getUndamaged all return null for it, and its z-order is 30.
     */
    AssetAllClear((short) 170, "Asset (All Clear)", 0xFF008800, 0xFF88FF88),
    AerialIgnitionPlanned((short) 171, "Aerial Ignition Planned", 0xFFCC0000, 0xFFFF4444),
    CPDCrossTree((short) 172, "CPD Tree (Hazardous Tree)", 0xFF000000, 0xFFFFFFFF),
    CPDSlashTree((short) 173, "CPD Tree (Protection Not Assured)", 0xFF000000, 0xFFFFFFFF),
    CPDCircleTree((short) 174, "CPD Tree (Protection Assured)", 0xFF000000, 0xFFFFFFFF),
    FireIndicatorPanel((short) 175, "Fire Indicator Panel", 0xFFCC0000, 0xFFFF4444),
    SubIndicatorPanel((short) 176, "Sub Indicator Panel", 0xFFCC0000, 0xFFFF4444),
    MimicPanel((short) 177, "Mimic Panel", 0xFFCC0000, 0xFFFF4444),
    FireControlRoom((short) 178, "Fire Control Room", 0xFFCC0000, 0xFFFF4444),
    Manifest((short) 179, "Manifest", 0xFFCC0000, 0xFFFF4444),
    KeysHeld((short) 180, "Keys Held", 0xFFCC0000, 0xFFFF4444),
    /**
     * PrimarySiteAccess and SecondarySiteAccess return 8 from getRotationsForType but are not in
     * requireRotation's list, so isRotatable is true for them while requireRotation is false.
     */
    PrimarySiteAccess((short) 181, "Primary Site Access", 0xFFCC0000, 0xFFFF4444),
    SecondarySiteAccess((short) 182, "Secondary Site Access", 0xFFCC0000, 0xFFFF4444),
    BuildingAccess((short) 183, "Building Access", 0xFFCC0000, 0xFFFF4444),
    MainSwitchBoard((short) 184, "Main Switch Board", 0xFFBB4400, 0xFFFF8844),
    DistributionSwitchBoard((short) 185, "Distribution Switch Board", 0xFFBB4400, 0xFFFF8844),
    GeneratorSupply((short) 186, "Generator Supply", 0xFFBB4400, 0xFFFF8844),
    UninterruptiblePowerSupply((short) 187, "Uninterruptible Power Supply", 0xFFBB4400, 0xFFFF8844),
    DcIsolation((short) 188, "Solar/DC Isolation", 0xFFBB4400, 0xFFFF8844),
    /**
     * ElectricalHazard is not in isHazard's list, so it draws at the default z-order of 30 rather
     * than 40.
     */
    ElectricalHazard((short) 189, "Electrical Hazard", 0xFFBB4400, 0xFFFF8844),
    SolarCells((short) 190, "Solar Cells", 0xFFBB4400, 0xFFFF8844),
    Batteries((short) 191, "Batteries", 0xFFBB4400, 0xFFFF8844),
    EmergencyAssemblyPoint((short) 192, "Emergency Assembly Point", 0xFF008822, 0xFF44FF88),
    EvacuationDirection((short) 193, "Evacuation Direction", 0xFF008822, 0xFF44FF88),
    ObstructionAbove1000((short) 194, "Obstruction (Above 1000 ft AGL)", 0xFF5500CC, 0xFFBB99FF),
    ObstructionBelow1000((short) 195, "Obstruction (Below 1000 ft AGL)", 0xFF5500CC, 0xFFBB99FF),
    GroupObstructionAbove1000((short) 196, "Group Obstruction (Above 1000 ft AGL)", 0xFF5500CC, 0xFFBB99FF),
    GroupObstructionBelow1000((short) 197, "Group Obstruction (Below 1000 ft AGL)", 0xFF5500CC, 0xFFBB99FF),
    WindTurbine((short) 198, "Wind Turbine", 0xFF5500CC, 0xFFBB99FF),
    Information((short) 199, "Information", 0xFF0055AA, 0xFF6699FF),
    AirstripNZ((short) 200, "Airstrip", 0xFF000000, 0xFFFFFFFF),
    AssemblyAreaNZ((short) 201, "Assembly Area", 0xFF0066CC, 0xFF4499FF),
    CampNZ((short) 202, "Camp", 0xFF000000, 0xFFFFFFFF),
    CateringUnitNZ((short) 203, "Catering Unit", 0xFF0066AA, 0xFF4499FF),
    CheckInOutNZ((short) 204, "Check In/Out", 0xFF0066AA, 0xFF4499FF),
    DivisionalBoundaryNZ((short) 205, "Divisional Boundary", 0xFF000000, 0xFFFFFFFF),
    /**
     * FireOriginNZ, HotspotNZ and SpotFireNZ are in isTimeDependent. HotspotNZ and SpotFireNZ also
     * auto-hide after two days; FireOriginNZ does not. None of them has an unconfirmed partner,
     * since getUnconfirmed lists only the unsuffixed FireOrigin and SpotFire.
     */
    FireOriginNZ((short) 206, "Fire Origin", 0xFFCC0000, 0xFFFF4444),
    FuelDumpNZ((short) 207, "Fuel Dump", 0xFF0066AA, 0xFF4499FF),
    /**
     * HazardPointNZ is the only NZ entry in isHazard's list, so it draws at z-order 40.
     */
    HazardPointNZ((short) 208, "Hazard Point", 0xFF886600, 0xFFFFEE77),
    HelicopterDipPointNZ((short) 209, "Helicopter Dip Point", 0xFF0066AA, 0xFF4499FF),
    HelicopterFillPointNZ((short) 210, "Helicopter Fill Point", 0xFF0066AA, 0xFF4499FF),
    HelicopterBase((short) 211, "Helicopter Base", 0xFF000000, 0xFFFFFFFF),
    HotspotNZ((short) 212, "Hotspot", 0xFFCC0000, 0xFFFF4444),
    ICPNZ((short) 213, "Incident Control Point", 0xFF0066AA, 0xFF4499FF),
    LookoutNZ((short) 214, "Lookout", 0xFF0066AA, 0xFF4499FF),
    MedicalPointNZ((short) 215, "Medical Point", 0xFF0066AA, 0xFF4499FF),
    ProtectedSiteNZ((short) 216, "Protected Site", 0xFF008800, 0xFF88FF88),
    RadioRepeaterNZ((short) 217, "Radio Repeater", 0xFF000000, 0xFFFFFFFF),
    SafetyZoneNZ((short) 218, "Safety Zone", 0xFF0066AA, 0xFF4499FF),
    SpotFireNZ((short) 219, "Spot Fire", 0xFFCC0000, 0xFFFF4444),
    StagingAreaNZ((short) 220, "Staging Area", 0xFF0066AA, 0xFF4499FF),
    StructureUndefendableNZ((short) 221, "Structure - Undefendable", 0xFF0066AA, 0xFF4499FF),
    StructureDefendableNZ((short) 222, "Structure - Defendable", 0xFF0066AA, 0xFF4499FF),
    StructureFireNZ((short) 223, "Structure Fire", 0xFFCC0000, 0xFFFF4444),
    RoadClosedNZ((short) 224, "Road Blocked", 0xFF0066AA, 0xFF4499FF),
    SafePointForwardNZ((short) 225, "Safe Forward Point", 0xFF0066AA, 0xFF4499FF),
    SecurityGateNZ((short) 226, "Security Gate", 0xFF000000, 0xFFFFFFFF),
    PointOfInterest((short) 227, "Point of Interest", 0xFF8800AA, 0xFFCC44FF),
    ApplianceNZ((short) 228, "Appliance", 0xFF0066AA, 0xFF4499FF),
    BoatRampNZ((short) 229, "Boat Ramp", 0xFF0066AA, 0xFF4499FF),
    BulldozerNZ((short) 230, "Bulldozer", 0xFF0066AA, 0xFF4499FF),
    CheckPointNZ((short) 231, "Check Point", 0xFF0066AA, 0xFF4499FF),
    CommunicationsUnitNZ((short) 232, "Communications Unit", 0xFF0066AA, 0xFF4499FF),
    CrewNZ((short) 233, "Crews", 0xFF0066AA, 0xFF4499FF),
    EmergencyOperationsCentreNZ((short) 234, "Emergency Operations Centre", 0xFF0066AA, 0xFF4499FF),
    GroundSupportUnitNZ((short) 235, "Ground Support Unit", 0xFF0066AA, 0xFF4499FF),
    HelicopterPadNZ((short) 236, "Helicopter Pad", 0xFF0066AA, 0xFF4499FF),
    LogisticsUnitNZ((short) 237, "Logistics Unit", 0xFF0066AA, 0xFF4499FF),
    RadioRepeaterPortableNZ((short) 238, "Radio Repeater - Portable", 0xFF0066AA, 0xFF4499FF),
    DropPointNZ((short) 239, "Drop Point", 0xFF000000, 0xFFFFFFFF),
    SlingSpotNZ((short) 240, "Sling Spot", 0xFF0066AA, 0xFF4499FF),
    SituationUnitNZ((short) 241, "Situation Unit", 0xFF0066AA, 0xFF4499FF),
    TankerNZ((short) 242, "Tanker", 0xFF0066AA, 0xFF4499FF),
    TriageNZ((short) 243, "Triage", 0xFF0066AA, 0xFF4499FF),
    WaterPointNZ((short) 244, "Water Point", 0xFF0066AA, 0xFF4499FF),
    WeatherStationPortableNZ((short) 245, "Weather Station Portable", 0xFF0066AA, 0xFF4499FF),
    LockedGateNZ((short) 246, "Locked Gate", 0xFF000000, 0xFFFFFFFF),
    StructureNZ((short) 247, "Structure", 0xFF000000, 0xFFFFFFFF),
    WaterTankNZ((short) 248, "Water Tank", 0xFF000000, 0xFFFFFFFF),
    WeatherStationNZ((short) 249, "Weather Station", 0xFF000000, 0xFFFFFFFF),
    SectorBreakNZ((short) 250, "Sector Break", 0xFF000000, 0xFFFFFFFF),
    AmbulanceNZ((short) 251, "Ambulance", 0xFF0066AA, 0xFF4499FF),
    SmokeNZ((short) 252, "Smoke", 0xFFCC0000, 0xFFFF4444),
    PatrolFlags((short) 253, "Patrol Flags", 0xFF996600, 0xFFFFCC44),
    LaunchingArea((short) 254, "Launching Area", 0xFF000000, 0xFFFFFFFF),
    Trailer((short) 255, "Trailer", 0xFF000000, 0xFFFFFFFF),
    InflatableRescueBoat((short) 256, "Inflatable Rescue Boat", 0xFF000000, 0xFFFFFFFF),
    Fuel((short) 257, "Fuel", 0xFF000000, 0xFFFFFFFF),
    Food((short) 258, "Food", 0xFF000000, 0xFFFFFFFF),
    CombinedBooster((short) 259, "Combined Hydrant/Sprinkler Booster", 0xFF0000CC, 0xFFBBBBFF),
    CombinedIsolationValve((short) 260, "Combined Hydrant/Sprinkler Isolation Valve", 0xFF0000CC, 0xFFBBBBFF),
    CombinedPumpRoom((short) 261, "Combined Hydrant/Sprinkler Pump Room", 0xFF0000CC, 0xFFBBBBFF),
    CombinedTank((short) 262, "Combined Hydrant/Sprinkler Water Tank", 0xFF0000CC, 0xFFBBBBFF),
    SprinklerBooster((short) 263, "Sprinkler Booster", 0xFF8800CC, 0xFFDD99FF),
    SprinklerIsolationValve((short) 264, "Sprinkler Isolation Valve", 0xFF8800CC, 0xFFDD99FF),
    SprinklerPumpRoom((short) 265, "Sprinkler Pump Room", 0xFF8800CC, 0xFFDD99FF),
    SprinklerTank((short) 266, "Sprinkler Water Tank", 0xFF8800CC, 0xFFDD99FF),
    HydrantBooster((short) 267, "Hydrant Booster", 0xFF0077AA, 0xFF99DDFF),
    HydrantIsolationValve((short) 268, "Hydrant Isolation Valve", 0xFF0077AA, 0xFF99DDFF),
    HydrantPumpRoom((short) 269, "Hydrant Pump Room", 0xFF0077AA, 0xFF99DDFF),
    HydrantTank((short) 270, "Hydrant Water Tank", 0xFF0077AA, 0xFF99DDFF),
    InternalHydrant((short) 271, "Internal Hydrant", 0xFF0077AA, 0xFF99DDFF),
    GasIsolationValve((short) 272, "Gas Isolation Valve", 0xFF886600, 0xFFFFCC44),
    /**
     * IgnitionPointDirection is a fire direction, is compass directional and returns 8 from
     * getRotationsForType. It is absent from requireRotation and isTimeDependent, and its
     * autoHideInterval is 0.
     */
    IgnitionPointDirection((short) 273, "Ignition Point/Direction", 0xFFCC0000, 0xFFFF4444),
    ClueRelevant((short) 274, "Clue (Relevant)", 0xFF000000, 0xFFFFFFFF),
    ClueUnknown((short) 275, "Clue (Unknown)", 0xFF000000, 0xFFFFFFFF),
    ClueNotRelevant((short) 276, "Clue (Not Relevant)", 0xFF666666, 0xFFCCCCCC),
    InitialPlanningPointCross((short) 277, "Initial Planning Point", 0xFF000000, 0xFFFFFFFF),
    PlaceLastSeen((short) 278, "Place Last Seen", 0xFF000000, 0xFFFFFFFF),
    LastKnownPosition((short) 279, "Last Known Position", 0xFF000000, 0xFFFFFFFF),
    StaticWaterSupply((short) 280, "Static Water Supply", 0xFF0066AA, 0xFF4499FF),
    RiverHeightRising((short) 281, "River Height (Rising)", 0xFF000000, 0xFFFFFFFF),
    RiverHeightSteady((short) 282, "River Height (Steady)", 0xFF000000, 0xFFFFFFFF),
    RiverHeightFalling((short) 283, "River Height (Falling)", 0xFF000000, 0xFFFFFFFF),
    DipSiteUS((short) 284, "Dip Site", 0xFF0000CC, 0xFF6666FF),
    SlingSiteUS((short) 285, "Sling Site", 0xFF8800AA, 0xFFCC44FF),
    StreamCrossingUS((short) 286, "Stream Crossing", 0xFF008800, 0xFF77DD77),
    StructureWrapUS((short) 287, "Structure Wrap", 0xFF008800, 0xFF77DD77),
    UnimprovedLandingUS((short) 288, "Unimproved Landing Area", 0xFF8800AA, 0xFFCC44FF),
    ValueAtRiskUS((short) 289, "Value At Risk", 0xFF000000, 0xFFFFFFFF),
    WaterDevelopmentUS((short) 290, "Water Development for Draft Site", 0xFF008800, 0xFF77DD77),
    InternetAccessUS((short) 291, "Internet Access", 0xFF000088, 0xFF6666FF),
    SearchAndRescueSPSA((short) 292, "Search & Rescue", 0xFF000000, 0xFFFFFFFF),
    RecoverableSPSA((short) 293, "Recoverable", 0xFF000000, 0xFFFFFFFF),
    EvacuationSPSA((short) 294, "Evacuation", 0xFF000000, 0xFFFFFFFF),
    EmergencySupportSPSA((short) 295, "Emergency Support", 0xFF000000, 0xFFFFFFFF),
    OtherEventsSPSA((short) 296, "Other Events", 0xFF000000, 0xFFFFFFFF),
    FloodingSPSA((short) 297, "Flooding", 0xFF000000, 0xFFFFFFFF),
    WildfireSPSA((short) 298, "Wildfire", 0xFF000000, 0xFFFFFFFF),
    CheckInOutSPSA((short) 299, "Check In/Out", 0xFF0000CC, 0xFF6666FF),
    /**
     * Code 300 has no constant, so fromCode((short) 300) returns Unknown. The numbered points 301
     * to 309 and the lettered points 311 to 336 appear in no switch and draw at z-order 30.
     */
    Number1((short) 301, "Point #1", 0xFFCC0000, 0xFFFF4444),
    Number2((short) 302, "Point #2", 0xFFCC0000, 0xFFFF4444),
    Number3((short) 303, "Point #3", 0xFFCC0000, 0xFFFF4444),
    Number4((short) 304, "Point #4", 0xFFCC0000, 0xFFFF4444),
    Number5((short) 305, "Point #5", 0xFFCC0000, 0xFFFF4444),
    Number6((short) 306, "Point #6", 0xFFCC0000, 0xFFFF4444),
    Number7((short) 307, "Point #7", 0xFFCC0000, 0xFFFF4444),
    Number8((short) 308, "Point #8", 0xFFCC0000, 0xFFFF4444),
    Number9((short) 309, "Point #9", 0xFFCC0000, 0xFFFF4444),
    ChainsawOperations((short) 310, "Chainsaw Operations", 0xFF000000, 0xFFFFFFFF),
    LetterA((short) 311, "Point A", 0xFFCC0000, 0xFFFF4444),
    LetterB((short) 312, "Point B", 0xFFCC0000, 0xFFFF4444),
    LetterC((short) 313, "Point C", 0xFFCC0000, 0xFFFF4444),
    LetterD((short) 314, "Point D", 0xFFCC0000, 0xFFFF4444),
    LetterE((short) 315, "Point E", 0xFFCC0000, 0xFFFF4444),
    LetterF((short) 316, "Point F", 0xFFCC0000, 0xFFFF4444),
    LetterG((short) 317, "Point G", 0xFFCC0000, 0xFFFF4444),
    LetterH((short) 318, "Point H", 0xFFCC0000, 0xFFFF4444),
    LetterI((short) 319, "Point I", 0xFFCC0000, 0xFFFF4444),
    LetterJ((short) 320, "Point J", 0xFFCC0000, 0xFFFF4444),
    LetterK((short) 321, "Point K", 0xFFCC0000, 0xFFFF4444),
    LetterL((short) 322, "Point L", 0xFFCC0000, 0xFFFF4444),
    LetterM((short) 323, "Point M", 0xFFCC0000, 0xFFFF4444),
    LetterN((short) 324, "Point N", 0xFFCC0000, 0xFFFF4444),
    LetterO((short) 325, "Point O", 0xFFCC0000, 0xFFFF4444),
    LetterP((short) 326, "Point P", 0xFFCC0000, 0xFFFF4444),
    LetterQ((short) 327, "Point Q", 0xFFCC0000, 0xFFFF4444),
    LetterR((short) 328, "Point R", 0xFFCC0000, 0xFFFF4444),
    LetterS((short) 329, "Point S", 0xFFCC0000, 0xFFFF4444),
    LetterT((short) 330, "Point T", 0xFFCC0000, 0xFFFF4444),
    LetterU((short) 331, "Point U", 0xFFCC0000, 0xFFFF4444),
    LetterV((short) 332, "Point V", 0xFFCC0000, 0xFFFF4444),
    LetterW((short) 333, "Point W", 0xFFCC0000, 0xFFFF4444),
    LetterX((short) 334, "Point X", 0xFFCC0000, 0xFFFF4444),
    LetterY((short) 335, "Point Y", 0xFFCC0000, 0xFFFF4444),
    LetterZ((short) 336, "Point Z", 0xFFCC0000, 0xFFFF4444),
    InitialPlanningPointLetters((short) 337, "Initial Planning Point", 0xFF000000, 0xFFFFFFFF),
    ReclamationStreamCrossingSPSA((short) 338, "Reclamation - Stream Crossing", 0xFFCC00AA, 0xFFFF00DD),
    ReclamationCrossedTrailsSPSA((short) 339, "Reclamation - Crossed Trails", 0xFF0077BB, 0xFF00BBFF),
    ReclamationShorelineBreachSPSA((short) 340, "Reclamation - Shoreline Breach", 0xFF008822, 0xFF00BB33),
    ReclamationCompletedSPSA((short) 341, "Reclamation - Completed", 0xFF8800AA, 0xFFAA44FF),
    ExposureUrban((short) 342, "Exposure", 0xFF2244CC, 0xFF4499FF),
    AccessPointUrban((short) 343, "Access Point", 0xFF777700, 0xFFFFFF00),
    SecondaryAccessUrban((short) 344, "Secondary Access", 0xFF777700, 0xFFFFFF00),
    HydrantUrban((short) 345, "Hydrant", 0xFF0077AA, 0xFF99DDFF),
    PlugUrban((short) 346, "Plug", 0xFF0077AA, 0xFF99DDFF),
    DoubleHydrantUrban((short) 347, "Double Hydrant", 0xFF0077AA, 0xFF99DDFF),
    AreaOfHighProbability((short) 348, "Area of High Probability", 0xFFCC00CC, 0xFFFF44FF),
    /**
     * Each incident code from 400 to 443 pairs with the Unconfirmed entry exactly 100 higher. For
     * example, getUnconfirmed on IncidentShip (407) gives IncidentShipUnconfirmed (507), and
     * getConfirmed maps back. Codes 349 to 399 have no constant and resolve to Unknown.
     */
    Incident((short) 400, "Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentAdvice((short) 401, "Incident (Advice)", 0xFF0000CC, 0xFF77AAFF),
    IncidentWatchAndAct((short) 402, "Incident (Watch & Act)", 0xFF777700, 0xFFFFEE77),
    IncidentEmergencyWarning((short) 403, "Incident (Emergency Warning)", 0xFFCC0000, 0xFFFF4444),
    IncidentOther((short) 404, "Incident (Other)", 0xFF666666, 0xFFAAAAAA),
    IncidentCyclone((short) 405, "Cyclone Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLandslide((short) 406, "Landslide Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentShip((short) 407, "Ship Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentMedical((short) 408, "Medical Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentAircraft((short) 409, "Aircraft Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentMissingPerson((short) 410, "Missing Person Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTrain((short) 411, "Train Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadClosed((short) 412, "Road Closed Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadConditions((short) 413, "Road Conditions Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadWorks((short) 414, "Road Works Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentStormSurge((short) 415, "Storm Surge Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentThunderstorm((short) 416, "Thunderstorm Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLightsOut((short) 417, "Lights Out Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTsunami((short) 418, "Tsunami Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTreeDown((short) 419, "Tree Down Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentPowerlines((short) 420, "Powerlines Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentHeavyTraffic((short) 421, "Heavy Traffic Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentHazmat((short) 422, "Hazmat Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentBuildingDamage((short) 423, "Building Damage Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentFloodedProperty((short) 424, "Flooded Property Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLivestock((short) 425, "Livestock Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentBoatRescue((short) 426, "Boat Rescue Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentStructureFire((short) 427, "Structure Fire Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRescue((short) 428, "Rescue Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentPolice((short) 429, "Police Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCommunity((short) 430, "Community Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCarAccident((short) 431, "Car Accident", 0xFF000000, 0xFFFFFFFF),
    IncidentEarthquake((short) 432, "Earthquake", 0xFF000000, 0xFFFFFFFF),
    IncidentBus((short) 433, "Bus Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentGasLeak((short) 434, "Gas Leak Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentPotHole((short) 435, "Pot hole", 0xFF000000, 0xFFFFFFFF),
    IncidentTruck((short) 436, "Truck Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentWaterLeak((short) 437, "Water Mains Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentFireAlarm((short) 438, "Fire Alarm", 0xFF000000, 0xFFFFFFFF),
    IncidentSmokeSighting((short) 439, "Smoke Sighting", 0xFF000000, 0xFFFFFFFF),
    IncidentHelicopter((short) 440, "Helicopter Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentSearch((short) 441, "Search & Rescue", 0xFF000000, 0xFFFFFFFF),
    IncidentBicycle((short) 442, "Bicycle Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCarBreakdown((short) 443, "Car Breakdown", 0xFF000000, 0xFFFFFFFF),
    /**
     * The TAS entries at 444 to 448 are in neither confirmation map, so getUnconfirmed returns
     * null for them and there are no codes 544 to 548.
     */
    NoAlertTAS((short) 444, "Incident (No Alert)", 0xFF000000, 0xFFFFFFFF),
    SmokeAlertTAS((short) 445, "Incident (Smoke Alert)", 0xFF000000, 0xFFFFFFFF),
    AdviceTAS((short) 446, "Incident (Advice)", 0xFF886600, 0xFFFFDD00),
    WatchAndActTAS((short) 447, "Incident (Watch & Act)", 0xFFBB5500, 0xFFFF6600),
    EmergencyWarningTAS((short) 448, "Incident (Emergency Warning)", 0xFFCC0000, 0xFFFF0000),
    IncidentUnconfirmed((short) 500, "Unconfirmed Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentAdviceUnconfirmed((short) 501, "Unconfirmed Incident (Advice)", 0xFF0000CC, 0xFF77AAFF),
    IncidentWatchAndActUnconfirmed((short) 502, "Unconfirmed Incident (Watch & Act)", 0xFF777700, 0xFFFFEE77),
    IncidentEmergencyWarningUnconfirmed((short) 503, "Unconfirmed Incident (Emergency Warning)", 0xFFCC0000, 0xFFFF4444),
    IncidentOtherUnconfirmed((short) 504, "Unconfirmed Incident (Other)", 0xFF000000, 0xFFFFFFFF),
    IncidentCycloneUnconfirmed((short) 505, "Unconfirmed Cyclone Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLandslideUnconfirmed((short) 506, "Unconfirmed Landslide Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentShipUnconfirmed((short) 507, "Unconfirmed Ship Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentMedicalUnconfirmed((short) 508, "Unconfirmed Medical Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentAircraftUnconfirmed((short) 509, "Unconfirmed Aircraft Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentMissingPersonUnconfirmed((short) 510, "Unconfirmed Missing Person Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTrainUnconfirmed((short) 511, "Unconfirmed Train Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadClosedUnconfirmed((short) 512, "Unconfirmed Road Closed Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadConditionsUnconfirmed((short) 513, "Unconfirmed Road Conditions Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRoadWorksUnconfirmed((short) 514, "Unconfirmed Road Works Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentStormSurgeUnconfirmed((short) 515, "Unconfirmed Storm Surge Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentThunderstormUnconfirmed((short) 516, "Unconfirmed Thunderstorm Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLightsOutUnconfirmed((short) 517, "Unconfirmed Lights Out Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTsunamiUnconfirmed((short) 518, "Unconfirmed Tsunami Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentTreeDownUnconfirmed((short) 519, "Unconfirmed Tree Down Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentPowerlinesUnconfirmed((short) 520, "Unconfirmed Powerlines Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentHeavyTrafficUnconfirmed((short) 521, "Unconfirmed Heavy Traffic Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentHazmatUnconfirmed((short) 522, "Unconfirmed Hazmat Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentBuildingDamageUnconfirmed((short) 523, "Unconfirmed Building Damage Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentFloodedPropertyUnconfirmed((short) 524, "Unconfirmed Flooded Property Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentLivestockUnconfirmed((short) 525, "Unconfirmed Livestock Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentBoatRescueUnconfirmed((short) 526, "Unconfirmed Boat Rescue Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentStructureFireUnconfirmed((short) 527, "Unconfirmed Structure Fire Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentRescueUnconfirmed((short) 528, "Unconfirmed Rescue Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentPoliceUnconfirmed((short) 529, "Unconfirmed Police Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCommunityUnconfirmed((short) 530, "Unconfirmed Community Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCarAccidentUnconfirmed((short) 531, "Unconfirmed Car Accident Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentEarthquakeUnconfirmed((short) 532, "Unconfirmed Earthquake Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentBusUnconfirmed((short) 533, "Unconfirmed Bus Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentGasLeakUnconfirmed((short) 534, "Unconfirmed Gas Leak", 0xFF000000, 0xFFFFFFFF),
    IncidentPotHoleUnconfirmed((short) 535, "Unconfirmed Pot Hole", 0xFF000000, 0xFFFFFFFF),
    IncidentTruckUnconfirmed((short) 536, "Unconfirmed Truck Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentWaterLeakUnconfirmed((short) 537, "Unconfirmed Water Mains Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentFireAlarmUnconfirmed((short) 538, "Unconfirmed Fire Alarm", 0xFF000000, 0xFFFFFFFF),
    IncidentSmokeSightingUnconfirmed((short) 539, "Unconfirmed Smoke Sighting", 0xFF000000, 0xFFFFFFFF),
    IncidentHelicopterUnconfirmed((short) 540, "Unconfirmed Helicopter Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentSearchUnconfirmed((short) 541, "Unconfirmed Search & Rescue", 0xFF000000, 0xFFFFFFFF),
    IncidentBicycleUnconfirmed((short) 542, "Unconfirmed Bicycle Incident", 0xFF000000, 0xFFFFFFFF),
    IncidentCarBreakdownUnconfirmed((short) 543, "Unconfirmed Car Breakdown", 0xFF000000, 0xFFFFFFFF),
    /**
     * The water entries at 600 to 603 and the stations at 700 to 711 appear in no switch, so every
     * flag and transition method gives its default for them.
     */
    LeveeBreach((short) 600, "Levee Breach", 0xFF0000CC, 0xFF77AAFF),
    Overtopping((short) 601, "Overtopping", 0xFF0000CC, 0xFF77AAFF),
    Seepage((short) 602, "Seepage", 0xFF0000CC, 0xFF77AAFF),
    WaterHeightObservation((short) 603, "Water Height Observation", 0xFF0000CC, 0xFF77AAFF),
    RuralFireStation((short) 700, "Rural Fire Station", 0xFF000000, 0xFFFFFFFF),
    SESGroup((short) 701, "State Emergency Service", 0xFF000000, 0xFFFFFFFF),
    FireStation((short) 702, "Fire Station", 0xFF000000, 0xFFFFFFFF),
    AmbulanceStation((short) 703, "Ambulance Station", 0xFF000000, 0xFFFFFFFF),
    PoliceStation((short) 704, "Police Station", 0xFF000000, 0xFFFFFFFF),
    CountryFireService((short) 705, "Country Fire Service", 0xFF000000, 0xFFFFFFFF),
    CountryFireAuthority((short) 706, "Country Fire Authority", 0xFF000000, 0xFFFFFFFF),
    MetropolitanFireBrigade((short) 707, "Metropolitan Fire Brigade", 0xFF000000, 0xFFFFFFFF),
    NationalParks((short) 708, "National Parks & Wildlife Service", 0xFF000000, 0xFFFFFFFF),
    SurfLifeSaving((short) 709, "Surf Life Saving", 0xFF000000, 0xFFFFFFFF),
    MarineRescue((short) 710, "Marine Rescue", 0xFF000000, 0xFFFFFFFF),
    VolunteerFireBrigade((short) 711, "Volunteer Fire Brigade", 0xFF000000, 0xFFFFFFFF),
    /**
     * Every code from 800 to 824 is in isHazard's list, so getZOrder returns 40 for each of these
     * before it reaches its switch.
     */
    Hazard((short) 800, "Hazard", 0xFF000000, 0xFFFFFFFF),
    HazardAsbestos((short) 801, "Asbestos", 0xFF000000, 0xFFFFFFFF),
    HazardHighVoltage((short) 802, "High Voltage", 0xFF000000, 0xFFFFFFFF),
    HazardNoVehicleAccess((short) 803, "No Vehicle Access", 0xFF000000, 0xFFFFFFFF),
    HazardMineShaft((short) 804, "Mine Shaft", 0xFF000000, 0xFFFFFFFF),
    HazardTree((short) 805, "Hazardous Tree", 0xFF000000, 0xFFFFFFFF),
    HazardSteepHill((short) 806, "Steep Hill", 0xFF000000, 0xFFFFFFFF),
    HazardBeeHive((short) 807, "Bee Hive", 0xFF000000, 0xFFFFFFFF),
    HazardBridge((short) 808, "Bridge", 0xFF000000, 0xFFFFFFFF),
    FlammableSolid((short) 809, "Flammable Solid", 0xFFCC0000, 0xFFFF4444),
    FlammableLiquid((short) 810, "Flammable Liquid", 0xFFCC0000, 0xFFFF4444),
    FlammableGas((short) 811, "Flammable Gas", 0xFFCC0000, 0xFFFF4444),
    CorrosiveSubstance((short) 812, "Corrosive Substance", 0xFF000000, 0xFFFFFFFF),
    SpontaneousCombustion((short) 813, "Substance Liable to Spontaneous Combustion", 0xFFCC0000, 0xFFFF4444),
    OrganicPeroxides((short) 814, "Organic Peroxides", 0xFFAA5500, 0xFFFFAA44),
    Biohazard((short) 815, "Biohazard", 0xFF000000, 0xFFFFFFFF),
    ToxicSubstance((short) 816, "Toxic Substance", 0xFF000000, 0xFFFFFFFF),
    IonizationHazard((short) 817, "Ionization Hazard", 0xFF777700, 0xFFFFFF44),
    ExplosiveSubstance((short) 818, "Explosive Substance", 0xFF995500, 0xFFFFAA44),
    OxidizingAgent((short) 819, "Oxidizing Agent", 0xFF777700, 0xFFFFFF44),
    DangerousWhenWet((short) 820, "Dangerous When Wet", 0xFF0066CC, 0xFF44AAFF),
    ElevatedTempSubstance((short) 821, "Elevated Temperatures", 0xFFCC0000, 0xFFFF4444),
    CompressedGas((short) 822, "Compressed Gas", 0xFF007744, 0xFF44FFAA),
    HazardousGoods((short) 823, "Hazardous Goods", 0xFF995500, 0xFFFFAA44),
    PitFallHazard((short) 824, "Pit/Fall Hazard", 0xFF777700, 0xFFFFFF44),
    /**
     * The observation entries at 900 to 910 appear in no switch, so, like Unknown, they take every
     * method's default.
     */
    Observation((short) 900, "Observation", 0xFF000000, 0xFFFFFFFF),
    ObservationNotAssessed((short) 901, "Not Assessed", 0xFF000000, 0xFFFFFFFF),
    ObservationTotalDamage((short) 902, "Total Damage", 0xFFBB0000, 0xFFFF4444),
    ObservationSevereDamage((short) 903, "Severe Damage", 0xFFAA5500, 0xFFFF8844),
    ObservationModerateDamage((short) 904, "Moderate Damage", 0xFF886600, 0xFFFFCC44),
    ObservationSlightDamage((short) 905, "Slight Damage", 0xFF0055CC, 0xFF4499FF),
    ObservationNoDamage((short) 906, "No Damage/Undamaged", 0xFF007700, 0xFF44CC44),
    ObservationLastKnownLocation((short) 907, "Last Known Location", 0xFF000000, 0xFFFFFFFF),
    ObservationEPIRBLocation((short) 908, "Last EPIRB Location", 0xFF000000, 0xFFFFFFFF),
    ObservationDebris((short) 909, "Debris", 0xFF000000, 0xFFFFFFFF),
    ObservationLifeJacket((short) 910, "Life Jacket", 0xFF000000, 0xFFFFFFFF),
    /**
     * Photograph closes the list with code 59, which fills the gap between Reference (58) and
     * LateralFire (60). It returns 8 from getRotationsForType, requires rotation, is time
     * dependent, hides after two days and has the lowest z-order, 10.
     */
    Photograph((short) 59, "Photograph", 0xFF000000, 0xFFFFFFFF);

    /**
     * Stays null until the first fromCode call fills it, and is reused after that. The keys are
     * boxed Short values, so a lookup must pass a Short, or a short that autoboxes to one; an
     * Integer holding the same number would not match.
     */
    public static Map<Short, PF_MapPointType> pointTypes;
    /**
     * The numeric code. fromCode maps it back to the constant, and getDrawableId(Context) builds
     * the resource name from it.
     */
    public final short value;
    /**
     * The display label. This field is separate from Enum.name(): for FirstAidStationUS it holds
     * "Medical" while name() returns "FirstAidStationUS". Labels repeat across constants, so they
     * do not identify a type.
     */
    public final String name;
    /**
     * color and colorLight come straight from each constant's third and fourth arguments, and many
     * types share the same pair.
     */
    public final int color;
    public final int colorLight;

    /**
     * The enum constructor runs once per constant while the class initialises, so these final
     * fields are set before any method can read them.
     */
    PF_MapPointType(short value, String name, int color, int colorLight) {
        this.value = value;
        this.name = name;
        this.color = color;
        this.colorLight = colorLight;
    }

    /**
     * Returns the constant whose value equals code. The map is filled from values() on the first
     * call; if two constants ever shared a code, put would keep the one declared later. A code
     * with no constant, such as 160, 300 or -1, is logged and answered with Unknown, so the result
     * is never null.
     */
    public static PF_MapPointType fromCode(short code) {

        // The null check makes the first call build the map of all constants; later calls skip
        // straight to the lookup.
        if (pointTypes == null) {
            pointTypes = new HashMap<Short, PF_MapPointType>();
            for (PF_MapPointType type : PF_MapPointType.values()) {
                // type.value is a short, so it autoboxes to a Short key, the same boxed type that
                // get(code) produces below.
                pointTypes.put(type.value, type);
            }
        }

        // A code that is missing from the map gives null here, which sends control to the fallback
        // branch.
        PF_MapPointType type = pointTypes.get(code);
        if (type != null) {
            return type;
        } else {
            // Unknown has code 0, so the returned constant carries no trace of the unrecognised
            // code; that code appears only in this log message.
            PF_Log.e("PF_MapPointType", "Unknown Point Type code with " + code);
            return Unknown;
        }
    }

    /**
     * True only for Tree, Evidence, Reference and the three fire types AdvancingFire, LateralFire
     * and BackingFire. Every other type, FireDirection included, falls to the default and returns
     * false.
     */
    public boolean isInvestigation() {
        switch (this) {
            case Tree:
            case Evidence:
            case AdvancingFire:
            case LateralFire:
            case BackingFire:
            case Reference:
                return true;

            default:
                return false;
        }
    }

    /**
     * True only for WeatherObservation and WindDirectionUS. Both are also in requireRotation,
     * isTimeDependent, the 60-minute auto-hide group and the 8-rotation group.
     */
    public boolean isWindDirection() {
        switch (this) {
            case WeatherObservation:
            case WindDirectionUS:
                return true;

            default:
                return false;
        }
    }

    /**
     * Five types: the three fire types, FireDirection and IgnitionPointDirection. The list
     * overlaps isInvestigation and requireRotation without matching either: IgnitionPointDirection
     * is here but not in requireRotation, and FireDirection is here but not in isInvestigation.
     */
    public boolean isFireDirection() {
        switch (this) {
            case AdvancingFire:
            case BackingFire:
            case LateralFire:
            case FireDirection:
            case IgnitionPointDirection:
                return true;

            default:
                return false;
        }
    }

    /**
     * Seven types return true: the two wind types, Photograph, the three fire types and
     * FireDirection. The list is kept apart from getRotationsForType, so PrimarySiteAccess,
     * EvacuationDirection, IgnitionPointDirection and the 4-step boundary and break types return
     * false here even though they have more than 0 rotations.
     */
    public boolean requireRotation() {
        switch (this) {
            case WeatherObservation:
            case WindDirectionUS:
            case Photograph:
            case AdvancingFire:
            case BackingFire:
            case LateralFire:
            case FireDirection:
                return true;

            default:
                return false;
        }
    }

    /**
     * 26 types: HazardPointNZ plus every code from 800 to 824. getZOrder calls this method first,
     * so adding a type here lifts it to z-order 40 whatever getZOrder's switch says about it.
     */
    public boolean isHazard() {
        switch (this) {
            case HazardPointNZ:
            case Hazard:
            case HazardAsbestos:
            case HazardHighVoltage:
            case HazardNoVehicleAccess:
            case HazardMineShaft:
            case HazardTree:
            case HazardSteepHill:
            case HazardBeeHive:
            case HazardBridge:
            case FlammableSolid:
            case FlammableLiquid:
            case FlammableGas:
            case CorrosiveSubstance:
            case SpontaneousCombustion:
            case OrganicPeroxides:
            case Biohazard:
            case ToxicSubstance:
            case IonizationHazard:
            case ExplosiveSubstance:
            case OxidizingAgent:
            case DangerousWhenWet:
            case ElevatedTempSubstance:
            case CompressedGas:
            case HazardousGoods:
            case PitFallHazard:
                return true;

            default:
                return false;
        }
    }

    /**
     * Fifteen types: the two wind types, FireDirection, Photograph, and the fire origin, spot fire
     * and hot spot types across the unsuffixed, US and NZ sets, plus FireOriginUnconfirmed and
     * SpotFireUnconfirmed. This list is separate from autoHideInterval, which returns 0 for the
     * fire origin types and both unconfirmed ones even though they are time dependent here.
     */
    public boolean isTimeDependent() {
        switch (this) {
            case WeatherObservation:
            case WindDirectionUS:
            case FireDirection:
            case Photograph:
            case SpotFire:
            case SpotFireNZ:
            case SpotFireUS:
            case FireOriginUnconfirmed:
            case SpotFireUnconfirmed:
            case HotSpot:
            case HotSpotUS:
            case HotspotNZ:
            case FireOrigin:
            case FireOriginNZ:
            case FireOriginUS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only FireDirection and WeatherObservation return true. The == comparison is exact, because
     * each enum constant is a single instance.
     */
    public boolean hasCustomIcon() {
        return this == PF_MapPointType.FireDirection || this == PF_MapPointType.WeatherObservation;
    }

    /**
     * Returns one of four values: 40, 10, 15 or 30. The hazard test runs before the switch, so a
     * hazard would get 40 even if it were also named in the switch. Worked cases: HazardBeeHive
     * gives 40, Photograph 10 and Defendable 15, while AssetDestroyed and Hydrant fall through the
     * switch and reach 30.
     */
    @Override
    public int getZOrder() {

        // Hazards are drawn above everything else, photographs below
        if (isHazard()) {
            return 40;
        }

        // The switch has no default branch, so any constant not named in it leaves the switch and
        // takes the final return of 30.
        switch (this) {
            case Photograph:
                return 10;
            case Asset:
            case ThreatenedAsset:
            case Defendable:
            case NotDefendable:
            case PotentiallyDefendable:
                // Only the five asset kinds at codes 9 to 13 are listed. Their damaged, destroyed
                // and all-clear variants are not, so those draw at 30.
                return 15;

        }

        return 30;

    }

    /**
     * The value returned here is the auto-hide interval for the type in milliseconds, and 0 means
     * the point is never hidden. The first group returns 60 minutes. The second group returns
     * 2 * PF_IntervalFormat.DAY_MILLISECONDS = 172,800,000, which is two days.
     */
    @Override
    public long autoHideInterval() {
        // The 60L literal makes the first multiplication long. The two-day product, 172,800,000,
        // fits in the int range whatever the constant's type, and it is widened to the long
        // return.
        switch (this) {
            case WeatherObservation:
            case WindDirectionUS:
            case FireDirection:
                return 60L * PF_IntervalFormat.MINUTE_MILLISECONDS;
            // 2 * 24 Hours
            case Photograph:
            case SpotFire:
            case SpotFireNZ:
            case SpotFireUS:
            case HotSpot:
            case HotSpotUS:
            case HotspotNZ:
                return 2 * PF_IntervalFormat.DAY_MILLISECONDS;
            // Every other type returns 0, including the FireOrigin types and the two unconfirmed
            // fire types that isTimeDependent flags.
            default:
                return 0;
        }
    }

    /**
     * Maps each of the 24 proposed types to its completed form and returns null for every other
     * type, completed types included, so callers must handle null. Example: MedicalProposed (93)
     * gives Medical (39), while Medical itself gives null.
     */
    public PF_MapPointType getCompleted() {
        switch (this) {
            case AmbulanceVehicleProposed:
                return AmbulanceVehicle;
            case PoliceVehicleProposed:
                return PoliceVehicle;
            case SESVehicleProposed:
                return SESVehicle;
            case FireVehicleProposed:
                return FireVehicle;
            case AirbaseProposed:
                return Airbase;
            case HelibaseProposed:
                return Helibase;
            case HelipadProposed:
                return Helipad;

            case AccessPointProposed:
                return AccessPoint;
            case AnimalShelterProposed:
                return AnimalShelter;
            case AssemblyAreaProposed:
                return AssemblyArea;
            case BaseCampProposed:
                return  BaseCamp;
            case ControlCenterProposed:
                return ControlCenter;
            case ControlPointProposed:
                return ControlPoint;
            case DivisionalCommandProposed:
                return DivisionalCommand;
            case DropZoneProposed:
                return DropZone;
            case EscapeRouteProposed:
                return EscapeRoute;
            case EvacuationAreaProposed:
                return EvacuationArea;
            case EvacuationCenterProposed:
                return EvacuationCenter;
            case MedicalProposed:
                return Medical;
            case MobileWeatherStationProposed:
                return MobileWeatherStation;
            case RefugeAreaProposed:
                return RefugeArea;
            case SectorCommandProposed:
                return SectorCommand;
            case StagingAreaProposed:
                return StagingArea;
            case RoadClosureProposed:
                return RoadClosure;
            default:
                return null;
        }
    }

    /**
     * The inverse of getCompleted over the same 24 pairs: each completed type returns its proposed
     * form, and anything else returns null. ControlCenter (162) is listed but ControlCentre (32)
     * is not, so only the first has a proposed form.
     */
    public PF_MapPointType getProposed() {
        switch (this) {
            case Airbase:
                return AirbaseProposed;
            case Helibase:
                return HelibaseProposed;
            case Helipad:
                return HelipadProposed;
            case FireVehicle:
                return FireVehicleProposed;
            case SESVehicle:
                return SESVehicleProposed;
            case PoliceVehicle:
                return PoliceVehicleProposed;
            case AmbulanceVehicle:
                return AmbulanceVehicleProposed;
            case AccessPoint:
                return AccessPointProposed;
            case AssemblyArea:
                return AssemblyAreaProposed;
            case BaseCamp:
                return BaseCampProposed;
            case ControlPoint:
                return ControlPointProposed;
            case DivisionalCommand:
                return DivisionalCommandProposed;
            case DropZone:
                return DropZoneProposed;
            case EscapeRoute:
                return EscapeRouteProposed;
            case EvacuationArea:
                return EvacuationAreaProposed;
            case EvacuationCenter:
                return EvacuationCenterProposed;
            case Medical:
                return MedicalProposed;
            case MobileWeatherStation:
                return MobileWeatherStationProposed;
            case RefugeArea:
                return RefugeAreaProposed;
            case RoadClosure:
                return RoadClosureProposed;
            case SectorCommand:
                return SectorCommandProposed;
            case StagingArea:
                return StagingAreaProposed;
            case ControlCenter:
                return ControlCenterProposed;
            case AnimalShelter:
                return AnimalShelterProposed;
            default:
                return null;
        }
    }

    /**
     * Maps each unconfirmed type to its confirmed form. There are nine one-off pairs (fire origin,
     * spot fire, the three older incidents, and the tree and smoker types) and 44 incidents whose
     * unconfirmed code is 100 above the confirmed one. Example: IncidentTsunamiUnconfirmed (518)
     * gives IncidentTsunami (418). Confirmed and unlisted types return null.
     */
    public PF_MapPointType getConfirmed() {
        switch (this) {
            case FireOriginUnconfirmed:
                return FireOrigin;
            case SpotFireUnconfirmed:
                return SpotFire;
            case IncidentFireUnconfirmed:
                return IncidentFire;
            case IncidentAccidentUnconfirmed:
                return IncidentAccident;
            case IncidentFloodingUnconfirmed:
                return IncidentFlooding;
            case TreeDownUnconfirmed:
                return TreeDown;
            case DangerousTreeUnconfirmed:
                return DangerousTree;
            case SmokerStandingUnconfirmed:
                return SmokerStanding;
            case SmokerDownUnconfirmed:
                return SmokerDown;

            // From here on, the cases follow the incident codes 500 to 543 in order.
            case IncidentUnconfirmed:
                return Incident;
            case IncidentAdviceUnconfirmed:
                return IncidentAdvice;
            case IncidentWatchAndActUnconfirmed:
                return IncidentWatchAndAct;
            case IncidentEmergencyWarningUnconfirmed:
                return IncidentEmergencyWarning;
            case IncidentOtherUnconfirmed:
                return IncidentOther;
            case IncidentCycloneUnconfirmed:
                return  IncidentCyclone;
            case IncidentLandslideUnconfirmed:
                return  IncidentLandslide;
            case IncidentShipUnconfirmed:
                return  IncidentShip;
            case IncidentMedicalUnconfirmed:
                return  IncidentMedical;
            case IncidentAircraftUnconfirmed:
                return  IncidentAircraft;
            case IncidentMissingPersonUnconfirmed:
                return  IncidentMissingPerson;
            case IncidentTrainUnconfirmed:
                return  IncidentTrain;
            case IncidentRoadClosedUnconfirmed:
                return  IncidentRoadClosed;
            case IncidentRoadConditionsUnconfirmed:
                return  IncidentRoadConditions;
            case IncidentRoadWorksUnconfirmed:
                return  IncidentRoadWorks;
            case IncidentStormSurgeUnconfirmed:
                return  IncidentStormSurge;
            case IncidentThunderstormUnconfirmed:
                return  IncidentThunderstorm;
            case IncidentLightsOutUnconfirmed:
                return  IncidentLightsOut;
            case IncidentTsunamiUnconfirmed:
                return  IncidentTsunami;
            case IncidentTreeDownUnconfirmed:
                return  IncidentTreeDown;
            case IncidentPowerlinesUnconfirmed:
                return  IncidentPowerlines;
            case IncidentHeavyTrafficUnconfirmed:
                return  IncidentHeavyTraffic;
            case IncidentHazmatUnconfirmed:
                return  IncidentHazmat;
            case IncidentBuildingDamageUnconfirmed:
                return  IncidentBuildingDamage;
            case IncidentFloodedPropertyUnconfirmed:
                return  IncidentFloodedProperty;
            case IncidentLivestockUnconfirmed:
                return  IncidentLivestock;
            case IncidentBoatRescueUnconfirmed:
                return  IncidentBoatRescue;
            case IncidentStructureFireUnconfirmed:
                return  IncidentStructureFire;
            case IncidentRescueUnconfirmed:
                return  IncidentRescue;
            case IncidentPoliceUnconfirmed:
                return  IncidentPolice;
            case IncidentCommunityUnconfirmed:
                return  IncidentCommunity;
            case IncidentCarAccidentUnconfirmed:
                return  IncidentCarAccident;
            case IncidentEarthquakeUnconfirmed:
                return  IncidentEarthquake;
            case IncidentBusUnconfirmed:
                return  IncidentBus;
            case IncidentGasLeakUnconfirmed:
                return  IncidentGasLeak;
            case IncidentPotHoleUnconfirmed:
                return  IncidentPotHole;
            case IncidentTruckUnconfirmed:
                return  IncidentTruck;
            case IncidentWaterLeakUnconfirmed:
                return  IncidentWaterLeak;
            case IncidentFireAlarmUnconfirmed:
                return  IncidentFireAlarm;
            case IncidentSmokeSightingUnconfirmed:
                return  IncidentSmokeSighting;
            case IncidentHelicopterUnconfirmed:
                return  IncidentHelicopter;
            case IncidentSearchUnconfirmed:
                return  IncidentSearch;
            case IncidentBicycleUnconfirmed:
                return  IncidentBicycle;
            case IncidentCarBreakdownUnconfirmed:
                return  IncidentCarBreakdown;

            default:
                return null;
        }
    }

    /**
     * The inverse of getConfirmed over the same pairs, so x.getUnconfirmed().getConfirmed()
     * returns x for each listed confirmed type. The US and NZ fire types, such as SpotFireUS, are
     * not listed and return null.
     */
    public PF_MapPointType getUnconfirmed() {
        switch (this) {
            case FireOrigin:
                return FireOriginUnconfirmed;
            case SpotFire:
                return SpotFireUnconfirmed;
            case IncidentFire:
                return IncidentFireUnconfirmed;
            case IncidentAccident:
                return IncidentAccidentUnconfirmed;
            case IncidentFlooding:
                return IncidentFloodingUnconfirmed;
            case TreeDown:
                return TreeDownUnconfirmed;
            case DangerousTree:
                return DangerousTreeUnconfirmed;
            case SmokerStanding:
                return SmokerStandingUnconfirmed;
            case SmokerDown:
                return SmokerDownUnconfirmed;

            // Incident codes 400 to 443, each mapped to the entry 100 higher.
            case Incident:
                return IncidentUnconfirmed;
            case IncidentAdvice:
                return IncidentAdviceUnconfirmed;
            case IncidentWatchAndAct:
                return IncidentWatchAndActUnconfirmed;
            case IncidentEmergencyWarning:
                return IncidentEmergencyWarningUnconfirmed;
            case IncidentOther:
                return IncidentOtherUnconfirmed;
            case IncidentCyclone:
                return  IncidentCycloneUnconfirmed;
            case IncidentLandslide:
                return  IncidentLandslideUnconfirmed;
            case IncidentShip:
                return  IncidentShipUnconfirmed;
            case IncidentMedical:
                return  IncidentMedicalUnconfirmed;
            case IncidentAircraft:
                return  IncidentAircraftUnconfirmed;
            case IncidentMissingPerson:
                return  IncidentMissingPersonUnconfirmed;
            case IncidentTrain:
                return  IncidentTrainUnconfirmed;
            case IncidentRoadClosed:
                return  IncidentRoadClosedUnconfirmed;
            case IncidentRoadConditions:
                return  IncidentRoadConditionsUnconfirmed;
            case IncidentRoadWorks:
                return  IncidentRoadWorksUnconfirmed;
            case IncidentStormSurge:
                return  IncidentStormSurgeUnconfirmed;
            case IncidentThunderstorm:
                return  IncidentThunderstormUnconfirmed;
            case IncidentLightsOut:
                return  IncidentLightsOutUnconfirmed;
            case IncidentTsunami:
                return  IncidentTsunamiUnconfirmed;
            case IncidentTreeDown:
                return  IncidentTreeDownUnconfirmed;
            case IncidentPowerlines:
                return  IncidentPowerlinesUnconfirmed;
            case IncidentHeavyTraffic:
                return  IncidentHeavyTrafficUnconfirmed;
            case IncidentHazmat:
                return  IncidentHazmatUnconfirmed;
            case IncidentBuildingDamage:
                return  IncidentBuildingDamageUnconfirmed;
            case IncidentFloodedProperty:
                return  IncidentFloodedPropertyUnconfirmed;
            case IncidentLivestock:
                return  IncidentLivestockUnconfirmed;
            case IncidentBoatRescue:
                return  IncidentBoatRescueUnconfirmed;
            case IncidentStructureFire:
                return  IncidentStructureFireUnconfirmed;
            case IncidentRescue:
                return  IncidentRescueUnconfirmed;
            case IncidentPolice:
                return  IncidentPoliceUnconfirmed;
            case IncidentCommunity:
                return  IncidentCommunityUnconfirmed;
            case IncidentCarAccident:
                return  IncidentCarAccidentUnconfirmed;
            case IncidentEarthquake:
                return  IncidentEarthquakeUnconfirmed;
            case IncidentBus:
                return  IncidentBusUnconfirmed;
            case IncidentGasLeak:
                return  IncidentGasLeakUnconfirmed;
            case IncidentPotHole:
                return  IncidentPotHoleUnconfirmed;
            case IncidentTruck:
                return  IncidentTruckUnconfirmed;
            case IncidentWaterLeak:
                return  IncidentWaterLeakUnconfirmed;
            case IncidentFireAlarm:
                return  IncidentFireAlarmUnconfirmed;
            case IncidentSmokeSighting:
                return  IncidentSmokeSightingUnconfirmed;
            case IncidentHelicopter:
                return  IncidentHelicopterUnconfirmed;
            case IncidentSearch:
                return  IncidentSearchUnconfirmed;
            case IncidentBicycle:
                return  IncidentBicycleUnconfirmed;
            case IncidentCarBreakdown:
                return  IncidentCarBreakdownUnconfirmed;

            default:
                return null;
        }
    }

    /**
     * Moves a type to its partially damaged state, from either the undamaged or the destroyed
     * state of the same family. A type that is already partially damaged returns null, as does
     * anything outside the Asset, ThreatenedAsset and HistoricSite families.
     */
    public PF_MapPointType getDamaged() {
        switch (this) {
            case HistoricSite:
                return HistoricSitePartiallyDamaged;
            case Asset:
                return AssetPartiallyDamaged;
            case ThreatenedAsset:
                return ThreatenedAssetPartiallyDamaged;
            case HistoricSiteDestroyed:
                return HistoricSitePartiallyDamaged;
            case AssetDestroyed:
                return AssetPartiallyDamaged;
            case ThreatenedAssetDestroyed:
                return ThreatenedAssetPartiallyDamaged;
            default:
                return null;
        }
    }

    /**
     * Returns the base type from either the partially damaged or the destroyed state; the base
     * types themselves return null. Example: HistoricSiteDestroyed (169) gives HistoricSite (15).
     */
    public PF_MapPointType getUndamaged() {
        switch (this) {
            case HistoricSiteDestroyed:
                return HistoricSite;
            case AssetDestroyed:
                return Asset;
            case ThreatenedAssetDestroyed:
                return ThreatenedAsset;
            case HistoricSitePartiallyDamaged:
                return HistoricSite;
            case AssetPartiallyDamaged:
                return Asset;
            case ThreatenedAssetPartiallyDamaged:
                return ThreatenedAsset;
            default:
                return null;
        }
    }

    /**
     * Returns the destroyed state from the base or the partially damaged state; a destroyed type
     * returns null. With getDamaged and getUndamaged, each of a family's three states can reach
     * the other two, and each method returns null for the state it would itself produce.
     */
    public PF_MapPointType getDestroyed() {
        switch (this) {
            case HistoricSite:
                return HistoricSiteDestroyed;
            case Asset:
                return AssetDestroyed;
            case ThreatenedAsset:
                return ThreatenedAssetDestroyed;
            case HistoricSitePartiallyDamaged:
                return HistoricSiteDestroyed;
            case AssetPartiallyDamaged:
                return AssetDestroyed;
            case ThreatenedAssetPartiallyDamaged:
                return ThreatenedAssetDestroyed;
            default:
                return null;
        }
    }


    /**
     * Derived from getRotationsForType rather than from requireRotation, so the two can differ:
     * EvacuationDirection returns true here, with 8 rotations, and false from requireRotation.
     */
    public boolean isRotatable() {
        return getRotationsForType() > 0;
    }

    /**
     * Returns 8, 4 or 0. The cases are spread over four switches, and each ends its default with
     * break so control passes to the next; a type named in none of them reaches return 0. Example:
     * GateUS passes the first three switches and returns 4 from the last, while Hydrant passes all
     * four and returns 0.
     */
    public int getRotationsForType() {
        switch (this) {
            // Photograph has no return of its own and falls through to AdvancingFire's return of
            // 8.
            case Photograph:
            case AdvancingFire:
                return 8;
            case LateralFire:
                return 8;
            case BackingFire:
                return 8;
            default:
                break;
        }

        // The wind types and the two compass-style fire markers. IgnitionPointDirection is here
        // even though it is not in requireRotation.
        switch (this) {
            case WeatherObservation:
            case WindDirectionUS:
            case FireDirection:
            case IgnitionPointDirection:
                return 8;
            default:
                break;
        }

        // The site access and evacuation direction markers rotate in 8 steps but appear in no
        // other flag list.
        switch (this) {
            case PrimarySiteAccess:
            case SecondarySiteAccess:
            case EvacuationDirection:
                return 8;
            default:
                break;
        }

        // The only group that returns 4: the US break markers, GateUS and the three boundary
        // types.
        switch (this) {
            case DivisionBreakUS:
            case SegmentBreakUS:
            case BranchBreakUS:
            case ZoneBreakUS:
            case GateUS:
                return 4;
            case DivisionalBoundaryNZ:
            case SectorBoundary:
            case DivisionalBoundary:
                return 4;

            default:
                break;
        }
        // Reached by every type not named above, which makes isRotatable return false.
        return 0;
    }

    /**
     * Three types: FireDirection, IgnitionPointDirection and WeatherObservation. WindDirectionUS
     * rotates like WeatherObservation but is not listed, so it returns false.
     */
    public boolean isCompassDirectional() {
        switch (this) {
            case FireDirection:
            case IgnitionPointDirection:
            case WeatherObservation:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the resource name from the numeric code, not from the constant's name: Hydrant looks
     * for point1, Photograph for point59 and Unknown for point0. The two-argument overload does
     * the lookup and the fallback.
     */
    @Override
    public int getDrawableId(Context context) {
        // The string built here is never empty, so the empty-name branch of the overload applies
        // only when the overload is called directly.
        String name = "point" + value;
        return getDrawableId(context, name);
    }

    /**
     * Loads the drawable for getDrawableId(context). That id falls back to R.drawable.point0 when
     * no resource matches, so a type with no image of its own shows the point0 image.
     */
    @Override
    public Drawable getDrawable(Context context) {
        return context.getResources().getDrawable(getDrawableId(context));
    }

    /**
     * Resolves a drawable resource by name in the app's own package. A null or empty name returns
     * point0 without a lookup. A name with no matching drawable makes getIdentifier return 0,
     * which the id < 1 test catches, logs and replaces with point0. The name need not match this
     * constant; this.name is used only in the log message.
     */
    public int getDrawableId(Context context, String name) {
        if (name == null || name.length() == 0) {
            return R.drawable.point0;
        }

        // getIdentifier searches by string at run time, so a drawable that is renamed or removed
        // is noticed only here, through the fallback and its log message.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id < 1) {
            PF_Log.e(this, "Unable to find image for " + name + ". Drawable does not exist for " + this.name);
            // point0 is also Unknown's own image, so a type without an image looks the same on the
            // map as an unrecognised code.
            id = R.drawable.point0;
        }
        return  id;
    }
}
