/*
 * Replaces the insecure RFCOMM socket call of Robolectric's Bluetooth device shadow with its
 * secure one, so both calls yield one shadowed socket.
 */
package com.brivero.firemapper.tracks;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric's Bluetooth device shadow, answering the insecure RFCOMM call the app makes with
 * the same shadowed socket as the secure one, so a test can feed its input stream.
 */
@Implements(BluetoothDevice.class)
public class NmeaDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Both calls use the inherited shadow method, so a test that feeds the socket's input
        // stream reaches the app by either call.
        return createRfcommSocketToServiceRecord(uuid);
    }
}
