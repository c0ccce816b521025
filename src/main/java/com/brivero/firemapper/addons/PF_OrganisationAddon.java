/*
 * Callback given a context and the new PF_ConfigFile when the organisation changes.
 */
package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.organisation.PF_ConfigFile;

public interface PF_OrganisationAddon
{
	void onOrganisationChanged(Context context, PF_ConfigFile configFile);
}
