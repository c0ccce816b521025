/*
 * SAX callbacks that turn a KML document into a map-set builder. startElement records the
 * lowercased element path and resets per-element state, characters gathers text, and endElement
 * acts on each closing tag. Coordinates text is parsed into a LatLng list, and a closing Point,
 * LineString or LinearRing moves that list into its own pending geometry list. A closing Placemark
 * then turns every pending geometry into a map point, line or area that shares the placemark's
 * name, description, time, id and Data metadata, and clears the pending state. Callers read the
 * unbuilt builder from getMapSet once parsing has finished.
 */
package com.brivero.firemapper.component.import_kml;

import android.content.Context;
import android.util.Log;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_MapPointBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.object.PF_MapType;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler to parse KML files into a map set.
 */
public class PF_HandlerKML extends DefaultHandler {
	/**
	 * Counts coordinate text, begin dates and map objects that failed to parse or build; each such
	 * failure is counted and parsing goes on.
	 */
	private int errors = 0;
	/**
	 * Current track from the tracking service, taken once at construction and attached to each
	 * feature that has no DeviceID metadata.
	 */
	private final PF_Track track;
	/**
	 * Lowercased names of the currently open elements, innermost on top; endElement uses it to
	 * tell a Document's name from other names.
	 */
	private final Stack<String> path = new Stack<>();
	private final PF_MapSet.Builder builder;
	/**
	 * Temporary Storage
	 */
	private List<LatLng> coords = null;
	/**
	 * Pending geometries of the open placemark; a placemark holding several geometries adds
	 * several entries, and each becomes its own map object.
	 */
	private final List<LatLng> pointGeom = new ArrayList<>();
	private final List<List<LatLng>> lineStringGeom = new ArrayList<>();
	private final List<List<LatLng>> linearRingGeom = new ArrayList<>();
	/**
	 * Placemark id attribute as a number, or 0 when it is missing or not numeric.
	 */
	private long featureId = 0;
	private String featureTitle = null;
	private String featureDescription = null;
	private Date featureTime = null;
	private String pointAddress = null;
	/**
	 * Data name/value pairs of the open placemark in document order; null after a placemark
	 * closes.
	 */
	private Map<String, String> metadata;
	private String dataField = null;
	private String dataValue = null;
	/**
	 * Text since the most recent start tag; SAX may deliver one text node in several chunks, so
	 * text is appended here and cleared only in startElement.
	 */
	private StringBuilder currentValue = new StringBuilder();
	/**
	 * Pattern for begin timestamps; Locale.US keeps parsing independent of the device locale.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
	
	/**
	 * This creates a PF_HandlerKML class.  This class should be re-created for
	 * the parsing of each KML file
	 *
	 * @param mapName A name for the parsed file
	 */
	public PF_HandlerKML(Context context, String mapName) {
		track = PF_MyTrackService.getInstance(context).getTrack();
		builder = new PF_MapSet.Builder();
		builder.mapName(mapName);
		builder.mapType(PF_MapType.ImportedKML);
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		// Lowercasing makes every tag match below case-insensitive, so Placemark and placemark are
		// handled alike.
		String temp = qName.toLowerCase();
		
		path.push(temp);
		
		// IF looking for coordinates elements create new array for coords
		if ("coordinates".equals(temp)) coords = new ArrayList<>();
		
		// IF looking for point feature types null coords
		if ("point".equals(temp) || "linestring".equals(temp) || "linearring".equals(temp))
			coords = null;
		
		// IF looking for placemark read its id and start new metadata
		if ("placemark".equals(temp)) {
			String id = atts.getValue("id");
			if (id != null) {
				try {
					// A non-numeric id such as "pm1" makes parseLong throw, which leaves the id at
					// 0, the same as having no id.
					featureId = Long.parseLong(id);
				} catch (Exception e) {featureId = 0;}
			} else featureId = 0;
			// Each placemark gets a fresh insertion-ordered map, so Data from one placemark is not
			// carried into the next.
			metadata = new LinkedHashMap<>();
		}
		
		if ("data".equals(temp)) {
			// Cleared so that a Data element without a value child is not stored with the previous
			// Data's value.
			dataValue = null;
			dataField = atts.getValue("name");
		}
		
		// Because text is cleared at every start tag, currentValue at an end tag holds only the
		// text after the last opened element, for example just the tuples inside coordinates.
		currentValue.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String tempStr = qName.toLowerCase();
		
		// After the pop, the top of path is the parent of the closing element. For
		// <kml><Document><name>Fires</name> the stack here is [kml, document], so the map is
		// renamed Fires. A name equal to doc is ignored, and the same text still reaches the name
		// case below.
		path.pop();
		if (path.size() > 1 &&
		    path.lastElement().equals("document") &&
		    "name".equals(tempStr) && !"doc".equals(currentValue.toString())) {
			builder.mapName(currentValue.toString());
		}
		
		switch (tempStr) {
			case "value":
				/*
				 * Save the metadata value
				 */
				dataValue = currentValue.toString();
				break;
			case "data":
				/*
				 * IF metadata values exist THEN create metadata
				 */
				if (dataValue != null && dataField != null && metadata != null) {
					// A repeated Data name overwrites its earlier value, and the LinkedHashMap
					// keeps the key in its first position.
					metadata.put(dataField, dataValue);
				}
				break;
			case "begin":
				/*
				 * Save the feature date/time
				 */
				try {
					// On failure featureTime stays null, and the placemark end substitutes the
					// current time.
					featureTime = dateFormat.parse(currentValue.toString());
				} catch (ParseException e) {
					Log.v("PF_HandlerKML", "Unable to parse beginning date. " + currentValue.toString());
					featureTime = null;
					errors += 1;
				}
				break;
			case "name":
				/*
				 * Save the feature name
				 */
				featureTitle = currentValue.toString();
				break;
			case "description":
				/*
				 * Save the feature description
				 */
				featureDescription = currentValue.toString();
				break;
			case "coordinates":
				/*
				 * Process geometry Coordinates
				 */
				if (currentValue.length() > 5) {
					// One bad token ends parsing of this element, but LatLngs already added stay
					// in coords.
					try {
						// Tuples are split on any whitespace and fields on commas, longitude
						// first: "151.2,-33.8,0 151.3,-33.9,0" yields LatLng(-33.8,151.2) and then
						// LatLng(-33.9,151.3). Any altitude is ignored.
						String[] rawParts = currentValue.toString().split("[\\r\\n\\s]+");
						for (String rawPart : rawParts) {
							if (rawPart != null && rawPart.length() > 5) {
								String[] coordParts = rawPart.split(",");
								if (coordParts.length >= 2) {
									// Values pass through float before being widened to double, so
									// only about seven significant digits survive.
									double longitude = (double) Float.parseFloat(coordParts[0]);
									double latitude = (double) Float.parseFloat(coordParts[1]);
									coords.add(new LatLng(latitude, longitude));
								}
							}
						}
					} catch (Exception e) {
						PF_Log.e(this, "Unable to parse coordinates", e);
						errors += 1;
					}
				}
				break;
			case "point":
				if (this.coords == null)
					throw new SAXException("<coordinates> are missing for <Point> geomety!");
				else if (this.coords.size() > 3)
					throw new SAXException("<coordinates> has too many coordinates for <Point> geomety!");
				else {
					// Only the first coordinate becomes the point, and clearing coords makes any
					// later geometry need its own coordinates element.
					this.pointGeom.add(this.coords.get(0));
					this.coords = null;
				}
				break;
			case "linestring":
				if (this.coords == null)
					throw new SAXException("<coordinates> are missing for <LineString> geomety!");
				else {
					// The list itself is handed over, not copied; nulling coords keeps later
					// coordinates from being appended to it.
					this.lineStringGeom.add(this.coords);
					this.coords = null;
				}
				break;
			case "linearring":
				if (this.coords == null)
					throw new SAXException("<coordinates> are missing for <LinearRing> geomety!");
				else {
					this.linearRingGeom.add(this.coords);
					this.coords = null;
				}
				break;
			case "placemark":
				/*
				 * Create geometry from parsed coordinates
				 */
				if (featureTime == null)
					featureTime = new Date();

				// Table, center, em, td and th tags become spaces and tr tags become a newline.
				// Whitespace after a newline is then dropped and pairs of spaces are halved, so
				// "<tr><td>A</td></tr>" becomes "\nA \n".
				if (this.featureDescription != null) {
					this.featureDescription = this.featureDescription.replaceAll("</?table[^>]*>", " ");
					this.featureDescription = this.featureDescription.replaceAll("</?center[^>]*>", " ");
					this.featureDescription = this.featureDescription.replaceAll("</?em[^>]*>", " ");
					this.featureDescription = this.featureDescription.replaceAll("</?td[^>]*>", " ");
					this.featureDescription = this.featureDescription.replaceAll("</?th[^>]*>", " ");
					this.featureDescription = this.featureDescription.replaceAll("</?tr[^>]*>", "\n ");
					this.featureDescription = this.featureDescription.replaceAll("\\n\\s+", "\n");
					this.featureDescription = this.featureDescription.replaceAll("  ", " ");
				}

				// Each pending geometry is built in its own try, so a failure is logged and
				// counted without skipping the others.
				for (LatLng coord : pointGeom) {
					try {
						PF_MapPointBuilder markBuilder = new PF_MapPointBuilder();
						markBuilder.coordinate = coord;
						// When the Data includes a DeviceID key, only version and metadata are
						// set, and the parsed name, times, notes, track and id are not applied.
						// Otherwise the object is filled from the parsed fields and marked as
						// coming from a KML file.
						if (metadata.containsKey("DeviceID")) {
							markBuilder.version = 1;
							markBuilder.metadata(metadata);
						} else {
							markBuilder.version = 1;
							markBuilder.name = featureTitle;
							markBuilder.created = featureTime;
							markBuilder.updated = featureTime;
							markBuilder.source = PF_Source.FileKML;
							markBuilder.address = pointAddress;
							markBuilder.notes = featureDescription;
							markBuilder.track(track);
							markBuilder.localID = featureId;
							markBuilder.metadata(metadata);

						}
						builder.addPoint(new PF_MapPoint(markBuilder));
					} catch (Exception e) {
						PF_Log.e(this, "Unable to create PF_MapPoint", e);
						errors++;
					}
				}
				for (List<LatLng> geom : lineStringGeom) {
					try {
						PF_MapLineBuilder lineBuilder = new PF_MapLineBuilder();
						lineBuilder.points = geom;
						// Same DeviceID split as for points.
						if (metadata.containsKey("DeviceID")) {
							lineBuilder.version = 1;
							lineBuilder.metadata(metadata);
						} else {
							lineBuilder.version = 1;
							lineBuilder.source = PF_Source.FileKML;
							lineBuilder.notes = featureDescription;
							lineBuilder.name = featureTitle;
							lineBuilder.created = featureTime;
							lineBuilder.updated = featureTime;
							lineBuilder.track(track);
							lineBuilder.localID = featureId;
							lineBuilder.metadata(metadata);
						}
						builder.addLine(new PF_MapLine(lineBuilder));
					} catch (Exception e) {
						PF_Log.e(this, "Unable to create PF_MapLine", e);
						errors++;
					}
				}
				for (List<LatLng> geom : linearRingGeom) {
					try {
						PF_MapAreaBuilder areaBuilder = new PF_MapAreaBuilder();
						areaBuilder.points = geom;
						if (metadata.containsKey("DeviceID")) {
							areaBuilder.version = 1;
							areaBuilder.metadata(metadata);
						} else {
							areaBuilder.version = 1;
							areaBuilder.source = PF_Source.FileKML;
							areaBuilder.notes = featureDescription;
							areaBuilder.name = featureTitle;
							areaBuilder.created = featureTime;
							areaBuilder.updated = featureTime;
							areaBuilder.track(track);
							areaBuilder.localID = featureId;
							areaBuilder.metadata(metadata);
						}
						builder.addArea(new PF_MapArea(areaBuilder));
					} catch (Exception e) {
						PF_Log.e(this, "Unable to create PF_MapArea", e);
						errors++;
					}
				}
				// Clearing here keeps this placemark's geometries, text and metadata out of the
				// next placemark.
				pointGeom.clear();
				lineStringGeom.clear();
				linearRingGeom.clear();
				this.featureDescription = null;
				this.featureTitle = null;
				metadata = null;
				break;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		currentValue.append(ch, start, length);
	}

	/**
	 * Returns the builder unbuilt, so callers can set more fields, such as the map type, before
	 * calling build.
	 */
	public PF_MapSet.Builder getMapSet() {
		return builder;
	}
}
