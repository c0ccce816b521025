/*
 * Search provider contract in which every call takes a context: a per-context auto-search flag,
 * running a PF_Search that may throw, and suggestions for a LatLng map centre.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface PF_SearchAddon
{
	boolean isSearchAuto(Context context);
	void onSearch(Context context, PF_Search search) throws Exception;
	List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng mapCenter);
}
