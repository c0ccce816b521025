/*
 * Builds attachment file names from a timestamp and an optional suffix. Tracks use their update
 * time. Other map features use their updated, created or current time plus an ID tag. Any other
 * feature gets the fixed name "feature".
 */
package com.brivero.pocketfire.intent;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_Track;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PF_FileName {
    public static String getFileName(PF_Feature feature, String suffix){
        if (suffix == null) suffix = "";
        if (suffix.length()>0) suffix = "_" + suffix;
        if (feature instanceof PF_Track) {
            PF_Track track = (PF_Track) feature;
            // updatedTime is passed to new Date(long), so it is taken as milliseconds since the
            // epoch.
            return getFileName(new Date(track.updatedTime), suffix);
        } else if (feature instanceof PF_MapFeature) {
            PF_MapFeature point = (PF_MapFeature) feature;
            if (point.updated != null) {
                // Use the updated date
                return getFileName(point.updated, "_ID" + point.localID + suffix);
            } else if (point.created != null) {
                // Use the created date
                return getFileName(point.created, "_ID" + point.localID + suffix);
            } else {
                // Use the current date
                return getFileName(new Date(),  "_ID" + point.localID + suffix);
            }
        } else {
            PF_Log.e("PF_FileName", "Invalid feature type");
        }
        return "feature";
    }

    /**
     * A non-empty suffix gains one more leading underscore here, so the "_ID12" built above ends
     * the name as "___ID12", after the pattern's own trailing underscore.
     */
    public static String getFileName(Date date, String suffix){
        if (suffix == null) suffix = "";
        if (suffix.length()>0) suffix = "_" + suffix;
        // Output file naming - Remove other characters
        String nameFormat = "dMMMyyyy_HHmm_";
        // Locale.US keeps the month abbreviation in English on any device. The regex then removes
        // everything except word characters, commas, whitespace and hyphens, so underscores
        // remain.
        String fileName = new SimpleDateFormat(nameFormat, Locale.US).format(date) + suffix;
        fileName = fileName.replaceAll("[^\\w,\\s-]+", "");
        return fileName;
    }
}
