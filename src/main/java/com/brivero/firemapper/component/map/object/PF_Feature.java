/*
 * Abstract base giving every map feature a common view: its bounding extents, a title, a
 * representative location and coordinate, and its last update time.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public abstract class PF_Feature {

    public abstract PF_Extents getExtents();
    public abstract String getTitle(boolean brief);
    public abstract PF_Location getLocation();
    public abstract LatLng getCoordinate();
    public abstract Date getUpdated();
    
}
