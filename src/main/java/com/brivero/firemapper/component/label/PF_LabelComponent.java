/*
 * Shows a floating label below the selected map feature, with its title and a six-figure grid
 * reference. The layout callbacks create the TextView inside the map layout and tear it down
 * again. The selection and camera callbacks call updateLabel, which checks the feature's kind,
 * position and deleted flag, builds HTML, and then calls showLabel or hideLabel. Both of those
 * post their view changes to the main looper. The _visible flag lets hideLabel skip a post when
 * the label is already hidden.
 */
package com.brivero.firemapper.component.label;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.FragmentBase;
import com.brivero.firemapper.addons.PF_LayoutAddon;
import com.brivero.firemapper.addons.PF_MapViewAddon;
import com.brivero.firemapper.addons.PF_SelectFeatureAddon;
import com.brivero.firemapper.component.PF_Component;
import com.brivero.firemapper.component.editor.PF_EditorService;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class PF_LabelComponent extends PF_Component implements PF_LayoutAddon, PF_MapViewAddon, PF_SelectFeatureAddon
{
    /**
     * The map layout that holds the label; its width is used to clamp the label's horizontal
     * position.
     */
    private RelativeLayout _container;
    private TextView _textView;
    /**
     * Shared layout params whose left and top margins place the label on screen.
     */
    private RelativeLayout.LayoutParams _textLayout;
    private GoogleMap _googleMap;
    /**
     * The last feature given to onFeatureSelected, reapplied when the layout is rebuilt.
     */
    private PF_Feature _selectedFeature;
    /**
     * Set true by a show and false by a hide; read by hideLabel and by the runnable it queues.
     */
    private boolean _visible;

    @Override
    public void onUnloadLayout(Activity activity)
    {
        // With the view and map cleared, any later update returns early until onLoadLayout runs
        // again.
        _googleMap = null;
        _textLayout = null;
        _textView = null;
        _container = null;
        _visible = false;
    }

    @Override
    public void onLoadPreLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout)
    {

    }

    @Override
    public void onLoadLayout(Activity activity, FragmentBase fragment, RelativeLayout mapLayout, GoogleMap googleMap)
    {
        _googleMap = googleMap;

        _textView = new TextView(activity);
        _textLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _textView.setLayoutParams(_textLayout);

        _container = mapLayout;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // 1 dp and 2 dp converted to pixels, used as the vertical and horizontal padding.
        int marginMove = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics);

        PF_Profile profile = PF_Profile.getInstance(activity);
        boolean largeDisplay = profile.isLargeDisplay();

        _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 22 : 12);
        _textView.bringToFront();
        // Starts hidden; showLabel makes it visible once a feature qualifies.
        _textView.setVisibility(View.GONE);
        _textView.setGravity(Gravity.CENTER_HORIZONTAL);
        _textView.setPadding(margin, marginMove, margin, marginMove);
        // Index 0 makes the label the first child of the map layout, so children added later draw
        // over it.
        mapLayout.addView(_textView, 0);
        // Restores the label for a feature that was selected before this layout existed.
        updateLabel(activity, _selectedFeature);
    }

    private void updateLabel(Context context, PF_Feature feature)
    {
        LatLng coord;
        String html;
        // Nothing can be drawn until onLoadLayout has supplied both the view and the map.
        if (_textView == null)
            return;
        if (_googleMap == null)
            return;

        if (feature instanceof PF_MapPoint || feature instanceof PF_MapPhoto)
        {
            if (feature instanceof PF_MapPoint)
                coord = ((PF_MapPoint) feature).coordinate;
            else
                coord = ((PF_MapPhoto) feature).coordinate;
// Skip if not in current map area
            if (!PF_Extents.fromGoogleMap(_googleMap).contains(coord))
            {
                hideLabel();
                return;
            }

            // Both accepted kinds are handled as PF_MapFeature for the deleted flag, the title and
            // the colours.
            PF_MapFeature mapFeature = (PF_MapFeature) feature;
            if (mapFeature.deleted)
            {
                hideLabel();
                return;
            }

            // Angle brackets are stripped from the title so it cannot add tags to the generated
            // HTML.
            html = "<b>" + mapFeature.getTitle(true).replace("<", "").replace(">", "") + "</b>";
            // Coordinates inside the New Zealand extent get an NZTM reference and all others a UTM
            // one; if either returns null, the label shows only the title.
            if (PF_Extents.newZealand().contains(coord))
            {
                PF_NZTM nzTM = PF_NZTM.Create(coord);
                if (nzTM != null)
                    html += "<br>" + nzTM.getSixFigGridRefString();
            }
            else
            {
                PF_UTM utm = PF_UTM.Create(coord);
                if (utm != null)
                    html += "<br>" + utm.getSixFigGridRefString();
            }
            showLabel(Html.fromHtml(html), mapFeature.getTextColor(), mapFeature.getBackColor(), coord);
        }
        else
        if (feature instanceof PF_Track)
        {
            PF_Track track = (PF_Track) feature;
            // A stale location uses a fixed text colour in place of the location type's own
            // colour.
            int textColor = track.getLocation().isOld() ? -6094591 : track.getLocationType().getTextColor();
            String title;
            // An identity check: the track held by the my-track service is labelled My Location
            // instead of its own title.
            if (PF_MyTrackService.getInstance(context).getTrack() == track)
                title = "My Location";
            else
                title = track.getTitle(true).replace("<", "").replace(">", "");
            // For example, a stale track titled Alpha shows as a bold "Alpha (OLD)".
            html = "<b>" + (track.getLocation().isOld() ? title + " (OLD)" : title) + "</b>";
            if (PF_Extents.newZealand().contains(track.coordinate))
            {
                PF_NZTM nzTM = PF_NZTM.Create(track.coordinate);
                if (nzTM != null)
                    html += "<br>" + nzTM.getSixFigGridRefString();
            }
            else
            {
                PF_UTM utm = PF_UTM.Create(track.coordinate);
                if (utm != null)
                    html += "<br>" + utm.getSixFigGridRefString();
            }
            // Tracks pass -1 as the background colour, which as an ARGB int is opaque white.
            showLabel(Html.fromHtml(html), textColor, -1, track.coordinate);
        }
        else
            hideLabel();
    }

    private void showLabel(Spanned html, int textColour, int backgroundColor, LatLng coord)
    {
        // Posting to the main looper keeps all view changes on the UI thread, whichever thread
        // called.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            if (_textView == null)
                return;
            if (_googleMap == null)
                return;

            // Marks the label as shown, so the next hideLabel call will post a hide.
            _visible = true;
            _textView.setVisibility(View.VISIBLE);
            _textView.setText(html);
            _textView.setTextColor(textColour);
            _textView.setBackgroundColor(backgroundColor);
            // Measures the text first so its width is known before the label is centred below.
            _textView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int margin = 20;
            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, _textView.getContext().getResources().getDisplayMetrics());
            // The label's top edge sits 20 dp below the feature's projected screen point.
            Point screen = _googleMap.getProjection().toScreenLocation(coord);
            // Centres the label on the point, then clamps it to the container's edges. For
            // example, x 100 with width 300 gives -50, clamped to 0; in a 1000 px container, x 900
            // gives 750, clamped to 700.
            screen.x = Math.max(screen.x - _textView.getMeasuredWidth() / 2, 0);
            screen.x = Math.min(screen.x, _container.getWidth() - _textView.getMeasuredWidth());
            _textLayout.setMargins(screen.x, screen.y + marginPx, 0, 0);
            _textView.setLayoutParams(_textLayout);
        });
    }
    private void hideLabel()
    {
        // If the label is already hidden or was never shown, no hide is posted.
        if (!_visible)
            return;

        _visible = false;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                // Skips hiding if _visible has been set true again by the time this runs.
                if (_textView != null)
                    if (!_visible)
                        _textView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onFeatureSelected(Context context, PF_Feature feature)
    {
        // Stored so that onLoadLayout can show the label again after the layout is rebuilt.
        _selectedFeature = feature;
        updateLabel(context, _selectedFeature);
    }

    @Override
    public void onMapViewTap(Activity activity, GoogleMap googleMap, LatLng latLng)
    {

    }

    @Override
    public void onMapViewTapMarker(Activity activity, GoogleMap googleMap, Object tag)
    {

    }

    @Override
    public void onMapViewLongPress(Activity activity, GoogleMap googleMap, LatLng latLng)
    {

    }

    @Override
    public void onMapViewWillMove(Activity activity, GoogleMap googleMap)
    {
        // Hides the label during camera movement without removing it from the layout;
        // onMapViewDidMove places it again.
        _textView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onMapViewDidMove(Activity activity, GoogleMap googleMap, Projection projection, CameraPosition cameraPosition)
    {
        // Takes the selection from the editor service rather than _selectedFeature, and projects
        // the label again for the new camera position.
        updateLabel(activity, PF_EditorService.getInstance(activity).getSelectedFeature());
    }

}
