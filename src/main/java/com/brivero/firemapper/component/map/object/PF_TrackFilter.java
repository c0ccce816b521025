/*
 * Decides whether a track passes the current map filters.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.pocketfire.writter.image.PF_Extents;

public class PF_TrackFilter {
    public final PF_Track myTrack;
    public PF_Track selectedTrack;
    public PF_Track recordingTrack;

    public PF_Extents extents = null;
    public PF_TrackCategory trackCategory = null;

    public PF_TrackFilter(PF_Track myTrack) {
        this.myTrack = myTrack;
        this.selectedTrack = null;
        this.recordingTrack = null;
    }

    /**
     * The selected track always passes, matched by reference. Otherwise it must lie inside the
     * extents and have a category code no higher than the filter's. A null extents or category
     * skips that check.
     */
    public boolean contains(PF_Track track) {
        if (selectedTrack == track)
            return true;

        if (extents != null && !extents.contains(track.coordinate))
            return false;

        return !(trackCategory != null && trackCategory.code < track.trackCategory.code);
    }
}
