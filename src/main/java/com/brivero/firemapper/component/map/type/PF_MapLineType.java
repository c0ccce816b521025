/*
 * Lists the map line categories, each with a stored code, a display label and an ARGB color, in
 * blocks of general codes (0 to 39), US codes (101 to 147), NZ codes (200 to 213) and two area
 * codes (300 and 301). fromCode resolves a stored code through a map built on first use and falls
 * back to Unknown. Drawables are found by a name built from the code, with line0 as the fallback.
 * Boolean classifiers mark flip, time-dependent and retardant categories, and only isTimeDependent
 * sets the two-day auto-hide interval. getProposed and getCompleted move a line between its
 * planned and finished forms for eight pairs of categories.
 */
package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;

import java.util.HashMap;
import java.util.Map;

public enum PF_MapLineType implements PF_MapFeatureType {
    /**
     * Unknown (code 0) is what fromCode returns for any unmatched code, and its drawable line0 is
     * the fallback picture for every other type.
     */
    Unknown((short) 0, "Line", Color.BLACK),//0 Line Unknown
    PredictedFireEdge((short) 1, "Predicted Fire Edge", 0xFFCC0000),//1 Predicted Fire Edge
    GoingFireEdge((short) 2, "Going Fire Edge", 0xFFCC0000),//2 Going Fire Edge
    InactiveFireEdge((short) 3, "Inactive Fire Edge", Color.BLACK),//3 Inactive Fire Edge
    ContainedFireEdge((short) 4, "Contained Fire Edge", 0xFFCC0000),//4 Contained Fire Edge
    ProposedControlLine((short) 5, "Proposed Control Line", Color.BLACK),//5 Proposed Control Line
    CompletedControlLine((short) 6, "Completed Control Line", Color.BLACK),//6 Completed Control Line
    ProposedBackBurn((short) 7, "Proposed Back Burn", Color.BLACK),//7 Proposed Back Burn
    CompletedBackBurn((short) 8, "Completed Back Burn", Color.BLACK),//8 Completed Back Burn
    Track((short) 9, "Track", 0xFFBB8833),//9 Track
    MachineTrack((short) 10, "Machine Cut Track", Color.BLACK),//10 Machine Cut Track
    EssentialCat1Trail((short) 11, "Essential Cat1 Trail", 0xFFFF77EE),//11 Essential Cat1 Trail
    EssentialCat7Trail((short) 12, "Essential Cat7 Trail", 0xFFFF77EE),//12 Essential Cat7 Trail
    EssentialCat9Trail((short) 13, "Essential Cat9 Trail", 0xFFFF77EE),//13 Essential Cat9 Trail
    ImportantCat1Trail((short) 14, "Important Cat1 Trail", 0xFFFFFF99),//14 Important Cat1 Trail
    ImportantCat7Trail((short) 15, "Important Cat7 Trail", 0xFFFFFF99),//15 Important Cat7 Trail
    ImportantCat9Trail((short) 16, "Important Cat9 Trail", 0xFFFFFF99),//16 Important Cat9 Trail
    DormantCat1Trail((short) 17, "Dormant Cat1 Trail", 0xFF77CCEE),//17 Dormant Cat1 Trail
    DormantCat7Trail((short) 18, "Dormant Cat7 Trail", 0xFF77CCEE),//18 Dormant Cat7 Trail
    DormantCat9Trail((short) 19, "Dormant Cat9 Trail", 0xFF77CCEE),//19 Dormant Cat9 Trail
    AerialIgnition((short) 20, "Aerial Ignition Line", 0xFFCC0000),// 20 Aerial Ignition Line
    HRActualLine((short) 21, "HR Actual Line", 0xFFFF8800),// 21 HR Actual Line
    HRProposalLine((short) 22, "HR Proposal Line", 0xFFFF00CC),// 22 HR Proposal Line
    DistanceLine((short) 23, "Distance Line", Color.BLACK),// 23 Distance Line
    FlightPlanPath((short) 24, "Flight Plan Path", 0xFFFFCC00),// 24 Flight Plan Path
    FenceLine((short) 25, "Fence Line", Color.BLACK),//25 Fence Line
    WaterLine((short) 26, "Water Line", 0xFF3366CC),//26 Water Line
    SectorLine((short) 27, "Sector Line", 0xFFAADDEE),//27 Sector Line
    DivisionLine((short) 28, "Division Line", 0xFFFFCC00),//28 Division Line
    GeneralLine((short) 29, "General Line", 0xFF99CC00),//29 General Line
    AerialContainmentComplete((short) 30, "Completed Retardant Line", 0xFF0066CC),//30 Completed Retardant Lines
    AerialContainmentPlanned((short) 31, "Proposed Retardant Line", 0xFF0066CC),//31 Proposed Retardant Lines
    ActiveBackburn((short) 32, "Active Backburn", 0xFFCC0000),//32 Active Backburn
    AerialIgnitionPlanned((short) 33, "Aerial Ignition Planned", 0xFFCC0000),//33 Aerial Ignition Planned
    EvacuationRoute((short) 34, "Evacuation/Escape Route", 0xFFFFCC00),//34 Evacuation/Escape Route
    ReclamationRollBackSPSA((short) 35, "Reclamation - Roll Back Needed", 0xFFFF00DD),//35 Reclamation - Roll Back Needed
    ReclamationPossibleSPSA((short) 36, "Reclamation - Possible", 0xFF00BBFF),//36 Reclamation - Possible
    ReclamationTrampedSPSA((short) 37, "Reclamation - Tramped", 0xFF00BB33),//37 Reclamation - Tramped
    ReclamationCompletedSPSA((short) 38, "Reclamation - Completed", 0xFF8800AA),// 38 Reclamation - Completed
    PathOfLeastResistance((short) 39, "Path of Least Resistance", 0xFFFF00FF),//39 Path of Least Resistance
    //US
    ActiveBurnoutUS((short) 101, "Active Burnout", 0xFFCC0000),//	101=activeBurnoutUS
    AerialHazardUS((short) 102, "Aerial Hazard", 0xFFCC11EE),//	102	aerialHazardUS
    AerialIgnitionUS((short) 103, "Aerial Ignition", 0xFFCC0000),//	103=aerialIgnitionUS
    CompletedBurnoutUS((short) 104, "Completed Burnout", Color.BLACK),//104	completedBurnoutUS
    CompletedDozerLineUS((short) 105, "Completed Dozer Line", Color.BLACK),//	105	completedDozerLineUS
    CompletedLineUS((short) 106, "Completed Line", Color.BLACK),//106	completedLineUS
    EscapeRouteUS((short) 107, "Escape Route", 0xFF229944),//107 escapeRouteUS
    FireBreakPlannedUS((short) 108, "Fire Break Planned", Color.BLACK),//108	fireBreakPlannedUS
    FireSpreadPredictionUS((short) 109, "Fire Spread Prediction", 0xFFFFCC00),//109	fireSpreadPredictionUS
    FoamDropUS((short) 110, "Foam Drop", 0xFFCC11EE),//110	foamDropUS
    HighlightedGeographicFeatureUS((short) 111, "Highlighted Geographic Feature", Color.BLACK),//	111	highlightedGeographicFeatureUS
    HighlightedManmadeFeatureUS((short) 112, "Highlighted Manmade Feature", Color.BLACK),//	112	highlightedManmadeFeatureUS
    CompletedFuelBreakUS((short) 113, "Completed Fuel Break", Color.BLACK),//	113	completedFuelBreakUS
    ManagementActionPointUS((short) 114, "Management Action Point", 0xFFFFCC00),//	114	managementActionPointUS
    PlannedFireLineUS((short) 115, "Planned Fire Line", Color.BLACK),//	115	plannedFireLineUS
    PlannedSecondaryLineUS((short) 116, "Planned Secondary Line", 0xFFCC0099),//	116	plannedSecondaryLineUS
    PlannedBurnoutUS((short) 117, "Planned Burnout", 0xFFCC0099),//	117	plannedBurnoutUS
    PlannedDozerLineUS((short) 118, "Planned Dozer Line", 0xFFCC0099),//	118	plannedDozerLineUS
    RetardantDropUS((short) 119, "Retardant Drop", 0xFFCC11EE),//	119	retardantDropUS
    FireEdgeUS((short) 120, "Fire Edge", 0xFFCC0000),//	120	fireEdgeUS
    WaterDropUS((short) 121, "Water Drop", 0xFFCC11EE),//	121	waterDropUS
    CompletedHandLineUS((short) 122, "Completed Hand Line", Color.BLACK),//	122	completedHandLineUS
    CompletedRoadLineUS((short) 123, "Completed Road Line", Color.BLACK),//	123	completRoadLineUS
    AirTankerFoamUS((short) 124, "Air Tanker Foam", Color.BLACK),//	124	airTankerFoamUS
    AirTankerRetardantUS((short) 125, "Air Tanker Retardant", Color.BLACK),//	125	airTankerRetardantUS
    CompletedPlowLineUS((short) 126, "Completed Plow Line", Color.BLACK),//	126	completedPlowLineUS
    ExplosiveLineUS((short) 127, "Explosive Line", Color.BLACK),//	127	explosiveLineUS
    HelitankerFoamUS((short) 128, "Helitanker Foam", Color.BLACK),//	128	HelitankerFoamUS
    HelitankerWaterUS((short) 129, "Helitanker Water", Color.BLACK),//	129	helitankerWaterUS
    /**
     * UnknownUS (130) is a separate constant from Unknown (0); fromCode falls back to Unknown, not
     * to this one.
     */
    UnknownUS((short) 130, "Unknown Line", Color.BLACK),//	130	unknownUS
    /**
     * Shares the label "Fence Line" with FenceLine (code 25) but has its own code and color, so
     * labels do not identify a constant uniquely.
     */
    FenceLineUS((short) 131, "Fence Line", 0xFFCC0000),//	131	fenceLineUS
    PlannedHandLineUS((short) 132, "Planned Hand Line", 0xFFCC0099),//	132	plannedHandLineUS
    /**
     * fromCode never substitutes OtherUS for an unmatched code; it is returned only for code 133
     * itself.
     */
    OtherUS((short) 133, "Other", 0xFF666666),//	133	all other object ID

    /**
     * No constant has code 134, so fromCode(134) logs an error and returns Unknown, not OtherUS.
     */
    RepairLineUS((short) 135, "Repair Line", 0xFF886600),// 135 repairLineUS
    RoadRepairUS((short) 136, "Road Repair", 0xFF886600),// 136 Road Repair
    TemporaryFlightRestrictionUS((short) 137, "Temporary Flight Restriction", 0xFF88CCFF),// 137 Temporary Flight Restriction
    PlannedRoadLineUS((short) 138, "Planned Road Line", 0xFFCC0099),//	138
    PlannedPlowLineUS((short) 139, "Planned Plow Line", 0xFFCC0099),//	139
    PlannedMixedConstructionLineUS((short) 140, "Planned Mixed Construction Line", 0xFFCC0099),//	140
    CompletedMixedConstructionLineUS((short) 141, "Completed Mixed Construction Line", Color.BLACK),//	141
    PlannedFuelBreakUS((short) 142, "Planned Fuel Break", 0xFFCC0099),//	142
    /**
     * Code 143 is likewise unassigned and resolves to Unknown.
     */
    HighlightedFeatureUS((short) 144, "Highlighted Feature", 0xFFFFCC00),//	144=highlightedFeatureUS;
    AviationRouteUS((short) 145, "Aviation Route", 0xFFCC11EE),//	145 aviation route
    AccessImprovedRoadUS((short) 146, "Access or Improved Road", 0xFFCCCCCC),//	146 Access/Improved Road
    UASLaunchAndRecoveryZoneUS((short) 147, "UAS Launch and Recovery Zone", 0xFFCC11EE),//147 UAS Launch and Recovery Zone

    //NZ
    UncontrolledFirePerimeterNZ((short) 200, "Uncontrolled Fire Perimeter", 0xFFCC0000),//200 Uncontrolled Fire Perimeter
    ContainedFirePerimeterNZ((short) 201, "Contained Fire Perimeter", 0xFFCC0000),//201 Contained Fire Perimeter
    PredictedFireSpreadNZ((short) 202, "Predicted Fire Spread", 0xFFCC0000),//202 Predicted Fire Spread
    CompletedDozerBreakNZ((short) 203, "Completed Dozer Break", Color.BLACK),// 203 Completed Dozer Break
    PlannedDozerBreakNZ((short) 204, "Planned Dozer Break", Color.BLACK),//204 Planned Dozer Break
    PlannedHandlineBreakNZ((short) 205, "Planned Handline Break", Color.BLACK),//205 Planned Handline Break
    PlannedRetardantBreakNZ((short) 206, "Planned Retardant Break", Color.BLACK),//206 Planned Retardant Break
    CompletedRetardantBreakNZ((short) 207, "Completed Retardant Break", Color.BLACK),//207 Completed Retardant Break
    CompletedHandlineBreakNZ((short) 208, "Completed Handline Break", Color.BLACK),//208  Completed Handline Break
    NaturalBreakNZ((short) 209, "Natural Break", 0xFF229944), //209 Natural Break
    EscapeRouteNZ((short) 210, "Escape Route", 0xFF0066CC), //210 Escape Route
    GroundIgnitionNZ((short) 211, "Ground Ignition", 0xFFCC0000),//211  Ground Ignition
    AerialIgnitionNZ((short) 212, "Aerial Ignition", 0xFFCC0000),//212 Aerial Ignition
    HazardNZ((short) 213, "Hazard", 0xFFFFAA00),//213 Hazard

    /* list of area types */
    AreaUnknown((short) 300, "Area", Color.BLACK),// 300, Unknown Areas
    /**
     * These reuse the area codes 300 and 301, so fromCode(300) here gives AreaUnknown while
     * PF_MapAreaType.fromCode(300) gives UnknownFill; their drawables are looked up as line300 and
     * line301.
     */
    AreaBurntArea((short) 301, "Burnt Area", Color.BLACK),//	301, Burnt Areas
    ;

    /**
     * Code-to-constant index, null until the first fromCode call builds it.
     */
    public static Map<Short, PF_MapLineType> lineTypes = null;

    /**
     * value is the stored code used both by fromCode and by the drawable name; color is a packed
     * ARGB int, where 0xFF in the top byte means fully opaque.
     */
    public final short value;
    public final String name;
    public final int color;

    PF_MapLineType(short value, String name, int color) {
        this.value = value;
        this.name = name;
        this.color = color;
    }

    public static PF_MapLineType fromCode(short code) {
        // Codes are sparse (0 to 39, then 101 upward), so lookup goes through a map keyed by
        // value; each code appears once, and a repeated code would map to the later constant
        // because put replaces the earlier entry.
        if (lineTypes == null) {
            lineTypes = new HashMap<>();
            for (PF_MapLineType ft : values()) {
                lineTypes.put(ft.value, ft);
            }
        }
        PF_MapLineType lineType = lineTypes.get(code);
        // An unmatched code such as 40 logs an error and gives Unknown, never null.
        if (lineType == null) {
            PF_Log.e("PF_MapLineType", "Unknown Line Type code with " + code);
            return Unknown;
        }
        return lineType;
    }

    @Override
    public int getDrawableId(Context context) {
        // Builds the resource name from the code, so WaterLine (26) looks for a drawable named
        // line26; getIdentifier returns 0 when it is absent.
        final String image = "line" + this.value;
        int resID = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
        // Missing pictures fall back to line0, so the id handed back is never 0 or negative.
        if (resID <= 0) {
            PF_Log.e(this, "Unable to get drawable for line type. Type: " + name + " Code: " + value);
            resID = R.drawable.line0;
        }
        return resID;
    }

    @Override
    public Drawable getDrawable(Context context) {
        // Unlike the area and photo types, this loads through Resources directly rather than
        // AppCompatResources.
        int resID = getDrawableId(context);
        if (resID > 0) {
            return context.getResources().getDrawable(resID);
        }
        return null;
    }

    @Override
    public int getZOrder() {
        // Lines share draw order 20 with areas; photos use 10.
        return 20;
    }

    /**
     * True for the eleven listed constants only; paired types can differ, for example
     * UncontrolledFirePerimeterNZ is a flip type but its completed form ContainedFirePerimeterNZ
     * is not, and EscapeRouteNZ is one while EscapeRouteUS is not.
     */
    public boolean isFlipType() {
        switch (this) {
            case ProposedBackBurn:
            case CompletedBackBurn:
            case ActiveBackburn:
            case EvacuationRoute:
            case ActiveBurnoutUS:
            case CompletedBurnoutUS:
            case PlannedBurnoutUS:
            case FireEdgeUS:
            case UncontrolledFirePerimeterNZ:
            case EscapeRouteNZ:
            case HazardNZ:
                return true;
        }
        return false;
    }

    /**
     * These six categories are the only ones that autoHideInterval gives a nonzero interval.
     */
    public boolean isTimeDependent() {
        switch (this) {
            case GoingFireEdge:
            case InactiveFireEdge:
            case FoamDropUS:
            case RetardantDropUS:
            case FireEdgeUS:
            case CompletedRetardantBreakNZ:
                return true;
        }
        return false;
    }

    /**
     * Eleven categories count as retardant, planned ones such as AerialContainmentPlanned
     * included; FoamDropUS, RetardantDropUS and CompletedRetardantBreakNZ are also time dependent,
     * while the other eight return 0 from autoHideInterval.
     */
    public boolean isRetardant() {
        switch (this) {
            case AerialContainmentComplete:
            case AerialContainmentPlanned:
            case WaterDropUS:
            case FoamDropUS:
            case RetardantDropUS:
            case HelitankerWaterUS:
            case HelitankerFoamUS:
            case AirTankerFoamUS:
            case AirTankerRetardantUS:
            case CompletedRetardantBreakNZ:
            case PlannedRetardantBreakNZ:
                return true;
        }
        return false;
    }

    @Override
    public long autoHideInterval(){
        // 172800000 ms is 2 × 24 × 60 × 60 × 1000.
        if(isTimeDependent()) {
            // two days
            return 172800000L;
        }
        // Every other category, retardant or not, returns 0.
        return 0;
    }

    /**
     * Maps a finished or contained line to its planned or earlier form, for example
     * InactiveFireEdge to GoingFireEdge, for eight pairs, and is the exact inverse of
     * getCompleted. Every other constant, including each US type, gives null, so
     * CompletedDozerLineUS is not linked to PlannedDozerLineUS and callers must handle null.
     */
    public PF_MapLineType getProposed() {
        switch (this) {
            case ContainedFireEdge:
                return PF_MapLineType.PredictedFireEdge;
            case InactiveFireEdge:
                return PF_MapLineType.GoingFireEdge;
            case CompletedControlLine:
                return PF_MapLineType.ProposedControlLine;
            case CompletedBackBurn:
                return PF_MapLineType.ProposedBackBurn;
            case ContainedFirePerimeterNZ:
                return UncontrolledFirePerimeterNZ;
            case CompletedDozerBreakNZ:
                return PlannedDozerBreakNZ;
            case CompletedHandlineBreakNZ:
                return PlannedHandlineBreakNZ;
            case CompletedRetardantBreakNZ:
                return PlannedRetardantBreakNZ;
        }
        return null;
    }

    /**
     * Forward direction of the same eight pairs; switching a line can change its other flags,
     * since PlannedRetardantBreakNZ is not time dependent but CompletedRetardantBreakNZ is, so
     * completing it starts the two-day auto-hide, while GoingFireEdge to InactiveFireEdge keeps
     * it.
     */
    public PF_MapLineType getCompleted() {
        switch (this) {
            case PredictedFireEdge:
                return PF_MapLineType.ContainedFireEdge;
            case GoingFireEdge:
                return PF_MapLineType.InactiveFireEdge;
            case ProposedBackBurn:
                return PF_MapLineType.CompletedBackBurn;
            case ProposedControlLine:
                return PF_MapLineType.CompletedControlLine;
            case UncontrolledFirePerimeterNZ:
                return ContainedFirePerimeterNZ;
            case PlannedDozerBreakNZ:
                return CompletedDozerBreakNZ;
            case PlannedHandlineBreakNZ:
                return CompletedHandlineBreakNZ;
            case PlannedRetardantBreakNZ:
                return CompletedRetardantBreakNZ;
        }
        return null;
    }
}
