package com.brivero.firemapper.mapview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Hosts the Google map as a child SupportMapFragment and relays map and layout events to the
 * registered addons.
 */
public class MapFragment extends FragmentBase
{
	private GoogleMap _googleMap;
	private SupportMapFragment _fragment;
	private RelativeLayout _componentView;
	private boolean _isPreloaded;
	private boolean _isLoaded;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		super.onCreateView( inflater, container, savedInstanceState );

		View root = inflater.inflate( R.layout.map_fragment, container, false );
		_componentView = root.findViewById( R.id.componentsView );

		return root;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );

		final Activity activity = this.getActivity();
		// The fragment may be attached to an activity that is finishing; nothing is set up then.
		if ( activity == null || activity.isFinishing() )
		{
			PF_Log.e(this, "Activity is not available!" );
			return;
		}

		// The MAP View requires a Map to be loaded.
		PF_MapService mapService = PF_MapService.getInstance( activity );
		// Only logged; setup continues even with no map loaded.
		if ( mapService.getMapID() == null )
		{
			// Error!? This fragment requires that a map be loaded into the Map Service
			PF_Log.e(this, "No map set is currently loaded!! This view requires a map to be loaded." );
		}

		// Restore the Map View if already previously setup
		_fragment = (SupportMapFragment) this.getChildFragmentManager().findFragmentById( R.id.mapView );
		if ( _fragment == null )
		{
			_fragment = new SupportMapFragment();
			getChildFragmentManager().beginTransaction().add( R.id.mapView, _fragment ).commit();
		}

		setUpGoogleMap();
		preloadAddons( activity );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Activity activity = this.getActivity();
		if ( activity == null || activity.isFinishing() )
		{
			PF_Log.e( this, "Activity is not available!" );
			return;
		}

		// Immersive mode: hide the system bars while the map is shown.
		activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );

		PF_MapService mapService = PF_MapService.getInstance( activity );
		PF_MapSet mapSet = mapService.getMapSet();
		if ( mapSet == null )
		{
			// Without a map set the dialog closes itself.
			closeDialog();

			PF_Log.e( this, "Unable to display map. No map is currently selected" );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		final Activity activity = this.getActivity();
		if ( activity == null || activity.isFinishing() )
		{
			// When finishing, neither the bars are reset nor the map is saved.
			return;
		}

		// Reset the System bar state.
		activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );

		// Save the map.
		PF_MapService.getInstance( activity ).save();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Resets the flags so the addons load again when a new view is created.
		unloadAddons();
	}

	/**
	 * Creates the Google Map UI View for the fragment.
	 */
	private synchronized void setUpGoogleMap()
	{
		// Falls back to looking the fragment up when _fragment was cleared by unloadAddons.
		if ( _fragment == null )
			_fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById( R.id.mapView );

		if ( _fragment == null )
		{
			PF_Log.e( this, "Unable to get _fragment for map" );
			return;
		}

		// Load the Google map data
		if ( _googleMap == null )
		{
			// The map arrives asynchronously. Addons get onLoadLayout only once it is ready, after
			// preloadAddons has already run.
			_fragment.getMapAsync( new OnMapReadyCallback()
			{
				@Override
				public void onMapReady( GoogleMap googleMap )
				{
					Log.i( "MapFragment", "map loaded" );
					setGoogleMap( googleMap );
					loadAddons( googleMap );
				}
			} );
		} else
		{
			loadAddons( _googleMap );
		}
	}

	/**
	 * Called each time the Google Maps reference has been updated.
	 *
	 * @param map Reference to the Google Map in effect
	 */
	private void setGoogleMap( final GoogleMap map )
	{
		_googleMap = map;

		final Activity activity = this.getActivity();
		if ( activity == null || activity.isFinishing() )
		{
			PF_Log.e( this, "Activity is null!!" );
			return;
		}

		// Prepare to call any addon plugins that may be listening to on the map getting events
		final PF_MapViewAddon[] addons = PF_ComponentManager.getAddons( PF_MapViewAddon.class );

		map.setOnCameraMoveStartedListener( new GoogleMap.OnCameraMoveStartedListener()
		{
			@Override
			public void onCameraMoveStarted( int i )
			{
				for ( PF_MapViewAddon addon : addons )
				{
					try
					{
						// Each addon is isolated in its own try block so that one failing addon
						// does not stop the others.
						addon.onMapViewWillMove( activity, map );
					} catch ( Exception e )
					{
						PF_Log.e( addon, e );
					}
				}
			}
		} );

		map.setOnCameraIdleListener( new GoogleMap.OnCameraIdleListener()
		{
			@Override
			public void onCameraIdle()
			{
				for ( PF_MapViewAddon addon : addons )
				{
					try
					{
						addon.onMapViewDidMove( activity, map, map.getProjection(), map.getCameraPosition() );
					} catch ( Exception e )
					{
						PF_Log.e( addon, e );
					}
				}

				try
				{
					// Reapplies the bar flags after the camera settles, using the reduced flag set
					// rather than the immersive one.
					activity.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
				} catch ( Exception e )
				{
					PF_Log.e( this, e );
				}
			}
		} );

		map.setOnMapClickListener( new GoogleMap.OnMapClickListener()
		{
			@Override
			public void onMapClick( LatLng latLng )
			{
				for ( PF_MapViewAddon addon : addons )
				{
					try
					{
						addon.onMapViewTap( activity, map, latLng );
					} catch ( Exception e )
					{
						PF_Log.e( addon, e );
					}
				}
			}
		} );

		map.setOnMapLongClickListener( new GoogleMap.OnMapLongClickListener()
		{
			@Override
			public void onMapLongClick( LatLng latLng )
			{
				for ( PF_MapViewAddon addon : addons )
				{
					try
					{
						addon.onMapViewLongPress( activity, map, latLng );
					} catch ( Exception e )
					{
						PF_Log.e( addon, e );
					}
				}
			}
		} );

		map.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener()
		{
			@Override
			public boolean onMarkerClick( final Marker marker )
			{
				// Tags are used to associate the marker to an object like a Map Feature
				final Object tag = marker.getTag();

				// Notify the addons later on the main thread, after the click has been handled
				Handler handler = new Handler( Looper.getMainLooper() );
				// Addons run in a later main-thread pass, after the marker click handling has
				// returned.
				handler.post( new Runnable()
				{
					public void run()
					{
						for ( PF_MapViewAddon addon : addons )
						{
							try
							{
								addon.onMapViewTapMarker( activity, map, tag );
							} catch ( Exception e )
							{
								PF_Log.e( addon, e );
							}
						}
					}
				} );

				// Returning true consumes the click, so the map does not perform its default
				// marker behaviour of showing the info window and centring.
				return true;
			}
		} );
	}

	/**
	 * Called to load any addons that are watching this activity
	 */
	private void preloadAddons( Activity activity )
	{
		// Load any addons into the layout for this object's container.
		if ( !_isPreloaded )
		{
			// Guarded so onLoadPreLayout runs once per view lifetime; unloadAddons resets the
			// flag.
			_isPreloaded = true;
			Log.v( "MapFragment", "onLoadPreLayout" );
			PF_LayoutAddon[] addons = PF_ComponentManager.getAddons( PF_LayoutAddon.class );
			for ( PF_LayoutAddon addon : addons )
			{
				try
				{
					addon.onLoadPreLayout( activity, this, _componentView );
				} catch ( Exception e )
				{
					PF_Log.e( addon, e );
				}
			}
		}

		_componentView.setVisibility( View.VISIBLE );
	}

	/**
	 * Called to load any addons that are watching this activity
	 *
	 * @param map Reference to the Google Map view
	 */
	private void loadAddons( GoogleMap map )
	{
		FragmentActivity activity = MapFragment.this.getActivity();
		if ( activity == null )
		{
			return;
		}
		// Load any addons into the layout for this object's container.
		if ( !_isLoaded )
		{
			// Guarded so onLoadLayout runs once even if setUpGoogleMap is called again with a
			// cached map.
			_isLoaded = true;
			Log.v( "MapFragment", "onLoadLayout" );

			PF_LayoutAddon[] addons = PF_ComponentManager.getAddons( PF_LayoutAddon.class );
			for ( PF_LayoutAddon addon : addons )
			{
				try
				{
					addon.onLoadLayout( activity, this, _componentView, map );
				} catch ( Exception e )
				{
					PF_Log.e( addon, e );
				}
			}
		}
	}

	/**
	 * Clean up the activity UI
	 */
	private void unloadAddons()
	{
		// Clears all view references so the next onViewCreated rebuilds them; getActivity may
		// already be null for onUnloadLayout.
		_googleMap = null;
		_fragment = null;
		_componentView = null;

		Log.v( "MapFragment", "onUnloadLayout" );

		_isLoaded = false;
		_isPreloaded = false;

		PF_LayoutAddon[] addons = PF_ComponentManager.getAddons( PF_LayoutAddon.class );
		for ( PF_LayoutAddon addon : addons )
		{
			try
			{
				addon.onUnloadLayout( getActivity() );
			} catch ( Exception e )
			{
				PF_Log.e( addon, e );
			}
		}
	}
}
