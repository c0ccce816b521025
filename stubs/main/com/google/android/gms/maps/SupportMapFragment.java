// Stand-in for the Google Maps SDK, written for this project (no Play services): a fragment whose
// view is the map view; getMapAsync hands over its GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** Callbacks asked for before the view exists. */
    private final List<OnMapReadyCallback> _callbacks = new ArrayList<>();
    private MapView _mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _mapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : _callbacks) {
            _mapView.getMapAsync(callback);
        }
        _callbacks.clear();
        return _mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _mapView = null;
    }

    /**
     * No main-thread check here; the SDK's getMapAsync throws IllegalStateException when called
     * off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (_mapView != null) {
            _mapView.getMapAsync(callback);
        } else {
            _callbacks.add(callback);
        }
    }
}
