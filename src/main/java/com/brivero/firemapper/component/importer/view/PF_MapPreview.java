/*
 * Shows a small rendered preview of a map area and its selected feature in a single ImageView
 * child. A size change seen in onLayout or a call to setData starts updateImageAsync, which
 * renders from the stored extents, feature and size on a background thread and posts the bitmap to
 * the main thread. Until an image has been shown, a render first draws a quick pass without tiles
 * and then a full pass with default tiles. The updating flag keeps a second render from starting
 * while one runs, so a request made meanwhile is dropped, not queued.
 */
package com.brivero.firemapper.component.importer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.object.PF_MapFeature;
import com.brivero.pocketfire.writter.image.PF_Extents;
import com.brivero.pocketfire.writter.image.PF_MapRender;
import com.brivero.pocketfire.writter.image.PF_Projection;

/**
 * View to show a small preview of the map that will be imported.  Uses the PF_MapRender and displays the generated bitmap in an ImageView.
 *
 */
public class PF_MapPreview extends ViewGroup {

	/**
	 * Map area and selected feature set by setData and read by the render thread when it builds
	 * the projection and draws.
	 */
	private PF_Extents _extents;
	private PF_MapFeature _selectedFeature;
	/**
	 * Set once a tiled render produces a bitmap and never cleared here, so after the first success
	 * later renders skip the quick tile-less pass.
	 */
	private boolean _hasImage;
	
	
	/**
	 * True from the start of a render thread until it finishes; while set, updateImageAsync
	 * returns at once.
	 */
	private boolean updating;
	private ImageView imageView;
	
	private int width;
	private int height;

	public PF_MapPreview(Context context) {
		this(context, null);
	}

	public PF_MapPreview(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setupMapPreview();
	}

	/**
	 * Replaces any children with one ImageView and gives the view a faint translucent black
	 * background that stays until a render succeeds.
	 */
	private void setupMapPreview() {
		this.imageView = new ImageView(getContext());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		super.removeAllViews();
		super.addView(this.imageView, layoutParams);
		this.setBackgroundColor(Color.argb(40, 0, 0, 0));

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int newWidth = (r - l);
		final int newHeight = (b - t);
		// The size is stored and a render started when the width or the height differs from the
		// last layout.
		if (newWidth != this.width || newHeight != this.height) {
			this.width = newWidth;
			this.height = newHeight;
			this.imageView.layout(0, 0, newWidth, newHeight);
			this.updateImageAsync();
		}
	}

	/**
	 * If a render is already running this request draws nothing new, and if the view is not yet
	 * laid out larger than 10 pixels each way the render waits for onLayout.
	 */
	public void setData(PF_Extents extents, PF_MapFeature selectedFeature) {
		this._extents = extents;
		this._selectedFeature = selectedFeature;
		//Show Low Res Image
		this.updateImageAsync();
	}

	
	private void updateImageAsync() {
		// An unlaid-out view at 0 by 0 lands here; onLayout calls again once a real size arrives.
		if (this.width <= 10 || this.height <= 10) {
			return;
		}
		if (this.updating) {
			return;
		}
		this.updating = true;
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				//Create a Projection
				try
				{
					// Fits the extents into the current pixel size; its zoom later picks the tile
					// level.
					final PF_Projection projection = new PF_Projection(_extents, width, height, 16);
					//Check no image
					if(!_hasImage)
					{
						try
						{
							Context context = getContext();
							PF_MapRender preview = new PF_MapRender(context, false, false, projection, 1);
							final Bitmap bm = preview.drawBackground()
									.drawGrid(false, false)
									.drawAreas(_selectedFeature, 1)
									.drawLines(_selectedFeature, 1)
									.drawPhotos(_selectedFeature, 1, true)
									.drawPoints(_selectedFeature, 1, true)
									.drawOverlay(Color.argb(119, 255, 255, 255))
									.drawSelectedFeature(_selectedFeature, 2f)
									.drawMapScale(projection)
									.drawBorder()
									.toBitmap();
							

							
							if(bm != null)
							{
								// The ImageView may only be changed on the main thread, so the
								// bitmap is posted to the main looper; clearing the background
								// removes the dim placeholder.
								Handler handler = new Handler(context.getMainLooper());
								handler.post(new Runnable() {

									@Override
									public void run() {
										imageView.setImageBitmap(bm);
										imageView.setVisibility(View.VISIBLE);
										setBackgroundColor(Color.argb(0, 0, 0, 0));
									}
								});
							}
						}catch(Exception ex)
						{
							PF_Log.e(this, "Unable to create map render", ex);
						}
						
					}
					
					
					//Render the Map Preview
					try
					{
						PF_MapRender preview = new PF_MapRender(getContext(), false, false, projection, 1);
						final Bitmap bm = preview.drawBackground()
								.drawDefaultTiles((int)projection.getZoom() -1, false)
								.drawGrid(false, false)
								.drawAreas(_selectedFeature, 1)
								.drawLines(_selectedFeature, 1)
								.drawPhotos(_selectedFeature, 1, true)
								.drawPoints(_selectedFeature, 1, true)
								.drawOverlay(Color.argb(119, 255, 255, 255))
								.drawSelectedFeature(_selectedFeature, 2f)
								.drawMapScale(projection)
								.drawBorder()
								.toBitmap();
						if(bm != null)
						{
							// Set before the post, so a later render skips the quick pass even if
							// this bitmap is still waiting to be shown.
							_hasImage = true;
							Handler handler = new Handler(getContext().getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									imageView.setImageBitmap(bm);
									imageView.setVisibility(View.VISIBLE);
									setBackgroundColor(Color.argb(0, 0, 0, 0));
								}
							});
						}
						
					}catch(Exception ex)
					{
						PF_Log.e(this, "Unable to show quick map preview", ex);
					}
					
				}catch(Exception ex)
				{
					// Reached when building the projection fails, since each render pass catches
					// its own errors; the image is cleared and hidden instead.
					PF_Log.e(this, "Unable to show map preview", ex);
					Handler handler = new Handler(getContext().getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							setBackgroundColor(Color.argb(0, 0, 0, 0));
							imageView.setImageBitmap(null);
							imageView.setVisibility(View.GONE);
							forceLayout();
						}
					});
				}
				// Cleared after both success and a caught failure, so later size changes or
				// setData calls can start a new render.
				updating = false;
			}
			
			
		});
		thread.setName("PF_MapPreview");
		thread.start();
	}
	
	
}
