/*
 * Lists the map area categories, each with a stored code (0 or 300 to 318), a display label and an
 * ARGB color. fromCode turns a stored code into a constant through a lookup map built on first
 * use. The PF_MapFeatureType methods give each category a drawable found by its code, a fixed draw
 * order of 20 and an auto-hide interval of 0. hasFill splits the categories into filled and
 * unfilled ones.
 */
package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;

import java.util.HashMap;
import java.util.Map;

public enum PF_MapAreaType implements PF_MapFeatureType {
    Unknown((short) 0, "Area", Color.BLACK),
    UnknownFill((short) 300, "Fill Area", Color.BLACK),
    BurntArea((short) 301, "Burnt Area", Color.BLACK),
    HRActualArea((short) 302, "HR Actual Area", 0xFFFF8800),
    HRProposedArea((short) 303, "HR Proposed Area", 0xFFFF00CC),
    OtherIncidentArea((short) 304, "Other Incident Area", 0xFF0066CC),
    PreviouslyBurntArea((short) 305, "Previously Burnt Area", Color.BLACK),
    ConfirmedFloodedArea((short) 306, "Confirmed Flooded Area", 0xFF0066CC),
    PredictedFloodedArea((short) 307, "Predicted Flooded Area", 0xFF0066CC),
    ProposedBurnArea((short) 308, "Proposed Burn Area", Color.BLACK),
    FireExclusionArea((short) 309, "Fire Exclusion Area", 0xFFCC0000),
    MachineryExclusionArea((short) 310, "Machinery Exclusion Area", 0xFFAA7700),
    SearchAreaNotAssigned((short) 311, "Search Area - Not Assigned", 0xFFFF0000),
    SearchAreaPlanned((short) 312, "Search Area - Planned", 0xFFFFAA00),
    SearchAreaInProgress((short) 313, "Search Area - In Progress", 0xFFDDDD00),
    SearchAreaComplete((short) 314, "Search Area - Complete", 0xFF007700),
    SearchAreaAbandoned((short) 315, "Search Area - Abandoned", 0xFF9900AA),
    SearchAreaOthers((short) 316, "Search Area - Others", 0xFF666666),
    ProbableSearchArea((short) 317, "Probable Search Area", Color.RED),
    AreaOfHighProbability((short) 318, "Area of High Probability", Color.MAGENTA),
    ;

    /**
     * Code-to-constant index; it stays null until the first fromCode call fills it from values().
     */
    public static Map<Short, PF_MapAreaType> areaTypes = null;

    public final short value;
    public final String name;
    public final int color;

    PF_MapAreaType(short value, String name, int color) {
        this.value = value;
        this.name = name;
        this.color = color;
    }

    public static PF_MapAreaType fromCode(short code) {
        // Codes jump from 0 to 300, so the lookup is keyed by value instead of by ordinal.
        if (areaTypes == null) {
            areaTypes = new HashMap<>();
            for (PF_MapAreaType ft : values()) {
                areaTypes.put(ft.value, ft);
            }
        }
        PF_MapAreaType areaType = areaTypes.get(code);
        // Any code missing from the table, such as 1 or 319, logs an error and gives Unknown, so
        // the result is never null.
        if (areaType == null) {
            PF_Log.e("PF_MapAreaType", "Unknown Area Type code with " + code);
            return Unknown;
        }
        return areaType;
    }

    @Override
    public int getDrawableId(Context context) {
        // The drawable is found by name, so code 305 looks for a drawable named area305 in the app
        // package; getIdentifier answers 0 when none exists.
        final String image = "area" + this.value;
        int resID = context.getResources().getIdentifier(image, "drawable", context.getPackageName());
        // Falls back to area300, the UnknownFill picture, so the id handed back is never 0 or
        // negative.
        if (resID <= 0) {
            PF_Log.e(this, "Unable to get drawable for area type. Type: " + name + " Code: " + value);
            resID = R.drawable.area300;
        }
        return resID;
    }


    @Override
    public Drawable getDrawable(Context context) {
        return AppCompatResources.getDrawable(context, getDrawableId(context));
    }

    /**
     * Unknown, the search states other than Complete, ProbableSearchArea and AreaOfHighProbability
     * fall through to false.
     */
    public boolean hasFill() {
        switch (this) {
            case UnknownFill:
            case BurntArea:
            case HRActualArea:
            case HRProposedArea:
            case OtherIncidentArea:
            case PreviouslyBurntArea:
            case ConfirmedFloodedArea:
            case PredictedFloodedArea:
            case ProposedBurnArea:
            case FireExclusionArea:
            case MachineryExclusionArea:
            case SearchAreaComplete:
                return true;
        }
        return false;
    }

    @Override
    public int getZOrder() {
        // Every area category uses 20, the same as every line type; the photo type uses 10.
        return 20;
    }


    @Override
    public long autoHideInterval() {
        // Areas report 0, the same value line types return when they are not time dependent.
        return 0;
    }
}
