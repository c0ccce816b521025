/*
 * One row of a point-type list: the layout is inflated into this RelativeLayout, and setPointType
 * fills the name and icon and marks a highlighted row with bold text and a grey background.
 */
package com.brivero.firemapper.featureinfo.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapPointType;

public class PF_PointTypeItemView extends RelativeLayout {
	
	/* Private Variables */
	private final View view;
	private final TextView tvTypeName;
	private final ImageView ivTypeIcon;
	
	/* Constructors */
	public PF_PointTypeItemView(Context context) {
		this(context, null);
	}
	
	public PF_PointTypeItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PF_PointTypeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		// With this as root the layout is attached and the root is returned, so view is this row
		// and its background covers the whole row.
		view = inflate(context, R.layout.pointtype_dropview, this);
		tvTypeName = view.findViewById(R.id.tvTypeName);
		ivTypeIcon = view.findViewById(R.id.ivTypeIcon);
	}
	
	public void setPointType(PF_MapPointType pointType, boolean isHighlighted) {
		tvTypeName.setText(pointType.name);
		ivTypeIcon.setImageResource(pointType.getDrawableId(getContext()));
		
		// Keeps the current font family and switches only between bold and normal.
		tvTypeName.setTypeface(Typeface.create(tvTypeName.getTypeface(), isHighlighted ? Typeface.BOLD : Typeface.NORMAL));
		// Opaque light grey for the highlighted row, white otherwise; every call sets both styles,
		// so a reused row never keeps an old highlight.
		view.setBackgroundColor(isHighlighted ? 0xFFF0F0F0 : Color.WHITE);
	}
}
