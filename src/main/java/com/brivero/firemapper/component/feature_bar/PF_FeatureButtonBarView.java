/*
 * Lays out a single row of buttons that act on the currently selected map feature, with each view
 * driven by a PF_FeatureButton. loadButtons creates one PF_Button per entry and fills parallel
 * arrays that share the same index. updateButtons must run after loadButtons: it asks each button
 * whether it is enabled for the feature and hides the others. It also changes backgrounds only
 * when the drawable id changes and keeps the feature weakly for the click and touch handlers.
 * onLayout then places only the enabled views, left to right and evenly spaced.
 */
package com.brivero.firemapper.component.feature_bar;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_Button;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Feature Button ViewGroup for feature specific buttons
 */
public class PF_FeatureButtonBarView extends ViewGroup {
    /**
     * Button edge and margin are read once from the profile and used directly as pixel coordinates
     * in onLayout and onMeasure.
     */
    private final int _buttonSize;
    private final int _mapPadding;
    /**
     * _featureButtons, _buttonViews, _buttonEnabled and _drawableIds all have length _buttonCount,
     * and one index refers to the same button in each.
     */
    private PF_FeatureButton[] _featureButtons;
    private PF_Button[] _buttonViews;
    private boolean[] _buttonEnabled;
    /**
     * Entries start at 0, so the first update with a nonzero drawable id always sets a background.
     */
    private int[] _drawableIds;
    /**
     * Held weakly so the bar does not keep a feature alive; once it is collected, clicks and
     * touches do nothing.
     */
    private WeakReference<PF_Feature> _feature;
    private int _buttonCount;
    /**
     * Count of buttons made visible by the last updateButtons; onLayout uses it both to skip work
     * and to compute spacing.
     */
    private int _enabledCount;

    public PF_FeatureButtonBarView(final Context context) {
        this(context, null);
    }

    public PF_FeatureButtonBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_FeatureButtonBarView(final Context context, final AttributeSet attrs,
                                   final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final PF_Profile profile = PF_Profile.getInstance(context);
        _buttonSize = profile.getButtonSize();
        _mapPadding = profile.getMapPadding();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The bar wants all the width it is offered.
        final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // One row of buttons with the margin above and below, e.g. size 48 and padding 8 give 64.
        final int desiredHeight = _buttonSize + 2 * _mapPadding;
        // resolveSizeAndState lets an EXACTLY spec override these sizes and caps them to an
        // AT_MOST limit.
        final int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        final int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    /**
     * Load Feature Buttons
     *
     * @param activity        activity
     * @param buttons buttons
     */
    public void loadButtons(final Activity activity, final List<PF_FeatureButton> buttons) {
        final int featureButtonCount = buttons.size();
        _buttonCount = featureButtonCount;
        _featureButtons = new PF_FeatureButton[_buttonCount];
        _buttonViews = new PF_Button[_buttonCount];
        _buttonEnabled = new boolean[_buttonCount];
        _drawableIds = new int[_buttonCount];
        // The handlers attached to each view hold the activity only weakly, so the views do not
        // keep it alive.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);

        int buttonIndex = 0;
        for (final PF_FeatureButton button : buttons) {
            final PF_Button buttonView = new PF_Button(getContext());
            addView(buttonView);
            buttonView.setOnClickListener(new OnClickListener() {
                public void onClick(final View view) {
                    try {
                        // Hides the message that touch-down may have shown before running the
                        // button's action.
                        PF_MessageService.hide();
                        Activity activity = weakActivity.get();
                        if (activity == null)
                            return;
                        // A click before the first updateButtons, or after the feature has been
                        // collected, is ignored.
                        PF_Feature feature = _feature != null ? _feature.get() : null;
                        if (feature == null)
                            return;
                        button.onClick(activity, feature);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            });
            buttonView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    try {
                        // Only touch-down shows the button's text, and returning false lets the
                        // view go on to handle the press so the click still fires.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            PF_Feature feature = _feature != null ? _feature.get() : null;
                            if (feature == null)
                                return false;
                            String string = button.getText(getContext(), feature);
                            if (string != null && string.length() > 0)
                                PF_MessageService.info(string);
                        }
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                    return false;
                }
            });
            _featureButtons[buttonIndex] = button;
            _buttonViews[buttonIndex] = buttonView;
            buttonIndex++;
        }
    }

    /**
     * Unload Buttons from View
     */
    public void unloadButtons() {
        // _buttonEnabled and _drawableIds are left in place; the next loadButtons replaces them.
        _buttonViews = null;
        _featureButtons = null;
        _buttonCount = 0;
        _enabledCount = 0;
        removeAllViews();
    }

    /**
     * Update Button Views based on feature
     *
     * @param feature feature
     */
    public void updateButtons(PF_Feature feature) {
        // Does nothing before loadButtons or after unloadButtons.
        if (_featureButtons == null)
            return;
        _feature = new WeakReference<>(feature);
        _enabledCount = 0;
        for (int buttonIndex = 0; buttonIndex < _buttonCount; buttonIndex++) {
            PF_FeatureButton button = _featureButtons[buttonIndex];
            PF_Button buttonView = _buttonViews[buttonIndex];
            _buttonEnabled[buttonIndex] = button.isButtonEnabled(getContext(), feature);
            if (_buttonEnabled[buttonIndex]) {
                _enabledCount++;
                buttonView.setVisibility(VISIBLE);
                int drawable = button.getButtonDrawable(getContext(), feature);
                // Comparing with the cached id avoids reloading the same drawable on every update.
                if (drawable != _drawableIds[buttonIndex]) {
                    _drawableIds[buttonIndex] = drawable;
                    buttonView.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), drawable));
                    Log.i("PF_ButtonBarView", "drawable changed");
                }
            } else {
                buttonView.setVisibility(GONE);
            }
        }
        // When no button is enabled, no relayout is requested; every view is already GONE.
        if (_enabledCount > 0) {
            bringToFront();
            requestLayout();
        }
    }

    protected void onLayout(final boolean changed,
                            final int l,
                            final int t,
                            final int r,
                            final int b) {
        if (_enabledCount == 0)
            return;
        // spread buttons as if there were at least 4 of them
        int effectCount = Math.max(_enabledCount, 4);
        float pad = (r - l - _buttonSize * effectCount - _mapPadding - _mapPadding) / (float) (effectCount - 1);
        int left = _mapPadding;
        for (int buttonIndex = 0; buttonIndex < _buttonCount; buttonIndex++) {
            if (!_buttonEnabled[buttonIndex])
                continue;
            _buttonViews[buttonIndex].layout(left, _mapPadding, left + _buttonSize, _mapPadding + _buttonSize);
            // The cast truncates after each step, so small fractions are lost and the last gap on
            // the right can be a few pixels wider.
            left = (int) (left + (_buttonSize + pad));
        }
    }
}
