/*
 * Builds an immutable organisation configuration from a JSON object in a single constructor pass,
 * reading each key named by the constants below. The keys theme_color, title_bar_image,
 * title_bar_text, title_bar_text_color, organisation_name, app_features, symbols, message and
 * google_layers are read without a presence check, while the other keys fall back to defaults when
 * absent. Colours and Base64 images are turned into Android types during construction, and layer
 * lists become arrays. Equality and hashing rest on versionHash alone, and the instance also
 * offers a scaled title bar drawable and an expiry check.
 */
package com.brivero.firemapper.component.organisation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.feature_layer.PF_FeatureLayer;
import com.brivero.firemapper.component.layer.PF_GoogleLayer;
import com.brivero.firemapper.component.layer.PF_TileLayer;
import com.brivero.firemapper.component.map.json.PF_Date;
import com.brivero.firemapper.component.online_tracks.PF_LocationSharing;
import com.brivero.firemapper.component.sync_layers.PF_SyncConfig;
import com.brivero.pocketfire.profile.PF_SymbolSets;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PF_ConfigFile {
    /**
     * JSON key names; the constructor looks each one up.
     */
    private static final String GOOGLE_LAYERS = "google_layers";
    private static final String TILE_LAYERS = "tile_layers";
    private static final String FEATURE_LAYERS = "feature_layers";
    private static final String APP_FEATURES = "app_features";
    private static final String DEFAULT_EMAIL = "default_email";
    private static final String DEFAULT_PHONE = "default_phone";
    private static final String SYMBOLS = "symbols";
    private static final String LOCATION_SHARING = "location_sharing";
    private static final String ORGANISATION_KEY = "org_key";
    private static final String MAP_SHARING = "map_sharing";
    private static final String MESSAGE = "message";
    private static final String ORGANISATION_LOGO = "organisation_logo";
    private static final String TITLE_BAR_TEXT_COLOR = "title_bar_text_color";
    private static final String TITLE_BAR_IMAGE = "title_bar_image";
    private static final String ORGANISATION_NAME = "organisation_name";
    private static final String TITLE_BAR_TEXT = "title_bar_text";
    private static final String THEME_COLOR = "theme_color";
    private static final String EXPIRES = "expires";
    private static final String USE_METRIC = "use_metric";
    private static final String DEFAULT_EXTENTS = "default_extents";
    private static final String REVOKED = "revoked";
    private static final String SYNC_SERVER = "sync_server";

    public final String organisationName;
    public final String organisationKey;
    public final Bitmap organisationLogo;
    public final String titleBarText;
    public final int titleBarTextColor;
    public final Bitmap titleBarImage;
    public final int themeColor;
    public final Date expires;
    public final String defaultPhone;
    public final boolean useMetric;
    public final PF_Extents defaultExtents;
    public final boolean revoked;
    public final PF_SyncConfig syncServer;
    public final String defaultEmail;
    public final PF_AppFeatures appFeatures;
    public final PF_SymbolSets symbolSets;
    public final String message;


    public final PF_LocationSharing locationSharing;
    public final PF_TileLayer[] tileLayers;
    public final PF_GoogleLayer[] googleLayers;
    public final PF_FeatureLayer[] featureLayers;

    /**
     * Sole basis for equals and hashCode, so the JSON contents themselves are never compared.
     */
    public final int versionHash;
    /**
     * Stored as passed in; it is not read from the JSON and takes no part in equality.
     */
    public final String accessCode;


    /**
     * For a key read without a has check, a missing key makes Gson's get return null, so the
     * following getAs call throws and construction fails; keys guarded by has get the defaults
     * noted below.
     */
    public PF_ConfigFile(final int versionHash, final String accessCode, final JsonObject jsonObject){
        this.versionHash = versionHash;
        this.accessCode = accessCode;
        // Without an expires key the config has no expiry, which isExpired treats as never
        // expired.
        if(jsonObject.has(EXPIRES)){
            this.expires = PF_Date.fromJson(jsonObject.get(EXPIRES));
        } else {
            this.expires = null;
        }
        if(jsonObject.has(REVOKED)){
            this.revoked = jsonObject.get(REVOKED).getAsBoolean();
        } else {
            this.revoked = false;
        }
        // Color.parseColor accepts forms such as #RRGGBB or a colour name and throws
        // IllegalArgumentException for anything else, which aborts construction.
        this.themeColor = Color.parseColor(jsonObject.get(THEME_COLOR).getAsString());
        //Title Bar
        final String titleBarImage = jsonObject.get(TITLE_BAR_IMAGE).getAsString();
        // A Base64 error is rethrown as IllegalArgumentException; the decoded bytes go straight to
        // BitmapFactory.
        try {
            final byte[] titleBytes = Base64.decode(titleBarImage);
            this.titleBarImage = BitmapFactory.decodeByteArray(titleBytes, 0, titleBytes.length);
        } catch (Base64DecoderException e)    {
            throw new IllegalArgumentException("Invalid Title bar Image");
        }
        this.titleBarText = jsonObject.get(TITLE_BAR_TEXT).getAsString();
        this.titleBarTextColor = Color.parseColor(jsonObject.get(TITLE_BAR_TEXT_COLOR).getAsString());
        if(jsonObject.has(DEFAULT_EMAIL)) {
            this.defaultEmail = jsonObject.get(DEFAULT_EMAIL).getAsString();
        } else {
            // An absent key gives an empty string rather than null; the phone number below follows
            // the same rule.
            this.defaultEmail = "";
        }
        if(jsonObject.has(DEFAULT_PHONE)) {
            this.defaultPhone = jsonObject.get(DEFAULT_PHONE).getAsString();
        } else {
            this.defaultPhone = "";
        }
        if(jsonObject.has(DEFAULT_EXTENTS)) {
            this.defaultExtents = PF_Extents.fromJson(jsonObject.get(DEFAULT_EXTENTS));
        } else {
            // Falls back to the extents from PF_Extents.epsg3857 when the config names none.
            this.defaultExtents = PF_Extents.epsg3857();
        }
        if(jsonObject.has(USE_METRIC)) {
            this.useMetric = jsonObject.get(USE_METRIC).getAsBoolean();
        } else {
            // Metric units are the default when use_metric is absent.
            this.useMetric = true;
        }
        if(jsonObject.has(ORGANISATION_KEY)) {
            this.organisationKey = jsonObject.get(ORGANISATION_KEY).getAsString();
        } else {
            // Null when the key is absent, unlike email and phone, which default to an empty
            // string.
            this.organisationKey = null;
        }
        this.organisationName = jsonObject.get(ORGANISATION_NAME).getAsString();
        // The logo is optional, but when it is present its Base64 must decode, or construction
        // fails with IllegalArgumentException.
        if(jsonObject.has(ORGANISATION_LOGO)) {
            final byte[] logoBytes;
            try {
                logoBytes = Base64.decode(jsonObject.get(ORGANISATION_LOGO).getAsString());
            } catch (Base64DecoderException e) {
                throw new IllegalArgumentException("Invalid Org Logo!");
            }
            this.organisationLogo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
        } else {
            this.organisationLogo = null;
        }

        // Passed as the raw element, so a missing app_features key hands null to PF_AppFeatures.
        this.appFeatures = new PF_AppFeatures(jsonObject.get(APP_FEATURES));

        // symbols must be present and be a JSON array, or getAsJsonArray throws.
        this.symbolSets = PF_SymbolSets.fromJson(jsonObject.get(SYMBOLS).getAsJsonArray());

        if(jsonObject.has(LOCATION_SHARING)){
            this.locationSharing = PF_LocationSharing.fromJson(jsonObject.get(LOCATION_SHARING));
        }else{
            this.locationSharing = null;
        }
        this.message = jsonObject.get(MESSAGE).getAsString();

        // A feature layer entry that fails to build is logged and skipped, so the array can be
        // shorter than the JSON list; an absent key gives an empty array.
        if(jsonObject.has(FEATURE_LAYERS)){
            final JsonArray featureLayers = jsonObject.get(FEATURE_LAYERS).getAsJsonArray();
            final List<PF_FeatureLayer> layers = new ArrayList<>();
            for(JsonElement featureLayer_json : featureLayers){
                try {
                    layers.add(new PF_FeatureLayer(featureLayer_json.getAsJsonObject()));
                } catch (Exception e){
                    PF_Log.e(this,"Unable to decode feature.", e);
                }
            }
            this.featureLayers = layers.toArray(new PF_FeatureLayer[0]);
        }else{
            this.featureLayers = new PF_FeatureLayer[0];
        }

       // Unlike feature layers, a single tile layer entry that fails to build aborts the whole
       // constructor; an absent key gives an empty array.
       if(jsonObject.has(TILE_LAYERS)){
            final JsonArray tileLayers = jsonObject.get(TILE_LAYERS).getAsJsonArray();
            final List<PF_TileLayer> layers = new ArrayList<>();
            for(JsonElement tileLayer_json : tileLayers){
                layers.add(new PF_TileLayer(tileLayer_json.getAsJsonObject()));
            }
            this.tileLayers = layers.toArray(new PF_TileLayer[0]);
        }else{
            this.tileLayers = new PF_TileLayer[0];
        }

        // google_layers is read without a presence check, so an absent key throws, while an empty
        // JSON array yields an empty array.
        final JsonArray googleLayers = jsonObject.get(GOOGLE_LAYERS).getAsJsonArray();
        final List<PF_GoogleLayer> layers = new ArrayList<>();
        for(JsonElement googleLayer_json : googleLayers){
            layers.add(new PF_GoogleLayer(googleLayer_json.getAsJsonObject()));
        }
        this.googleLayers = layers.toArray(new PF_GoogleLayer[0]);

        // Null when the config names no sync server.
        if(jsonObject.has(SYNC_SERVER)){
            this.syncServer = PF_SyncConfig.fromJson(jsonObject.get(SYNC_SERVER).getAsJsonObject());
        }else{
            this.syncServer = null;
        }
    }

    /**
     * Scales the title bar image to the title bar height while keeping its aspect ratio, then
     * repeats it horizontally and clamps it vertically. For a 200x50 image and a 100-pixel bar,
     * heightRatio is 2.0 and width is 400; fractional widths are truncated by the int cast. A new
     * scaled bitmap is made on every call.
     */
    public Drawable getTitleBarDrawable(Context context){
        final int height = context.getResources().getDimensionPixelSize(R.dimen.titleBarSize);
        final float heightRatio = (float)height / this.titleBarImage.getHeight();
        final int width = (int)(heightRatio * this.titleBarImage.getWidth());
        final Bitmap scaledLogo = Bitmap.createScaledBitmap(this.titleBarImage, width, height, false);
        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), scaledLogo);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.CLAMP);
        return drawable;
    }

    /**
     * A null expiry means the config never expires; otherwise it counts as expired only once the
     * current time is strictly past the expiry instant.
     */
    public boolean isExpired(){
        if(this.expires == null) {
            return false;
        }
        return System.currentTimeMillis() > this.expires.getTime();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PF_ConfigFile that = (PF_ConfigFile) o;

        return versionHash == that.versionHash;

    }

    @Override
    public int hashCode() {
        return versionHash;
    }
}
