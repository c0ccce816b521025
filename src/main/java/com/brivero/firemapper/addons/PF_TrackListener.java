/*
 * Handed to track providers at start; it receives track updates and looks up a track by sequence
 * number and category.
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;

public interface PF_TrackListener
{
	void onTrackUpdate(PF_Track track);
	PF_Track getTrack(int trackSeq, PF_TrackCategory category);
}
