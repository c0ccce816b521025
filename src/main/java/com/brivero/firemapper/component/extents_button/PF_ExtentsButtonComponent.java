/*
 * Supplies a map button that fits the view to the map content. On click it computes extents from
 * the current map set with an argument of 10, and builds view settings that start from the map
 * set's current ones with those extents applied. It then hands those settings to the map service.
 * The button is created on the first mapButton call and the same instance is returned afterwards.
 */
package com.brivero.firemapper.component.extents_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_MapButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_MapButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_ViewSettings;
import com.brivero.pocketfire.writter.image.PF_Extents;

public class PF_ExtentsButtonComponent extends PF_Component implements PF_MapButtonAddon
{
	private PF_MapButton _extentsButton;

	@Override
	public PF_MapButton mapButton()
	{
		// Built lazily once and then cached in the field.
		if (_extentsButton == null)
		{
			_extentsButton = new PF_MapButton()
			{

				@Override
				public int getButtonDrawable(Context context)
				{
					return R.drawable.extents_selector;
				}

				@Override
				public void onClick(Activity activity)
				{
					try
					{
						PF_MapService mapService = PF_MapService.getInstance(activity);
						PF_MapSet mapSet = mapService.getMapSet();
						PF_Extents extents = PF_Extents.fromMapSet(mapSet, 10);
						PF_ViewSettings viewSettings = new PF_ViewSettings.Builder().fromViewSettings(mapSet.getViewSettings()).fromExtents(extents).build();
						mapService.updateView(viewSettings);
					}
					catch (Exception e)
					{
						// Any failure while fitting is logged and the view is left unchanged.
						PF_Log.e(this, e);
					}
				}

				@Override
				public String getText(Context context)
				{
					return "Fit to Map Content";
				}

				@Override
				public boolean isEnabled(Context context)
				{
					return true;
				}

				@Override
				public int getOrder()
				{
					return 30;
				}
			};
		}

		return _extentsButton;
	}

}
