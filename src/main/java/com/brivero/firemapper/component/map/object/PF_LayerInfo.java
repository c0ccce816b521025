/*
 * Contract a map layer implements to style, describe and govern its features: per-feature colours,
 * layer name and ID, delete, edit and upload permissions, popup field lists, and a context-bound
 * update.
 */
package com.brivero.firemapper.component.map.object;

import android.content.Context;

import com.brivero.firemapper.component.popup.view.PF_Field;

import java.util.List;

public interface PF_LayerInfo {

	int getBackColor(PF_MapFeature marker);
	int getGlowColor(PF_MapFeature marker);
	int getSelectedColor(PF_MapFeature marker);
	int getSymbolColor(PF_MapFeature marker);
	int getTextColor(PF_MapFeature marker);

	String getLayerName();
	long getLayerID();

	boolean canDelete(PF_MapFeature feature);
	boolean canEdit(PF_MapFeature feature);
	boolean canUpload(PF_MapFeature feature);

	List<PF_Field> getSummaryFields(PF_MapFeature feature);
	List<PF_Field> getDetailFields(PF_MapFeature feature);

	boolean confirmDelete(PF_MapFeature feature);

	/**
	 * update may throw any exception, so callers must handle failure.
	 */
	void update(Context context, PF_MapFeature feature) throws Exception;

}
