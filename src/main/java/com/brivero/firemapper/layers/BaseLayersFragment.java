/*
 * Lists base layers for offline use: a tap on a layer starts or cancels its download, and a long
 * press offers download, cancel or delete depending on the layer's state. Downloads go through the
 * shared download service and cover the extents from the current map set's view settings. Deleting
 * asks for confirmation, then deletes the layer and reloads the list adapter. Errors thrown in the
 * list handlers or the option dialog are shown in an error dialog, and pending downloads are
 * cancelled when the fragment is destroyed.
 */
package com.brivero.firemapper.layers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.download.PF_DownloadService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.layers.adapter.BaseLayerListAdapter;
import com.brivero.pocketfire.view.PF_BackBar;
import com.brivero.pocketfire.writter.image.PF_Extents;

import java.util.ArrayList;
import java.util.List;

public class BaseLayersFragment extends FragmentBase {
    private View view;
    private ListView lvLayers;
    /**
     * Unlike the view fields, this is not cleared in onDestroyView, so a delete confirmed from a
     * dialog can still reload it.
     */
    private BaseLayerListAdapter _layersAdapter;
    private PF_BackBar topBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getContext();
        // Without a context no layout is inflated and no listeners are attached.
        if(context == null) {
            return null;
        }

        // Inflate the layout for this fragment
        this.view = inflater.inflate(R.layout.base_layers_fragment, container, false);

        // Find all the views
        this.topBar = this.view.findViewById(R.id.topBar);
        this.lvLayers = this.view.findViewById(R.id.lvLayers);

        this.topBar.setTitle("Offline Base Layers");
        // Tapping anywhere on the top bar hides the keyboard and then closes.
        this.topBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                closeDialog();
            }
        });

        _layersAdapter = new BaseLayerListAdapter(context);

        lvLayers.setLongClickable(true);
        lvLayers.setAdapter(_layersAdapter);
        lvLayers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Object object = _layersAdapter.getItem(position);
                    // Only rows backed by a PF_BaseLayer react; other items and layers that cannot
                    // be downloaded ignore the tap.
                    if(!(object instanceof PF_BaseLayer)) {
                        return;
                    }

                    PF_BaseLayer layer = (PF_BaseLayer) object;
                    if(!layer.isDownloadable()) {
                        return;
                    }

                    // A tap toggles straight away, with no confirmation and no check that the
                    // layer overlaps the map extents.
                    onToggleDownloadLayer(context, layer);
                }
                catch(Exception e) {
                    PF_ErrorDialog.show(getContext(), "Unable to Download", e);
                }
            }
        });
        // Returns whether a dialog was shown; false leaves the long press unhandled for non-layer
        // rows or layers with no options.
        lvLayers.setOnItemLongClickListener((parent, view1, position, id) -> {
            try {
                Object object = _layersAdapter.getItem(position);
                if(!(object instanceof PF_BaseLayer)) {
                    return false;
                }

                PF_BaseLayer layer = (PF_BaseLayer) object;

                return showLayerDialog(context, layer);
            }
            catch(Exception e) {
                PF_ErrorDialog.show(getContext(), "Unable to Download", e);
                // After showing the error, the press is still reported as handled.
                return true;
            }
        });

        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the view references, because the fragment can outlive its view hierarchy.
        this.view = null;
        this.topBar = null;
        this.lvLayers = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final Context context = getContext();
        // When the fragment is no longer attached to a context, pending downloads are not
        // cancelled here.
        if(context == null) {
            return;
        }

        // Cancel any pending downloads
        PF_DownloadService.getInstance(context).cancelDownloads();
    }

    /**
     * Starts the download a base layer
     *
     * @param context
     * @param layer
     */
    private void onStartDownloadLayer(Context context, PF_BaseLayer layer) {
        final PF_DownloadService downloadService = PF_DownloadService.getInstance(context);
        final PF_MapService mapService = PF_MapService.getInstance(context);

        PF_MapSet mapSet = mapService.getMapSet();
        // With no map set or no extents, nothing starts and the user gets no message.
        if(mapSet == null) {
            return;
        }

        PF_Extents mapExtents = mapSet.getViewSettings().getExtents();
        if(mapExtents == null) {
            return;
        }

        // The download is bounded to the map set's extents, not to the layer's full area.
        downloadService.startDownload(layer, mapExtents);
    }

    /**
     * Cancels the current download of a base layer
     *
     * @param context
     * @param layer
     */
    private void onCancelDownloadLayer(Context context, PF_BaseLayer layer) {
        final PF_DownloadService downloadService = PF_DownloadService.getInstance(context);
        downloadService.cancelDownload(layer);
    }

    /**
     * Toggles the Download. If layer is not downloading, this starts it. If the layer is currently
     * downloading, it gets cancelled
     *
     * @param context
     * @param layer
     */
    private void onToggleDownloadLayer(Context context, PF_BaseLayer layer) {
        // Decided by the service's current state for this layer, so a second tap on a downloading
        // layer cancels it.
        if(PF_DownloadService.getInstance(context).isDownloading(layer)) {
            onCancelDownloadLayer(context, layer);
        }
        else {
            onStartDownloadLayer(context, layer);
        }
    }

    /**
     * Shows the 'Delete this Base Layer' dialog
     *
     * @param layer
     */
    private void showDeleteDialog(PF_BaseLayer layer) {
        new AlertDialog.Builder(getContext())
            .setTitle("Delete " + layer.getName())
            .setMessage("Are you sure you want to delete the local copy of this base layer?\n\n" +
                        "This base layer will no longer be available offline!")
            .setNegativeButton("Delete Layer", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The adapter is reloaded after deleting so that the row shows the layer's new
                    // state.
                    layer.deleteLayer();

                    // Force the adapter to 'find' any deleted layers
                    _layersAdapter.reloadLayers();
                }
            })
            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            })
            .setCancelable(true)
            .show();
    }

    /**
     * Starts a dialog with options for the given layer: 'Download', 'Cancel Download' and/or 'Delete'
     *
     * @param context
     * @param layer
     */
    private boolean showLayerDialog(final Context context, final PF_BaseLayer layer) {
        final List<String> options = new ArrayList<>();

        if(layer.isDownloadable()) {
            PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
            if(mapSet != null) {
                PF_Extents mapExtents = mapSet.getViewSettings().getExtents();
                // Download choices appear only for a downloadable layer, with a map set present,
                // whose extents overlap the map extents; otherwise only Delete can appear.
                if(layer.getExtents().overlaps(mapExtents)) {
                    if(PF_DownloadService.getInstance(context).isDownloading(layer)) {
                        options.add("Cancel Download");
                    }
                    else {
                        options.add("Download Current Extents");
                    }
                }
            }
        }

        if(layer.isLocal()) {
            options.add("Delete Layer");
        }

        // With no applicable option, no dialog is built and the long press is reported as
        // unhandled.
        if(options.size() == 0) {
            return false;
        }

        // Create the dialog
        final AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(layer.getName())
            .setItems(options.toArray(new String[0]), (dialog1, which) -> {
                try {
                    // which indexes the same list the items were built from, and choices are
                    // matched by their label text, so these labels must stay equal to the ones
                    // added above.
                    String option = options.get(which);
                    if(option == null) {
                        return;
                    }

                    if("Download Current Extents".equals(option)) {
                        onStartDownloadLayer(context, layer);
                    }

                    if("Cancel Download".equals(option)) {
                        onCancelDownloadLayer(context, layer);
                    }

                    if("Delete Layer".equals(option)) {
                        showDeleteDialog(layer);
                    }
                }
                catch(Exception e) {
                    PF_ErrorDialog.show(context, "Base Layer Error", e);
                }
            })
            .setPositiveButton("Cancel", null)
            .setCancelable(true)
            .create();

        // Limit the dialog width to 400dp when the screen is wider than that
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Activity activity = BaseLayersFragment.this.getActivity();
                if(activity == null) {
                    return;
                }

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                // For example, 400dp at density 2 is 800 px: a 1080 px wide display gets an 800 px
                // dialog, while a 720 px one keeps the default width.
                int width = activity.getWindowManager().getDefaultDisplay().getWidth();
                int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400.0f, metrics);
                if(maxWidth < width) {
                    // Height still wraps the option list.
                    dialog.getWindow().setLayout(maxWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        });

        // Show the dialog
        dialog.show();

        return true;
    }

}
