/*
 * Replaces Robolectric's CameraDeviceImpl shadow so that createCaptureSession also works when the
 * handler is null.
 */
package com.brivero.firemapper.tracks;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

/**
 * Robolectric's camera device shadow, taking a null handler as Android does: the callbacks then
 * run on the calling thread's looper.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class CameraDevice extends ShadowCameraDeviceImpl {

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        // A null handler is replaced by one on Looper.myLooper(), so the calling thread must have
        // a looper for the callbacks to run.
        super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
    }
}
