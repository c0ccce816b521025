/*
 * Answers map searches and suggestion requests with the Android Geocoder. onSearch looks up the
 * typed text, limited to the search extents when they are valid, and submits each located address
 * as a map point. searchSuggestions starts a reverse lookup of the map centre and offers whatever
 * address an earlier lookup stored in _suggestedAddress.
 */
package com.brivero.firemapper.component.google_search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.pocketfire.geocode.PF_Geocoder;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches places and street addresses with the device geocoder, inside the search extents. The
 * suggestion is the address of the last centre that was looked up.
 */
public class PF_GoogleSearchComponent extends PF_Component implements PF_SearchAddon {

    /**
     * Upper bound passed to the geocoder; it may return fewer results.
     */
    private static final int MAX_RESULTS = 10;

    /**
     * Address found for the centre of the previous suggestions request, or null if none yet.
     */
    private String _suggestedAddress = null;

    /**
     * Each lookup goes to the geocoder service, so it only runs on a full search.
     */
    @Override
    public boolean isSearchAuto(Context context) {
        return false;
    }

    @Override
    public void onSearch(Context context, PF_Search search) throws Exception {
        // Without a geocoder backend nothing is submitted at all, not even an empty result set.
        if (!Geocoder.isPresent()) {
            return;
        }

        String query = search.text().trim();
        if (query.length() == 0) {
            return;
        }

        Geocoder geocoder = new Geocoder(context);
        List<Address> addresses;
        PF_Extents extents = search.extents();
        if (extents != null && extents.isValid()) {
            // The bounded call takes the lower-left latitude and longitude, then the upper-right
            // ones, and restricts results to that box. Missing or invalid extents search
            // everywhere.
            addresses = geocoder.getFromLocationName(query, MAX_RESULTS,
                    extents.minLatitude, extents.minLongitude,
                    extents.maxLatitude, extents.maxLongitude);
        } else {
            addresses = geocoder.getFromLocationName(query, MAX_RESULTS);
        }
        // A null list ends the search without submitting, while an empty list still submits empty
        // results.
        if (addresses == null) {
            return;
        }

        PF_SearchResults results = new PF_SearchResults(search);
        results.title = "Places and Addresses";
        results.description = "Places and street addresses found by the device geocoder.";
        for (Address address : addresses) {
            // Results without a position cannot be shown on the map.
            if (!address.hasLatitude() || !address.hasLongitude()) {
                continue;
            }

            String addressText = addressText(address);

            PF_MapPointBuilder builder = new PF_MapPointBuilder();
            builder.coordinate = new LatLng(address.getLatitude(), address.getLongitude());
            // Example: an address with no lines, feature name or locality gives "", so the point
            // takes the typed text as its name and keeps an empty address.
            builder.name = addressText.length() > 0 ? addressText : search.text();
            builder.address = addressText;
            builder.source = PF_Source.SearchAddress;
            builder.track(search.track());
            results.add(new PF_MapPoint(builder));
        }
        // Called once after the loop, whether or not any address had a position.
        results.submit();
    }

    /**
     * Starts a lookup of the address at the centre; it is offered as a suggestion once known.
     */
    @Override
    public List<PF_SearchSuggestion> searchSuggestions(Context context, LatLng mapCenter) {
        List<PF_SearchSuggestion> suggestions = new ArrayList<>();
        if (!Geocoder.isPresent()) {
            return suggestions;
        }

        // The answer arrives later through addressAvailable, so this request returns the address
        // from an earlier lookup, which may belong to a previous centre.
        new PF_Geocoder<PF_GoogleSearchComponent>(mapCenter, context, this) {
            @Override
            public void addressAvailable(PF_GoogleSearchComponent target, String address) {
                // Null or empty means nothing was found, and the last address is kept.
                if (address != null && address.length() > 0) {
                    target._suggestedAddress = address;
                }
            }
        };

        // Until some lookup has found an address, the list stays empty.
        if (_suggestedAddress != null) {
            suggestions.add(new PF_SearchSuggestion("Place or Street Address", _suggestedAddress));
        }
        return suggestions;
    }

    /**
     * Joins the address lines, or falls back to the feature name and locality.
     */
    private static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex is -1 when the address has no lines, so the loop body is skipped.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i);
            if (line == null || line.length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(line);
        }
        // Example: no lines, feature name "Town Hall" and locality "Riverton" give "Town Hall,
        // Riverton". With only a locality, no comma is added.
        if (text.length() == 0) {
            if (address.getFeatureName() != null) {
                text.append(address.getFeatureName());
            }
            if (address.getLocality() != null) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(address.getLocality());
            }
        }
        return text.toString();
    }
}
