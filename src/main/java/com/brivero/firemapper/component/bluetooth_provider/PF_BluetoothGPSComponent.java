/*
 * Reads GPS fixes from a paired Bluetooth serial receiver and offers them as a location provider.
 * startLocationProvider registers a broadcast receiver and calls connect, which starts a
 * low-priority worker thread; the worker picks candidate devices, opens an RFCOMM socket, splits
 * the stream into NMEA sentences and turns GGA and VTG sentences into PF_Location objects. Each
 * fix goes through onLocationUpdate, which stores it in _location and a bounded history, notifies
 * the listener and sets _status. The _running and _thread fields are shared by callers, the
 * receiver and the worker; connect refuses to start a worker while either is set, and disconnect
 * only clears _running.
 */
package com.brivero.firemapper.component.bluetooth_provider;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_LocationProviderAddon;
import com.brivero.firemapper.addons.PF_LocationProviderListener;
import com.brivero.firemapper.addons.PF_OrganisationAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_LocationType;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public class PF_BluetoothGPSComponent extends PF_Component
    implements
    PF_LocationProviderAddon,
    PF_OrganisationAddon {

  /**
   * Latest status text for the UI; null means nothing to report, which getLocationStatus passes on
   * and the icon shows as an error.
   */
  private PF_Status _status = null;
  /**
   * The last 20 fixes, oldest first, read and written only while holding its own monitor because
   * the worker and UI callers both use it.
   */
  private final List<PF_Location> _history = new ArrayList<>();
  /**
   * Set by connect before the worker starts and cleared by disconnect or by the worker on exit;
   * every loop in the worker checks it to know when to stop.
   */
  private boolean _running = false;
  private Thread _thread = null;
  private PF_LocationProviderListener _providerListener;
  private BroadcastReceiver _receiver;
  /**
   * Name of the device currently being tried or read, used in every status message and in
   * onLocationUpdate.
   */
  private String _deviceName;
  /**
   * Feature switch from the organisation config; connect does nothing while it is false.
   */
  private boolean _enabled;

  private PF_Location _location;

  /**
   * When enabled, connect is a no-op if a worker is already running; when disabled, disconnect
   * stops the worker.
   */
  @Override public void onOrganisationChanged(final Context context, final PF_ConfigFile configFile) {
    _enabled = true;
    if ((_enabled = configFile.appFeatures.bluetoothGPS())) {
      connect();
    } else {
      disconnect();
    }
  }

  /**
   * Registers only while _receiver is null, so repeated starts do not add a second receiver; the
   * application context keeps it alive beyond the calling activity.
   */
  private void registerReceiver(Context context) {
    context = context.getApplicationContext();
    if (_receiver == null) {
      _receiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, final Intent intent) {
          if (intent == null) {
            return;
          }
          try {
            final String action = intent.getAction();
            if (action == null) {
              return;
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
              // A missing state extra yields ERROR, which falls into the unknown-state branch.
              final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
              switch (state) {
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                  onStatusUpdate(PF_Status.error("Bluetooth is disabled\nCheck your device settings!"));
                  break;
                case BluetoothAdapter.STATE_ON:
                  onStatusUpdate(PF_Status.warning("Bluetooth is enabled\nNo Devices Connected."));
                  // Once the radio is back on, rescan the bonded devices for a receiver.
                  connect();
                  break;
                case BluetoothAdapter.STATE_TURNING_ON:
                  onStatusUpdate(PF_Status.warning("Bluetooth is enabled\nStarting Bluetooth Services..."));
                  break;
                default:
                  onStatusUpdate(PF_Status.error("Unknown Bluetooth State!"));
                  break;
              }
              return;
            } else {
              // The remaining filtered actions are ACL events that carry the affected device.
              final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
              if (device == null) {
                return;
              }
              if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                Log.i("BluetoothGPS", "New Bluetooth Device " + device.getName());
                // Limits the search to this one device; ignored if a worker is already running.
                connect(device);
              } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                Log.i("BluetoothGPS", "Bluetooth Device Disconnecting..." + device.getName());
              } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i("BluetoothGPS", "Bluetooth Device Disconnected..." + device.getName());
              }
            }
          } catch (final Exception e) {
            PF_Log.e(this, e);
          }
        }
      };
      final IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      context.registerReceiver(_receiver, filter);
    }
  }

  /**
   * Must unregister on the same application context used for registration; clearing _receiver lets
   * a later start register again.
   */
  private void unregisterReceiver(Context context) {
    if (_receiver != null) {
      context = context.getApplicationContext();
      context.unregisterReceiver(_receiver);
      _receiver = null;
    }
  }

  private void connect() {
    connect(null);
  }

  /**
   * Service UUID that a device must advertise to be a candidate, and the service record the socket
   * connects to.
   */
  private final UUID serialPortID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Synchronized so the checks and setting _running happen together, letting a concurrent second
   * call see _running and return.
   */
  private synchronized void connect(final BluetoothDevice newDevice) {
    if (!_enabled) {
      return;
    }
    if (_running) {
      return;
    }
    if (_thread != null) {
      PF_Log.e(this, "Multiple GPS Threads");
      return;
    }
    _running = true;
    _thread = new Thread(new Runnable() {
      @Override public void run() {
        try {
          final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
          // Without an adapter the status is cleared and both flags reset so a later call can try
          // again.
          if (adapter == null) {
            onStatusUpdate(null);
            _running = false;
            _thread = null;
            return;
          }

          final List<BluetoothDevice> devices = new ArrayList<>();
          // A candidate must list the serial UUID and have a name matching one of two fixed
          // patterns; devices without a cached UUID list are skipped.
          if (newDevice != null) {
            final ParcelUuid[] uuids = newDevice.getUuids();
            if (uuids != null) {
              for (final ParcelUuid uuid : uuids) {
                final boolean serial = uuid.getUuid().equals(serialPortID);
                if (serial) {
                  final String name = newDevice.getName();
                  if (name.contains("GLO") || name.toLowerCase().contains("garmin")) {
                    devices.add(newDevice);
                  }
                }
              }
            }
          } else {
            final Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices != null) {
              for (final BluetoothDevice device : pairedDevices) {
                // Per-device try so one failing device does not drop the rest of the bonded list.
                try {
                  final ParcelUuid[] uuids = device.getUuids();
                  if (uuids != null) {
                    for (final ParcelUuid uuid : uuids) {
                      final boolean serial = uuid.getUuid().equals(serialPortID);
                      if (serial) {
                        final String name = device.getName();
                        if (name.contains("GLO") || name.toLowerCase().contains("garmin")) {
                          devices.add(device);
                        }
                      }
                    }
                  }
                } catch (final Exception e) {
                  PF_Log.e(this, e);
                }
              }
            }
          }
          // No candidates: clear status and flags and end quietly.
          if (devices.size() == 0) {
            onStatusUpdate(null);
            _running = false;
            _thread = null;
            return;
          }

          // Discovery in progress slows RFCOMM connection attempts, so it is cancelled first.
          if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
          }

          // Up to two passes over the candidates in order; when a session ends while _running is
          // still set, the next device is tried.
          for (int attempt = 0; attempt < 2; attempt++) {
            for (final BluetoothDevice device : devices) {
              _deviceName = device.getName();
              if (_running) {
                if (!adapter.isEnabled()) {
                  onStatusUpdate(PF_Status.error("Bluetooth is disabled.\nCheck Device Settings."));
                  // Ends only the current pass; the next pass checks the adapter again.
                  break;
                }
                BluetoothSocket bluetoothSocket = null;
                try {
                  onStatusUpdate(PF_Status.warning("Creating Bluetooth Connection " + _deviceName + "...  attempt:" + attempt));
                  bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(serialPortID);
                } catch (final Exception e) {
                  onStatusUpdate(PF_Status.error("Unable to create bluetooth socket for " + _deviceName));
                  continue;
                }
                if (bluetoothSocket == null) {
                  onStatusUpdate(PF_Status.error("Unable to create socket for " + _deviceName));
                  continue;
                } else {
                  try {
                    onStatusUpdate(PF_Status.warning("Searching for '" + _deviceName + "'."));
                    bluetoothSocket.connect();
                    onStatusUpdate(PF_Status.warning("Connected to '" + _deviceName + "'.\nWaiting for location..."));
                  } catch (final Exception ca) {
                    // fall back to the hidden createInsecureRfcommSocket(int) on channel 1
                    try {
                      final Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
                      bluetoothSocket = (BluetoothSocket) m.invoke(device, 1);
                      if (bluetoothSocket == null) {
                        onStatusUpdate(PF_Status.error("Unable to connect to '" + _deviceName + "'!"));
                        continue;
                      }
                      bluetoothSocket.connect();
                      onStatusUpdate(PF_Status.warning("Connected to '" + _deviceName + "'.\nWaiting for location..."));
                    } catch (final Exception e) {
                      onStatusUpdate(PF_Status.error("Unable to connect to '" + _deviceName + "'!"));
                      continue;
                    }
                  }
                }
                // Any failure from here to the read loop skips to the next device with an error
                // status.
                InputStream inputStream;
                try {
                  inputStream = bluetoothSocket.getInputStream();
                } catch (final Exception e) {
                  onStatusUpdate(PF_Status.error("Unable to connect to '" + _deviceName + "'"));
                  continue;
                }
                PF_MessageService.success("Connected to '" + _deviceName + "'");
                String nmea;
                String msgType;
                String tempStr;
                char hemis;
                // bearing and speed live across sentences, so the latest VTG values are attached
                // to the following GGA fix; they start at -1 meaning unknown.
                double latitude = 0;
                short locationError = 0;
                int altitude = 0;
                String[] arr = new String[0];
                int arrLen = 0;
                double pos;
                double longitude;
                // Splitting on '$' makes each token one sentence without its leading '$', such as
                // "GPGGA,...*47" plus the line ending, so arr[0] is the sentence type.
                Scanner scanner = new Scanner(inputStream).useDelimiter("\\$");
                short bearing = -1;
                float speed = -1;
                while (_running) {
                  try {
                    // Blocks until the next sentence arrives; an exception means the stream ended
                    // and the session for this device is over.
                    nmea = scanner.next();
                  } catch (final Exception e) {
                    // no more updates?  need to restart connection...
                    final String msg = "'" + _deviceName + " is disconnected!";
                    PF_MessageService.error(msg);
                    onStatusUpdate(PF_Status.warning(msg));
                    break;
                  }
                  try {
                    arr = nmea.split(",");
                    msgType = arr[0];
                    arrLen = arr.length;
                    // GGA is used only with exactly 15 fields and a non-empty field 8, which
                    // rejects fixes without a dilution value.
                    if (("GPGGA".equals(msgType)) && (arrLen == 15) && (arr[8].length() > 0)) {
                      hemis = arr[3].charAt(0);
                      // Latitude is ddmm.mmmm: "4807.038" gives 48 + 7.038/60 = 48.1173, negated
                      // for 'S'.
                      pos = Integer.parseInt(arr[2].substring(0, 2));
                      latitude = pos + (Double.parseDouble(arr[2].substring(2)) / 60);
                      if (hemis == 'S') {
                        latitude = -latitude;
                      }
                      hemis = arr[5].charAt(0);
                      // Longitude has three degree digits: "01131.000" gives 11 + 31/60 = 11.5167,
                      // negated for 'W'.
                      pos = Integer.parseInt(arr[4].substring(0, 3));
                      longitude = pos + (Double.parseDouble(arr[4].substring(3)) / 60);
                      if (hemis == 'W') {
                        longitude = -longitude;
                      }
                      if (arr[8].length() > 0) {
                        // Field 8 (horizontal dilution) becomes the error, at least 1 and
                        // truncated: 0.9 gives 1, 2.7 gives 2.
                        locationError = (short) Math.max(Float.parseFloat(arr[8]), 1f);
                      }
                      if (arr[9].length() > 0) {
                        // Altitude is truncated toward zero, so "545.4" gives 545; an empty field
                        // gives 0.
                        altitude = (int) Float.parseFloat(arr[9]);
                      } else {
                        altitude = 0;
                      }
                      // The fix time is the phone clock at parse time, not the time in the
                      // sentence.
                      final PF_Location location = new PF_Location.Builder().latitude(latitude).longitude(longitude).altitude(altitude)
                          .locationType(PF_LocationType.BluetoothGPS).locationError(locationError).time(System.currentTimeMillis()).bearing(bearing)
                          .speed(speed).build();
                      if (location != null) {
                        onLocationUpdate(location);
                      }
                    } else if (("GPVTG".equals(msgType)) && (arrLen == 10)) {
                      // $GPVTG,205.60,T,,M,12.6,N,23.3,K,A*35
                      // $GPVTG,x,T,,,s,N,s,K,m*pp where:
                      // x        = bearing
                      // s        = speed in kph
                      // m        = mode A=autonomous,D=diff.,E=Est,N=invalid
                      if (arr[7].length() > 0) {
                        // kph to m/s
                        speed = Float.parseFloat(arr[7]) / 3.6f;
                        // Below 1 m/s the heading is unreliable, so 3 kph (0.83 m/s) becomes speed
                        // 0 with unknown bearing, while 23.3 kph gives 6.47 m/s and keeps bearing
                        // 205 from "205.60".
                        if (speed < 1) {
                          speed = 0;
                          bearing = -1;
                        } else if (arr[1].length() > 0) {
                          tempStr = arr[1];
                          bearing = (short) Float.parseFloat(tempStr);
                        } else {
                          bearing = -1;
                        }
                      } else {
                        speed = -1;
                        bearing = -1;
                      }
                    }
                  } catch (final Exception e) {
                    PF_Log.e(this, e);
                    PF_Status.error("Bluetooth GPS Decoding Error!");
                    // An unparseable sentence is skipped; the session goes on with the next one.
                  }
                }
                // The socket is closed after every session, whether it ended by disconnect or
                // stream failure.
                try {
                  bluetoothSocket.close();
                } catch (final Exception e) {
                  PF_Log.e(this, e);
                }
                // A disconnect during the session stops trying further devices in this pass.
                if (!_running) {
                  break;
                }
              } else {
                break;
              }
            }
          }
          // Clearing both flags lets the next connect, such as from an ACL or adapter-on
          // broadcast, start a fresh worker.
          _running = false;
          _thread = null;
        } catch (final Exception en) {
          // Any unexpected failure still resets the flags so the component can reconnect later.
          onStatusUpdate(PF_Status.error("Bluetooth GPS Error!\n" + en));
          _running = false;
          _thread = null;
        }
      }
    });
    // Low priority keeps the blocking read loop from competing with the UI thread.
    _thread.setPriority(Thread.MIN_PRIORITY);
    _thread.setName("Bluetooth GPS");
    _thread.start();
  }

  /**
   * Only clears the flag; the worker exits when its read or device loop next checks _running, and
   * the status is blanked at once.
   */
  private synchronized void disconnect() {
    onStatusUpdate(null);
    _running = false;
  }

  private void onStatusUpdate(final PF_Status status) {
    _status = status;
  }

  /**
   * Called on the worker thread for every decoded GGA fix.
   */
  private void onLocationUpdate(final PF_Location location) {
    _location = location;
    synchronized (_history) {
      _history.add(location);
      // Keeps at most 20 entries by dropping the oldest.
      if (_history.size() > 20) {
        _history.remove(0);
      }
    }
    if (_providerListener != null) {
      _providerListener.onProviderLocationChange(this, location);
    }
    final String updated = DateFormat.getTimeInstance().format(new Date());
    // Accuracy above 20 shows as a warning, otherwise as success, each with the time of this
    // update.
    if (location.getAccuracy() > 20) {
      onStatusUpdate(PF_Status.warning(_deviceName + " Location (" + location.getAccuracyString() + ")\nUpdated: " + updated));
    } else {
      onStatusUpdate(PF_Status.success(_deviceName + " Location (" + location.getAccuracyString() + ")\nUpdated: " + updated));
    }
  }

  /**
   * The listener is stored before connecting so the first fix can reach it.
   */
  @Override public void startLocationProvider(final Activity activity, final Context context, final PF_LocationProviderListener providerListener) {
    _providerListener = providerListener;
    registerReceiver(context);
    connect();
  }

  /**
   * The listener is dropped first so a fix decoded while the worker winds down is not delivered.
   */
  @Override public void stopLocationProvider(final Context context) {
    _providerListener = null;
    disconnect();
    unregisterReceiver(context);
  }

  /**
   * A success status is downgraded to a warning once the last fix's getAge() exceeds 30, and
   * hidden if no fix exists; warning and error statuses pass through unchanged.
   */
  @Override public PF_Status getLocationStatus() {
    if (_status == null) {
      return null;
    } else if (_status.level() == PF_StatusLevel.Success) {
      if (_location == null) {
        return null;
      } else if (_location.getAge() > 30) {
        return PF_Status.warning(
            "Old Location from " + _deviceName + " (" + _location.getAccuracyString() + ")\n" + "Last Updated:  " + PF_IntervalFormat.format(
                _location.getTime()));
      } else {
        return _status;
      }
    } else {
      return _status;
    }
  }

  /**
   * Error level and a null status both map to the error icon.
   */
  @Override public int getLocationStatusIcon() {
    final PF_Status status = getLocationStatus();
    if (status != null) {
      switch (status.level()) {
        case Success:
          return R.drawable.bt_gps_connected;
        case Warning:
          return R.drawable.bt_gps_warning;
        case Info:
          return R.drawable.bt_gps_unknown;
        default:
          break;
      }
    }
    return R.drawable.bt_gps_error;
  }

  @Override public int getAccuracy() {
    // With no fix, accuracy is reported as unknown (Integer.MAX_VALUE).
    if ((_history == null) || (_history.isEmpty())) {
      return Integer.MAX_VALUE;
    } else {
      // Best (smallest) positive accuracy among fixes not marked old; if every stored fix is old,
      // the result stays Integer.MAX_VALUE.
      int acc = Integer.MAX_VALUE;
      synchronized (_history) {
        for (final PF_Location loc : _history) {
          if ((!loc.isOld()) && (loc.getAccuracy() > 0)) {
            acc = Math.min(acc, loc.getAccuracy());
          }
        }
      }
      return acc;
    }
  }

  /**
   * Reflects the last organisation config, not whether a device is connected.
   */
  @Override public boolean enabled() {
    return _enabled;
  }
}
