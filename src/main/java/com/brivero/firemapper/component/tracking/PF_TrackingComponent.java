/*
 * Recentres the Google map on a selected track when the organisation's tracking feature is on.
 * onLoadLayout captures the map and reads the tracking flag once, and onUnloadLayout drops the map
 * reference that both checks in onFeatureSelected depend on. The selection handler posts its work
 * to the main looper, builds extents from the current map view, pads them by -30 and asks the map
 * service to move only when the track's coordinate falls outside those extents.
 */
package com.brivero.firemapper.component.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public class PF_TrackingComponent extends PF_Component implements PF_SelectFeatureAddon, PF_LayoutAddon
{
    /**
     * Set in onLoadLayout and cleared in onUnloadLayout; while it is null, selections are ignored.
     */
    private GoogleMap _googleMap;
    /**
     * Read from the organisation's app features at layout load and not refreshed until the next
     * onLoadLayout.
     */
    private boolean _tracking;

    public PF_TrackingComponent()
    {
    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout mapView)
    {
    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout mapView, GoogleMap googleMap)
    {
        _googleMap = googleMap;
        PF_OrganisationService organisationService = PF_OrganisationService.getInstance(activity);
        _tracking = organisationService.getAppFeatures().tracking();
    }

    @Override
    public void onUnloadLayout(Activity activity)
    {
        _googleMap = null;
    }

    @Override
    public void onFeatureSelected(final Context context, PF_Feature feature)
    {
        if (_googleMap == null)
            return;

        if (!_tracking)
            return;

        // Only tracks move the map; any other feature type is ignored.
        if (feature instanceof PF_Track)
        {
            final LatLng coord = ((PF_Track) feature).coordinate;
            // GoogleMap must be used on the main thread, so the extents check and camera move are
            // posted to the main looper instead of running on the caller's thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The layout may have been unloaded between posting and running, so the map
                    // reference is checked again here.
                    if (_googleMap == null)
                        return;

                    PF_Extents mapExtents = PF_Extents.fromGoogleMap(_googleMap);
                    if (!mapExtents.isValid())
                        return;

                    // The -30 padding makes the test apply to the padded area, so a track sitting
                    // just inside the edge still counts as outside.
                    mapExtents = mapExtents.addPadding(-30);
                    if (!mapExtents.contains(coord))
                    {
                        PF_MapService mapService = PF_MapService.getInstance(context);
                        mapService.moveMapToLocation(coord);
                    }
                }
            });
        }
    }
}
