package com.brivero.firemapper.component;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AttrRes;

import com.brivero.firemapper.component.map.object.PF_Feature;

/**
 * Action button shown for a selected feature; buttons sort by getOrder, from lowest to highest.
 */
public abstract class PF_FeatureButton implements Comparable<PF_FeatureButton>
{
	/**
	 * Called to decide whether the button will be enabled
	 * @param context The context.
	 * @param feature the feature for the button
	 * @return true if button is usable, false if not
	 */
	public abstract boolean isButtonEnabled(Context context, PF_Feature feature);

	/**
	 * Called to decide whether the menu item will be enabled
	 * @param context The context.
	 * @param feature the feature for the button
	 * @return true if menu item is usable, false if not
	 */
	public boolean isMenuEnabled(Context context, PF_Feature feature)
	{
		// By default, the menu item is enabled exactly when the button is.
		return isButtonEnabled(context, feature);
	}

	/**
	 * Called when the button is clicked.
	 * @param activity The activity for the click.
	 * @param feature the feature for the button
	 */
	public abstract void onClick(Activity activity,  PF_Feature feature);

	public abstract String getText(Context context,  PF_Feature feature);

	/**
	 * Returns a theme attribute, not a drawable id, so it must be resolved against the context
	 * theme.
	 */
	@AttrRes
	public abstract int getButtonDrawable(Context context, PF_Feature mapFeature);

	/**
	 * This is also an attribute reference that must be resolved through the theme.
	 */
	@AttrRes
	public abstract int getMenuDrawable(Context context, PF_Feature mapFeature);

	@Override
	public int compareTo( PF_FeatureButton orderedMapButton)
	{
		// Sorts ascending by order; for example, 10 against 30 gives -20, so the 10 comes first.
		// Order values must stay small enough that their difference does not overflow an int.
		return getOrder() - orderedMapButton.getOrder();
	}

	public abstract int getOrder();
}
