/*
 * Gives the sheet id for the northern or southern half of a half-degree grid cell, written as the
 * four-digit column and row followed by "-N" or "-S". It also finds the sheet's name in a
 * string-array resource. getMapName(String) builds a static table from the resource on its first
 * call. The LatLng helpers join name and id, and return empty outside the box or when no name is
 * found.
 */
package com.brivero.pocketfire.index;

import android.content.Context;

import com.brivero.firemapper.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class PF_Map50k {
    private static Map<String, String> indexMap = null;

    public static String getMapName(Context context, String index){
        if (indexMap == null) {
            indexMap = new HashMap<>();
            for (String mapName: context.getResources().getStringArray(R.array.map50k)){
                String [] map = mapName.split("\\|");
                indexMap.put(map[0], map[1]);
            }
        }

        // Uppercasing and removing anything that is not a letter or digit turns an id such as
        // "7922-S" into the key "7922S".
        index = index.toUpperCase().replaceAll("[^A-Z0-9]", "");

        String mapName = indexMap.get(index);
        if (mapName != null) return mapName;
        return "";
    }

    public static String getMapID(LatLng location){
        if (!(location.longitude > 112.80 && location.longitude < 154.00 && location.latitude < -10.00 && location.latitude > -39.20))
            return "";

        // Work out the Attention Area Number (Up to 4 Areas)
        double latAreaMin = Math.ceil(location.latitude * 2);
        // This is the distance south of the cell's north edge in half-degree units, from 0 up to
        // just below 1. Latitude -37.8 gives 75.6 + ceil(-75.6) = 0.6.
        double latAreaSub = location.latitude * -2 + latAreaMin;

        // Work out the Letter
        char letter = '?';
        int latAreaNumber = (int) Math.floor(latAreaSub * 4);
        // The northern two quarters give N and the southern two S, so 0.6*4 = 2 gives 'S'.
        switch (latAreaNumber){
            case 0 :
                letter = 'N';
                break;
            case 1 :
                letter = 'N';
                break;
            case 2 :
                letter = 'S';
                break;
            case 3 :
                letter = 'S';
                break;
        }

        // Work out Column and Row Number
        int col = (int) (Math.floor(location.longitude * 2) - 211);
        // For longitude 145.0 and latitude -37.8 the id becomes "7922-S". If no case matched, the
        // letter stays '?'.
        int row = (int) (97 - Math.floor(location.latitude * -2));

        // Create Map Number
        return  String.format("%02d%02d-%c", col, row, letter);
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
