/*
 * Serialises a PF_Track into a caller-supplied buffer in the fixed layout PF_TrackDecoder reads.
 * The three header bytes are written once in the constructor. encodeTrack then rewrites every byte
 * from 3 to 596 on each call, so nothing from the previous track survives. Null references are
 * written as zeros, and values wider than their slot keep only their low bits.
 */
package com.brivero.firemapper.component.network_tracks;

import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_ActivityType;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.brivero.firemapper.component.map.type.PF_TrackCategory;
import com.brivero.firemapper.component.map.type.PF_TrackType;
import com.google.android.gms.maps.model.LatLng;

public class PF_TrackEncoder
{
    private final byte[] _packet;

    /**
     * The buffer must hold at least 597 bytes; the socket sends it directly as the packet payload.
     */
    public PF_TrackEncoder(byte[] packet)
    {
        _packet = packet;
        _packet[0] = 0x42;
        _packet[1] = (byte) 0xD2;
        _packet[2] = (byte) 0xA6;
    }

    public void encodeTrack(PF_Track track)
    {
        writeInt(track.trackID, 3);
        writeTrackType(track.trackType);
        writeTrackCategory(track.trackCategory);
        writeCoordinate(track.coordinate);
        writeShort(track.accuracy, 17);
        // The cast keeps the low 16 bits, so an altitude of 40000 arrives as -25536.
        writeShort((short) track.altitude, 19);
        writeLocationType(track.locationType);
        writeLong(track.updatedTime, 22);
        writeLong(track.staleTime, 30);
        writeLong(track.expiresTime, 38);
        writeActivityType(track.activity);
        writeShort(track.bearing, 47);
        writeFloat(track.speed, 49);
        writeFloat(track.targetLatitude, 53);
        writeFloat(track.targetLongitude, 57);
        writeShort((short) track.targetAltitude, 61);
        // Destination and identity fields are always written, though receivers copy them only into
        // placeholder tracks.
        writeFloat(track.destinationLatitude, 63);
        writeFloat(track.destinationLongitude, 67);
        writeString(track.destinationName, 71, 30);
        writeString(track.firstName, 102, 30);
        writeString(track.lastName, 133, 30);
        writeString(track.role, 164, 30);
        writeString(track.organisation, 195, 30);
        writeResourceType(track.resourceType);
        writeString(track.resourceSubtype, 227, 20);
        writeString(track.resourceName, 248, 50);
        writeString(track.resourceRego, 299, 30);
        writeString(track.resourceStatus, 330, 20);
        writeInt(track.deviceID, 351);
        writeString(track.deviceName, 355, 30);
        writeString(track.deviceType, 386, 30);
        writeString(track.appVersion, 417, 50);
        writeString(track.osVersion, 468, 20);
        // Only the low 8 bits are kept; the decoder reads them back as 0 to 255.
        writeByte(track.deviceBattery, 489);
        writeString(track.deviceStatus, 490, 30);
        writeString(track.phoneNumber, 521, 20);
        writeInt(track.timeZoneOffset, 542);
        writeString(track.timeZoneName, 546, 50);
    }

    private void writeCoordinate(LatLng coordinate)
    {
        // A missing coordinate goes out as 0,0, which the decoder turns into a LatLng at that
        // point, not null.
        if (coordinate == null)
        {
            writeFloat(0.0f, 9);
            writeFloat(0.0f, 13);
        }
        else
        {
            writeFloat((float) coordinate.latitude, 9);
            writeFloat((float) coordinate.longitude, 13);
        }
    }

    private void writeTrackType(PF_TrackType trackType)
    {
        // Null enum values are written as code 0. For the category byte, a code the receiver
        // cannot map makes it drop the packet.
        if (trackType == null)
            writeByte(0, 7);
        else
            writeByte(trackType.code, 7);
    }

    private void writeResourceType(PF_ResourceType resourceType)
    {
        if (resourceType == null)
            writeByte(0, 226);
        else
            writeByte(resourceType.value, 226);
    }

    private void writeActivityType(PF_ActivityType activityType)
    {
        if (activityType == null)
            writeByte(0, 46);
        else
            writeByte(activityType.value, 46);
    }

    private void writeTrackCategory(PF_TrackCategory trackCategory)
    {
        if (trackCategory == null)
            writeByte(0, 8);
        else
            writeByte(trackCategory.code, 8);
    }

    private void writeLocationType(PF_LocationType locationType)
    {
        if (locationType == null)
            writeByte(0, 21);
        else
            writeByte(locationType.code(), 21);
    }

    private void writeLong(long value, int index)
    {
        // Each cast keeps the low 8 bits of the shifted value, so bytes go out most significant
        // first.
        _packet[index++] = (byte) (int) (value >>> 56);
        _packet[index++] = (byte) (int) (value >>> 48);
        _packet[index++] = (byte) (int) (value >>> 40);
        _packet[index++] = (byte) (int) (value >>> 32);
        _packet[index++] = (byte) (int) (value >>> 24);
        _packet[index++] = (byte) (int) (value >>> 16);
        _packet[index++] = (byte) (int) (value >>> 8);
        _packet[index++] = (byte) (int) (value);
    }

    private void writeFloat(float value, int index)
    {
        writeInt(Float.floatToIntBits(value), index);
    }

    private void writeShort(short value, int index)
    {
        _packet[index++] = (byte) ((value >>> 8) & 0xFF);
        _packet[index++] = (byte) (value & 0xFF);
    }

    private void writeInt(int value, int index)
    {
        _packet[index++] = (byte) ((value >>> 24) & 0xFF);
        _packet[index++] = (byte) ((value >>> 16) & 0xFF);
        _packet[index++] = (byte) ((value >>> 8) & 0xFF);
        _packet[index++] = (byte) (value & 0xFF);
    }

    private void writeByte(int value, int index)
    {
        _packet[index++] = (byte) (value & 0xFF);
    }

    private void writeString(String content, int index, int max)
    {
        // Null writes a zero length plus zero padding, max + 1 bytes in all, so it decodes as an
        // empty string, not null.
        if (content == null)
        {
            for (int c = 0; c <= max; c++)
                _packet[index++] = 0;
        }
        else
        {
            // Longer strings are cut to max characters, so the length byte never exceeds max and
            // the decoder never rejects it. Example: Bob with max 30 writes 3, three characters
            // and 27 zeros, 31 bytes in all.
            int len = Math.min(content.length(), max);
            _packet[index++] = (byte) len;
            int c = 0;
            for (; c < len; c++)
            {
                char ch = content.charAt(c);
                // Characters above 0xFF keep only their low byte, so text outside that range
                // arrives altered.
                _packet[index++] = (byte) (ch & 0xFF);
            }
            // Padding clears bytes left by a longer string in the previously encoded track.
            for (; c < max; c++)
                _packet[index++] = 0;
        }
    }

}
