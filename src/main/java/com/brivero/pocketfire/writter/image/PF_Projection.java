package com.brivero.pocketfire.writter.image;

import android.graphics.Point;
import android.graphics.Rect;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.google.android.gms.maps.model.LatLng;

public class PF_Projection {

    private double _width = 0;
    private double _height = 0;
    private double _tileOffsetX;
    private double _tileOffsetY;
    private float _zoom;
    private PF_Extents _extents;

    /**
     * Establish a projection based on the extents and zoom given, the size follows from the extents
     *
     * @param extents
     * @param zoom
     */
    public PF_Projection(PF_Extents extents, float zoom) {
        //Set zoom
        _zoom = zoom;
        _extents = extents;

        //TODO - Should this consider the dateline?
        double left = lngToTileX(extents.minLongitude);
        double right = lngToTileX(extents.maxLongitude);

        double top = latToTileY(extents.maxLatitude);
        double bottom = latToTileY(extents.minLatitude);

        //Size in pixels covered by the extents at this zoom
        _width = (int) (right - left);
        _height = (int) (bottom - top);
        //These are the tiles coordinates to centre the view
        _tileOffsetX = (right + left) / 2;
        _tileOffsetY = (bottom + top) / 2;
    }

    /**
     * Establish a projection based on the center and zoom
     *
     * @param centre
     * @param zoom
     * @param width
     * @param height
     */
    public PF_Projection(LatLng centre, int zoom, int width, int height) {
        setProjection(centre, zoom, width, height);
    }

    /**
     * Create a projection that will contain all the extents of the feature
     *
     * @param feature   Feature to render
     * @param width     Width of render are i pixels
     * @param height    Height of render area in pixels
     * @param maxZoom   Maximum zoom for this image
     */
    public PF_Projection(PF_Feature feature, int width, int height, int maxZoom) {
        // The padding is applied before fitting, so the feature does not touch the image edges.
        this(feature.getExtents().addPadding(20), width, height, maxZoom);
    }

    /**
     * Create a projection that will contain the extents for this image
     * @param extents   Extents for this image
     * @param width     Width of render are i pixels
     * @param height    Height of render area in pixels
     * @param maxZoom   Maximum zoom for this image
     */
    public PF_Projection(PF_Extents extents, int width, int height, int maxZoom) {
        //TODO - Should this consider the dateline?
        //Tile coordinates at zoom 0
        double left = lngToTileX(extents.minLongitude);
        double right = lngToTileX(extents.maxLongitude);

        double top = latToTileY(extents.maxLatitude);
        double bottom = latToTileY(extents.minLatitude);

        _width = width;
        _height = height;

        //Work out the right zoom to have the extents contained
        double zoomY = Math.log(_height / (bottom - top)) / Math.log(2);
        double zoomX = Math.log(_width / (right - left)) / Math.log(2);
        _zoom = 0;
        _zoom = (float) Math.min(zoomX, zoomY);
        //Limit to max
        _zoom = Math.min(_zoom, maxZoom);

        //These are the tiles coordinates to centre the view
        _tileOffsetX = lngToTileX(extents.getCenterLongitude());
        // The centre Y is averaged in tile space rather than in latitude, because Mercator Y is
        // not linear in latitude.
        _tileOffsetY = (latToTileY(extents.minLatitude) + latToTileY(extents.maxLatitude)) / 2;

        // The extents are rebuilt from the screen corners, so they cover the whole output area,
        // which is usually larger than the requested extents on one axis.
        _extents = new PF_Extents();
        _extents.maxLatitude = screenYToLat(0);
        _extents.minLatitude = screenYToLat(_height);
        _extents.minLongitude = screenXToLng(0);
        _extents.maxLongitude = screenXToLng(_width);
    }

    /**
     * Set up a projection based on a tile
     *
     * @param x
     * @param y
     * @param zoom
     * @param size
     */
    public PF_Projection(long x, long y, int zoom, int size) {
        _width = size;
        _height = size;
        //Adjust the zoom for the tile size relative to 256 pixels
        _zoom = zoom + (float) (Math.log(size) / Math.log(2)) - 8f;
        //Define the origin
        _tileOffsetX = (x * size) + getCenterX();
        _tileOffsetY = (y * size) + getCenterY();

        _extents = new PF_Extents();
        _extents.maxLatitude = tileYToLat(screenYToTileY(0));
        _extents.minLatitude = tileYToLat(screenYToTileY(getHeight()));
        _extents.minLongitude = tileXToLng(screenXToTileX(0));
        _extents.maxLongitude = tileXToLng(screenXToTileX(getWidth()));
    }

    /**
     * The zoom and size must be set before the offsets and extents, because the tile conversions
     * read _zoom and the centre getters read _width and _height.
     */
    protected void setProjection(LatLng latLng, int zoom, int width, int height) {
        //Convert lat / long to tile
        _zoom = zoom;
        _width = width;
        _height = height;
        _tileOffsetX = lngToTileX(latLng.longitude);
        _tileOffsetY = latToTileY(latLng.latitude);

        _extents = new PF_Extents();
        _extents.maxLatitude = tileYToLat(screenYToTileY(0));
        _extents.minLatitude = tileYToLat(screenYToTileY(getHeight()));
        _extents.minLongitude = tileXToLng(screenXToTileX(0));
        _extents.maxLongitude = tileXToLng(screenXToTileX(getWidth()));

    }

    //Get the height of the displayable area on the screen
    public int getHeight() {
        return (int) (_height);
    }

    //Get the width of the displayable area on the screen
    public int getWidth() {
        return (int) (_width);
    }

    //Get the distance covered per pixel
    public double getScale() {
        //Maybe we should use the vertical scale instead?
        //TODO - Maybe horizontal and vertical should be a source of average?
        LatLng west = new LatLng(_extents.getCenterLatitude(), _extents.minLongitude);
        LatLng east = new LatLng(_extents.getCenterLatitude(), _extents.maxLongitude);
        double metersOnScreen = PF_DistanceFormat.getDistance(west, east);

        // The result is metres per pixel measured along the horizontal line through the centre
        // latitude.
        return metersOnScreen / _width;
    }

    //Get the zoom for this projection
    public float getZoom() {
        return _zoom;
    }

    //Get the horizontal center on the screen for this projection
    public double getCenterX() {
        return (_width / 2);
    }

    //Get the vertical center of the screen for this projection
    public double getCenterY() {
        return (_height / 2);
    }

    //Extents of the area being displayed
    public PF_Extents getExtents() {
        return _extents;
    }

    //Check if a point is on screen
    //TODO - Translate to Rect?
    public boolean containsScreenPoint(Point screenPoint) {
        if (screenPoint.x < 0) return false;
        if (screenPoint.y < 0) return false;
        // The right and bottom edges are inclusive, so a point at x == width counts as on screen.
        if (screenPoint.x > getWidth()) return false;
        if (screenPoint.y > getHeight()) return false;
        return true;
    }

    /**
     * World coordinates are always at zoom 0 (256 pixels), independent of _zoom.
     */
    public double lngToWorldX(double lng) {
        return (lng + 180) * (256d / 360);
    }

    public double latToWorldY(double lat) {
        return (Math.PI - Math.log(Math.tan((lat + 90.0) * Math.PI / 360.0))) * (128.0 / Math.PI);
    }

    public double worldYToLat(double worldY) {
        return Math.atan(Math.exp(Math.PI - worldY * Math.PI / 128.0)) * 360.0 / Math.PI - 90.0;
    }

    public double worldXToLng(double worldX) {
        return (worldX * 360d / 256) - 180;
    }

    /**
     * Convert from a LatLng to a world coordinate, this is tied to the pixel density not the displayable area
     *
     * @param latLng
     * @return
     */
    public Point latLngToWorld(LatLng latLng) {
        return new Point((int) lngToWorldX(latLng.longitude), (int) latToWorldY(latLng.latitude));
    }

    /**
     * Converts a latitude to a location on the device screen
     *
     * @param lat
     * @return
     */
    public double latToScreenY(double lat) {
        return tileYToScreenY(latToTileY(lat));
    }

    /**
     * Converts a longitude to a location on the device screen
     *
     * @param lng
     * @return
     */
    public double lngToScreenX(double lng) {
        return tileXToScreenX(lngToTileX(lng));
    }

    /**
     * Covnerts a extent to a rect on the screen
     *
     * @param extents
     * @return
     */
    public Rect extentsToScreenRect(PF_Extents extents) {
        int top = (int) latToScreenY(extents.maxLatitude);
        int bottom = (int) latToScreenY(extents.minLatitude);
        int left = (int) lngToScreenX(extents.minLongitude);
        int right = (int) lngToScreenX(extents.maxLongitude);
        return new Rect(left, top, right, bottom);
    }

    // Mercator projection
    public double latToTileY(double lat) {
        // At zoom 0 the world is 256 pixels square. Latitude 0 maps to 128 * 2^zoom, and Y grows
        // southward, which is why maxLatitude gives the top edge.
        return Math.pow(2.0, _zoom) * (128.0 / Math.PI)
                * (Math.PI - Math.log(Math.tan(lat * Math.PI / 360.0 + Math.PI / 4)));
    }

    /**
     * Covnert lng to tile x
     *
     * @param lng
     * @return
     */
    public double lngToTileX(double lng) {
        // Example: longitude 0 at zoom 2 gives 180 * (256 / 360) * 4 = 512, the middle of a 1024
        // pixel world.
        return (lng + 180.0) * (256.0 / 360.0) * Math.pow(2.0, _zoom);
    }

    /**
     * Convert tile y to latitude
     *
     * @param worldY
     * @return
     */
    public double tileYToLat(double worldY) {
        // Tile Y runs from 0 at the top edge to 2^zoom * 256 at the bottom; values outside that
        // range are clamped to -90 below the bottom or 90 above the top and logged instead of
        // being run through the formula.
        if (worldY > Math.pow(2, _zoom) * 256) {
            PF_Log.e(this, "world Y is too large" + worldY + " at zoom: " + _zoom);
            return -90;
        }
        if (worldY < 0) {
            PF_Log.e(this, "worldY  is too small" + worldY + " at zoom: " + _zoom);
            return 90;
        }
        return (Math.atan(Math.exp(Math.PI - worldY * Math.PI / (Math.pow(2.0, _zoom) * 128.0)))
                - Math.PI / 4) * (360.0 / Math.PI);
    }

    /**
     * Convert tile x to longitude
     *
     * @param worldX
     * @return
     */
    public double tileXToLng(double worldX) {
        return worldX * 360.0 / 256.0 / Math.pow(2.0, _zoom) - 180.0;
    }

    /**
     * Convert latitude and longitude to tiles
     *
     * @param latLng
     * @return
     */
    public Point latLngToTile(LatLng latLng) {
        return new Point((int) lngToTileX(latLng.longitude), (int) latToTileY(latLng.latitude));
    }

    /**
     * Convert a tile x to screen x
     *
     * @param screenX
     * @return
     */
    public double tileXToScreenX(double screenX) {
        // Screen X equals tile X shifted so that _tileOffsetX lands on the horizontal centre of
        // the screen.
        return (screenX - _tileOffsetX + getCenterX());
    }

    /**
     * Convert a tile y to screen y
     *
     * @param screenY
     * @return
     */
    public double tileYToScreenY(double screenY) {
        return screenY - _tileOffsetY + getCenterY();
    }

    /**
     * Convert a screen x to tile x
     *
     * @param worldX
     * @return
     */
    public double screenXToTileX(double worldX) {
        return worldX + _tileOffsetX - getCenterX();
    }

    /**
     * Convert a screen y to tile y
     *
     * @param worldY
     * @return
     */
    public double screenYToTileY(double worldY) {
        return worldY + _tileOffsetY - getCenterY();
    }

    /**
     * Convert a screen point to a tile point
     *
     * @param worldPoint
     * @return
     */
    public Point screenToTilePoint(Point worldPoint) {
        return new Point((int) screenXToTileX(worldPoint.x), (int) screenYToTileY(worldPoint.y));
    }

    /**
     * Convert a tile point to a screen point
     *
     * @param screenPoint
     * @return
     */
    public Point tileToScreenPoint(Point screenPoint) {
        return new Point((int) tileXToScreenX(screenPoint.x), (int) tileYToScreenY(screenPoint.y));
    }

    /**
     * Gets the screen location for a lat Long location
     *
     * @param latLng
     * @return
     */
    public Point latLngToScreen(LatLng latLng) {
        return tileToScreenPoint(latLngToTile(latLng));
    }

    /**
     * Converts a tile coordinate, like 2,3 to a rect that represents it in tile pixel coordinates
     *
     * @param x
     * @param y
     * @return
     */
    public Rect tileToTileRect(int x, int y) {
        // This assumes fixed 256 pixel tiles whatever the size passed to the tile constructor.
        return new Rect(x * 256, y * 256, (x * 256) + 256, (y * 256) + 256);
    }

    /**
     * Covnerts a tile coordinate, like 2,3 to a rect that represents it on screen
     *
     * @param x
     * @param y
     * @return
     */
    public Rect tileToScreenRect(int x, int y) {
        return new Rect(
                (int) (((x * 256) - _tileOffsetX + getCenterX())),
                (int) (((y * 256) - _tileOffsetY + getCenterY())),
                (int) (((x * 256) - _tileOffsetX + getCenterX() + 256)),
                (int) (((y * 256) - _tileOffsetY + getCenterY())) + 256
        );
    }

    public double screenYToLat(double screenY) {
        return tileYToLat(screenYToTileY(screenY));
    }

    public double screenXToLng(double screenX) {
        return tileXToLng(screenXToTileX(screenX));
    }

    /**
     * Get the number of tiles that could fit int the current projection,
     * theoretical max for current zoom
     *
     * @return
     */
    public int getTileCount() {
        // An empty projection has no tiles, which avoids reporting one tile for a zero-size area.
        if (_width == 0 || _height == 0) return 0;
        // The counts are inclusive of both edge tiles. Example: tiles spanning columns 3 to 5 give
        // 1 + 5 - 3 = 3.
        int tilesX = 1 + getMaxTileX() - getMinTileX();
        int tilesY = 1 + getMaxTileY() - getMinTileY();
        return tilesX * tilesY;
    }

    public int getMinTileX() {
        // floor keeps negative tile coordinates in the correct column, where an int cast would
        // round toward zero.
        return (int) Math.floor(screenXToTileX(0) / 256.0);
    }

    public int getMaxTileX() {
        return (int) Math.floor(screenXToTileX(getWidth()) / 256.0);
    }

    public int getMinTileY() {
        return (int) Math.floor(screenYToTileY(0) / 256.0);
    }

    public int getMaxTileY() {
        return (int) Math.floor(screenYToTileY(getHeight()) / 256.0);
    }
}
