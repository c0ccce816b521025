/*
 * Renders one row of the map feature list. The constructors all lead to the three-argument one,
 * which inflates the row layout into this view and caches its child views. setData then fills
 * those children from one feature. The summary depends on the feature's kind: a grid reference for
 * points and photos, length or perimeter and area for lines, perimeter and area for areas. The
 * rest of the row shows faded styling for deleted or uploaded features, a single sync status
 * chosen by priority, the update time and interval, and the bearing from the user's location.
 */
package com.brivero.firemapper.mapinfo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_Bearing;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * View that contains the UI for a row in the Map Feature list.<br>
 * The UI shows details of the map feature that can be displayed in a list.
 */
@SuppressWarnings( "unused" )
public class MapFeatureItemView extends RelativeLayout
{

	/**
	 * Result of inflate with this view as the parent, so it refers to the row itself; setData
	 * replaces its background at the end.
	 */
	private final View view;

	private final TextView tvStatus;
	private final ImageView ivSyncIcon;
	private final ImageView ivFeatureIcon;
	private final TextView tvFeatureName;
	private final TextView tvFeatureSummary;
	private final TextView tvFeatureUpdated;
	private final TextView tvFeatureInterval;
	private final TextView tvDistance;

	public MapFeatureItemView( Context context )
	{
		// Chains down to the three-argument constructor so that inflation and the child lookups
		// happen in one place.
		this( context, null );
	}

	public MapFeatureItemView( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public MapFeatureItemView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );

		// Load the layout XML
		view = inflate( getContext(), R.layout.mapfeature_item, this );

		// Get references to the UI Components that we'll be updating.
		tvStatus         = this.findViewById( R.id.tvStatus );
		ivSyncIcon       = this.findViewById( R.id.ivSyncIcon );
		ivFeatureIcon    = this.findViewById( R.id.ivFeatureIcon );
		tvFeatureName    = this.findViewById( R.id.tvFeatureName );
		tvFeatureSummary = this.findViewById( R.id.tvFeatureSummary );
		tvFeatureUpdated = this.findViewById( R.id.tvFeatureUpdated );
		tvFeatureInterval = this.findViewById( R.id.tvFeatureInterval );
		tvDistance = this.findViewById( R.id.tvDistance );
	}

	/**
	 * Sets the data on the layout components to display to the user.
	 *
	 * @param feature          Feature to display information about.
	 * @param currentLocation Location of the user
	 */
	public void setData( Context context, PF_MapFeature feature, PF_Location currentLocation )
	{
		ivFeatureIcon.setImageBitmap( feature.getBitmap( context ) );
		tvFeatureName.setText( feature.getTitle( true ) );

		// Build up summary string based on item type
		if ( feature instanceof PF_MapPoint || feature instanceof PF_MapPhoto )
		{
			// Points and photos each keep their own coordinate field, so the cast follows the
			// runtime type to reach the right one.
			LatLng coordinate = feature instanceof PF_MapPoint ?
					( (PF_MapPoint) feature ).coordinate :
					( (PF_MapPhoto) feature ).coordinate;

			// Coordinates inside the New Zealand extents get an NZTM grid reference and all others
			// a UTM one; if creating either returns null, the summary text is left as it was.
			if ( PF_Extents.newZealand().contains( coordinate ) )
			{
				PF_NZTM nzTM = PF_NZTM.Create( coordinate );

				if ( nzTM != null )
					tvFeatureSummary.setText( "NZTM Grid: " + nzTM.getRefString() );
			} else
			{
				PF_UTM utm = PF_UTM.Create( coordinate );
				if ( utm != null )
					tvFeatureSummary.setText( "Grid Ref: " + utm.getGridRef() );
			}
		} else if ( feature instanceof PF_MapLine )
		{
			PF_MapLine mapLine = ( (PF_MapLine) feature );

			// A line whose area is greater than 1 is shown with perimeter and area; an area of 0
			// gives only "Length: " plus the formatted distance.
			if ( mapLine.area > 1 )
				tvFeatureSummary.setText( "Perimeter: " + PF_DistanceFormat.metricUnits( mapLine.distance ) + "   Area: " + PF_AreaFormat.hectares( mapLine.area ) );
			else
				tvFeatureSummary.setText( "Length: " + PF_DistanceFormat.metricUnits( mapLine.distance ) );
		} else if ( feature instanceof PF_MapArea )
		{
			PF_MapArea mapArea = ( (PF_MapArea) feature );

			tvFeatureSummary.setText( "Perimeter: " + PF_DistanceFormat.metricUnits( mapArea.perimeter ) + "   Area: " + PF_AreaFormat.hectares( mapArea.area ) );
		} else
		{
			// Any feature kind other than the four handled above stops rendering with an
			// exception, so the list must hold only these kinds.
			throw new IllegalArgumentException( "Feature Type Not Supported!" );
		}

		// Set an alpha on deleted items or has been uploaded.
		if ( feature.deleted || feature.uploaded )
		{
			// An alpha of 60 out of 255 fades the icon, and the grey text marks the row as
			// inactive.
			ivFeatureIcon.setImageAlpha( 60 );
			tvFeatureName.setTextColor( 0xFF999999 );
			tvFeatureSummary.setTextColor( 0xFF999999 );
			tvFeatureUpdated.setTextColor( 0xFF999999 );
			tvDistance.setTextColor( 0xFF999999 );
		} else
		{
			// Restores full opacity and the normal colours, because a recycled row may still carry
			// the faded styling from an earlier feature.
			ivFeatureIcon.setImageAlpha( 255 );
			tvFeatureName.setTextColor( 0xFF000000 );
			tvFeatureSummary.setTextColor( 0xFF666666 );
			tvFeatureUpdated.setTextColor( 0xFF666666 );
			tvDistance.setTextColor( 0xFF666666 );
		}

		// Show Sync Status including shared & private status.
		if ( feature.syncError != null )
		{
			// Checks run in priority order, so a feature with a sync error shows "Sync Error" even
			// if it also needs sync or is shared.
			ivSyncIcon.setImageResource( R.drawable.sync_failed );
			tvStatus.setText( "Sync Error" );
			tvStatus.setTextColor( 0xFFCC0000 );
		} else if ( feature.syncRequired )
		{
			ivSyncIcon.setImageResource( R.drawable.sync_required );
			tvStatus.setText( "Sync Required" );
			tvStatus.setTextColor( 0xFFE65100 );
		} else if ( feature.shared )
		{
			ivSyncIcon.setImageResource( R.drawable.sync_completed );
			tvStatus.setText( "Shared" );
			tvStatus.setTextColor( 0xFF33691E );
		} else if ( feature.layerInfo != null && feature.layerInfo.get() instanceof PF_MapSet )
		{
			ivSyncIcon.setImageResource( R.drawable.private_feature );
			tvStatus.setText( "Private" );
			tvStatus.setTextColor( 0xFF333333 );
		} else
		{
			// Resource 0 clears the icon, and the empty text clears the status; the status text
			// colour is left unchanged.
			ivSyncIcon.setImageResource( 0 );
			tvStatus.setText( "" );
		}

		// Populate the last updated field
		if ( feature.updated != null )
		{
			// A new US-locale formatter is built on each call, with a 24-hour clock and full month
			// name.
			tvFeatureUpdated.setText( new SimpleDateFormat( "EEE, d MMMM yyyy, HH:mm", Locale.US ).format( feature.updated ) );
		} else
		{
			tvFeatureUpdated.setText( "" );
		}

		// Populate the interval string.
		tvFeatureInterval.setText( feature.getIntervalString() );

		// Distance to live position
		if ( currentLocation != null )
		{
			// Works out the bearing from the user's position to the feature's location and shows
			// it as two lines of text.
			PF_Bearing bearing = currentLocation.bearingTo( feature.getLocation() );
			tvDistance.setText( bearing.getTwoLineString( true ) );
		} else
		{
			// Without a live location the distance is cleared, so a recycled row never shows a
			// bearing meant for another feature.
			tvDistance.setText("");
		}

		// Update the background based on the feature
		view.setBackground( feature.getBackground() );
	}
}
