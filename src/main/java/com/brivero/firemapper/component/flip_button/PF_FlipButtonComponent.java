/*
 * Provides a feature button that reverses the point order of a line and saves the result through
 * the map service. The button is shown only for lines that can be edited, are not deleted and have
 * a flippable type. The button object is created on first request and then reused. When clicked,
 * it builds a new line from the original, swaps in the reversed points and the current track, and
 * logs any failure without rethrowing it.
 */
package com.brivero.firemapper.component.flip_button;

import android.app.Activity;
import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;

public class PF_FlipButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

	/**
	 * Set on the first featureButton call and returned on every later call, so all callers share
	 * one instance.
	 */
	private PF_FeatureButton _flipButton = null;

	@Override
	public PF_FeatureButton featureButton() {

		if (_flipButton == null) {
			_flipButton = new PF_FeatureButton() {
				@Override
				public boolean isButtonEnabled(Context context, PF_Feature feature) {

					// The checks run in this order, and the cast below relies on this instanceof
					// test passing first.
					if(!(feature instanceof PF_MapLine))
					{
						return false;
					}

					PF_MapLine line = (PF_MapLine) feature;

					if(!line.canEdit())
					{
						return false;
					}

					if(line.deleted)
					{
						return false;
					}

					return line.type.isFlipType();
				}

				@Override
				public int getButtonDrawable(Context context, PF_Feature feature) {
					return R.drawable.flip_selector;
				}

				@Override
				public int getMenuDrawable(Context context, PF_Feature feature) {
					return R.drawable.flip_item;
				}

				@Override
				public int getOrder() {
					return 60;
				}

				@Override
				public String getText(Context context, PF_Feature feature) {
					return "Flip line style";
				}

				@Override
				public void onClick(Activity context, PF_Feature feature) {
					try
					{
						PF_MapService mapService = PF_MapService.getInstance(context);
						PF_MyTrackService trackService = PF_MyTrackService.getInstance(context);

						PF_MapLine line = (PF_MapLine) feature;

						//Use this object as a template with flipped list
						ArrayList<LatLng> points = new ArrayList<>(line.points);
						// Reversing a copy leaves line.points untouched, so points A, B, C become
						// C, B, A only in the new line.
						Collections.reverse(points);

						PF_MapLineBuilder builder = new PF_MapLineBuilder();
						builder.update(line);
						// Assigned after builder.update(line) so the reversed list replaces
						// whatever points update took from the line.
						builder.points = points;
						builder.track(trackService.getTrack());

                        mapService.updateFeature(new PF_MapLine(builder));
					}
					catch(Exception e)
					{
						// Exceptions here, including a ClassCastException if a non-line feature
						// reaches onClick, are only logged and not rethrown.
						PF_Log.e(this, "Unable to flip line", e);
					}
				}
			};
		}
		return _flipButton;
	}
}
