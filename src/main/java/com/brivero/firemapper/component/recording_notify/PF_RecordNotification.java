/*
 * Builds the persistent notification shown while a track is recording, reading its title, summary,
 * details and current track from the recording service singleton. On Android O and later the
 * constructor registers two channels: a quiet low-importance one and a high-importance vibrating
 * alert channel. build() posts to the alert channel only on the first build after the service
 * reports stale data. _loudAlert carries that state between calls, so the sound and vibration fire
 * once per stale period and rearm after a fresh build. Every call returns a new Notification
 * flagged so the user cannot swipe it away.
 */
package com.brivero.firemapper.component.recording_notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brivero.firemapper.MainActivity;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.intent.PF_IntentAction;
import com.brivero.firemapper.component.intent.PF_IntentType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.recording.PF_RecordingService;

public class PF_RecordNotification {

    /**
     * Shared with the component that posts and cancels the notification, so both calls target the
     * same notification slot.
     */
    public final static int   RECORD_NOTIFY_ID = 2042;
    private final static String _channelID = "recording";
    private final static String _alertChannelID = "recording_alert";

    private final PF_RecordingService _recordingService;
    private final Context _appContext;
    /**
     * Set by the first stale build and cleared by the next non-stale build, so it persists across
     * build() calls on the same instance.
     */
    private boolean _loudAlert;

    /**
     * Channel creation is repeated on each construction; on Android O and later the notification
     * is only shown through these channels.
     */
    public PF_RecordNotification(Context context) {
        _appContext = context.getApplicationContext();
        _recordingService = PF_RecordingService.getInstance(_appContext);
        _loudAlert = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }

        // Low importance keeps routine updates silent; audible alerts go through the separate
        // high-importance channel created next.
        NotificationChannel channel = new NotificationChannel(_channelID, "Recording", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(channel);
        NotificationChannel alertChannel = new NotificationChannel(_alertChannelID, "Recording alerts", NotificationManager.IMPORTANCE_HIGH);
        alertChannel.enableVibration(true);
        manager.createNotificationChannel(alertChannel);
    }

    /**
     * Meant to be called on every recording update; each call reads the current service state and
     * may change _loudAlert, so the order of calls decides when the alert fires.
     */
    public Notification build() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_appContext);
        boolean alertNow = false;
        builder.setContentTitle(_recordingService.recordingStatus());
        builder.setContentText(_recordingService.getRecordingSummary());

        // Stale data gets a red, colorized notification with the no-GPS icon on every stale build,
        // but sound and vibration are added only once.
        if (_recordingService.isStale()) {
            // Only the build that switches _loudAlert from false to true sets alertNow; later
            // stale builds stay on the quiet channel with default priority.
            if (!_loudAlert) {
                _loudAlert = true;
                alertNow = true;
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
            builder.setColorized(true);
            // ARGB value: fully opaque red.
            builder.setColor(0xFFCC0000);
            builder.setSmallIcon(R.drawable.no_gps).build();
        } else {
            // Max 0, progress 0, indeterminate true gives an endless progress bar while recording
            // is healthy.
            builder.setProgress(0, 0, true);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);
            builder.setColorized(false);
            //noinspection ConstantConditions
            PF_Track currentTrack = _recordingService.getTrack();
            if (currentTrack != null) {
                //noinspection deprecation
                builder.setLargeIcon(BitmapFactory.decodeResource(_appContext.getResources(), currentTrack.getDrawableId()));
            }
            builder.setSmallIcon(R.drawable.recording).build();
            // Rearms the alert, so a later stale period alerts again.
            _loudAlert = false;
        }


        // Added in both branches, so recording can always be stopped from the notification.
        builder.addAction(new PF_IntentAction(_appContext, PF_IntentType.StopRecording));

        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.bigText(_recordingService.getRecordingDetails());
        builder.setStyle(textStyle);
        builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setShowWhen(false);

        // On O and later the channel, not the priority or defaults set above, decides whether the
        // notification makes a sound. Choosing the alert channel only when alertNow is true keeps
        // repeat updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(alertNow ? _alertChannelID : _channelID);
        }

        Intent appIntent = new Intent(_appContext, MainActivity.class);
        // Request code 0 and no flags; tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(_appContext, 0, appIntent, 0);
        builder.setContentIntent(contentIntent);

        //noinspection UnnecessaryLocalVariable
        Notification notification = builder.build();
        // No-clear plus ongoing keeps the notification until it is cancelled in code.
        notification.flags |= Notification.FLAG_NO_CLEAR; // Make it a permanent notification
        notification.flags |= Notification.FLAG_ONGOING_EVENT; // Make it a sticky notification

        return notification;
    }
}
