/*
 * Backs a list that groups maps under date headers. Each setter rebuilds one flat list that mixes
 * header strings and map entries, and the view methods branch on the runtime type of each entry.
 * The setters walk the maps in the order sortByTimeArray returns and insert a formatted day string
 * whenever it differs from the previous kept map's day. They then notify the list to redraw.
 * Header rows report type 1 and are disabled, while map rows report type 0 and can be clicked.
 */
package com.brivero.firemapper.mainmenu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.array.PF_MapInfos;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.firemapper.mainmenu.view.MapInfoItemView;
import com.brivero.firemapper.mainmenu.view.TitleItemView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PF_MapInfoAdapter extends BaseAdapter {

    /**
     * Holds String date headers and PF_MapInfo rows in display order; the setters add no other
     * item types.
     */
    private final List<Object> _items = new ArrayList<>();
    private final Context _context;
    /**
     * Read by getView each time a map row is bound.
     */
    private       int  themeColor;

    public PF_MapInfoAdapter( Context context ) {
        _context = context;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public Object getItem( int position ) {
        return _items.get( position );
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }

    /**
     * Must stay within 0 to getViewTypeCount()-1 so that ListView recycles a TitleItemView only
     * for a header and a MapInfoItemView only for a map, which the casts in getView depend on.
     */
    @Override
    public int getItemViewType( int position ) {
        Object item = getItem( position );
        if( item instanceof PF_MapInfo ) {
            return 0;
        }
        if( item instanceof String ) {
            return 1;
        }
        PF_Log.e( this, "Unexpected view type" );
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Date headers can't be selected; only map rows respond to clicks.
     */
    @Override
    public boolean isEnabled( int position ) {
        return getItem( position ) instanceof PF_MapInfo;
    }

    public void setThemeColor( int organisationThemeColor ) {
        themeColor = organisationThemeColor;
    }

    /**
     * Keeps only maps marked as sharing. For example, maps updated Monday, Monday and Tuesday, in
     * that order, give: header Monday, map, map, header Tuesday, map. Each day gets one header
     * only if sortByTimeArray returns same-day maps next to each other.
     */
    public void setSharedMaps( PF_MapInfos maps ) {
        _items.clear();

        DateFormat dateFormat = new SimpleDateFormat( "EEEE, d MMMM yyyy", Locale.US );
        String     lastDate   = null;

        for( PF_MapInfo map : maps.sortByTimeArray() ) {
            if( !map.isSharing() ) {
                continue;
            }
            // Locale.US keeps day and month names in English whatever the device language.
            String currentDate = dateFormat.format( map.getMapUpdated().getTime() );
            if( currentDate != null && !currentDate.equals( lastDate ) ) {
                _items.add( currentDate );
            }
            _items.add( map );
            // Updated only for kept maps, so a skipped map never causes or suppresses a header.
            lastDate = currentDate;
        }
        notifyDataSetChanged();
    }

    /**
     * Keeps maps that are local to this device and not sharing, grouped by day in the same way as
     * setSharedMaps.
     */
    public void setPrivateMaps( PF_MapInfos maps ) {
        _items.clear();

        DateFormat dateFormat = new SimpleDateFormat( "EEEE, d MMMM yyyy", Locale.US );
        String     lastDate   = null;

        for( PF_MapInfo map : maps.sortByTimeArray() ) {
            if( map.isLocal( _context ) && !map.isSharing() ) {
                String currentDate = dateFormat.format( map.getMapUpdated().getTime() );
                if( currentDate != null && !currentDate.equals( lastDate ) ) {
                    _items.add( currentDate );
                }
                _items.add( map );
                lastDate = currentDate;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView( int position, View recycle, ViewGroup parent ) {
        Object item = getItem( position );
        if( item instanceof String ) {
            String        dateTitle;
            TitleItemView view;
            dateTitle = ( String ) item;
            // The recycled view has the matching class because getItemViewType separates headers
            // from maps.
            view = ( TitleItemView ) recycle;
            if( view == null ) {
                view = new TitleItemView( _context );
            }
            view.setTitle( dateTitle );
            return view;
        } else if( item instanceof PF_MapInfo ) {
            PF_MapInfo      mapInfo = ( PF_MapInfo ) item;
            MapInfoItemView view    = ( MapInfoItemView ) recycle;
            if( view == null ) {
                view = new MapInfoItemView( _context );
            }
            view.setData( mapInfo, themeColor );
            return view;
        } else {
            // Reached only if _items holds something other than a String or a PF_MapInfo, which
            // neither setter adds.
            throw new AssertionError( "Unknown Type" );
        }
    }

}
