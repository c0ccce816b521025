/*
 * A square map button, anchored top-right, that starts or stops recording through the recording
 * service each time it is clicked. When it starts, it records into the selected feature if that is
 * a track, and otherwise into the track from the my-track service. It always uses the line type
 * selected in the toolbar. The click handler never changes the button's image, so setIsRecording
 * must be called from outside to keep it in step with the service.
 */
package com.brivero.firemapper.component.recording.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.recording.PF_RecordingService;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.profile.PF_Profile;

/**
 * The 'start recording button'
 */
public class PF_MapRecordButton extends AppCompatButton {

    /**
     * Create the button
     *
     * @param context Current context
     */
    public PF_MapRecordButton(final Context context) {
        super(context);
        // Size, top offset and right padding all come from the shared profile, which the recording
        // label also reads for its right margin.
        final PF_Profile profile = PF_Profile.getInstance(context);

        final int buttonSize = profile.getButtonSize();
        final int topOffset = profile.getTopOffset();
        final int mapPadding = profile.getMapPadding();

        // The button starts with the idle image, whatever the service's current state is.
        setIsRecording(false);
        // The button is buttonSize wide and tall. It is pinned to the parent's top-right corner,
        // moved down by topOffset and moved in from the right edge by mapPadding.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, topOffset, mapPadding, 0);
        setLayoutParams(params);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The service is looked up on every click rather than kept in a field.
                final PF_RecordingService recordService = PF_RecordingService.getInstance(context);

                if (recordService.isRecording()) {
                    recordService.stopRecording();
                } else {
                    // The line type and selected feature are read at the moment recording starts,
                    // so later changes to them do not affect this start.
                    final PF_MapLineType lineType = PF_ToolbarService.getInstance(context).getSelectedLineType();
                    final PF_Feature selectedFeature = PF_EditorService.getInstance(context).getSelectedFeature();
                    // A null or non-track selection fails instanceof and falls through to the
                    // my-track service's track.
                    if (selectedFeature instanceof PF_Track) {
                        recordService.startRecording((PF_Track) selectedFeature, lineType);
                    } else {
                        final PF_Track track = PF_MyTrackService.getInstance(context).getTrack();
                        recordService.startRecording(track, lineType);
                    }
                    // This runs only on the start path, after startRecording returns.
                    PF_ToolbarService.getInstance(context).clearMapFeatureType();
                }
            }
        });
    }

    /**
     * true shows recording_selector and false shows record_selector.
     */
    public void setIsRecording(final boolean recording) {
        if (recording) {
            setBackground(getContext().getResources().getDrawable(R.drawable.recording_selector));
        } else {
            setBackground(getContext().getResources().getDrawable(R.drawable.record_selector));
        }
    }
}
