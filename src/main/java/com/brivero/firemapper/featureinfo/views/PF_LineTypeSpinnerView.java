/*
 * Shows a map line's current type as a label with a 24dp icon and, when pressed, opens a
 * single-choice dialog listing the line types from the organisation's symbol sets. setMapLine must
 * be called before any touch: it builds the type list and adapter once, then sets the label, icon
 * and enabled state. A touch down calls performClick, which opens the dialog scrolled to the
 * current type. Picking a different type rebuilds the line through a builder, stamps it with the
 * current track, sends it to the map service and refreshes the label and icon.
 */
package com.brivero.firemapper.featureinfo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_Track;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.pocketfire.profile.PF_SymbolSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PF_LineTypeSpinnerView extends AppCompatTextView {
	
	/* Private Variables */
	private PF_MapLine _mapLine;
	/**
	 * Built on the first setMapLine call and reused afterwards; its getView reads _mapLine when
	 * each row is drawn, so the highlight follows the latest line, including one replaced from the
	 * dialog.
	 */
	private BaseAdapter _adapter;
	/**
	 * Lines of each non-null symbol set joined in set order, with duplicates kept, so indexOf
	 * finds the first match; stays null until setMapLine runs, and performClick refuses to open
	 * while it is null.
	 */
	private List<PF_MapLineType> _lineTypes;
	private final int _drawableSize;
	
	/* Constructors */
	public PF_LineTypeSpinnerView(Context context) {
		this(context, null);
	}
	
	public PF_LineTypeSpinnerView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}
	
	public PF_LineTypeSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The edit-text style makes the view clickable and focusable; the dialog already opens on
		// touch down, so a click on release must not open a second one.
		setClickable(false);
		setFocusable(false);
		
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Converts 24dp to whole pixels by truncation, e.g. at density 2.625 it gives 63 px.
		_drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, displayMetrics);
		setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, displayMetrics));
	}
	
	public void setMapLine(PF_MapLine mapLine) {
		/* No changes */
		if (mapLine == _mapLine) return;
		
		_mapLine = mapLine;
		final Context context = getContext();
		
		/* Setup Adapter */
		if (_adapter == null) {
			_lineTypes = new ArrayList<>();
			// The symbol sets are read only when the adapter is first built, so later config
			// changes do not reach this list.
			for (PF_SymbolSet symbolSet : PF_OrganisationService.getInstance(context).getConfigFile().symbolSets.asArray()) {
				if (symbolSet != null) _lineTypes.addAll(Arrays.asList(symbolSet.getLines()));
			}
			
			_adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					return _lineTypes.size();
				}
				
				@Override
				public PF_MapLineType getItem(int position) {
					return _lineTypes.get(position);
				}
				
				@Override
				public long getItemId(int position) {
					// The position serves as id, which stays stable because the list is never
					// changed after it is built.
					return position;
				}
				
				@Override
				public boolean hasStableIds() {
					return true;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					
					// Recycled rows come from this adapter, so convertView is either null or a
					// PF_LineTypeItemView.
					PF_LineTypeItemView view = (PF_LineTypeItemView) convertView;
					if (view == null) {
						view = new PF_LineTypeItemView(context);
					}
					
					PF_MapLineType lineType = getItem(position);
					// The row is highlighted by identity comparison with the line's current type.
					view.setLineType(lineType, _mapLine.type == lineType);
					return view;
				}
			};
		}
		
		/* Update UI */
		if (_lineTypes != null) {
			// mapLine must not be null here, since its type is read for the label and icon.
			PF_MapLineType lineType = mapLine.type;
			setText(lineType.name);
			
			Drawable drawable = AppCompatResources.getDrawable(context, lineType.getDrawableId(context));
			if (drawable != null) {
				drawable.setBounds(0, 0, _drawableSize, _drawableSize);
				setCompoundDrawables(drawable, null, null, null);
			}
			
			// A type missing from the configured sets dims the view to 40% and disables it, so
			// onTouchEvent falls through without vibrating or opening the dialog.
			if (_lineTypes.indexOf(mapLine.type) >= 0) {
				setAlpha(1f);
				setEnabled(true);
			}
			else {
				PF_Log.e(this, "Invalid Map Line Type!" + mapLine.type);
				
				setAlpha(0.4f);
				setEnabled(false);
			}
		}
		else {
			PF_Log.e(this, "Invalid Map Line Type!" + mapLine.type);
			
			setEnabled(false);
			setAlpha(0.4f);
		}
	}
	
	/* Overridden Method */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/* Not Enabled */
		if (!isEnabled()) return super.onTouchEvent(event);
		
		// The dialog opens on press, not release, after a 20 ms vibration.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) vibrator.vibrate(20);
			
			performClick();
		}
		
		return super.onTouchEvent(event);
	}
	
	/* Overridden Method */
	@Override
	public boolean performClick() {
		// Runs the normal click handling (listener, accessibility event) before the dialog is
		// built.
		super.performClick();
		
		/* No Adapter */
		if (_lineTypes == null) {
			return false;
		}
		
		/* No Map Line */
		PF_MapLine mapLine = _mapLine;
		if (mapLine == null) return false;
		
		final int selectedIndex;
		int lineIndex = _lineTypes.indexOf(mapLine.type);
		// A line whose type is not listed preselects the first entry.
		if (lineIndex == -1) selectedIndex = 0;
		else selectedIndex = lineIndex;
		
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
			.setTitle("Change Map Line Type")
			.setSingleChoiceItems(_adapter, selectedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Any failure below is logged and swallowed, leaving the line and label
					// unchanged.
					try {
						// Dismissed first so the dialog closes even when the choice is then
						// rejected.
						dialogInterface.dismiss();
						if(_mapLine == null) throw new Exception("Map Line is Null!");
						if(_adapter == null) throw new Exception("Adapter is Null!");
						
						PF_MapLineType mapLineType = (PF_MapLineType) _adapter.getItem(which);
						if(_mapLine.type == mapLineType) return;
						
						// Lines from a PDF border are refused and the refusal is logged.
						if(_mapLine.source == PF_Source.PDFBorder) throw new Exception("Trying to change for pdf border!");
						
						PF_Track editTrack = PF_MyTrackService.getInstance(getContext()).getTrack();
						PF_MapLineBuilder builder = new PF_MapLineBuilder();
						builder.update(_mapLine);
						
						builder.type = mapLineType;
						builder.track(editTrack);
						
						// The new instance replaces _mapLine, so later dialogs, row highlights and
						// setMapLine's identity check all use it; the object the caller passed in
						// is not updated.
						_mapLine = new PF_MapLine(builder);
						PF_MapService.getInstance(getContext()).updateFeature(_mapLine);
						
						setText(mapLineType.name);
						
						Drawable drawable = AppCompatResources.getDrawable(getContext(), mapLineType.getDrawableId(getContext()));
						if (drawable != null) {
							drawable.setBounds(0, 0, _drawableSize, _drawableSize);
							setCompoundDrawables(drawable, null, null, null);
						}
					}catch(Exception e) {
						PF_Log.e(this, e);
					}
				}
			})
			.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			})
			.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Dialog width matches this view, e.g. 600 px measured plus 16 px start and end
				// padding gives 632 px.
				dialog.getWindow().setLayout(getMeasuredWidth() + getPaddingStart() + getPaddingEnd(), WindowManager.LayoutParams.WRAP_CONTENT);
			}
		});
		dialog.show();
		
		int height = dialog.getWindow().getWindowManager().getDefaultDisplay().getHeight();
		// Scrolls the current type to 40% of the display height, e.g. 800 px down on a 2000 px
		// tall display.
		dialog.getListView().setSelectionFromTop(selectedIndex, (int) (height * 0.4f));
		
		return true;
	}
}
