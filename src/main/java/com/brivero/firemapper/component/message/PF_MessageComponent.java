/*
 * Shows statuses in a message bar that the layout callbacks add to the map layout and drop, and
 * clears each one after MESSAGE_TIME. onMessageShow and onMessageHide post their work to the main
 * looper, so view changes and timer changes run there in the order they were posted. A single hide
 * Runnable is shared by the show, hide and unload paths, so any of them can cancel a pending
 * clear.
 */
package com.brivero.firemapper.component.message;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MessageAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.message.view.PF_MessageView;
import com.brivero.firemapper.component.search.PF_Status;
import com.google.android.gms.maps.GoogleMap;

/**
 * Shows the statuses sent through PF_MessageService in a message bar at the bottom of the map.
 * A message stays until it is hidden, replaced, or its display time runs out.
 */
public class PF_MessageComponent extends PF_Component implements PF_MessageAddon, PF_LayoutAddon {

    /** How long a message stays on screen, in milliseconds. */
    private static final long MESSAGE_TIME = 3500;

    /**
     * Bound to the main looper, so posted work and the delayed hide run on the UI thread whichever
     * thread sent the message.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private PF_MessageView _messageView = null;

    /**
     * One shared instance, so removeCallbacks can cancel a pending hide before a new message or on
     * unload.
     */
    private final Runnable _hideMessage = new Runnable() {
        @Override
        public void run() {
            if (_messageView != null) {
                _messageView.setStatus(null);
            }
        }
    };

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout parent) {

    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout parent, GoogleMap googleMap) {
        // Guard so a second layout load does not add a second message bar.
        if (_messageView == null) {
            // The view places itself at the bottom centre of the RelativeLayout.
            _messageView = new PF_MessageView(activity);
            parent.addView(_messageView);
        }
    }

    @Override
    public void onUnloadLayout(Activity activity) {
        // Clearing the view is what makes messages posted after unload return early, until the
        // next layout load adds a new bar.
        _handler.removeCallbacks(_hideMessage);
        _messageView = null;
    }

    /**
     * Messages can be sent from any thread, so the view is only touched on the main looper.
     */
    @Override
    public void onMessageShow(final PF_Status status) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Messages sent while no map is shown are dropped.
                    if (_messageView == null) {
                        return;
                    }
                    // Cancelling first restarts the timer: a message sent 3 s into the previous
                    // one still stays its full 3500 ms.
                    _handler.removeCallbacks(_hideMessage);
                    _messageView.setStatus(status);
                    // A null status clears the bar and starts no timer.
                    if (status != null) {
                        _handler.postDelayed(_hideMessage, MESSAGE_TIME);
                    }
                } catch (Exception e) {
                    PF_Log.e(this, e);
                }
            }
        });
    }

    @Override
    public void onMessageHide() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Cancel, then run at once, so the bar clears now and no later hide is left
                // pending.
                _handler.removeCallbacks(_hideMessage);
                _hideMessage.run();
            }
        });
    }
}
