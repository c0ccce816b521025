/*
 * Renders one map entry of a list: title, last-update interval, date range, summary, icon, and a
 * sync status with its own icon, text colour and pressed-background tint. setData sets every one
 * of these fields on each call, so a recycled view keeps nothing from the map it showed before.
 */
package com.brivero.firemapper.mainmenu.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.importer.PF_DateRange;
import com.brivero.firemapper.component.map.object.PF_MapInfo;
import com.brivero.pocketfire.formatter.PF_IntervalFormat;

@SuppressWarnings("Convert2Lambda")
public class MapInfoItemView extends RelativeLayout {

    private final ImageView ivIcon;

    private final TextView tvSize;

    private final TextView tvInterval;

    private final TextView tvLineOne;

    private final TextView tvLineTwo;

    private final TextView tvLineThree;

    private final TextView tvStatus;

    private final ImageView ivSyncIcon;

    public MapInfoItemView(Context context) {
        this(context, null);
    }

    @SuppressWarnings("SameParameterValue")
    public MapInfoItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapInfoItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.mapinfo_item, this);
        ivIcon = findViewById(R.id.ivIcon);
        tvSize = findViewById(R.id.tvSize);
        tvInterval = findViewById(R.id.tvInterval);
        tvLineOne = findViewById(R.id.tvMapSetName);
        tvLineTwo = findViewById(R.id.tvMapSetDate);
        tvLineThree = findViewById(R.id.tvMapSummary);
        ivSyncIcon = findViewById(R.id.ivSyncIcon);
        tvStatus = findViewById(R.id.tvStatus);
    }

    public void setData(PF_MapInfo mapInfo, int id) {
        tvLineOne.setText(mapInfo.getTitle());
        // Blanked rather than left alone so a reused row shows no size from an earlier map.
        tvSize.setText("");
        tvInterval.setText(PF_IntervalFormat.format(mapInfo.getMapUpdated()));

        // When fromMapInfo returns null the date line shows Unknown instead of calling toString on
        // null.
        if (PF_DateRange.fromMapInfo(mapInfo) != null) {
            tvLineTwo.setText(PF_DateRange.fromMapInfo(mapInfo).toString());
        } else {
            tvLineTwo.setText("Unknown");
        }
        tvLineThree.setText(mapInfo.getSummaryString());
        ivIcon.setImageResource(mapInfo.getMapIcon(getContext()));

        // For shared maps the status is chosen in priority order: a sync error beats a required
        // sync, which beats a locally stored copy shown as Shared; a shared map with none of these
        // is offered as Download. Private maps skip all of those checks.
        int backgroundSelectlColor;
        if (mapInfo.isSharing()) {
            if (mapInfo.isSyncError()) {
                ivSyncIcon.setImageResource(R.drawable.sync_failed);
                tvStatus.setText("Sync Error");
                tvStatus.setTextColor(0xffcc0000);
                backgroundSelectlColor = 0xffffebee;
            } else if (mapInfo.isSyncRequired()) {
                ivSyncIcon.setImageResource(R.drawable.sync_required);
                tvStatus.setText("Sync Required");
                tvStatus.setTextColor(0xffE65100);
                backgroundSelectlColor = 0xfffff3e0;
            } else if (mapInfo.isLocal(getContext())) {
                ivSyncIcon.setImageResource(R.drawable.sync_completed);
                tvStatus.setText("Shared");
                tvStatus.setTextColor(0xff33691e);
                backgroundSelectlColor = 0xfff1f9e0;
            } else {
                ivSyncIcon.setImageResource(R.drawable.download);
                tvStatus.setText("Download");
                tvStatus.setTextColor(0xff1466bf);
                backgroundSelectlColor = 0xffe3f3fd;
            }
        } else  {
            ivSyncIcon.setImageResource(R.drawable.private_feature);
            tvStatus.setText("Private");
            tvStatus.setTextColor(0xff000000);
            backgroundSelectlColor = 0xffeeeeee;
        }

        // The tint shows only while the row is active or pressed. StateListDrawable uses the first
        // state set that matches, so the WILD_CARD white entry must stay last or it would match
        // every state and hide the tint. A new drawable is built on each call because the tint
        // depends on this map's status.
        Drawable normal = new ColorDrawable(Color.WHITE);
        Drawable select = new ColorDrawable(backgroundSelectlColor);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_active}, select);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, select);
        stateListDrawable.addState(StateSet.WILD_CARD, normal);
        setBackground(stateListDrawable);
    }

}
