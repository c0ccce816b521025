/*
 * Maps a coordinate inside a fixed box of latitude and longitude to a four-digit sheet number. It
 * then looks up the sheet's name in a string-array resource. getMapID does the grid arithmetic,
 * and getMapName(String) fills a static table from the resource on its first call. The two LatLng
 * helpers join name and id, and return empty outside the box or when the sheet has no name.
 */
package com.brivero.pocketfire.index;

import android.content.Context;

import com.brivero.firemapper.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class PF_Map100k {
    private static Map<String, String> indexMap = null;

    public static String getMapName(Context context, String index){
        if (indexMap == null) {
            indexMap = new HashMap<>();
            for (String mapName: context.getResources().getStringArray(R.array.map100k)){
                String [] map = mapName.split("\\|");
                indexMap.put(map[0], map[1]);
            }
        }

        // Both sides are compared after uppercasing and dropping anything that is not a letter or
        // digit, so "79-22" and "7922" find the same entry.
        index = index.toUpperCase().replaceAll("[^A-Z0-9]", "");

        String mapName = indexMap.get(index);
        if (mapName != null) return mapName;
        return "";
    }

    public static String getMapID(LatLng location){
        if (!(location.longitude > 112.80 && location.longitude < 154.00 && location.latitude < -10.00 && location.latitude > -39.20))
            return "";

        // Work out Column and Row Number
        int col = (int) (Math.floor(location.longitude * 2) - 211);
        // Columns and rows are each half a degree wide. For longitude 145.0 and latitude -37.8,
        // col = 290 - 211 = 79 and row = 97 - floor(75.6) = 22, which gives "7922".
        int row = (int) (97 - Math.floor(location.latitude * -2));

        // Create Map Number
        return  String.format("%02d%02d", col, row);
    }

    public static String getMapReference(Context context, LatLng location){
        String mapID = getMapID(location);
        if (mapID.length() > 0) {
            String mapName = getMapName(context, mapID);
            if (mapName.length()>0)
                return mapName + "\n" + mapID;
        }
        return "";
    }
    public static String getMapName(Context context, LatLng location){
        String mapID = getMapID(location);
        if (mapID.length() > 0) {
            String mapName = getMapName(context, mapID);
            if (mapName.length()>0)
                return mapName + " (" + mapID + ")";
        }
        return "";
    }
}
