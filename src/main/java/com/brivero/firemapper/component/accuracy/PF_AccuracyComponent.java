/*
 * Draws a translucent accuracy overlay on the Google map around the selected map point or track,
 * but only when the organisation's app features enable accuracy and the accuracy is at least 50.
 * Grid-type point sources get a square built in UTM coordinates, and all other cases get a circle.
 * At most one shape exists at a time, because showing one kind removes the other and hideOverlay
 * clears both. The onLoadLayout call must come first, since it supplies the map and stroke width.
 * onChangeLayer keeps both the current shape and any later shape in colours that match the layer.
 */
package com.brivero.firemapper.component.accuracy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayerAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.location.PF_UTM;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class PF_AccuracyComponent extends PF_Component implements PF_LayoutAddon, PF_SelectFeatureAddon, PF_LayerAddon {
	private boolean _enabled;
	private Circle _circle;
	private Polygon _square;
	private GoogleMap _googleMap;
	private boolean _darkLayer;
	private float _strokeWidth;

	@Override
	public void onLoadPreLayout(Activity activity, FragmentBase fragmentBase, RelativeLayout pullOutLayout) {
	}

	@Override
	public void onLoadLayout(Activity activity, FragmentBase fragmentBase, RelativeLayout pullOutLayout, GoogleMap googleMap) {
		PF_OrganisationService service = PF_OrganisationService.getInstance(activity);
		_enabled = service.getAppFeatures().accuracy();
		_googleMap = googleMap;
		// Converts 1.5 dp to pixels, so a display density of 2 gives a 3 px stroke.
		_strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, activity.getResources().getDisplayMetrics());
	}

	@Override
	public void onUnloadLayout(Activity activity) {
		// Shapes are removed while the map is still referenced, so nothing stays drawn after
		// unload.
		hideOverlay();
		_googleMap = null;
	}

	@Override
	public void onFeatureSelected(Context context, PF_Feature feature) {
		if (!_enabled)
			return;
		if (feature instanceof PF_MapPoint) {
			PF_MapPoint point = (PF_MapPoint)feature;
			// Accuracy of 49 hides the overlay, while 50 draws a shape sized from 50.
			if (point.accuracy < 50) {
				hideOverlay();
			} else if (point.source.isGridType()) {
				showSquareOverlay(point.coordinate, point.accuracy);
			} else {
				showCircleOverlay(point.coordinate, point.accuracy);
			}
		} else if (feature instanceof PF_Track) {
			PF_Track track = (PF_Track)feature;
			if (track.accuracy < 50) {
				hideOverlay();
			} else {
				showCircleOverlay(track.coordinate, track.accuracy);
			}
		} else {
			hideOverlay();
		}
	}

	@Override
	public void onChangeLayer(PF_BaseLayer layer) {
		// Remembered so that overlays created later get the same colours, not only the ones that
		// exist now.
		_darkLayer = layer.isDarkLayer();
		if (_circle != null) {
			_circle.setStrokeColor(_darkLayer ? Color.WHITE : Color.BLACK);
			// The 0x11 alpha keeps the fill faint, so the map stays visible under the shape.
			_circle.setFillColor(_darkLayer ? 0x11FFFFFF : 0x11000000);
		}
		if (_square != null) {
			_square.setStrokeColor(_darkLayer ? Color.WHITE : Color.BLACK);
			_square.setFillColor(_darkLayer ? 0x11FFFFFF : 0x11000000);
		}
	}

	private void hideOverlay() {
		if (_circle != null) {
			_circle.remove();
			// Nulling the field makes the next show call create a new shape instead of updating a
			// removed one.
			_circle = null;
		}
		if (_square != null) {
			_square.remove();
			_square = null;
		}
	}

	private void showCircleOverlay(LatLng center, int accuracy) {
		if (_square != null) {
			_square.remove();
			_square = null;
		}
		// An existing circle is moved and resized in place instead of being re-added to the map.
		if (_circle != null) {
			_circle.setCenter(center);
			_circle.setRadius(accuracy);
		} else {
			CircleOptions options = new CircleOptions();
			options.center(center);
			options.radius(accuracy);
			options.strokeWidth(_strokeWidth);
			options.clickable(false);
			// The high z-index draws the overlay above map shapes with a lower z-index.
			options.zIndex(10000);
			options.strokeColor(_darkLayer ? Color.WHITE : Color.BLACK);
			options.fillColor(_darkLayer ? 0x11FFFFFF : 0x11000000);
			_circle = _googleMap.addCircle(options);
		}
	}

	private void showSquareOverlay(LatLng center, int accuracy) {
		if (_circle != null) {
			_circle.remove();
			_circle = null;
		}
		PF_UTM coordinate = PF_UTM.Create(center);
		if (coordinate != null) {
			int zone = coordinate.getZoneNumber();
			char letter = coordinate.getZoneLetter();
			int easting = coordinate.getEasting();
			int northing = coordinate.getNorthing();

			// Integer division makes the side length even, so accuracy 75 gives offset 37 and a
			// 74-unit square around the centre.
			int offsetCoord = accuracy / 2;
			// All four corners reuse the centre's zone number and letter.
			PF_UTM leftBottom = PF_UTM.Create(zone, letter, easting - offsetCoord, northing - offsetCoord);
			PF_UTM rightBottom = PF_UTM.Create(zone, letter, easting + offsetCoord, northing - offsetCoord);
			PF_UTM leftTop = PF_UTM.Create(zone, letter, easting - offsetCoord, northing + offsetCoord);
			PF_UTM rightTop = PF_UTM.Create(zone, letter, easting + offsetCoord, northing + offsetCoord);
			if ((leftBottom != null) && (rightBottom != null) && (leftTop != null) && (rightTop != null)) {
				// The corners go in the order bottom-left, bottom-right, top-right, top-left, so
				// the polygon outline does not cross itself.
				List<LatLng> list = new ArrayList<>();
				list.add(leftBottom.getCoordinate());
				list.add(rightBottom.getCoordinate());
				list.add(rightTop.getCoordinate());
				list.add(leftTop.getCoordinate());

				if (_square != null) {
					_square.setPoints(list);
				} else {
					PolygonOptions options = new PolygonOptions();
					options.strokeWidth(_strokeWidth);
					options.clickable(false);
					options.zIndex(10000);
					options.strokeColor(_darkLayer ? Color.WHITE : Color.BLACK);
					options.fillColor(_darkLayer ? 0x11FFFFFF : 0x11000000);
					options.addAll(list);
					_square = _googleMap.addPolygon(options);
				}
				return;
			}
		}
		// This point is reached when the centre or a corner cannot be converted, and removing the
		// square leaves no overlay at all.
		PF_Log.e(this, "Invalid center coordinate!");
		if (_square != null) {
			_square.remove();
			_square = null;
		}
	}
}
