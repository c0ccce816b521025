package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;

/**
 * Addon told when track recording starts, updates and ends; the recorded distance arrives with
 * updates and the end.
 */
public interface PF_RecordingAddon
{
	void onRecordingStart(Context context, PF_Track track, PF_MapLineType lineType);
	void onRecordingUpdate(Context context, PF_Track track, float distance);
	void onRecordingEnd(Context context, float distance);
}
