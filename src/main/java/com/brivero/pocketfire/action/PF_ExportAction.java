/*
 * Contract for an export action offered on a map set: its label, description, icon, availability
 * check and the export work itself.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.component.map.object.PF_MapSet;

public abstract class PF_ExportAction {
    public abstract Drawable getIcon(final Context context);

    /**
     * Subclasses here move activity launches and dialogs onto the UI thread with runOnUiThread.
     */
    public abstract void performAction(final PF_MapSet mapSet, final Activity _activity, final FragmentBase fragment, final PF_Listener listener);

    public abstract String getDescription(final Context context, final PF_MapSet mapSet);

    public abstract String getName(final Context context, final PF_MapSet mapSet);

    public abstract boolean isEnabled(final Context context, final PF_MapSet mapSet);
}
