/*
 * Map interaction callbacks, each given the activity and GoogleMap: before and after the camera
 * moves, the latter with the projection and camera position, and for taps and long presses at a
 * LatLng or taps on a marker typed only as Object.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public interface PF_MapViewAddon {

    public void onMapViewWillMove(Activity activity, GoogleMap googleMap);
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition);

    public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng);
    public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng);
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object marker);

}
