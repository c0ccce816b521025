package com.brivero.firemapper.component.line_editor;

/**
 * An ENUM containing possible line ends.
 */
public enum PF_LineEnd {
    /**
     * None means neither end of the line.
     */
    None, Start, End
}
