/*
 * Callback receiving the updated PF_ViewSettings, with no context argument.
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.map.object.PF_ViewSettings;

public interface PF_ViewSettingsAddon
{
	void onViewSettingsUpdate(PF_ViewSettings viewSettings);
}
