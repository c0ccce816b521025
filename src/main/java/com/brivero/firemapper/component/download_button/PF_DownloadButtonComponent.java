package com.brivero.firemapper.component.download_button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_ExportAddon;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.export.dialog.PF_ApplicationsListAdapter;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.action.PF_MessageListener;
import com.brivero.pocketfire.intent.PF_ActionSendFile;
import com.brivero.pocketfire.intent.PF_ActionViewFile;
import com.brivero.pocketfire.intent.PF_FileName;
import com.brivero.pocketfire.intent.PF_TempFile;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/***
 * Adds a download button to map features.
 *
 * Exports the feature in a format chosen by the user and passes the
 * resulting file to other applications to view or send.
 */
public class PF_DownloadButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Created lazily by featureButton() and reused afterwards, so every caller gets the same
     * button instance.
     */
    private PF_FeatureButton _downloadButton = null;

    /**
     * Returns the FeatureButton so that it can be added to feature
     *
     * @return the download feature button
     */
    @Override
    public PF_FeatureButton featureButton() {
        // This check is not synchronized, so the single-instance rule holds only while
        // featureButton() is called from one thread.
        if(_downloadButton==null){
            // The anonymous button keeps a reference to this component so it can call
            // showDownloadDialog() on click.
            _downloadButton = new PF_FeatureButton() {
                /**
                 * Is the button enabled for the provided feature
                 *
                 * @param context
                 * @param feature
                 * @return
                 */
                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    // are we enabled for this Organisation
                    if(!PF_OrganisationService.getInstance(context).getAppFeatures().downloadFeature()) return false;

                    // only support MapFeatures via this button
                    if(!(feature instanceof PF_MapFeature)) return false;

                    return true;
                }

                /**
                 * Gets the display text for the button
                 * @param context
                 * @param feature
                 * @return
                 */
                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Download Feature";
                }

                /**
                 * Executed when button is clicked
                 * @param activity
                 * @param feature
                 */
                @Override
                public void onClick(final Activity activity, PF_Feature feature) {

                    // only allow for map features
                    if(!(feature instanceof PF_MapFeature)) return;
                    // The instanceof check above makes this cast safe; features of any other type
                    // are ignored without a message.
                    final PF_MapFeature mapFeature = (PF_MapFeature) feature;

                    // set up dialog with apps to download as
                    showDownloadDialog(activity, mapFeature);

                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.share_selector;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature feature) {
                    return R.drawable.share_item;
                }

                /**
                 * The order we should appear in the list
                 *
                 * @return lower value show first
                 */
                @Override
                public int getOrder() {
                    return 80;
                }

            };
        }

        return _downloadButton;
    }


    /**
     * Show a dialog so the user can choose which format to download the feature as
     *
     * @param activity
     * @param mapFeature
     */
    private void showDownloadDialog(final Activity activity, final PF_MapFeature mapFeature){

        // catch any issue so that it can be displayed to the user
        try{

            // get the list of options to display
            // - one for each matching download addon
            final List<PF_ExportAddon> exports = new ArrayList<>();
            // Each export addon is asked in turn, and the list keeps only those that accept this
            // feature, in the order the addons are returned.
            for(PF_ExportAddon exporter : PF_ComponentManager.getAddons(PF_ExportAddon.class)){
                // A failure in one addon is logged and skipped, so the other formats still appear.
                // The dialog still opens when the list ends up empty.
                try {
                    if (exporter.canExportFeature(activity, mapFeature)) {
                        exports.add(exporter);
                    }
                }catch (Exception e){
                    // Only logged here; the user sees no error for an addon that fails this check.
                    PF_Log.e(this, e);
                }
            }

            // convert to nice named entries
            final BaseAdapter adp = new BaseAdapter() {
                @Override
                public int getCount() {
                    // The adapter reads the same list the click handler indexes, so a row position
                    // maps directly to an export addon.
                    return exports.size();
                }

                @Override
                public PF_ExportAddon getItem(int position) {
                    return exports.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // The position is the only id available, because the list is not changed after
                    // the dialog is built.
                    return position;
                }

                @Override
                public View getView(int position, View v, ViewGroup parent) {
                    // Android passes back a recycled row here. It can only be a
                    // PF_DownloadItemView, because this adapter creates no other kind of view.
                    PF_DownloadItemView itemView = (PF_DownloadItemView)v;
                    if(itemView==null) itemView = new PF_DownloadItemView(activity);
                    itemView.setItem(exports.get(position));
                    return itemView;
                }
            };

            // add formats to the download list view
            // - the chosen export runs on a background thread
            final AlertDialog formatDialog = new AlertDialog.Builder(activity)
                    .setTitle("Download Feature")
                    .setAdapter(adp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, final int which) {
                            // Exporting writes a file and can be slow, so it runs off the main
                            // thread. downloadFormat() posts its own dialog back to the main
                            // looper.
                            final Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // which is the clicked row position, and it indexes the
                                        // same list the adapter showed.
                                        downloadFormat(activity, mapFeature, exports.get(which));
                                    }catch (Exception e){
                                        PF_ErrorDialog.show(activity, "Download Feature Error", e);
                                    }
                                }
                            });
                            t.start();
                        }
                    })
                    .setPositiveButton("Cancel", null)
                    .create();

            // limit the dialog width to 400dp on wider displays
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final int dW = display.getWidth();
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            // Converts 400dp to pixels for this screen. For example, at a density of 2.0 this
            // gives 800px.
            final int dialogWid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, dm);
            // The width is limited only when 400dp is narrower than the display, so small screens
            // keep the default dialog width.
            if(dialogWid < dW )
            {
                // The layout is set in the show listener because the dialog window has its final
                // size only once it is shown.
                formatDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(final DialogInterface p_dialog)
                    {
                        formatDialog.getWindow().setLayout(dialogWid, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
            }

            // display the dialog
            formatDialog.show();
        }catch (Exception e){
            // Covers failures while building or showing the format list, such as the organisation
            // or addon lookups, and shows them to the user.
            PF_ErrorDialog.show(activity, "Download Feature Error", e);
        }
    }


    /**
     * Actually prepare the data and then send to the applications selector
     *
     * @param activity
     * @param mapFeature
     * @param exportAddon
     * @throws Exception
     */
    private void downloadFormat(final Activity activity, PF_MapFeature mapFeature, PF_ExportAddon exportAddon) throws Exception {

        // get the filename to save as
        final String fileName = PF_FileName.getFileName(mapFeature, null);

        // ready take the export
        // - create a temporary file to store the export
        final PF_TempFile tempFile = new PF_TempFile(activity, fileName, exportAddon.getFileExtension(), exportAddon.getMimeType());
        // The export writes into this stream, and the temporary file is complete only after
        // close().
        final OutputStream outputStream = tempFile.getOutputStream();

        // now actually export
        exportAddon.exportFeature(activity, mapFeature, outputStream, new PF_MessageListener());
        // The stream is closed before any view or send intent is built, so other apps read a
        // finished file. It is not closed if exportFeature throws.
        outputStream.close();

        // set up App selector
        final PF_ApplicationsListAdapter adapter = new PF_ApplicationsListAdapter(activity);
        // Both intents below are added with the same PackageManager so the adapter can list the
        // apps that can handle them.
        final PackageManager pm = activity.getPackageManager();

        // view Intent
        adapter.addIntent(pm, new PF_ActionViewFile(activity, tempFile));

        // send Intent
        adapter.addIntent(pm, new PF_ActionSendFile(activity, tempFile));

        // display on the main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        // Dialogs must be created and shown on the main thread, while this method runs on the
        // export thread.
        handler.post( () -> {
            final AlertDialog appSelectorDialog = new AlertDialog.Builder(activity)
                    .setTitle("Export " + exportAddon.getFileType() + " Options")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            try {
                                // which is a row in the applications adapter, and it is turned
                                // back into the matching intent.
                                Intent intent = adapter.getIntent(which);
                                activity.startActivity(intent);
                                di.dismiss();
                            } catch (Exception e) {
                                // The dialog is dismissed before the error is shown, so the error
                                // is not hidden behind the list.
                                di.dismiss();
                                PF_ErrorDialog.show(activity, "Unable to start application", e);
                            }
                        }
                    })
                    .setPositiveButton("Cancel", null)
                    .create();

            // limit the dialog width to 400dp on wider displays
            final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            final Display display = activity.getWindowManager().getDefaultDisplay();
            final int dW = display.getWidth();
            // Same 400dp limit as the format dialog, worked out again because this code runs later
            // on the main thread.
            int dialogWid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, dm);
            if(dialogWid < dW )
            {
                appSelectorDialog.setOnShowListener(dialog -> appSelectorDialog.getWindow().setLayout(dialogWid, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            appSelectorDialog.show();
        });
    }

}
