/*
 * Shows one row for each maps add-on that currently reports a status, with an icon beside a
 * message coloured by the status level. updateStatus rebuilds the whole display from scratch each
 * time, so it can be called repeatedly, as SharedHeaderView does.
 */
package com.brivero.firemapper.mainmenu.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MapsAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.firemapper.component.search.PF_StatusLevel;

/**
 * This is a display for any statuses related to the Map list page.
 */
public class PF_MapListStatusView extends LinearLayout {

	public PF_MapListStatusView(Context context) {
		super(context);
		init();
	}

	public PF_MapListStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PF_MapListStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors set vertical orientation so that the status rows stack.
	 */
	private void init() {
		setOrientation(VERTICAL);
	}

	public void updateStatus() {
		// Remove the old display
		removeAllViews();

		// Converts 15 dp to pixels for the current screen; at a density of 2.0 this gives 30 px,
		// used as the right and bottom padding of each icon.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext().getResources().getDisplayMetrics());

		// Ask each addon for it's display
		for (PF_MapsAddon addon : PF_ComponentManager.getAddons(PF_MapsAddon.class)) {
			try {
				PF_Status status = addon.getMapsListStatus();
				// Add-ons with nothing to report return null and get no row.
				if (status != null) {
					LinearLayout layout = new LinearLayout(getContext());
					layout.setOrientation(HORIZONTAL);
					addView(layout);
					PF_StatusLevel statusLevel = status.level();

					ImageView imageView = new ImageView(getContext());
					imageView.setImageDrawable(getResources().getDrawable(addon.getMapsListStatusDrawableId()));
					imageView.setPadding(0, 0, padding, padding);
					layout.addView(imageView);

					TextView messageView = new TextView(getContext());
					messageView.setText(status.message());
					messageView.setTextColor(statusLevel.foreColor());
					messageView.setTextSize(14);
					messageView.setGravity(Gravity.START);
					messageView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					layout.addView(messageView);
				}
			} catch (Exception ex) {
				// An error from one add-on is logged and skipped, so the remaining add-ons still
				// get their rows.
				PF_Log.e(this, ex);
			}
		}
	}
}
