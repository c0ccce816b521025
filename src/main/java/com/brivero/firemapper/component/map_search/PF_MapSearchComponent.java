/*
 * Searches the currently open map set for the user's text and offers search suggestions drawn from
 * it. onSearch lowercases the text and, for a shared map set, first tries to read it as a feature
 * ID, looking that ID up among points, lines, photos and areas and submitting a separate result
 * set on a hit. It then matches the text as a case-insensitive substring against each feature's
 * name, notes and type name (and address for points), and submits those matches. Any exception
 * during a search is logged rather than thrown. searchSuggestions returns at most four
 * suggestions, at most one of each kind.
 */
package com.brivero.firemapper.component.map_search;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.search.PF_Search;
import com.brivero.firemapper.component.search.PF_SearchFieldType;
import com.brivero.firemapper.component.search.PF_SearchResults;
import com.brivero.firemapper.component.search.PF_SearchSuggestion;
import com.brivero.pocketfire.search.PF_SearchHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PF_MapSearchComponent extends PF_Component implements PF_SearchAddon {

  @Override
  public void onSearch(final Context appContext, final PF_Search search) {
    try {
      final PF_MapSet mapSet = PF_MapService.getInstance(appContext).getMapSet();
      // With no map open, nothing is submitted, not even an empty result set.
      if (mapSet == null) {
        return;
      }
      // Lowercased once here, so search() only has to lowercase the candidate values for matching
      // to ignore case.
      String searchText = search.text().toLowerCase();
      if (mapSet.isSharing()) {
        // CHECK SHARED FEATURE ID
        String[] idMatches = PF_SearchHelper.findMatch("^(id)?[-\\s]*([0-9]+)$", searchText);
        // After lowercasing, "ID-42", "id 42" and "42" all match, while "id42x" does not.
        if (idMatches != null) {
          PF_SearchResults results = new PF_SearchResults(search);
          results.title = "Shared Map Features";
          results.description = mapSet.getTitle();
          // Index 1 is taken as the digit group. The pattern requires digits, so text without
          // digits (e.g. "id") does not match and skips this lookup.
          long idMatch = Long.parseLong(idMatches[1]);
          results.field(PF_SearchFieldType.SharedFeatureID, "ID-" + idMatch);
          // The first lookup that returns a feature wins, in the order point, line, photo, area.
          PF_MapFeature feature = mapSet.getPoint(idMatch);
          if (feature == null) {
            feature = mapSet.getLine(idMatch);
            if (feature == null) {
              feature = mapSet.getPhoto(idMatch);
              if (feature == null) {
                feature = mapSet.getArea(idMatch);
              }
            }
          }
          // An unknown ID submits nothing here, and the name search below runs in every case, so
          // numeric text can also match names or notes.
          if (feature != null) {
            results.add(feature);
            results.submit();
          }
        }
      }

      // This set is submitted whether or not anything matched.
      PF_SearchResults results = new PF_SearchResults(search);
      results.title = "Current Map Features";
      results.description = mapSet.getTitle();
      // Points are the only features matched on address; for example "hydrant" matches any point
      // whose type name is "Hydrant".
      for (PF_MapPoint mapPoint : mapSet.getPoints()) {
        if (search(searchText, mapPoint.name, mapPoint.address, mapPoint.notes, mapPoint.type.name)) {
          results.add(mapPoint);
        }
      }
      for (PF_MapLine mapLine : mapSet.getLines()) {
        if (search(searchText, mapLine.name, mapLine.notes, mapLine.type.name)) {
          results.add(mapLine);
        }
      }
      for (PF_MapPhoto mapPhoto : mapSet.getPhotos()) {
        if (search(searchText, mapPhoto.name, mapPhoto.notes, mapPhoto.type.name)) {
          results.add(mapPhoto);
        }
      }
      for (PF_MapArea mapArea : mapSet.getAreas()) {
        if (search(searchText, mapArea.name, mapArea.notes, mapArea.type.name)) {
          results.add(mapArea);
        }
      }
      results.submit();
    } catch (Exception ex) {
      PF_Log.e(this, "Unable to search current map", ex);
    }
  }

  /**
   * Returns true at the first value that contains the text, so an empty search text matches every
   * feature. Each value must be non-null: a null would throw, and the catch in onSearch would log
   * it and leave the current-map results unsubmitted.
   */
  private boolean search(String searchText, String... values) {
    for (String value : values) {
      if (value.toLowerCase().contains(searchText)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public List<PF_SearchSuggestion> searchSuggestions(Context appContext, LatLng currentLocation) {
    // Returns this empty list when no map is open.
    List<PF_SearchSuggestion> suggestions = new ArrayList<>();

    PF_MapSet mapSet = PF_MapService.getInstance(appContext).getMapSet();
    if (mapSet == null) {
      return suggestions;
    }

    // The break limits each kind to one suggestion, taken from the first feature that is not
    // deleted and has a known type. Photos get no suggestion.
    for (PF_MapPoint point : mapSet.getPoints()) {
      if (!point.deleted && point.type != PF_MapPointType.Unknown) {
        suggestions.add(new PF_SearchSuggestion("Map Point Type", point.type.name));
        break;
      }
    }
    for (PF_MapLine line : mapSet.getLines()) {
      if (!line.deleted && line.type != PF_MapLineType.Unknown) {
        suggestions.add(new PF_SearchSuggestion("Map Line Type", line.type.name));
        break;
      }
    }
    for (PF_MapArea area : mapSet.getAreas()) {
      if (!area.deleted && area.type != PF_MapAreaType.Unknown) {
        suggestions.add(new PF_SearchSuggestion("Map Area Type", area.type.name));
        break;
      }
    }

    // For example, localID 7 gives "ID7", which the ID pattern in onSearch accepts because the
    // separator is optional.
    if (mapSet.isSharing()) {
      for (PF_MapPoint point : mapSet.getPoints()) {
        if (!point.deleted && point.type != PF_MapPointType.Unknown && point.shared) {
          suggestions.add(new PF_SearchSuggestion("Shared Feature ID", "ID" + point.localID));
          break;
        }
      }
    }

    return suggestions;
  }

  @Override
  public boolean isSearchAuto(Context appContext) {
    return true;
  }
}
