/*
 * Supplies a feature button that offers to dial the phone number stored on a track. The button is
 * built lazily and then cached. isButtonEnabled decides whether it shows, using the organisation's
 * call feature flag, the track's device and a cleaned copy of the number. onClick repeats the
 * number checks and hands the cleaned number to the system dialer, showing a toast if that throws.
 * getText, the drawables and getOrder give the button its label, icons and position.
 */
package com.brivero.firemapper.component.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class PF_CallComponent extends PF_Component implements PF_FeatureButtonAddon {
    /**
     * Built on the first featureButton call and reused after that; nothing in this class clears
     * it.
     */
    private @Nullable
    PF_FeatureButton _button = null;

    @Override
    public @Nullable
    PF_FeatureButton featureButton() {
        // The assignment inside the return stores the new anonymous button and returns it in one
        // step.
        if (_button != null)
            return _button;

        return _button = new PF_FeatureButton() {
            @Override
            public boolean isButtonEnabled(Context context, PF_Feature feature) {
                if (!(PF_OrganisationService.getInstance(context).getAppFeatures().callUser()))
                    return false;
                if (!(feature instanceof PF_Track))
                    return false;
                PF_Track track = (PF_Track) feature;
                // Hides the button on a track whose device ID equals this device's, so a user is
                // not offered a call to their own track.
                if (track.deviceID == PF_Device.getDeviceID(context))
                    return false;

                if (track.phoneNumber == null)
                    return false;

                // Keeps only digits and plus signs, e.g. "(03) 5555-1234" becomes "0355551234" and
                // "+61 400 000 000" becomes "+61400000000".
                String phoneNumber = track.phoneNumber.replaceAll("[^\\d+]", "");
                // A number made only of spaces or punctuation cleans to empty and hides the
                // button; a 6-character result is also hidden because the final check needs 7 or
                // more.
                if (phoneNumber.length() == 0)
                    return false;

                // If the number starts with 19 then, don't show the call button
                if (phoneNumber.startsWith("19"))
                    return false;

                //Numbers have more than 6 digits
                return 6 < phoneNumber.length();
            }

            @Override
            public String getText(Context context, PF_Feature feature) {
                if (!(feature instanceof PF_Track))
                    return null;
                PF_Track track = (PF_Track) feature;
                // The label shows the raw stored number, not the cleaned one, and non-track
                // features get null.
                return "Call " + track.getTitle(false) + "?\n(PH: " + track.phoneNumber + ")";
            }

            @Override
            public void onClick(Activity activity, PF_Feature feature) {
                // Any exception from the checks or from startActivity, such as no app handling the
                // dial intent, is logged and reported to the user by a toast.
                try {
                    if (!(feature instanceof PF_Track))
                        return;
                    PF_Track track = (PF_Track) feature;

                    if (track.phoneNumber == null)
                        return;

                    // Repeats the cleaning from isButtonEnabled, but here a cleaned number of 6 or
                    // more characters is dialled.
                    String phoneNumber = track.phoneNumber.replaceAll("[^\\d+]", "");
                    if (phoneNumber.length() == 0)
                        return;

                    // If the number starts with 19 then, don't dial it
                    if (phoneNumber.startsWith("19"))
                        return;

                    //Numbers have at least 6 digits
                    if (phoneNumber.length() < 6)
                        return;

                    // ACTION_DIAL opens the dialer with the number filled in and leaves placing
                    // the call to the user; fromParts encodes the number, so a leading plus is
                    // kept.
                    activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null)));
                } catch (Exception e) {
                    PF_Log.e(this, e);
                    Toast.makeText(activity, "Unable to make call", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public int getButtonDrawable(Context context, PF_Feature feature) {
                return R.drawable.call_selector;
            }

            @Override
            public int getMenuDrawable(Context context, PF_Feature feature) {
                return R.drawable.call_item;
            }

            @Override
            public int getOrder() {
                // Position among the feature buttons, compared against the other buttons' getOrder
                // values.
                return 100;
            }
        };
    }
}
