/*
 * Shows the map's record button and, while a GPS track is recording, a live preview of the line, a
 * line-type switch button and a status label; all of them are hidden while an editor is open or a
 * feature is selected. onLoadPreLayout builds the record button and sets _container only when the
 * organisation enables GPS recording, and updateRecordButtons and onRecordingUpdate both return
 * early while _container is null. onLoadLayout stores the map and replays any recording already in
 * progress. The recording callbacks post to the main looper, where they lazily add the preview,
 * type button and label to the container during recording and remove them afterwards. The editor
 * and selection callbacks set flags that updateRecordButtons reads to decide visibility, and
 * onUnloadLayout drops every view and map reference.
 */
package com.brivero.firemapper.component.recording_button;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_AreaEditorAddon;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_LineEditorAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_PointEditorAddon;
import com.brivero.firemapper.addons.PF_RecordingAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.addons.PF_ToolbarAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.recording.PF_RecordingService;
import com.brivero.firemapper.component.recording.view.PF_MapRecordButton;
import com.brivero.firemapper.component.recording.view.PF_MapRecordLabel;
import com.brivero.firemapper.component.recording.view.PF_MapRecordTypeButton;
import com.brivero.firemapper.component.recording.view.PF_RecordLinePreview;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class PF_RecordButtonComponent extends PF_Component implements
        PF_MapViewAddon,
        PF_LayoutAddon,
        PF_ToolbarAddon,
        PF_RecordingAddon,
        PF_SelectFeatureAddon,
        PF_PointEditorAddon,
        PF_LineEditorAddon,
        PF_AreaEditorAddon
{
    /**
     * Organisation feature flag read in onLoadPreLayout; while it is false, no type button is
     * created or updated.
     */
    private boolean _switchRecording;

    /**
     * Null until onLoadPreLayout finds GPS recording enabled, and null again after onUnloadLayout;
     * a null value means there is no recording UI.
     */
    private RelativeLayout _container;
    private GoogleMap _googleMap;
    /**
     * Inserted at child index 0, so it is drawn beneath the container's other children.
     */
    private PF_RecordLinePreview _recordingLineView;

    /**
     * The record button exists whenever _container does; the type button and label exist only
     * during a recording and are null-checked at every use.
     */
    private PF_MapRecordButton _recordButton;
    private PF_MapRecordTypeButton _recordTypeButton;
    private PF_MapRecordLabel _recordLabel;

    /**
     * If any of these four flags is true, all recording controls are hidden; they are set and
     * cleared by the editor and selection callbacks below.
     */
    private boolean _isPointEditing;
    private boolean _isLineEditing;
    private boolean _isAreaEditing;
    private boolean _isFeatureSelected;

    /****
        Track record btn's availability
     ****/

    private void updateRecordButtons()
    {
        // Returning here covers both layouts where recording is disabled and the time after
        // unload; _recordButton is set before _container and cleared with it, so past this check
        // the button is never null.
        if (_container == null)
        {
            return;
        }

        // Priority: editing or a selection hides everything; otherwise recording shows all three
        // controls. For example, recording with a feature selected hides all three, and
        // deselecting shows them again.
        PF_RecordingService recordService = PF_RecordingService.getInstance(_container.getContext());

        /* Update record button states */
        _recordButton.setIsRecording(recordService.isRecording());

        /* Hide when editing points, lines or areas, or when a feature is selected */
        if (_isPointEditing || _isLineEditing || _isAreaEditing || _isFeatureSelected)
        {
            _recordButton.setVisibility(View.INVISIBLE);
            
            if (_recordTypeButton != null)
            {
                _recordTypeButton.setVisibility(View.INVISIBLE);
            }
            
            if (_recordLabel != null)
            {
                _recordLabel.setVisibility(View.INVISIBLE);
            }
            
            return;
        }

        /* Show the record button; type button and label only while recording */
        if (recordService.isRecording())
        {
            _recordButton.setVisibility(View.VISIBLE);
            
            if (_recordTypeButton != null)
            {
                _recordTypeButton.setVisibility(View.VISIBLE);
            }
            
            if (_recordLabel != null)
            {
                _recordLabel.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // When not recording, the type button and label are left alone here; onRecordingUpdate
            // and onRecordingEnd remove them from the container.
            _recordButton.setVisibility(View.VISIBLE);
        }
    }

    /****
            LIFECYCLE
     ****/

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout layout)
    {
        /* Determine whether GPS tracking is supported */
        PF_OrganisationService orgService = PF_OrganisationService.getInstance(activity);
        // Returning before _container is set leaves this layout without any recording UI.
        PF_AppFeatures features = orgService.getAppFeatures();

        if (features.gpsRecording() == false)
        {
            return;
        }

        _switchRecording = features.switchRecording();

        /* Construct view components */
        PF_RecordingService recordService = PF_RecordingService.getInstance(activity);
        boolean currentState = recordService.isRecording();

        // Starts from the service's state, so a recording that continues across a layout reload
        // shows as recording straight away.
        _recordButton = new PF_MapRecordButton(activity);
        _recordButton.setIsRecording(currentState);
        layout.addView(_recordButton);

        // Assigned after the button is created, so updateRecordButtons never sees a container
        // together with a null button.
        _container = layout;

        /* Activate relevant track elements */
        updateRecordButtons();
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout layout, GoogleMap map)
    {
        // Kept so onRecordingUpdate can project track points with the map's current projection.
        _googleMap = map;

        PF_RecordingService recordService = PF_RecordingService.getInstance(activity);

        // Replays the current recording so that the preview and label are rebuilt for the new
        // layout, but only when a track exists.
        if (recordService.isRecording())
        {
            PF_Track track = recordService.getTrack();

            if (track != null)
            {
                onRecordingUpdate(activity, track, recordService.getRecordingDistance());
            }
        }
    }

    @Override
    public void onUnloadLayout(Activity activity)
    {
        // With _container and _googleMap null, later update calls return early; runnables that are
        // already posted recheck _googleMap themselves.
        _recordingLineView = null;
        _recordButton = null;
        _recordTypeButton = null;
        _recordLabel = null;
        _container = null;
        _googleMap = null;
    }

    /****
            MAP EVENTS
     ****/

    public void onMapViewLongPress(Activity activity, GoogleMap map, LatLng position)
    {
    }

    public void onMapViewTap(Activity activity, GoogleMap map, LatLng position)
    {
    }

    public void onMapViewTapMarker(Activity activity, GoogleMap map, Object marker)
    {
    }

    public void onMapViewWillMove(Activity activity, GoogleMap map)
    {
        // The preview is drawn with the last projection it was given, so it is hidden while the
        // camera moves and shown again in onMapViewDidMove with the new projection.
        if (_recordingLineView == null)
        {
            return;
        }

        _recordingLineView.setVisibility(View.INVISIBLE);
    }

    public void onMapViewDidMove(Activity activity, GoogleMap map, Projection projection, CameraPosition camera)
    {
        if (_recordingLineView == null)
        {
            return;
        }

        _recordingLineView.setProjection(projection);
        _recordingLineView.setVisibility(View.VISIBLE);
    }

    public void onToolbarSelect(Context context, PF_MapFeatureType type)
    {
        // No flag changes here; visibility is simply recomputed.
        updateRecordButtons();
    }

    public void onFeatureSelected(Context context, PF_Feature feature)
    {
        // Any non-null feature hides the recording controls, and a null feature (a deselection)
        // lets them show again.
        _isFeatureSelected = (feature != null);

        updateRecordButtons();
    }

    @Override
    public void onRecordingStart(Context context, PF_Track track, PF_MapLineType type)
    {
        // Sets the type only when switching is enabled and the button already exists; otherwise
        // the next onRecordingUpdate creates the button and sets its type.
        if (_switchRecording == false)
        {
            return;
        }

        if (_recordTypeButton == null)
        {
            return;
        }

        PF_RecordingService recordService = PF_RecordingService.getInstance(context);
        _recordTypeButton.setLineType(recordService.getRelatedType());
    }

    @Override
    public void onRecordingUpdate(final Context appContext, PF_Track track, float distance)
    {
        // Nothing is posted before both the layout and the map are available.
        if (_container == null)
        {
            return;
        }

        if (_googleMap == null)
        {
            return;
        }

        final PF_RecordingService recordService = PF_RecordingService.getInstance(appContext);

        // Posted to the main looper because it creates, changes and removes views.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (recordService.isRecording() == true)
                    {
                        // Checked again because onUnloadLayout may clear the map between posting
                        // this runnable and running it.
                        if (_googleMap == null)
                        {
                            return;
                        }

                        /* Lazy create active recording line container. */
                        if (_recordingLineView == null)
                        {
                            _recordingLineView = new PF_RecordLinePreview(_container.getContext());
                            _container.addView(_recordingLineView, 0);
                        }

                        /* Update recording line points and style */
                        _recordingLineView.setPoints(recordService.getPoints());
                        _recordingLineView.setLineType(recordService.getRecordingType());
                        // Takes the map's current projection, the same kind of value
                        // onMapViewDidMove passes in.
                        _recordingLineView.setProjection(_googleMap.getProjection());

                        /* Lazy create active recording type button. */
                        if (_switchRecording == true)
                        {
                            if (_recordTypeButton == null)
                            {
                                _recordTypeButton = new PF_MapRecordTypeButton(_container.getContext());
                                _container.addView(_recordTypeButton);
                            }
                            _recordTypeButton.setLineType(recordService.getRelatedType());
                        }

                        /* Lazy create active recording indicator. */
                        if (_recordLabel == null)
                        {
                            _recordLabel = new PF_MapRecordLabel(_container.getContext());
                            _container.addView(_recordLabel);
                        }

                        // Label priority: stale gives a red "No GPS"; otherwise low accuracy gives
                        // "Poor GPS", then stationary gives "Stationary", and otherwise the
                        // distance is shown in the profile's metric or imperial units. A stale and
                        // low-accuracy fix therefore shows "No GPS".
                        if (recordService.isStale())
                        {
                            _recordLabel.setText("No GPS");
                            _recordLabel.setBackgroundColor(Color.parseColor("#CC0000"));
                        }
                        else
                        {
                            /* Update distance label */
                            _recordLabel.setBackgroundColor(Color.parseColor("#77000000"));

                            if (recordService.isLowAccuracy())
                            {
                                _recordLabel.setText("Poor GPS");
                            }
                            else if (recordService.isStationary())
                            {
                                _recordLabel.setText("Stationary");
                            }
                            else
                            {
                                boolean useMetric = PF_Profile.getInstance(appContext).getUseMetricUnits();
                                _recordLabel.setText(PF_DistanceFormat.localizedUnits(useMetric, recordService.getRecordingDistance()));
                            }
                        }

                    }
                    else
                    {
                        /* Remove active recording line preview */
                        if (_recordingLineView != null)
                        {
                            // Once recording has stopped, the same cleanup as onRecordingEnd runs:
                            // the three views are removed and the toolbar's map feature type is
                            // cleared.
                            _container.removeView(_recordingLineView);
                            _recordingLineView = null;
                        }

                        /* Remove active recording type button. */
                        if (_recordTypeButton != null)
                        {
                            _container.removeView(_recordTypeButton);
                            _recordTypeButton = null;
                        }

                        /* Remove active recording indicator. */
                        if (_recordLabel != null)
                        {
                            _container.removeView(_recordLabel);
                            _recordLabel = null;
                        }

                        PF_ToolbarService toolbarService = PF_ToolbarService.getInstance(appContext);
                        toolbarService.clearMapFeatureType();
                    }

                    // Runs after views are added or removed, so a freshly created type button or
                    // label is hidden at once if an editor is open or a feature is selected.
                    updateRecordButtons();
                }
                catch (Exception e)
                {
                    PF_Log.e(this, e);
                }
            }
        });
    }

    @Override
    public void onRecordingEnd(final Context appContext, float distance)
    {
        // Posted to the main looper for view removal; it mirrors the non-recording branch of
        // onRecordingUpdate but does not call updateRecordButtons.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                /* Remove active recording line preview */
                if (_recordingLineView != null)
                {
                    _container.removeView(_recordingLineView);
                    _recordingLineView = null;
                }

                /* Remove active recording type button. */
                if (_recordTypeButton != null)
                {
                    _container.removeView(_recordTypeButton);
                    _recordTypeButton = null;
                }

                /* Remove active recording indicator. */
                if (_recordLabel != null)
                {
                    _container.removeView(_recordLabel);
                    _recordLabel = null;
                }

                PF_ToolbarService toolbarService = PF_ToolbarService.getInstance(appContext);
                toolbarService.clearMapFeatureType();
            }
        });
    }

	 /****
            Area Editor Events
     ****/

    @Override
    public void onAreaEditorShow()
    {
        // The area editor blocks recording controls as soon as it is shown.
        _isAreaEditing = true;

        updateRecordButtons();
    }

    @Override
    public void onAreaEditorHide()
    {
        _isAreaEditing = false;

        updateRecordButtons();
    }

    @Override
    public void onAreaEditorBeginDrawing() {
    }


    /****
            Line Editor Events
     ****/

    @Override
    public void onLineEditorShow()
    {
    }

    /**
     * For lines, the flag is set when drawing begins rather than when the editor is shown, so the
     * record button stays visible while the line editor is only open.
     */
    @Override
    public void onLineEditorBeginDrawing()
    {
        _isLineEditing = true;

        updateRecordButtons();
    }

    @Override
    public void onLineEditorHide()
    {
        // Cleared on hide, whether or not drawing ever began.
        _isLineEditing = false;

        updateRecordButtons();
    }

    /****
            Point Editor Events
     ****/

    @Override
    public void onPointEditorShow()
    {
        // The point editor blocks recording controls from the moment it is shown.
        _isPointEditing = true;

        updateRecordButtons();
    }

    @Override
    public void onPointEditorHide()
    {
        // Cleared on hide; the other flags may still keep the controls hidden.
        _isPointEditing = false;

        updateRecordButtons();
    }
}
