/*
 * Vertical form that edits one map feature with name, point type, line type and notes stacked in
 * that order. The constructor builds and adds all four fields once; setFeature is then called for
 * each feature to rebind them, show only the type spinner matching the feature's class, and
 * disable every field when the feature cannot be changed.
 */
package com.brivero.firemapper.featureinfo.views;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPoint;

/**
 * Editing header of the feature info list: the feature's name and notes, plus its point or line
 * type. Each field saves its own change to the map service; this view only binds them to the
 * feature being shown.
 */
public class FeatureEditorView extends LinearLayout {
    private final PF_NameEditTextView etName;
    private final PF_NotesEditTextView etNotes;
    private final PF_PointTypeSpinnerView sPointType;
    private final PF_LineTypeSpinnerView sLineType;

    public FeatureEditorView(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // 8dp around the fields
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.getResources().getDisplayMetrics());
        // applyDimension scales by the display density, so on a screen with density 2.0 the 8dp
        // becomes 16 pixels; the cast drops any fraction.
        setPadding(padding, padding, padding, padding);

        // The edit texts are given the theme's edit text style, which makes them focusable on touch.
        etName = new PF_NameEditTextView(context, null, android.R.attr.editTextStyle);
        // The name stays on one line with sentence capitals; the notes below add the multi-line
        // flag so long text wraps.
        etName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        etName.setSingleLine(true);

        sPointType = new PF_PointTypeSpinnerView(context);
        sLineType = new PF_LineTypeSpinnerView(context);

        etNotes = new PF_NotesEditTextView(context, null, android.R.attr.editTextStyle);
        etNotes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etNotes.setHint("Notes");

        addView(etName, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both spinners are always added; setFeature hides the one that does not apply with GONE
        // so it takes no space.
        addView(sPointType, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(sLineType, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(etNotes, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Binds every field to the feature. Only points show the point type and only lines the line
     * type. Deleted features and features their layer does not let be edited are shown read-only.
     */
    public void setFeature(PF_MapFeature feature) {
        // The feature must not be null, as it is dereferenced here.
        final boolean editable = !feature.deleted && feature.canEdit();

        etName.setFeature(feature);
        // Enabled is set on every call because the same view is rebound to features that may
        // differ in whether they can be edited.
        etName.setEnabled(editable);

        etNotes.setFeature(feature);
        etNotes.setEnabled(editable);

        if (feature instanceof PF_MapPoint) {
            sPointType.setVisibility(VISIBLE);
            sPointType.setMapPoint((PF_MapPoint) feature);
            // The spinner enables itself for a known type; a read-only feature overrides that.
            if (!editable) {
                sPointType.setEnabled(false);
            }
        } else {
            sPointType.setVisibility(GONE);
        }

        if (feature instanceof PF_MapLine) {
            sLineType.setVisibility(VISIBLE);
            // setMapLine is called before the disable, as for points, so the spinner's own
            // enabling cannot undo the read-only state.
            sLineType.setMapLine((PF_MapLine) feature);
            if (!editable) {
                sLineType.setEnabled(false);
            }
        } else {
            sLineType.setVisibility(GONE);
        }
    }
}
