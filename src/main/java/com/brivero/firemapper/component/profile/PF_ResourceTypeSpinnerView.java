/*
 * Shows the current resource type as text with its icon and, on a touch-down, opens a
 * single-choice dialog of every type. Picking a row dismisses the dialog and stores and redraws
 * the choice through setResourceType. The list adapter is built on the first click and reused, and
 * each dialog opens with the current type checked. Nothing is reported on a change; callers read
 * getResourceType.
 */
package com.brivero.firemapper.component.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivero.firemapper.component.map.type.PF_ResourceType;

/**
 * Text view that acts as a spinner for the profile's resource type. Tapping it opens a
 * single-choice dialog over every resource type; a choice is only held here, and the profile
 * screen reads it back when it saves.
 */
public class PF_ResourceTypeSpinnerView extends AppCompatTextView {
    private final int _drawableSize;
    /**
     * Taken once in declaration order, which is the order of both the dialog rows and the
     * ordinals.
     */
    private final PF_ResourceType[] _resourceTypes = PF_ResourceType.values();
    /**
     * Starts as None, but no text or icon shows until setResourceType is called.
     */
    private PF_ResourceType _resourceType = PF_ResourceType.None;
    private BaseAdapter _adapter;

    public PF_ResourceTypeSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // 24dp icon with 6dp between icon and text, as in the type spinners of the feature editor.
        _drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, metrics);
        setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, metrics));
    }

    public PF_ResourceType getResourceType() {
        return _resourceType;
    }

    /**
     * A null type is shown and kept as None.
     */
    public void setResourceType(PF_ResourceType resourceType) {
        _resourceType = resourceType != null ? resourceType : PF_ResourceType.None;

        // Set the text and the small icon at the start of the textview
        setText(_resourceType.name);
        // setCompoundDrawables, unlike its WithIntrinsicBounds form, draws using bounds already
        // set, hence the square bounds below; a missing drawable leaves no icon.
        Drawable drawable = AppCompatResources.getDrawable(getContext(), _resourceType.getSideActiveDrawableID());
        if (drawable != null) {
            drawable.setBounds(0, 0, _drawableSize, _drawableSize);
        }
        setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view gets default handling only, with no dialog and no vibration.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        // The dialog opens on ACTION_DOWN with a 20ms vibration, like the type spinners. The down
        // event is consumed here, so a clickable style cannot open a second dialog on release.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(20);
            }
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Runs any OnClickListener and accessibility click handling first. Keyboard and
        // accessibility clicks also come here, opening the dialog without the vibration.
        super.performClick();

        final Context context = getContext();
        // Built on the first open and reused; it keeps the context from that first click.
        if (_adapter == null) {
            _adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return _resourceTypes.length;
                }

                @Override
                public PF_ResourceType getItem(int position) {
                    return _resourceTypes[position];
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public boolean hasStableIds() {
                    return true;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The cast holds because this adapter creates every row it is handed back.
                    ResourceTypeItemView view = (ResourceTypeItemView) convertView;
                    if (view == null) {
                        view = new ResourceTypeItemView(context);
                    }
                    view.setResourceType(getItem(position));
                    return view;
                }
            };
        }

        // The rows are values() in declaration order, so the current type's ordinal is its row.
        final int selectedIndex = _resourceType.ordinal();

        // A new dialog each open; the Cancel button only closes it and leaves the type unchanged.
        new AlertDialog.Builder(context)
            .setTitle("Change Resource Type")
            .setSingleChoiceItems(_adapter, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Reads by row, so which maps straight to values()[which].
                    setResourceType((PF_ResourceType) _adapter.getItem(which));
                }
            })
            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();

        return true;
    }
}
