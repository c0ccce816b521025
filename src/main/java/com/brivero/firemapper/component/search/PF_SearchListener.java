/*
 * Callback that PF_Search.complete invokes with the finished results.
 */
package com.brivero.firemapper.component.search;

public interface PF_SearchListener {
    void onResults(PF_SearchResults results);
}
