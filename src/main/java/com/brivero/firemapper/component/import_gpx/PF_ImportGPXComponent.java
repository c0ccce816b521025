/*
 * Import add-on for GPX files. It recognises them by extension and by a header that starts with an
 * XML declaration and mentions a gpx root. It parses the stream with a SAX parser driving
 * PF_HandlerGPX and builds the map set that the handler collected, and it is enabled by the GPX
 * import feature flag.
 */
package com.brivero.firemapper.component.import_gpx;

import android.content.Context;

import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * GPX Importing for Pocket Fire
 */
public class PF_ImportGPXComponent extends PF_Component implements PF_ImportAddon {

    @Override
    public String getExtension() {
        return "gpx";
    }

    @Override
    public boolean validHeader(byte[] header) {
        // The header must start exactly with <?xml and have at least five bytes. A byte-order mark
        // or leading whitespace fails the check.
        if ( header[0] != '<' || header[1] != '?' || header[2] != 'x' || header[3] != 'm' || header[4] != 'l' )
            return false;
        // Decoded with the platform default charset. The <gpx tag must fall inside the header
        // bytes that were passed in.
        String tmp = new String( header );
        return tmp.contains( "<gpx");
    }

    @Override
    public PF_MapSet getMapSet(Context context, BufferedInputStream fileInput, String mapName, PF_Listener listener) throws Exception {
        // A new default factory is created for each import. It is not namespace-aware, so the
        // handler receives qNames with prefixes as written.
        SAXParser sb = SAXParserFactory.newInstance().newSAXParser();
        PF_HandlerGPX handler = new PF_HandlerGPX( context, mapName);
        // Blocks until the end of the document. Parse and handler exceptions propagate to the
        // caller.
        sb.parse( fileInput, handler );
        return handler.getMapSet().build();
    }

    @Override
    public boolean isEnabled(PF_AppFeatures features) {
        return features.importGPX();
    }

}
