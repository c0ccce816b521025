/*
 * Adds a navigate button to feature menus. For track and map-point features, when the
 * organisation's position feature is on, the button opens a list of five external map services and
 * passes the feature's coordinate to whichever one is picked. featureButton builds one button
 * lazily and reuses it. Its onClick takes the coordinate and title from the feature and passes
 * them to showDialog. showDialog builds an adapter and an alert dialog whose click listener maps
 * the chosen row to one of the open methods. Each open method builds a URI, fires an ACTION_VIEW
 * intent and catches its own failures, so the user sees an error dialog instead of a crash.
 */
package com.brivero.firemapper.component.navigate_button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_FeatureButtonAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.PF_FeatureButton;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class PF_NavigateButtonComponent extends PF_Component implements PF_FeatureButtonAddon {

    /**
     * Built on the first call to featureButton and returned on every later call, so callers all
     * get the same button instance.
     */
    private PF_FeatureButton _navigateButton = null;

    @Override
    public PF_FeatureButton featureButton() {
        if(_navigateButton == null) {
            _navigateButton = new PF_FeatureButton() {
                @Override
                public boolean isButtonEnabled(Context context, PF_Feature feature) {
                    // Any feature other than a track or map point disables the button before the
                    // organisation service is consulted.
                    if(!(feature instanceof PF_Track) && !(feature instanceof PF_MapPoint)){
                        return false;
                    }

                    // For a track or map point, the button follows the organisation's
                    // positionFeature flag, so turning that flag off hides navigation for every
                    // feature.
                    return PF_OrganisationService.getInstance(context).getAppFeatures().positionFeature();
                }

                @Override
                public void onClick(Activity activity, PF_Feature feature) {
                    try{
                        // Map features are checked before tracks; a feature that matches neither
                        // branch reaches the throw and ends in the same error dialog as any other
                        // failure here.
                        if(feature instanceof PF_MapFeature){
                            showDialog(activity,
                                    ((PF_MapFeature) feature).getCoordinate(),
                                    feature.getTitle(false)
                                    );
                        } else if(feature instanceof PF_Track){
                            showDialog(activity,
                                    ((PF_Track) feature).coordinate,
                                    feature.getTitle(false)
                            );
                        } else {
                            throw new Exception("Unsupported Feature for Navigation");
                        }
                    } catch (Exception e) {
                        // Any exception from building the dialog, including one from reading the
                        // coordinate or title, is caught here and shown to the user instead of
                        // propagating.
                        PF_ErrorDialog.show(activity, "Unable to Navigate to Location!",e);
                    }

                }

                @Override
                public int getButtonDrawable(Context context, PF_Feature feature) {
                    return R.drawable.navigate_selector;
                }

                @Override
                public int getMenuDrawable(Context context, PF_Feature feature) {
                    return R.drawable.navigate_item;
                }

                @Override
                public int getOrder() {
                    // Sort key used to place this button among the other feature buttons.
                    return 60;
                }

                @Override
                public String getText(Context context, PF_Feature feature) {
                    return "Navigation To Feature";
                }

            };

        }

        return _navigateButton;
    }

    /**
     * Show the Dialog to open different maps
     */
    private void showDialog(final Context context, final LatLng latLng, final String title) {
        // Build an Adapter for the Dialog
        BaseAdapter baseAdapter = new BaseAdapter() {
            // The order of this array is shared with getDrawable and the dialog click listener:
            // each index from 0 to 4 must mean the same service in all three, so adding or
            // reordering a service means updating all three together.
            private String[] items = {
                    "Google Maps",
                    "Open Street Maps",
                    "Waze Maps",
                    "Flightradar 24",
                    "Windy"
            };

            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public String getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are cast back to PF_NavigationItemView, which works because this
                // getView is the only producer of rows for this adapter; a new row is built only
                // when there is none to reuse.
                PF_NavigationItemView iconTextView = (PF_NavigationItemView) convertView;
                if (iconTextView == null) {
                    iconTextView = new PF_NavigationItemView(context);
                }

                int drawable = getDrawable(position);
                String text = getItem(position);

                iconTextView.setItem(drawable, text);

                return iconTextView;
            }

            public int getDrawable(int position) {
                if(position == 0){
                    return R.drawable.google_maps;
                } else if(position == 1){
                    return R.drawable.open_street_maps;
                } else if(position == 2){
                    return R.drawable.waze_maps;
                } else if(position == 3){
                    return R.drawable.flight_radar;
                } else if(position == 4){
                    return R.drawable.windy;
                }
                // A position outside 0 to 4 yields resource id 0; this can only happen if items
                // grows without this method being extended.
                return 0;
            }

        };


        // Show the Dialog
        new AlertDialog.Builder(context)
                .setTitle("Navigate To Feature")
                .setAdapter(baseAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row index, in the same order as items; tapping "Waze
                        // Maps", for example, gives 2 and opens Waze.
                        if(which  == 0) {
                            openGoogleMaps(context, latLng, title);
                        } else if(which  == 1){
                            openOSM(context, latLng);
                        } else if(which  == 2){
                            openWaze(context, latLng);
                        } else if(which  == 3){
                            openFlightRadar24(context, latLng);
                        } else if(which  == 4){
                            openWindy(context, latLng);
                        }

                    }
                }).setPositiveButton("Cancel", null)
                .show();
    }


    /**
     * Open google maps to the correct position
     */
    private void openGoogleMaps(Context context, LatLng latLng, String title) {
        try {
            // Keeps only ASCII letters, digits and spaces, so brackets or symbols in the title
            // cannot break the label syntax; for example "Fire #3 (North)" becomes "Fire 3 North".
            // A null title throws here and falls into the catch.
            String labelToDisplay = title.replaceAll("[^A-Za-z0-9 ]", "");


            // The geo URI carries the coordinate in the query, with the label in brackets, e.g.
            // "geo:0,0?q=-33.8688,151.2093(Fire 3 North)", so the map drops a labelled pin rather
            // than centring on 0,0.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + latLng.latitude + "," + latLng.longitude + "(" + labelToDisplay + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Pinning the package means only the Google Maps app can handle the intent; if that
            // app is not installed, startActivity throws and the catch shows an error.
            mapIntent.setPackage("com.google.android.apps.maps");
            context.startActivity(mapIntent);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Open Google Maps", e);
        }
    }

    /**
     * Open OpenStreetMaps to correct position
     */
    private void openOSM(Context context, LatLng latLng) {
        try {
            // Locale.US forces a dot as the decimal separator, so the URL stays parseable in
            // locales that use a comma. %f prints six decimals, and the coordinate fills both the
            // directions target and the map centre at zoom 15.
            final String url = String.format(Locale.US,"https://www.openstreetmap.org/directions?from=&to=%f,%f#map=15/%f/%f&layers=C",
                    latLng.latitude,
                    latLng.longitude,
                    latLng.latitude,
                    latLng.longitude
            );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            context.startActivity(i);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Load Open Street Maps", e);
        }
    }

    /**
     * Open Waze to correct position
     */
    private void openWaze(Context context, LatLng latLng) {
        try {
            // navigate=yes asks Waze to start route guidance to the point rather than only show
            // it.
            final String url = String.format(Locale.US,"https://waze.com/ul?ll=%f,%f&navigate=yes",
                    latLng.latitude,
                    latLng.longitude
            );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            context.startActivity(i);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Open Waze Maps", e);
        }
    }

    private void openFlightRadar24(Context context, LatLng latLng) {
        try {
            // %.02f rounds to two decimals, so -33.8688 becomes -33.87, followed by a fixed 13 in
            // the path.
            final String url = String.format(Locale.US,"https://www.flightradar24.com/%.02f,%.02f/13",
                    latLng.latitude,
                    latLng.longitude
            );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            context.startActivity(i);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Open Flightradar 24", e);
        }
    }

    private void openWindy(Context context, LatLng latLng) {
        try {
            // Four decimals are kept here, so 151.20929 becomes 151.2093, followed by a fixed 14.
            final String url = String.format(Locale.US,"https://www.windy.com/?%.04f,%.04f,14",
                    latLng.latitude,
                    latLng.longitude
            );
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));

            context.startActivity(i);
        } catch (Exception e) {
            PF_ErrorDialog.show(context, "Unable to Open Windy", e);
        }
    }
}
