/*
 * Shared-map contract covering joining with a PF_MapSet and PF_SyncConfig and leaving again. It
 * also reports the shared map's PF_Status and an int drawable id for showing that status.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.sync_layers.PF_SyncConfig;

public interface PF_SharingAddon
{
	void onJoinSharedMap(Context context, PF_MapSet mapSet, PF_SyncConfig syncConfig);
	void onLeaveSharedMap(Context context);
	PF_Status getSharedMapStatus();
	int getSharedMapDrawableId();
}
