/*
 * Main menu screen: a title bar above a tab strip and a swipeable pager of child fragments. The
 * pager adapter is created once per fragment instance in onCreate, and each new view hierarchy
 * attaches it again. updateUI is the one place that applies organisation styling, tab visibility
 * and title texts. It runs after each view is built, on every resume, and whenever an organisation
 * change event arrives. Resuming also closes any open map and asks the organisation service to
 * check for updates, and a long press on the title bar opens a dialog to change profile, change
 * symbology or send feedback by email.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.OrganisationChangeEvent;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.profile.ProfileFragment;
import com.brivero.firemapper.symbols.SymbolsFragment;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

public class MainMenuFragment extends FragmentBase {

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its child fragments
     * outlive any recreation of the view. It uses the child fragment manager because the pages are
     * nested inside this fragment.
     */
    TabsPagerAdapter pagerAdapter;
    private TabLayout             tTabs;
    private ViewPager             viewPager;
    private LinearLayout          titleBar;
    private TextView              tvTitle;
    private TextView              tvSubtitle;
    private ImageView             ivShadowBar;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        pagerAdapter = new TabsPagerAdapter( getChildFragmentManager() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.mainmenu_fragment, container, false );

        tTabs = rootView.findViewById( R.id.tTabs );
        viewPager = rootView.findViewById( R.id.pager );
        viewPager.setAdapter( pagerAdapter );
        titleBar = rootView.findViewById( R.id.titleBar );
        tvTitle = rootView.findViewById( R.id.tvTitleText );
        tvSubtitle = rootView.findViewById( R.id.tvSubtitleText );
        ivShadowBar = rootView.findViewById( R.id.ivShadowBar );
        // Swiping the pager moves the tab indicator, and the tab listener below moves the pager,
        // so the two stay in step in either direction.
        viewPager.addOnPageChangeListener( new TabLayout.TabLayoutOnPageChangeListener( tTabs ) );
        tTabs.addOnTabSelectedListener( new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected( TabLayout.Tab tab ) {
                viewPager.setCurrentItem( tab.getPosition() );
            }

            // Nothing to do when a tab loses or regains selection; the pager follows onTabSelected
            // only.
            @Override
            public void onTabUnselected( TabLayout.Tab tab ) {

            }

            @Override
            public void onTabReselected( TabLayout.Tab tab ) {

            }
        } );

        titleBar.setOnLongClickListener( new View.OnLongClickListener() {
            @Override
            public boolean onLongClick( View v ) {
                try {
                    // Checked because a long press can arrive while the fragment is detached, when
                    // getContext returns null.
                    final Context context = getContext();
                    if( context == null ) {
                        return false;
                    }
                    // The order of this array fixes the which index handled in onClick: 0 is
                    // profile, 1 is symbology, 2 is contact.
                    String[] items = new String[]{
                        "Change Profile",
                        "Change Symbology",
                        "Contact Us" };
                    new AlertDialog.Builder( context )
                        .setTitle( PF_Device.getAppVersion( getContext() ) )
                        .setIcon( R.drawable.ic_launcher )
                        .setItems( items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                try {
                                    if( which == 0 ) {
                                        showFragment( new ProfileFragment() );
                                    }
                                    if( which == 1 ) {
                                        showFragment( new SymbolsFragment() );
                                    }
                                    // Builds an email limited to mail apps through ACTION_SENDTO
                                    // and mailto:, with the app version as the subject and a body
                                    // listing the app version, OS version and device type.
                                    if( which == 2 ) {
                                        Intent intent = new Intent( Intent.ACTION_SENDTO);
                                        intent.setData( Uri.parse( "mailto:" ) );
                                        intent.putExtra( Intent.EXTRA_EMAIL, new String[]{ "contact@company.example" } );
                                        intent.putExtra( Intent.EXTRA_SUBJECT, PF_Device.getAppVersion( context ) );
                                        String text = "Enter feedback or suggestion here...\n" +
                                            "\n" +
                                            PF_Device.getAppVersion( context );
                                        text += "\n" + PF_Device.getOSVersion();
                                        text += "\n" + PF_Device.getDeviceType();
                                        intent.putExtra( Intent.EXTRA_TEXT, text );
                                        context.startActivity( Intent.createChooser( intent, "Send Feedback..." ) );
                                    }
                                } catch( Exception ex ) {
                                    PF_ErrorDialog.show( context, "Error", ex );
                                }
                            }
                        } )
                        .setPositiveButton( "Cancel", null )
                        .show();
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                } catch( Exception ex ) {
                    // If building or showing the dialog throws, the error is only logged and false
                    // is returned.
                    PF_Log.e( this, ex );
                }
                return false;
            }
        } );
        updateUI();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if( activity != null ) {
            // Returning to the menu closes any map still open; this is skipped when the fragment
            // has no activity.
            PF_MapService.getInstance( activity ).closeMap( activity );
        }
        // The update check runs on every resume, before the UI is refreshed from the current
        // config.
        PF_OrganisationService.getInstance( getApplication() ).checkForUpdates();
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is gone, because the fragment outlives its views
        // and would otherwise keep the old hierarchy.
        titleBar = null;
        tvTitle = null;
        tvSubtitle = null;
        viewPager = null;
        tTabs = null;
    }

    /**
     * Called by the Otto bus when this object is registered on it and an OrganisationChangeEvent
     * is posted.
     */
    @Subscribe
    public void OnOrganisationChange( OrganisationChangeEvent ev ) {
        final Activity activity = getActivity();
        if( activity == null ) {
            return;
        }
        // runOnUiThread makes updateUI, which changes views, run on the main thread whichever
        // thread posted the event.
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        } );
    }

    /**
     * Needs the views made in onCreateView; it returns early only when the fragment has no
     * activity.
     */
    private void updateUI() {
        FragmentActivity activity = getActivity();
        if( activity == null ) {
            return;
        }
        PF_OrganisationService organisationService = PF_OrganisationService.getInstance( activity );
        PF_Track track = PF_MyTrackService.getInstance( activity ).getTrack();

        // The tabs are rebuilt first so that showTabBar reflects the current organisation before
        // the strip and its shadow are shown or hidden together.
        pagerAdapter.updateTabs( activity );
        tTabs.setVisibility( pagerAdapter.showTabBar() ? View.VISIBLE : View.GONE );
        ivShadowBar.setVisibility( pagerAdapter.showTabBar() ? View.VISIBLE : View.GONE );

        PF_ConfigFile configFile = organisationService.getConfigFile();
        tvTitle.setTextColor( configFile.titleBarTextColor );
        tvSubtitle.setTextColor( configFile.titleBarTextColor );
        titleBar.setBackground( configFile.getTitleBarDrawable( getApplication() ) );

        tvTitle.setText( PF_Device.getAppVersion( getContext() ) );
        String subtitleText;
        // With an access code set, the subtitle is the configured title text alone. Otherwise the
        // track title goes in front: track "Crew 1" and text "Region" give "Crew 1 @ Region".
        if( configFile.accessCode != null ) {
            subtitleText = configFile.titleBarText;
        } else {
            subtitleText = String.format( "%s @ %s", track.getTitle( false ), configFile.titleBarText );
        }
        tvSubtitle.setText( subtitleText );
    }
}
