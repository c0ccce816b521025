/*
 * Carries one search request: the query text, the map extents and the current track, plus the
 * listener to notify. Whoever runs the search reads these inputs and calls complete, which hands
 * the results straight to the listener.
 */
package com.brivero.firemapper.component.search;

import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

public class PF_Search {

    private final String _searchText;
    private final PF_Extents _extents;
    private final PF_Track _track;
    private final PF_SearchListener _listener;

    public PF_Search(String searchText, PF_Extents extents, PF_Track track, PF_SearchListener listener) {
        _searchText = searchText;
        _extents = extents;
        _track = track;
        _listener = listener;
    }

    public String text() {
        return _searchText;
    }

    public PF_Extents extents() {
        return _extents;
    }

    /**
     * Read from the track's coordinate at call time rather than stored separately.
     */
    public LatLng userLocation() {
        return _track.coordinate;
    }

    public PF_Track track() {
        return _track;
    }

    public void complete(PF_SearchResults result) {
        _listener.onResults(result);
    }
}
