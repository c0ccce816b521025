/*
 * Runs a text search across every registered PF_SearchAddon and shows either suggestions or
 * grouped results in one list. Each edit calls performSearch, which stores a new PF_Search in
 * _lastSearch and hands it to the addons on a low-priority background thread. Addons report back
 * through onResults, which keeps only results for the current _lastSearch and appends them on the
 * UI thread. Tapping a result selects it in the editor, adding an addon-only point to the map set
 * first, then centres the map and closes. The query is saved to private preferences on pause and
 * restored when the view is created.
 */
package com.brivero.firemapper.component.search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_SearchAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.search.adapter.PF_SearchResultListAdapter;
import com.brivero.firemapper.component.search.adapter.PF_SearchSuggestionListAdapter;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.lang.ref.WeakReference;

public class SearchFragment extends FragmentBase implements PF_SearchListener {

    private	EditText				etSearchText;
    private	Button					bClose;
    private	ListView				_listView;
    private	PF_SearchResultListAdapter _resultsAdapter;
    private	PF_SearchSuggestionListAdapter _suggestionsAdapter;
    /**
     * Identity of the current search: results are accepted only when their search is this exact
     * object, so replacing or nulling it silently discards output from older searches still
     * running.
     */
    private	PF_Search				_lastSearch;
    /**
     * Preferences file named after this class; its only key here is "lastSearch".
     */
    private	SharedPreferences		prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in onCreate so onPause has a preferences file to write the query into.
        prefs = getActivity().getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.search_fragment, container, false);

        final Context context = getContext();
        // Without a context the services can't be reached, so the bare layout is returned unwired.
        if (context == null) {
            return view;
        }

        _listView = view.findViewById(R.id.lvResults);

        etSearchText = view.findViewById(R.id.etSearchText);

        final PF_ConfigFile configFile = PF_OrganisationService.getInstance(context).getConfigFile();

        final RelativeLayout topBar = view.findViewById(R.id.topBar);
        // The top bar takes the organisation's theme colour from its config file.
        topBar.setBackgroundColor(configFile.themeColor);

        bClose = view.findViewById(R.id.bClose);
        bClose.setOnClickListener(v->{
                hideKeyboard();
                closeDialog();
        } );

        etSearchText.addTextChangedListener(new TextWatcher() {
            // Makes a full search happen on an edit that leaves a trailing space, unless the
            // previous edit was itself a full search; e.g. typing "fire " runs all addons, then
            // the next keystroke, whether "fire h" or another space, goes back to auto-only
            // addons.
            private boolean fullSearch;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    // Emptying the field switches the list back to suggestions instead of
                    // searching.
                    clearSearch();
                } else {
                    if (fullSearch) {
                        fullSearch = false;
                    } else if (s.toString().endsWith(" ")) {
                        fullSearch = true;
                    }

                    performSearch(s.toString(), fullSearch);
                }
            }
        });
        // The keyboard's action key always runs a full search and consumes the event.
        etSearchText.setOnEditorActionListener((v,actionId,event)->{
                performSearch(etSearchText.getText().toString(), true);
                hideKeyboard();
                return true;
        });

        _resultsAdapter = new PF_SearchResultListAdapter(context);
        _suggestionsAdapter = new PF_SearchSuggestionListAdapter(context);

        _listView.setAdapter(_resultsAdapter);
        _listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                // Returning false lets the touch still reach the list, so scrolling and item
                // clicks keep working.
                return false;
            }
        });
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public
            void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The list swaps between the results and suggestions adapters, so the
                    // installed one decides what a click means.
                    final ListAdapter adapter = _listView.getAdapter();
                    if (adapter instanceof PF_SearchResultListAdapter) {
                        final PF_MapFeature feature = ((PF_SearchResultListAdapter) adapter).getFeature(position);
                        // getFeature gives null for section header rows.
                        if (feature == null) {
                            throw new Exception("No search add selected");
                        }

                        final PF_EditorService editor = PF_EditorService.getInstance(context);
                        final PF_MapService mapService = PF_MapService.getInstance(context);
                        final PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
                        if (mapSet == null) {
                            throw new Exception("No map selected");
                        }

                        PF_MapFeature selectFeature = feature;
                        // A feature without layerInfo came from an addon rather than the loaded
                        // map; only points can be turned into map features here.
                        if (selectFeature.layerInfo == null) {
                            if (!(selectFeature instanceof PF_MapPoint)) {
                                throw new Exception("Feature Type Not Supported");
                            }

                            // Feature isn't part of a map yet, add it first
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            // The point is copied into a builder, attached to the current map set
                            // by weak reference with version 1, and saved through updateFeature
                            // before it is selected.
                            builder.update((PF_MapPoint) selectFeature);
                            builder.layerInfo = new WeakReference<>(mapSet);
                            builder.version = 1;
                            selectFeature = new PF_MapPoint(builder);
                            mapService.updateFeature(selectFeature);
                        }

                        editor.setSelectedFeature(selectFeature);

                        // After selecting, the map is centred on the feature and the search dialog
                        // is closed.
                        PF_MapService.getInstance(context).moveMapToLocation(selectFeature.getCoordinate());

                        closeDialog();

                    } else if (adapter instanceof PF_SearchSuggestionListAdapter) {
                        final PF_SearchSuggestionListAdapter s = (PF_SearchSuggestionListAdapter) adapter;
                        PF_SearchSuggestion suggestion = s.getItem(position);
                        // setText also fires the TextWatcher, which starts its own search; the
                        // full search on the next line replaces _lastSearch, so the watcher's
                        // results are dropped.
                        etSearchText.setText(suggestion.example());
                        performSearch(suggestion.example(), true);
                    } else {
                        throw new Exception("Invalid List Adapter");
                    }
                } catch (Exception e) {
                    // Any failure in handling the click is logged and shown as a long toast with
                    // its message.
                    PF_Log.e(this, e);
                    Toast.makeText(getContext(), "Unable to load search add. " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        prefs = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        // Restores the last query; an empty string makes performSearch fall through to
        // clearSearch, showing suggestions.
        final String lastSearch = prefs.getString("lastSearch", "");
        etSearchText.setText(lastSearch);
        performSearch(lastSearch, true);

        return view;
    }

    @Override
    public
    void onDestroyView() {
        super.onDestroyView();

        // With _lastSearch null, onResults drops results from searches still running, since no
        // search equals null.
        _suggestionsAdapter = null;
        _resultsAdapter = null;
        _lastSearch = null;

        bClose = null;
        etSearchText = null;
        _listView = null;
    }

    @Override
    public
    void onResume() {
        super.onResume();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        final PF_Location location = PF_LocationService.getInstance(context).getLocation();
        // Refreshing the location on resume keeps result distances and ordering current.
        _resultsAdapter.setUserLocation(location);
    }

    @Override
    public
    void onPause() {
        super.onPause();

        // Saves the current query so onCreateView can restore it.
        prefs.edit()
                .putString("lastSearch", etSearchText.getText().toString())
                .apply();
    }

    private
    void performSearch(String text, boolean slowSearch) {
        final Activity activity = getActivity();
        // Nothing is searched once the fragment is detached or its activity is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (text.length() == 0) {
            clearSearch();
            return;
        }

        // The old search token is dropped first, so late results of the previous query stop being
        // accepted even when this call returns early below.
        _lastSearch = null;

        _resultsAdapter.clear();
        // Reinstalls the results adapter in case suggestions were showing.
        _listView.setAdapter(_resultsAdapter);

        final PF_Location location = PF_LocationService.getInstance(getActivity()).getLocation();
        _resultsAdapter.setUserLocation(location);

        // A single character shows an empty results list without querying any addon.
        if (text.length() < 2) {
            return;
        }

        final PF_MapSet mapSet = PF_MapService.getInstance(activity).getMapSet();
        if (mapSet == null) {
            // No map loaded, nothing to search within
            return;
        }

        final PF_Track track = PF_MyTrackService.getInstance(activity).getTrack();

        PF_Extents extents = PF_Extents.fromMapSet(mapSet, 200);

        // This fragment is passed as the listener, so addons deliver through onResults.
        _lastSearch = new PF_Search(text, extents, track, this);

        final PF_SearchAddon[] addons = PF_ComponentManager.getAddons(PF_SearchAddon.class);
        final PF_Search search = _lastSearch;
        final boolean finalSlowSearch = slowSearch;
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The finishing checks, before and between addons, stop the loop once the
                    // screen is closing.
                    if (activity.isFinishing()) {
                        return;
                    }

                    for (PF_SearchAddon addon : addons) {
                        if (activity.isFinishing()) {
                            return;
                        }

                        // Non-full searches only query addons that report isSearchAuto.
                        if (!finalSlowSearch && !addon.isSearchAuto(activity)) {
                            continue;
                        }

                        try {
                            // A failing addon is logged and reported by a toast posted to the UI
                            // thread, and the loop moves on to the next addon.
                            addon.onSearch(activity, search);
                        } catch (Exception e) {
                            PF_Log.e(this, "Unable to search using" + addon.toString(), e);
                            if (!activity.isFinishing()) {
                                final String message = "Error with " + addon.getClass().getSimpleName() + " Search!";
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (activity.isFinishing()) {
                                                return;
                                            }
                                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                                        } catch (Exception e) {
                                            PF_Log.e(this, "Unable to show error toast");
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }
        });
        searchThread.setName("PF_SearchFragment");
        // Minimum priority keeps the search thread from competing with the UI.
        searchThread.setPriority(Thread.MIN_PRIORITY);
        searchThread.start();
    }

    private
    void clearSearch() {
        // Drops the current search, empties results so they start fresh later, and shows
        // suggestions.
        _lastSearch = null;
        _resultsAdapter.clear();
        _listView.setAdapter(_suggestionsAdapter);
    }

    @Override
    public
    void onResults(PF_SearchResults results_) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Checked here to avoid posting stale results, and again on the UI thread because a newer
        // performSearch may replace _lastSearch before the posted code runs.
        if (results_.search != _lastSearch) {
            // Old search
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity.isFinishing()) {
                        return;
                    }

                    if (results_.search != _lastSearch) {
                        // Old search
                        return;
                    }

                    final PF_Location location = PF_LocationService.getInstance(activity).getLocation();
                    // The location is refreshed before adding because add sorts the new features
                    // by distance from it.
                    _resultsAdapter.setUserLocation(location);
                    _resultsAdapter.add(results_);
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }
        });
    }

}
