/*
 * Gives the sheet id for one eighth of a half-degree grid cell: the four-digit column and row, a
 * digit from 1 to 4 and a letter N or S. It also finds the sheet's name in a string-array
 * resource. getMapName(String) fills a static table from the resource on its first call and looks
 * up the normalized id. The LatLng helpers join name and id, and return empty outside the box or
 * when no name is found.
 */
package com.brivero.pocketfire.index;

import android.content.Context;

import com.brivero.firemapper.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class PF_Map25k {
    private static Map<String, String> indexMap = null;

    public static String getMapName(Context context, String index){
        if (indexMap == null) {
            indexMap = new HashMap<>();
            for (String mapName: context.getResources().getStringArray(R.array.map25k)){
                String [] map = mapName.split("\\|");
                indexMap.put(map[0], map[1]);
            }
        }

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
        // latAreaMin is the cell's north edge in half-degree units, so latAreaSub is how far south
        // of that edge the point lies, from 0 up to just below 1. Latitude -37.8 gives ceil(-75.6)
        // = -75, and 75.6 - 75 = 0.6.
        double latAreaSub = location.latitude * -2 + latAreaMin;

        // Work out the Sub Area
        double lngAreaSub = location.longitude * 2  - Math.floor(location.longitude * 2);
        // This is 0 for the western half of the cell and 1 for the eastern half. Longitude 145.1
        // gives a fraction of 0.2, and floor(0.4) = 0.
        int lngAreaNumber = (int) Math.floor(lngAreaSub * 2);
        int areaSub = 0;
        char letter = '?';

        // Work out the SubArea and Letter
        int latAreaNumber = (int) Math.floor(latAreaSub * 4);
        // Quarters 0 and 1 make the northern half, numbered 4 in the west and 1 in the east.
        // Quarters 2 and 3 make the southern half, numbered 3 in the west and 2 in the east. Even
        // quarters take N and odd ones take S. Latitude -37.8 and longitude 145.1 give quarter 2
        // and the id "7922-3N", which is looked up as "79223N". If no case matches, the letter
        // stays '?' and the digit stays 0.
        switch (latAreaNumber){
            case 0 :
                letter = 'N';
                areaSub = lngAreaNumber == 0 ? 4 : 1;
                break;
            case 1 :
                letter = 'S';
                areaSub = lngAreaNumber == 0 ? 4 : 1;
                break;
            case 2 :
                letter = 'N';
                areaSub = lngAreaNumber == 0 ? 3 : 2;
                break;
            case 3 :
                letter = 'S';
                areaSub = lngAreaNumber == 0 ? 3 : 2;
                break;
        }

        // Work out Column and Row Number
        int col = (int) (Math.floor(location.longitude * 2) - 211);
        int row = (int) (97 - Math.floor(location.latitude * -2));

        // Create Map Number
        return  String.format("%02d%02d-%d%c", col, row, areaSub, letter);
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
