/*
 * An image button for one map feature type: it draws its icon at full size when checked and shrunk
 * by an inset when unchecked. The inset comes from one of two dimension resources, chosen by
 * whether the profile reports a large display. setType loads the type's drawable and redraws it
 * for the current state. setChecked redraws only when the state actually changes, so it relies on
 * setType having loaded the drawable, which the constructor does.
 */
package com.brivero.firemapper.component.toolbar.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.pocketfire.profile.PF_Profile;

public class ToolbarButtonView extends AppCompatImageView implements Checkable {

    private Drawable drawable = null;
    private Boolean checked;
    private PF_MapFeatureType type;

    protected ToolbarButtonView(Context context, PF_MapFeatureType type, boolean isChecked) {
        super(context);

        // Must be set before setType, which reads it to choose between the full and the inset
        // drawing.
        checked = isChecked;
        this.type = null;

        // Colour 0 is fully transparent, so only the icon is visible.
        setBackgroundColor(0);
        setType(type);
    }

    public PF_MapFeatureType getType() {
        return type;
    }

    @Override
    public void setChecked(boolean value) {
        // Returns early when the state is unchanged, so no new InsetDrawable is built for a
        // repeated call.
        if (checked != value) {
            checked = value;
            if (checked) {
                setImageDrawable(drawable);
            } else {
                if (PF_Profile.getInstance(getContext()).isLargeDisplay()) {
                    int inset = (int) getContext().getResources().getDimension(R.dimen.largeToolbarSelection);
                    // The same inset on all four sides shrinks the icon inside the button's fixed
                    // bounds, which makes unchecked buttons look smaller than the checked one.
                    setImageDrawable(new InsetDrawable(drawable, inset));
                } else {
                    int inset = (int) getContext().getResources().getDimension(R.dimen.normalToolbarSelection);
                    setImageDrawable(new InsetDrawable(drawable, inset));
                }
            }
        }
    }

    public void setType(PF_MapFeatureType type) {
        // Called on every type change, including when a recycled row gets a new type, so the icon
        // always matches the current type.
        drawable = getResources().getDrawable(type.getDrawableId(getContext()));

        this.type = type;
        if (checked) {
            setImageDrawable(drawable);
        } else {
            if (PF_Profile.getInstance(getContext()).isLargeDisplay()) {
                int inset = (int) getContext().getResources().getDimension(R.dimen.largeToolbarSelection);
                setImageDrawable(new InsetDrawable(drawable, inset));
            } else {
                int inset = (int) getContext().getResources().getDimension(R.dimen.normalToolbarSelection);
                setImageDrawable(new InsetDrawable(drawable, inset));
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the icon is redrawn for the new state.
        setChecked(!checked);
    }
}
