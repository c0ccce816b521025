package com.brivero.firemapper.addons;

/**
 * Addon that is notified of the area editor's visibility and drawing events.
 */
public interface PF_AreaEditorAddon {

    /**
     * Called when the area editor is shown
     */
    void onAreaEditorShow();

    /**
     * Called when the area editor is hidden
     */
    void onAreaEditorHide();

    /**
     * Called when the area editor begins to draw
     */
    void onAreaEditorBeginDrawing();

}
