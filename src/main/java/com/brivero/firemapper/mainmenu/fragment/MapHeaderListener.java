/*
 * Receives the name for a new map and whether to share it with the team.
 */
package com.brivero.firemapper.mainmenu.fragment;

public interface MapHeaderListener {
    void onCreateMap( String mapName, boolean sharewithTeam );
}
