/*
 * Static helpers that read device facts for status reports: connectivity, OS, model, locale, app
 * version, battery, power saving, time zone, screen size and hardware features. Device ID, device
 * name, app version and OS version are kept in static fields after their first lookup, so later
 * calls in the same process return the same value. The device ID is also saved to a private file
 * named id so it survives restarts. The ID, name, version, battery and feature lookups catch
 * exceptions, log them and return a fallback value instead of throwing.
 */
package com.brivero.firemapper.component.my_track;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.PF_Log;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class PF_Device {

    private static String deviceName;
    private static String appVersion;
    private static int deviceID;
    /**
     * Public, but null until getOSVersion first fills it.
     */
    public static String osVersion;

    /**
     * Also reports true while a connection is still being set up. Returns false when there is no
     * connectivity service or no active network.
     */
    public static boolean hasInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }

        return netInfo.isConnectedOrConnecting();
    }

    public static String getOSVersion() {
        if (osVersion != null) {
            return osVersion;
        }

        // Produces text of the form "Android <release> (<SDK level>)".
        osVersion = "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        osVersion = osVersion.trim();
        return osVersion;
    }
    public static String getDeviceType() {
        return android.os.Build.MODEL;
    }

    /**
     * Zero marks "not loaded yet", so the first call reads the file and later calls return the
     * cached field.
     */
    public static int getDeviceID(Context context) {
        // cache for speed
        if (deviceID != 0) {
            return deviceID;
        }

        try {
            DataInputStream dis = new DataInputStream(context.openFileInput("id"));
            // Reading fails on a first run with no file yet, or on a short file. Control then
            // falls to the catch, which makes a new random ID.
            deviceID = Math.abs(dis.readInt());
            dis.close();

        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            deviceID = Math.abs(new Random().nextInt());
            // If saving fails, the new ID is still cached in memory. A later process will then
            // make a different ID.
            try {
                DataOutputStream dos = new DataOutputStream(context.openFileOutput("id", Context.MODE_PRIVATE));
                dos.writeInt(deviceID);
                dos.close();
            } catch (Exception writeException) {
                PF_Log.e("PF_Device", writeException);
            }
        }
        return deviceID;
    }

    /**
     * The Bluetooth adapter name is used only when BLUETOOTH_CONNECT is granted. Otherwise, or on
     * any exception, the name falls back to "Android Device". That fallback is cached too, so a
     * permission granted later is not picked up in this process.
     */
    public static String getDeviceName(Context context) {
        if (deviceName != null) {
            return deviceName;
        }
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                deviceName = bluetoothAdapter.getName();
            }
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
        }

        if (deviceName != null) {
            deviceName = deviceName.trim();
        }
        else {
            deviceName = "Android Device";
        }
        return deviceName;
    }

    public static String getLocale() {
        Locale locale = Locale.getDefault();
        // Returns the locale's name in the default language, for example "English (Australia)"
        // rather than a language code.
        return locale.getDisplayName();
    }

    /**
     * The result is cached after the first call, whether it came from the package info or the
     * error fallback.
     */
    public static String getAppVersion(Context context) {
        if (appVersion != null) {
            return appVersion;
        }

        try {
            android.content.pm.PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = "FireMapper Enterprise "+ pInfo.versionName;

        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            appVersion = "FireMapper - UNKNOWN VERSION!!";
        }
        appVersion = appVersion.trim();

        return appVersion;
    }

    /**
     * Builds space-separated words for charging source, charge state, battery health problems and
     * power saving. For example, an unplugged discharging battery in good health with power saving
     * off gives "Discharging". Any exception returns "Device Status Error" instead.
     */
    public static String getDeviceStatus(Context context) {
        try {
            String status = "";
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // With a null receiver, registerReceiver registers nothing and just returns the last
            // sticky battery broadcast. A null result gives an empty status string.
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            if (batteryStatus == null) {
                return status;
            }

            // The -1 default matches none of the plug, status or health constants, so a missing
            // extra adds no words.
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            if (usbCharge) status += "USB ";
            boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
            if (acCharge) status += "AC ";
            boolean wirelessCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            if (wirelessCharge) status += "Wireless ";

            int batteryStat = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = batteryStat == BatteryManager.BATTERY_STATUS_CHARGING;
            if (isCharging) status += "Charging ";
            boolean isFull = batteryStat == BatteryManager.BATTERY_STATUS_FULL;
            if (isFull) status += "Charged (Full) ";
            boolean isDischarging = batteryStat == BatteryManager.BATTERY_STATUS_DISCHARGING;
            if (isDischarging) status += "Discharging ";

            int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            boolean isOverheat = health == BatteryManager.BATTERY_HEALTH_OVERHEAT;
            if (isOverheat) status += "Battery Overheat! ";
            boolean isDead = health == BatteryManager.BATTERY_HEALTH_DEAD;
            if (isDead) status += "Dead Battery! ";
            boolean isOverVoltage = health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE;
            if (isOverVoltage) status += "Over Voltage! ";
            boolean isUnspecFailure = health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE;
            if (isUnspecFailure) status += "Battery Failure! ";
            boolean isCold = health == BatteryManager.BATTERY_HEALTH_COLD;
            if (isCold) status += "Battery Cold!";

            // check the general Power Save Mode
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null && powerManager.isPowerSaveMode()) {
                status += " (Power Saving Mode enabled) ";
            }

            // trim drops the trailing space left by the last appended word.
            return status.trim();
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return "Device Status Error";
        }
    }

    /**
     * Returns the charge percentage as level * 100 / scale, cut down to an int. For example, level
     * 1 on scale 3 gives 33.33, returned as 33.
     */
    public static int getBatteryLevel(Context context){
        // get an approximation of the Battery Level
        try {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                float levelF = (100.0f * level) / scale;
                // Results outside 0 to 100 fall through to -1. A zero scale gives infinity or NaN,
                // which fails this check.
                if (levelF >= 0.0f && levelF <= 100.0f) {
                    return (int) levelF;
                }
            }

        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
        }

        return -1;
    }

    /**
     * Returns true on the system power-save mode or on either of two vendor system settings equal
     * to "1". TextUtils.equals treats a missing (null) setting as not equal.
     */
    public static boolean isLowPowerMode(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // check the general Power Save Mode (all devices)
        if (powerManager != null && powerManager.isPowerSaveMode()) return true;

        // Additional vendor specific Power Save Mode settings
        if (TextUtils.equals(Settings.System.getString(context.getContentResolver(), "psm_switch"),"1")) return true;

        return TextUtils.equals(Settings.System.getString(context.getContentResolver(), "powersaving_switch"),"1");

    }

    public static String getTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        // The offset is for the current instant, so it includes daylight saving. It is divided as
        // a double, so zones with part-hour offsets keep the fraction.
        return tz.getID() + "(" + (tz.getOffset(System.currentTimeMillis()) / (double) PF_IntervalFormat.HOUR_MILLISECONDS) + ")";
    }

    public static String getDeviceInfo(Context context) {
        // A single " | "-separated summary line built from the cached version strings, the model
        // and the time zone.
        return getAppVersion(context) + " | " + getDeviceType() + " | " + getOSVersion() + " | " + getTimeZone();
    }

    public static String getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // System resources describe the whole display, independent of this app's configuration.
        // Width comes first, so the order follows the current orientation.
        return metrics.widthPixels + " x " + metrics.heightPixels  + " (DPI " + metrics.densityDpi + ")";
    }

    /**
     * Each has* check asks the package manager whether the device declares the given feature. An
     * exception is logged and reported as the feature being absent.
     */
    public static boolean hasAccelerometer(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasCompass(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasGyroscope(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasBluetooth(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasWiFi(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasCamera(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasPhone(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }

    public static boolean hasGPS(Context context) {
        try {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        } catch (Exception e) {
            PF_Log.e("PF_Device", e);
            return false;
        }
    }
}
