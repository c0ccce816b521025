/*
 * Base for actions that export a map set to a single file through an export addon: a subclass
 * supplies the writer and the addon, and the addon supplies the name, description, icon,
 * extension, MIME type and enable checks. performAction writes the whole export to a temporary
 * file on the calling thread, then on the UI thread offers a dialog listing a view intent and a
 * send intent for that file. The dialog is capped at 400 dp wide when the screen is wider than
 * that.
 */
package com.brivero.pocketfire.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.AbsListView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.component.export.dialog.PF_ApplicationsListAdapter;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.intent.PF_ActionSendFile;
import com.brivero.pocketfire.intent.PF_ActionViewFile;
import com.brivero.pocketfire.intent.PF_TempFile;

import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class PF_ExportFileAction extends PF_ExportAction {
    /**
     * Writes the export into outputStream and reports progress through listener; performAction
     * closes the stream itself after this returns.
     */
    public abstract void exportMapSet(Context context, PF_MapSet mapSet, OutputStream outputStream, PF_Listener listener) throws Exception;

    /**
     * Source of every label, icon and check below; it is called afresh at each use rather than
     * cached.
     */
    public abstract PF_ExportAddon getExportAddon();

    @Override
    public String getName(final Context context, final PF_MapSet mapSet) {
        return "Export " + getExportAddon().getFileType();
    }

    public String getDescription(final Context context, final PF_MapSet mapSet) {
        return getExportAddon().getTypeDescription();
    }


    @Override
    public Drawable getIcon(Context context) {
        return AppCompatResources.getDrawable(context, getExportAddon().getFileDrawable(context));
    }

    @Override
    public boolean isEnabled(Context context, PF_MapSet mapSet) {
        PF_AppFeatures appFeatures = PF_OrganisationService.getInstance(context).getAppFeatures();
        // Both the organisation feature flag and the addon's own check on this map set must pass.
        return getExportAddon().isEnabled(appFeatures) && getExportAddon().canExportMapSet(context, mapSet);
    }

    @Override
    public void performAction(final PF_MapSet mapSet, final Activity activity, final FragmentBase fragment, final PF_Listener listener) {
        try {
            // The raw map name is passed as the temp file's base name, together with the addon's
            // extension and MIME type.
            final PF_TempFile tempFile = new PF_TempFile(activity, mapSet.getMapName(), getExportAddon().getFileExtension(), getExportAddon().getMimeType());
            final FileOutputStream outputStream = tempFile.getOutputStream();
            // The export runs synchronously here; if it throws, no options dialog is shown and the
            // outer catch reports the error.
            this.exportMapSet(activity, mapSet, outputStream, listener);
            outputStream.close();

            // Building and showing the dialog is moved to the UI thread with runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final PF_ApplicationsListAdapter adapter = new PF_ApplicationsListAdapter(activity);
                        final PackageManager packageManager = activity.getPackageManager();

                        adapter.addIntent(packageManager, new PF_ActionViewFile(activity, tempFile));
                        adapter.addIntent(packageManager, new PF_ActionSendFile(activity, tempFile));

                        final AlertDialog dialog = new AlertDialog.Builder(activity)
                                .setTitle("Export " + getExportAddon().getFileType() + " Options")
                                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface di, int i) {
                                        try {
                                            // The adapter maps the clicked position back to one of
                                            // the intents added above.
                                            Intent intent = adapter.getIntent(i);
                                            activity.startActivity(intent);
                                            // The dialog is dismissed whether the launch succeeds
                                            // or fails; on failure an error dialog follows.
                                            di.dismiss();
                                        } catch (Exception e) {
                                            di.dismiss();
                                            PF_ErrorDialog.show(activity, "Unable to start application", e);
                                        }
                                    }
                                })
                                .setPositiveButton("Cancel", null)
                                .create();
                        // Width is set once the dialog shows: 400 dp converted to pixels, e.g. 800
                        // px at density 2.0; the cap applies only when that is narrower than the
                        // screen, otherwise the default layout stays.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                //set a maximum width to the dialogue
                                DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
                                int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
                                int dialogueWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, displayMetrics);
                                if (dialogueWidth < screenWidth) {
                                    dialog.getWindow().setLayout(dialogueWidth, AbsListView.LayoutParams.WRAP_CONTENT);
                                }
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        PF_ErrorDialog.show(activity, "Unable to Export", e);
                    }
                }
            });
        } catch (Exception e) {
            // Errors from creating the temp file or writing the export land here, on whichever
            // thread called performAction.
            PF_ErrorDialog.show(activity, "Unable to Export File", e);
        }
    }
}
