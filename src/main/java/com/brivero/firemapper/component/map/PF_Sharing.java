/*
 * Contract for objects whose sharing flag can be read and set.
 */
package com.brivero.firemapper.component.map;

public interface PF_Sharing {

    public void setSharing(boolean value);

    public boolean isSharing();
}
