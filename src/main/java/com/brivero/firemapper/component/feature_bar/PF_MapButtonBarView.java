/*
 * Lays out a single row of map buttons whose state depends only on the context and needs no
 * selected feature. loadButtons creates one PF_Button per PF_MapButton, storing both in parallel
 * arrays by index and attaching click and touch handlers. updateButtons asks each button whether
 * it is enabled and which drawable it uses, hiding the disabled ones. onLayout places the visible
 * ones left to right with the same spacing rule as the feature bar. Button visibility changes only
 * when updateButtons is called.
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
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_Button;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Map Button ViewGroup for map buttons
 */
public class PF_MapButtonBarView extends ViewGroup {
    /**
     * Fixed for the view's lifetime, since both are read once from the profile in the constructor.
     */
    private final int _buttonSize;
    private final int _mapPadding;
    /**
     * _mapButtons, _buttonViews, _buttonEnabled and _drawableIds all have length _buttonCount and
     * share indexes.
     */
    private PF_MapButton[] _mapButtons;
    private PF_Button[] _buttonViews;
    private boolean[] _buttonEnabled;
    /**
     * All entries start at 0, so any nonzero drawable id is applied on the first update.
     */
    private int[] _drawableIds;
    private int _buttonCount;
    private int _enabledCount;

    public PF_MapButtonBarView(final Context context) {
        this(context, null);
    }

    public PF_MapButtonBarView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_MapButtonBarView(final Context context, final AttributeSet attrs,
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
        // Height is one button plus the margin at top and bottom.
        final int desiredHeight = _buttonSize + 2 * _mapPadding;
        final int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 0);
        final int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    /**
     * Load MapButtons
     *
     * @param activity activity
     * @param buttons  buttons
     */
    public void loadButtons(final Activity activity, final List<PF_MapButton> buttons) {
        final int featureButtonCount = buttons.size();
        _buttonCount = featureButtonCount;
        _mapButtons = new PF_MapButton[_buttonCount];
        _buttonViews = new PF_Button[_buttonCount];
        _buttonEnabled = new boolean[_buttonCount];
        _drawableIds = new int[_buttonCount];

        // Kept weakly so the click handlers do not keep the activity alive after it is gone.
        final WeakReference<Activity> weakActivity = new WeakReference<>(activity);
        int buttonIndex = 0;
        for (final PF_MapButton button : buttons) {
            final PF_Button buttonView = new PF_Button(getContext());
            addView(buttonView);
            buttonView.setOnClickListener(new OnClickListener() {
                public void onClick(final View view) {
                    try {
                        // The click is dropped if the activity has been collected; unlike the
                        // feature bar, no message is hidden first.
                        Activity activity = weakActivity.get();
                        if (activity != null)
                            button.onClick(activity);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            });
            buttonView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    try {
                        // Touch-down shows the button's text if it is non-empty; returning false
                        // lets the click handler still run.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            String string = button.getText(getContext());
                            if (string != null && string.length() > 0)
                                PF_MessageService.info(string);
                        }
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                    return false;
                }
            });
            _mapButtons[buttonIndex] = button;
            _buttonViews[buttonIndex] = buttonView;
            buttonIndex++;
        }
    }

    /**
     * Unload Buttons from View
     */
    public void unloadButtons() {
        // _buttonEnabled and _drawableIds stay allocated until the next loadButtons replaces them.
        _buttonViews = null;
        _mapButtons = null;
        _buttonCount = 0;
        _enabledCount = 0;
        removeAllViews();
    }

    /**
     * Update Button Views
     */
    public void updateButtons() {
        // Does nothing until loadButtons has run, and again after unloadButtons.
        if (_mapButtons == null)
            return;
        _enabledCount = 0;
        for (int buttonIndex = 0; buttonIndex < _buttonCount; buttonIndex++) {
            PF_MapButton button = _mapButtons[buttonIndex];
            PF_Button buttonView = _buttonViews[buttonIndex];
            // Enabled state is checked again on every call, so a button can appear or disappear
            // between updates.
            _buttonEnabled[buttonIndex] = button.isEnabled(getContext());
            if (_buttonEnabled[buttonIndex]) {
                _enabledCount++;
                buttonView.setVisibility(VISIBLE);
                int drawable = button.getButtonDrawable(getContext());
                // The background is reset only when the drawable id differs from the one last
                // applied.
                if (drawable != _drawableIds[buttonIndex]) {
                    _drawableIds[buttonIndex] = drawable;
                    buttonView.setBackgroundDrawable(AppCompatResources.getDrawable(getContext(), drawable));
                    Log.i("PF_ButtonBarView", "drawable changed");
                }
            } else {
                buttonView.setVisibility(GONE);
            }
        }
        // With no button enabled, no relayout is requested and onLayout would return early anyway.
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
            // Truncating to int at each step can shift later buttons left by a pixel or so when
            // pad has a fraction.
            left = (int) (left + (_buttonSize + pad));
        }
    }
}
