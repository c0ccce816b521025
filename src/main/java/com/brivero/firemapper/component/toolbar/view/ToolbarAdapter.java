/*
 * Supplies the toolbar's list with one square button per map feature type and keeps at most one
 * button checked. The adapter holds the selected feature type and the button view that last showed
 * it. getView builds or recycles buttons and marks the selected one again. Each button's click
 * handler toggles the selection and reports it to the listener. setSelectedFeatureType changes the
 * selection from outside and forces the rows to rebind. Clicking the checked button again clears
 * the selection, so the listener then receives null.
 */
package com.brivero.firemapper.component.toolbar.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;

import com.brivero.firemapper.component.map.type.PF_MapFeatureType;

public class ToolbarAdapter extends ArrayAdapter<PF_MapFeatureType> {

    public interface ToolbarListener {
        void onToolbarSelect(PF_MapFeatureType selectedFeature);
    }

    private final int _buttonSize;

    /**
     * The selected type decides which row is checked; _selectedButtonView is only the view that
     * last showed it and is kept so that view can be unchecked directly.
     */
    private PF_MapFeatureType _selectedFeatureType;
    private ToolbarButtonView _selectedButtonView;

    @Nullable
    private ToolbarListener _toolbarListener;

    ToolbarAdapter(Context context, int size) {
        super(context,0);
        _buttonSize = size;
        _selectedFeatureType = null;
        _selectedButtonView = null;
    }

    @Override
    public View getView(int position, @Nullable View convertView, ViewGroup parent) {
        final PF_MapFeatureType featureType = getItem(position);
        ToolbarButtonView toolbarButtonView = (ToolbarButtonView) convertView;

        if (toolbarButtonView == null) {
            // Only newly created views get the click listener; recycled views keep this one, which
            // reads the view's current type when clicked.
            toolbarButtonView = new ToolbarButtonView(getContext(), featureType, _selectedFeatureType == featureType);
            // Turns the icon back upright inside the list, which ToolbarView rotates by -90
            // degrees.
            toolbarButtonView.setRotation(90);
            toolbarButtonView.setLayoutParams(new AbsListView.LayoutParams(_buttonSize, _buttonSize));
            toolbarButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToolbarButtonView selection = (ToolbarButtonView) v;
                    // A second click on the checked button deselects it, so the listener is told
                    // null.
                    if (selection.isChecked()) {
                        selection.setChecked(false);
                        _selectedFeatureType = null;
                        _selectedButtonView = null;
                    } else {
                        // Uncheck the previous button before checking this one so that only one is
                        // checked at a time.
                        if (_selectedButtonView != null) {
                            _selectedButtonView.setChecked(false);
                        }
                        selection.setChecked(true);
                        _selectedFeatureType = selection.getType();
                        _selectedButtonView = selection;
                    }

                    if (_toolbarListener != null) {
                        _toolbarListener.onToolbarSelect(_selectedFeatureType);
                    }
                }
            });

        } else {
            // The checked state is set before setType because setType redraws using that state.
            toolbarButtonView.setChecked(_selectedFeatureType == featureType);
            toolbarButtonView.setType(featureType);
        }

        // Keeps the tracked view on the visible row that now shows the selection, so a later click
        // or setSelectedFeatureType unchecks the right button.
        if (toolbarButtonView.isChecked()) {
            _selectedButtonView = toolbarButtonView;
        }

        return toolbarButtonView;
    }

    public void setListener(@Nullable ToolbarListener listener) {
        _toolbarListener = listener;
    }

    /**
     * Does nothing when the type is unchanged; otherwise it unchecks the tracked button at once
     * and calls notifyDataSetChanged so getView marks the rows against the new type.
     */
    void setSelectedFeatureType(PF_MapFeatureType selectType) {
        if (_selectedFeatureType != selectType) {
            if (_selectedButtonView != null) {
                _selectedButtonView.setChecked(false);
                _selectedButtonView = null;
            }
            _selectedFeatureType = selectType;
            notifyDataSetChanged();
        }
    }
}
