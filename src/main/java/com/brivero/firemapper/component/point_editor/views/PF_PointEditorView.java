/*
 * Builds the add-point overlay: a top bar titled for the chosen point type, a mark button whose
 * icon follows the current location source, a cancel button, and an optional auto sharing label.
 * The constructor reads sizes from the profile and creates every child once, and setPointType
 * later only updates the top bar. Cancelling from the top bar or the cancel button clears the
 * toolbar's map feature type, while the mark button calls the listener, so setListener has to run
 * before the mark button is tapped. onMeasure sizes the top bar and label, and onLayout pins the
 * buttons to the right edge.
 */
package com.brivero.firemapper.component.point_editor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.line_editor.PF_TopBar;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_Button;

public class PF_PointEditorView
        extends ViewGroup {

    /**
     * Profile sizes in pixels, read once in the constructor and used directly by onLayout.
     */
    private final int _buttonSize;
    private final int _mapPadding;
    private final int _topOffset;
    private final PF_Button _cancelButton;
    private final PF_Button _markButton;
    private final PF_TopBar _topBar;
    private PointEditorListener _listener;
    /**
     * Stays null unless auto sharing was on at construction, so onMeasure and onLayout check it
     * before use.
     */
    private TextView _sharingLabel;

    public PF_PointEditorView(Context context) {
        this(context, null);
    }

    public PF_PointEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_PointEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        PF_Profile profile = PF_Profile.getInstance(context);
        _buttonSize = profile.getButtonSize();
        _mapPadding = profile.getMapPadding();
        _topOffset = profile.getTopOffset();

        setId(R.id.point_editor);

        _topBar = new PF_TopBar(context);
        _topBar.setTitleText("Add Point");
        _topBar.setOnClickListener(v -> onCancel());
        addView(_topBar);

        _markButton = new PF_Button(context);
        _markButton.setId(R.id.mark_button);
        // The mark icon is chosen once here from the location source, and nothing in this class
        // swaps it later.
        _markButton.setBackgroundDrawable(getMarkDrawable(context));
        _markButton.setOnClickListener((View view) -> _listener.onMarkLocation());
        addView(_markButton);

        _cancelButton = new PF_Button(context);
        _cancelButton.setId(R.id.cancel_button);
        _cancelButton.setBackgroundDrawable(AppCompatResources
            .getDrawable(context, R.drawable.cancel_selector));
        _cancelButton.setOnClickListener((View view) -> onCancel());
        addView(_cancelButton);

        // The auto sharing label is added only when sharing is on at construction, and onLayout
        // places it below the top bar.
        if(PF_MapService.getInstance(context).autoSharing()){
            TextView tvBroadcasting = new TextView(context);
            tvBroadcasting.setText("Auto Sharing Enabled");
            tvBroadcasting.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addView(tvBroadcasting);
            _sharingLabel = tvBroadcasting;
        }
    }

    /**
     * Replaces the constructor's generic title with "Add " plus the type's name, and sets the type
     * icon and the long-press hint; the buttons and label are left as they are.
     */
    public void setPointType(PF_MapPointType pointType) {
        _topBar.setIconDrawable(pointType.getDrawable(getContext()));
        _topBar.setTitleText("Add " + pointType.name);
        _topBar.setInfoText("Long press on map to add point");
        invalidate();
    }

    public void setListener(PointEditorListener listener) {
        _listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the top bar and any auto sharing label are measured here, at full width, the top
        // bar at most half the height; the buttons get no measure pass and are placed directly
        // with the profile button size.
        _topBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.AT_MOST));
        if(_sharingLabel != null){
            _sharingLabel.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both buttons sit one padding in from the right edge. With w 1080, padding 20, size 120
        // and offset 100, the mark button spans x 940 to 1060 and y 100 to 220. The cancel button
        // uses the same x range near the bottom, raised a further 200 pixels.
        int w = r - l;
        int h = b - t;

        _markButton.layout(w - _mapPadding - _buttonSize,
                           _topOffset, w - _mapPadding, _buttonSize + _topOffset);
        _cancelButton.layout(w - _mapPadding - _buttonSize,
                             h - _mapPadding - _buttonSize - 200,
                             w - _mapPadding,
                             h - _mapPadding - 200);

        // Centres the top bar horizontally. It is measured at exactly the parent width, so
        // textLeft is normally 0.
        int tw = _topBar.getMeasuredWidth();
        int textLeft = (w - tw) / 2;
        _topBar.layout(textLeft, 0, textLeft + tw, _topBar.getMeasuredHeight());
        if(_sharingLabel != null){
            // The label starts where the top bar ends and spans the full width.
            int labelTop = _topBar.getMeasuredHeight();
            _sharingLabel.layout(0, labelTop, w, labelTop + _sharingLabel.getMeasuredHeight());
        }
    }

    /**
     * Clearing the toolbar's map feature type is the whole cancel action here; the view does not
     * remove itself.
     */
    private void onCancel() {
        PF_ToolbarService.getInstance(getContext())
            .clearMapFeatureType();
    }

    /**
     * Maps the location source to a mark selector. Having no location, or a source not listed,
     * falls back to no_mark_selector.
     */
    private Drawable getMarkDrawable(Context context) {
        PF_LocationService locationService = PF_LocationService.getInstance(context);

        if(!locationService.hasLocation()){
            return AppCompatResources.getDrawable(context, R.drawable.no_mark_selector);
        }else{
            switch(locationService.getLocationType()){
                case InternalGPS:
                    return AppCompatResources.getDrawable(context, R.drawable.mark_selector);
                case NetworkGPS:
                    return AppCompatResources.getDrawable(context, R.drawable.net_mark_selector);
                case ADSBReceiver:
                    return AppCompatResources.getDrawable(context, R.drawable.adsb_mark_selector);
                case BluetoothGPS:
                    return AppCompatResources.getDrawable(context, R.drawable.bt_mark_selector);
                case MockedGPS:
                    return AppCompatResources.getDrawable(context, R.drawable.ext_mark_selector);
                default:
                    return AppCompatResources.getDrawable(context, R.drawable.no_mark_selector);
            }
        }
    }

    /**
     * Callback for the mark button; onMarkLocation passes no location.
     */
    public interface PointEditorListener {

        void onMarkLocation();

    }
}
