/*
 * Shows a live camera preview with map name, GPS status and compass bearing overlaid, and turns a
 * preview frame into a located map photo. Opening runs in order: onCreateView waits for the
 * texture surface, openCamera picks a resolution and opens the first camera, and
 * createCameraPreview sizes the view transform and starts the preview, after which the capture
 * buttons appear. onResume starts a background handler thread, the gravity and magnetic sensors
 * and a 500 ms timer that refreshes the overlay; onPause stops them. onSensorChanged keeps
 * _direction and _deviceRotation current, and takePicture reads both when it rotates the frame and
 * builds the photo.
 */
package com.brivero.firemapper.component.camera.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.location.PF_LocationService;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPhotoBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.pocketfire.formatter.PF_BearingFormat;
import com.brivero.pocketfire.formatter.PF_DegreeFormat;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.view.PF_Button;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class PF_CameraFragment extends FragmentBase implements SensorEventListener {
    /**
     * Maps each display rotation to a degree value; createCameraPreview subtracts 90, so
     * ROTATION_0 gives 0, ROTATION_90 gives -90, ROTATION_180 gives 180 and ROTATION_270 gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray(4);

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);   // Portrait orientation
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    @Nullable
    private TextureView textureView;
    @Nullable
    private Handler _handler;
    @Nullable
    private HandlerThread _thread;
    @Nullable
    private CameraCaptureSession _session;
    @Nullable
    private CameraDevice _camera;
    @Nullable
    private Timer _timer;
    @Nullable
    private SensorManager _manager;
    @Nullable
    private Sensor _accelerometer;
    @Nullable
    private Sensor _magnetometer;
    @Nullable
    private TextView _tvDirection;
    @Nullable
    private TextView _tvLocation;
    @Nullable
    private TextView _tvAutoSharing;
    @Nullable
    private TextView _tvMapName;
    @Nullable
    private PF_Button _bCancel;
    @Nullable
    private PF_Button _bAddPhoto;
    @Nullable
    private PF_Button _bTakePhoto;
    /**
     * Compass bearing in whole degrees, 0 to 359, or -1 when no bearing can be computed; the
     * overlay shows it and each photo stores it as its rotation.
     */
    private short _direction = -1;
    /**
     * Latest sensor readings; both start zero-filled until the sensors report.
     */
    private float[] _gravityVec = new float[3];
    private float[] _magneticVec = new float[3];
    private int _previewWidth;
    private int _previewHeight;
    /**
     * Camera buffer size chosen by openCamera, in the camera's own orientation; takePicture swaps
     * it when the sensor is mounted at 90 or 270 degrees.
     */
    private int _cameraWidth;
    private int _cameraHeight;
    /**
     * Camera sensor mount angle, set in createCameraPreview and read by takePicture and
     * onSensorChanged.
     */
    private int _sensorRotation;
    private int _screenRotation;
    /**
     * Orientation requested before onResume locked the screen, restored by onPause.
     */
    private int _previousOrientation;
    /**
     * Degrees the grabbed frame must turn to stand upright, derived from gravity minus the sensor
     * mount angle.
     */
    private int _deviceRotation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.camera_fragment, container, false);

        _tvMapName = view.findViewById(R.id.tvMapName);
        _tvLocation = view.findViewById(R.id.tvLocation);
        _tvDirection = view.findViewById(R.id.tvDirection);
        _tvAutoSharing = view.findViewById(R.id.tvAutoSharing);
        _bCancel = view.findViewById(R.id.bCancel);
        // All three buttons start disabled and hidden; they appear only once the preview session
        // is configured, so no capture runs before a frame exists.
        _bCancel.setEnabled(false);
        _bCancel.setVisibility(View.INVISIBLE);
        _bCancel.setOnClickListener(v -> closeDialog());
        _bAddPhoto = view.findViewById(R.id.bAddPhoto);
        _bAddPhoto.setEnabled(false);
        _bAddPhoto.setVisibility(View.INVISIBLE);
        _bAddPhoto.setOnClickListener(v -> takePicture(true));
        _bTakePhoto = view.findViewById(R.id.bTakePhoto);
        _bTakePhoto.setEnabled(false);
        _bTakePhoto.setVisibility(View.INVISIBLE);
        _bTakePhoto.setOnClickListener(v -> takePicture(false));
        textureView = view.findViewById(R.id.texture);
        // The camera can't open until the view has a surface to draw into, so opening waits for
        // this callback.
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false leaves the SurfaceTexture unreleased by the TextureView.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        return view;
    }

    private void openCamera() {
        try {
            final Activity activity = getActivity();
            if (activity == null) return;
            final Context context = activity.getApplicationContext();
            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) return;
            // Only the first listed camera is used.
            if(manager.getCameraIdList().length==0){
                PF_Log.e(this,"No Cameras Available");
                return;
            }
            final String cameraId = manager.getCameraIdList()[0];
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) return;

            // Find Best Camera Resolution
            _previewWidth = textureView.getWidth();
            _previewHeight = textureView.getHeight();
            int desiredWidth = Math.max(_previewWidth, _previewHeight);
            int desiredHeight = Math.min(_previewWidth, _previewHeight);
            final Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
            // Select Initial Size
            _cameraWidth = sizes[0].getWidth();
            _cameraHeight = sizes[0].getHeight();
            for (Size size : sizes) {
                final int width = size.getWidth();
                final int height = size.getHeight();
                // Find Best Sized Camera Resolution
                if (width >= desiredWidth && height >= desiredHeight && (width * height <= _cameraWidth * _cameraHeight
                        || _cameraWidth < desiredWidth || _cameraHeight < desiredHeight)) {
                    _cameraWidth = width;
                    _cameraHeight = height;
                }
            }


            // Without the camera permission nothing opens and the buttons stay hidden.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    try {
                        // The device is kept in _camera so the preview, capture and teardown code
                        // all share it.
                        _camera = device;
                        createCameraPreview();
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    try {
                        // On disconnect or error the device is closed and cleared; onConfigured
                        // checks for null, so a session that finishes configuring after this does
                        // nothing.
                        if (_camera != null) {
                            _camera.close();
                        }
                        _camera = null;
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    try {
                        if (_camera != null) {
                            _camera.close();
                        }
                        _camera = null;
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }
            }, null);
        } catch (Exception ex) {
            PF_Log.e(this, "Unable to access camera", ex);
        }
    }

    private void createCameraPreview() {
        try {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                PF_Log.e(this, "Activity is not available");
                return;
            }
            if(textureView == null){
                PF_Log.e(this, "Texture View is null");
                return;
            }
            final Context context = activity.getApplicationContext();
            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                PF_Log.e(this, "Camera Manager is not available");
                return;
            }
            // Runs only from onOpened, so _camera is set when this line is reached.
            final CameraCharacteristics characteristics = manager.getCameraCharacteristics(_camera.getId());
            final Integer rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if(rotation==null){
                PF_Log.e(this, "Unknown sensor orientation!");
                return;
            }
            _sensorRotation = rotation;
            _screenRotation = ORIENTATIONS.get(getActivity().getWindowManager().getDefaultDisplay().getRotation()) - 90;

            final Matrix matrix = new Matrix();
            final RectF bufferRect;
            // A sensor mounted at 90 or 270 degrees delivers frames whose width and height are
            // swapped on screen, so the buffer rectangle is swapped to match what is displayed.
            if ((_sensorRotation % 180) == 0) {
                // No rotation required
                bufferRect = new RectF(0, 0, _cameraWidth, _cameraHeight);
            } else {
                bufferRect = new RectF(0, 0, _cameraHeight, _cameraWidth);
            }
            // Scale and Rotate the textureView
            final RectF viewRect = new RectF(0, 0, _previewWidth, _previewHeight);
            final RectF originalViewRect = new RectF(viewRect);
            matrix.postRotate(_screenRotation, originalViewRect.centerX(), originalViewRect.centerY());
            matrix.mapRect(viewRect);
            matrix.setRectToRect(bufferRect, viewRect, Matrix.ScaleToFit.CENTER);
            matrix.mapRect(bufferRect);
            matrix.setRectToRect(originalViewRect, bufferRect, Matrix.ScaleToFit.FILL);
            matrix.postRotate(_screenRotation, originalViewRect.centerX(), originalViewRect.centerY());
            textureView.setTransform(matrix);

            SurfaceTexture texture = textureView.getSurfaceTexture();
            if(texture==null){
                PF_Log.e(this, "Surface Texture is null");
                return;
            }
            // Sets the camera to produce frames at the chosen resolution rather than the view's
            // pixel size; takePicture grabs frames at the same size.
            texture.setDefaultBufferSize(_cameraWidth, _cameraHeight);
            final Surface surface = new Surface(texture);
            _camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        // The camera may have been closed between opening and configuring, for
                        // example by onDestroyView or an error callback.
                        if (_camera == null) {
                            return;
                        }
                        _session = session;
                        CaptureRequest.Builder builder = _camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(surface);
                        final Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        // The repeating request keeps frames flowing into the texture until the
                        // session is closed; takePicture reads the latest frame from the view.
                        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        _session.setRepeatingRequest(builder.build(), null, _handler);
                        // View changes go through runOnUiThread whatever thread delivers this
                        // callback.
                        activity.runOnUiThread(() -> {
                            _bCancel.setEnabled(true);
                            _bAddPhoto.setEnabled(true);
                            _bTakePhoto.setEnabled(true);
                            _bCancel.setVisibility(View.VISIBLE);
                            _bAddPhoto.setVisibility(View.VISIBLE);
                            _bTakePhoto.setVisibility(View.VISIBLE);

                        });
                    } catch (Exception ex) {
                        PF_Log.e(this, ex);
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Toast.makeText(getActivity(), "Configuration change", Toast.LENGTH_SHORT).show();
                }
            }, null);
        } catch (CameraAccessException ex) {
            PF_Log.e(this, ex);
        }
    }

    /**
     * Called every 500 ms from the timer thread; it reads the map service and map set there and
     * posts all view changes to the UI thread.
     */
    private void updateFieldsUI() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            PF_Log.e(this, "Activity is Invalid!");
            return;
        }
        final PF_MapService mapService = PF_MapService.getInstance(activity);
        final PF_MapSet mapSet = mapService.getMapSet();
        if (mapSet == null) {
            PF_Log.e(this, "No Map Loaded!");
            return;
        }

        // Update UI Controls on App Thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Update Map Name
                    _tvMapName.setText(mapSet.getTitle());

                    // Update Auto Sharing TextView illustrating that auto-sharing is enabled
                    if (mapService.autoSharing()) {
                        _tvAutoSharing.setVisibility(View.VISIBLE);
                    } else {
                        _tvAutoSharing.setVisibility(View.GONE);
                    }

                    // No Location
                    final PF_Location myLocation = PF_LocationService.getInstance(PF_CameraFragment.this.getActivity()).getLocation();
                    // Without a location the buttons switch to their disabled-looking images and
                    // the bearing is hidden; takePicture also refuses to save in this state.
                    if (myLocation == null) {
                        _tvLocation.setText("LOCATION NOT AVAILABLE\nGPS LOCATION IS REQUIRED TO TAKE A PHOTO!");
                        _tvLocation.setBackgroundColor(0xFFCC0000);
                        _bAddPhoto.setBackgroundResource(R.drawable.no_add_photo);
                        _bTakePhoto.setBackgroundResource(R.drawable.no_take_photo);
                        _tvDirection.setVisibility(View.GONE);
                        return;
                    }
                    _bAddPhoto.setBackgroundResource(R.drawable.add_photo_selector);
                    _bTakePhoto.setBackgroundResource(R.drawable.take_photo_selector);
                    _tvDirection.setVisibility(View.VISIBLE);

                    // The stale and approximate branches return before the bearing block, so in
                    // those states the direction text keeps whatever it last showed.
                    if (myLocation.getAge() > 5) {
                        // Stale location
                        _tvLocation.setText("PREVIOUS GPS LOCATION (" + PF_IntervalFormat.format(myLocation.getTime()) + ")");
                        _tvLocation.setBackgroundColor(0xFFFF8F00);
                        return;
                    } else if (myLocation.getAccuracy() > 20) {
                        // Poor location accuracy
                        _tvLocation.setText("APPROXIMATE GPS LOCATION (" + myLocation.getAccuracyString() + ")");
                        _tvLocation.setBackgroundColor(0xFFFF8F00);
                        return;
                    } else {
                        // Good accurate location
                        _tvLocation.setText("Latitude: " + PF_DegreeFormat.toDegreesMinutes(myLocation.getLatitude()) + " (" + ((myLocation.getLatitude() > 0) ? "N" : "S") + ") \n" +
                                "Longitude: " + PF_DegreeFormat.toDegreesMinutes(myLocation.getLongitude()) + " (" + ((myLocation.getLongitude() > 0) ? "E" : "W") + ") ");
                        _tvLocation.setBackgroundColor(0x66000000);
                    }

                    // Sensor availability is checked before the bearing value, so a missing sensor
                    // is reported even though _direction is also -1 then.
                    if (_accelerometer == null) {
                        // No Gravity Sensor Available!
                        _tvDirection.setText("Accelerometer Not Available!\nPhotos can still be captured without a bearing.");
                        _tvDirection.setBackgroundColor(0x66000000);
                        _tvDirection.setTextSize(14);
                    } else if (_magnetometer == null) {
                        // No Magnetometer Sensor Available!
                        _tvDirection.setText("NO COMPASS!\nPhotos can still be captured without a bearing");
                        _tvDirection.setBackgroundColor(0x66000000);
                        _tvDirection.setTextSize(14);
                    } else if (_direction < 0) {
                        // Bearing is invalid
                        _tvDirection.setText("NO BEARING!\nPhotos can still be captured without a bearing");
                        _tvDirection.setBackgroundColor(0x66000000);
                        _tvDirection.setTextSize(14);
                    } else {
                        // Bearing is valid
                        _tvDirection.setText(PF_BearingFormat.getName(8, _direction));
                        _tvDirection.setBackgroundColor(0x66000000);
                        _tvDirection.setTextSize(32);
                    }
                } catch (Exception ex) {
                    PF_Log.e(this, ex);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        _previousOrientation = activity.getRequestedOrientation();
        // The screen is locked to its current orientation while the camera is shown; the earlier
        // request is saved first so onPause can restore it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Start Sensors
        if (_thread == null) {
            _thread = new HandlerThread("PF_CameraFragment");
            _thread.start();
            _handler = new Handler(_thread.getLooper());
        }
        if (_manager == null) {
            _manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        }
        if (_manager != null) {
            if (_accelerometer == null) {
                // The gravity sensor, not the raw accelerometer, fills _accelerometer;
                // onSensorChanged accepts only gravity and magnetic-field events.
                _accelerometer = _manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            }
            if (_magnetometer == null) {
                _magnetometer = _manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            }
            // A missing sensor is simply not registered; onSensorChanged and the overlay then
            // report no bearing.
            if (_accelerometer != null) {
                _manager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (_magnetometer != null) {
                _manager.registerListener(this, _magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Start UI Update Timer
        if (_timer == null) {
            _timer = new Timer();
            // Starts at once and repeats every 500 ms; the null check prevents a second timer if
            // one is still running.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // UI Updates
                    updateFieldsUI();
                }
            }, 0, 500);
        }
    }

    /**
     * Stop Threads, Sensors, Timers
     */
    @Override
    public void onPause() {
        super.onPause();
        // The timer is cancelled first so no further overlay updates are queued during teardown.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        if (_thread != null) {
            _handler = null;
            // quitSafely lets already queued messages finish, and join waits until the thread has
            // ended.
            _thread.quitSafely();
            try {
                _thread.join();
            } catch (InterruptedException ex) {
                PF_Log.e(this, ex);
            }
        }

        // Removes this listener from every sensor it was registered for.
        _manager.unregisterListener(this);
        Activity activity = getActivity();
        if(activity==null) return;
        activity.setRequestedOrientation(_previousOrientation);
    }

    /**
     * Release CameraService Resources
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The session is closed before the camera device it belongs to.
        if(_session != null){
            _session.close();
            _session = null;
        }
        if(_camera != null){
            _camera.close();
            _camera = null;
        }
        if(_timer != null){
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * With add true the photo is saved and the camera stays open for more; with add false the
     * camera closes and the dialog is dismissed after saving. Every failure path restores the
     * buttons.
     */
    private void takePicture(boolean add) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;
        Bitmap bitmap;
        try {
            // Cancel stays available while adding, since the fragment remains open; the capture
            // buttons are hidden at once so a second press can't start another capture.
            if (!add) {
                _bCancel.setEnabled(false);
                _bCancel.setVisibility(View.INVISIBLE);
            }
            _bAddPhoto.setEnabled(false);
            _bTakePhoto.setEnabled(false);
            _bAddPhoto.setVisibility(View.INVISIBLE);
            _bTakePhoto.setVisibility(View.INVISIBLE);

            int deviceRotation;
            // The frame is grabbed at the camera buffer size, swapped for a sidewise-mounted
            // sensor, so it isn't limited to the view's scaled size.
            if ((_sensorRotation % 180) == 0) {
                bitmap = textureView.getBitmap(_cameraWidth, _cameraHeight);
                // Worked example, sensor at 90 degrees: held upright, gravity points along +y, so
                // onSensorChanged gives round(2*atan2(9.8,0)/pi)*90 = 90, minus 90 = 0 and no
                // rotation. Turned so gravity points along +x it gives 0 - 90 = -90, and the frame
                // is rotated by -90.
                deviceRotation = _deviceRotation-90;
            } else {
                bitmap = textureView.getBitmap(_cameraHeight, _cameraWidth);
                deviceRotation = _deviceRotation;
            }
            if (bitmap == null) {
                throw new Exception("Image Not Available");
            }

            // Rotate Bitmap?
            if ((deviceRotation % 360) != 0) {
                Bitmap oldBitmap = bitmap;
                final Matrix matrix = new Matrix();
                matrix.postRotate(deviceRotation);
                if ((_sensorRotation % 180) == 0) {
                    // The source width and height match the grabbed frame; the matrix rotates it
                    // into a new bitmap, and the grabbed one is recycled because it is no longer
                    // used.
                    bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, _cameraWidth, _cameraHeight, matrix, true);
                } else {
                    bitmap = Bitmap.createBitmap(oldBitmap, 0, 0, _cameraHeight, _cameraWidth, matrix, true);
                }
                oldBitmap.recycle();
            }
            if (bitmap == null) {
                throw new Exception("Final Bitmap is Null");
            }

            // Create MapPhoto
            final PF_Location myLocation = PF_LocationService.getInstance(activity).getLocation();
            // Location is checked only after grabbing the frame; without a fix the frame is
            // dropped and the controls come back.
            if (myLocation == null) {
                Toast.makeText(getContext(), "GPS Location is required to take photo!", Toast.LENGTH_LONG).show();
                _bCancel.setEnabled(true);
                _bAddPhoto.setEnabled(true);
                _bTakePhoto.setEnabled(true);
                _bCancel.setVisibility(View.VISIBLE);
                _bAddPhoto.setVisibility(View.VISIBLE);
                _bTakePhoto.setVisibility(View.VISIBLE);
                return;
            }
            PF_Track track = PF_MyTrackService.getInstance(activity).getTrack();
            // The photo source defaults to internal GPS; only the three listed location types
            // change it.
            PF_Source source = PF_Source.InternalGpsPhoto;
            switch (myLocation.getLocationType()) {
                case NetworkGPS:
                    source = PF_Source.NetworkGpsPhoto;
                    break;
                case BluetoothGPS:
                    source = PF_Source.BluetoothGpsPhoto;
                    break;
                case MockedGPS:
                    source = PF_Source.MockedGpsPhoto;
                    break;
            }
            final PF_MapService mapService = PF_MapService.getInstance(activity);
            mapService.moveMapToMyLocation();
            final PF_MapSet mapSet = mapService.getMapSet();
            final PF_MapPhotoBuilder mapPhotoBuilder = new PF_MapPhotoBuilder();
            mapPhotoBuilder.coordinate = myLocation.getLatLng();
            mapPhotoBuilder.accuracy = myLocation.getAccuracy();
            // Altitude is truncated to a short.
            mapPhotoBuilder.altitude = (short) myLocation.getAltitude();
            mapPhotoBuilder.version = 1;
            mapPhotoBuilder.track(track);
            // The photo holds the map set only through a weak reference, so the photo alone
            // doesn't keep it reachable.
            mapPhotoBuilder.layerInfo = new WeakReference<>(mapSet);
            mapPhotoBuilder.source = source;
            // Carries -1 when no bearing was available, so photos can be saved without one.
            mapPhotoBuilder.rotation = _direction;
            mapPhotoBuilder.syncRequired = PF_MapService.getInstance(activity).autoSharing();
            final PF_MapPhoto mapPhoto = new PF_MapPhoto(mapPhotoBuilder);

            // Notify Photo Addons
            final PF_PhotoAddon[] photoAddons = PF_ComponentManager.getAddons(PF_PhotoAddon.class);
            for (PF_PhotoAddon addon : photoAddons) {
                addon.addPhoto(activity, mapPhoto, bitmap);
            }

            // Add Map Data
            mapService.updateFeature(mapPhoto);
            PF_EditorService.getInstance(activity).setSelectedFeature(mapPhoto);

            if (add) {
                _bCancel.setEnabled(true);
                _bAddPhoto.setEnabled(true);
                _bTakePhoto.setEnabled(true);
                _bCancel.setVisibility(View.VISIBLE);
                _bAddPhoto.setVisibility(View.VISIBLE);
                _bTakePhoto.setVisibility(View.VISIBLE);
            } else {
                // After a single capture the session and camera are released before the dialog
                // closes, so the preview stops at once.
                _session.close();
                _session = null;
                _camera.close();
                _camera = null;
                closeDialog();
            }
        } catch (Exception ex) {
            // Re-enable the capture controls
            PF_Log.e(this, "Unable to save photo", ex);
            Toast.makeText(getActivity(), "Unable to save GPS Photo. " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            _bCancel.setEnabled(true);
            _bAddPhoto.setEnabled(true);
            _bTakePhoto.setEnabled(true);
            _bCancel.setVisibility(View.VISIBLE);
            _bAddPhoto.setVisibility(View.VISIBLE);
            _bTakePhoto.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_GRAVITY) {
            // A copy is kept so the stored vector can't change along with the event's array.
            _gravityVec = event.values.clone();
        } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            _magneticVec = event.values.clone();
        } else {
            PF_Log.e(this,"Unexpected Sensor Type " + sensorType);
        }
        // Do we have gravity vector data?
        if (_accelerometer == null) {
            _direction = -1;
            return;
        }
        // Do we have magnetic field data?
        if (_magnetometer == null) {
            _direction = -1;
            return;
        }
        // Do we have a rotation matrix?
        float[] R = new float[9];
        float[] I = new float[9];
        if (!SensorManager.getRotationMatrix(R, I, _gravityVec, _magneticVec)) {
            _direction = -1;
            return;
        }
        // We have a rotation matrix.
        // Compute the orientation angles from the rotation matrix
        _direction = (short) (Math.atan2(-R[2], -R[5]) * 180.0 / Math.PI);
        if (_direction < 0) _direction += 360;


        // Determine our Gravity Vector Rotation
        _deviceRotation = (int) Math.round(2 * Math.atan2(_gravityVec[1], _gravityVec[0]) / Math.PI) * 90;
        // Adjust by the Sensor's Rotation
        _deviceRotation -= _sensorRotation;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
