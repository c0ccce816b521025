/*
 * Shows each reported status as a TextView's text, updating it on the main thread and recording
 * the latest status for getStatus.
 */
package com.brivero.pocketfire.action;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.search.PF_Status;

import java.lang.ref.WeakReference;

public class PF_LabelListener implements PF_Listener {
    /**
     * Held weakly so the listener does not keep the view alive; once the view is collected,
     * updates are dropped silently.
     */
    private final WeakReference<TextView> _textView;
    private PF_Status _status = PF_Status.info("");

    public PF_LabelListener(TextView textView) {
        _textView = new WeakReference<>(textView);
    }

    @Override
    public void onStatus(final PF_Status status) {
        _status = status;
        try {
            // A new main-looper Handler is made per status; the text is set later, so getStatus
            // can be ahead of the label.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TextView textView = _textView.get();
                        if (textView == null)
                            return;

                        textView.setText(status.message());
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
