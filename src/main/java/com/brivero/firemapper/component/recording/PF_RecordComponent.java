/*
 * Ends any active recording whenever the map set changes, so a track started against one map set
 * is saved or discarded before work continues in another.
 */
package com.brivero.firemapper.component.recording;

import android.content.Context;

import com.brivero.firemapper.addons.PF_MapSetAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapSet;

public class PF_RecordComponent extends PF_Component implements PF_MapSetAddon {

	/*
	 * PF_MapSetAddon
	 */
	
	@Override
	public void onMapSetChange(Context context, PF_MapSet mapSet) {
		
		PF_RecordingService recordingService = PF_RecordingService.getInstance(context);
		recordingService.stopRecording();
	}
}
