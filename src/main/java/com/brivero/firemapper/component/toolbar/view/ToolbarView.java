/*
 * Builds a horizontal toolbar from a vertical ListView rotated by -90 degrees and pinned to the
 * bottom of a RelativeLayout parent. The constructor picks the button size from the display
 * profile, caps it by the screen size, and creates the list with its ToolbarAdapter.
 * loadToolbarItems replaces the items and the listener and then applies the starting selection.
 * onLayout places and rotates the list. Selection changes from outside go straight to the adapter.
 */
package com.brivero.firemapper.component.toolbar.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapFeatureType;
import com.brivero.pocketfire.profile.PF_Profile;

import java.util.List;

public class ToolbarView extends ViewGroup {

    private final ToolbarAdapter listAdapter;
    private final ListView listView;

    public ToolbarView(Context context) {
        this(context, null);
    }

    public ToolbarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // This size is used both as the toolbar's height and as each square button's side.
        int size = PF_Profile.getInstance(getContext()).isLargeDisplay()
                ? getContext().getResources().getDimensionPixelSize(R.dimen.largeToolbarSize)
                : getContext().getResources().getDimensionPixelSize(R.dimen.normalToolbarSize);
        
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        // Ensure on small devices toolbar size is never larger than the display can handle when in horizontal mode. 7 buttons minimum
        size = Math.min(Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) / 7, size);

        // Dividers, the selection highlight and overscroll effects are turned off because the
        // buttons draw their own checked state, which the adapter tracks.
        listView = new ListView(context);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        addView(listView);

        // These params only take effect inside a RelativeLayout: full width, one button tall, and
        // raised from the bottom by the toolbarBottom margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.setMargins(0,0,0,context.getResources().getDimensionPixelSize(R.dimen.toolbarBottom));
        setLayoutParams(layoutParams);

        listAdapter = new ToolbarAdapter(context, size);
        listView.setAdapter(listAdapter);
    }

    public void loadToolbarItems(List<PF_MapFeatureType> visibleFeatures, @Nullable PF_MapFeatureType selectedFeatureType, ToolbarAdapter.ToolbarListener listener) {
        listAdapter.setListener(listener);
        // clear and addAll each notify the list; the selection is applied last, and it rebinds
        // only if the selected type differs from the current one.
        listAdapter.clear();
        listAdapter.addAll(visibleFeatures);
        setSelectedFeatureType(selectedFeatureType);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        // With i..i3 as left, top, right and bottom, the list is given a height equal to the
        // toolbar's width (i2 - i). Rotating it about the point that lines up with the toolbar's
        // top-left corner turns its rows into a left-to-right row of buttons.
        listView.setRotation(-90);
        listView.setPivotX(i3 - i1);
        listView.setPivotY(0);
        listView.layout(i1 - i3, 0, i3 - i1, i2 - i);
    }

    public void setSelectedFeatureType(@Nullable PF_MapFeatureType selectType) {
        listAdapter.setSelectedFeatureType(selectType);
    }
}
