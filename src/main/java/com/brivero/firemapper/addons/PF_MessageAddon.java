/*
 * Callback pair for a message being shown with a PF_Status and later hidden.
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.search.PF_Status;

public interface PF_MessageAddon
{
	void onMessageShow(PF_Status status);
	void onMessageHide();
}
