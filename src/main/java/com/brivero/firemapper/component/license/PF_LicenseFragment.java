/*
 * Lets the user join an organisation by typing, pasting or scanning an access code, then loads
 * that organisation's config file. Text from the field or the clipboard passes through
 * extractCode, which strips known link forms. It then passes through updateAccessCode, which
 * validates the code and, on a low-priority thread, tries the cache before downloading and posts
 * the result to the UI thread. The updating flag stops a second check from starting, and
 * onDestroyView nulls the view fields so late results bail out. A scanned QR code goes to
 * PF_LinkService, not to the field.
 */
package com.brivero.firemapper.component.license;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.link.PF_LinkService;
import com.brivero.firemapper.component.organisation.OrganisationChangeEvent;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.action.PF_LabelListener;
import com.brivero.pocketfire.action.PF_NullListener;
import com.brivero.pocketfire.profile.PF_Profile;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class PF_LicenseFragment extends FragmentBase {
    /**
     * Request code sent with the camera permission request that showScanner makes.
     */
    private static final int REQUEST_CAMERA = 203;
    private static final int MIN_CODE_LENGTH = 8;
    private static final int MAX_CODE_LENGTH = 300;
    private EditText etAccessCode;
    private Button bPasteCode;
    private Button bScanCode;
    private TextView tvStatus;
    private LinearLayout llScanner;
    /**
     * True while a background check runs. updateAccessCode sets it, and the worker thread,
     * onResume and onDestroyView clear it.
     */
    private boolean updating;
    /**
     * Non-null while the scanner is shown; showScanner and hideScanner both decide what to do from
     * this field.
     */
    private ZXingScannerView scannerView;

    public PF_LicenseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.license_fragment, container, false);
        etAccessCode = view.findViewById(R.id.etAccessCode);
        bPasteCode = view.findViewById(R.id.bPasteCode);
        bScanCode = view.findViewById(R.id.bScanCode);
        tvStatus = view.findViewById(R.id.tvStatus);
        llScanner = view.findViewById(R.id.llScanner);

        etAccessCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Leaving the field submits the code, and returning to it clears the last status
                // message.
                if (hasFocus == false)
                    updateAccessCode();
                else
                    tvStatus.setText("");
            }
        });

        etAccessCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only editor action id 6 submits, but every action is reported as handled by
                // returning true.
                if (actionId == 6) {
                    updateAccessCode();
                }
                return true;
            }
        });

        etAccessCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any key, down or up, clears the status and closes the scanner; only an Enter
                // key-down submits and is consumed.
                tvStatus.setText("");
                hideScanner();
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    updateAccessCode();
                    return true;
                }
                return false;
            }
        });

        bPasteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String text = getClipboardText();
                    if (text == null || text.equals("")) {
                        return;
                    }

                    // Skips the work when the clipboard already matches the field, so pasting the
                    // same text twice does not start a second check.
                    if (TextUtils.equals(text, etAccessCode.getText()) == false) {
                        text = extractCode(text);
                        etAccessCode.setText(text);
                        updateAccessCode();
                    }

                    hideScanner();
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        });

        bScanCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScanner();
            }
        });

        // Tapping outside the controls dismisses the keyboard and the scanner, then submits
        // whatever is in the field.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                hideScanner();
                updateAccessCode();
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the flag and drops view references, so a background result that arrives after the
        // view is gone finds nulls and stops.
        updating = false;
        bPasteCode = null;
        etAccessCode = null;
        tvStatus = null;
        scannerView = null;
    }

    public void onResume() {
        super.onResume();

        updating = false;
        // Each resume starts with an empty field. If the profile already holds an access code, an
        // update check runs for it with a PF_NullListener.
        etAccessCode.setText("");

        String accessCode = PF_Profile.getInstance(getContext()).getAccessCode();
        if (accessCode != null && accessCode.length() > 0)
            PF_OrganisationService.getInstance(getActivity()).checkForUpdates(accessCode, new PF_NullListener());
    }

    @Override
    public void onPause() {
        super.onPause();
        hideScanner();
    }

    private void showScanner() {
        // Without camera permission this asks for it and returns without opening the scanner.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }

        // This guard keeps repeated taps from adding a second scanner view or starting the camera
        // twice.
        if (scannerView == null) {
            scannerView = new ZXingScannerView(getContext());
            scannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result result) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // Scanned text goes to the link service, not into the access code field,
                        // and the scanner closes after the scan sound.
                        PF_LinkService.processText(activity, result.getText());

                        // play a sound
                        MediaPlayer mp = MediaPlayer.create(activity, R.raw.scan);
                        mp.start();

                        // close the scanner
                        hideScanner();
                    }
                }
            });
            // Only QR codes are decoded.
            List<BarcodeFormat> formats = new ArrayList<>();
            formats.add(BarcodeFormat.QR_CODE);
            scannerView.setFormats(formats);

            llScanner.addView(scannerView);
            scannerView.startCamera();
            etAccessCode.setVisibility(View.GONE);
            bScanCode.setVisibility(View.GONE);
            llScanner.setVisibility(View.VISIBLE);
        }
    }

    private void hideScanner() {
        if (scannerView != null) {
            // Stops the camera before removing the view. Calling this when no scanner is shown
            // does nothing.
            scannerView.stopCamera();
            llScanner.removeView(scannerView);
            scannerView = null;
            etAccessCode.setVisibility(View.VISIBLE);
            bScanCode.setVisibility(View.VISIBLE);
            llScanner.setVisibility(View.GONE);
        }
    }

    private String extractCode(String text) {
        text = text.trim();

        Pattern pattern = pattern = Pattern.compile("https?://qr\\.mapapp\\.example/\\?([A-Za-z0-9.]+)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            String temp = matcher.group(1);
            if (temp != null)
                text = temp;
        }

        pattern = Pattern.compile("firemapper-?s?e?://qr\\?([A-Za-z0-9.]+)");
        matcher = pattern.matcher(text);
        if (matcher.find()) {
            String temp = matcher.group(1);
            if (temp != null)
                text = temp;
        }

        return text;
    }

    private void updateAccessCode() {
        if (etAccessCode == null)
            return;

        // Checks run in this order: empty input returns silently, then a length under 5, then a
        // leftover upper-case HTTP or HTTPS URL, then any character outside A-Z, 0-9 and '.'. Each
        // failure shows a dialog and a status line. Lower-case letters therefore fail, so "ab12cd"
        // is rejected for invalid characters.
        final String accessCode = extractCode(etAccessCode.getText().toString());
        if (accessCode.length() == 0)
            return;

        if (accessCode.length() < 5) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Unable to Login")
                    .setMessage("Access Code is too short!")
                    .setPositiveButton("Ok", null)
                    .show();

            tvStatus.setText("Access Code is too short!");
            return;
        }

        if (accessCode.contains("HTTP://") || accessCode.contains("HTTPS://")) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Unable to Login")
                    .setMessage("Unrecognised URL!")
                    .setPositiveButton("Ok", null)
                    .show();

            tvStatus.setText("Unrecognised URL!");
            return;
        }

        Pattern pattern = Pattern.compile("^[A-Z0-9.]+$");
        Matcher matcher = pattern.matcher(accessCode);
        if (matcher.find() == false) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Unable to Login")
                    .setMessage("Invalid Characters in Access Code!")
                    .setPositiveButton("Ok", null)
                    .show();

            tvStatus.setText("Invalid Characters in Access Code!");
            return;
        }

        // Validation runs before this guard, so a bad code still reports an error while a check is
        // in progress, and a valid code is ignored.
        if (updating == true)
            return;

        updating = true;
        // Locks the field and hides both buttons until the worker posts its result.
        hideScanner();
        etAccessCode.setEnabled(false);
        etAccessCode.setAlpha(0.5f);
        bPasteCode.setVisibility(View.GONE);
        bScanCode.setVisibility(View.GONE);
        tvStatus.setText("Checking Access Code...");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing())
                        return;

                    PF_OrganisationService organisationService = PF_OrganisationService.getInstance(activity);
                    // The cache is tried first. On a hit the config is applied at once and a
                    // refresh is requested; on a miss it is downloaded and applied only if the
                    // download returns a config.
                    PF_ConfigFile configFile = organisationService.loadConfigFromCache(accessCode);

                    // The listener wraps tvStatus, and its final status message becomes the text
                    // of the failure dialog.
                    final PF_LabelListener listener = new PF_LabelListener(tvStatus);
                    if (configFile == null) {
                        // Try downloading
                        configFile = organisationService.downloadConfig(accessCode, listener);
                        if (configFile != null) {
                            organisationService.setConfigFile(configFile);
                        }
                    } else {
                        organisationService.setConfigFile(configFile);

                        // Loaded from cache, so check for updates in the background
                        organisationService.checkForUpdates(accessCode, new PF_NullListener());
                    }

                    final PF_ConfigFile newConfig = configFile;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // onDestroyView nulls these fields, so a result that arrives after
                                // the view is gone is dropped here.
                                if (etAccessCode == null)
                                    return;
                                if (bPasteCode == null)
                                    return;
                                if (tvStatus == null)
                                    return;

                                // A null config means both the cache and the download gave
                                // nothing, so the inputs are restored for a retry.
                                if (newConfig == null) {
                                    // Failed: re-enable everything
                                    etAccessCode.setEnabled(true);
                                    etAccessCode.setAlpha(1f);
                                    bScanCode.setVisibility(View.VISIBLE);
                                    bPasteCode.setVisibility(View.VISIBLE);

                                    new AlertDialog.Builder(activity)
                                            .setTitle("Unable to Login")
                                            .setMessage(listener.getStatus().message())
                                            .setPositiveButton("Ok", null)
                                            .show();
                                } else {
                                    // Success: hide everything
                                    etAccessCode.setAlpha(0f);
                                    etAccessCode.setText("");
                                    tvStatus.setText("You are now connected with " + newConfig.organisationName);
                                }


                            } catch (Exception ex) {
                                PF_Log.e(this, ex);
                            }
                        }
                    });

                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
                updating = false;
            }
        });

        // The thread is named and runs at minimum priority, since it may block on cache and
        // download work.
        thread.setName("PF_LicenseFragment");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Returns the clipboard text only when the clip holds exactly one item. A missing field,
     * clipboard service or clip, or more than one item, gives null. A non-text item gives a null
     * getText, whose toString throws inside the try and also yields null.
     */
    private String getClipboardText() {
        try {
            if (etAccessCode == null)
                return null;

            ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager == null)
                return null;
            if (clipboardManager.hasPrimaryClip() == false)
                return null;
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData.getItemCount() != 1)
                return null;
            ClipData.Item item = clipData.getItemAt(0);

            return item.getText().toString();

        } catch (Exception ex) {
            PF_Log.e(this, ex);
            return null;
        }
    }

    /**
     * Event bus handler: closeDialog is called once the new config carries an access code.
     */
    @Subscribe
    public void OnOrganisationChange(OrganisationChangeEvent event) {
        if (event.getConfigFile().accessCode != null)
            closeDialog();
    }
}
