/*
 * Supplies one lazily built, cached feature button that turns an editable map point into the
 * undamaged variant of its point type. It is offered only when the organisation allows undamaged
 * marking and the point's type names an undamaged variant. Clicking builds a new point from the
 * old one with the current track and the undamaged type, then passes it to the map service as an
 * update.
 */
package com.brivero.firemapper.component.undamaged_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

/**
 * Add Undamaged FeatureAction to Map feature context menu and toolbar.
 */
public class PF_UndamagedButtonComponent extends PF_Component implements PF_FeatureButtonAddon {
	/**
	 * Built once by featureButton and then reused, so every caller gets the same object.
	 */
	private PF_FeatureButton _button = null;

	@Override
	public PF_FeatureButton featureButton() {
		if (_button == null)
			_button = new PF_FeatureButton() {
				@Override
				public int getOrder() {
					// Same sort position as the unconfirmed button; the upload button uses 100.
					return 50;
				}

				@Override
				public int getMenuDrawable(Context c, PF_Feature f) {
					return R.drawable.undamaged_item;
				}

				@Override
				public int getButtonDrawable(Context c, PF_Feature f) {
					return R.drawable.undamaged_selector;
				}

				@Override
				public boolean isButtonEnabled(Context c, PF_Feature f) {
					// The organisation-wide flag is checked first, so no feature gets the button
					// while it is off.
					if(!PF_OrganisationService.getInstance(c).getAppFeatures().undamagedFeature())
						return false;
					if(f instanceof PF_MapPoint) {
						// Without an undamaged variant of the point type the button is not shown.
						if(((PF_MapPoint)f).type.getUndamaged() == null)
							return false;
						// Deleted points and points the user may not edit are excluded.
						return !((PF_MapFeature)f).deleted && ((PF_MapFeature)f).canEdit();
					}
					return false;
				}

				@Override
				public void onClick(Activity a, PF_Feature f) {
					try {
						PF_MapService map = PF_MapService.getInstance(a);
						PF_MyTrackService track = PF_MyTrackService.getInstance(a);

						if (f instanceof PF_MapPoint) {
							PF_MapPointType type = ((PF_MapPoint) f).type.getUndamaged();
							// A type that lost its undamaged variant between display and click
							// makes the click do nothing.
							if (type == null)
								return;

							PF_MapPointBuilder p = new PF_MapPointBuilder();
							// Copy first, then overwrite track and type, so every other property
							// of the point is carried over unchanged.
							p.update(((PF_MapPoint) f));
							p.track(track.getTrack());
							p.type = type;
							map.updateFeature(new PF_MapPoint(p));
						}
					} catch (Exception e) {
						PF_Log.e(this, "Unable to update undamaged state of feature", e);
					}
				}

				@Override
				public String getText(Context c, PF_Feature f) {
					return "Mark as Undamaged";
				}

			};
		return _button;
	}

}
