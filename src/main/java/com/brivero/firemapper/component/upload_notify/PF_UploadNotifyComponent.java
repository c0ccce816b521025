/*
 * Keeps one system notification in step with an upload through three callbacks. onUploading posts
 * a notification that the user cannot swipe away, showing the status message, with top priority
 * when the status level reports an issue and lowest priority otherwise. onUploadSuccess removes
 * it, and onUploadFailed replaces it with a failure notice that can be dismissed. All three use
 * the same notification ID, so each call overwrites or clears whatever the previous call posted.
 */
package com.brivero.firemapper.component.upload_notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.brivero.firemapper.R;
import com.brivero.firemapper.addons.PF_UploadingAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.search.PF_Status;

public class PF_UploadNotifyComponent extends PF_Component implements PF_UploadingAddon
{
    /**
     * Shared by all three callbacks; the same ID is what lets a later call replace or cancel the
     * earlier notification instead of adding a second one.
     */
    private final int NOTIFICATION_ID = 2004;

    @Override
    public void onUploading(Context context, PF_Status status, String title)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service the update is skipped silently rather than failing the
        // upload callback.
        if(notificationManager == null)
            return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title);
        builder.setContentText(status.message());
        builder.setSmallIcon(R.drawable.upload);
        // BigTextStyle lets a long status message expand past the single collapsed line set just
        // above.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(status.message()));

        if(status.level().hasIssue())
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        else
            builder.setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification = builder.build();
        // These flags keep the progress notice on screen until onUploadSuccess cancels it or
        // onUploadFailed replaces it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public void onUploadSuccess(Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;

        notificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public void onUploadFailed(Context context, String error)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null)
            return;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle("Upload Failed");
        builder.setContentText(error);
        builder.setColor(0xFFCC0000);
        builder.setSmallIcon(R.drawable.upload);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(error));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // This notice carries no ongoing flags, so the user can dismiss it; reusing the ID swaps
        // out the progress notice.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
