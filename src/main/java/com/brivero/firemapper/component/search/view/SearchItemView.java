/*
 * Renders one search result row for a map feature: a title, a subtitle and background chosen by
 * whether the feature has layer info, an icon, a bearing and distance from an optional origin, the
 * most detailed map sheet name or a UTM fallback, and an interval text. The constructor inflates
 * the layout and caches the child views. setFeature fills them and resets every text on each call,
 * so a recycled row keeps nothing from the previous feature.
 */
package com.brivero.firemapper.component.search.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.object.PF_LayerInfo;
import com.brivero.firemapper.component.map.object.PF_Location;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;
import com.brivero.pocketfire.index.PF_Map100k;
import com.brivero.pocketfire.index.PF_Map25k;
import com.brivero.pocketfire.index.PF_Map50k;
import com.brivero.pocketfire.location.PF_UTM;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class SearchItemView extends RelativeLayout {
    private final ImageView ivIcon;
    private final TextView  tvTitle;
    private final TextView  tvMapName;
    private final TextView  tvSubtitle;
    private final TextView  tvDistance;
    private final TextView  tvInterval;
    /**
     * Root returned by inflate. Because the layout is attached to this, it is this view, and its
     * background is replaced for each feature.
     */
    private final View view;

    public SearchItemView(Context context) {
        super(context);

        this.view = inflate(context, R.layout.search_item, this);
        ivIcon = this.findViewById(R.id.ivIcon);
        tvTitle = this.findViewById(R.id.tvTitle);
        tvMapName = this.findViewById(R.id.tvMapName);
        tvSubtitle = this.findViewById(R.id.tvSubtitle);
        tvDistance = this.findViewById(R.id.tvDistance);
        tvInterval = this.findViewById(R.id.tvInterval);
    }

    public void setFeature(Context context, PF_MapFeature feature, PF_Location fromLocation) {
        tvTitle.setText(feature.getTitle(true));

        // Layer features take their subtitle, colour and background from their layer. All others
        // use the source description, a fixed opaque grey and the default list background.
        if (feature.getLayerInfo() != null) {
            final PF_LayerInfo layerInfo = feature.getLayerInfo();
            tvSubtitle.setText(layerInfo.getLayerName());
            tvSubtitle.setTextColor(layerInfo.getTextColor(feature));
            view.setBackground(feature.getBackground());
        } else {
            final PF_Source source = feature.source;
            tvSubtitle.setText(source.description);
            tvSubtitle.setTextColor(0xff666666);
            view.setBackground(AppCompatResources.getDrawable(context, R.drawable.listitem_background));
        }

        // Cleared when there is no origin, so no stale distance remains.
        if (fromLocation == null)
            tvDistance.setText("");
        else
            tvDistance.setText(fromLocation.bearingTo(feature.getLocation()).getTwoLineString(true));

        // Points of Unknown type show their source's bitmap instead of their own.
        if (feature instanceof PF_MapPoint && ((PF_MapPoint) feature).type == PF_MapPointType.Unknown) {
            ivIcon.setImageBitmap(feature.source.getBitmap(context));
        } else {
            ivIcon.setImageBitmap(feature.getBitmap(context));
        }

        // Use the most detailed map sheet name available
        String mapName = "";
        if (feature.getLocation() != null) {
            final LatLng latLng = feature.getLocation().getLatLng();
            mapName = PF_Map25k.getMapName(getContext(), latLng);
            // Falls back from 25k to 50k to 100k sheets. An empty string means that scale had no
            // sheet for the point.
            if (mapName.length() == 0)
                mapName = PF_Map50k.getMapName(getContext(), latLng);
            if (mapName.length() == 0)
                mapName = PF_Map100k.getMapName(getContext(), latLng);
        }

        // Cleared first, so a feature with no sheet and no UTM result shows nothing. UTM is used
        // only when no sheet name was found.
        tvMapName.setText("");
        if (mapName.length() > 0) {
            tvMapName.setText(mapName);
        } else if (feature.getLocation() != null) {
            final PF_UTM utm = PF_UTM.Create(feature.getLocation());
            if (utm != null)
                tvMapName.setText(utm.getOneLineString());
        }

        final Date updated = feature.getUpdated();

        // Only layer features with an update date show an interval. All others get empty text.
        if (updated != null && feature.getLayerInfo() != null) {
            tvInterval.setText(PF_IntervalFormat.format(updated));
        } else {
            tvInterval.setText("");
        }
    }
}
