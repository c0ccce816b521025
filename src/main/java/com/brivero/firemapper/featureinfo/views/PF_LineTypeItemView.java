/*
 * Single list row that shows a line type's name and icon, setting the name's weight and the row's
 * background on each bind to mark the current choice.
 */
package com.brivero.firemapper.featureinfo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapLineType;

/**
 * Row view for one line type in a picker list: icon plus name, with the current type highlighted.
 * It reuses the point type row layout.
 */
public class PF_LineTypeItemView extends RelativeLayout {
	
	/* Private Variables */
	private final View view;
	private final TextView tvTypeName;
	private final ImageView ivTypeIcon;
	
	/* Constructor */
	public PF_LineTypeItemView(Context context) {
		super(context);
		
		// With this as the root, inflate attaches the layout to this view and returns this view,
		// so view is the row itself.
		view = inflate(context, R.layout.pointtype_dropview, this);
		tvTypeName = view.findViewById(R.id.tvTypeName);
		ivTypeIcon = view.findViewById(R.id.ivTypeIcon);
	}
	
	public void setLineType(PF_MapLineType lineType, boolean isHighlighted) {
		tvTypeName.setText(lineType.name);
		// The icon resource is looked up through the row's context on each bind.
		ivTypeIcon.setImageResource(lineType.getDrawableId(getContext()));
		
		// Bold or normal is set on every call so a recycled row drops an earlier highlight.
		tvTypeName.setTypeface(Typeface.create(tvTypeName.getTypeface(), isHighlighted ? Typeface.BOLD : Typeface.NORMAL));
		// The background is reset for the same reason: light grey for the selected row, white
		// otherwise.
		view.setBackgroundColor(isHighlighted ? 0xFFF0F0F0 : Color.WHITE);
	}
}
