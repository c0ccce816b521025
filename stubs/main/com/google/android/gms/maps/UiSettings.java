// Stand-in for the Google Maps SDK, written for this project (no Play services): the map's
// built-in controls and gestures, only kept (the stand-in shows no controls).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean _tiltGesturesEnabled = true;
    private boolean _rotateGesturesEnabled = true;
    private boolean _zoomControlsEnabled;
    private boolean _myLocationButtonEnabled = true;
    private boolean _indoorLevelPickerEnabled = true;
    private boolean _compassEnabled = true;

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        _tiltGesturesEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        _rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        _zoomControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        _myLocationButtonEnabled = enabled;
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
        _indoorLevelPickerEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        _compassEnabled = enabled;
    }
}
