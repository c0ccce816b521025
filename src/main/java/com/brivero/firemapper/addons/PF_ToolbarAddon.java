/*
 * Callback for a toolbar selection, passed the chosen PF_MapFeatureType and a context.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.type.PF_MapFeatureType;

public interface PF_ToolbarAddon
{
	void onToolbarSelect(Context context, PF_MapFeatureType mapFeatureType);
}
