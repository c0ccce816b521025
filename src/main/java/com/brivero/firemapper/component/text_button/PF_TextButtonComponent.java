/*
 * Adds a "Send as Text" action to the feature button set, shown only when the organisation's app
 * features enable text. Its single click handler checks that flag, builds the outgoing intent for
 * the tapped feature on a low-priority background thread, then hands it to the UI thread to start
 * the sending activity. A shared generatingPreview flag stops a second build from starting while
 * one is still running; it is set on the UI thread and cleared by the worker or by the outer
 * catch.
 */
package com.brivero.firemapper.component.text_button;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.intent.PF_Text;

public class PF_TextButtonComponent extends PF_Component implements PF_FeatureButtonAddon {
    /**
     * Created lazily by featureButton and then reused, so every caller gets the same button and
     * shares its generatingPreview flag.
     */
    private PF_FeatureButton _textButton = null;
    /**
     * Set when a worker is started and cleared when that worker finishes or fails to start; while
     * true, further clicks return without building.
     */
    private boolean generatingPreview;

    @Override
    public PF_FeatureButton featureButton() {
        if (_textButton == null) {
            _textButton = new PF_FeatureButton() {
                @Override
                public boolean isButtonEnabled(Context context, final PF_Feature feature) {
                    // Enablement is read from the organisation service on every call, so a change
                    // in the organisation's features shows up without rebuilding the button.
                    return PF_OrganisationService.getInstance(context).getAppFeatures().textFeature();
                }

                @Override
                public void onClick(final Activity activity, final PF_Feature feature) {
                    try {
                        // The flag is checked again here because a click can arrive even if the
                        // button was drawn while the feature was enabled.
                        if (!PF_OrganisationService.getInstance(activity).getAppFeatures().textFeature()) {
                            return;
                        }

                        // The message is shown before the busy check, so a repeated tap during a
                        // build still shows the same notice but starts nothing new.
                        PF_MessageService.info("Generating Preview for Text....");
                        if (generatingPreview) {
                            return;
                        }

                        generatingPreview = true;

                        Thread workerThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Building the intent runs on this worker thread rather than
                                    // the UI thread; only the finished intent is passed on.
                                    final Intent sendIntent = new PF_Text(activity).addFeature(feature).build();

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // startActivity must run on the UI thread, so it is
                                                // posted there, and the progress message is hidden
                                                // only after the launch succeeds.
                                                activity.startActivity(sendIntent);
                                                PF_MessageService.hide();
                                            }
                                            catch (ActivityNotFoundException e) {
                                                PF_MessageService.error("Error: No applications available for sending text");
                                            }
                                            catch (Exception e) {
                                                PF_ErrorDialog.show(activity, "Unable to create text message", e);
                                            }
                                        }
                                    });

                                }
                                catch (Exception e) {
                                    PF_ErrorDialog.show(activity, "Unable to create text message", e);
                                }

                                // Reached after the UI work is posted or building has failed, so
                                // the next click can start a new build.
                                generatingPreview = false;
                            }
                        });
                        workerThread.setPriority(Thread.MIN_PRIORITY);
                        workerThread.setName("PF_TextButtonComponent");
                        workerThread.start();
                    } catch (Exception e) {
                        PF_ErrorDialog.show(activity, "Unable to create text message", e);

                        // Clears the busy flag if creating or starting the thread threw, otherwise
                        // later clicks would be ignored.
                        generatingPreview = false;
                    }
                }

                @Override
                public String getText(Context context, final PF_Feature feature) {
                    return "Send as Text";
                }

                @Override
                public int getButtonDrawable(Context context, final PF_Feature feature) {
                    return R.drawable.text_selector;
                }

                @Override
                public int getMenuDrawable(Context context, final PF_Feature feature) {
                    return R.drawable.text_item;
                }

                @Override
                public int getOrder() {
                    return 20;
                }
            };
        }

        return _textButton;
    }
}
