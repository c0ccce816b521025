package com.brivero.firemapper.addons;

/**
 * Addon that is notified of the line editor's visibility and drawing events.
 */
public interface PF_LineEditorAddon {

    /**
     * Called when the line editor is shown
     */
    void onLineEditorShow();

    /**
     * Called when the line editor is hidden
     */
    void onLineEditorHide();

    /**
     * Called when the line editor begins to draw
     */
    void onLineEditorBeginDrawing();

}
