/*
 * Shows and edits the properties of the currently open map set: a list of its features under a
 * header holding the name, notes, a sharing or private section, provider status views and buttons
 * for export and base layers. onCreateView builds the views and listeners, onResume fills them
 * from the map set and starts a one-second timer that refreshes the provider statuses, and onPause
 * stops that timer and writes the edited name and notes back. Tapping a feature opens its info
 * dialog, a long press opens a menu built from feature button addons, and feature update events
 * reload the list. The map set is fetched from PF_MapService each time it is needed rather than
 * held in a field.
 */
package com.brivero.firemapper.mapinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.FragmentActivity;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.export.fragment.ExportFragment;
import com.brivero.firemapper.component.location.PF_LocationProviderStatusView;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.location.PF_TrackProviderStatusView;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.event.PF_UpdateFeatureEvent;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.sharing.fragment.PF_SharingProviderStatusView;
import com.brivero.firemapper.component.tracks.PF_TracksService;
import com.brivero.firemapper.featureinfo.fragment.FeatureInfoFragment;
import com.brivero.firemapper.layers.BaseLayersFragment;
import com.brivero.firemapper.mapinfo.adapter.MapFeatureListAdapter;
import com.brivero.pocketfire.view.PF_BackBar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ClickableViewAccessibility")
public class MapInfoFragment extends FragmentBase {

    /**
     * Created in each onResume and cancelled and cleared in onPause.
     */
    private Timer timer;

    private View view;

    private EditText etMapName;

    private TextView tvMapName;

    private EditText etMapNotes;

    private LinearLayout llSharing;

    private LinearLayout llPrivate;

    private LinearLayout llTrackProviders;

    private TextView tvInvestigation;

    private MapFeatureListAdapter listAdapter;

    private ListView lvMapFeatures;

    private PF_BackBar topBar;

    private PF_LocationProviderStatusView ssLocationProviderStatus;

    private PF_SharingProviderStatusView ssSharingProviderStatus;

    private PF_TrackProviderStatusView ssTrackProviderStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        // Without a context no view is built and null is returned, leaving the fragment with no
        // content.
        if (context == null) {
            return null;
        }
        view = inflater.inflate(R.layout.mapinfo_fragment, container, false);
        topBar = view.findViewById(R.id.topBar);

        // Inflated without a parent because the ListView becomes their parent through
        // addHeaderView and addFooterView.
        View headerView = inflater.inflate(R.layout.mapinfo_header, null, false);
        View footerView = inflater.inflate(R.layout.mapinfo_footer, null, false);

        etMapName = headerView.findViewById(R.id.etMapName);
        tvMapName = headerView.findViewById(R.id.tvMapName);
        etMapNotes = headerView.findViewById(R.id.etMapNotes);
        llSharing = headerView.findViewById(R.id.llSharing);
        llPrivate = headerView.findViewById(R.id.llPrivate);
        llTrackProviders = headerView.findViewById(R.id.llTrackProviders);
        tvInvestigation = headerView.findViewById(R.id.tvInvestigation);
        ssSharingProviderStatus = headerView.findViewById(R.id.ssSharingProviderStatus);
        ssLocationProviderStatus = headerView.findViewById(R.id.ssLocationProviderStatus);
        ssTrackProviderStatus = headerView.findViewById(R.id.ssTrackProviderStatus);
        lvMapFeatures = view.findViewById(R.id.lvMapFeatures);

        topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                closeDialog();
            }
        });

        Button bExportMap = headerView.findViewById(R.id.bExportMap);
        bExportMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These fields are null after onDestroyView, in which case the click does nothing.
                if (etMapName == null || etMapNotes == null) {
                    return;
                }
                PF_MapService mapService = PF_MapService.getInstance(context);
                PF_MapSet mapSet = mapService.getMapSet();
                if (mapSet == null) {
                    return;
                }
                // Copies the current, possibly unsaved, edits into the map set before opening the
                // export dialog so the export sees them.
                mapSet.setMapName(etMapName.getText().toString());
                mapSet.setMapNotes(etMapNotes.getText().toString());
                showDialog(new ExportFragment());
            }
        });

        PF_OrganisationService organisationService =  PF_OrganisationService.getInstance(context);
        organisationService.getAppFeatures();
        Button bBaseLayers = headerView.findViewById(R.id.bBaseLayers);
        bBaseLayers.setVisibility(View.VISIBLE);
        bBaseLayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(new BaseLayersFragment());
            }
        });

        // Create and populate the map information list (MapInfo details + list of features)
        listAdapter = new MapFeatureListAdapter(context);
        // The user location is read once, when the view is created.
        PF_LocationService ls = PF_LocationService.getInstance(context);
        listAdapter.setUserLocation(ls.getLocation());

        // Header and footer are added before setAdapter, which older ListView versions require,
        // and passing false for selectable keeps taps on them from reaching the item listeners.
        lvMapFeatures.addHeaderView(headerView, null, false);
        lvMapFeatures.addFooterView(footerView, null, false);
        lvMapFeatures.setAdapter(listAdapter);

        lvMapFeatures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                try {
                    // The header takes list position 0, so the adapter index is position minus
                    // one; tapping the first feature (list position 1) reads adapter item 0. Any
                    // exception from the lookup is logged rather than propagated.
                    Object object = listAdapter.getItem(position-1);
                    if (object instanceof PF_MapFeature) {
                        PF_MapFeature mapFeature = (PF_MapFeature) object;
                        showDialog(FeatureInfoFragment.fromMapFeature(mapFeature));
                    }
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        });

        lvMapFeatures.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Object object = listAdapter.getItem(position-1);
                    if (object instanceof PF_MapFeature) {
                        PF_MapFeature mapFeature = (PF_MapFeature) object;
                        showFeatureDialog(context, mapFeature);
                        return true;
                    }
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
                return false;
            }
        });

        lvMapFeatures.setOnTouchListener(new View.OnTouchListener() {
            // Returning false hides the keyboard without consuming the touch, so scrolling and
            // item clicks still work.
            @Override public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops these references to the destroyed view hierarchy.
        view = null;
        topBar = null;
        listAdapter = null;
        lvMapFeatures = null;
        llSharing = null;
        llPrivate = null;
        tvInvestigation = null;
        etMapName = null;
        tvMapName = null;
        etMapNotes = null;
    }

    public void onResume() {
        super.onResume();

        // Needs a context and an open map set; without either the fields keep what they last
        // showed and no timer is started.
        Context context = getContext();
        if (context == null) {
            return;
        }

        PF_MapService mapService = PF_MapService.getInstance(context);
        PF_MapSet mapSet = mapService.getMapSet();
        if (mapSet == null) {
            Log.e("MainInfoFragment", "No map is currently open. Unable to display properties");
            return;
        }

        boolean showInvestigation = mapSet.isInvestigation();
        tvInvestigation.setVisibility(showInvestigation ? View.VISIBLE : View.GONE);
        etMapName.setText(mapSet.getMapName());
        etMapName.setHint(mapSet.getSuggestedName());
        etMapNotes.setText(mapSet.getMapNotes());

        // Shared map names are not editable here, which matches onPause writing the name back only
        // for private maps.
        etMapName.setEnabled(!mapSet.isSharing());

        listAdapter.updateList(mapSet);

        // Shared maps show the name as fixed text in the sharing section; private maps show the
        // editable fields instead.
        if (mapSet.isSharing()) {
            topBar.setTitle("Shared Map Properties");
            llSharing.setVisibility(View.VISIBLE);
            llPrivate.setVisibility(View.GONE);
            tvMapName.setText(mapSet.getMapName());
        } else {
            topBar.setTitle("Private Map Properties");
            llPrivate.setVisibility(View.VISIBLE);
            llSharing.setVisibility(View.GONE);
            etMapName.setText(mapSet.getMapName());
            etMapName.setHint(mapSet.getSuggestedName());
            etMapNotes.setText(mapSet.getMapNotes());
        }

        // Update location details
        ssLocationProviderStatus.updateStatus();
        ssSharingProviderStatus.updateStatus();
        ssTrackProviderStatus.updateStatus();
        // The track providers section is visible only while the tracks service is running; the
        // timer repeats this check every second.
        PF_TracksService tracksService = PF_TracksService.getInstance(context);
        if (tracksService.isRunning()) {
            llTrackProviders.setVisibility(View.VISIBLE);
        } else {
            llTrackProviders.setVisibility(View.GONE);
        }

        // Start timer to update the location details
        timer = new Timer();
        // Timer runs the task on its own background thread after a 1000 ms delay and then every
        // 1000 ms, so the view updates are posted to the UI thread with runOnUiThread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    final Activity activity = getActivity();
                    // Checked here on the timer thread and again inside the posted runnable,
                    // because the activity can start finishing between posting and running.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                if (ssLocationProviderStatus != null) {
                                    ssLocationProviderStatus.updateStatus();
                                }
                                if (ssSharingProviderStatus != null) {
                                    ssSharingProviderStatus.updateStatus();
                                }
                                if (ssTrackProviderStatus != null) {
                                    ssTrackProviderStatus.updateStatus();
                                }

                                PF_TracksService tracksService = PF_TracksService.getInstance(activity);
                                if (tracksService.isRunning()) {
                                    llTrackProviders.setVisibility(View.VISIBLE);
                                } else {
                                    llTrackProviders.setVisibility(View.GONE);
                                }

                            } catch (Exception ex) {
                                PF_Log.e(this, ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        }, 1000, 1000);

    }

    public void onPause() {
        super.onPause();

        // Cancelling first stops further status refreshes once the fragment leaves the foreground;
        // a new timer is made on the next onResume.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Save Changes
        PF_MapService mapService = PF_MapService.getInstance(getActivity());
        PF_MapSet mapSet = mapService.getMapSet();
        // The name is only written back for private maps, matching the disabled name field
        // on shared maps.
        if (mapSet == null) {
            return;
        }
        if (!mapSet.isSharing()) {
            mapSet.setMapName(etMapName.getText().toString());
        }
        // Notes are saved for shared and private maps alike.
        mapSet.setMapNotes(etMapNotes.getText().toString());
    }

    /**
     * Builds the long-press menu for one feature from each registered PF_FeatureButtonAddon whose
     * button reports itself enabled for this feature, then shows it in an AlertDialog.
     */
    public void showFeatureDialog(final Context context, final PF_MapFeature mapFeature) {
        final List<PF_FeatureButton> menuItems = new ArrayList<>();
        PF_FeatureButtonAddon[] addons = PF_ComponentManager.getAddons(PF_FeatureButtonAddon.class);
        for (PF_FeatureButtonAddon addon : addons) {
            PF_FeatureButton featureButton = addon.featureButton();
            if (featureButton.isMenuEnabled(context, mapFeature)) {
                menuItems.add(featureButton);
            }
        }

        // Sorts by PF_FeatureButton's own ordering; the adapter and the click handler both index
        // this same sorted list, so a tapped row runs the button it displays.
        Collections.sort(menuItems);
        BaseAdapter adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return menuItems.size();
            }

            @Override
            public PF_FeatureButton getItem(int position) {
                return menuItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when the list offers one, replacing its icon and text for the
                // new position.
                PF_FeatureMenuItemView view = (PF_FeatureMenuItemView) convertView;
                if (view == null) {
                    view = new PF_FeatureMenuItemView(context);
                }
                PF_FeatureButton featureButton = menuItems.get(position);
                String text = featureButton.getText(context, mapFeature);
                view.setItem(AppCompatResources.getDrawable(context, featureButton.getMenuDrawable(context, mapFeature)), text);
                return view;
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(mapFeature.getTitle(true) + " Options")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // When the fragment is no longer attached there is no activity, and
                            // the button action is skipped.
                            FragmentActivity activity = MapInfoFragment.this.getActivity();
                            if (activity != null) {
                                menuItems.get(which).onClick(activity, mapFeature);
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {
                            PF_Log.e(this, ex);
                        }
                    }
                })
                .setPositiveButton("Cancel", null)
                .create();
        dialog.show();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onUpdateFeature(PF_UpdateFeatureEvent event) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final PF_MapSet mapSet = PF_MapService.getInstance(getActivity()).getMapSet();
        if (mapSet == null) {
            PF_Log.e(this, "Unable to Update Map Info Screen, Mapset is not available");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure from updateList is logged instead of thrown.
                    listAdapter.updateList(mapSet);
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        });
    }
}
