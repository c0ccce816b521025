/*
 * Edit field bound to one map feature's notes. setFeature loads the notes unless the user is
 * typing, and losing focus writes changed notes back. Saving copies the feature into the builder
 * for its concrete class (point, line, photo or area), replaces the notes, attaches the current
 * track and passes the new feature to the map service. The stored feature is not replaced after a
 * save, so later comparisons use the old notes until setFeature is called again.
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

public class PF_NotesEditTextView extends PF_ClearableEditText {
	
	/* Private Variables */
	private PF_MapFeature _mapFeature;
	
	/* Constructor */
	public PF_NotesEditTextView(Context context) {
		this(context, null);
	}
	
	public PF_NotesEditTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PF_NotesEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	/* Setters */
	public void setFeature(PF_MapFeature mapFeature) {
		// Stored even when null; a null feature leaves the text untouched and disables saving on
		// focus loss.
		_mapFeature = mapFeature;
		
		/* Clear or Load */
		if (_mapFeature != null) {
			Editable editable = getText();
			if (editable == null) return;
			
			String text = editable.toString();
			// Compared untrimmed, so any difference, even whitespace only, reloads the notes when
			// the field is not focused.
			if (!_mapFeature.notes.equals(text) && !isFocused()) {
				setText(_mapFeature.notes);
			}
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
				
				/* Check text */
				Editable editable = getText();
				if (editable == null) return;
				
				/* Check for change */
				String text = editable.toString().trim();
				if (_mapFeature.notes.equals(text)) return;
				
				PF_Track editTrack = PF_MyTrackService.getInstance(getContext()).getTrack();
				// Dispatch by concrete class; an unsupported feature type throws and is logged
				// below.
				if (_mapFeature instanceof PF_MapPoint) {
					PF_MapPointBuilder builder = new PF_MapPointBuilder();
					builder.update((PF_MapPoint) _mapFeature);
					
					// The full untrimmed text is stored, although the change check above used the
					// trimmed one.
					builder.notes = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapPoint(builder));
				} else if (_mapFeature instanceof PF_MapLine) {
					PF_MapLineBuilder builder = new PF_MapLineBuilder();
					builder.update((PF_MapLine) _mapFeature);
					
					builder.notes = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapLine(builder));
				} else if (_mapFeature instanceof PF_MapPhoto) {
					PF_MapPhotoBuilder builder = new PF_MapPhotoBuilder();
					builder.update((PF_MapPhoto) _mapFeature);
					
					builder.notes = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapPhoto(builder));
				} else if (_mapFeature instanceof PF_MapArea) {
					PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
					builder.update((PF_MapArea) _mapFeature);
					
					builder.notes = editable.toString();
					builder.track(editTrack);
					
					PF_MapService.getInstance(getContext()).updateFeature(new PF_MapArea(builder));
				} else {
					throw new Exception("Unsupported Feature Type!");
				}
			} catch (Exception exception) {
				// A failed save is only logged, and the typed notes remain in the field unsaved.
				PF_Log.e(this, exception);
			}
		}
	}
}
