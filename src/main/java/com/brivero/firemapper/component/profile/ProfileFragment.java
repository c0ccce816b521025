/*
 * Shows the user's profile for editing and lets the user join or leave an organisation with an
 * access code. onResume copies the stored PF_Profile values into the controls and then applies the
 * current organisation config; onPause reads the controls back, saves the profile and notifies the
 * track service. Focus loss, the Done action, the Enter key and any touch on the scroll view all
 * send the access code text to updateAccessCode. updateAccessCode signs out on an empty code, or
 * loads the config from cache or download on a background thread. Organisation changes arrive
 * through the Otto subscriber and are rendered by updateOrganisation, which shows or hides fields
 * according to the config's app features. View fields are bound in onCreateView and cleared in
 * onDestroyView, and the event handler and the download-failure handler both check for those
 * cleared fields.
 */
package com.brivero.firemapper.component.profile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.OrganisationChangeEvent;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.symbols.SymbolsFragment;
import com.brivero.pocketfire.action.PF_LabelListener;
import com.brivero.pocketfire.action.PF_NullListener;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.view.PF_BackBar;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileFragment extends FragmentBase {
    private PF_BackBar topBar;

    /**
     * Shown only when an organisation is connected and the profile is not managed;
     * updateOrganisation sets this.
     */
    private Button bRemoveSharing;
    /**
     * Visible only while no organisation is connected; the focus listener only submits the code
     * while it is visible.
     */
    private EditText etAccessCode;
    private LinearLayout llFirstName;
    private EditText etFirstName;
    private LinearLayout llLastName;
    private EditText etLastName;
    private LinearLayout llPhoneNumber;
    private EditText etPhoneNumber;
    private LinearLayout llRole;
    private EditText etRole;
    private RelativeLayout rlLocationSharing;
    private SwitchCompat sLocationSharing;
    private RelativeLayout rlLargeDisplay;
    private SwitchCompat sLargeDisplay;
    private SwitchCompat sTemporalDisplay;
    private RelativeLayout rlAutoSharing;
    private SwitchCompat sAutoSharing;
    private LinearLayout llDefaultEmailDestination;
    private EditText etDefaultEmailDestination;
    private LinearLayout llDefaultPhoneDestination;
    private EditText etDefaultPhoneDestination;
    private LinearLayout llResourceType;
    private PF_ResourceTypeSpinnerView sResourceType;
    private LinearLayout llResourceName;
    private EditText etResourceName;
    private LinearLayout llResourceRego;
    private EditText etResourceRego;
    private LinearLayout llOrganisation;
    private RadioGroup rgUnits;
    private TextView tvOrganisation;
    private TextView tvLocationSharingHint;
    private TextView tvNoOrganisation;
    private TextView tvMessage;
    private TextView tvAppVersion;
    private Button bSymbology;
    private ImageView ivLogo;
    private ScrollView svScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The service update check runs each time the fragment is created, before any view exists.
        super.onCreate(savedInstanceState);

        // Check for Auto Updates
        PF_OrganisationService service = PF_OrganisationService.getInstance(getApplication());
        service.checkForUpdates();
    }

    @SuppressLint("StaticFieldLeak")
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container here; the container only supplies layout
        // parameters.
        View result = inflater.inflate(R.layout.profile_fragment, container, false);

        // Pre Init
        final Context context = getContext();
        // When there is no context, the inflated layout is returned with none of the fields bound.
        if (context == null) return result;
        // Captured once for the remove-sharing click handler and the access-code focus listener
        // below.
        final PF_Profile profile = PF_Profile.getInstance(context);

        // Get UI Pointers
        rgUnits = result.findViewById(R.id.rgUnits);
        etAccessCode = result.findViewById(R.id.etAccessCode);
        ivLogo = result.findViewById(R.id.ivLogo);
        tvMessage = result.findViewById(R.id.tvMessage);
        llOrganisation = result.findViewById(R.id.llOrganisation);
        llFirstName = result.findViewById(R.id.llFirstName);
        etFirstName = result.findViewById(R.id.etFirstName);
        llLastName = result.findViewById(R.id.llLastName);
        etLastName = result.findViewById(R.id.etLastName);
        llRole = result.findViewById(R.id.llRole);
        etRole = result.findViewById(R.id.etRole);
        llPhoneNumber = result.findViewById(R.id.llPhoneNumber);
        etPhoneNumber = result.findViewById(R.id.etPhoneNumber);
        llDefaultEmailDestination = result.findViewById(R.id.llDefaultEmailDestination);
        etDefaultEmailDestination = result.findViewById(R.id.etDefaultEmailDestination);
        llDefaultPhoneDestination = result.findViewById(R.id.llDefaultPhoneDestination);
        etDefaultPhoneDestination = result.findViewById(R.id.etDefaultPhoneDestination);
        rlLocationSharing = result.findViewById(R.id.llLocationSharing);
        sLocationSharing = result.findViewById(R.id.sLocationSharing);
        tvLocationSharingHint = result.findViewById(R.id.tvLocationSharingHint);
        rlAutoSharing = result.findViewById(R.id.llAutoSharing);
        sAutoSharing = result.findViewById(R.id.sAutoSharing);
        llResourceType = result.findViewById(R.id.llResourceType);
        sResourceType = result.findViewById(R.id.sResourceType);
        llResourceName = result.findViewById(R.id.llResourceName);
        etResourceName = result.findViewById(R.id.etResourceName);
        llResourceRego = result.findViewById(R.id.llResourceRego);
        etResourceRego = result.findViewById(R.id.etResourceRego);
        rlLargeDisplay = result.findViewById(R.id.llLargeDisplay);
        sLargeDisplay = result.findViewById(R.id.sLargeDisplay);
        sTemporalDisplay = result.findViewById(R.id.sTemporalDisplay);
        tvOrganisation = result.findViewById(R.id.tvOrganisation);
        tvNoOrganisation = result.findViewById(R.id.tvNoOrganisation);
        tvAppVersion = result.findViewById(R.id.tvAppVersion);
        svScrollView = result.findViewById(R.id.svScrollView);
        bSymbology = result.findViewById(R.id.bCustomiseToolbar);

        // Get TopBar
        topBar = result.findViewById(R.id.topBar);

        // Add Event Handlers
        bRemoveSharing = result.findViewById(R.id.bRemoveSharing);
        // Managed profiles are refused with a toast. When the current config has no access code,
        // the handler only resets through updateAccessCode(null). Otherwise the user must confirm
        // before signing out.
        bRemoveSharing.setOnClickListener(v -> {

            // Check Access Control
            if (profile.isManaged()) {
                Toast.makeText(context,"Unable to leave organisation. This setting is managed by your administrator", Toast.LENGTH_SHORT).show();
                return;
            }

            // Get Org
            final PF_ConfigFile configFile = PF_OrganisationService.getInstance(context)
                    .getConfigFile();

            // If Not Logged In
            if (configFile.accessCode == null) {
                // Remove Sharing
                updateAccessCode(null);

            } else {
                // On Sign Out, the handler logs out through updateAccessCode(null) and then closes
                // this fragment. Any exception from either step is shown in an error dialog
                // instead of escaping the click handler.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Remove Organisation?")
                        .setMessage("Are you sure you want to sign out of " + configFile.organisationName + "?")
                        .setPositiveButton("Sign Out", (dialog, which) -> {
                            try {
                                // Remove Sharing
                                updateAccessCode(null);

                                // Exit Form
                                closeDialog();
                            } catch (Exception e) {
                                PF_ErrorDialog.show(getContext(), "Remove Org Error", e);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();

            }
        });
        // The typed code is submitted when the field loses focus, but only while the field is
        // visible and its text differs from the profile's stored code. Moving focus away without
        // changing the code therefore does not start another login.
        etAccessCode.setOnFocusChangeListener((view, hasFocus) -> {

            if (etAccessCode == null) return;
            final String accessCode = etAccessCode.getText().toString();

            // When Finished Editing
            if (!hasFocus) {

                if (etAccessCode.getVisibility() == View.VISIBLE) {

                    // If Changed
                    if (!accessCode.equals(profile.getAccessCode())) {

                        //Update Access Code
                        updateAccessCode(accessCode);
                    }
                }
            }
        });
        // Every editor action is consumed, because the listener always returns true, but only
        // IME_ACTION_DONE submits the code.
        etAccessCode.setOnEditorActionListener((textView, i, keyEvent) -> {
            switch (i) {

                case EditorInfo.IME_ACTION_DONE:
                    updateAccessCode(etAccessCode.getText().toString());
                    break;
            }
            return true;
        });
        // The code is submitted and the key consumed only for Enter on key-down. Key-up events and
        // all other keys return false, so the text field still handles them.
        etAccessCode.setOnKeyListener((v, keyCode, event) -> {

            // Did Key Go Down?
            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                switch (keyCode) {

                    case KeyEvent.KEYCODE_ENTER:

                        // Update Access Code
                        updateAccessCode(etAccessCode.getText().toString());
                        return true;
                }
            }
            return false;
        });

        // Version / Build Info
        final Date buildDate = new Date(1668770211159L);
        @SuppressLint("SimpleDateFormat")
        final DateFormat df = new SimpleDateFormat("MMMM dd yyyy (HH:mm:ss)", Locale.US);
        // The version text has three lines: the app version, the build time, then the device type
        // and OS version.
        tvAppVersion.setText(PF_Device.getAppVersion(getContext()) +
                "\nBUILD: " + df.format(buildDate) +
                "\nDEVICE: " + PF_Device.getDeviceType() + " - " + PF_Device.getOSVersion());

        // Top Bar
        topBar.setTitle("User Profile");
        // A tap anywhere on the top bar closes this fragment.
        topBar.setOnClickListener(v -> closeDialog());

        // Symbology
        bSymbology.setOnClickListener(view -> showDialog(new SymbolsFragment()));

        // If User Taps
        svScrollView.setOnTouchListener((v, event) -> {
            // Every touch-down hides the keyboard and submits the current access code text. An
            // empty field takes the sign-out path in updateAccessCode, and a field holding the
            // connected code takes the unchanged path.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Hide Keyboard
                hideKeyboard();

                // Update Code
                updateAccessCode(etAccessCode.getText().toString());
            }
            // Returning false lets scrolling and the child views still receive the touch.
            return false;
        });

        // All Done
        return result;
    }

    @Override
    public void onDestroyView() {
        // All view references are dropped here. OnOrganisationChange relies on tvOrganisation and
        // topBar being null to ignore events that arrive after the view is gone.
        super.onDestroyView();

        // Destroy Top Bar
        topBar = null;

        // Destroy Controls
        bRemoveSharing = null;
        etAccessCode = null;
        llOrganisation = null;
        llFirstName = null;
        etFirstName = null;
        llLastName = null;
        etLastName = null;
        llPhoneNumber = null;
        etPhoneNumber = null;
        llRole = null;
        etRole = null;
        rlLocationSharing = null;
        sLocationSharing = null;
        tvLocationSharingHint = null;
        rlAutoSharing = null;
        sAutoSharing = null;
        llDefaultEmailDestination = null;
        etDefaultEmailDestination = null;
        llDefaultPhoneDestination = null;
        etDefaultPhoneDestination = null;
        llResourceType = null;
        sResourceType = null;
        llResourceName = null;
        etResourceName = null;
        llResourceRego = null;
        etResourceRego = null;
        rgUnits = null;
        tvAppVersion = null;
        bSymbology = null;
        svScrollView = null;
        sLargeDisplay = null;
        sTemporalDisplay = null;
        tvOrganisation = null;
        tvNoOrganisation = null;
        rlLargeDisplay= null;
    }

    /**
     * Null or empty codes sign out and re-render from the config the service holds after logout.
     * For any other code, the UI is updated at once and the config is then loaded on a background
     * thread, first from the cache and otherwise by download. A failed download is reported on the
     * main thread.
     */
    @SuppressWarnings("ConstantConditions")
    private void updateAccessCode(final String accessCode) {

        // Sanity Check
        final Context context = getContext();
        // The method returns silently when the fragment has no context.
        if (context == null) return;

        // Get Org Service
        final PF_OrganisationService orgService = PF_OrganisationService.getInstance(context);

        // No Code - Sign Out
        if (accessCode == null || accessCode.length() == 0) {

            // Log Out
            orgService.logout();

            //Update UI
            updateOrganisation(PF_OrganisationService.getInstance(context).getConfigFile());

        } else {
            final PF_ConfigFile existingConfigFile = PF_OrganisationService.getInstance(getContext())
                    .getConfigFile();

            // If Unchanged
            if (accessCode.equals(existingConfigFile.accessCode)) {

                //Update UI
                updateOrganisation(existingConfigFile);

            } else {
                // Update UI
                tvOrganisation.setText("Logging In...");
                llOrganisation.setVisibility(View.GONE);
                tvMessage.setVisibility(View.GONE);
            }

            // Load config in the background
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Is there a cached config?
                        PF_ConfigFile result = orgService.loadConfigFromCache(accessCode);
                        // On a cache hit, the cached config is applied immediately and the service
                        // then checks for a newer one without reporting progress.
                        if (result != null) {

                            // Save
                            orgService.setConfigFile(result);

                            // Check for Updates and Freshen
                            orgService.checkForUpdates(accessCode, new PF_NullListener());

                        } else {

                            // Org Service will find and download config for us
                            PF_LabelListener listener = new PF_LabelListener(tvOrganisation);
                            result = orgService.downloadConfig(accessCode, listener);

                            if (result != null) {
                                orgService.setConfigFile(result);

                            }else {

                                //Failed to Download config file, display error
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    final Context uiContext = getContext();
                                    if (uiContext == null || tvNoOrganisation == null || etAccessCode == null) return;
                                    tvNoOrganisation.setVisibility(View.VISIBLE);
                                    // The access code field is shown again so the user can correct
                                    // the code and retry.
                                    etAccessCode.setVisibility(View.VISIBLE);

                                    new AlertDialog.Builder(uiContext)
                                            .setTitle("Unable to Login")
                                            .setMessage(listener.getStatus().message())
                                            .setPositiveButton("Close",null)
                                            .show();
                                });

                            }
                        }

                    } catch (Exception e) {
                        // Exceptions from loading or applying the config are only logged; no
                        // dialog is shown for them.
                        PF_Log.e(this, e);
                    }
                }
            }).start();
        }
    }

    /**
     * Receives OrganisationChangeEvent through Otto. The event is dropped while the view is not
     * bound, because updateOrganisation dereferences the view fields without checks.
     */
    @Subscribe
    public void OnOrganisationChange(final OrganisationChangeEvent event) {
        // If Not Loaded Yet - Drop this Event
        if (tvOrganisation == null || topBar == null) return;

        updateOrganisation(event.getConfigFile());
    }

    /**
     * configFile and its appFeatures must be non-null. The theme colour and the email and phone
     * destination rows are applied in both states. The remaining fields are then set for either
     * the signed-out state (no access code) or the connected state.
     */
    private void updateOrganisation(final PF_ConfigFile configFile) {

        // Pre Init
        Context context = getContext();
        if (context == null) return;
        final PF_Profile profile = PF_Profile.getInstance(context);

        // Update Colour
        tvOrganisation.setTextColor(configFile.themeColor);
        tvMessage.setTextColor(configFile.themeColor);
        tvMessage.setVisibility(View.VISIBLE);

        // Show / Hide UI Elements
        final PF_AppFeatures appFeatures = configFile.appFeatures;
        llDefaultEmailDestination
                .setVisibility(appFeatures.defaultEmailDestination() ? View.VISIBLE : View.GONE);
        llDefaultPhoneDestination
                .setVisibility(appFeatures.defaultPhoneDestination() ? View.VISIBLE : View.GONE);

        // If No Organisation
        if (configFile.accessCode == null) {

            //Update Title
            topBar.setTitle("User Profile");

            // Organisation View
            llOrganisation.setVisibility(View.GONE);

            // Access Control
            tvNoOrganisation.setVisibility(View.VISIBLE);
            etAccessCode.setVisibility(View.VISIBLE);
            etAccessCode.setText(null);
            tvMessage.setVisibility(View.GONE);
            tvMessage.setText(null);
            ivLogo.setVisibility(View.GONE);
            ivLogo.setImageBitmap(null);

            // Sharing
            bRemoveSharing.setVisibility(View.GONE);

        } else {

            // If Managed
            if (profile.isManaged()) {
                tvOrganisation.setText("Connected to " + configFile.organisationName + " (Managed by Enterprise Mobility Management)");

                // Hide Remove Sharing
                bRemoveSharing.setVisibility(View.GONE);

            } else {
                tvOrganisation.setText("You are currently connected to "+configFile.organisationName);

                // Enable Remove Sharing
                bRemoveSharing.setVisibility(View.VISIBLE);
            }

            // Update Logo
            ivLogo.setVisibility(View.VISIBLE);
            ivLogo.setImageBitmap(configFile.organisationLogo);

            // Update Message
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(configFile.message);

            // Access Control
            llOrganisation.setVisibility(View.VISIBLE);
            tvNoOrganisation.setVisibility(View.GONE);
            etAccessCode.setVisibility(View.GONE);
            // The hidden field still holds the connected code, because the scroll-view touch
            // submits this text. With the code kept here, a touch takes the unchanged path instead
            // of signing out on an empty string.
            etAccessCode.setText(configFile.accessCode);

            // Basic Fields
            llFirstName.setVisibility(appFeatures.firstName() ? View.VISIBLE : View.GONE);
            llLastName.setVisibility(appFeatures.lastName() ? View.VISIBLE : View.GONE);
            llRole.setVisibility(appFeatures.role() ? View.VISIBLE : View.GONE);
            llPhoneNumber.setVisibility(appFeatures.phoneNumber() ? View.VISIBLE : View.GONE);

            // Resource Data
            llResourceType.setVisibility(appFeatures.resourceType() ? View.VISIBLE : View.GONE);
            llResourceName.setVisibility(appFeatures.resourceName() ? View.VISIBLE : View.GONE);
            llResourceRego.setVisibility(appFeatures.resourceRego() ? View.VISIBLE : View.GONE);

            // The Location Sharing Settings
            if (appFeatures.locationSharing() && configFile.locationSharing != null) {
                rlLocationSharing.setVisibility(View.VISIBLE);
                tvLocationSharingHint.setText("Share my location with other FireMapper users within my organisation when using the FireMapper app.");
                sLocationSharing.setEnabled(true);

            } else {
                rlLocationSharing.setVisibility(View.GONE);

            }

            // Auto Sharing Settings
            if (appFeatures.autoSharing() && appFeatures.syncLayers()) {
                rlAutoSharing.setVisibility(View.VISIBLE);
                sAutoSharing.setChecked(profile.autoSharing());

            } else {

                rlAutoSharing.setVisibility(View.GONE);
                sAutoSharing.setChecked(false);
            }

            // Large Display
            rlLargeDisplay.setVisibility(appFeatures.largeDisplay() ? View.VISIBLE : View.GONE);

        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onResume() {
        // This runs on every return to the fragment. Because onPause saved the controls first, the
        // reload keeps the user's edits.
        super.onResume();

        // Pre Init
        final Context context = getContext();
        if (context == null) return;

        // Load Profile
        final PF_Profile profile = PF_Profile.getInstance(context);
        etFirstName.setText(profile.getFirstName());
        etLastName.setText(profile.getLastName());
        etRole.setText(profile.getRole());
        sLocationSharing.setChecked(profile.isLocationSharing());
        etPhoneNumber.setText(profile.getPhoneNumber());
        etResourceName.setText(profile.getResourceName());
        etResourceRego.setText(profile.getResourceRego());
        sResourceType.setResourceType(profile.getResourceType());
        etDefaultEmailDestination.setText(profile.getDefaultEmail());
        etDefaultPhoneDestination.setText(profile.getDefaultPhone());
        // Metric maps to rbMetricUnits and anything else to rbUSUnits. onPause compares the
        // checked id with rbMetricUnits, so a group with nothing checked reads back as US units.
        rgUnits.check(profile.getUseMetricUnits() ? R.id.rbMetricUnits : R.id.rbUSUnits);
        // updateOrganisation below may clear this switch again when auto sharing is not available.
        sAutoSharing.setChecked(profile.autoSharing());
        sLargeDisplay.setChecked(profile.isLargeDisplay());
        sTemporalDisplay.setChecked(profile.isTemporalDisplay());

        // Update Organisation
        updateOrganisation(PF_OrganisationService.getInstance(context).getConfigFile());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        // Every control is written back to the profile before saving. An exception at any step is
        // logged, and it skips both the save and the track service notice.
        super.onPause();

        try {
            // Load Profile
            final PF_Profile profile = PF_Profile.getInstance(getApplication());
            profile.setFirstName(etFirstName.getText().toString());
            profile.setLastName(etLastName.getText().toString());
            profile.setRole(etRole.getText().toString());
            profile.setLocationSharing(sLocationSharing.isChecked());
            profile.setPhoneNumber(etPhoneNumber.getText().toString());
            profile.setResourceName(etResourceName.getText().toString());
            profile.setResourceRego(etResourceRego.getText().toString());
            profile.setResourceType(sResourceType.getResourceType());
            profile.setDefaultEmail(etDefaultEmailDestination.getText().toString());
            profile.setDefaultPhone(etDefaultPhoneDestination.getText().toString());
            // The units setting is true only when the metric button is the checked one.
            profile.setUseMetricUnits(rgUnits.getCheckedRadioButtonId() == R.id.rbMetricUnits);
            profile.setLargeDisplay(sLargeDisplay.isChecked());
            profile.setTemporalDisplay(sTemporalDisplay.isChecked());
            profile.setAutoSharing(sAutoSharing.isChecked());

            // Save
            profile.saveProfile();

            // Notify Track Service
            PF_MyTrackService myTrackService = PF_MyTrackService.getInstance(getApplication());
            // The track service is notified only after saveProfile has returned without error.
            myTrackService.onProfileUpdate();

        } catch (Exception e) {
            PF_Log.e(this, "Unable to update user profile", e);
        }
    }

}
