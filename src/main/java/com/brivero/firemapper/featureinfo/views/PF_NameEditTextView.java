/*
 * Edit field bound to one map feature's name. setFeature loads the name unless the user is typing
 * and shows the feature type as hint; losing focus writes a changed name back. Saving copies the
 * feature into the builder for its concrete class (point, line, photo or area), replaces the name,
 * attaches the current track and passes the new feature to the map service. The stored feature is
 * not swapped for the saved one, so later comparisons use the old name until setFeature is called
 * again.
 */
package com.brivero.firemapper.featureinfo.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.pocketfire.view.PF_ClearableEditText;

public class PF_NameEditTextView extends PF_ClearableEditText {
	
	/* Private Variables */
	private PF_MapFeature _mapFeature;
	
	/* Constructor */
	public PF_NameEditTextView(Context context) {
		this(context, null);
	}
	
	public PF_NameEditTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PF_NameEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/* Setters */
	public void setFeature(PF_MapFeature mapFeature) {
		// Stored even when null; a null feature leaves the text as is and makes focus loss save
		// nothing.
		_mapFeature = mapFeature;
		
		/* Clear or Load */
		if(mapFeature != null) {
			Editable editable = getText();
			if (editable == null) return;
			
			// Compared trimmed, so a field holding "Camp " counts as equal to the name "Camp" and
			// is not overwritten, while the focus-loss check compares untrimmed text and would
			// save "Camp ".
			String text = editable.toString().trim();
			// While focused, an edit in progress is kept rather than overwritten by a refresh.
			if(!mapFeature.name.equals(text) && !isFocused()) {
				setText(mapFeature.name);
			}
			// The hint shows the feature type when the field is empty.
			setHint(mapFeature.getFeatureType());
		}
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		/* If not Focused */
		if (!focused){
			try {
				/* If no current Feature, do not refresh */
				if (_mapFeature == null) return;
				
				/* If Focused, skip refresh */
				if (isFocused()) return;
				
				/* Check text */
				Editable editable = getText();
				if (editable == null) return;
				
				/* Check for change */
				String text = editable.toString();
				// An unchanged name returns early, so plain focus changes write nothing.
				if (_mapFeature.name.equals(text)) return;
				
				PF_Track editTrack = PF_MyTrackService.getInstance(getContext()).getTrack();
				// Each supported class gets its own builder; any other feature type throws and is
				// logged below.
				if (_mapFeature instanceof PF_MapPoint) {
					PF_MapPointBuilder builder = new PF_MapPointBuilder();
					builder.update((PF_MapPoint) _mapFeature);
					
					builder.name = editable.toString();
					// Attaches the user's current track to the edited copy, as done for every
					// feature type here.
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapPoint(builder));
				} else if (_mapFeature instanceof PF_MapLine) {
					PF_MapLineBuilder builder = new PF_MapLineBuilder();
					builder.update((PF_MapLine) _mapFeature);
					
					builder.name = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapLine(builder));
				} else if (_mapFeature instanceof PF_MapPhoto) {
					PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
					builder.update((PF_MapPhoto) _mapFeature);
					
					builder.name = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapPhoto(builder));
				} else if (_mapFeature instanceof PF_MapArea) {
					PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
					builder.update((PF_MapArea) _mapFeature);
					
					builder.name = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapArea(builder));
				} else {
					throw new Exception("Unsupported Feature Type!");
				}
			} catch (Exception exception) {
				// A failed save is only logged; the typed text stays in the field but is not
				// stored.
				PF_Log.e(this, exception);
			}
		}
	}
}
