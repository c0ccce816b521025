/*
 * Takes a GPS photo and exports it under Robolectric. setUp registers a camera with one 640x480
 * output size and grants camera and location permissions. The test opens a map and simulates a GPS
 * fix, then drives the camera screen by handing the preview its surface. It checks the saved
 * image's EXIF position against the fix, and finally exports photos through map properties and
 * expects a share intent carrying a content URI.
 */
package com.brivero.firemapper.tracks;

import static com.brivero.firemapper.AppTestSupport.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.brivero.pocketfire.action.PF_ExportPhotoAction;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraDevice.class)
public class PhotoTest {

    @Before
    public void setUp() throws Exception {
        reset();
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The camera must report a stream configuration with an output size before it is added as
        // camera "0".
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        Shadows.shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
    }

    @Test
    public void gpsPhotoIsSavedWithItsPositionAndExported() throws Exception {
        signIn("gps_photo");
        MainActivity activity = start().get();
        OnMap.createMap(activity, "Fire One");
        // This fix is the position the photo's EXIF data must carry below.
        simulateLocation(LocationManager.GPS_PROVIDER, -33.2, 151.2, 4);

        OnMap.mapButton(activity, "Take a GPS Photo").performClick();
        idle();
        // Android hands the preview its surface once the view is on screen.
        TextureView preview = activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        // Polls until the take-photo button is shown, which happens once the preview is running.
        waitFor("the camera preview", () -> activity.findViewById(R.id.bTakePhoto).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.bTakePhoto).performClick();
        idle();

        // Takes the first folder under maps, which is the one map createMap made, and lists the
        // images in it.
        File[] images = new File(app().getFilesDir(), "maps").listFiles()[0].toPath().resolve("images").toFile().listFiles();
        assertEquals(1, images.length);
        double[] position = new ExifInterface(images[0].getPath()).getLatLong();
        // A tolerance of 1e-4 degrees allows for rounding when the position is written to EXIF and
        // read back.
        assertEquals(-33.2, position[0], 1e-4);
        assertEquals(151.2, position[1], 1e-4);

        // Map properties, Export Map, Export GPS Photos: the photos are handed to Android to share.
        OnMap.mapButton(activity, "Show Map Properties").performClick();
        idle();
        activity.findViewById(R.id.bExportMap).performClick();
        idle();
        ListView actions = activity.findViewById(R.id.lvActionList);
        // Every export-photo action in the list is clicked.
        for (int i = 0; i < actions.getCount(); i++) {
            if (actions.getItemAtPosition(i) instanceof PF_ExportPhotoAction) {
                actions.performItemClick(null, i, 0);
            }
        }
        Intent[] shared = new Intent[1];
        // The assignment inside the check keeps the intent, because getNextStartedActivity removes
        // it from the queue as it returns it.
        waitFor("the photos shared", () -> (shared[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        // The stream must be a FileProvider content URI under the app's authority, not a file
        // path.
        assertTrue(String.valueOf(shared[0].getParcelableExtra(Intent.EXTRA_STREAM))
                .startsWith("content://com.brivero.firemapper.enterprise.fileprovider/"));
    }
}
