/*
 * Supplies a lazily built feature button that puts the selected feature, a footer and the current
 * map set into an email intent and opens it. A click first checks the organisation's email feature
 * flag and shows a progress message. It then builds the intent on a low-priority background thread
 * and posts the activity launch back to the main thread. The generatingPreview flag is shared by
 * the click handler and the worker, so a click during a build only repeats the message.
 */
package com.brivero.firemapper.component.email_button;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.intent.PF_Email;

public class PF_EmailButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

  /**
   * Created on the first featureButton call and reused, so the same button object is returned each
   * time.
   */
  private PF_FeatureButton _emailButton = null;

  /**
   * Set when a click starts a build. Cleared by the worker once building ends, or on any early
   * exit.
   */
  private boolean generatingPreview = false;

  @Override
  public PF_FeatureButton featureButton() {
    if (_emailButton == null) {
      _emailButton = new PF_FeatureButton() {

        @Override
        public int getOrder() {
          return 10;
        }

        @Override
        public String getText(Context appContext, PF_Feature feature) {
          return "Send as Email";
        }

        @Override
        public boolean isButtonEnabled(Context appContext, PF_Feature feature) {
          // The enabled state follows the organisation's email flag, and onClick checks the same
          // flag again before doing anything.
          return PF_OrganisationService.getInstance(appContext).getAppFeatures().emailFeature();
        }

        @Override
        public void onClick(final Activity currentActivity, final PF_Feature selectedFeature) {
          try {
            if (!PF_OrganisationService.getInstance(currentActivity).getAppFeatures().emailFeature()) {
              return;
            }
            // The message is shown before the busy check, so a repeated click during a build shows
            // it again and then returns.
            PF_MessageService.info("Generating Preview for Email....");
            if (generatingPreview) {
              return;
            }
            generatingPreview = true;
            final PF_MapSet mapSet = PF_MapService.getInstance(currentActivity).getMapSet();
            // With no map set loaded nothing is built, and the flag is reset so a later click can
            // try again.
            if (mapSet == null) {
              generatingPreview = false;
              return;
            }
            final Thread thread = new Thread(() -> {
                try {
                  // The intent is built off the main thread by chaining the feature, a footer and
                  // the map set into the email builder.
                  final Intent i = new PF_Email(currentActivity).addFeature(selectedFeature).addFooter().addMap(mapSet)
                      .build();
                  final Handler mainHandler = new Handler(Looper.getMainLooper());
                  // startActivity is posted to the main looper. The progress message is hidden
                  // only when the launch call returns without error.
                  mainHandler.post(() -> {
                      try {
                        currentActivity.startActivity(i);
                        PF_MessageService.hide();
                      } catch (ActivityNotFoundException e){
                        PF_MessageService.error("No applications available for sending email");
                      } catch (Exception e) {
                        PF_ErrorDialog.show(currentActivity, "Unable to create email", e);
                      }
                  });
                } catch (Exception e) {
                  // A failure while building shows the error dialog, and the flag is still cleared
                  // below.
                  PF_ErrorDialog.show(currentActivity, "Unable to create email", e);
                }
              // The flag is cleared once the launch has been posted, not after it runs, so a new
              // click can start while the launch is still queued.
              generatingPreview = false;
            });
            // Low priority keeps intent building from competing with foreground work, and the name
            // makes the thread easy to identify.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setName("PF_EmailButtonComponent");
            thread.start();
          } catch (Exception e) {
            // Reached if setup before the thread start throws; the flag is reset so later clicks
            // are not blocked.
            PF_ErrorDialog.show(currentActivity, "Unable to create email message", e);
            generatingPreview = false;
          }
        }

      @Override
      public int getButtonDrawable(Context appContext, PF_Feature feature) {
        return R.drawable.email_selector;
      }

        @Override
        public int getMenuDrawable(Context appContext, PF_Feature feature) {
          return R.drawable.email_item;
        }

      };
    }
    return _emailButton;
  }
}
