/*
 * Identifies a map with a UUID, compared by value. fromString accepts a standard UUID, a legacy
 * numeric ID or a legacy "FM" code. Both legacy forms store the number in both UUID halves. A map
 * ID is written to streams as two longs and names the map's folder under "maps/".
 */
package com.brivero.firemapper.component.importer;

import android.content.Context;

import com.brivero.firemapper.component.map.json.PF_Folder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PF_MapID {
		
	private final UUID uuid;

	private PF_MapID(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Matches only this exact class, not subclasses.
		if (other == null || other.getClass() != PF_MapID.class) return false;
		return ((PF_MapID) other).uuid.equals(uuid);
	}

	public static PF_MapID generateID() {
		return new PF_MapID(UUID.randomUUID());
	}

	public static PF_MapID fromString(String uuidString) {
		// Test for standard UUID strings
		try {
			return new PF_MapID(UUID.fromString(uuidString));
		} catch (Exception ex) {
			// Test for legacy Map IDs (are long as string)
			try {
				long legacyID = Long.parseLong(uuidString);
				// A legacy ID fills both halves, e.g. "42" becomes a UUID whose two halves are
				// both 42.
				return new PF_MapID(new UUID(legacyID, legacyID));
			} catch (Exception ee) {
				if (uuidString != null && uuidString.length() > 3) {
					// Four three-digit groups after "FM", with any non-word separators and found
					// anywhere in the string; "FM 123-456-789-012" gives
					// ((123*1000+456)*1000+789)*1000+12 = 123456789012.
					Pattern legacyPattern = Pattern.compile("FM\\W*([0-9]{3})\\W*([0-9]{3})\\W*([0-9]{3})\\W*([0-9]{3})");
					Matcher matcher = legacyPattern.matcher(uuidString);
					if (matcher.find()) {
						long legacyID = Integer.parseInt(matcher.group(1));
						legacyID = ((legacyID * 1000 + Integer.parseInt(matcher.group(2))) * 1000 + Integer.parseInt(matcher.group(3))) * 1000 + Integer.parseInt(matcher.group(4));
						return new PF_MapID(new UUID(legacyID, legacyID));
					}
				}
			}
		}
		throw new IllegalArgumentException("MapID string is invalid " + uuidString);
	}

	public static PF_MapID fromLong(long[] bits) {
		return new PF_MapID(new UUID(bits[0], bits[1]));
	}

	public static PF_MapID fromLong(long mostSigBits, long leastSigBits) {
		return new PF_MapID(new UUID(mostSigBits, leastSigBits));
	}

	public static PF_MapID readFromStream(DataInputStream stream) throws IOException {
		long[] ids = new long[2];
		ids[0] = stream.readLong();
		ids[1] = stream.readLong();
		return PF_MapID.fromLong(ids);
	}

	@Override
	public String toString() {
		// Lower case keeps the folder name from getFolder the same for a given ID.
		return uuid.toString().toLowerCase();
	}
	
	public long[] toLong() {
		long mostSigBits = uuid.getMostSignificantBits();
		long leastSigBits = uuid.getLeastSignificantBits();
		return new long[]{ mostSigBits, leastSigBits };
	}

	/**
	 * Most significant half first, the order readFromStream reads back.
	 */
	public void writeToStream(DataOutputStream stream) throws IOException {
		long[] ids = toLong();
		stream.writeLong(ids[0]);
		stream.writeLong(ids[1]);
	}

	public PF_Folder getFolder(Context context) throws IOException {
		return new PF_Folder(context, "maps/" + this);
	}

	public PF_Folder getImageFolder(Context context) throws IOException {
		return getFolder(context).getFolder("images");
	}
}
