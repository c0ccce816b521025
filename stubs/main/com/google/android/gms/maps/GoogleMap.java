// Stand-in for the Google Maps SDK, written for this project (no Play services): the map of a
// SupportMapFragment, keeping the camera, the shapes and overlays, and firing the listeners.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Overlay;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    private static final int MAP_TYPE_NORMAL = 1;
    /** The zoom range of the map whatever the preferences. */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraMoveStartedListener {
        /**
         * The SDK also defines REASON_API_ANIMATION, 2, for non-gesture API animations; this stub
         * never reports that reason.
         */
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** A tile overlay with its provider and the tiles already asked for. */
    private static final class TileLayer {
        final TileOverlay overlay;
        final TileProvider provider;
        final Set<String> requested = new HashSet<>();

        TileLayer(TileOverlay overlay, TileProvider provider) {
            this.overlay = overlay;
            this.provider = provider;
        }
    }

    private final View _view;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /** Markers, circles, polygons, ground and tile overlays, in the order added; each removes itself. */
    private final List<Object> _overlays = new CopyOnWriteArrayList<>();
    private final List<TileLayer> _tileLayers = new ArrayList<>();
    private ExecutorService _tileLoader;
    private final UiSettings _uiSettings = new UiSettings();
    private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float _minZoomPreference = MIN_ZOOM;
    private float _maxZoomPreference = MAX_ZOOM;
    private int _mapType = MAP_TYPE_NORMAL;
    private boolean _loaded;
    /** The camera has started moving and onCameraIdle is still to come. */
    private boolean _moving;
    /** A finger is moving the camera. */
    private boolean _gesture;
    private OnCameraMoveStartedListener _onCameraMoveStartedListener;
    private OnCameraIdleListener _onCameraIdleListener;
    private OnMapClickListener _onMapClickListener;
    private OnMapLongClickListener _onMapLongClickListener;
    private OnMarkerClickListener _onMarkerClickListener;

    GoogleMap(View view) {
        _view = view;
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public Projection getProjection() {
        return new Projection(_camera, _view.getWidth(), _view.getHeight(), _view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update._bounds != null) {
            fitBounds(update._bounds, update._padding);
        } else {
            setCamera(update._target, Float.isNaN(update._zoom) ? _camera.zoom : update._zoom, _camera.tilt, _camera.bearing);
        }
        cameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void setMapType(int type) {
        _mapType = type;
    }

    public int getMapType() {
        return _mapType;
    }

    /** The stand-in draws no traffic, indoor maps or location dot of its own: these change nothing. */
    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * This always gives true, even when disabling; the SDK gives false when indoor maps can't be
     * enabled because another map already has them.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /**
     * Unlike the SDK, no SecurityException is thrown here when the app lacks location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** A preference above the maximum one raises that too, as in the SDK. */
    public void setMinZoomPreference(float minZoomPreference) {
        _minZoomPreference = minZoomPreference;
        _maxZoomPreference = Math.max(_maxZoomPreference, minZoomPreference);
        applyZoomLimits();
    }

    /** A preference below the minimum one lowers that too, as in the SDK. */
    public void setMaxZoomPreference(float maxZoomPreference) {
        _maxZoomPreference = maxZoomPreference;
        _minZoomPreference = Math.min(_minZoomPreference, maxZoomPreference);
        applyZoomLimits();
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(_overlays, _view, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(_overlays, _view, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(_overlays, _view, options));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return add(new GroundOverlay(_overlays, _view, options));
    }

    private <T extends Overlay> T add(T overlay) {
        _overlays.add(overlay);
        _view.postInvalidate();
        return overlay;
    }

    /** The provider is asked for the tiles in view now and whenever the camera settles. */
    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(_overlays);
        _overlays.add(overlay);
        _tileLayers.add(new TileLayer(overlay, options.getTileProvider()));
        requestTiles();
        return overlay;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        _onCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        _onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        _onMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        _onMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _onMarkerClickListener = listener;
    }

    /** Sets the camera within the zoom range and the latitudes Mercator can show. */
    private void setCamera(LatLng target, float zoom, float tilt, float bearing) {
        float min = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, _minZoomPreference));
        float max = Math.max(min, Math.min(MAX_ZOOM, _maxZoomPreference));
        zoom = Math.max(min, Math.min(max, zoom));
        if (Math.abs(target.latitude) > Projection.MAX_LATITUDE) {
            target = new LatLng(Math.signum(target.latitude) * Projection.MAX_LATITUDE, target.longitude);
        }
        _camera = new CameraPosition(target, zoom, tilt, bearing);
        _view.postInvalidate();
    }

    private void applyZoomLimits() {
        float zoom = _camera.zoom;
        setCamera(_camera.target, zoom, _camera.tilt, _camera.bearing);
        if (_camera.zoom != zoom) {
            cameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
    }

    /** The largest zoom that shows bounds in the view less padding, centred on them. */
    private void fitBounds(LatLngBounds bounds, int padding) {
        int width = _view.getWidth();
        int height = _view.getHeight();
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        width -= 2 * padding;
        height -= 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("View size is too small after padding is applied.");
        }
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        if (east < west) {
            // The bounds cross the antimeridian.
            east += 1;
        }
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double tile = Projection.TILE_SIZE_DP * _view.getResources().getDisplayMetrics().density;
        double scale = Math.min(width / ((east - west) * tile), height / ((south - north) * tile));
        float zoom = (float) (Math.log(scale) / Math.log(2));
        setCamera(Projection.fromMercator((west + east) / 2, (north + south) / 2), zoom, 0, 0);
    }

    /** The listeners hear of a move after the call that made it, as with the SDK. */
    private void cameraMoved(final int reason) {
        _handler.post(() -> {
            notifyMoveStarted(reason);
            if (!_gesture) {
                notifyIdle();
            }
        });
    }

    private void notifyMoveStarted(int reason) {
        if (_moving) return;
        _moving = true;
        if (_onCameraMoveStartedListener != null) {
            _onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void notifyIdle() {
        if (!_moving) return;
        _moving = false;
        requestTiles();
        if (_onCameraIdleListener != null) {
            _onCameraIdleListener.onCameraIdle();
        }
    }

    /** Called once the OnMapReadyCallbacks have had the map: the first camera comes to rest. */
    void loaded() {
        if (_loaded) return;
        _loaded = true;
        _moving = true;
        _handler.post(this::notifyIdle);
    }

    /** Asks each tile provider, on a worker thread, for the tiles in view it has not been asked for. */
    private void requestTiles() {
        int width = _view.getWidth();
        int height = _view.getHeight();
        _tileLayers.removeIf(layer -> !_overlays.contains(layer.overlay));
        if (_tileLayers.isEmpty() || width == 0 || height == 0) return;
        final int zoom = (int) Math.floor(_camera.zoom);
        int count = 1 << zoom;
        double world = Projection.TILE_SIZE_DP * _view.getResources().getDisplayMetrics().density * Math.pow(2, _camera.zoom);
        double tile = world / count;
        double left = Projection.mercatorX(_camera.target.longitude) * world - width / 2.0;
        double top = Projection.mercatorY(_camera.target.latitude) * world - height / 2.0;
        int minX = (int) Math.floor(left / tile);
        int maxX = Math.min((int) Math.floor((left + width - 1) / tile), minX + count - 1);
        int minY = Math.max(0, (int) Math.floor(top / tile));
        int maxY = Math.min(count - 1, (int) Math.floor((top + height - 1) / tile));
        if (_tileLoader == null) {
            _tileLoader = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "TileProvider");
                thread.setDaemon(true);
                return thread;
            });
        }
        for (final TileLayer layer : _tileLayers) {
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    final int tileX = Math.floorMod(x, count);
                    final int tileY = y;
                    if (!layer.requested.add(zoom + "/" + tileX + "/" + tileY)) continue;
                    _tileLoader.execute(() -> {
                        if (!_overlays.contains(layer.overlay)) return;
                        try {
                            // The returned tile is dropped and never drawn, unlike the SDK, which
                            // shows what the provider returns.
                            layer.provider.getTile(tileX, tileY, zoom);
                        } catch (RuntimeException e) {
                            Log.w("GoogleMap", "getTile failed", e);
                        }
                    });
                }
            }
        }
    }

    /** Shapes and ground overlays by zIndex, then markers by zIndex above them all, as in the SDK. */
    private List<Overlay> inDrawingOrder() {
        List<Overlay> overlays = new ArrayList<>();
        for (Object overlay : _overlays) {
            if (overlay instanceof Overlay) overlays.add((Overlay) overlay);
        }
        overlays.sort((a, b) -> {
            boolean aMarker = a instanceof Marker;
            boolean bMarker = b instanceof Marker;
            if (aMarker != bMarker) return aMarker ? 1 : -1;
            return Float.compare(a.getZIndex(), b.getZIndex());
        });
        return overlays;
    }

    /** Draws what the map holds; no map tiles. */
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (Overlay overlay : inDrawingOrder()) {
            overlay.draw(canvas, projection);
        }
    }

    /** A tap: the topmost marker under it, else the map. */
    void click(float x, float y) {
        Projection projection = getProjection();
        List<Overlay> overlays = inDrawingOrder();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = overlays.get(i);
            if (overlay instanceof Marker && ((Marker) overlay).contains(projection, x, y)) {
                if (_onMarkerClickListener != null) {
                    // The listener's result is ignored. With the SDK, a false result or no
                    // listener centres the camera on the marker and shows its info window. This
                    // stub does neither.
                    _onMarkerClickListener.onMarkerClick((Marker) overlay);
                }
                return;
            }
        }
        if (_onMapClickListener != null) {
            _onMapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }

    void longClick(float x, float y) {
        if (_onMapLongClickListener != null) {
            _onMapLongClickListener.onMapLongClick(getProjection().fromScreen(x, y));
        }
    }

    /** A drag: the camera moves by the pixels the finger went the other way. */
    void panBy(float dx, float dy) {
        startGesture();
        LatLng target = getProjection().fromScreen(_view.getWidth() / 2.0 + dx, _view.getHeight() / 2.0 + dy);
        setCamera(target, _camera.zoom, _camera.tilt, _camera.bearing);
    }

    /** A pinch: the zoom changes by delta and the place under the focus stays there. */
    void zoomBy(float delta, float focusX, float focusY) {
        startGesture();
        LatLng focus = getProjection().fromScreen(focusX, focusY);
        setCamera(_camera.target, _camera.zoom + delta, _camera.tilt, _camera.bearing);
        setCamera(getProjection().targetFor(focus, focusX, focusY), _camera.zoom, _camera.tilt, _camera.bearing);
    }

    private void startGesture() {
        _gesture = true;
        notifyMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
    }

    /** The last finger is up: the camera settles. */
    void gestureEnded() {
        if (!_gesture) return;
        _gesture = false;
        _handler.post(this::notifyIdle);
    }
}
