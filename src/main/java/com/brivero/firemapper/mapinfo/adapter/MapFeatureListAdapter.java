package com.brivero.firemapper.mapinfo.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.mainmenu.view.TitleItemView;
import com.brivero.firemapper.mapinfo.view.MapFeatureItemView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the map feature list. Rows are either a PF_MapFeature or a String section title
 * holding the formatted update date; no other type may enter _items.
 */
@SuppressWarnings("WeakerAccess")
public class MapFeatureListAdapter extends BaseAdapter
{
	private final Context _context;
	private final List<Object> _items;
	private static final int MAP_FEATURE_TYPE = 0;
	private static final int SECTION_TYPE = 1;

	private PF_Location _userLocation;

	/**
	 * Constructor
	 *
	 * @param context Context to be used to lazy create views from the list.
	 */

	public MapFeatureListAdapter(Context context)
	{
		_context = context;
		_items = new ArrayList<>();
	}

	@Override
	public int getItemViewType( int position )
	{
		// Feature rows and section titles use separate view types, so a recycled convertView in
		// getView is always of the matching class.
		Object i = _items.get( position );
		if ( i instanceof PF_MapFeature )
		{
			return MAP_FEATURE_TYPE;
		}
		else if ( i instanceof String )
		{
			return SECTION_TYPE;
		}
		else
			throw new AssertionError( "Invalid Type!" );
	}

	@SuppressWarnings( "RedundantIfStatement" )
	@Override
	public boolean isEnabled( int position )
	{
		// Section titles are headers and cannot be selected; only feature rows are enabled.
		Object item = _items.get( position );
		if ( item instanceof PF_MapFeature )
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		// Must stay false because isEnabled rejects section rows.
		return false;
	}

	@Override
	public int getCount()
	{
		return _items.size();
	}

	@Override
	public Object getItem( int i )
	{
		return _items.get( i );
	}

	@Override
	public long getItemId( int i )
	{
		return i;
	}

	@Override
	public int getViewTypeCount()
	{
		// Must match the number of distinct values returned by getItemViewType.
		return 2;
	}

	/**
	 * Updates the data held by the adapter reference a new Map Set. This also caused the UI to automatically update
	 */
	public void updateList( PF_MapSet mapSet )
	{
		// Rebuilds the list from scratch, so calling it twice with the same set gives the same
		// rows.
		_items.clear();

		List<PF_MapFeature> list = new ArrayList<>();
		for ( PF_MapFeature feature : mapSet.getFeatures() )
		{
			// Shared map centre and PDF border features are left out of the list.
			if ( feature.source == PF_Source.SharedMapCenter || feature.source == PF_Source.PDFBorder )
			{ continue; }

			list.add( feature );
		}

		// Sort newest first, features without an update date go last
		Collections.sort( list, new Comparator<PF_MapFeature>()
		{
			@Override
			public int compare( PF_MapFeature lhs, PF_MapFeature rhs )
			{
				// Two null dates compare as equal;
				// undated features still end up after dated ones.
				if ( lhs.getUpdated() == null ) return rhs.getUpdated() == null ? 0 : 1;
				if ( rhs.getUpdated() == null ) return -1;
				return rhs.getUpdated().compareTo( lhs.getUpdated() );
			}
		} );

		// A title is inserted only when the formatted day differs from the previous row's, so each
		// day gets one header because the list is sorted by date. Undated features share one
		// empty-string header.
		String lastSection = null;
		// Sections group by calendar day. For example, any two times on the same day both format
		// as "Monday, 3 June 2019".
		DateFormat dateFormat = new SimpleDateFormat( "EEEE, d MMMM yyyy", Locale.US );

		for ( PF_MapFeature item : list )
		{
			String sectionTitle = item.getUpdated() == null ? "" : dateFormat.format( item.getUpdated() );

			if ( !sectionTitle.equals( lastSection ) )
			{
				_items.add( sectionTitle );
			}
			_items.add( item );

			lastSection = sectionTitle;
		}

		notifyDataSetChanged();
	}

	/**
	 * Called to get the "Lazy Create" views for specific row.
	 */
	@SuppressWarnings( "ConstantConditions" )
	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		final Object value = _items.get( position );

		if ( value instanceof PF_MapFeature )
		{
			PF_MapFeature feature = ( PF_MapFeature ) value;
			// The cast is valid only because getItemViewType keeps recycled views of the same
			// type.
			MapFeatureItemView view = (MapFeatureItemView) convertView;

			if ( view == null )
				view = new MapFeatureItemView( _context );

			view.setData( _context, feature, _userLocation );
			return view;
		}
		else if ( value instanceof String )
		{
			String section = ( String ) value;
			TitleItemView view = (TitleItemView) convertView;

			if ( view == null )
				view = new TitleItemView( _context );

			view.setTitle( section );
			return view;
		}

		throw new AssertionError( "Invalid Type" );
	}

	/**
	 * Sets the User's live location so that the row view can display distance information if wanted.
	 *
	 * @param location Live Location
	 */
	public void setUserLocation( PF_Location location )
	{
		// A null location clears the distance text on every row.
		_userLocation = location;

		// Update visible rows to display Bearing information
		notifyDataSetChanged();
	}
}
