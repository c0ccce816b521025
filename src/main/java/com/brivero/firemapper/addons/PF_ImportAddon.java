package com.brivero.firemapper.addons;

import android.content.Context;

import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;

public interface PF_ImportAddon {
    /**
     * <p>Work out if this Import handler can import a file or not</p>
     *
     * <p>The check is made on the file's header bytes</p>
     *
     * @param bytes is the file header
     * @return true if it can be imported
     */
    boolean validHeader(byte[] bytes);

    /**
     * File extension associated with this importer.
     */
    String getExtension();

    /**
     * Reads the entire stream into a map set named mapName; progress goes to the listener and
     * failures are thrown.
     */
    PF_MapSet getMapSet(Context context, BufferedInputStream inputStream, String mapName, PF_Listener listener) throws Exception;

    /**
     * Lets the organisation's feature set turn this importer off.
     */
    boolean isEnabled(PF_AppFeatures appFeatures);
}
