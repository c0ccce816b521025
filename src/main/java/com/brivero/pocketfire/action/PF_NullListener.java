/*
 * No-op listener that discards every status update, for callers that need no progress reporting.
 */
package com.brivero.pocketfire.action;

import com.brivero.firemapper.component.search.PF_Status;

public class PF_NullListener implements PF_Listener {

    @Override
    public void onStatus(PF_Status status) {
        // do nothing
    }

}
