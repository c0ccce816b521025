/*
 * Reads the fixed 597-byte track packet written by PF_TrackEncoder, field by field at fixed
 * offsets. Numbers are big-endian, floats are their raw IEEE bits, and strings are a length byte
 * followed by a fixed area of one byte per character. The receive loop first calls the small
 * readers to filter a packet cheaply, then readTrack to copy fields into a PF_Track. The decoder
 * keeps no state of its own, so every read reflects whatever the last receive left in the shared
 * buffer.
 */
package com.brivero.firemapper.component.network_tracks;

import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.google.android.gms.maps.model.LatLng;

public class PF_TrackDecoder
{
    private final byte[] _packet;

    PF_TrackDecoder(byte[] packet)
    {
        _packet = packet;
    }

    int getTrackID()
    {
        return readInt(3);
    }

    int getDeviceID()
    {
        // The same four bytes readTrack stores as track.deviceID.
        return readInt(351);
    }

    boolean validHeader()
    {
        // Matches the three bytes the encoder constructor writes into every packet.
        return _packet[0] == 0x42 && _packet[1] == (byte) 0xD2 && _packet[2] == (byte) 0xA6;
    }

    /**
     * The track ID and category are not set here; the caller has already looked the track up by
     * them.
     */
    void readTrack(PF_Track track)
    {
        // Position, time and motion fields at offsets 7 to 62 are overwritten on every call.
        track.trackType = PF_TrackType.fromCode(_packet[7]);
        track.coordinate = readCoordinate(9);
        track.accuracy = readShort(17);
        track.altitude = readShort(19);
        track.locationType = PF_LocationType.fromCode(_packet[21]);
        track.updatedTime = readLong(22);
        track.staleTime = readLong(30);
        track.expiresTime = readLong(38);
        track.activity = PF_ActivityType.fromCode(_packet[46]);
        track.bearing = readShort(47);
        track.speed = readFloat(49);
        track.targetLatitude = readFloat(53);
        track.targetLongitude = readFloat(57);
        track.targetAltitude = readShort(61);
        // Identity fields from offset 63 on are read only when a placeholder is first filled. The
        // flag is then cleared, so later packets update only the fields above.
        if (track.placeholder)
        {
            track.placeholder = false;
            track.destinationLatitude = readFloat(63);
            track.destinationLongitude = readFloat(67);
            track.destinationName = readString(71, 30);
            track.firstName = readString(102, 30);
            track.lastName = readString(133, 30);
            track.role = readString(164, 30);
            track.organisation = readString(195, 30);
            track.resourceType = PF_ResourceType.fromCode(_packet[226]);
            track.resourceSubtype = readString(227, 20);
            track.resourceName = readString(248, 50);
            track.resourceRego = readString(299, 30);
            track.resourceStatus = readString(330, 20);
            track.deviceID = readInt(351);
            track.deviceName = readString(355, 30);
            track.deviceType = readString(386, 30);
            track.appVersion = readString(417, 50);
            track.osVersion = readString(468, 20);
            // Masked so the battery reads as 0 to 255 rather than a negative byte.
            track.deviceBattery = (_packet[489] & 0xFF);
            track.deviceStatus = readString(490, 30);
            track.phoneNumber = readString(521, 20);
            track.timeZoneOffset = readInt(542);
            track.timeZoneName = readString(546, 50);
        }
    }

    private LatLng readCoordinate(int index)
    {
        float lat = readFloat(index);
        float lng = readFloat(index + 4);
        return new LatLng(lat, lng);
    }

    public PF_TrackCategory readTrackCategory()
    {
        // Masked so codes above 127 stay positive.
        return PF_TrackCategory.fromCode(_packet[8] & 0xFF);
    }

    public long readUpdatedTime()
    {
        return readLong(22);
    }

    public long readExpiresTime()
    {
        return readLong(38);
    }

    private long readLong(int index)
    {
        // Only the top byte is unmasked, so its sign becomes the sign of the long. The terms never
        // overlap, so adding them equals OR-ing. Example: bytes 00 00 00 00 00 00 01 2C give 256 +
        // 44 = 300.
        long v = ((long) _packet[index++] << 56) +
                ((long) (_packet[index++] & 0xFF) << 48) +
                ((long) (_packet[index++] & 0xFF) << 40) +
                ((long) (_packet[index++] & 0xFF) << 32) +
                ((long) (_packet[index++] & 0xFF) << 24) +
                ((_packet[index++] & 0xFF) << 16) +
                ((_packet[index++] & 0xFF) << 8) +
                ((_packet[index] & 0xFF));
        return v;
    }

    private int readInt(int index)
    {
        return ((_packet[index++] & 0xFF) << 24) +
                ((_packet[index++] & 0xFF) << 16) +
                ((_packet[index++] & 0xFF) << 8) +
                ((_packet[index] & 0xFF));
    }

    private short readShort(int index)
    {
        // The high byte keeps its sign and the cast trims to 16 bits: bytes FF 38 give -256 | 56 =
        // -200.
        return (short) ((_packet[index] << 8) | (_packet[index + 1] & 0xFF));
    }

    private float readFloat(int index)
    {
        return Float.intBitsToFloat(readInt(index));
    }

    private String readString(int index, int max)
    {
        // Example: the field at offset 102 holding 03 B o b gives Bob. Each field spans max + 1
        // bytes, so the next one starts at 133. A length byte above max returns null instead of
        // reading into the next field.
        int len = _packet[index++] & 0xFF;
        if (len > max)
            return null;
        StringBuilder s = new StringBuilder(len);
        for (int c = 0; c < len; c++)
        {
            // Each byte becomes the char of the same value from 0 to 255, mirroring the encoder's
            // low-byte truncation.
            s.append((char) (_packet[index++] & 0xFF));
        }
        return s.toString();
    }
}
