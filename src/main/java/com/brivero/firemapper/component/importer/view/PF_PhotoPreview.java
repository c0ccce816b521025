/*
 * Draws the photo of a map photo feature, scaled to cover a rounded rectangle inset from the view
 * edges and clipped to it, with a thin outline. setFeature asks the first photo addon that reports
 * having the photo to load the bitmap on a background thread, then posts it to the main thread;
 * any other feature kind hides the view. The field _mapFeature marks the current request: the load
 * checks it before starting, after loading and again on the main thread, so a result for a feature
 * since replaced is dropped. onLayout rebuilds the outline and bitmap bounds for each new size.
 */
package com.brivero.firemapper.component.importer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_PhotoAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.pocketfire.action.PF_NullListener;

/**
 * A View to show a Photo with rounded corners.
 *
 */
public class PF_PhotoPreview extends View {
	/**
	 * Rounded outline rebuilt on each layout; used both to clip the bitmap and as the drawn
	 * border.
	 */
	private final Path _borderPath = new Path();
	private final Paint _borderPaint = new Paint();
	/**
	 * Destination bounds of the bitmap; they may extend past the outline, which then crops the
	 * bitmap.
	 */
	private final Rect _bitmapRect;
	private final Paint _bitmapPaint;
	/**
	 * Both are 20 dp converted to pixels, e.g. 40 px at a density of 2.
	 */
	private final float _radius;
	private final float _margin;

	private Bitmap _bitmap;
	private PF_MapFeature _mapFeature;


	public PF_PhotoPreview(Context context) {
		this(context, null);
	}

	public PF_PhotoPreview(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this._borderPaint.setStyle(Paint.Style.STROKE);
		this._borderPaint.setStrokeWidth(1.5f);
		this._bitmapRect = new Rect();
		this._bitmapPaint = new Paint();
		this._bitmapPaint.setAntiAlias(true);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		this._radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
		this._margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		float width = r - l;
		float height = b - t;
		
		this._borderPath.rewind();
		// Each oval is _radius wide, so a corner's radius is half of _radius; the arcs run
		// clockwise from the top-left and are joined by straight edges.
		this._borderPath.arcTo(_margin, _margin, _margin + _radius, _margin + _radius, -180, 90, false);
		this._borderPath.arcTo(width - _radius - _margin, _margin, width - _margin, _margin + _radius, -90, 90, false);
		this._borderPath.arcTo(width - _radius - _margin, height - _radius - _margin, width - _margin, height - _margin, 0, 90, false);
		this._borderPath.arcTo(_margin, height - _radius - _margin, _margin + _radius, height - _margin, 90, 90, false);
		// Closes the left edge back to where the first arc began, halfway down the top-left oval.
		this._borderPath.lineTo(_margin, _margin + (this._radius / 2));
		
		// Setup the Bitmap position
		this.updateBitmapLayout();
	}

	/**
	 * Cover fit: the larger scale fills the inset area and overhangs the other side. E.g. an inset
	 * area of 200 by 100 and a 400 by 100 bitmap give scales 0.5 and 1.0, so 1.0 is used and the
	 * bitmap overhangs horizontally. Does nothing without a bitmap.
	 */
	private void updateBitmapLayout() {
		if (this._bitmap != null) {
			float centerX = getWidth() / 2f;
			float centerY = getHeight() / 2f;
			float availableWidth = getWidth() - (this._margin * 2);
			float availableHeight = getHeight() - (this._margin * 2);
			float scale = (float) Math.max(availableWidth / (float) this._bitmap.getWidth(), availableHeight / (float) this._bitmap.getHeight());
			int bitmapWidth = (int) (this._bitmap.getWidth() * scale);
			int bitmapHeight = (int) (this._bitmap.getHeight() * scale);
			this._bitmapRect.set((int) (centerX - bitmapWidth / 2), (int) (centerY - bitmapHeight / 2), (int) (centerX + bitmapWidth / 2), (int) (centerY + bitmapHeight
					/ 2));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this._bitmap != null) {
			// Save and restore limit the clip to the bitmap, so the border drawn after it is not
			// clipped.
			canvas.save();
			canvas.clipPath(this._borderPath);
			canvas.drawBitmap(this._bitmap, null, this._bitmapRect, this._bitmapPaint);
			canvas.restore();
			this._borderPaint.setColor(Color.BLACK);
			canvas.drawPath(this._borderPath, this._borderPaint);
		} else {
			this._borderPaint.setColor(0xff999999);
			canvas.drawPath(this._borderPath, this._borderPaint);

		}
	}

	/**
	 * The same photo again does nothing, keeping a loaded bitmap; a new photo clears the old one
	 * so only the grey outline shows until loading ends.
	 */
	public void setFeature(PF_MapFeature mapFeature) {
		if (mapFeature instanceof PF_MapPhoto) {
			final PF_MapPhoto mapPhoto = (PF_MapPhoto) mapFeature;
			this.setVisibility(View.VISIBLE);
			
			if (this._mapFeature != mapPhoto) {
				this._mapFeature = mapPhoto;
				this._bitmap = null;
				
				final Context context = this.getContext();
				if (context == null) {
					return;
				}
				final PF_PhotoAddon[] addons = PF_ComponentManager.getAddons(PF_PhotoAddon.class);
				// Addons are tried in order; one whose check throws is logged and skipped, and
				// only the first that has the photo is loaded from.
				for (final PF_PhotoAddon addon : addons) {
					try {
						if (this._mapFeature != mapPhoto) {
							return;
						}
						if (addon.hasPhoto(context, mapPhoto)) {
							final Thread thread = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (_mapFeature != mapPhoto) {
											return;
										}
										PF_NullListener progressListener = new PF_NullListener();
										final Bitmap bitmap = addon.getPhoto(context, mapPhoto, progressListener);

										if (bitmap == null) {
											// A missing bitmap is treated as a failure and only
											// logged, leaving the grey outline.
											throw new Exception("Photo Not Available");
										}
										if (_mapFeature != mapPhoto) {
											return;
										}
										Handler handler = new Handler(Looper.getMainLooper());
										handler.post(new Runnable() {
											@Override
											public void run() {
												// setFeature may have changed the feature after the
												// worker's last check; because _bitmap is set only
												// here on the main thread, this check decides.
												if (_mapFeature != mapPhoto) {
													return;
												}
												_bitmap = bitmap;
												updateBitmapLayout();
												invalidate();
											}
										});
									} catch (Exception ex) {
										PF_Log.e(this, ex);
									}
								}
							});
							thread.setName("PF_PreviewComponent");
							// Priority 3 is below Java's normal priority of 5.
							thread.setPriority(3);
							thread.start();
							// Don't try any of the other addons
							break;
						}
					} catch (Exception ex) {
						PF_Log.e(this, ex);
					}
				}
			}
		} else {
			this._mapFeature = null;
			this._bitmap = null;
			this.setVisibility(View.GONE);
		}
	}

}
