/*
 * Turns shared text or a link URI into an access code and applies the matching organisation
 * configuration. processText parses text into a Uri and passes it to processLink, which takes the
 * code from the link and calls loadProfile. loadProfile closes the open map and shows a loading
 * dialog. It then loads the config from cache, or downloads it, on a background thread, and posts
 * every dialog change back through runOnUiThread.
 */
package com.brivero.firemapper.component.link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.action.PF_DialogListener;
import com.brivero.pocketfire.action.PF_NullListener;
import com.brivero.pocketfire.profile.PF_Profile;

import java.util.Objects;

public class PF_LinkService {

    public static void processText(Activity activity, String text) {
        try {
            if (text == null) {
                return;
            }
            // Text shorter than five characters is dropped before parsing. Any exception from
            // parsing or processing is logged, not thrown to the caller.
            if (text.length() < 5) {
                return;
            }
            Uri uri = Uri.parse(text);
            processLink(activity, uri);
        } catch (Exception e) {
            PF_Log.e("PF_LinkService", e);
        }
    }

    public static void processLink(Activity activity, Uri uri) {
        String host = uri.getHost();
        String path = uri.getPath();
        String scheme = uri.getScheme();

        // For the web host, the code is the name of the only query parameter, so a query of
        // ?ABC123 yields ABC123. A path other than "/" or more than one parameter means nothing is
        // loaded.
        if ("qr.mapapp.example".equals(host)) {
            if (path.equals("/") & uri.getQueryParameterNames().size() == 1) {
                String name = uri.getQueryParameterNames().iterator().next();
                loadProfile(activity, name);
            }
        }
        // For the three custom schemes with host qr, the whole raw query string is used as the
        // code.
        if ("firemapper".equals(scheme) || "firemapper-e".equals(scheme) || "firemapper-s".equals(scheme)) {
            if ("qr".equals(host)) {
                String access = uri.getQuery();
                loadProfile(activity, access);
            }
        }
    }


    public static void loadProfile(final Activity activity, final String accessCode) {
        final PF_OrganisationService orgService = PF_OrganisationService.getInstance(activity);
        final PF_ConfigFile currentConfig = orgService.getConfigFile();

        PF_MapService mapService = PF_MapService.getInstance(activity);
        // The map is closed before any check, so it closes even when the code turns out to be the
        // one already applied.
        mapService.closeMap(activity);

        PF_Profile profile = PF_Profile.getInstance(activity);
        // If the code matches the profile's code and the current config has an access code, no
        // dialog appears; only an update check runs. Objects.equals lets a null code match a null
        // profile code.
        if (Objects.equals(accessCode, profile.getAccessCode()) && currentConfig.accessCode != null) {
            Toast.makeText(activity, "Access Code already applied to FireMapper", Toast.LENGTH_LONG).show();
            orgService.checkForUpdates(accessCode, new PF_NullListener());
            return;
        }

        // The dialog is shown on the calling thread. The worker later dismisses it through
        // runOnUiThread, and only if it is still showing.
        final AlertDialog loadingDialog = new AlertDialog.Builder(activity)
                .setTitle("Change Organisation")
                .setMessage("Connecting to Config Server...")
                .show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean checkForUpdates = true;
                    // A cached config is used first and the code is downloaded only on a cache
                    // miss. A fresh download clears checkForUpdates, so only cached configs get
                    // the later update check.
                    PF_ConfigFile newConfig = orgService.loadConfigFromCache(accessCode);
                    final PF_DialogListener listener = new PF_DialogListener(loadingDialog);
                    if (newConfig == null) {
                        newConfig = orgService.downloadConfig(accessCode, listener);
                        checkForUpdates = false;
                    }

                    // A null result here means the download failed. The error dialog takes its
                    // message from the status of the listener that was passed to downloadConfig.
                    if (newConfig == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                new AlertDialog.Builder(activity)
                                        .setTitle("Unable to Login!")
                                        .setMessage(listener.getStatus().message())
                                        .setCancelable(true)
                                        .setNegativeButton("Close", null)
                                        .show();
                            }
                        });
                        return;
                    } else if (PF_OrganisationService.getInstance(activity).getConfigFile().accessCode == null) {
                        orgService.setConfigFile(newConfig);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });

                    } else {
                        // newConfig is reassigned above, so it is copied to a final local that the
                        // inner classes can capture.
                        final PF_ConfigFile finalConfig = newConfig;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                new AlertDialog.Builder(activity)
                                        .setTitle(finalConfig.titleBarText)
                                        .setMessage("Do you want to change to " + finalConfig.organisationName + " using the provided code?")
                                        .setCancelable(true)
                                        .setNegativeButton("Cancel", null)
                                        .setPositiveButton("Switch", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The config changes only when the user taps Switch;
                                                // Cancel keeps the current one.
                                                orgService.setConfigFile(finalConfig);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        });
                    }

                    // For a cached config this runs right after the switch prompt is posted,
                    // without waiting for the user's answer.
                    if (checkForUpdates) {
                        PF_NullListener status = new PF_NullListener();
                        orgService.checkForUpdates(accessCode, status);
                    }

                } catch (Exception e) {
                    // Any exception on the worker thread is logged and ends the task.
                    PF_Log.e(this, e);
                }
            }
        }).start();

    }
}
