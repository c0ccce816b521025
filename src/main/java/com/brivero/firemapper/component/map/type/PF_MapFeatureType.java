/*
 * Contract for map feature categories: drawable lookup, draw order, and auto-hide interval in
 * milliseconds.
 */
package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface PF_MapFeatureType {

    int getDrawableId(Context context);

    Drawable getDrawable(Context context);

    int getZOrder();

    long autoHideInterval();
}
