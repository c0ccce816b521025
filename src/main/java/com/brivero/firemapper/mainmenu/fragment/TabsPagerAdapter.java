/*
 * Supplies the main menu's pager pages from the organisation's license and sharing state.
 * updateTabs copies that state into four flags and calls notifyDataSetChanged, and the pager then
 * re-queries the methods below against the new flags. When a license is required, revoked or
 * expired the pager holds one status page; otherwise it holds one or two map pages. Until
 * updateTabs runs every flag is false, so a single map page is shown.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.license.PF_ExpiredFragment;
import com.brivero.firemapper.component.license.PF_LicenseFragment;
import com.brivero.firemapper.component.license.PF_RevokedFragment;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private boolean licenseRequired;

    private boolean licenseExpired;

    private boolean licenseRevoked;

    private boolean sharingEnabled;

    TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The flags are only snapshots, so this must run whenever license or sharing state may have
     * changed; notifyDataSetChanged is what makes the pager ask again.
     */
    void updateTabs(Context context) {
        PF_OrganisationService organisationService =  PF_OrganisationService.getInstance(context);
        PF_ConfigFile configFile = organisationService.getConfigFile();
        licenseRequired = organisationService.isLicenseRequired();
        licenseExpired = configFile.isExpired();
        licenseRevoked = configFile.revoked;
        sharingEnabled = configFile.appFeatures.mapSharing();
        notifyDataSetChanged();
    }
    @Override
    public long getItemId(int position) {
        if (licenseRequired) {
            return 20L;
        } else if (licenseRevoked) {
            return 21L;
        } else if (licenseExpired) {
            return 22L;
        } else {
            return position;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if (licenseRevoked) {
            if (object instanceof PF_RevokedFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        } else if (licenseExpired) {
            if (object instanceof PF_ExpiredFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        } else if (licenseRequired) {
            if (object instanceof PF_LicenseFragment) {
                return POSITION_UNCHANGED;
            } else {
                return POSITION_NONE;
            }
        } else if (object instanceof MapsFragment){
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Fragment getItem(int i) {
        if (licenseRequired) {
            return new PF_LicenseFragment();
        } else if (licenseRevoked) {
            return new PF_RevokedFragment();
        } else if (licenseExpired) {
            return new PF_ExpiredFragment();
        } else {
            switch (i) {
                case 1:
                    return MapsFragment.getInstance(true);
                default:
                    return MapsFragment.getInstance(false);
            }
        }
    }

    @Override
    public int getCount() {
        if (licenseRequired) {
            return 1;
        } else if (licenseRevoked) {
            return 1;
        } else if (licenseExpired) {
            return 1;
        } else if (!sharingEnabled) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (licenseRevoked) {
            return "Access Code Revoked";
        } else if (licenseExpired) {
            return "Access Code Expired";
        } else if (licenseRequired) {
            return "License Required";
        } else {
            switch (position) {
                case 0:
                    return "Private Maps";
                case 1:
                    return "Shared Maps";
                default:
                    // Outside a status state, positions other than 0 and 1 are logged and get a
                    // null title.
                    PF_Log.e(this, "Unexpected tab");
                    return null;
            }
        }
    }

    boolean showTabBar() {
        return getCount() > 1;
    }

}
