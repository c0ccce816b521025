/*
 * Started service that goes foreground with the recording notification on each start command and
 * removes it when destroyed. It cannot be bound.
 */
package com.brivero.firemapper.component.recording_notify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that runs while a track is recording, so the app keeps receiving locations
 * in the background. It shows the recording notification, which PF_RecordNotifyComponent keeps
 * up to date under the same id.
 */
public class RecordService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PF_RecordNotification recordNotification = new PF_RecordNotification(this);
        // Each start call builds a fresh notification under the same id, replacing the one shown
        // rather than adding another.
        startForeground(PF_RecordNotification.RECORD_NOTIFY_ID, recordNotification.build());
        // The recording itself is not restored if the process dies, so the service is not
        // restarted either.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
