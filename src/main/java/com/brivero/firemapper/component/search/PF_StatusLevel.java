/*
 * Status severity levels, each with a foreground and a background colour value. hasIssue and
 * backgroundDrawableId both single out Warning and Error. Every other level, including Simulation,
 * gets false and 0 from them.
 */
package com.brivero.firemapper.component.search;

import com.brivero.firemapper.R;

public enum PF_StatusLevel {
    Info(0xFF333333, 0),
    Success(0xFF608000, 0),
    Warning(0xFFC24400, 0xFFFFF3E0),
    Error(0xFFB71C1C, 0xFFFFEBEE),
    Simulation(0xFF4A148C, 0xFFF3E5F5);

    private final int foreColor;
    private final int backColor;

    PF_StatusLevel(int foreColor, int backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    public boolean hasIssue() {
        return this == Warning || this == Error;
    }

    public int backColor() {
        return backColor;
    }

    public int foreColor() {
        return foreColor;
    }

    public int backgroundDrawableId() {
        if (this == Error) {
            return R.drawable.error;
        }
        if (this == Warning) {
            return R.drawable.warning;
        }
        return 0;
    }
}
