/*
 * Draws the device's own position on a Google map as a flat icon marker over a tinted accuracy
 * circle, and turns off the map's built-in location layer. onLoadLayout stores the map, works out
 * pixel sizes and draws the current location at once. Later location updates are posted to the
 * main thread and all go through the synchronized updateLocation, which creates the marker and
 * circle on first use and afterwards moves them, redrawing icon and colours only when these
 * change. Tapping the marker selects the user's own track in the editor, and selecting that track
 * enlarges the icon. onUnloadLayout removes both shapes and drops the map, so later updates do
 * nothing.
 */
package com.brivero.firemapper.component.location_dot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LocationAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PF_LocationDotComponent extends PF_Component
		implements PF_LayoutAddon, PF_LocationAddon, PF_MapViewAddon, PF_SelectFeatureAddon
{
	/**
	 * Pixel sizes computed from dp values in onLoadLayout; they stay zero until a layout has
	 * loaded.
	 */
	private int _normalSize;
	private int _selectedSize;
	private int _borderSize;

	/**
	 * Null whenever no layout is loaded; onLocationUpdate and updateLocation both test it before
	 * touching the map.
	 */
	private GoogleMap _googleMap;
	/**
	 * Type and icon last drawn, which updateLocation compares against so it redraws only on a
	 * change.
	 */
	private PF_LocationType _type;
	private Marker _marker;
	private Circle _circle;
	private int _icon;
	private PF_Track _myTrack;
	private boolean _isSelected;

	@Override
	public void onLoadPreLayout(
			Activity activity
			, FragmentBase fragmentBase
			, RelativeLayout contentRelativeLayout
	)
	{
	}
	
	@Override
	public void onLoadLayout(Activity activity, FragmentBase fragmentBase, RelativeLayout contentRelativeLayout, GoogleMap googleMap)
	{
		_googleMap = googleMap;
		try
		{
			// Hides the map's own location dot so only this component's marker shows; a
			// SecurityException, thrown when location permission is missing, is logged and loading
			// carries on.
			_googleMap.setMyLocationEnabled(false);
		} catch (SecurityException e)
		{
			PF_Log.e(this, e);
		}

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		PF_Profile profile = PF_Profile.getInstance(activity);
		// Example at density 2: a large display gives 60 px normal and 80 px selected, otherwise
		// 40 px and 54 px; the int cast truncates, so the 1.5 dp border is 3 px at density 2 but 2
		// px at density 1.5.
		if(profile.isLargeDisplay())
		{
			_normalSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
			_selectedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
		} else
		{
			_normalSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
			_selectedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, metrics);
		}
		_borderSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 1.5, metrics);

		_myTrack = PF_MyTrackService.getInstance(activity).getTrack();
		_isSelected = false;

		// Draws from the last known location straight away; a null location is skipped inside
		// updateLocation.
		updateLocation(activity, PF_LocationService.getInstance(activity).getLocation());
	}

	@Override
	public void onUnloadLayout(Activity activity)
	{
		_googleMap = null;
		if (_marker != null)
		{
			_marker.remove();
			_marker = null;
		}

		if (_circle != null)
		{
			_circle.remove();
			_circle = null;
		}
	}

	@Override
	public void onLocationUpdate(Context context, PF_Location location, boolean stationary)
	{
		// updateLocation tests the map again because unloading can happen between posting and
		// running.
		if (_googleMap == null)
		{
			return;
		}

		// Map objects are changed on the main thread, whatever thread delivered the update.
		new Handler(Looper.getMainLooper()).post(() -> updateLocation(context, location));
	}

	@Override
	public void onFeatureSelected(Context context, PF_Feature selectedFeature)
	{
		// Parsed as (selectedFeature == _myTrack) != _isSelected, so the icon is rebuilt only when
		// the track's selection state flips, not on every selection.
		if (selectedFeature == _myTrack != _isSelected)
		{
			// If the feature is MyTrack, and it is not currently selected.
			// Or the feature is NOT MyTrack, and it is currently selected
			_isSelected = (selectedFeature == _myTrack) == true;

			if (_marker != null)
			{
				int size;
				if(_isSelected)
				{
					size = _selectedSize;
				} else
				{
					size = _normalSize;
				}
				// Reuses the icon last drawn by updateLocation and only rescales it; the circle is
				// left unchanged.
				Bitmap icon = BitmapFactory.decodeResource(context.getResources(), _icon);
				icon = Bitmap.createScaledBitmap(icon, size, size, true);
				_marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
			}
		}
	}

	@Override
	public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng)
	{

	}

	@Override
	public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object tag)
	{
		// The marker's tag is set to this component when it is created, which is how its taps are
		// recognised here.
		if (tag == this)
		{
			PF_EditorService.getInstance(activity).setSelectedFeature(_myTrack);
		}
	}

	@Override
	public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng)
	{

	}

	@Override
	public void onMapViewWillMove(Activity activity, GoogleMap googleMap)
	{

	}

	@Override
	public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition)
	{

	}

	/**
	 * Every failure inside is caught and logged, so a bad location update never reaches the
	 * caller.
	 */
	private synchronized void updateLocation(Context context, PF_Location location)
	{
		try
		{
			if (location == null || _googleMap == null)
			{
				return;
			}

			PF_LocationType type = location.getLocationType();
			LatLng latLng = location.getLatLng();

			int strokeColor;
			int fillColor;
			int icon;

			// A stale location always shows fixed red colours and the no_dot icon, whatever its
			// location type.
			if (location.isOld())
			{
				// Red outline and translucent red fill for a stale location
				strokeColor = 0xFFCC0000;
				fillColor = 0x33CC0000;
				icon = R.drawable.no_dot;
			} else
			{
				strokeColor = type.getStrokeColor();
				fillColor = type.getFillColor();
				icon = type.getIcon();
			}

			// If the marker has not been created yet, create the marker.
			if (_marker == null)
			{
				int size;
				if(_isSelected)
				{
					size = _selectedSize;
				} else
				{
					size = _normalSize;
				}
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
				bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);

				// The centre anchor puts the icon's middle on the position, flat keeps it lying on
				// the map when the map rotates or tilts, and z-index 100 keeps it above the circle
				// at 90.
				_marker = _googleMap.addMarker(
						new MarkerOptions()
								.flat(true)
								.anchor((float) 0.5, (float) 0.5)
								.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
								.zIndex(100)
								.position(latLng)
				);
				// Lets onMapViewTapMarker tell this marker apart from others on the map.
				_marker.setTag(this);
			} else
			{
				_marker.setPosition(latLng);
				// Changing the marker is quite heavy, so only do it when needed.
				if(_type != type || _icon != icon)
				{
					int size;
					if(_isSelected)
					{
						size = _selectedSize;
					} else
					{
						size = _normalSize;
					}
					Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);
					bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
					_marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
				}
			}

			if (_circle == null)
			{
				_circle = _googleMap.addCircle(
						new CircleOptions()
								.fillColor(fillColor)
								.strokeColor(strokeColor)
								.center(latLng)
								.strokeWidth((float) _borderSize)
								.zIndex(90)
								.radius((double) location.getAccuracy())
				);
			} else
			{
				_circle.setCenter(latLng);
				// The radius is reset on every update because accuracy changes from fix to fix;
				// the map reads it as metres.
				_circle.setRadius((double) location.getAccuracy());

				// Only update the colours if the location type or icon has changed
				if (_type != type || _icon != icon)
				{
					_circle.setFillColor(fillColor);
					_circle.setStrokeColor(strokeColor);
				}
			}
			// Recorded only after drawing succeeds, so the next call compares against what is
			// really shown.
			_type = type;
			_icon = icon;
		} catch (Exception e)
		{
			PF_Log.e(this, e);
		}
	}
}
