/*
 * Contributes one PF_MapButton, returned by mapButton().
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.PF_MapButton;

public interface PF_MapButtonAddon {
    PF_MapButton mapButton();
}
