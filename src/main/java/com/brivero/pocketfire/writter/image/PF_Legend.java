/*
 * Collects the map points and lines that the point and line addons report inside a projection,
 * grouped by their type, for drawing a legend. fromProjection queries every registered addon with
 * the projection's extents and zoom and passes the results to addPoints and addLines, which put
 * each object in the list for its type. The has and get methods then read those lists. The
 * building methods return the same instance for chaining, and repeated calls add to the existing
 * lists instead of replacing them.
 */
package com.brivero.pocketfire.writter.image;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PF_Legend
{
    /**
     * Lists keyed by type, so grouping relies on the type's equals and hashCode; a type appears
     * only once at least one object of that type has been added.
     */
    private final Map<PF_MapPointType, ArrayList<PF_MapPoint>> _pointTypes = new HashMap<>();
    private final Map<PF_MapLineType, ArrayList<PF_MapLine>> _lineTypes = new HashMap<>();


    public PF_Legend()
    {
    }

    public PF_Legend fromProjection(Context context, PF_Projection projection)
    {
        final PF_MapPointAddon[] pointAddons = PF_ComponentManager.getAddons(PF_MapPointAddon.class);
        for (PF_MapPointAddon addon : pointAddons)
        {
            // Each addon is wrapped on its own, so a failing addon is logged and the remaining
            // addons still contribute.
            try
            {
                List<PF_MapPoint> addonPoints = addon.getPoints(
                    context,
                    projection.getExtents(),
                    projection.getZoom(),
                    1000
                );

                // Null or empty results add nothing, so no empty list is ever stored.
                if (addonPoints != null && addonPoints.size() > 0)
                {
                    this.addPoints(addonPoints);
                }
            }
            catch (Exception e)
            {
                PF_Log.e(this, e);
            }
        }

        final PF_MapLineAddon[] lineAddons = PF_ComponentManager.getAddons(PF_MapLineAddon.class);
        for (PF_MapLineAddon addon : lineAddons)
        {
            try
            {
                List<PF_MapLine> addonPoints = addon.getLines(
                    context,
                    projection.getExtents(),
                    projection.getZoom(),
                    1000
                );

                if (addonPoints != null && addonPoints.size() > 0)
                {
                    this.addLines(addonPoints);
                }
            }
            catch (Exception e)
            {
                PF_Log.e(this, e);
            }

        }

        return this;
    }

    public PF_Legend addPoints(Iterable<PF_MapPoint> points)
    {
        for (PF_MapPoint point : points)
        {
            final PF_MapPointType type = point.type;
            final ArrayList<PF_MapPoint> pointsByType;
            // The first object of a type creates its list and later ones append to it; points of
            // types X, Y, X give X two entries and Y one.
            if (this._pointTypes.containsKey(type))
            {
                pointsByType = this._pointTypes.get(type);
            }
            else
            {
                pointsByType = new ArrayList<>();
                this._pointTypes.put(type, pointsByType);
            }

            pointsByType.add(point);
        }

        return this;
    }

    public PF_Legend addLines(Iterable<PF_MapLine> lines)
    {
        for (PF_MapLine line : lines)
        {
            final PF_MapLineType type = line.type;
            final ArrayList<PF_MapLine> lineByType;
            if (this._lineTypes.containsKey(type))
            {
                lineByType = this._lineTypes.get(type);
            }
            else
            {
                lineByType = new ArrayList<>();
                this._lineTypes.put(type, lineByType);
            }

            lineByType.add(line);
        }

        return this;
    }

    public boolean hasPoints()
    {
        return this._pointTypes.size() > 0;
    }

    public boolean hasLines()
    {
        return this._lineTypes.size() > 0;
    }

    public List<PF_MapPointType> getPointTypes()
    {
        // Returns a copy of the keys in HashMap order, so changing the returned list does not
        // change the legend's types.
        return new ArrayList<>(this._pointTypes.keySet());
    }

    public ArrayList<PF_MapPoint> getPoints(PF_MapPointType type)
    {
        // An unknown type gives null, not an empty list; a known type returns the stored list
        // itself, so changes to it alter the legend.
        if (!this._pointTypes.containsKey(type))
        {
            return null;
        }

        return this._pointTypes.get(type);
    }

    public List<PF_MapLineType> getLineTypes()
    {
        return new ArrayList<>(this._lineTypes.keySet());
    }
}
