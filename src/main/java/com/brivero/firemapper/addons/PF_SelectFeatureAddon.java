/*
 * Callback receiving a context and the PF_Feature that has been selected.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_Feature;

public interface PF_SelectFeatureAddon
{
	void onFeatureSelected(Context context, PF_Feature feature);
}
