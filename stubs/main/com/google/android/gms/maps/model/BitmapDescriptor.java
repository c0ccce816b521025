// Stand-in for the Google Maps SDK, written for this project (no Play services): an image for a
// marker or ground overlay, holding the bitmap it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap _bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        _bitmap = bitmap;
    }
}
