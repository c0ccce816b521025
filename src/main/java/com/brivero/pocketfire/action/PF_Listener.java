/*
 * Callback through which export actions report progress as status values.
 */
package com.brivero.pocketfire.action;

import com.brivero.firemapper.component.search.PF_Status;

public interface PF_Listener {
    void onStatus(final PF_Status status);
}
