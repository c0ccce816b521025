/*
 * Reverse-geocodes one coordinate off the main thread and hands a short address string to a
 * subclass. Building the object is the only call needed, because the constructor starts an
 * AsyncTask at once. The background step asks the platform Geocoder for a single match and joins
 * its first address line and its locality. onPostExecute then passes the result, which is null on
 * failure or when nothing matched, to addressAvailable along with the target given to the
 * constructor.
 */
package com.brivero.pocketfire.geocode;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.brivero.firemapper.PF_Log;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public abstract class PF_Geocoder<T> {
    private Context mContext;
    private T mTarget;

    /**
     * Called on the main thread once the lookup ends. address is null when the geocoder threw or
     * found no match. It is an empty string when the match had neither a line nor a locality.
     */
    public abstract void addressAvailable(T target, String address);

    protected PF_Geocoder(LatLng coordinate, Context context, T target){
        mContext = context;
        mTarget = target;
        new AsyncTask<LatLng, Void, String>() {

            @Override
            protected String doInBackground(LatLng... params) {
                Geocoder geocoder = new Geocoder(mContext);
                try {
                    List<Address> addressList = geocoder.getFromLocation(params[0].latitude, params[0].longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        // sending back first address line and locality
                        String result = "";
                        // Line 0 is taken whenever the max index is zero or above, so an address
                        // holding exactly one line contributes that line and its locality.
                        if (address.getMaxAddressLineIndex() >= 0)
                            result = address.getAddressLine(0);
                        if (address.getLocality() != null) {
                            // The comma goes in only when a first line was taken, so a match that
                            // has just a locality yields the locality alone.
                            if (result.length() > 0) result += ", ";
                            result += address.getLocality();
                        }
                        return result;
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String address) {
                super.onPostExecute(address);
                addressAvailable(mTarget, address);
            }
        }.execute(coordinate);
    }
}
