package com.brivero.firemapper.component.map.type;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivero.firemapper.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum representing all of the different methods a {@link com.brivero.firemapper.component.map.object.PF_Feature Feature} could be created by.
 */
public enum PF_Source {
    /** Fallback option if other sources don't apply */
    Unknown (0, "Unknown", "Created", 0 , false, true) ,

    /** User dropped an arbitrary pin */
    PinDrop (1, "Pin Drop", "Pin Dropped" ,0, false, false) ,

    /** User drew a line arbitrarily */
    DrawnLine (2, "Hand Drawn Line", "Hand Drawn", 0 , false, false) ,

    /** The internal GPS has marked this as a point */
    InternalGpsPoint (3,"Marked GPS Location", "Point Marked" , 0 , true, false) ,

    /** The internal GPS is recording a track */
    InternalGpsTrack (4,"Recorded GPS Track","GPS Recorded" , 0 , true, false) ,

    /** Address search */
    SearchAddress (5,"Street Address","Searched" , R.drawable.address_result , false, false) ,

    /** MGRS search */
    SearchNatoRef (6,"MGRS Reference","Entered" , R.drawable.utm_eight_fig , false, false) ,

    /** 4Fig UTM search */
    SearchFourFigRef (7,"4 Figure Reference","Entered" , R.drawable.utm_four_fig , false, false) ,

    /** 6Fig UTM search */
    SearchSixFigRef (8,"6 Figure Reference","Entered" , R.drawable.utm_six_fig , false, false) ,

    /** 8Fig UTM search */
    SearchEightFigRef (9,"8 Figure Reference","Entered" , R.drawable.utm_eight_fig , false, false) ,

    /** 10Fig UTM search */
    SearchTenFigRef (10,"10 Figure Reference","Entered" , R.drawable.utm_eight_fig , false, false) ,

    /** 14Fig UTM search */
    SearchFourteenFigRef (11,"14 Figure Reference","Entered" , R.drawable.utm_eight_fig , false, false) ,

    /** Lat/Lng search (Decimal Degrees) */
    SearchLatLngDDRef (12,"Lat/Lng Reference","Entered" , R.drawable.lat_lng_result , false, false) ,

    /** Lat/Lng search (Decimal Minutes) */
    SearchLatLngDMRef (13,"Lat/Lng Reference","Entered" , R.drawable.lat_lng_result , false, false) ,

    /** Lat/Lng search (Degrees Minutes Seconds) */
    SearchLatLngDMSRef (14,"Lat/Lng Reference","Entered" , R.drawable.lat_lng_result , false, false) ,

    /** Search UTM */
    SearchUTM (15,"UTM Reference","Entered" , R.drawable.lat_lng_result , false, false) ,

    /** Collection of points imported via a CSV file */
    FileCSV (16,"Imported via CSV File","File Imported" , R.drawable.csv_file , false, false) ,

    /** Collection of point / lines / areas imported via KML file*/
    FileKML (17,"Imported via KML File","File Imported" , R.drawable.kml_file , false, false),

    /** Collection of point / lines / areas imported via KMZ file*/
    FileKMZ (18,"Imported via KMZ File","File Imported" , R.drawable.kmz_file , false, false) ,

    /** Imported via GPX */
    FileGPX (19,"Imported via GPX File","File Imported" , R.drawable.gpx_file , false, false) ,

    /** Created via a feature layer */
    FeatureLayer (23,"Feature Layer","Created" , 0 , false, false) ,

    /** The internal GPS has marked this as a photo */
    InternalGpsPhoto (24,"GPS Photo","Photographed" , 0 , true, false) ,

    /** Approximate position estimated from the network */
    NetworkPoint (26,"Marked Approx Location", "Estimated" , 0 , true, true) ,

    /** Android GPS Mocked / Simulated point */
    MockedGpsPoint (27,"Marked External GPS Location", "Point Marked (Ext.)" , 0 , true, true) ,

    /** Android GPS Mocked / Simulated track */
    MockedGpsTrack (28,"Recorded External GPS Track","GPS Recorded (Ext.)" , 0 , true, true) ,

    /** Android GPS Mocked / Simulated photo */
    MockedGpsPhoto (29,"External GPS Photo","Photographed (Ext.)" , 0 , true, true) ,

    /** Photo created by network location */
    NetworkGpsPhoto (32,"Network GPS Photo","Photographed (Network)" , 0 , true, true) ,

    /** Connected to external Bluetooth GPS point */
    BluetoothGpsPoint (33,"Marked Bluetooth GPS Location", "Point Marked (Ext.)" , 0 , true, false) ,

    /** Connected to external Bluetooth GPS track */
    BluetoothGpsTrack (34,"Recorded Bluetooth GPS Track","GPS Recorded (Ext.)" , 0 , true, false) ,

    /** Connected to external Bluetooth GPS photo */
    BluetoothGpsPhoto (35,"Bluetooth GPS Photo","Photographed (Ext.)" , 0 , true, false) ,

    /** GPS track recovered from a backup */
    BackupRecoveredGPSTrack(36, "Recovered GPS Track", "GPS Recorded" , 0, true, true),

    /** NZTM search */
    SearchNZFourteenFigRef (37,"NZTM Reference","Entered" , R.drawable.nztm_eight_fig , false, false) ,

    /** NZTM 6Fig search */
    SearchNZSixFigRef (38," NZTM 6 Figure Reference","Entered" , R.drawable.nztm_six_fig , false, false) ,

    /**
     * App internals source
     */
    App (39,"Application","Provided" , 0 , false, false) ,

    /** Imported as a georeferenced PDF file */
    FilePDF (40,"Imported via PDF","File Imported" , R.drawable.pdf_file , false, false) ,

    /** Created by the Share Map dialog */
    SharedMapCenter (41,"Shared Map Created", "Created", 0 , false, false) ,

    /** Mapdesk file imported */
    FileMapDesk (42, "Imported via MapDesk File", "File Imported" , 0, false, false) ,

    /** Imported with photo sourced from an external camera */
    ExternalCamera(43, "External Camera Photo", "Photographed" , 0, false, false) ,

    /** Imported with photo sourced from an external IR camera */
    ExternalIRCamera(44, "External IR Camera Photo", "Photographed" , 0, false, false) ,

    /** NZTM 4 search */
    SearchNZTMFourFigRef (45,"NZTM 4 Figure Reference","Entered" , R.drawable.nztm_four_fig , false, false) ,

    /** NZTM Eight Fig search */
    SearchNZTMEightFigRef (46,"NZTM 8 Figure Reference","Entered" , R.drawable.nztm_eight_fig , false, false) ,

    /** NZTM 10 search */
    SearchNZTMTenFigRef (47,"NZTM 10 Figure Reference","Entered" , R.drawable.nztm_eight_fig , false, false) ,

    /** Edited in ArcGIS Pro*/
    ArcGISPro (48, "Edited via ArcGIS Pro", "Edited", 0, false, false),

    /** Edited in ArcGIS Desktop*/
    ArcGISDesktop (49, "Edited via ArcGIS Desktop", "Edited", 0, false, false),

    /** Edited in ArcGIS Online*/
    ArcGISOnline (50, "Edited via ArcGIS Online", "Edited", 0, false, false),

    /** Edited in QGIS Desktop*/
    QGISDesktop (51, "Edited via QGIS Desktop", "Edited", 0, false, false),

    /** Romer Square search */
    SearchRomer (52, "Quadrillage Romer", "Entered", R.drawable.nztm_six_fig, false, false),

    /** Imported PDF border */
    PDFBorder (53,"Imported PDF Border","File Imported" , R.drawable.pdf_file , false, false) ,

    /** FireMapper Portal */
    FireMapperPortal (54,"FireMapper Portal","Entered" , 0, false, false) ,

    /** FireMapper Token */
    FireMapperToken (55,"FireMapper Token","Entered" , 0, false, false) ,

    /** Photographed and then manually referenced */
    ImportedPhotoManual(56, "Imported Photo (Manual Ref)", "Imported", 0, false, true),

    /** Photographed and captured EXIF information */
    ImportedPhotoEXIF(57, "Imported Photo (EXIF)", "Imported", 0, true, false) ,
    /**
     * The numeric codes are not contiguous (20-22, 25, 30 and 31 are skipped), so lookups go
     * through a map keyed by value rather than by ordinal. Reusing a code would make fromCode
     * return only the constant declared last with it.
     */
    ;

    /**
     * Built lazily on the first fromCode call and never rebuilt. There is no synchronisation, so
     * two threads may each build a map; both hold the same entries, so either result is
     * equivalent.
     */
    public static Map<Short, PF_Source> sourceTypes = null;
    /**
     * Persisted code for this source. It is stored as a short, so any value passed to the
     * constructor above 32767 would wrap around.
     */
    public final short value;
    public final String description;
    public final String method;
    /**
     * Zero means the source has no icon.
     */
    public final int drawableID;
    /**
     * True for sources whose position came from a location fix at the scene (GPS, network,
     * Bluetooth, EXIF), as opposed to searches, imports or drawing.
     */
    public final boolean isOnSite;
    /**
     * Marks sources with lower positional confidence, such as network estimates, mocked locations,
     * recovered tracks and manually referenced photos.
     */
    public final boolean isPoor;

    PF_Source(int newValue, String description, String method, int drawableID, boolean isOnSite, boolean isPoor){
        value = (short) newValue;
        this.description = description;
        this.method = method;
        this.drawableID = drawableID;
        this.isOnSite = isOnSite;
        this.isPoor = isPoor;
    }

    /**
     * Maps a stored code back to its source. Codes with no matching constant, including the
     * skipped ones, fall back to Unknown rather than returning null.
     */
    public static PF_Source fromCode(short code) {
        if (sourceTypes == null) {
            sourceTypes = new HashMap<>();
            for(PF_Source type: values()){
                sourceTypes.put(type.value, type);
            }
        }
        PF_Source type = sourceTypes.get(code);
        if (type == null) {
            type = Unknown;
        }
        return type;
    }

    /**
     * Decodes the icon on every call, so callers that draw repeatedly should cache the result.
     * Check drawableID is non-zero first, because zero is not a valid resource ID and
     * decodeResource then returns null.
     */
    public Bitmap getBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(),drawableID);
    }

    /**
     * Lists the search sources entered as a grid reference. The UTM search and the newer NZTM 4, 8
     * and 10 figure searches are not included, so grid-specific handling will not apply to them.
     */
    public boolean isGridType() {
        switch( this ) {
            case SearchNatoRef:
            case SearchFourFigRef:
            case SearchSixFigRef:
            case SearchEightFigRef:
            case SearchTenFigRef:
            case SearchFourteenFigRef:
            case SearchNZFourteenFigRef:
            case SearchNZSixFigRef:
            case SearchRomer:
                return true;

            default:
                return false;
        }
    }
}
