/*
 * Backs the search results list with one flat list in which each non-empty PF_SearchResults acts
 * as a section header followed by its features. add sorts the features by distance from the user's
 * location when one is known, then appends header and features under a lock. Header rows are
 * disabled and give no feature, and userLocation is passed to each feature row view.
 */
package com.brivero.firemapper.component.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.view.SearchItemView;
import com.brivero.firemapper.component.search.view.SearchResultItemView;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PF_SearchResultListAdapter extends BaseAdapter {
	
	/**
	 * View type codes; they must stay within getViewTypeCount, which is 2.
	 */
	private static final	int						RESULT_SECTION = 0;
	private static final	int						RESULT_FEATURE = 1;

	private final			Context					context;
	/**
	 * Holds only PF_SearchResults headers and PF_MapFeature rows; any other type makes
	 * getItemViewType and getView throw AssertionError.
	 */
	private final			List<Object>			itemList;


	private					PF_Location				userLocation;
	
	public PF_SearchResultListAdapter(Context context) {
		super();

		this.context = context;
		this.itemList = new ArrayList<>();
	}

	public
	void add(PF_SearchResults results_) {
		final List<PF_MapFeature> resultsList = results_.results;
		
		if (userLocation != null) {
			// Sorts results_.results in place by ascending distance; e.g. features 5 km and 1 km
			// away list the 1 km one first. Without a location the addon's order is kept.
			Collections.sort(resultsList, (feature1, feature2) -> Double.compare(
					PF_DistanceFormat.getDistance(feature1.getCoordinate(), userLocation.getLatLng()),
					PF_DistanceFormat.getDistance(feature2.getCoordinate(), userLocation.getLatLng())));
		}

		synchronized(this) {
			// A result set with count() 0 adds nothing, not even its header.
			if (results_.count() == 0) {
				return;
			}
			
			itemList.add(results_);
			itemList.addAll(resultsList);
		}
		// Notification happens outside the lock so the list's redraw doesn't hold it.
		notifyDataSetChanged();
	}
	
	public
	void clear() {
		synchronized(this) {
			itemList.clear();
		}
		notifyDataSetChanged();
	}

	public
	PF_MapFeature getFeature(int location) {
		final Object item = getItem(location);
		// Header rows give null rather than throwing.
		if (!(item instanceof PF_MapFeature)) {
			return null;
		}

		return (PF_MapFeature) item;
	}

	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		return (item instanceof PF_MapFeature);
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int location) {
		return itemList.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}
	
	@Override
	public int getItemViewType(int location) {
		Object item = getItem(location);

		if (item instanceof PF_SearchResults) {
			return RESULT_SECTION;
		} else if (item instanceof PF_MapFeature) {
			return RESULT_FEATURE;
		} else {
			throw new AssertionError("Invalid Type");
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Object item = getItem(position);
		if (item instanceof PF_MapFeature) {
			// A recycled view is reused as-is; getItemViewType keeps headers and features in
			// separate recycling pools, so the cast matches.
			SearchItemView searchItemView = (SearchItemView)view;
			if (searchItemView == null) {
				searchItemView = new SearchItemView(context);
			}
			searchItemView.setFeature(context, (PF_MapFeature)item, userLocation);
			return searchItemView;

		} else if (item instanceof PF_SearchResults) {
			SearchResultItemView searchResultItemView = (SearchResultItemView)view;
			if (searchResultItemView == null) {
				searchResultItemView = new SearchResultItemView(context);
			}
			searchResultItemView.setResults((PF_SearchResults)item);
			return searchResultItemView;
		}
		
		throw new AssertionError("Unexpected Type");
	}
	
	public
	PF_Location getUserLocation() {
		return userLocation;
	}
	
	public
	void setUserLocation(PF_Location userLocation) {
		// Only a different reference triggers a redraw; a new PF_Location object refreshes the
		// rows even if its coordinates are unchanged.
		if (this.userLocation == userLocation) {
			return;
		}
		
		this.userLocation = userLocation;
		notifyDataSetChanged();
	}

}
