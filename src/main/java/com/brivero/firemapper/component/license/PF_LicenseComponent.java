package com.brivero.firemapper.component.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;

import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.component.PF_Component;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class PF_LicenseComponent extends PF_Component implements PF_ActivityAddon {

    private LicenseChecker checker = null;

    private void checkLicense(Activity activity) {

        if (checker == null) {
            // Try to use more data here. ANDROID_ID is a single point of attack, and there are devices that don't have it at all.
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Salt for the obfuscator
            final byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            // Build the obfuscated policy and the checker
            AESObfuscator aesObfuscator = new AESObfuscator(salt, activity.getPackageName(), deviceId);
            ServerManagedPolicy serverManagedPolicy = new ServerManagedPolicy(activity, aesObfuscator);
            checker = new LicenseChecker(activity, serverManagedPolicy, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        }

        // The answer arrives through the callback below, and the activity captured here hosts any
        // dialog that the callback shows.
        checker.checkAccess(new LicenseCheckerCallback() {

            @Override
            public void allow(int reason) {
            }

            @Override
            public void dontAllow(int reason) {
                // Not licensed: tell the user and exit once the dialog is dismissed.
                new AlertDialog.Builder(activity)
                        .setTitle("Opps?")
                        .setMessage("FireMapper must be purchased and installed using Google Play. Unauthorized distribution is not permitted.")
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The dialog is cancelable by default, so closing it with back
                                // also reaches this exit and ends the whole process.
                                System.exit(0);
                            }
                        })
                        .show();
            }

            @Override
            public void applicationError(int errorCode) {
                // Show the error code and exit once the dialog is dismissed.
                new AlertDialog.Builder(activity)
                        .setTitle("Licensing Error")
                        .setMessage("Error Code: " + errorCode)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                System.exit(0);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {

    }
}
