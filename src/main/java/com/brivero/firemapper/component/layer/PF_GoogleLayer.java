/*
 * Configures a base map layer that uses Google tile URLs for four map types: 1 standard, 2
 * satellite, 3 terrain and 4 hybrid. One constructor takes the type directly. The other lets the
 * base class read JSON, fills in a default title if it is empty, and then sets the URL and dark
 * flag from the type, overwriting whatever the base class set. Satellite and hybrid are marked as
 * dark layers. Both overrides report the layer as neither a tile layer nor downloadable.
 */
package com.brivero.firemapper.component.layer;

import android.util.Log;

import com.brivero.PF_BaseLayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

//Hybrid		https://mt0.google.com/vt/lyrs=s,h&hl=en&x={x}&y={y}&z={z}&s=Ga
//Satellite	https://mt0.google.com/vt/lyrs=s&hl=en&x={x}&y={y}&z={z}&s=Ga
//Terrain     https://mt0.google.com/vt/lyrs=t,m&hl=en&x={x}&y={y}&z={z}&s=Ga
//Normal Mt   https://mt0.google.com/vt/lyrs=m&hl=en&x={x}&y={y}&z={z}&s=Ga

public class PF_GoogleLayer extends PF_BaseLayer
{
    public PF_GoogleLayer(int mapType)
    {
        super();
        _mapType = mapType;

        // Types outside 1 to 4 match no case and leave the title, URL and dark flag as the base
        // constructor set them.
        switch (_mapType)
        {
            case 1:
// Map
                _title = "Standard Map";
                _darkLayer = false;
                _url = "https://mt0.google.com/vt/lyrs=m&hl=en&x={x}&y={y}&z={z}&s=Ga";
                break;
            case 2:
// Satellite
                _title = "Satellite Map";
                _darkLayer = true;
                _url = "https://mt0.google.com/vt/lyrs=s&hl=en&x={x}&y={y}&z={z}&s=Ga";
                break;
            case 3:
// Terrain
                _title = "Terrain Map";
                _darkLayer = false;
                _url = "https://mt0.google.com/vt/lyrs=t,m&hl=en&x={x}&y={y}&z={z}&s=Ga";
                break;
            case 4:
// Hybrid Map
                _title = "Hybrid Map";
                _darkLayer = true;
                _url = "https://mt0.google.com/vt/lyrs=s,h&hl=en&x={x}&y={y}&z={z}&s=Ga";
                break;
        }
    }

    public PF_GoogleLayer(JsonObject jsonObject)
    {
        super(jsonObject);
        try
        {
            // Only an empty title is replaced, so a custom title read from JSON is kept.
            if (_title.length() == 0)
                switch (_mapType)
                {
                    case 1:
                        _title = "Standard Map";
                        break;
                    case 2:
                        _title = "Satellite Map";
                        break;
                    case 3:
                        _title = "Terrain Map";
                        break;
                    case 4:
                        _title = "Hybrid Map";
                        break;
                    default:
                        throw new Exception("Invalid Map Type!");
                }

            // This switch runs whatever the title, so a valid type always gets its fixed URL and
            // dark flag.
            switch (_mapType)
            {
                case 1:
// Map
                    _url = "https://mt0.google.com/vt/lyrs=m&hl=en&x={x}&y={y}&z={z}&s=Ga";
                    _darkLayer = false;
                    break;
                case 2:
// Satellite
                    _url = "https://mt0.google.com/vt/lyrs=s&hl=en&x={x}&y={y}&z={z}&s=Ga";
                    _darkLayer = true;
                    break;
                case 3:
// Terrain
                    _url = "https://mt0.google.com/vt/lyrs=t,m&hl=en&x={x}&y={y}&z={z}&s=Ga";
                    _darkLayer = false;
                    break;
                case 4:
// Hybrid Map
                    _url = "https://mt0.google.com/vt/lyrs=s,h&hl=en&x={x}&y={y}&z={z}&s=Ga";
                    _darkLayer = true;
                    break;
                default:
                    throw new Exception("Invalid Map Type!");
            }
        }
        catch (Exception e)
        {
            // Any failure, including an unknown type in either switch, is rethrown as a
            // JsonParseException carrying the original message, so Gson-level callers see a parse
            // error.
            Log.e("PF_GoogleLayerAdapter", "Unable to decode PF_GoogleLayer.");
            throw new JsonParseException(e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isTileLayer()
    {
        return false;
    }

    @Override
    public boolean isDownloadable()
    {
        return false;
    }
}
