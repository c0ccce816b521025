package com.brivero.firemapper.component;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.DrawableRes;

/**
 * Button shown on the map; buttons sort by getOrder, from lowest to highest.
 */
public abstract class PF_MapButton implements Comparable<PF_MapButton>
{
	/**
	 * Called to decide whether the button will be enabled
	 * @param context the context
	 * @return true if button is usable, false if not
	 */
	public abstract boolean isEnabled(Context context);

	/**
	 * Called when the button is clicked.
	 * @param activity The activity for the click.
	 */
	public abstract void onClick(Activity activity);

	public abstract String getText(Context context);

	/**
	 * Unlike PF_FeatureButton, this returns a drawable resource id directly.
	 */
	@DrawableRes
	public abstract int getButtonDrawable(Context context);

	@Override
	public int compareTo( PF_MapButton orderedMapButton)
	{
		// Sorts ascending by order; order values must stay small enough that subtracting them
		// cannot overflow an int.
		return getOrder() - orderedMapButton.getOrder();
	}

	public abstract int getOrder();
}
