/*
 * Shows a settings screen for exporting the current map set as an image and runs the export.
 * onCreateView wires up the views and listeners. updateMapLayers rebuilds the base-layer radio
 * list whenever the extent or page-size choice changes, because both feed getProjection, which
 * decides which layers the layer service offers. The export button gathers the chosen layer,
 * extents, page size, legend flag and grid flag into page options, writes the image to a temp file
 * on a worker thread, then returns to the main thread to offer view and send intents in a dialog.
 * selectedLayer is the state shared by the list rebuild, the per-button listener and the export.
 */
package com.brivero.pocketfire.writter.image;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.export.dialog.PF_ApplicationsListAdapter;
import com.brivero.firemapper.component.export_image.PF_ExportImageComponent;
import com.brivero.firemapper.component.export_pdf.PF_PageOptions;
import com.brivero.firemapper.component.export_pdf.PF_PageSize;
import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.intent.PF_ActionSendFile;
import com.brivero.pocketfire.intent.PF_ActionViewFile;
import com.brivero.pocketfire.intent.PF_TempFile;
import com.brivero.pocketfire.view.PF_BackBar;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.util.List;

public class PF_ImageExportFragment extends FragmentBase
{
    private CheckBox cbMapLegend;
    private RadioButton rbCurrentExtents;
    private RadioGroup rbBaseLayers;
    private CheckBox cbMapGrid;
    private RadioButton rbA2Size;
    private RadioButton rbA4Size;
    private Button bExportImage;
    private LinearLayout llExportSettings;
    /**
     * Layer the export uses, set by updateMapLayers and CheckboxListener; it survives a list
     * rebuild only if the same object reference appears in the new layer list.
     */
    private PF_BaseLayer selectedLayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.image_export_fragment, container, false);
        final Context context = getContext();
        // Without a context the inflated layout is returned unwired: no fields are set, so neither
        // updateMapLayers nor the export button logic is ever reached.
        if (context == null)
        {
            return view;
        }

        this.cbMapLegend = view.findViewById(R.id.cbMapLegend);
        this.cbMapGrid = view.findViewById(R.id.cbMapGrid);
        this.llExportSettings = view.findViewById(R.id.llExportSettings);
        this.bExportImage = view.findViewById(R.id.bExportImage);
        PF_BackBar backBar = view.findViewById(R.id.topBar);
        RadioGroup rgExtents = view.findViewById(R.id.rgMapExtents);
        this.rbCurrentExtents = view.findViewById(R.id.rbCurrentExtents);
        this.rbBaseLayers = view.findViewById(R.id.rbBaseLayers);
        RadioGroup rgImageSize = view.findViewById(R.id.rgImageSize);
        this.rbA2Size = view.findViewById(R.id.rbA2Size);
        this.rbA4Size = view.findViewById(R.id.rbA4Size);


        // Must run after every lookup above, because it reads the extent and size radio buttons
        // through getProjection and getPageSize and shows bExportImage.
        this.updateMapLayers();

        // Changing extents changes the projection's area and zoom, so the offered layers can
        // change; the list is rebuilt and the previous selection kept where it is still offered.
        rgExtents.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateMapLayers();
            }
        });

        // Page size feeds the projection's width and height, so a size change also rebuilds the
        // layer list.
        rgImageSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateMapLayers();
            }
        });

        this.bExportImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                {
                    return;
                }

                // Read at click time so the export uses the map set current at that moment; with
                // no map set the click does nothing and the UI stays enabled.
                final PF_MapSet mapSet = PF_MapService.getInstance(context).getMapSet();
                if (mapSet == null)
                {
                    return;
                }

                // All settings are read here on the main thread before the worker starts, so the
                // worker never has to touch the views.
                final PF_PageOptions pageOptions = new PF_PageOptions(
                    selectedLayer,
                    getExtents(),
                    getPageSize(),
                    showLegend(),
                    showGrid()
                );

                // Disabling the button and hiding the settings prevents a second export until one
                // of the posted callbacks below restores them.
                bExportImage.setEnabled(false);
                bExportImage.setText("Exporting...");
                llExportSettings.setVisibility(View.INVISIBLE);


                // Export progress updates are ignored
                final PF_Listener listener = new PF_Listener()
                {
                    @Override
                    public void onStatus(PF_Status status)
                    {
                    }
                };


                // The export runs off the main thread; every UI change it needs is posted back
                // through a main-looper Handler.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            PF_ExportImageComponent exporter = new PF_ExportImageComponent();
                            // The temp file takes its extension and MIME type from the exporter,
                            // so the view and send intents built from it describe an image.
                            final PF_TempFile tempFile = new PF_TempFile(
                                activity,
                                "image",
                                exporter.getFileExtension(),
                                exporter.getMimeType()
                            );

                            OutputStream outputStream = tempFile.getOutputStream();
                            exporter.exportImage(activity, mapSet, outputStream, listener, pageOptions);
                            // Closing the stream before the dialog is posted means the file is
                            // fully written before any app can be asked to open or send it.
                            outputStream.close();

                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The adapter lists apps able to view or send the temp file,
                                    // and the dialog rows map by position to its intents.
                                    final PF_ApplicationsListAdapter adapter = new PF_ApplicationsListAdapter(activity);
                                    PackageManager packageManager = activity.getPackageManager();
                                    adapter.addIntent(packageManager, new PF_ActionViewFile(activity, tempFile));
                                    adapter.addIntent(packageManager, new PF_ActionSendFile(activity, tempFile));

                                    // The Cancel button has a null listener, which still closes
                                    // the dialog because AlertDialog buttons dismiss it by
                                    // default.
                                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                                        .setTitle("Export Image Options")
                                        .setAdapter(adapter, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                try
                                                {
                                                    // which is the tapped row's position, so getIntent
                                                    // returns the intent added at that position.
                                                    final Intent intent = adapter.getIntent(which);
                                                    activity.startActivity(intent);
                                                    dialog.dismiss();
                                                }
                                                catch (Exception e)
                                                {
                                                    // A launch failure, such as no app handling the
                                                    // intent, closes the list and reports the error
                                                    // instead of propagating out of the click handler.
                                                    dialog.dismiss();
                                                    PF_ErrorDialog.show(
                                                        activity,
                                                        "Unable to start application",
                                                        e
                                                    );
                                                }
                                            }
                                        })
                                        .setPositiveButton("Cancel", null)
                                        .create();

                                    dialog.setOnShowListener(new DialogInterface.OnShowListener()
                                    {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface)
                                        {
                                            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                                            Display display = activity.getWindowManager().getDefaultDisplay();
                                            int displayWidth = display.getWidth();
                                            int desiredWidth = (int) TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                400,
                                                displayMetrics
                                            );

                                            // Caps the dialog at 400dp only when that is narrower
                                            // than the screen: at density 2.0, 400dp is 800px, so
                                            // a 1080px-wide display gets an 800px dialog, while on
                                            // a 720px display the dialog keeps its default width.
                                            if (desiredWidth < displayWidth)
                                            {
                                                dialog.getWindow().setLayout(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            }
                                        }
                                    });
                                    dialog.show();

                                    // onDestroyView nulls these fields, so if the view was
                                    // destroyed during the export the UI reset is skipped;
                                    // llExportSettings is nulled at the same time, so one check
                                    // covers both.
                                    if (bExportImage != null)
                                    {
                                        bExportImage.setEnabled(true);
                                        bExportImage.setText("Export Image");
                                        llExportSettings.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The failure path restores the same UI as the success path,
                                    // so another export can be tried.
                                    PF_ErrorDialog.show(context, "Unable to Export Image", e);
                                    if (bExportImage != null)
                                    {
                                        bExportImage.setEnabled(true);
                                        bExportImage.setText("Export Image");
                                        llExportSettings.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        backBar.setTitle("Export Map Image");
        backBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                closeDialog();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulling the view references is what lets the posted export callbacks detect a destroyed
        // view through their null checks.
        this.cbMapLegend = null;
        this.rbCurrentExtents = null;
        this.rbBaseLayers = null;
        this.cbMapGrid = null;
        this.rbA2Size = null;
        this.rbA4Size = null;
        this.bExportImage = null;
        this.llExportSettings = null;
    }

    private void updateMapLayers()
    {
        // Clearing the check first fires the old button's listener with isChecked false, which
        // CheckboxListener ignores, so selectedLayer survives the removal of the buttons.
        this.rbBaseLayers.clearCheck();
        this.rbBaseLayers.removeAllViews();
        final Context context = getContext();

        final List<PF_BaseLayer> availableLayers = this.getAvailableMapLayers();
        // The comparison is by identity: the previous selection counts as available only if the
        // service returns that same object.
        boolean selectionAvailable = false;
        for (final PF_BaseLayer baseLayer : availableLayers)
        {
            selectionAvailable |= baseLayer == this.selectedLayer;
        }

        for (final PF_BaseLayer baseLayer : availableLayers)
        {
            final RadioButton radioButton = new RadioButton(context);
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            radioButton.setText(baseLayer.getName());
            radioButton.setOnCheckedChangeListener(new CheckboxListener(baseLayer));
            // The button is added before it is checked because the group gives a child without an
            // id a generated one when it is added, and check needs that id.
            this.rbBaseLayers.addView(radioButton);

            // If the old layer is gone, the first layer is picked and selectionAvailable is set so
            // that no later layer is; otherwise only the matching layer is checked. For layers A,
            // B and C with B previously chosen, B is rechecked; with D previously chosen, A is
            // picked. With no layers, no buttons are made and selectedLayer keeps its old value.
            if (!selectionAvailable || baseLayer == this.selectedLayer)
            {
                selectionAvailable = true;
                this.selectedLayer = baseLayer;
                this.rbBaseLayers.check(radioButton.getId());
                this.bExportImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean showLegend()
    {
        return this.cbMapLegend.isChecked();
    }

    private boolean showGrid()
    {
        return this.cbMapGrid.isChecked();
    }


    /**
     * In current-extents mode the projection is centred on the map's view at the whole-number zoom
     * (12.7 becomes 12) and sized to the page; otherwise it is built from getExtents, the page
     * dimensions and 16.
     */
    private PF_Projection getProjection()
    {
        final PF_PageSize pageSize = this.getPageSize();
        if (this.rbCurrentExtents.isChecked())
        {
            final PF_ViewSettings viewSettings = PF_MapService.getInstance(this.getActivity()).getMapSet().getViewSettings();
            final LatLng center = viewSettings.getViewCenter();
            final float zoom = viewSettings.getViewZoom();
            return new PF_Projection(
                center,
                (int) Math.floor(zoom),
                pageSize.width,
                pageSize.height
            );
        }

        return new PF_Projection(this.getExtents(), pageSize.width, pageSize.height, 16);
    }

    /**
     * Returns the area to draw: either the extents of the same current-view projection that
     * getProjection builds, or the extents of the whole map set.
     */
    private PF_Extents getExtents()
    {
        final PF_PageSize pageSize = this.getPageSize();
        final PF_MapSet mapSet = PF_MapService.getInstance(this.getActivity()).getMapSet();

        if (this.rbCurrentExtents.isChecked())
        {
            final PF_ViewSettings viewSettings = mapSet.getViewSettings();
            final LatLng center = viewSettings.getViewCenter();
            final float zoom = viewSettings.getViewZoom();
            return new PF_Projection(
                center,
                (int) Math.floor(zoom),
                pageSize.width,
                pageSize.height
            ).getExtents();
        }

        return PF_Extents.fromMapSet(mapSet, 2);
    }

    /**
     * Asks the layer service which base layers are available for the projection's extents at its
     * zoom, cast to int.
     */
    private List<PF_BaseLayer> getAvailableMapLayers()
    {
        final PF_Projection projection = this.getProjection();
        final List<PF_BaseLayer> baseLayers = PF_LayerService.getInstance(this.getActivity()).getAvailableLayers(
            projection.getExtents(),
            (int) projection.getZoom()
        );

        return baseLayers;
    }

    private PF_PageSize getPageSize()
    {
        // Returns A4 or A2 when that button is checked, and A3 in every other case, including when
        // neither is checked.
        if (this.rbA4Size.isChecked())
        {
            return PF_PageSize.LandscapeA4;
        }

        if (this.rbA2Size.isChecked())
        {
            return PF_PageSize.LandscapeA2;
        }

        return PF_PageSize.LandscapeA3;
    }


    /**
     * Binds one base layer to each radio button, so checking that button makes its layer the
     * selection.
     */
    private class CheckboxListener implements CompoundButton.OnCheckedChangeListener
    {
        private final PF_BaseLayer _baseLayer;

        public CheckboxListener(PF_BaseLayer baseLayer)
        {
            this._baseLayer = baseLayer;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
        {
            // Uncheck events, from clearCheck or from another button being checked, are ignored,
            // so only the newly checked layer sets the selection.
            if (!isChecked)
            {
                return;
            }

            PF_ImageExportFragment.this.selectedLayer = this._baseLayer;
            PF_ImageExportFragment.this.bExportImage.setVisibility(View.VISIBLE);
        }
    }
}
