/*
 * Writes a map photo's position, heading, speed, capture time, device details and title with notes
 * into the EXIF tags of the image file at the given path, then saves them to that file. Any
 * exception is logged and swallowed, so callers get no failure signal and the file may be left
 * without the new tags.
 */
package com.brivero.firemapper.component.map;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PF_ExifInfo
{
    public static void writeExif(Context context, String path, PF_MapPhoto mapPhoto)
    {
        try
        {
            ExifInterface exif = new ExifInterface(path);
            LatLng coordinates = mapPhoto.getCoordinate();
            exif.setLatLong(coordinates.latitude, coordinates.longitude);
            exif.setAttribute(ExifInterface.TAG_GPS_MAP_DATUM, "WGS-84");

            // Only headings in the range 0 to below 360 are written; the cast truncates, so 123.7
            // becomes "123.00".
            if (mapPhoto.rotation >= 0 && mapPhoto.rotation < 360)
            {
                exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF, "M");
                exif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, String.valueOf((int) mapPhoto.rotation) + ".00");
            }
            if (mapPhoto.userSpeed >= 0)
            {
                // Speed is stored in m/s and written in km/h
                exif.setAttribute(ExifInterface.TAG_GPS_SPEED_REF, "K");
                // The value is multiplied by 3.6, so 2.5 m/s is written as "9.00"; Locale.US keeps
                // the decimal point a dot.
                exif.setAttribute(ExifInterface.TAG_GPS_SPEED, String.format(Locale.US, "%.2f", mapPhoto.userSpeed * 3.6f));
            }
            if (mapPhoto.created != null)
            {
                // This is the colon-separated EXIF date pattern, formatted in the device's default
                // time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                String formatted = dateFormat.format(mapPhoto.created);
                exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, formatted);
            }

            exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, "Device ID: " + PF_Device.getDeviceID(context)
                    + "\nDevice Name: " + PF_Device.getDeviceName(context)
                    + "\nDevice Type: " + PF_Device.getDeviceType()
                    + "\nApp Version: " + PF_Device.getAppVersion(context));

            String title = mapPhoto.getTitle(false);
            // The notes are appended on a new line below the title; notes must not be null here.
            if (mapPhoto.notes.length() > 0)
                title += "\n" + mapPhoto.notes;
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, title);

            // No tag reaches the file until this call, so an exception in any earlier step leaves
            // the file unchanged.
            exif.saveAttributes();
        }
        catch (Exception e)
        {
            PF_Log.e("PF_ExifInfo", e);
        }
    }
}
