/*
 * Periodic callback; MainActivity passes its rising tick count.
 */
package com.brivero.firemapper.addons;

import android.app.Activity;

public interface PF_IntervalAddon {
    void onInterval(Activity activity, long count);
}
