/*
 * Holds a map camera view (center, zoom, tilt angle, layer name and extents), which is built
 * through Builder, saved and restored as JSON, and applied to a GoogleMap. A zoom of -1 marks it
 * as unset. applySettings uses the zoom and extents to choose between moving to an explicit center
 * and zoom, fitting the extents, or centering at zoom 15.
 */
package com.brivero.firemapper.component.map.object;

import com.brivero.firemapper.component.map.json.PF_LatLngAdapter;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

public class PF_ViewSettings {
    private LatLng viewCenter;
    private float viewZoom;
    private double viewAngle;
    private String layerName;
    private PF_Extents extents;

    private PF_ViewSettings() {

    }

    /**
     * Compares zoom and angle with exact equality, and calls equals on this object's viewCenter
     * directly.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PF_ViewSettings)) return false;
        PF_ViewSettings viewSettings = (PF_ViewSettings) o;

        if (!viewCenter.equals(viewSettings.viewCenter)) {
            return false;
        }
        if (!Objects.equals(layerName, viewSettings.layerName)) {
            return false;
        }
        if (viewZoom != viewSettings.viewZoom) {
            return false;
        }
        if (viewAngle != viewSettings.viewAngle) {
            return false;
        }
        return Objects.equals(extents, viewSettings.extents);
    }

    public LatLng getViewCenter() {
        return viewCenter;
    }
    public float getViewZoom() {
        return viewZoom;
    }
    public double getViewAngle() {
        return viewAngle;
    }
    public String getLayerName() {
        return layerName;
    }
    public PF_Extents getExtents() {
        return extents;
    }

    public void applySettings(GoogleMap map) {
        // An explicit center and zoom are used only when the zoom is strictly between 0 and 22. If
        // the camera is already there, no move is made.
        if (viewZoom > 0 && viewZoom < 22 && viewCenter != null) {
            // Check to see if we need to move things.
            CameraPosition ep = map.getCameraPosition();
            if (viewCenter.equals(ep.target) && viewZoom == ep.zoom) return;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewCenter, this.viewZoom));
        } else if (extents != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(extents.toLatLngBounds(), 0));
        } else if (map.getCameraPosition().zoom > 15) {
            map.moveCamera(CameraUpdateFactory.newLatLng(viewCenter));
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(viewCenter, 15));
        }
    }

    /**
     * A null element returns null. A missing ViewZoom becomes -1, ViewAngle becomes 0 and Layer
     * becomes null, and Extents stays null when absent.
     */
    public static PF_ViewSettings fromJson(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        }

        JsonObject el = jsonElement.getAsJsonObject();
        PF_ViewSettings viewSettings = new PF_ViewSettings();

        viewSettings.viewCenter = PF_LatLngAdapter.fromJson(el.get("ViewCenter"));
        if (el.has("ViewZoom")) {
            viewSettings.viewZoom = el.get("ViewZoom").getAsFloat();
        } else {
            viewSettings.viewZoom = -1f;
        }
        if (el.has("ViewAngle")) {
            viewSettings.viewAngle = el.get("ViewAngle").getAsDouble();
        } else {
            viewSettings.viewAngle = 0;
        }
        if (el.has("Layer")) {
            viewSettings.layerName = el.get("Layer").getAsString();
        } else {
            viewSettings.layerName = null;
        }
        if (el.has("Extents")) {
            viewSettings.extents = PF_Extents.fromJson(el.get("Extents"));
        }
        return viewSettings;
    }
    /**
     * Zoom and angle are always written, including the -1 that marks an unset zoom.
     */
    public JsonObject toJson() {
        JsonObject el = new JsonObject();
        el.add("ViewCenter", PF_LatLngAdapter.toJson(viewCenter));
        el.addProperty("ViewZoom", viewZoom);
        el.addProperty("ViewAngle", viewAngle);
        if (layerName != null) {
            el.addProperty("Layer", layerName);
        }
        if (extents != null) {
            el.add("Extents", extents.toJson());
        }
        return el;
    }

    public static class Builder {
        private final PF_ViewSettings viewSettings;

        /**
         * Zoom starts at -1 so applySettings treats it as unset until a zoom is given.
         */
        public Builder() {
            viewSettings = new PF_ViewSettings();
            viewSettings.viewZoom = -1f;
            viewSettings.viewAngle = 0;
            viewSettings.layerName = null;
            viewSettings.extents = null;
        }

        /**
         * Copies every field except the center, which must be set separately before build.
         */
        public Builder fromViewSettings(PF_ViewSettings viewSettings) {
            this.viewSettings.viewZoom = viewSettings.viewZoom;
            this.viewSettings.viewAngle = viewSettings.viewAngle;
            this.viewSettings.layerName = viewSettings.layerName;
            this.viewSettings.extents = viewSettings.getExtents();
            return this;
        }

        public Builder fromGoogleMap(GoogleMap googleMap) {
            CameraPosition ep = googleMap.getCameraPosition();
            this.viewSettings.viewCenter = ep.target;
            this.viewSettings.viewZoom = ep.zoom;
            // The camera tilt is stored as viewAngle.
            this.viewSettings.viewAngle = ep.tilt;
            this.viewSettings.extents = PF_Extents.fromGoogleMap(googleMap);
            return this;
        }

        public Builder fromExtents(PF_Extents extents) {
            this.viewSettings.extents = extents;
            this.viewSettings.viewCenter = extents.getCenter();
            this.viewSettings.viewAngle = 0;
            // Zoom 0 makes applySettings fit the extents instead of using the center.
            this.viewSettings.viewZoom = 0f;
            return this;
        }

        public Builder fromMapSet(PF_MapSet mapSet) {
            return fromExtents(PF_Extents.fromMapSet(mapSet, 30));
        }

        public Builder layerName(String layerName) {
            this.viewSettings.layerName = layerName;
            return this;
        }

        public Builder viewCenter(LatLng latLng) {
            this.viewSettings.viewCenter = latLng;
            return this;
        }

        public Builder viewZoom(float zoom) {
            this.viewSettings.viewZoom = zoom;
            return this;
        }

        public Builder zoomIn() {
            // Steps only while below 15. Example: 14.5 becomes 15.5, and an unset -1 becomes 0,
            // which applySettings still treats as no zoom.
            if (this.viewSettings.viewZoom < 15) {
                this.viewSettings.viewZoom += 1;
            }
            return this;
        }

        public Builder zoomOut() {
            // Steps only while above 2, so 2.5 becomes 1.5.
            if (this.viewSettings.viewZoom > 2) {
                this.viewSettings.viewZoom -= 1;
            }
            return this;
        }

        public PF_ViewSettings build() throws Exception {
            // A center is required. The builder's own instance is returned, so later builder calls
            // change settings already built.
            if (this.viewSettings.viewCenter == null) {
                throw new Exception("ViewSettings can not be created without a center");
            }

            return this.viewSettings;
        }
    }
}
