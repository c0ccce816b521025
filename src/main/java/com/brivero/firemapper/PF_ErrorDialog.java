/*
 * Modal error dialog showing a title, an exception's localized message and device details, closed
 * by its button. The static show is the only way to build one: it logs the exception, then creates
 * and shows the dialog on the main thread, posting to the main looper when called from another
 * thread. Any exception while doing so is logged instead of thrown to the caller.
 */
package com.brivero.firemapper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivero.firemapper.component.my_track.PF_Device;

public class PF_ErrorDialog extends Dialog {

    private String _title;
    private Throwable _exception;
    private String _deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.error_dialog);

        // Each field is optional; a null leaves the layout's own text in that view.
        if (this._title != null) {
            ((TextView) this.findViewById(R.id.tvTitle)).setText(this._title);
        }
        if (this._exception != null) {
            ((TextView) this.findViewById(R.id.tvMessage)).setText(this._exception.getLocalizedMessage());
        }
        if (this._deviceInfo != null) {
            ((TextView) this.findViewById(R.id.tvDeviceInfo)).setText(_deviceInfo);
        }

        ((Button) this.findViewById(R.id.bClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private PF_ErrorDialog(Context context) {
        super(context);
        // Device info is captured when the dialog is built, not when it is shown.
        this._deviceInfo = PF_Device.getDeviceInfo(context);
    }

    public static void show(final Context context, final String title, final Throwable ex) {

        try {
            PF_Log.e("PF_ErrorDialog", ex);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                PF_ErrorDialog dialog = new PF_ErrorDialog(context);
                // The fields must be set before show(), because onCreate reads them during the
                // first show.
                dialog._title = title;
                dialog._exception = ex;
                dialog.show();

            } else {
                // Reposts to the main looper so construction and display both happen on the main
                // thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PF_ErrorDialog dialog = new PF_ErrorDialog(context);
                            dialog._title = title;
                            dialog._exception = ex;
                            dialog.show();
                        } catch (Exception e) {
                            PF_Log.e("PF_ErrorDialog", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            PF_Log.e("PF_ErrorDialog", e);
        }
    }
}
