// Stand-in for the Google Maps SDK, written for this project (no Play services): the map's
// built-in controls and gestures. The stand-in shows no controls, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * The SDK's matching getters, such as isCompassEnabled, are absent.
     */
    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
