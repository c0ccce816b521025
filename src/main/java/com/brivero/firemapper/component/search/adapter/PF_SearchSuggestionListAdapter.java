/*
 * Builds a fixed list of search suggestions once, in the constructor, by asking every
 * PF_SearchAddon for suggestions near the user's position or, without one, near the map view
 * centre. If neither a location nor a map set exists the list stays empty. Row 0 is always a
 * disabled "SEARCH SUGGESTIONS" title, so every suggestion sits one position past its index in
 * _suggestions.
 */
package com.brivero.firemapper.component.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.firemapper.component.search.view.SearchSuggestionView;
import com.brivero.firemapper.mainmenu.view.TitleItemView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_SearchSuggestionListAdapter extends BaseAdapter {
	
	private final	Context							_context;
	private final	List<PF_SearchSuggestion>		_suggestions;

	public PF_SearchSuggestionListAdapter(Context context) {
		_context = context;
		_suggestions = new ArrayList<>();

		final LatLng latLng;
		// Prefers the live location; the map view centre is only the fallback.
		final PF_Location location = PF_LocationService.getInstance(context).getLocation();
		if (location != null) {
			latLng = location.getLatLng();

		} else {
			final PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
			if (mapSet == null) {
				// With no location and no map there is no point to ask about, so no addon is
				// queried and only the title row shows.
				return;
			}

			latLng = mapSet.getViewSettings().getViewCenter();
		}

		final PF_SearchAddon[] addons = PF_ComponentManager.getAddons(PF_SearchAddon.class);
		for (PF_SearchAddon addon : addons) {
			final List<PF_SearchSuggestion> suggestions;

			try {
				suggestions = addon.searchSuggestions(context, latLng);
				// Addons returning null or an empty list are skipped.
				if (suggestions == null || suggestions.size() <= 0) {
					continue;
				}

				_suggestions.addAll(suggestions);
			} catch (Exception e) {
				// A failing addon is logged and the others are still asked.
				PF_Log.e(this, e);
			}
		}
	}

	@Override
	public int getCount() {
		// The extra row is the title, so zero suggestions still gives a count of 1.
		return _suggestions.size() + 1;
	}
	
	@Override
	public PF_SearchSuggestion getItem(int location) {
		if (location == 0) {
			return null;
		}
		
		// Shifts past the title; e.g. position 3 returns _suggestions.get(2).
		return _suggestions.get(location - 1);
	}
	
	@Override
	public long getItemId(int location) {
		return location;
	}
	
	@Override
	public int getItemViewType(int location) {
		if (location == 0) {
			// Type 0 is the title row, type 1 every suggestion row.
			return 0;
		}

		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabling the title means a click never receives its null item.
		return (position > 0);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// Must be false because the title row is disabled.
		return false;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (position == 0) {
			TitleItemView titleItemView = (TitleItemView)view;
			if (titleItemView == null) {
				titleItemView = new TitleItemView(_context);
			}
			// The title text is fixed here rather than taken from resources.
			titleItemView.setTitle("SEARCH SUGGESTIONS");
			return titleItemView;

		} else {
			SearchSuggestionView searchSuggestionView = (SearchSuggestionView)view;
			if (searchSuggestionView == null) {
				searchSuggestionView = new SearchSuggestionView(_context);
			}
			searchSuggestionView.setSuggestion(getItem(position));
			return searchSuggestionView;
		}
	}
}
