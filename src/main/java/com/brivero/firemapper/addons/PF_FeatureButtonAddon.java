/*
 * Contributes one PF_FeatureButton, returned by featureButton().
 */
package com.brivero.firemapper.addons;

import com.brivero.firemapper.component.PF_FeatureButton;

public interface PF_FeatureButtonAddon {
    PF_FeatureButton featureButton();
}
