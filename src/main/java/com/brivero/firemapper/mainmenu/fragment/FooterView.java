/*
 * Footer shown below the main menu. It inflates its own layout, fills a version block with app,
 * build and device details, and wires four link rows to actions. setOrganisation later recolours
 * the links with the organisation theme colour, hides the contact row when that feature is off,
 * and shows the organisation logo only when one is set. Each click handler first gets the host
 * fragment's activity and returns quietly when there is none. It then runs its action inside a try
 * block that reports any failure through an error dialog instead of letting it propagate.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.profile.ProfileFragment;
import com.brivero.pocketfire.intent.PF_ActionViewFile;
import com.brivero.pocketfire.intent.PF_TempFile;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class FooterView extends LinearLayout {

    /**
     * Host fragment; it supplies the context, the activity used to start intents, and showFragment
     * for navigation.
     */
    private final FragmentBase _fragment;
    private final TextView tvSupportHubLink;
    private final TextView tvContactUsLink;
    private final TextView tvUserProfileLink;
    private final TextView tvViewManualLink;
    private final LinearLayout llContactUs;
    private final ImageView ivLogo;

    public FooterView( FragmentBase fragment ) {
        super( fragment.getContext() );
        _fragment = fragment;

        // Passing this as the root attaches the inflated layout to this LinearLayout, so the views
        // found below are its children.
        View rootView = inflate( getContext(), R.layout.mainmenu_footer, this );

        tvSupportHubLink = rootView.findViewById( R.id.tvSupportHubLink );
        tvContactUsLink = rootView.findViewById( R.id.tvContactUsLink );
        llContactUs = rootView.findViewById( R.id.llContactUs );
        tvUserProfileLink = rootView.findViewById( R.id.tvUserProfileLink );
        tvViewManualLink = rootView.findViewById( R.id.tvViewManualLink );
        ivLogo = rootView.findViewById( R.id.ivLogo );

        // Build time, fixed at compile time
        Date buildDate = new Date( 1668770211159L );
        // Looked up on this view and set once here; setOrganisation doesn't change it.
        TextView tvAppVersion = findViewById( R.id.tvAppVersion );
        tvAppVersion.setText( PF_Device.getAppVersion( getContext() ) + "\n" +
                              "BUILD: " + new SimpleDateFormat( "MMMM dd yyyy (HH:mm:ss)", Locale.US ).format( buildDate ) + "\n" +
                              "DEVICE: " + PF_Device.getDeviceType() + " - " + PF_Device.getOSVersion() + "\n" +
                              "DEVICE ID: " + PF_Device.getDeviceName( getContext() ) + "(" + PF_Device.getDeviceID( getContext() ) + ")" );

        tvSupportHubLink.setOnClickListener( v -> supportClick() );
        tvContactUsLink.setOnClickListener( v -> contactUsClick() );
        tvUserProfileLink.setOnClickListener( v -> userProfileClick() );
        tvViewManualLink.setOnClickListener( v -> viewManualClick() );
    }

    public void setOrganisation( PF_ConfigFile configFile ) {
        int themeColor = configFile.themeColor;

        tvSupportHubLink.setTextColor( themeColor );
        tvContactUsLink.setTextColor( themeColor );
        tvUserProfileLink.setTextColor( themeColor );
        tvViewManualLink.setTextColor( themeColor );

        PF_AppFeatures appFeatures = configFile.appFeatures;

        // The contact row is collapsed with GONE when the feature flag is off, so it leaves no
        // blank space.
        llContactUs.setVisibility( appFeatures.contactUs() ? View.VISIBLE : View.GONE );

        Bitmap organisationLogo = configFile.organisationLogo;
        ivLogo.setVisibility( organisationLogo == null ? View.GONE : View.VISIBLE );
        // A null logo also clears any bitmap shown before, as well as hiding the view.
        ivLogo.setImageBitmap( organisationLogo );
    }

    /**
     * Opens the support hub web page in whatever app handles ACTION_VIEW for a web address; if no
     * app can, startActivity throws and the error dialog reports it.
     */
    private void supportClick() {
        Activity activity = _fragment.getActivity();
        if( activity == null ) {
            return;
        }
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://docs.app.example/" ) );
            activity.startActivity( intent );
        } catch( Exception ex ) {
            PF_ErrorDialog.show( activity, "Unable to https://docs.app.example.", ex );
        }
    }

    private void contactUsClick() {
        Activity activity = _fragment.getActivity();
        if( activity == null ) {
            return;
        }
        try {
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to email apps; the
            // recipient, subject and body go in as extras.
            Intent intent = new Intent( Intent.ACTION_SENDTO);
            intent.setData( Uri.parse( "mailto:" ) );
            intent.putExtra( Intent.EXTRA_EMAIL, new String[]{ "support@app.example" } );
            // The subject carries the app version and device ID so support can tell which
            // installation sent the message.
            intent.putExtra( Intent.EXTRA_SUBJECT, PF_Device.getAppVersion( activity ) + " - " + PF_Device.getDeviceID( getContext() ) );
            // The pre-filled body is a prompt line, a blank line, then the app version, OS version
            // and device type.
            String text = "Enter feedback or suggestion here...\n" +
                "\n" +
                PF_Device.getAppVersion( activity );
            text += "\n" + PF_Device.getOSVersion();
            text += "\n" + PF_Device.getDeviceType();
            intent.putExtra( Intent.EXTRA_TEXT, text );
            activity.startActivity( Intent.createChooser( intent, "Send Feedback..." ) );
        } catch( Exception ex ) {
            PF_ErrorDialog.show( activity, "Unable to send email. Contact us at support@app.example", ex );
        }
    }

    private void userProfileClick() {
        FragmentActivity activity = _fragment.getActivity();
        if( activity == null ) {
            return;
        }
        try {
            // Any failure while swapping in the profile screen is shown in a dialog instead of
            // propagating.
            _fragment.showFragment( new ProfileFragment() );
        } catch( Exception ex ) {
            PF_ErrorDialog.show( activity, "Unable to show User Profile", ex );
        }
    }

    private void viewManualClick() {
        Activity activity = _fragment.getActivity();
        if( activity == null ) {
            return;
        }
        try {
            // The bundled PDF is copied from the raw resources into a temp file with a PDF MIME
            // type, and that file is passed to a view intent so another app can open it.
            PF_TempFile  tempFile = new PF_TempFile( activity, "manual", "pdf", "application/pdf" );
            InputStream inputStream = activity.getResources().openRawResource( R.raw.firemapper );
            IOUtils.copy( inputStream, tempFile.getOutputStream() );

            // Started only after the copy has finished, so the viewer receives the full file.
            activity.startActivity( new PF_ActionViewFile( activity, tempFile ) );
        } catch( Exception ex ) {
            PF_ErrorDialog.show( activity, "Unable to show User Manual", ex );
        }
    }

}
