/*
 * SAX handler that collects a GPX document into a PF_MapSet builder. Waypoints become points, and
 * tracks or routes become lines or closed areas. startElement pushes each lower-cased tag onto a
 * path stack, clears the collected text, and starts waypoints or point lists. characters gathers
 * text. endElement pops the tag and uses the text for the map name and notes, extension metadata,
 * or feature name, description and time, then commits a finished wpt, trk or rte to the builder.
 * Feature fields are shared across callbacks: they are reset when a wpt, trk or rte starts, and
 * metadata is reset only when an extensions element starts.
 */
package com.brivero.firemapper.component.import_gpx;

import android.content.Context;
import android.location.Location;
import android.util.ArrayMap;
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

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * GPX handler to decode the XML file into list of markers / polygons
 */
class PF_HandlerGPX extends DefaultHandler {

    // Builder
    private final PF_MapSet.Builder builder = new PF_MapSet.Builder();

    // track error
    private int errors = 0;

    // Readers
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);

    // Parsing current feature
    private final float[] distance = new float[1];
    private String featureName = null;
    private String featureDesc = null;
    private Date featureDate = null;
    private LatLng featureLatLng = null;
    /**
     * The list for the current trk or rte. It is created when that element starts, and kept trkpt
     * or rtept points are appended to it.
     */
    private List<LatLng> featurePoints = null;
    /**
     * Cleared at every start tag and appended to by characters, so at an end tag it holds the text
     * gathered since the most recent start tag.
     */
    private String currentValue = null;
    /**
     * Stack of open tag names. After the pop in endElement, its top is the parent of the element
     * that just ended.
     */
    private final Stack<String> path = new Stack<String>();
    /**
     * The last point kept in featurePoints. It starts at 0,0 and is never reset, so a track's
     * first point is compared with the previous track's last kept point.
     */
    private double lastLatitude, lastLongitude;
    /**
     * The most recently parsed point after rounding, whether or not it was kept.
     */
    private double nextLatitude, nextLongitude;
    /**
     * True between the start and end of an extensions element, so child end tags are routed into
     * metadata.
     */
    private boolean extension;
    private Map<String,String> metadata = new ArrayMap<>();
    private final PF_Track track;

    public PF_HandlerGPX( Context context, String mapName) {
        // One track from the track service is attached to every feature this handler creates.
        this.track = PF_MyTrackService.getInstance( context ).getTrack();
        builder.mapName( mapName );
        builder.mapType( PF_MapType.ImportedGPX );
    }

    // never load external entities or DTDs
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Returning a non-null, empty source stops the parser from opening the system id itself,
        // so every external reference resolves to no content.
        return new InputSource( new StringReader( "" ));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Lower-casing makes tag matching case-insensitive. qName keeps any prefix, so a prefixed
        // tag like gpx:wpt matches no case.
        String elem = qName.toLowerCase();
        path.push( elem );
        currentValue = null;
        switch(elem) {
            case "wpt":
                // A missing lat attribute makes trim fail on null, and a malformed number throws.
                // Either one aborts the whole parse.
                nextLatitude = Double.parseDouble( attributes.getValue("lat").trim());
                // Rounds to five decimal places. For example, 12.3456789 times 100000 rounds to
                // 1234568, giving 12.34568.
                nextLatitude = Math.round( nextLatitude * 100000.0 ) / 100000.0;
                nextLongitude = Double.parseDouble( attributes.getValue("lon").trim());
                nextLongitude = Math.round( nextLongitude * 100000.0 ) / 100000.0;
                featureLatLng = new LatLng( nextLatitude, nextLongitude );
                featureName = null;
                featureDesc = null;
                featureDate = null;
                break;
            case "trk":
            case "rte":
                featureName = null;
                featureDesc = null;
                featureDate = null;
                featurePoints = new ArrayList<>();
                break;
            case "trkpt":
            case "rtept":
                nextLatitude = Double.parseDouble( attributes.getValue("lat").trim());
                nextLatitude = Math.round( nextLatitude * 100000.0 ) / 100000.0;
                nextLongitude = Double.parseDouble( attributes.getValue("lon").trim());
                nextLongitude = Math.round( nextLongitude * 100000.0 ) / 100000.0;
                // Distance in metres from the last kept point. A point is kept only if it is more
                // than 7 m away, which thins out dense logs.
                Location.distanceBetween( nextLatitude, nextLongitude, lastLatitude, lastLongitude, distance );
                if ( distance[0] > 7.0f ) {
                    lastLatitude = nextLatitude;
                    lastLongitude = nextLongitude;
                    featurePoints.add( new LatLng( nextLatitude, nextLongitude ));
                }
                break;
            case "extensions":
                extension = true;
                // A fresh map means a feature only sees values from the most recent extensions
                // block.
                metadata = new ArrayMap<>();
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // lower case
        String elem = qName.toLowerCase();
        // The pop must come first so that lastElement is the parent of the ending element.
        path.pop();

        // map name
        if ( path.size() > 1 && path.lastElement().equals( "metadata" )) {
            if ( elem.equals("name")) {
                builder.mapName( currentValue );
            }
            else if ( elem.equals( "desc")) {
                builder.mapNotes( currentValue );
            }
        }

        // extension values go into the metadata
        if ( "extensions".equals( elem )) {
            extension = false;
            return;
        } else if ( extension && metadata != null ) {
            // Every element inside extensions, nested ones included, is stored under its
            // lower-cased tag name. The return keeps names like name or time from overwriting
            // feature fields.
            metadata.put( elem, currentValue );
            return;
        }

        if (elem.equals("name")) {
            featureName = currentValue;

        } else if (elem.equals("desc")) {
            featureDesc = currentValue;

        } else if ((elem.equals("time")) && errors < 10) {
            try {
                featureDate = dateFormat.parse(currentValue);
            } catch (Exception x) {
                // A failed parse clears the date and counts an error. A trk or rte without a date
                // later gets the current time.
                featureDate = null;
                ++errors;
                Log.v("PF_HandlerGPX", "Unable to parse date time: " + currentValue);
            }

        } else if (elem.equals("wpt")) {
            // Bounds are exclusive and zero is rejected, so a waypoint at exactly 0 latitude or
            // longitude is logged and counted as an error.
            if ( featureLatLng.latitude > -90 && featureLatLng.latitude < 90 && featureLatLng.latitude != 0
                    && featureLatLng.longitude != 0 && featureLatLng.longitude > -180 && featureLatLng.longitude < 180 ) {
                try {
                    PF_MapPointBuilder b = new PF_MapPointBuilder();
                    b.name = featureName;
                    b.updated = featureDate;
                    b.notes = featureDesc;
                    b.coordinate = featureLatLng;
                    b.source = PF_Source.FileGPX;
                    b.track( track );
                    b.metadata( metadata );
                    builder.addPoint(new PF_MapPoint( b ));
                } catch (Exception x) {
                    PF_Log.e(this, "Unable to decode point from GPX");
                    ++errors;
                }
            } else {
                PF_Log.e(this, "Invalid Latitude/Longitude for point");
                ++errors;
            }
        } else if (elem.equals("trk") || elem.equals("rte") ) {

            // add the last point
            Location.distanceBetween(nextLatitude, nextLongitude, lastLatitude, lastLongitude, distance );
            // Appends the final parsed point if the 7 m filter skipped it. For example, if the
            // last trkpt was 3 m from the last kept point, it is still added here so the line ends
            // at the true end.
            if ( lastLatitude != nextLatitude || lastLongitude != nextLongitude)
                featurePoints.add( new LatLng( nextLatitude, nextLongitude ));

            // invalid number of points
            if ( featurePoints.size() < 2 )
                return;

            // missing date?
            if ( featureDate == null)
                featureDate = new Date();

            // closed feature is an area unless the metadata marks it as a line
            boolean closed = featurePoints.get( 0 ).equals( featurePoints.get( featurePoints.size() - 1 ));
            boolean area = closed;
            if ( closed && metadata != null )
                for ( String m : metadata.keySet() ) {
                    if (m.toLowerCase().contains("line")) {
                        area = false;
                        break;
                    }
                }

            // add the area/line feature
            try {
                if ( area ) {
                    PF_MapAreaBuilder b = new PF_MapAreaBuilder();
                    b.name = featureName;
                    b.updated = featureDate;
                    b.notes = featureDesc;
                    b.points = featurePoints;
                    b.source = PF_Source.FileGPX;
                    b.track( track );
                    b.metadata( metadata );
                    builder.addArea(new PF_MapArea( b ));
                } else {
                    PF_MapLineBuilder b = new PF_MapLineBuilder();
                    b.name = featureName;
                    b.updated = featureDate;
                    b.notes = featureDesc;
                    b.points = featurePoints;
                    b.source = PF_Source.FileGPX;
                    b.track( track );
                    b.metadata( metadata );
                    builder.addLine(new PF_MapLine( b ));
                }
            } catch ( Exception x ) {
                PF_Log.e(this, "Unable to decode point from GPX");
                ++errors;
            }
        } else if ( elem.equals( "metadata" )) {
            // Falls back to the last name element seen when the map name is still empty.
            if ( builder.mapSet.getMapName().isEmpty() )
                builder.mapName( featureName );
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver text in pieces, so the chunks are joined until the next element starts.
        String chunk = new String(ch, start, length );
        // Concatenation handles text that SAX delivers in several chunks within one element.
        currentValue = currentValue == null ? chunk : currentValue + chunk;
    }

    // Getter
    public PF_MapSet.Builder getMapSet() {
        // Returns the live builder. Call it after parsing ends; the caller builds the map set.
        return builder;
    }
}
