package com.brivero.firemapper.component.download_button;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.popup.view.PF_Field;
import com.brivero.pocketfire.formatter.PF_DegreeFormat;
import com.brivero.pocketfire.location.PF_UTM;
import com.google.android.gms.maps.model.LatLng;

import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * Adds a list of fields above and bellow a photo
 *
 *
 * Use the add methods to append fields to the image.
 *
 *  PF_PhotoOverlay overlay = new PF_PhotoOverlay(image);
 *  overlay.addHeader("Name", "Value");
 *  overlay.toBitmap()
 */
public class PF_PhotoOverlay {

    private final Bitmap photoImage;

    private final List<PF_Field> headers;
    private final List<PF_Field> footers;

    /**
     * This limit is in pixels and applies to the longer side of the photo.
     */
    private final float maxSize;

    /***
     * Create a new overlay object
     *
     * @param photoImage bitmap of the photo
     */
    public PF_PhotoOverlay(final Bitmap photoImage){
        this.photoImage = photoImage;

        headers = new ArrayList<>();
        footers = new ArrayList<>();

        // For example, a 4000x3000 photo is scaled by 0.375 to 1500x1125, while a 1200x900 photo
        // keeps its size.
        this.maxSize = 1500;
    }

    /**
     * Add Photo feature info
     *
     * @param photo
     * @return this object
     */
    public PF_PhotoOverlay feature(final PF_MapPhoto photo){

        // general photo info
        final PF_LayerInfo layerInfo = photo.getLayerInfo();
        // An empty map name is left out, so no header line is shown with a blank value.
        if (layerInfo != null && layerInfo.getLayerName().length()>0) {
            addHeader("MAP NAME", photo.getLayerInfo().getLayerName());
        }

        final DateFormat df = SimpleDateFormat.getDateTimeInstance();
        addHeader("PHOTO EXPORTED", df.format(new Date()));

        // user info
        addHeader("AUTHOR", photo.firstName, photo.lastName, photo.role);
        // A deviceID of 0 is treated as unknown, and the whole DEVICE line is skipped.
        if(photo.deviceID!=0) {
            addHeader("DEVICE", photo.deviceName, photo.deviceType, Integer.toString(photo.deviceID));
        }
        // The APP line is shown only when both versions are present, never just one of them.
        if(photo.appVersion.length()>0 &&
                photo.osVersion.length()>0) {
            addHeader("APP", photo.appVersion, photo.osVersion);
        }
        addHeader("RESOURCE", photo.resourceName, photo.resourceRego);

        // basic photo info
        addFooter("NAME", photo.name);
        addFooter("NOTES", photo.notes);
        if(photo.created!=null) addFooter(photo.source.method, df.format(photo.created));

        // position info
        final LatLng coord = photo.getCoordinate();
        addFooter("CAMERA LAT/LNG", PF_DegreeFormat.toDegreesMinutes(coord.latitude) + "    " + PF_DegreeFormat.toDegreesMinutes(coord.longitude));

        final PF_UTM utm = PF_UTM.Create(coord);
        // UTM and grid reference lines are added only when accuracy is below 100, so imprecise
        // positions show latitude and longitude only.
        if(utm!=null && photo.accuracy < 100) addFooter("UTM", utm.getZoneString() + "    " + utm.getEastingString() + "    " + utm.getNorthingString());

        // other photo info
        if(!photo.invalidRotation()) addFooter("CAMERA DIRECTION", photo.getRotationShortName());

        if(utm!=null && photo.accuracy < 100) addFooter("GRID REF", utm.getSixFigGridRefString());

        return this;
    }

    /**
     * Add a field to the header
     *
     * @param name
     * @param values
     */
    public void addHeader(final String name, final String ... values){
        // Fields with no name are dropped without any message.
        if(name==null || name.length()==0) return;
        if(values.length==0) return;

        // ensure we have value to set
        final StringBuilder valueSb = new StringBuilder();
        for(String value : values){
            if(value!=null && value.length()!=0){
                if(valueSb.length()>0) valueSb.append(" - ");
                valueSb.append(value);
            }
        }
        // Null and empty values are skipped. For example, ("A", null, "B") becomes "A - B", and
        // when every value is empty no line is added.
        if(valueSb.length()==0) return;

        addHeader(new PF_Field(name, valueSb.toString(), 0, 0));
    }

    /**
     * Add a field to the footer
     *
     * @param name
     * @param values
     */
    public void addFooter(final String name, final String ... values){
        if(name==null || name.length()==0) return;
        if(values.length==0) return;

        // ensure we have value to set
        final StringBuilder valueSb = new StringBuilder();
        for(String value : values){
            if(value!=null && value.length()!=0){
                if(valueSb.length()>0) valueSb.append(" - ");
                valueSb.append(value);
            }
        }
        if(valueSb.length()==0) return;
        addFooter(new PF_Field(name, valueSb.toString(), 0, 0));
    }

    /**
     * The null check lets callers pass fields that might be missing. The order of entries is the
     * order in which lines are drawn.
     */
    private void addHeader(final PF_Field field){
        if(field==null) return;
        headers.add(field);
    }

    private void addFooter(final PF_Field field){
        if(field==null) return;
        footers.add(field);
    }

    public Bitmap toBitmap(){

        // get scaling for the photo to keep its long side within maxSize
        final float longSide = (float)Math.max(photoImage.getHeight(), photoImage.getWidth());
        // The scale is never above 1, so small photos are never enlarged.
        float scale = maxSize / longSide;
        if(scale>1) scale=1;
        int photoWidth = (int)(photoImage.getWidth()*scale);
        int photoHeight= (int)(photoImage.getHeight()*scale);

        // leave a margin on both sides of the text
        final int margin = 6;
        // The text wraps to the scaled photo width minus 6px on each side.
        final int textWidth = photoWidth - margin * 2;

        // setup text painter to paint onto photo image
        final TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        // The size is 12 raw pixels, not dp, to match the fixed 1500px output.
        textPaint.setTextSize(12);
        textPaint.setAntiAlias(true);

        // get the header and footer layouts
        final String headerString = TextUtils.join("\n", headers);
        // Fields are joined with newlines, so each field starts on its own line and long values
        // wrap within textWidth.
        final StaticLayout headerLayout = new StaticLayout(headerString, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        final String footerString = TextUtils.join("\n", footers);
        final StaticLayout footerLayout = new StaticLayout(footerString, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        // prepare target image and then draw header, photo and footer
        final Bitmap bitmapToMix = Bitmap.createBitmap(photoWidth, photoHeight + headerLayout.getHeight() + footerLayout.getHeight(), Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmapToMix);
        // header
        canvas.translate(margin, 0);
        headerLayout.draw(canvas);
        // photo
        canvas.translate(-margin, headerLayout.getHeight());
        final Paint photoPaint = new Paint();
        photoPaint.setAntiAlias(true);
        photoPaint.setFilterBitmap(true);
        photoPaint.setDither(true);
        // From here on, drawing happens in photo coordinates, so the photo is drawn at full size
        // and scaled onto the output.
        canvas.scale(scale, scale);
        canvas.drawBitmap(photoImage, 0, 0, photoPaint);
        // footer
        canvas.translate(margin, photoImage.getHeight());
        // The inverse scale returns the footer text to output pixels, so it has the same size as
        // the header.
        scale = 1.0F/scale;
        canvas.scale(scale, scale);
        // The translate uses the original photo height because the canvas is still scaled at that
        // point, which places the footer just below the scaled photo.
        footerLayout.draw(canvas);

        // return prepared image
        return bitmapToMix;
    }

    /**
     * Saves the bitmap to a stream as a JPEG
     *
     * @param ostr
     */
    public void toStream(final OutputStream ostr){
        final Bitmap bitmap = toBitmap();
        // JPEG quality is 90. The bitmap is recycled afterwards, so it must not be used after
        // toStream() returns.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostr);
        bitmap.recycle();
    }
}
