/*
 * Forwards every reported status to PF_MessageService on the main thread, keeping no status of its
 * own.
 */
package com.brivero.pocketfire.action;

import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.message.PF_MessageService;
import com.brivero.firemapper.component.search.PF_Status;

public class PF_MessageListener implements PF_Listener {

    private final Handler _handler = new Handler(Looper.getMainLooper());


    @Override
    public void onStatus(final PF_Status status) {
        try {
            // Posting lets onStatus be called from any thread; errors from the post or from
            // showing the message are only logged.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        PF_MessageService.show(status);
                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            });
        } catch (Exception e) {
            PF_Log.e(this, e);
        }
    }
}
