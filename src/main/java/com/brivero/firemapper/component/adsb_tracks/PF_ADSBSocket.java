/*
 * Listens for GDL90 data on UDP port 4000 on a low-priority background thread, which starts in the
 * constructor and holds a Wi-Fi multicast lock while it runs. Each datagram is split into frames
 * delimited by 0x7E. The byte after the opening flag picks a heartbeat, ownship or traffic
 * handler. The ownship and traffic handlers undo byte stuffing into a 27-byte message, decode
 * position, altitude, heading, speed and radius fields, and pass the results to the listener on
 * that same thread. close() stops the loop by clearing the running flag and closing the shared
 * socket.
 */
package com.brivero.firemapper.component.adsb_tracks;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.type.PF_ResourceType;
import com.google.android.gms.maps.model.LatLng;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PF_ADSBSocket {
	private static final String TAG = "PF_ADSBSocket";
	private DatagramSocket _socket;
	private PF_GDL90Listener _listener;
	private boolean _running = true;

	public PF_ADSBSocket(final Context context, PF_GDL90Listener listener) {
		_listener = listener;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final byte[] buffer = new byte[2000];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiManager.MulticastLock locker = null;
				if (wifi != null) {
					locker = wifi.createMulticastLock(TAG);
					// The lock is acquired once here and released once after the loop ends.
					locker.setReferenceCounted(true);
					locker.acquire();
				}
				while (_running) {
					try {
						// The socket is created lazily, so a socket closed or cleared by an error
						// is reopened on the next pass while running.
						if ((_socket == null) || (_socket.isClosed())) {
							_socket = new DatagramSocket(4000);
						}
						_socket.receive(packet);
						InetAddress address = packet.getAddress();

						// GDL90 frames are delimited by 0x7E flag bytes
						if (buffer[0] != 0x7E) {
							// A datagram whose first byte is not a flag is dropped whole, with no
							// search for a later frame.
							Log.v(TAG, "didReceiveData() - packet does not start with header!");
							continue;
						}

						int start;
						int end;
						int length = packet.getLength();
						int pos = 0;
						// Fewer than five unread bytes cannot hold a frame, so scanning stops.
						while (length - pos >= 5) {
							start = -1;
							end = -1;
							for (int i = pos; i < length; i++) {
								if (buffer[i] == 0x7E) {
									start = i;
									break;
								}
							}
							if (start < 0) {
								Log.v(TAG, "didReceiveData() - unable to find start!");
								break;
							}
							if (length - start < 5) {
								Log.v(TAG, "didReceiveData() - remaining packet is too short!");
								break;
							}

							for (int i = start + 1; i < length; i++) {
								if (buffer[i] == 0x7E) {
									end = i;
									break;
								}
							}
							if (end < 0) {
								Log.v(TAG, "didReceiveData() - unable to find end!");
								break;
							}
							// Frames with fewer than six bytes from flag to flag are skipped, so
							// start 0 and end 4 resumes scanning at 5.
							if (end - start < 6) {
								Log.v(TAG, "didReceiveData() - message is too short!");
								pos = end + 1;
								continue;
							}
							// Message IDs other than 0, 10 and 20 are ignored.
							switch (buffer[start + 1]) {
								case 0:
									_listener.onHeartbeat(address);
									break;
								case 10:
									// The range starts at the message ID and leaves out the
									// closing flag and the two bytes just before it.
									onOwnship(buffer, start + 1, end - 3);
									break;
								case 20:
									onTraffic(buffer, start + 1, end - 3);
									break;
							}
							pos = end + 1;
						}
					} catch (Exception e) {
						// While running, an error is logged and reported, then the loop retries
						// after five seconds. After close(), the error from the interrupted
						// receive ends the loop.
						if (_running) {
							PF_Log.e(this, e);
							try {
								_listener.onError(e.getLocalizedMessage());
							} catch (Exception ex) {
								PF_Log.e(this, ex);
							}
							try {
								Thread.sleep(5000);
							} catch (InterruptedException ex) {
								// keep retrying while running
							}
						} else {
							break;
						}
					}
				}
				if (locker != null)
					locker.release();
			}
		});

		thread.setPriority(Thread.MIN_PRIORITY);
		thread.setName("PF_ADSBSocket");
		thread.start();
	}

	void onTraffic(byte[] buffer, int start, int end) {
		// The message must unstuff to exactly 27 bytes, with message[0] holding the ID. A longer
		// or shorter frame is dropped.
		int pos = 0;
		final byte[] message = new byte[27];
		// undo byte stuffing: 0x7D escapes the following byte XOR 0x20
		for (int i = start; i < end; i++, pos++) {
			if (pos >= message.length) {
				Log.v(TAG, "onTraffic() - invalid byte stuffing!");
				return;
			}
			if (buffer[i] == 0x7D) {
				if (++i >= end) {
					Log.v(TAG, "onTraffic() - invalid byte stuffing!");
					return;
				}
				message[pos] = (byte)(buffer[i] ^ 0x20);
			} else {
				message[pos] = buffer[i];
			}
		}
		if (pos != message.length) {
			Log.v(TAG, "onTraffic() - invalid byte stuffing! Actual length: %j");
			return;
		}

		// Builds the 24-bit big-endian address, so bytes AB CD EF give 0xABCDEF.
		long address = ((long)(message[2] & 0xFF) << 16) + ((long)(message[3] & 0xFF) << 8) + (long)(message[4] & 0xFF);
		double latitude = toDegrees(message[5], message[6], message[7]);
		double longitude = toDegrees(message[8], message[9], message[10]);
		// A latitude or longitude of exactly zero also drops the report.
		if ((latitude == 0.0f) || (longitude == 0.0f)) {
			Log.v(TAG, "onTraffic() - invalid latitude/longitude for track!");
			return;
		}
		LatLng center = new LatLng(latitude, longitude);

		// The 12 bits come from byte 11 and the high nibble of byte 12. A value of 100 gives (2500
		// - 1000) * 0.3048, or 457, and 0xFFF leaves 0.
		int altitude = ((message[11] & 0xFF) << 4) + ((message[12] & 0xF0) >> 4);
		int accuracy = 0;
		if ((altitude & 0xFFF) != 0xFFF)
			accuracy = (int)(((altitude * 25) - 1000) * 0.3048);
		float heading;
		// When the low two bits of byte 12 are zero, the heading is -1. Otherwise byte 17 maps 0
		// to 255 onto 0 to 360 degrees, so 128 gives 180.
		if ((message[12] & 0x03) == 0) {
			heading = -1;
		} else {
			heading = 360.0f * (message[17] & 0xFF) / 256.0f;
		}
		float speed;
		int speedLimit = ((message[14] & 0xFF) << 4) | ((message[15] & 0xF0) >> 4);
		if (speedLimit == 0xFFF) {
			speed = -1;
		} else {
			// Scales by 0.514444 to convert knots to metres per second, so 100 gives about 51.4,
			// and 0xFFF gives -1.
			speed = speedLimit * 0.514444f;
		}
		int radius = 0;
		// The low nibble of byte 13 selects the radius, and values outside 1 to 11 leave 0.
		switch (message[13] & 0x0F) {
			case 1: radius = 18520; break;
			case 2: radius = 7408; break;
			case 3: radius = 3704; break;
			case 4: radius = 1852; break;
			case 5: radius = 926; break;
			case 6: radius = 556; break;
			case 7: radius = 185; break;
			case 8: radius = 93; break;
			case 9: radius = 30; break;
			case 10: radius = 10; break;
			case 11: radius = 3; break;
		}
		PF_ResourceType resource;
		// Emitter categories not listed default to LargeFixedWing.
		switch (message[18] & 0x0FF) {
			case 7: resource = PF_ResourceType.SmallRotaryWing; break;
			case 17: resource = PF_ResourceType.HeavyTanker; break;
			case 18: resource = PF_ResourceType.SupportVehicle; break;
			default: resource = PF_ResourceType.LargeFixedWing;
		}
		int i = 19;
		// Reports with an empty first callsign byte are dropped. Otherwise bytes 19 to 26 become
		// eight characters, with any padding kept.
		if (message[i] == 0) {
			Log.v(TAG, "onTraffic() - missing callsign!");
			return;
		} else {
			String callSign = String.format("%c%c%c%c%c%c%c%c", message[i], message[i + 1], message[i + 2], message[i + 3], message[i + 4], message[i + 5], message[i + 6], message[i + 7]);
			// The casts to short drop the fraction of the heading, and -1 stays -1.
			_listener.onTraffic(address, callSign, (short) heading, speed, accuracy, (short) radius, resource, center);
		}
	}

	void onOwnship(byte[] buffer, int start, int end) {
		int pos = 0;
		final byte[] message = new byte[27];
		// undo byte stuffing: 0x7D escapes the following byte XOR 0x20
		for (int i = start; i < end; i++, pos++) {
			if (pos >= message.length) {
				Log.v(TAG, "onTraffic() - invalid byte stuffing!");
				return;
			}
			if (buffer[i] == 0x7D) {
				if (++i >= end) {
					Log.v(TAG, "onTraffic() - invalid byte stuffing!");
					return;
				}
				message[pos] = (byte)(buffer[i] ^ 0x20);
			} else {
				message[pos] = buffer[i];
			}
		}
		if (pos != message.length) {
			Log.v(TAG, "onTraffic() - invalid byte stuffing! Actual length: %j");
			return;
		}

		// Uses the same decoding as onTraffic, minus the address, emitter category and callsign.
		double latitude = toDegrees(message[5], message[6], message[7]);
		double longitude = toDegrees(message[8], message[9], message[10]);
		if ((latitude == 0.0f) || (longitude == 0.0f)) {
			Log.v(TAG, "onTraffic() - invalid latitude/longitude for track!");
			return;
		}
		LatLng center = new LatLng(latitude, longitude);

		int altitude = ((message[11] & 0xFF) << 4) + ((message[12] & 0xF0) >> 4);
		int accuracy = 0;
		if ((altitude & 0xFFF) != 0xFFF)
			accuracy = (int)(((altitude * 25) - 1000) * 0.3048);
		float heading;
		if ((message[12] & 0x03) == 0) {
			heading = -1;
		} else {
			heading = 360.0f * (message[17] & 0xFF) / 256.0f;
		}
		float speed;
		int speedLimit = ((message[14] & 0xFF) << 4) | ((message[15] & 0xF0) >> 4);
		if (speedLimit == 0xFFF) {
			speed = -1;
		} else {
			speed = speedLimit * 0.514444f;
		}
		int radius = 0;
		switch (message[13] & 0x0F) {
			case 1: radius = 18520; break;
			case 2: radius = 7408; break;
			case 3: radius = 3704; break;
			case 4: radius = 1852; break;
			case 5: radius = 926; break;
			case 6: radius = 556; break;
			case 7: radius = 185; break;
			case 8: radius = 93; break;
			case 9: radius = 30; break;
			case 10: radius = 10; break;
			case 11: radius = 3; break;
		}
		_listener.onOwnship((short) heading, speed, accuracy, (short) radius, center);
	}

	public void close() {
		// The flag is cleared before the socket closes, so the exception from the unblocked
		// receive ends the loop instead of retrying.
		_running = false;
		if (_socket != null) {
			_socket.close();
			_socket = null;
		}
	}

	// 24-bit signed value in units of 180 / 2^23 degrees
	private double toDegrees(byte m0, byte m1, byte m2) {
		// Bit 7 of m0 is the sign. Bytes 40 00 00 give 0x400000, or 90 degrees, and C0 00 00 give
		// 0x400000 - 0x800000, or -90 degrees.
		int coord = ((m0 & 0x7F) << 16) + ((m1 & 0xFF) << 8) + (m2 & 0xFF);
		if ((m0 & 0x80) > 0)
			coord -= 0x800000;
		return coord * (180.0 / 0x800000);
	}

	/**
	 * The socket invokes all four callbacks on its receiver thread, not the caller's thread.
	 */
	public interface PF_GDL90Listener {
		void onHeartbeat(InetAddress address);
		void onTraffic(long address, String callSign, short heading, float speed, int accuracy, short radius, PF_ResourceType resource, LatLng center);
		void onOwnship(short heading, float speed, int accuracy, short radius, LatLng center);
		void onError(String error);
	}
}
