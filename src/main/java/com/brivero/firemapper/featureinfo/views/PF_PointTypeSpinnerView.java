/*
 * Shows a map point's type as a text label with an icon, and lets the user change that type
 * through a single-choice dialog listing the point types of every symbol set in the organisation
 * config. setMapPoint builds the shared type list and adapter on its first call, then sets the
 * label, icon and enabled state for the bound point. A press on an enabled view calls
 * performClick, which opens the dialog over that same adapter. Picking a different type builds a
 * new point from the bound one with the new type and the current track, passes it to the map
 * service, and makes it the bound point.
 */
package com.brivero.firemapper.featureinfo.views;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.profile.PF_SymbolSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PF_PointTypeSpinnerView extends AppCompatTextView {
    /**
     * Icon width and height in pixels, converted from 24dp with the display density; for example,
     * 36 px at density 1.5.
     */
    private final int _drawableSize;
    private PF_MapPoint _mapPoint;
    /**
     * Built once and reused by every dialog; its rows read _mapPoint when drawn, so the marked row
     * follows whichever point is bound at that moment.
     */
    private BaseAdapter _adapter;
    /**
     * Point types flattened in symbol-set order; null until the first setMapPoint, and
     * performClick opens no dialog while it is null.
     */
    private List<PF_MapPointType> _pointTypes;

    public PF_PointTypeSpinnerView(Context context) {
        this(context, null);
    }

    public PF_PointTypeSpinnerView(Context context, AttributeSet attrs) {
        // The third argument is passed on as defStyleAttr, so the theme's edit-text style attribute
        // supplies the default style.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PF_PointTypeSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The edit-text style makes the view clickable and focusable; the dialog already opens on
        // ACTION_DOWN, so a click on release must not open a second one.
        setClickable(false);
        setFocusable(false);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        _drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, metrics);

        // In DP
        setCompoundDrawablePadding( (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, metrics) );
    }

    /**
     * Passing the instance that is already bound does nothing; any other point must be non-null,
     * because its type is read below.
     */
    public void setMapPoint(PF_MapPoint mapPoint) {
        if(mapPoint != _mapPoint) {
            _mapPoint = mapPoint;

            final Context context = getContext();
            // The list is read from the organisation config on the first call only, so later calls
            // reuse the types loaded then.
            if(_adapter == null) {
                _pointTypes = new ArrayList<>();
                for(PF_SymbolSet set: PF_OrganisationService.getInstance(context).getConfigFile().symbolSets.asArray()) {
                    // Null symbol sets are skipped; a type present in several sets is added once
                    // per set, and indexOf later finds its first entry.
                    if (set != null) _pointTypes.addAll(Arrays.asList(set.getPoints()));
                }
                _adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return _pointTypes.size();
                    }

                    @Override
                    public PF_MapPointType getItem(int position) {
                        return _pointTypes.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Ids are positions, and the list is never changed after it is built,
                        // which is why hasStableIds can report true.
                        return position;
                    }

                    @Override
                    public boolean hasStableIds() {
                        return true;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Recycled rows are cast back, so this list only works with row views
                        // created here.
                        PF_PointTypeItemView view = (PF_PointTypeItemView) convertView;
                        if(view == null) {
                            view = new PF_PointTypeItemView(context);
                        }

                        PF_MapPointType mapPointType = getItem(position);
                        // The row is marked as selected when its type is the very same instance as
                        // the bound point's type.
                        view.setPointType(mapPointType, _mapPoint.type == mapPointType);

                        return view;
                    }
                };
            }

            if(_pointTypes == null) {
                PF_Log.e(this, "Invalid Map Point Type!" + mapPoint.type);
                setEnabled(false);
                setAlpha(0.4f);
                return;
            }

            PF_MapPointType mapPointType = mapPoint.type;

            // Set the text of this view
            setText(mapPointType.name);

            // Set the small icon at the start of the textview
            Drawable mapPointDrawable = AppCompatResources.getDrawable(context, mapPointType.getDrawableId(context));
            if(mapPointDrawable != null) {
                mapPointDrawable.setBounds(0, 0, _drawableSize, _drawableSize);
                setCompoundDrawables(mapPointDrawable, null, null, null);
            }

            // If the point-type doesn't actually exist in our list, alert the user!
            int index = _pointTypes.indexOf(mapPoint.type);
            // indexOf compares with equals; a type found in no symbol set still gets its label and
            // icon but dims the view to 40% and disables it, which stops onTouchEvent from opening
            // the dialog.
            if(index < 0) {
                PF_Log.e(this, "Invalid Map Point Type!" + mapPoint.type);
                setEnabled(false);
                setAlpha(0.4f);
            }
            else {
                // Re-enabled explicitly because the same view may have been disabled while bound
                // to an earlier point.
                setEnabled(true);
                setAlpha(1.0f);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view gets default handling only: no vibration and no dialog.
        if(!isEnabled()) {
            return super.onTouchEvent(event);
        }

        // The dialog opens on the press itself, with a 20 ms vibration as feedback, rather than on
        // release.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if(vibrator != null) {
                vibrator.vibrate(20);
            }
            performClick();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Any attached click listener still runs before the dialog is built.
        super.performClick();

        if(_pointTypes == null) {
            return false;
        }

        if(_mapPoint == null) {
            return false;
        }

        // Find the item in the array of point types that is used by the point
        int selectedIndex = _pointTypes.indexOf(_mapPoint.type);
        // A type missing from the list opens the dialog with the first row preselected.
        if(selectedIndex == -1) {
            selectedIndex = 0;
        }

        // Create a dialog that will allow the user to select the new type of the
        // map point
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setTitle("Change Map Point Type")
            .setSingleChoiceItems(_adapter, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Dismissed first, so the dialog closes even when a check below throws
                            // and the error is only logged.
                            dialog.dismiss();

                            if(_mapPoint == null) {
                                throw new Exception("Map Point is Null!");
                            }

                            if(_adapter == null) {
                                throw new Exception("Adapter is Null!");
                            }

                            PF_MapPointType mapPointType = (PF_MapPointType) _adapter.getItem(which);
                            // Choosing the type the point already has (same instance) leaves the
                            // point and the map untouched.
                            if(_mapPoint.type == mapPointType) {
                                return;
                            }

                            // Create a new point based on the point being edited except for the
                            // point type
                            PF_Track track = PF_MyTrackService.getInstance(getContext()).getTrack();
                            PF_MapPointBuilder builder = new PF_MapPointBuilder();
                            builder.update(_mapPoint);
                            builder.type  = mapPointType;
                            // The track comes from the my-track service at the moment of
                            // selection, not from the point being replaced.
                            builder.track(track);

                            // Create the new point and update the map service!
                            _mapPoint = new PF_MapPoint(builder);
                            PF_MapService mapService = PF_MapService.getInstance(getContext());
                            // The field is replaced before the map service is told, so later
                            // dialogs and rows compare against the new type.
                            mapService.updateFeature(_mapPoint);

                            // Update the text and drawable
                            setText(mapPointType.name);
                            Drawable mapPointDrawable = AppCompatResources.getDrawable(getContext(), mapPointType.getDrawableId(getContext()));
                            if(mapPointDrawable != null) {
                                mapPointDrawable.setBounds(0, 0, _drawableSize, _drawableSize);
                                PF_PointTypeSpinnerView.this.setCompoundDrawables(mapPointDrawable, null, null, null);
                            }
                        }
                        catch(Exception e) {
                            // Here `this` is the anonymous listener, so the log entry is tagged
                            // with it rather than with the view.
                            PF_Log.e(this, e);
                        }
                    }
                })
            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .create();

        // We really want to set the dialog width to that of the parent view (plus padding)
        final AlertDialog finalDialog = dialog;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                Window window = finalDialog.getWindow();

                // For example, a measured width of 600 px with 16 px padding on each side gives a
                // 632 px window.
                int width = PF_PointTypeSpinnerView.this.getMeasuredWidth()
                        + PF_PointTypeSpinnerView.this.getPaddingStart()
                        + PF_PointTypeSpinnerView.this.getPaddingEnd();

                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });

        // Show the dialog
        dialog.show();

        // Now we need to position the dialog so that the current item is 40% from the top of the
        // screen
        int screenHeight = dialog.getWindow().getWindowManager().getDefaultDisplay().getHeight();
        // For example, a 2000 px tall display gives 800, used as the selected row's offset from
        // the top of the list.
        int heightOffset = (int) (0.40f * (float) screenHeight);
        dialog.getListView().setSelectionFromTop(selectedIndex, heightOffset);

        // True reports the click as handled; the earlier false returns mean no dialog was opened.
        return true;
    }
}
