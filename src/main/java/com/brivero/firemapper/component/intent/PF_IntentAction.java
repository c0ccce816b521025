/*
 * Builds a notification action button whose tap starts PF_IntentService, carrying the intent
 * type's title and numeric code as extras.
 */
package com.brivero.firemapper.component.intent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

public class PF_IntentAction extends NotificationCompat.Action
{
    public PF_IntentAction(Context context, PF_IntentType type)
    {
        // The type code also serves as the PendingIntent request code, so each type gets its own
        // PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier one.
        super(type.getDrawable(), type.getTitle(), PendingIntent.getService(context, type.getTypeCode(), new Intent(context, PF_IntentService.class).putExtra("Title", type.getTitle()).putExtra("IntentType", type.getTypeCode()),
                PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
