/*
 * Places a full-width button bar at the top of the map layout and hides it while a feature is
 * selected or any editor is open. Buttons come from every PF_MapButtonAddon and are sorted before
 * loading. The selection and editor callbacks set flags, and map moves and map set changes trigger
 * a refresh. Every such change goes through updateButtons. After onUnloadLayout, updateButtons
 * does nothing until the next layout load.
 */
package com.brivero.firemapper.component.map_bar;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_PointEditorAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.feature_bar.PF_MapButtonBarView;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PF_MapBarComponent extends PF_Component implements PF_LayoutAddon, PF_MapSetAddon, PF_SelectFeatureAddon, PF_PointEditorAddon, PF_LineEditorAddon, PF_AreaEditorAddon, PF_MapViewAddon {

	/**
	 * Null before onLoadPreLayout and after onUnloadLayout. The methods that use it check for null
	 * first.
	 */
	private PF_MapButtonBarView _mapBarView;
	/**
	 * These four flags are independent. The bar shows only when all of them are false, so clearing
	 * one flag cannot reveal the bar while another is still set.
	 */
	private boolean _isFeatureSelected;
	private boolean _isPointEditing;
	private boolean _isLineEditing;
	private boolean _isAreaEditing;

	private void updateButtons() {
		if (_mapBarView == null) return;

		boolean isVisible = !_isFeatureSelected && !_isPointEditing && !_isLineEditing && !_isAreaEditing;

		// INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden.
		_mapBarView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		if (!isVisible) return;

		// Buttons are refreshed and the bar is raised above its siblings only when it is shown.
		_mapBarView.updateButtons();
		_mapBarView.bringToFront();
	}

	@Override
	public void onLoadPreLayout(Activity act, FragmentBase fragment, RelativeLayout layout) {
		// A repeated load only reports an error and then builds a new bar anyway.
		if (_mapBarView != null) {
			PF_Log.e(this, "Map Toolbar already exists");
		}
		_mapBarView = new PF_MapButtonBarView(act);
		RelativeLayout.LayoutParams mapBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		mapBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_mapBarView.setLayoutParams(mapBarParams);
		_mapBarView.setId(R.id.map_bar);
		layout.addView(_mapBarView);

		List<PF_MapButton> buttonList = new ArrayList<>();
		List<PF_MapButtonAddon> addons = java.util.Arrays.asList(PF_ComponentManager.getAddons(PF_MapButtonAddon.class));
		for ( PF_MapButtonAddon m : addons) {
			// Each addon is guarded separately, so one that throws is reported and skipped while
			// the rest still contribute. Null buttons are left out.
			try {
				PF_MapButton btn = m.mapButton();
				if (btn != null) buttonList.add(btn);
			}catch(Exception e){
				PF_Log.e(m,e);
			}
		}
		// Order comes from PF_MapButton's natural ordering, not from the order getAddons returns.
		Collections.sort(buttonList);
		_mapBarView.loadButtons(act,buttonList);
		// Applies the current flags at once, so a bar created while an editor is open or a feature
		// is selected starts hidden.
		updateButtons();
	}

	@Override
	public void onUnloadLayout(Activity act) {
		if (_mapBarView != null) {
			_mapBarView.unloadButtons();
			_mapBarView = null;
		}
	}

	@Override
	public void onMapSetChange(Context ctx, PF_MapSet newMapset) {
		updateButtons();
	}

	@Override
	public void onPointEditorShow() {
		_isPointEditing = true;
		updateButtons();
	}

	@Override
	public void onPointEditorHide() {
		_isPointEditing = false;
		updateButtons();
	}

	@Override
	public void onLineEditorShow() {
		_isLineEditing = true;
		updateButtons();
	}

	@Override
	public void onLineEditorHide() {
		_isLineEditing = false;
		updateButtons();
	}

	@Override
	public void onAreaEditorShow() {
		_isAreaEditing = true;
		updateButtons();
	}

	@Override
	public void onAreaEditorHide() {
		_isAreaEditing = false;
		updateButtons();
	}

	@Override
	public void onFeatureSelected(Context ctx, PF_Feature feature) {
		// A null feature means nothing is selected and clears the flag.
		_isFeatureSelected = feature != null;
		updateButtons();
	}

	@Override
	public void onAreaEditorBeginDrawing() {

	}

	@Override
	public void onLineEditorBeginDrawing() {

	}

	@Override
	public void onMapViewWillMove(Activity act, GoogleMap map) {

	}

	@Override
	public void onMapViewDidMove(Activity act, GoogleMap map, Projection projection, CameraPosition position) {
		// Only a completed move refreshes the bar. The other map callbacks here do nothing.
		updateButtons();
	}

	@Override
	public void onMapViewLongPress(Activity act, GoogleMap map, LatLng latLng) {

	}

	@Override
	public void onMapViewTap(Activity act, GoogleMap map, LatLng latLng) {

	}

	@Override
	public void onMapViewTapMarker(Activity act, GoogleMap map, Object marker) {

	}

	@Override
	public void onLoadLayout(
			Activity act, FragmentBase fragment,
			RelativeLayout layout, GoogleMap gMap
	) {

	}


}
