/*
 * Exchanges track positions with other devices by UDP broadcast on one fixed port. The constructor
 * opens the socket, gathers broadcast addresses and starts a low-priority thread. That thread
 * decodes each incoming datagram with PF_TrackDecoder and hands accepted tracks to the
 * PF_SocketListener. Outgoing tracks go through a single-thread executor, which encodes them into
 * one shared buffer with PF_TrackEncoder and sends a copy to every broadcast address. The running
 * flag, the socket and _trackID are shared between the caller, the receive thread and the
 * executor. close() stops all three, and nothing in the class opens the socket again.
 */
package com.brivero.firemapper.component.network_tracks;

import android.content.Context;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages UDP socket on network to receive and send position data
 */

public class PF_NetworkSocket
{
    /**
     * Both sending and receiving use this port, so every device listens on it and broadcasts to
     * it; binding fails if the port is already in use.
     */
    private static final int UDP_PORT = 19475;

    private DatagramSocket socket;
    /**
     * Reused for every send; only the executor thread touches it, so sends never overlap.
     */
    private DatagramPacket _sendPacket;
    private PF_TrackEncoder _encoder;
    private boolean running;
    private ExecutorService _executor;
    private long _deviceID;
    /**
     * ID of the last track sent, so the receive loop can drop packets carrying our own track.
     */
    private long _trackID;
    private List<InetAddress> _addresses;

    /**
     * Callbacks run on the receive thread. getTrack must return a track; a null result throws
     * inside the loop, which ends it and closes the socket.
     */
    public interface PF_SocketListener
    {
        void onTrackReceived(PF_Track track);
        PF_Track getTrack(int trackID, PF_TrackCategory category);
        void onSocketError(Exception ex);
    }

    public PF_NetworkSocket(Context context, final PF_SocketListener listener) throws Exception
    {
        socket = new DatagramSocket(UDP_PORT);
        socket.setTrafficClass(0x10);      // Low delay
        socket.setBroadcast(true);

        // 597 bytes is the fixed packet size: three header bytes followed by fields up to offset
        // 596.
        byte[] sendBuffer = new byte[597];
        _encoder = new PF_TrackEncoder(sendBuffer);
        _sendPacket = new DatagramPacket(sendBuffer, 597);
        _sendPacket.setPort(UDP_PORT);

        _executor = Executors.newSingleThreadExecutor();

        _deviceID = PF_Device.getDeviceID(context);

        running = true;
        updateAddresses();
        Thread receiveThread = new Thread(new Runnable() {
            public void run() {
                try
                {
                    // The buffer is larger than a packet so an oversized datagram reports a length
                    // above 597 and is rejected, rather than being cut to 597 and accepted.
                    byte[] receiveBuffer = new byte[610];
                    PF_TrackDecoder decoder = new PF_TrackDecoder(receiveBuffer);
                    DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, 610);
                    while (running)
                    {
                        socket.receive(receivePacket);
                        if (receivePacket.getLength() != 597)
                            continue;
                        if (!decoder.validHeader())
                            continue;
                        // Does this message have any time to live
                        long now = System.currentTimeMillis();
                        if (decoder.readExpiresTime() < now)
                            continue;
                        // Skip empty track IDs and our own track
                        int trackID = decoder.getTrackID();
                        if (trackID == 0 || trackID == _trackID)
                            continue;
                        // Is this from me?
                        if (decoder.getDeviceID() == _deviceID)
                            continue;
                        // An unknown category code gives null, and the packet is dropped before
                        // any listener call.
                        PF_TrackCategory category = decoder.readTrackCategory();
                        if (category == null)
                            continue;
                        // If this is future dated then ignore it
                        long updated = decoder.readUpdatedTime();
                        // PF_IntervalFormat.MINUTE_MILLISECONDS of tolerance lets a sender's clock
                        // run slightly ahead of ours.
                        if (updated > now + PF_IntervalFormat.MINUTE_MILLISECONDS)
                            continue;
                        // A placeholder is always filled, including its identity fields. An
                        // existing track is only overwritten by a newer packet, so late or
                        // duplicate packets cannot roll it back.
                        PF_Track track = listener.getTrack(trackID, category);
                        if (track.placeholder)
                            decoder.readTrack(track);
                        else if (updated > track.updatedTime)
                            decoder.readTrack(track);
                        // The listener is notified even when an older packet left the track
                        // unchanged.
                        listener.onTrackReceived(track);
                    }
                }
                catch (Exception ex)
                {
                    // When close() ends the loop by closing the socket, receive throws with
                    // running already false, so a normal shutdown is not reported as an error.
                    if (running)
                    {
                        PF_Log.e(this, ex);
                        listener.onSocketError(ex);
                    }
                    close();
                    running = false;
                }
            }
        });
        receiveThread.setPriority(Thread.MIN_PRIORITY);
        receiveThread.setName("PF_NetworkSocket");
        receiveThread.start();
    }

    /**
     * Collects the broadcast address of every interface address, skipping those without one such
     * as IPv6. Sends reach only addresses gathered here, so call again when interfaces change.
     */
    public void updateAddresses()
    {
        List<InetAddress> addresses = new ArrayList<>();
        try
        {
            Enumeration<NetworkInterface> list = NetworkInterface.getNetworkInterfaces();
            while (list.hasMoreElements())
            {
                NetworkInterface iface = list.nextElement();
                List<InterfaceAddress> infaces = iface.getInterfaceAddresses();
                for (InterfaceAddress address : infaces)
                {
                    InetAddress broadcast = address.getBroadcast();
                    if (broadcast != null)
                        addresses.add(broadcast);
                }
            }
        }
        catch (Exception ex)
        {
            PF_Log.e(this, ex);
        }
        // A new list is assigned instead of the old one being changed, so a send loop iterating
        // the previous list is undisturbed. After an exception the list holds whatever was found
        // before it.
        _addresses = addresses;
    }

    /**
     * Queues the broadcast and returns at once; the track's fields are read when the task runs,
     * not at call time.
     */
    public synchronized void sendTrack(final PF_Track track)
    {
        // Recorded first so the receive loop ignores packets carrying our own track ID.
        _trackID = track.trackID;
        // The socket may already have been closed after a receive error
        if (_executor == null)
            return;
        _executor.execute(new Runnable() {
            public void run() {
                try
                {
                    // close() may run between queuing and execution; these checks turn a queued
                    // task into a no-op after close.
                    if (!running)
                        return;
                    if (socket == null)
                        return;
                    _encoder.encodeTrack(track);
                    for (InetAddress address : _addresses)
                    {
                        _sendPacket.setAddress(address);
                        socket.send(_sendPacket);
                    }
                }
                catch (Exception ex)
                {
                    PF_Log.e(this, ex);
                }
            }
        });
    }

    /**
     * Synchronized with sendTrack so no task is queued on an executor that is being shut down. It
     * is also called from the receive thread after an error.
     */
    public synchronized void close()
    {
        // Cleared first so the receive thread treats the exception from the closing socket as a
        // normal stop.
        running = false;
        try
        {
            if (_executor != null)
            {
                // shutdown() still runs queued tasks, but they return early because running is
                // false.
                _executor.shutdown();
                _executor = null;
            }
        }
        catch (Exception ex)
        {
            PF_Log.e(this, ex);
        }
        try
        {
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }
        catch (Exception ex)
        {
            PF_Log.e(this, ex);
        }
        _sendPacket = null;
    }
}
