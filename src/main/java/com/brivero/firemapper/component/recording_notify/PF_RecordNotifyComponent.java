/*
 * Ties recording lifecycle callbacks to the recording notification and, on Android O and later, to
 * a foreground RecordService. Recording start creates a PF_RecordNotification if none exists. Each
 * update rebuilds and reposts it, and recording end cancels it and drops the instance. The
 * StopRecording intent, which the notification's action carries, is handled by stopping the
 * recording service on the main thread. Resuming an activity while nothing is recording also
 * cancels any leftover notification.
 */
package com.brivero.firemapper.component.recording_notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.addons.PF_ActionAddon;
import com.brivero.firemapper.addons.PF_ActivityAddon;
import com.brivero.firemapper.addons.PF_RecordingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.intent.PF_IntentType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.recording.PF_RecordingService;

public class PF_RecordNotifyComponent extends PF_Component implements
        PF_ActionAddon, PF_RecordingAddon, PF_ActivityAddon {

    /**
     * Created in onRecordingStart and set to null by hideNotification. showNotification
     * dereferences it, so an update needs a start since the last hide.
     */
    private PF_RecordNotification _recordNotification;

    @Override
    public void onIntent(final Context context, PF_IntentType intent, Intent data) {
        if (intent == PF_IntentType.StopRecording) {
            // The stop call is posted to the main looper, so it runs on the main thread whatever
            // thread delivered the intent.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            PF_RecordingService recordingService = PF_RecordingService.getInstance(context);
                            recordingService.stopRecording();
                        }
                    }
            );

        }
    }

    @Override
    public void onRecordingStart(Context context, PF_Track track, PF_MapLineType recordingType) {
        // Kept across starts unless a hide cleared it, which preserves its _loudAlert state.
        if (_recordNotification == null) {
            _recordNotification = new PF_RecordNotification(context);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent svcIntent = new Intent(context, RecordService.class);
            // On O and later a started foreground service must promote itself soon after this
            // call.
            context.startForegroundService(svcIntent);
        }
    }

    @Override
    public void onRecordingUpdate(Context context, PF_Track track, float recordingDistance) {
        showNotification(context);
    }

    @Override
    public void onRecordingEnd(Context context, float recordingDistance) {
        hideNotification(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent svcIntent = new Intent(context, RecordService.class);
            context.stopService(svcIntent);
        }
    }


    @Override
    public void onActivityPause(Activity a) {
    }

    @Override
    public void onActivityResume(Activity activity) {
        PF_RecordingService recordingService = PF_RecordingService.getInstance(activity);
        // Cleans up a notification left from a recording that ended while the app was not in
        // front.
        if (!recordingService.isRecording()) {
            hideNotification(activity);
        }
    }


    private void showNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Rebuilds from the service's current state each time; reusing RECORD_NOTIFY_ID replaces
        // the previous notification instead of adding another.
        Notification notification = _recordNotification.build();
        manager.notify(PF_RecordNotification.RECORD_NOTIFY_ID, notification);
    }


    private void hideNotification(Context context) {
        // Cleared before the manager check, so the instance is dropped even when no
        // NotificationManager is available.
        _recordNotification = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        manager.cancel(PF_RecordNotification.RECORD_NOTIFY_ID);
    }
}
