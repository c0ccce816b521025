/*
 * Mirrors reported status messages into an AlertDialog's message text, posting each update to the
 * main thread and remembering the last status for getStatus.
 */
package com.brivero.pocketfire.action;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.search.PF_Status;

public class PF_DialogListener implements PF_Listener {
    private final AlertDialog _dialog;
    private PF_Status _status = PF_Status.info("");
    private final Handler _handler = new Handler(Looper.getMainLooper());

    public PF_DialogListener(final AlertDialog dialog) {
        _dialog = dialog;
    }

    @Override
    public void onStatus(final PF_Status status) {
        // Stored on the calling thread before the post, so getStatus returns the newest status
        // even before the dialog has been updated.
        _status = status;
        try {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only a dialog that is still showing is updated; statuses that arrive
                        // after dismissal change only the stored value.
                        if (_dialog.isShowing()) {
                            _dialog.setMessage(status.message());
                        }

                    } catch (Exception e) {
                        PF_Log.e(this, e);
                    }
                }
            });
        } catch (Exception e) {
            PF_Log.e(this, e);
        }
    }

    public PF_Status getStatus() {
        return _status;
    }
}
