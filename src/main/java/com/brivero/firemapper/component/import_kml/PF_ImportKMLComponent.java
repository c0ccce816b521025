/*
 * Import add-on for plain KML files, enabled by the importKML feature flag. It accepts a stream
 * whose header passes validHeader, parses it with a fresh PF_HandlerKML, and returns the built map
 * set under the caller's name.
 */
package com.brivero.firemapper.component.import_kml;

import android.content.Context;

import com.brivero.firemapper.addons.PF_ImportAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.organisation.PF_AppFeatures;
import com.brivero.pocketfire.action.PF_Listener;

import java.io.BufferedInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class PF_ImportKMLComponent extends PF_Component implements PF_ImportAddon {

	@Override
	public boolean isEnabled(PF_AppFeatures features) {
		return features.importKML();
	}

	@Override
	public String getExtension() {
		return "kml";
	}

	@Override
	public boolean validHeader(byte[] header) {
		// Requires a header of at least five bytes whose first five equal fixed values; the whole
		// header, decoded with the platform charset, must also contain "<kml".
		return (header[0] == 0x3c && header[1] == 0x3f && header[2] == 0x78 && header[3] == 0x6d && header[4] == 0x6c
						&& new String(header).contains("<kml"));
	}


	@Override
	public PF_MapSet getMapSet(Context context, BufferedInputStream stream, String name, PF_Listener listener) throws Exception {
		// A new factory and handler are made on each call, because the handler keeps per-file
		// state.
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// Do not resolve external entities from imported files
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		PF_HandlerKML kmlHandler = new PF_HandlerKML(context, name);
		saxParser.parse(stream, kmlHandler);
		return kmlHandler.getMapSet().build();
	}
}
