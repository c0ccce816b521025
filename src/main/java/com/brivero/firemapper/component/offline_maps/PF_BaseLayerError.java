/*
 * Carries a layer-loading error message and the name of the layer it concerns.
 */
package com.brivero.firemapper.component.offline_maps;

public class PF_BaseLayerError extends java.lang.Throwable {

    public final String layerError;
    public final String layerName;

    public PF_BaseLayerError(String error, String name) {
        layerError = error;
        layerName = name;
    }
}
