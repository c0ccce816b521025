/*
 * Defines the single photo category of map features (code 59) with a fixed drawable, draw order 10
 * and a two-day auto-hide.
 */
package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.R;

public enum PF_MapPhotoType implements PF_MapFeatureType {
    Photograph((short) 59, "Photograph", Color.BLACK);

    public final short value;
    public final String name;
    public final int color;

    PF_MapPhotoType(short value, String name, int color) {
        this.value = value;
        this.name = name;
        this.color = color;
    }

    /**
     * The code is ignored, so any value, even one that matches no category, yields Photograph
     * without logging.
     */
    public static PF_MapPhotoType fromCode(short code) {
        //There is only one photo type
        return Photograph;
    }

    @Override
    public Drawable getDrawable(Context context) {
        return AppCompatResources.getDrawable(context, getDrawableId(context));
    }

    @Override
    public int getDrawableId(Context context) {
        // Uses the fixed photo59 resource instead of a by-name lookup, so no fallback is needed.
        return R.drawable.photo59;
    }

    @Override
    public int getZOrder() {
        // 10 sets photos apart from lines and areas, which use 20.
        return 10;
    }

    @Override
    public long autoHideInterval(){
        // two days
        return 172800000L;
    }
}
