package com.brivero.firemapper.component.line_editor;

/**
 * Manages the current state of the Line Editor
 */
public enum PF_EditorState {
    /**
     * None means no edit is in progress.
     */
    None, Drawing, Editing, Extending, Moving
}
