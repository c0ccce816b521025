/*
 * Callbacks for the point editor appearing and disappearing, taking no arguments.
 */
package com.brivero.firemapper.addons;

public interface PF_PointEditorAddon
{
	void onPointEditorShow();
	void onPointEditorHide();
}
