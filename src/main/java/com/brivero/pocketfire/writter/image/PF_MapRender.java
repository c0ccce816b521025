/*
 * Renders a printable map image by drawing onto an Android Canvas in layers. A constructor splits
 * the image into a map rectangle, an optional border strip for grid labels and an optional legend
 * column, and sets up a PF_Projection that turns coordinates into pixels relative to the map
 * rectangle's top-left corner. The public draw methods return the renderer so calls can be
 * chained; most save the canvas, clip and translate into the map or legend rectangle, draw,
 * restore, and log exceptions instead of throwing. Legend items stack downwards through the shared
 * _legendTop offset, so they appear in the order the legend methods are called, and drawGrid reads
 * the layer chosen by drawTiles to pick its line colour.
 */
package com.brivero.pocketfire.writter.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.brivero.PF_BaseLayer;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.addons.PF_MapAreaAddon;
import com.brivero.firemapper.addons.PF_MapLineAddon;
import com.brivero.firemapper.addons.PF_MapPhotoAddon;
import com.brivero.firemapper.addons.PF_MapPointAddon;
import com.brivero.firemapper.component.PF_ComponentManager;
import com.brivero.firemapper.component.layer.PF_LayerService;
import com.brivero.firemapper.component.layer.PF_TileProvider;
import com.brivero.firemapper.component.map.object.PF_Feature;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapPhoto;
import com.brivero.firemapper.component.map.object.PF_MapPoint;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_MapPointType;
import com.brivero.firemapper.component.my_track.PF_Device;
import com.brivero.firemapper.component.organisation.PF_ConfigFile;
import com.brivero.firemapper.component.search.PF_Status;
import com.brivero.pocketfire.action.PF_Listener;
import com.brivero.pocketfire.formatter.PF_DegreeFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.location.PF_NZTM;
import com.brivero.pocketfire.location.PF_UTM;
import com.brivero.pocketfire.render.PF_AreaRender;
import com.brivero.pocketfire.render.PF_LineRender;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fluent renderer: layout rectangles and the projection are fixed by the constructor, while
 * _legendTop, _mapLayer and _listener change as draw methods run, so one instance renders one
 * image and its draw calls are made in painting order, later calls covering earlier ones.
 */
public class PF_MapRender {

	/**
	 * Vertical gap, in canvas units, added after most legend blocks and after each separator line.
	 */
	private static final int LEGEND_PADDING = 5;
	/**
	 * Width of the strip between the grid bounds and the map bounds that holds the tick labels;
	 * the legend stack also starts this far down from the top of the legend column.
	 */
	private static final int BORDER_PADDING = 10;
	/**
	 * Width of the legend column, also used as the wrapping width of most legend text layouts and
	 * as the length of separator lines.
	 */
	private static final int LEGEND_WIDTH = 100;
	private final Context _context;
	private final Rect _imageBounds;
	private final Canvas _canvas;
	private final boolean _showLegend;
	private final boolean _showBorder;
	/**
	 * Running offset from the top of the legend bounds where the next legend item starts;
	 * legendNextItem only ever increases it and nothing resets it, so each instance builds one
	 * legend.
	 */
	private int _legendTop = BORDER_PADDING;
	/**
	 * Rectangle that map content is drawn in; projection screen coordinates are relative to its
	 * top-left corner, which is why drawing code translates by its left and top before using the
	 * projection.
	 */
	private Rect _mapBounds;
	/**
	 * Outer rectangle of the border that holds the map and the tick-label strip; null whenever
	 * showBorder is false, which is why the top and left tick methods return early in that case.
	 */
	private final Rect _gridBounds;
	/**
	 * Legend column; null exactly when showLegend is false, so methods that check _showLegend can
	 * rely on it being set.
	 */
	private Rect _legendBounds;
	/**
	 * Converts between latitude/longitude and pixels inside _mapBounds; its extents are the area
	 * every layer is fetched and clipped for.
	 */
	private final PF_Projection _projection;
	/**
	 * Layer last passed to drawTiles, possibly null; drawGrid uses it to choose white lines on a
	 * dark layer.
	 */
	private PF_BaseLayer _mapLayer;
	/**
	 * Receives progress messages from updateStatus; null means progress is not reported.
	 */
	PF_Listener _listener;
	/**
	 * Bitmap this renderer allocated itself; only the projection-based constructor sets it, the
	 * canvas-based one leaves it null.
	 */
	private final Bitmap _bitmap;

	/**
	 * Draws onto a caller-supplied canvas inside imageBounds, sizing the projection to the map
	 * rectangle it computes from the extents. Example with imageBounds 0,0,601,401, legend and
	 * border: imageWidth 600, imageHeight 400, legend 500..600, grid 1,1,498,398 and map
	 * 10,10,490,390, so the map is inset by BORDER_PADDING inside the grid to leave room for tick
	 * labels.
	 */
	public PF_MapRender(final Context context, final boolean showLegend, final boolean showBorder, final Canvas canvas, final Rect imageBounds, final PF_Extents extents) {
		_imageBounds = imageBounds;
		_bitmap = null;
		_canvas = canvas;
		_context = context;
		_showLegend = showLegend;
		_showBorder = showBorder;
		// Rect.width() and height() are exclusive sizes, so one is subtracted to get the last
		// usable pixel index used as right and bottom edges below.
		final int imageWidth = imageBounds.width() - 1;
		final int imageHeight = imageBounds.height() - 1;
		final int imageTop = imageBounds.top;
		final int imageLeft = imageBounds.left;

		// The legend always takes a LEGEND_WIDTH column on the right; the border choice only
		// decides whether the map is inset by BORDER_PADDING (with a grid rectangle around it) or
		// fills the remaining space with a one-pixel margin.
		if (showLegend) {
			_legendBounds = new Rect(imageWidth - LEGEND_WIDTH, imageTop, imageWidth, imageHeight);
			if (showBorder) {
				_gridBounds = new Rect(imageLeft + 1, imageTop + 1, imageWidth - LEGEND_WIDTH - 2, imageHeight - 2);
				_mapBounds = new Rect(imageLeft + BORDER_PADDING, imageTop + BORDER_PADDING, imageWidth - BORDER_PADDING - LEGEND_WIDTH, imageHeight - BORDER_PADDING);
			} else {
				_gridBounds = null;
				_mapBounds = new Rect(imageLeft + 1, imageTop + 1, imageWidth - LEGEND_WIDTH - 2, imageHeight - 2);
			}
		} else {
			_legendBounds = null;
			if (showBorder) {
				_gridBounds = new Rect(imageLeft + 1, imageTop + 1, imageWidth - 2, imageHeight - 2);
				_mapBounds = new Rect(imageLeft + BORDER_PADDING, imageTop + BORDER_PADDING, imageWidth - BORDER_PADDING, imageHeight - BORDER_PADDING);
			} else {
				_gridBounds = null;
				_mapBounds = new Rect(imageLeft + 1, imageTop + 1, imageWidth - 2, imageHeight - 2);
			}
		}

		final int padding = 25;
		// The projection is sized to the map rectangle rather than the whole image, so its
		// coordinates begin at the map's top-left corner and every map drawing step must translate
		// by _mapBounds.left and top first.
		_projection = new PF_Projection(extents, _mapBounds.width(), _mapBounds.height(), padding);
	}

	/**
	 * Builds the layout from an existing projection and allocates its own bitmap and canvas.
	 * Example with an 800x600 projection, legend and border: legend 690..790, grid 0,0,690,600,
	 * map 10,10,680,590. The bitmap is scale times larger and the canvas is scaled to match, so
	 * all drawing code keeps working in unscaled projection units.
	 */
	public PF_MapRender(final Context context, final boolean showLegend, final boolean showBorder, final PF_Projection projection, final float scale) {
		final int imageWidth = projection.getWidth();
		final int imageHeight = projection.getHeight();
		_projection = projection;
		_context = context;
		_showLegend = showLegend;
		_showBorder = showBorder;
		// Rect(0,0,799,599) for an 800x600 projection, so width() and height() report one less
		// than the projection's size.
		_imageBounds = new Rect(0, 0, imageWidth - 1, imageHeight - 1);

		if (showLegend) {
			// Unlike the canvas-based constructor, the legend here also leaves a BORDER_PADDING
			// margin on its right edge, and the map rectangle loses a further BORDER_PADDING so it
			// does not touch the legend.
			_legendBounds = new Rect(imageWidth - LEGEND_WIDTH - BORDER_PADDING, 0, imageWidth - BORDER_PADDING, imageHeight);
			if (showBorder) {
				_gridBounds = new Rect(0, 0, imageWidth - LEGEND_WIDTH - BORDER_PADDING, imageHeight);
				_mapBounds = new Rect(BORDER_PADDING, BORDER_PADDING, imageWidth - BORDER_PADDING - LEGEND_WIDTH -  BORDER_PADDING, imageHeight - BORDER_PADDING);
			} else {
				_gridBounds = null;
				_mapBounds = new Rect(0, 0, imageWidth - LEGEND_WIDTH - BORDER_PADDING, imageHeight);
			}
		} else {
			_legendBounds = null;
			if (showBorder) {
				_gridBounds = new Rect(0, 0, imageWidth, imageHeight);
				_mapBounds = new Rect(BORDER_PADDING, BORDER_PADDING, imageWidth - BORDER_PADDING, imageHeight - BORDER_PADDING);
			} else {
				_gridBounds = null;
				_mapBounds = new Rect(0, 0, imageWidth - 1, imageHeight - 1);
			}
		}

		// Create bitmap
		_bitmap = Bitmap.createBitmap((int) (imageWidth * scale), (int) (imageHeight * scale), Bitmap.Config.RGB_565);

		// Create canvas
		_canvas = new Canvas(_bitmap);
		_canvas.drawColor(Color.WHITE); // Start with pure white
		// The scale is applied before any draw method calls save(), so their restoreToCount calls
		// never undo it and every later drawing step is scaled.
		_canvas.scale(scale, scale);


	}

	public int width() {
		return _imageBounds.width();
	}

	public int height() {
		return _imageBounds.height();
	}

	/**
	 * Returns null for a renderer built on a caller's canvas, since only the projection-based
	 * constructor allocates a bitmap.
	 */
	public Bitmap toBitmap() {
		return _bitmap;
	}

	/**
	 * Turns the map rectangle's corners back into coordinates: the bottom edge (y = map height)
	 * gives the lower latitude and y = 0 the upper one, and x = 0 and the map width give the left
	 * and right longitudes, in that argument order.
	 */
	public PF_Extents getExtents(){
		return PF_Extents.fromLatLng(
			_projection.screenYToLat(_mapBounds.height()),
			_projection.screenYToLat(0),
			_projection.screenXToLng(0),
			_projection.screenXToLng(_mapBounds.width())
		);
	}

	public Rect getImageBounds(){
		return _imageBounds;
	}

	public Rect getGridBounds() {
		return _gridBounds;
	}

	public Rect getMapBounds() {
		return _mapBounds;
	}

	public Rect getLegendBounds() {
		return _legendBounds;
	}

	/**
	 * Writes the bitmap as JPEG at quality 95 without closing the stream; needs the
	 * projection-based constructor, because the other one leaves _bitmap null.
	 */
	public void toStream(final OutputStream stream) {
		_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
	}

	/**
	 * Sets the status listener and returns this so it can be chained before the draw calls whose
	 * progress should be reported.
	 */
	public PF_MapRender listener(final PF_Listener listener) {
		_listener = listener;
		return this;
	}

	/**
	 * Fills the whole image rectangle, including legend and border, with white; painting over the
	 * full area first gives later layers a plain base on a caller-supplied canvas.
	 */
	public PF_MapRender drawBackground() {

		try {
			// Draw background
			final Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.WHITE);
			backgroundPaint.setStyle(Paint.Style.FILL);
			_canvas.drawRect(_imageBounds, backgroundPaint);
		} catch (final Exception e) {
			PF_Log.e(this, "Unable to draw background", e);
		}

		return this;
	}

	/**
	 * Draws a thin outline around the whole image and a one-unit black frame exactly on the map
	 * rectangle, without clipping, so the frame straddles the map edge and is best drawn after map
	 * content, which would otherwise cover its inner half.
	 */
	public PF_MapRender drawBorder() {

		try {
			final Paint borderPaint = new Paint();
			borderPaint.setColor(0xFFEBF5FA);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(0.3f);
			_canvas.drawRect(_imageBounds, borderPaint);

			final Paint mapBorderPaint = new Paint();
			mapBorderPaint.setColor(Color.BLACK);
			mapBorderPaint.setStyle(Paint.Style.STROKE);
			mapBorderPaint.setStrokeWidth(1);
			_canvas.drawRect(_mapBounds, mapBorderPaint);

		} catch (final Exception e) {
			PF_Log.e(this, "Unable to draw border", e);
		}

		return this;
	}

	/**
	 * Picks a tile layer whose extents enclose the whole map area, taking the first match in list
	 * order; if none matches it falls back to the first available layer, which need not be a tile
	 * layer, and if the list is empty the null layer makes drawTiles draw nothing.
	 */
	public PF_MapRender drawDefaultTiles(final int zoom, final boolean crop) {

		// Initialize layers
		final List<PF_BaseLayer> layers = PF_LayerService.getInstance(_context).getAvailableLayers(_projection);

		// Pick a layer that matches the extents
		PF_BaseLayer layer = null;
		for (final PF_BaseLayer all_layer : layers) {
			if (all_layer.isTileLayer() && all_layer.getExtents().encloses(_projection.getExtents())) {
				layer = all_layer;
				break;
			}
		}

		// Check layers
		if ((layer == null) && (layers.size() > 0)) {
			layer = layers.get(0);
		}

		return drawTiles(layer, zoom, crop);
	}

	/**
	 * Paints background tiles for the given layer at the given zoom. A second projection at that
	 * zoom yields the range of tile indices covering the map extents; each tile is fetched,
	 * decoded and either cropped to the map area (crop true) or drawn whole with the canvas clip
	 * trimming it. _mapLayer is stored even when null, so a later drawGrid uses black lines.
	 */
	public PF_MapRender drawTiles(final PF_BaseLayer layer, final int zoom, final boolean crop) {

		// Set map layer
		_mapLayer = layer;

		// Check layer
		if (_mapLayer == null) {
			return this;
		}

		// Clip tiles to the map bounds
		final int saveCount2 = _canvas.save();
		try {
			_canvas.clipRect(_mapBounds);
			_canvas.translate(_mapBounds.left, _mapBounds.top);

			// Initialize tile provider
			final PF_TileProvider provider = new PF_TileProvider(_context, _mapLayer);

			// Iterate over Tiles
			final PF_Projection tile_projection = new PF_Projection(_projection.getExtents(), zoom);
			// The loops below include both xMax and yMax, so the tile range is inclusive on both
			// ends.
			final int xMin = tile_projection.getMinTileX();
			final int xMax = tile_projection.getMaxTileX();
			final int yMin = tile_projection.getMinTileY();
			final int yMax = tile_projection.getMaxTileY();
			// Number of tiles along each axis at this zoom; for zoom 3 that is 8.
			final int maxSize = (int) Math.pow(2, zoom);
			// Tile count used only for the progress percentage, e.g. x 10..12 and y 5..6 gives 3 x
			// 2 = 6 tiles.
			final int totalTiles = (xMax - xMin + 1) * (yMax - yMin + 1);
			int currentTile = 0;
			for (int x = xMin; x <= xMax; ++x) {
				for (int y = yMin; y <= yMax; ++y) {
					// Wraps the index into the valid range for fetching, e.g. x 9 at zoom 3
					// fetches tile 1, while the unwrapped x and y are still used below to place
					// the tile.
					final int xx = x % maxSize;
					final int yy = y % maxSize;

					// Get Tile
					currentTile++;
					updateStatus(currentTile, totalTiles, "Drawing " + layer.getName() + " Layer");
					final Tile tile = provider.getTile(xx, yy, zoom);
					// Missing tiles and payloads under 10 bytes are treated as absent and skipped
					// without logging; the progress count has already advanced so the percentage
					// still reaches 100.
					if ((tile == null) || (tile.data == null) || (tile.data.length < 10)) {
						continue;
					}

					// Read image
					final Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
					if (bitmap == null) {
						PF_Log.e(this, "Unable to read tile map tile bitmap for " + layer.getName());
						continue;
					}

					// Crop mode draws only the part of the tile inside the map extents, mapping
					// that overlap from tile pixels to map pixels; the other mode scales the whole
					// tile into its place on the map.
					if (crop) {

						// Clip the tile to the edges of the map
						final PF_Projection projection = new PF_Projection(x, y, zoom, 256);

						// Find overlap between this extents, and the map extents
						final PF_Extents extents = projection.getExtents();

						// Draw map tile if it overlaps
						if (extents.overlaps(_projection.getExtents())) {

							// Calculate the overlap between the tiles
							final PF_Extents overlap = extents.clip(_projection.getExtents());

							// Calculate the source and target
							final Rect target = _projection.extentsToScreenRect(overlap);
							// Source rectangle in tile pixels and target rectangle in map pixels
							// cover the same geographic overlap, so drawBitmap scales one onto the
							// other.
							final Rect source = projection.extentsToScreenRect(overlap);

							// Add geo-raster image
							_canvas.drawBitmap(bitmap, source, target, null);
						}
					} else {

						// Add tile to the extents
						final PF_Projection projection = new PF_Projection(x, y, zoom, 256);

						// Calculate target
						final Rect target = _projection.extentsToScreenRect(projection.getExtents());

						// Add geo-raster image
						_canvas.drawBitmap(bitmap, null, target, null);
					}
				}
			}
		} catch (final Exception e) {
			PF_Log.e(this, "Unable to draw tiles", e);
		}
		_canvas.restoreToCount(saveCount2);

		return this;
	}

	@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
	public PF_MapRender drawGrid(final boolean ticks, final boolean hundreds) {
		try {
			updateStatus("Drawing Grid lines");

			// Initialize grid colour
			boolean is_dark = false;
			// _mapLayer is only set by drawTiles, so calling this earlier always gives black
			// lines.
			if (_mapLayer != null && _mapLayer.isDarkLayer()) {
				is_dark = true;
			}
			int grid_lines_color = Color.BLACK;
			if (is_dark) {
				grid_lines_color = Color.WHITE;
			}

			// Initialize map zoom
			final float  zoom = _projection.getZoom();

			// draw grid lines inside the map square
			if (PF_Extents.newZealand().encloses(_projection.getExtents())) {

				// Draw NZTM Grid Lines
				if (zoom > 15) {
					// Legend text is written before the lines are drawn, so it lands in the legend
					// at this point in the call sequence.
					drawLegendText("This map uses the NZTM 2000 Grid. Each grid square is 100m x 100m. The area of each grid square is 1 ha.");
					drawNZTMGridLines(100, grid_lines_color);
					if (ticks) {
						drawNZTMTopGridTicks(100, hundreds);
						drawNZTMBottomGridTicks(100, hundreds);
						drawNZTMLeftGridTicks(100, hundreds);
					}
				} else if (zoom == 15) {
					drawLegendText("This map uses the NZTM 2000 Grid. The smaller grid squares are 100m x 100m (1 ha). The larger grid squares are 1km x 1km.");
					// Keeps the RGB part of the grid colour and replaces its alpha byte with 0x19,
					// so the 100 m lines are faint behind the full-strength 1 km lines drawn next.
					drawNZTMGridLines(100, (0x19000000) | (grid_lines_color & 0x00FFFFFF));
					drawNZTMGridLines(1000, grid_lines_color);
					if (ticks) {
						// At exact zoom 15 ticks label only the 1 km lines; the faint 100 m lines
						// get none.
						drawNZTMTopGridTicks(1000, hundreds);
						drawNZTMBottomGridTicks(1000, hundreds);
						drawNZTMLeftGridTicks(1000, hundreds);
					}
				} else if (zoom > 11 ) {
					drawLegendText("This map uses the NZTM 2000 Grid. Each grid square is 1km x 1km. The area of each grid square is 100 ha.");
					drawNZTMGridLines(1000, grid_lines_color);
					if (ticks) {
						drawNZTMTopGridTicks(1000, hundreds);
						drawNZTMBottomGridTicks(1000, hundreds);
						drawNZTMLeftGridTicks(1000, hundreds);
					}
				} else if (zoom > 8 ) {
					drawLegendText("This map uses the NZTM 2000 Grid. Each grid square is 10km x 10km.");
					drawNZTMGridLines(10000, grid_lines_color);
					if (ticks) {
						drawNZTMTopGridTicks(10000, hundreds);
						drawNZTMBottomGridTicks(10000, hundreds);
						drawNZTMLeftGridTicks(10000, hundreds);
					}
				}

			} else {

				// Draw UTM Grid Lines
				drawLegendUTMInfo();
				if (zoom > 15) {
					drawLegendText("This map has a UTM Grid. Each grid square is 100m x 100m. The area of each grid square is 1 ha.");
					drawUTMGridLines(100, grid_lines_color);
					if (ticks) {
						drawUTMTopGridTicks(100, hundreds);
						drawUTMBottomGridTicks(100, hundreds);
						drawUTMLeftGridTicks(100, hundreds);
					}
				} else if (zoom == 15) {
					drawLegendText("This map has a UTM Grid. The smaller grid squares are 100m x 100m (1 ha). The larger grid squares are 1km x 1km.");
					drawUTMGridLines(100, (0x19000000) | (grid_lines_color & 0x00FFFFFF));
					drawUTMGridLines(1000, grid_lines_color);
					if (ticks) {
						drawUTMTopGridTicks(1000, hundreds);
						drawUTMBottomGridTicks(1000, hundreds);
						drawUTMLeftGridTicks(1000, hundreds);
					}
				} else if (zoom > 11) {
					drawLegendText("This map has a UTM Grid. Each grid square is 1km x 1km. The area of each grid square is 100 ha.");
					drawUTMGridLines(1000, grid_lines_color);
					if (ticks) {
						drawUTMTopGridTicks(1000, hundreds);
						drawUTMBottomGridTicks(1000, hundreds);
						drawUTMLeftGridTicks(1000, hundreds);
					}
				} else if (zoom > 8) {
					drawLegendText("This map has a UTM Grid. Each grid square is 10km x 10km.");
					drawUTMGridLines(10000, grid_lines_color);
					if (ticks) {
						drawUTMTopGridTicks(10000, hundreds);
						drawUTMBottomGridTicks(10000, hundreds);
						drawUTMLeftGridTicks(10000, hundreds);
					}
				}
			}

		} catch (final Exception e) {
			PF_Log.e(this, "Unable to draw grid", e);
		}

		return this;
	}

	@SuppressWarnings("UnusedReturnValue")
	public PF_MapRender drawUTMZoneLines(final int color) {
		final int saveCount = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			final Paint gridLinePaint = new Paint();
			gridLinePaint.setAntiAlias(true);
			gridLinePaint.setStyle(Paint.Style.STROKE);
			gridLinePaint.setColor(color);
			gridLinePaint.setStrokeWidth(1);

			// Draw UTM Zone lines
			final int xZoneMax = (int) Math.ceil((_projection.getExtents().maxLongitude / 6d) + 1) * 6;
			final int xZoneMin = (int) Math.floor((_projection.getExtents().minLongitude / 6d) - 1) * 6;
			for (int zone = xZoneMin; zone < xZoneMax; zone += 6) {
				// Longitude goes through tile X into screen X; only X is needed because each line
				// runs straight down the full map height.
				final double tileX = _projection.lngToTileX(zone);
				final double screenX = _projection.tileXToScreenX(tileX);

				// Draw zone line
				_canvas.drawLine((int) screenX, 0, (int) screenX, _mapBounds.height(), gridLinePaint);
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm zone lines", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Draws a UTM grid at gridGap metres. Both corners are converted to UTM, and it returns
	 * without drawing if either fails, if easting or northing does not increase from south-west to
	 * north-east, or if the corners are in different zones. The line range is widened by one gap
	 * past each corner, e.g. gap 1000 and SW easting 523,400 starts at 522,000, so lines touching
	 * the edges are not lost.
	 */
	public PF_MapRender drawUTMGridLines(final int gridGap, final int color) {

		// Initialize UTM
		final PF_UTM utmSw = PF_UTM.Create(_projection.getExtents().getSouthWest());
		final PF_UTM utmNe = PF_UTM.Create(_projection.getExtents().getNorthEast());
		if (utmSw == null) {
			return this;
		}
		if (utmNe == null) {
			return this;
		}

		// Check UTM
		if (utmSw.getEasting() >= utmNe.getEasting()) {
			return this;
		}

		// Check UTM
		if (utmSw.getNorthing() >= utmNe.getNorthing()) {
			return this;
		}

		// Check Zone
		if (!utmSw.getZoneString().equals(utmNe.getZoneString())) {
			return this;
		}

		final int saveCount = _canvas.save();
		try {
			_canvas.clipRect(_mapBounds);
			_canvas.translate(_mapBounds.left, _mapBounds.top);

			final int xMin = (int) Math.floor((utmSw.getEasting() / gridGap) - 1) * gridGap;
			final int xMax = (int) Math.ceil((utmNe.getEasting() / gridGap) + 1) * gridGap;
			final int yMin = (int) Math.floor((utmSw.getNorthing() / gridGap) - 1) * gridGap;
			final int yMax = (int) Math.ceil((utmNe.getNorthing() / gridGap) + 1) * gridGap;

			// Paint
			final Paint gridLinePaint = new Paint();
			gridLinePaint.setAntiAlias(true);
			gridLinePaint.setStyle(Paint.Style.STROKE);
			gridLinePaint.setColor(color);
			gridLinePaint.setStrokeWidth(1);

			final Paint smallGridLinePaint = new Paint();
			smallGridLinePaint.setAntiAlias(true);
			smallGridLinePaint.setStyle(Paint.Style.STROKE);
			smallGridLinePaint.setColor(color);
			smallGridLinePaint.setStrokeWidth(0.3f);
			smallGridLinePaint.setDither(true);

			// Draw easting lines
			for (int easting = xMin; easting < xMax; easting += gridGap) {
				// Each easting line is built in the south-west corner's zone from the SW to the NE
				// northing and projected, so it can lean slightly where grid north differs from
				// map north.
				final PF_UTM northWest = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), easting, utmSw.getNorthing());
				final PF_UTM southEast = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), easting, utmNe.getNorthing());
				if ((northWest == null) || (southEast == null)) {
					continue;
				}

				// Convert UTM to Screen
				final Point screenNorthWest = _projection.latLngToScreen(northWest.getCoordinate());
				final Point screenSouthEast = _projection.latLngToScreen(southEast.getCoordinate());

				// Draw canvas
				boolean is_100m = false;
				// Lines whose value is a multiple of ten gaps get the 1-unit paint and the rest
				// the 0.3-unit paint, e.g. with a 100 m gap every 1 km line stands out.
				if ((easting % (gridGap * 10)) == 0) {
					is_100m = true;
				}
				_canvas.drawLine(screenNorthWest.x, screenNorthWest.y, screenSouthEast.x, screenSouthEast.y, (is_100m ? gridLinePaint : smallGridLinePaint));
			}

			// Draw Northing lines
			for (int northing = yMin; northing < yMax; northing += gridGap) {
				final PF_UTM northWest = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), utmSw.getEasting(), northing);
				final PF_UTM southEast = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), utmNe.getEasting(), northing);
				if ((northWest == null) || (southEast == null)) {
					continue;
				}

				// Convert UTM to Screen
				final Point screenNorthWest = _projection.latLngToScreen(northWest.getCoordinate());
				final Point screenSouthEast = _projection.latLngToScreen(southEast.getCoordinate());

				// Draw canvas
				boolean is_100m = false;
				if ((northing % (gridGap * 10)) == 0) {
					is_100m = true;
				}
				// Northing lines take their y from the projected endpoints but span x from 0 to
				// _mapBounds.right in the translated space, which is wider than the map; the clip
				// trims the excess.
				_canvas.drawLine(0, screenNorthWest.y, _mapBounds.right, screenSouthEast.y, (is_100m ? gridLinePaint : smallGridLinePaint));
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw grid lines", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels easting grid lines in the strip above the map; requires the border because it
	 * positions text from _gridBounds. Each label shows (easting / gap) mod 100 as two digits,
	 * e.g. easting 523,000 with gap 1000 gives "23", and when drawHundreds is set the hundreds
	 * part ("5") is drawn in grey just to its left.
	 */
	public PF_MapRender drawUTMTopGridTicks(final int utmGap, boolean drawHundreds) {

		// Check border style
		if (!_showBorder) {
			return this;
		}

		// Initialize UTM
		final PF_Extents extents = _projection.getExtents();
		final PF_UTM utmNw = PF_UTM.Create(extents.getNorthWest());
		final PF_UTM utmNe = PF_UTM.Create(extents.getNorthEast());

		if (utmNw == null) {
			return this;
		}

		if (utmNe == null) {
			return this;
		}

		// Check UTM
		if (utmNw.getEasting() >= utmNe.getEasting()) {
			return this;
		}

		// Check Zone
		if (!utmNw.getZoneString().equals(utmNe.getZoneString())) {
			return this;
		}

		// No extra gap is added here, unlike the grid lines, because labels outside the map edge
		// would be skipped anyway.
		final int xMin = (int) Math.floor((utmNw.getEasting() / utmGap)) * utmGap;
		final int xMax = (int) Math.ceil((utmNe.getEasting() / utmGap)) * utmGap;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		// Right alignment puts the hundreds digits flush against the two-digit label that follows
		// them.
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {
			// Origin moves to the map's left edge at the top of the grid strip, so label x values
			// are map pixels and text hangs downward into the border strip.
			_canvas.translate(_mapBounds.left, _gridBounds.top);

			// Iterate over Eastings
			for (int easting = xMin; easting < xMax; easting += utmGap) {
				final PF_UTM tickLine = PF_UTM.Create(utmNw.getZoneNumber(), utmNw.getZoneLetter(), easting, utmNw.getNorthing());
				if (tickLine == null) {
					continue;
				}

				// Convert Easting to Screen
				final Point screenNwTick = _projection.latLngToScreen(tickLine.getCoordinate());

				// Draw UTM Grid
				final int buffer = 10;
				final int printX = screenNwTick.x - buffer;
				// Labels whose shifted position is within 10 units of either map edge are skipped
				// so they do not run into the corners; for a line at x 200, printX is 190 and the
				// text starts at 194.
				if ((printX < buffer) || (printX > (_mapBounds.width() - buffer))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				// StaticLayout wraps the two digits in a 20-unit box; the paint is chosen by
				// whether the value is a multiple of ten gaps.
				layout = new StaticLayout(String.format("%02d", ((int) ((easting / utmGap) % 100))), (((easting / utmGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f, 0f,
					false);
				_canvas.translate(printX + 4, 0);
				layout.draw(_canvas);
				// Translating back after each label keeps the origin at the strip start for the
				// next iteration without another save and restore.
				_canvas.translate(-printX - 4, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				final int hundreds = (easting / utmGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX + 4 - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX - 4 + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm top labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels easting lines below the map. It does not check the border flag because it only uses
	 * _mapBounds; without a border the text sits in whatever space lies below the map. Labels use
	 * the same two-digit and hundreds scheme as the top edge.
	 */
	public PF_MapRender drawUTMBottomGridTicks(final int utmGap, boolean drawHundreds) {

		// Initialize UTM
		final PF_Extents extents = _projection.getExtents();
		final PF_UTM utmSw = PF_UTM.Create(extents.getSouthWest());
		final PF_UTM utmSe = PF_UTM.Create(extents.getSouthEast());

		if (utmSw == null) {
			return this;
		}

		if (utmSe == null) {
			return this;
		}

		// Check UTM
		if (utmSw.getEasting() >= utmSe.getEasting()) {
			return this;
		}

		// Check Zone
		if (!utmSw.getZoneString().equals(utmSe.getZoneString())) {
			return this;
		}

		final int xMin = (int) Math.floor((utmSw.getEasting() / utmGap)) * utmGap;
		final int xMax = (int) Math.ceil((utmSe.getEasting() / utmGap)) * utmGap;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {
			// Origin at the map's bottom-left corner, so text extends downward from the bottom
			// edge.
			_canvas.translate(_mapBounds.left, _mapBounds.bottom);

			// Iterate over Eastings
			for (int easting = xMin; easting < xMax; easting += utmGap) {
				final PF_UTM tickLine = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), easting, utmSw.getNorthing());
				if (tickLine == null) {
					continue;
				}

				// Convert Easting to Screen
				final Point screenSwTick = _projection.latLngToScreen(tickLine.getCoordinate());

				// Draw UTM Grid
				final int buffer = 5;
				final int printX = screenSwTick.x - buffer;
				// Labels left of x 160 are skipped, keeping the bottom-left part of the edge free
				// of text, as are those within 10 units of the right edge.
				if ((printX < 160) || (printX > (_mapBounds.width() - 10))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				layout = new StaticLayout(String.format("%02d", ((int) ((easting / utmGap) % 100))), (((easting / utmGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f, 0f,
					false);
				_canvas.translate(printX, 0);
				layout.draw(_canvas);
				_canvas.translate(-printX, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				final int hundreds = (easting / utmGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm bottom labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels northing lines along the left border, written bottom-to-top by rotating the canvas.
	 * Requires the border because it positions text from _gridBounds; it returns without drawing
	 * if the corner conversions fail, northing does not increase upward, or the corners lie in
	 * different zones.
	 */
	public PF_MapRender drawUTMLeftGridTicks(final int utmGap, boolean drawHundreds) {

		// Check border style
		if (!_showBorder) {
			return this;
		}

		// Initialize UTM
		final PF_Extents extents = _projection.getExtents();
		final PF_UTM utmSw = PF_UTM.Create(extents.getSouthWest());
		final PF_UTM utmNw = PF_UTM.Create(extents.getNorthWest());

		if (utmSw == null) {
			return this;
		}

		if (utmNw == null) {
			return this;
		}

		// Check UTM
		if (utmSw.getNorthing() >= utmNw.getNorthing()) {
			return this;
		}

		// Check Zone
		if (!utmSw.getZoneString().equals(utmNw.getZoneString())) {
			return this;
		}

		final int yMin = (int) Math.floor((utmSw.getNorthing() / utmGap)) * utmGap;
		final int yMax = (int) Math.ceil((utmNw.getNorthing() / utmGap)) * utmGap;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {

			// Rotate Text
			_canvas.translate(_gridBounds.left, _mapBounds.bottom);
			// After translating to the grid's left edge at the map's bottom and rotating by -90
			// degrees, the x axis points up the left edge and the text's downward direction points
			// right, toward the map.
			_canvas.rotate(-90f);

			// Draw Left Southings
			for (int northing = yMin; northing < yMax; northing += utmGap) {
				final PF_UTM tickLine = PF_UTM.Create(utmSw.getZoneNumber(), utmSw.getZoneLetter(), utmSw.getEasting(), northing);
				if (tickLine == null) {
					continue;
				}

				// Convert Easting to Screen
				final Point screenSwTick = _projection.latLngToScreen(tickLine.getCoordinate());

				// Draw UTM Grid
				final int buffer = 5;
				// Distance up from the map bottom in rotated space: map height minus screen y
				// minus a 5-unit buffer, e.g. height 580 and y 100 gives 475.
				final int printX = _mapBounds.height() - screenSwTick.y - buffer; // Remember CANVAS is rotated 90 degrees
				// Skips labels within 10 units of either end of the left edge.
				if ((printX < 10) || (printX > (_mapBounds.height() - 10))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				layout = new StaticLayout(String.format("%02d", ((int) ((northing / utmGap) % 100))), (((northing / utmGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f,
					0f, false);
				_canvas.translate(printX + 4, 0);
				layout.draw(_canvas);
				_canvas.translate(-printX - 4, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				final int hundreds = (northing / utmGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX + 4 - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX - 4 + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm left labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Fills only the map rectangle with the given colour; a translucent colour tints the tiles and
	 * features already drawn, an opaque one hides them.
	 */
	public PF_MapRender drawOverlay(final int color) {

		try {
			// Draw Overlay
			final Paint backgroundPaint = new Paint();
			backgroundPaint.setColor(color);
			backgroundPaint.setStyle(Paint.Style.FILL);
			_canvas.drawRect(_mapBounds, backgroundPaint);
		} catch (final Exception e) {
			PF_Log.e(this, "Unable to draw overlay", e);
		}

		return this;
	}

	/**
	 * Draws an NZTM grid with the same range widening and emphasis rule as the UTM version but
	 * heavier strokes (2.5 and 1 units). NZTM has a single zone, so only the corner conversions
	 * and increasing easting and northing are checked before drawing.
	 */
	public PF_MapRender drawNZTMGridLines(final int gridSize, final int color) {

		// Initialize NZTM
		final PF_NZTM nzSw = PF_NZTM.Create(_projection.getExtents().getSouthWest());
		final PF_NZTM nzNe = PF_NZTM.Create(_projection.getExtents().getNorthEast());
		if (nzSw == null) {
			return this;
		}
		if (nzNe == null) {
			return this;
		}

		// Check NZTM
		if (nzSw.getEasting() >= nzNe.getEasting()) {
			return this;
		}

		// Check NZTM
		if (nzSw.getNorthing() >= nzNe.getNorthing()) {
			return this;
		}

		final int saveCount = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			final int nzEastingMin = (int) Math.floor((nzSw.getEasting() / gridSize) - 1) * gridSize;
			final int nzEastingMax = (int) Math.ceil((nzNe.getEasting() / gridSize) + 1) * gridSize;
			final int nzNorthingMin = (int) Math.floor((nzSw.getNorthing() / gridSize) - 1) * gridSize;
			final int nzNorthingMax = (int) Math.ceil((nzNe.getNorthing() / gridSize) + 1) * gridSize;

			// Paint
			final Paint gridLinePaint = new Paint();
			gridLinePaint.setAntiAlias(true);
			gridLinePaint.setStyle(Paint.Style.STROKE);
			gridLinePaint.setColor(color);
			gridLinePaint.setStrokeWidth(2.5f);

			final Paint smallGridLinePaint = new Paint();
			smallGridLinePaint.setAntiAlias(true);
			smallGridLinePaint.setStyle(Paint.Style.STROKE);
			smallGridLinePaint.setColor(color);
			smallGridLinePaint.setStrokeWidth(1);
			smallGridLinePaint.setDither(true);

			// Draw easting lines
			for (int easting = nzEastingMin; easting < nzEastingMax; easting += gridSize) {
				// Each easting line joins the projected points at the south-west and north-east
				// northings, following grid north rather than a screen vertical.
				final PF_NZTM l = PF_NZTM.Create(easting, nzSw.getNorthing());
				final PF_NZTM r = PF_NZTM.Create(easting, nzNe.getNorthing());
				if ((l == null) || (r == null)) {
					continue;
				}

				// Convert NZTM to Screen
				final Point screenLeft = _projection.latLngToScreen(l.getCoordinate());
				final Point screenRight = _projection.latLngToScreen(r.getCoordinate());

				// Draw canvas
				boolean is_100m = false;
				if ((easting % (gridSize * 10)) == 0) {
					is_100m = true;
				}
				_canvas.drawLine(screenLeft.x, screenLeft.y, screenRight.x, screenRight.y, (is_100m ? gridLinePaint : smallGridLinePaint));
			}

			// Draw Northing lines
			for (int northing = nzNorthingMin; northing < nzNorthingMax; northing += gridSize) {
				final PF_NZTM l = PF_NZTM.Create(nzSw.getEasting(), northing);
				final PF_NZTM r = PF_NZTM.Create(nzNe.getEasting(), northing);
				if ((l == null) || (r == null)) {
					continue;
				}

				// Convert NZTM to Screen
				final Point screenLeft = _projection.latLngToScreen(l.getCoordinate());
				final Point screenRight = _projection.latLngToScreen(r.getCoordinate());

				// Draw canvas
				boolean is_100m = false;
				if ((northing % (gridSize * 10)) == 0) {
					is_100m = true;
				}
				// Horizontal lines span x from _mapBounds.left to _mapBounds.right in the
				// translated space, which is shifted right of the map; the clip trims anything
				// outside it.
				_canvas.drawLine(_mapBounds.left, screenLeft.y, _mapBounds.right, screenRight.y, (is_100m ? gridLinePaint : smallGridLinePaint));
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw grid lines", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels NZTM easting lines above the map using the two-digit and hundreds scheme shared with
	 * the UTM ticks; requires the border because text is positioned from _gridBounds.
	 */
	public PF_MapRender drawNZTMTopGridTicks(final int gridGap, boolean drawHundreds) {

		// Check border style
		if (!_showBorder) {
			return this;
		}

		// Initialize NZTM
		final PF_Extents extents = _projection.getExtents();
		final PF_NZTM nzTopLeft = PF_NZTM.Create(extents.getNorthWest());
		final PF_NZTM nzTopRight = PF_NZTM.Create(extents.getNorthEast());

		if (nzTopLeft == null) {
			return this;
		}

		if (nzTopRight == null) {
			return this;
		}

		// Check NZTM
		if (nzTopLeft.getEasting() >= nzTopRight.getEasting()) {
			return this;
		}

		// Calculate 'overhang' of ticks
		int nzEastingMin = (int) Math.floor((nzTopLeft.getEasting() / gridGap)) * gridGap;
		int nzEastingMax = (int) Math.ceil((nzTopRight.getEasting() / gridGap)) * gridGap;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {

			// Draw top eastings
			_canvas.translate(_mapBounds.left, _gridBounds.top);

			// Iterate over Eastings
			for (int easting = nzEastingMin; easting < nzEastingMax; easting += gridGap) {
				final PF_NZTM nzTopTick = PF_NZTM.Create(easting, nzTopLeft.getNorthing());
				if (nzTopTick == null) {
					continue;
				}

				// Convert Easting to Screen
				final Point screenNwTick = _projection.latLngToScreen(nzTopTick.getCoordinate());

				// Draw NZTM Grid
				final int buffer = 10;
				final int printX = screenNwTick.x - buffer;
				// Uses BORDER_PADDING (10) as the left cut-off, matching the 10-unit buffer used
				// on the right.
				if ((printX < BORDER_PADDING) || (printX > (_mapBounds.width() - buffer))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				layout = new StaticLayout(String.format("%02d", ((int) ((easting / gridGap) % 100))), (((easting / gridGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f, 0f,
					false);
				_canvas.translate(printX + 4, 0);
				layout.draw(_canvas);
				_canvas.translate(-printX - 4, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				final int hundreds = (easting / gridGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX + 4 - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX - 4 + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm top labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels NZTM easting lines below the map; like the UTM bottom version it does not depend on
	 * the border flag because it positions text from _mapBounds only.
	 */
	public PF_MapRender drawNZTMBottomGridTicks(final int gridGap, boolean drawHundreds) {

		// Initialize NZTM
		final PF_Extents extents = _projection.getExtents();
		final PF_NZTM nzBottomLeft = PF_NZTM.Create(extents.getSouthWest());
		final PF_NZTM nzBottomRight = PF_NZTM.Create(extents.getSouthEast());

		if (nzBottomLeft == null) {
			return this;
		}

		if (nzBottomRight == null) {
			return this;
		}

		// Check NZTM
		if (nzBottomLeft.getEasting() >= nzBottomRight.getEasting()) {
			return this;
		}

		final int nzEastingMin = (int) Math.floor((nzBottomLeft.getEasting() / gridGap)) * gridGap;
		final int nzEastingMax = (int) Math.ceil((nzBottomRight.getEasting() / gridGap)) * gridGap;

		// Check 'Overhang' of ticks
		final int nzBottomBuffer = 160;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {
			_canvas.translate(_mapBounds.left, _mapBounds.bottom);

			// Iterate over Eastings
			for (int easting = nzEastingMin; easting < nzEastingMax; easting += gridGap) {
				final PF_NZTM nzTick = PF_NZTM.Create(easting, nzBottomLeft.getNorthing());
				if (nzTick == null) {
					continue;
				}

				// Convert Easting to Screen
				final Point screenSwTick = _projection.latLngToScreen(nzTick.getCoordinate());

				// Draw NZTM Grid
				final int buffer = 5;
				final int printX = screenSwTick.x - buffer;
				if ((printX < nzBottomBuffer) || (printX > (_mapBounds.width() - 10))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				layout = new StaticLayout(String.format("%02d", ((int) ((easting / gridGap) % 100))), (((easting / gridGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f, 0f, false);
				_canvas.translate(printX, 0);
				layout.draw(_canvas);
				_canvas.translate(-printX, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				final int hundreds = (easting / gridGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm bottom labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Labels NZTM northing lines down the left border, using the same rotated canvas as the UTM
	 * version so text reads bottom-to-top; requires the border for _gridBounds.
	 */
	public PF_MapRender drawNZTMLeftGridTicks(final int gridGap, boolean drawHundreds) {

		// Check border style
		if (!_showBorder) {
			return this;
		}

		// Initialize NZTM
		final PF_Extents extents = _projection.getExtents();
		final PF_NZTM nzSouthWest = PF_NZTM.Create(extents.getSouthWest());
		final PF_NZTM nzNorthWest = PF_NZTM.Create(extents.getNorthWest());
		if (nzSouthWest == null) {
			return this;
		}
		if (nzNorthWest == null) {
			return this;
		}

		// Check NZTM
		if (nzSouthWest.getNorthing() >= nzNorthWest.getNorthing()) {
			return this;
		}

		final int nzNorthingMin = (int) Math.floor((nzSouthWest.getNorthing() / gridGap)) * gridGap;
		final int nzNorthingMax = (int) Math.ceil((nzNorthWest.getNorthing() / gridGap)) * gridGap;

		final TextPaint paintSmall = new TextPaint();
		paintSmall.setColor(Color.BLACK);
		paintSmall.setTextSize(8);
		paintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintSmall.setAntiAlias(true);

		final TextPaint paintLarge = new TextPaint();
		paintLarge.setColor(Color.BLACK);
		paintLarge.setTextSize(8);
		paintLarge.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintLarge.setAntiAlias(true);

		final TextPaint paintHundred = new TextPaint();
		paintHundred.setColor(Color.GRAY);
		paintHundred.setTextSize(6f);
		paintHundred.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintHundred.setAntiAlias(true);
		paintHundred.setTextAlign(Paint.Align.RIGHT);

		final int saveCount = _canvas.save();
		try {
			_canvas.translate(_gridBounds.left, _mapBounds.bottom);
			_canvas.rotate(-90f);

			// Draw Left Southings
			for (int northing = nzNorthingMin; northing < nzNorthingMax; northing += gridGap) {
				final PF_NZTM nzTick = PF_NZTM.Create(nzSouthWest.getEasting(), northing);
				if (nzTick == null) {
					continue;
				}

				// Convert Northing to Screen
				final Point screenSwTick = _projection.latLngToScreen(nzTick.getCoordinate());

				// Draw NZTM Grid
				final int buffer = 5;
				// The canvas is rotated, so map height minus screen y turns the tick's vertical
				// screen position into a distance along the rotated x axis.
				final int printX = _mapBounds.height() - screenSwTick.y - buffer; // Remember CANVAS is rotated 90 degrees
				if ((printX < BORDER_PADDING) || (printX > (_mapBounds.height() - 10))) {
					continue;
				}

				// Draw sample grid
				StaticLayout layout;
				layout = new StaticLayout(String.format("%02d", ((int) ((northing / gridGap) % 100))), (((northing / gridGap) % 10) == 0 ? paintLarge : paintSmall), 20, Alignment.ALIGN_NORMAL, 1f, 0f,
					false);
				_canvas.translate(printX + 4, 0);
				layout.draw(_canvas);
				_canvas.translate(-printX - 4, 0);

				if (!drawHundreds) {
					continue;
				}

				// Draw 100s
				int hundreds = (northing / gridGap) / 100;
				if (hundreds > 0) {

					// Draw 100s
					layout = new StaticLayout(Integer.toString(hundreds), paintHundred, 10, Alignment.ALIGN_OPPOSITE, 1f, 0f, false);
					_canvas.translate(printX + 4 - 10, 0);
					layout.draw(_canvas);
					_canvas.translate(-printX - 4 + 10, 0);
				}
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add draw utm left labels", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Draws one point icon regardless of its deleted flag or whether it lies inside the map
	 * extents; the clip still hides any part outside the map rectangle.
	 */
	private void drawPoint(final PF_MapPoint point, final float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			// Create paint
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			// Create Pixels
			final Point locationPoint = _projection.latLngToScreen(point.getCoordinate());
			final Bitmap bitmap = point.getBitmap(_context);
			// The destination rectangle extends scale/8 of the bitmap size on each side of the
			// location, so the icon is drawn at scale/4 of its pixel size and centred, e.g. a
			// 64-pixel icon at scale 2 is drawn 32 units wide.
			final float scale2 = scale / 8;
			final int x_off = (int) ((float) bitmap.getWidth() * scale2);
			final int y_off = (int) ((float) bitmap.getHeight() * scale2);

			// Draw Bitmap
			_canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(locationPoint.x - x_off, locationPoint.y - y_off, locationPoint.x + x_off, locationPoint.y + y_off), paint);

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw points.", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Draws every point icon that is not deleted and lies inside the map extents, using the
	 * selected-state bitmap from each point, sized and centred the same way as drawPoint.
	 */
	private void drawPoints(final Iterable<PF_MapPoint> points, float scale, boolean selected) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			// Create paint
			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			for (final PF_MapPoint point : points) {
				if (point.deleted) continue;
				if (!_projection.getExtents().contains(point.getCoordinate())) {
					continue;
				}
				// Create Pixels
				final Point locationPoint = _projection.latLngToScreen(point.getCoordinate());
				final Bitmap bitmap = point.getBitmap(_context, selected);
				final float scale2 = scale / 8;
				final int x_off = (int) ((float) bitmap.getWidth() * scale2);
				final int y_off = (int) ((float) bitmap.getHeight() * scale2);

				// Draw Bitmap
				_canvas.drawBitmap(bitmap,
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF(locationPoint.x - x_off, locationPoint.y - y_off, locationPoint.x + x_off, locationPoint.y + y_off), paint);
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw points", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Asks every point addon for points in the map extents at the current zoom, passing 1000 as
	 * the last argument, and draws them. Each addon is handled in its own try block, so one
	 * failing addon is logged and the rest still draw. Progress is reported as the share of addons
	 * started, e.g. 2 of 4 gives 50%.
	 */
	public PF_MapRender drawPoints(PF_Feature selectedFeature, float scale, boolean selected) {

		PF_MapPointAddon[] addons = PF_ComponentManager.getAddons(PF_MapPointAddon.class);
		int addonCount = addons.length;
		int addonFinished = 0;

		for (PF_MapPointAddon addon : addons) {
			addonFinished++;
			try {

				// Update Status
				updateStatus(addonFinished, addonCount, "Drawing Points");

				// Find visible points
				List<PF_MapPoint> points = addon.getPoints(_context, _projection.getExtents(), _projection.getZoom(), 1000);
				if (points != null) {

					// Remove selected feature
					if (selectedFeature instanceof PF_MapPoint){
						points.remove(selectedFeature);
					}

					drawPoints(points, scale, selected);
				}

			} catch (Exception e) {
				PF_Log.e(this, e);
			}
		}

		return this;
	}

	/**
	 * Projects every vertex of the line to map pixels and hands the array, the line's type, symbol
	 * colour and glow colour to PF_LineRender, which draws onto this canvas at the given scale.
	 */
	private void drawLine(final PF_MapLine line, final float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			PF_LineRender lineRender = new PF_LineRender(_context);
			lineRender.setScale(scale);
			lineRender.setCanvas(_canvas);

			// Create Pixels
			List<LatLng> geoPoints = line.points;
			Point[] linePoints = new Point[geoPoints.size()];
			for (int i = 0; i < geoPoints.size(); i++) {
				linePoints[i] = _projection.latLngToScreen(geoPoints.get(i));
			}

			lineRender.drawLine(linePoints, 0, linePoints.length,
				line.type,
				line.getSymbolColor(),
				-1,
				line.getGlowColor());

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw lines", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Draws every line that is not deleted with one shared PF_LineRender; lines are not filtered
	 * by extents, so parts outside the map are removed only by the clip.
	 */
	private void drawLines(final Iterable<PF_MapLine> lines, float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			PF_LineRender lineRender = new PF_LineRender(_context);
			lineRender.setScale(scale);
			lineRender.setCanvas(_canvas);

			for (final PF_MapLine line : lines) {
				if (line.deleted) continue;

				// Line does not need to be on the map

				// Create Pixels
				List<LatLng> geoPoints = line.points;
				Point[] linePoints = new Point[geoPoints.size()];
				for (int i = 0; i < geoPoints.size(); i++) {
					linePoints[i] = _projection.latLngToScreen(geoPoints.get(i));
				}

				lineRender.drawLine(linePoints, 0, linePoints.length,
					line.type,
					line.getSymbolColor(),
					-1,
					line.getGlowColor());
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw lines", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Fetches lines from each line addon for the map extents and zoom, drops the selected feature
	 * from each list, and draws the rest; failures are logged per addon.
	 */
	public PF_MapRender drawLines(PF_Feature selectedFeature, float scale) {

		PF_MapLineAddon[] addons = PF_ComponentManager.getAddons(PF_MapLineAddon.class);
		int addonCount = addons.length;
		int addonFinished = 0;

		for (PF_MapLineAddon addon : addons) {
			addonFinished++;
			try {

				// Update Status
				updateStatus(addonFinished, addonCount, "Drawing Lines");

				// Find visible lines
				List<PF_MapLine> lines = addon.getLines(_context, _projection.getExtents(), _projection.getZoom(), 1000);
				if (lines != null) {
					// Remove selected feature
					if (selectedFeature instanceof PF_MapLine) {
						lines.remove(selectedFeature);
					}

					drawLines(lines, scale);
				}

			} catch (Exception e) {
				PF_Log.e(this, e);
			}
		}

		return this;
	}

	/**
	 * Draws one photo marker the same way as drawPoint: centred on its coordinate at scale/4 of
	 * the bitmap size, with no deleted or extents check.
	 */
	private void drawPhoto(final PF_MapPhoto photo, final float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			// Create paint
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			// Create Pixels
			final Point locationPoint = _projection.latLngToScreen(photo.getCoordinate());
			final Bitmap bitmap = photo.getBitmap(_context);
			final float scale2 = scale / 8;
			final int x_off = (int) ((float) bitmap.getWidth() * scale2);
			final int y_off = (int) ((float) bitmap.getHeight() * scale2);

			// Draw Bitmap
			_canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(locationPoint.x - x_off, locationPoint.y - y_off, locationPoint.x + x_off, locationPoint.y + y_off), paint);

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw photos.", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Draws every photo that is not deleted and lies inside the map extents, using each photo's
	 * selected-state bitmap.
	 */
	private void drawPhotos(final Iterable<PF_MapPhoto> points, float scale, boolean selected) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			// Create paint
			final Paint paint = new Paint();
			paint.setAntiAlias(true);

			for (final PF_MapPhoto point : points) {
				if (point.deleted) continue;
				if (!_projection.getExtents().contains(point.getCoordinate())) {
					continue;
				}
				// Create Pixels
				final Point locationPoint = _projection.latLngToScreen(point.getCoordinate());
				final Bitmap bitmap = point.getBitmap(_context, selected);
				final float scale2 = scale / 8;
				final int x_off = (int) ((float) bitmap.getWidth() * scale2);
				final int y_off = (int) ((float) bitmap.getHeight() * scale2);

				// Draw Bitmap
				_canvas.drawBitmap(bitmap,
					new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
					new RectF(locationPoint.x - x_off, locationPoint.y - y_off, locationPoint.x + x_off, locationPoint.y + y_off), paint);
			}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw photos", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Fetches photos from each photo addon for the map extents and zoom, drops the selected
	 * feature from each list, and draws the rest; failures are logged per addon.
	 */
	public PF_MapRender drawPhotos(PF_Feature selectedFeature, float scale, boolean selected) {

		PF_MapPhotoAddon[] addons = PF_ComponentManager.getAddons(PF_MapPhotoAddon.class);
		int addonCount = addons.length;
		int addonFinished = 0;

		for (PF_MapPhotoAddon addon : addons) {
			addonFinished++;
			try {

				// Update Status
				updateStatus(addonFinished, addonCount, "Drawing Photos");

				// Find visible photos
				List<PF_MapPhoto> photos = addon.getPhotos(_context, _projection.getExtents(), _projection.getZoom(), 1000);
				if (photos != null) {

					// Remove selected feature
					if (selectedFeature instanceof PF_MapPhoto){
						photos.remove(selectedFeature);
					}

					drawPhotos(photos, scale, selected);
				}

			} catch (Exception e) {
				PF_Log.e(this, e);
			}
		}

		return this;
	}

	/**
	 * Projects the area's vertices to map pixels and hands them with the area type, symbol colour
	 * and glow colour to PF_AreaRender.
	 */
	private void drawArea(final PF_MapArea area, final float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {
			PF_AreaRender areaRender = new PF_AreaRender(_context);
			areaRender.setScale(scale);
			areaRender.setCanvas(_canvas);

			// Create Pixels
			List<LatLng> geoPoints = area.points;
			Point[] points = new Point[geoPoints.size()];
			for (int i = 0; i < geoPoints.size(); i++) {
				points[i] = _projection.latLngToScreen(geoPoints.get(i));
			}

			areaRender.drawArea(points, 0, points.length,
				area.type,
				area.getSymbolColor(),
				-1,
				area.getGlowColor());

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw areas", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Draws every area that is not deleted with one shared PF_AreaRender; like lines, areas are
	 * not filtered by extents and rely on the clip.
	 */
	private void drawAreas(final Iterable<PF_MapArea> areas, float scale) {

		// Clip out the rendering to the map bounds
		final int saveCount1 = _canvas.save();
		_canvas.clipRect(_mapBounds);
		_canvas.translate(_mapBounds.left, _mapBounds.top);

		try {

			PF_AreaRender areaRender = new PF_AreaRender(_context);
			areaRender.setScale(scale);
			areaRender.setCanvas(_canvas);

			for (final PF_MapArea area : areas) {
				if (area.deleted) continue;
				// Area does not need to be on the map

				// Create Pixels
				List<LatLng> geoPoints = area.points;
				Point[] areaPoints = new Point[geoPoints.size()];
				for (int i = 0; i < geoPoints.size(); i++) {
					areaPoints[i] = _projection.latLngToScreen(geoPoints.get(i));
				}

				areaRender.drawArea(areaPoints, 0, areaPoints.length,
					area.type,
					area.getSymbolColor(),
					-1,
					area.getGlowColor());
		}
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw areas", e);
		}
		_canvas.restoreToCount(saveCount1);
	}

	/**
	 * Fetches areas from each area addon for the map extents and zoom, drops the selected feature
	 * from each list, and draws the rest; failures are logged per addon.
	 */
	public PF_MapRender drawAreas(PF_Feature selectedFeature, float scale) {

		PF_MapAreaAddon[] addons = PF_ComponentManager.getAddons(PF_MapAreaAddon.class);
		int addonCount = addons.length;
		int addonFinished = 0;

		for (PF_MapAreaAddon addon : addons) {
			addonFinished++;
			try {

				// Update Status
				updateStatus(addonFinished, addonCount, "Drawing Areas");

				// Find visible areas
				List<PF_MapArea> areas = addon.getAreas(_context, _projection.getExtents(), _projection.getZoom(), 1000);
				if (areas != null) {
					// Remove selected feature
					if (selectedFeature instanceof PF_MapArea) {
						areas.remove(selectedFeature);
					}

					drawAreas(areas, scale);
			}

			} catch (Exception e) {
				PF_Log.e(this, e);
			}
		}

		return this;
	}

	/**
	 * Draws one feature by its runtime type, checking point, line, photo and area in that order;
	 * any other type, or null, draws nothing. Calling it after the other feature passes puts the
	 * selection on top.
	 */
	public PF_MapRender drawSelectedFeature(final PF_Feature feature, final float scale) {

		if (feature instanceof PF_MapPoint){
			drawPoint((PF_MapPoint)feature, scale);
		} else if (feature instanceof PF_MapLine){
			drawLine((PF_MapLine)feature, scale);
		} else if (feature instanceof PF_MapPhoto){
			drawPhoto((PF_MapPhoto)feature, scale);
		} else if (feature instanceof PF_MapArea){
			drawArea((PF_MapArea)feature, scale);
		}
		return this;
	}

	/**
	 * Writes the map name centred in 12-unit text at the current legend position, then a
	 * separator. Nothing is drawn without a legend or with a blank name.
	 */
	public PF_MapRender drawLegendMapName(final String mapName) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check title
		if ((mapName == null) || (mapName.trim().length() == 0)) {
			return this;
		}

		// legendCanvas moves the origin to the current legend offset; restoreToCount below undoes
		// that translation, but _legendTop keeps the advance so the next legend call starts
		// beneath this item.
		final int saveCount = legendCanvas();
		try {
			// Create Text
			final TextPaint paintText = new TextPaint();
			paintText.setTextSize(12);
			paintText.setColor(Color.BLACK);
			paintText.setAntiAlias(true);

			// Draw name
			final StaticLayout layout = new StaticLayout(mapName, paintText, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
			layout.draw(_canvas);
			legendNextItem(layout.getHeight() + LEGEND_PADDING);

			drawSeparator();
		} catch (Exception e) {
			PF_Log.e(this, "Unable to add map name", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Writes the notes in small grey centred text; unlike the name and date, no separator follows.
	 */
	public PF_MapRender drawLegendMapNotes(final String mapNotes) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check notes
		if ((mapNotes == null) || (mapNotes.trim().length() == 0)) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {
			// Create Text
			final TextPaint paintText = new TextPaint();
			paintText.setTextSize(6);
			paintText.setColor(Color.GRAY);
			paintText.setAntiAlias(true);

			// Draw notes
			final StaticLayout layout = new StaticLayout(mapNotes, paintText, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
			layout.draw(_canvas);
			legendNextItem(layout.getHeight() + LEGEND_PADDING);

		} catch (Exception e) {
			PF_Log.e(this, "Unable to add map notes", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Writes the current time in the legend as two centred grey lines, the weekday, month, day and
	 * year on the first and 24-hour time on the second, then a separator.
	 */
	public PF_MapRender drawLegendDate() {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {
			// Create Text
			final TextPaint paintText = new TextPaint();
			paintText.setTextSize(8);
			paintText.setColor(Color.GRAY);
			paintText.setAntiAlias(true);

			// Draw date
			final SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM d yyyy\nHH:mm", Locale.ENGLISH);
			final Date date = new Date();
			final StaticLayout layout = new StaticLayout(formatter.format(date), paintText, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
			layout.draw(_canvas);
			legendNextItem(layout.getHeight() + LEGEND_PADDING);

			drawSeparator();

		} catch (Exception e) {
			PF_Log.e(this, "Unable to add map notes", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Draws a light grey rule across the legend at the current position and advances by
	 * LEGEND_PADDING; it draws at the canvas origin, so it only lands in the legend inside a
	 * legendCanvas block.
	 */
	private void drawSeparator() {

		// Check legend style
		if (!_showLegend) {
			return;
		}

		final Paint paintLine = new Paint();
		paintLine.setColor(Color.LTGRAY);
		paintLine.setStyle(Paint.Style.STROKE);
		_canvas.drawLine(0, 0, LEGEND_WIDTH, 0, paintLine);
		legendNextItem(LEGEND_PADDING);
	}

	/**
	 * Draws the organisation logo and name in the legend. It requires a legend, a non-null config
	 * with a non-null access code, and a non-blank organisation name.
	 */
	public PF_MapRender drawLegendOrganisation(final PF_ConfigFile organisation) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check organisation
		if (organisation == null) {
			return this;
		}

		// Invalid Config
		if (organisation.accessCode == null) {
			return this;
		}

		// Invalid Config
		String organisationName = organisation.organisationName;
		if (organisationName.trim().length() == 0) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {
			final Bitmap organisationLogo = organisation.organisationLogo;
			// The logo is fitted into an 11 x 11 box at the left of the legend, and the name is
			// wrapped to 85 units starting 13 units in, beside the icon.
			final int iconSize = 11;
			if (organisationLogo != null) {
				_canvas.drawBitmap(organisationLogo, null, new Rect(0, 0, iconSize, iconSize), null);
			}

			// Create Text
			final TextPaint paintText = new TextPaint();
			paintText.setTextSize(6);
			paintText.setColor(Color.BLACK);
			paintText.setAntiAlias(true);
			paintText.setFilterBitmap(true);

			// Draw name
			StaticLayout layout = new StaticLayout(organisationName, paintText, 85, Alignment.ALIGN_NORMAL, 1f, 0f, false);
			int centerOffset = (iconSize - layout.getHeight()) / 2;
			_canvas.translate(13, centerOffset);
			layout.draw(_canvas);
			_canvas.translate(-13, -centerOffset);

			// Advances by the text height plus the icon size.
			legendNextItem(layout.getHeight() + iconSize);

		} catch (Exception e) {
			PF_Log.e(this, "Unable to add organisation name", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Lists each point type in the legend as a 9 x 9 icon with its name, 10 units per row. A type
	 * with exactly one point also gets rows for that point's decimal latitude and longitude and,
	 * when the UTM conversion succeeds, its grid reference.
	 */
	public PF_MapRender drawLegendPointsTypes(final PF_Legend legend) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check legend
		if (legend == null) {
			return this;
		}

		// Check points
		if (!legend.hasPoints()) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {

			// Set Status
			updateStatus("Drawing Point Legend");

			// Paint
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(6);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			// Paint
			final Paint paint_gray = new Paint();
			paint_gray.setColor(Color.GRAY);
			paint_gray.setTextSize(6);
			paint_gray.setAntiAlias(true);

			// Draw layers
			for (PF_MapPointType pointType : legend.getPointTypes()) {

				// Load bitmap
				final Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), pointType.getDrawableId(_context));
				final String text = pointType.name;

				// Draw text
				_canvas.drawBitmap(bitmap, null, new Rect(0, 1, 9, 10), paint);
				// drawText places its baseline at y 8, so the text sits inside the 10-unit row
				// next to the icon.
				_canvas.drawText(text, 12, 8, paint);
				legendNextItem(10);

				// Draw position of a single point
				List<PF_MapPoint> points = legend.getPoints(pointType);
				if (points.size() == 1) {
					LatLng pt = points.get(0).getCoordinate();
					// Draw lat/lng
					String coords = "Lat: " + PF_DegreeFormat.toDecimalDegrees(pt.latitude) + "     Lng: " + PF_DegreeFormat.toDecimalDegrees(pt.longitude);
					_canvas.drawText(coords, 12, 8, paint_gray);
					legendNextItem(10);

					// Draw UTM code
					final PF_UTM utm = PF_UTM.Create(pt);
					if (utm != null) {
						String utm_text = "Grid Ref:   " + utm.getOneLineString();
						_canvas.drawText(utm_text, 12, 8, paint_gray);
						legendNextItem(10);
					}
				}
			}

			legendNextItem(LEGEND_PADDING);
			drawSeparator();

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw point type legend", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Lists each line type as a 9 x 9 icon with its name, 10 units per row, followed by padding
	 * and a separator.
	 */
	public PF_MapRender drawLegendLineTypes(final PF_Legend legend) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check legend
		if (legend == null) {
			return this;
		}

		// Check lines
		if (!legend.hasLines()) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {

			// Set Status
			updateStatus("Drawing Line Legend");

			// Paint
			final Paint paint = new Paint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(6);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);

			// Draw layers
			for (PF_MapLineType lineType : legend.getLineTypes()) {

				// Load bitmap
				final Bitmap bitmap = BitmapFactory.decodeResource(_context.getResources(), lineType.getDrawableId(_context));
				final String text = lineType.name;

				// Draw text
				_canvas.drawBitmap(bitmap, null, new Rect(0, 1, 9, 10), paint);
				_canvas.drawText(text, 12, 8, paint);

				legendNextItem(10);
			}

			// Close canvas
			legendNextItem(LEGEND_PADDING);
			drawSeparator();

		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw line types legend", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Draws a segmented scale bar in the legend. The ground distance covered by 100 map units,
	 * less 10, is matched to the largest power of ten not above it, and the bar gets one segment
	 * per whole multiple. Example: scale 25 gives range 2500 and width 2490, so segments are 1000
	 * and iterations 2; each segment is (int)(90 x 1000 / 2490) = 36 units, labelled 0, 1 and "2
	 * km".
	 */
	public PF_MapRender drawLegendScale() {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Draw Scale
		final double range = _projection.getScale() * 100.0f;
		final double width = range - 10;

		// Scale is too small
		if (width <= 10) {
			PF_Log.e(this, "Scale is too small");
			return this;
		}

		// Check scale scaleWidth
		double scaleWidth = 1e5f;
		// Starting at 100,000 and dividing by ten until it fits gives the segment length; width is
		// above 10 here, so the length is at least 10 and iterations at least 1.
		while (scaleWidth > width) {
			scaleWidth = scaleWidth / 10;
		}

		// Check scale
		int iterations = (int) Math.floor(width / scaleWidth);
		if (iterations == 0) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {

			// Set Status
			updateStatus("Drawing Map Scale");
			legendNextItem(LEGEND_PADDING);

			// Paint
			final TextPaint paint = new TextPaint();
			paint.setColor(Color.BLACK);
			paint.setTextSize(6);
			paint.setAntiAlias(true);

			// Paint
			final Paint paintOutline = new Paint();
			paintOutline.setStyle(Paint.Style.STROKE);
			paintOutline.setColor(Color.BLACK);
			paintOutline.setStrokeWidth(1);

			// Paint
			final Paint paintFill = new Paint();
			paintFill.setStyle(Paint.Style.FILL);
			paintFill.setColor(Color.GRAY);
			paintOutline.setStrokeWidth(1);

			// Paint Scale Bar heading box
			final TextPaint paintHeadingBox = new TextPaint();
			paintHeadingBox.setColor(Color.BLACK);
			paintHeadingBox.setTextSize(6);
			paintHeadingBox.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paintHeadingBox.setAntiAlias(true);

			final StaticLayout layout = new StaticLayout("MAP SCALE", paintHeadingBox, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
			layout.draw(_canvas);
			legendNextItem(layout.getHeight() + LEGEND_PADDING);

			// Draw ScaleBar
			int barHeight = 4;
			// Scales the segment length so the full width would span 90 units, which keeps the bar
			// inside the 100-unit legend.
			int barWidth = (int) (90.0 * scaleWidth / width);

			// Draw Boxes
			for (int i = 0; i < iterations; i++) {
				final Rect rect = new Rect(barWidth * i, 1, barWidth * (i + 1), barHeight);
				// Even segments are filled grey and every segment is outlined, giving the
				// alternating bar pattern.
				if ((i % 2) == 0) {
					_canvas.drawRect(rect, paintFill);
				}
				_canvas.drawRect(rect, paintOutline);
			}

			// Draw Numbers
			for (int i = 0; i <= iterations; i++) {
				final int meters = (int) (scaleWidth * i);
				// Segments of 1000 m or more are labelled in kilometres, so only the last label
				// carries a unit, chosen by getScaleUnit from the metre value.
				final int scale = (scaleWidth >= 1000) ? meters / 1000 : meters;
				final String scaleStr;
				if (i == 0) {
					scaleStr = "0";
				} else if (i == iterations) {
					scaleStr = scale + " " + getScaleUnit(meters);
				} else {
					scaleStr = Integer.toString(scale);
				}

				// Draw scale text
				_canvas.drawText(scaleStr, (barWidth * i) - 5, 13, paint);
				_canvas.drawLine(barWidth * i, 0 + (barHeight), barWidth * i, 0 + (barHeight + 2), paintOutline);
			}

			// Close canvas
			legendNextItem(30);
			drawSeparator();

		} catch (Exception e) {
			PF_Log.e(this, e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Draws a scale bar inside the map's bottom-right corner using the scale of the projection
	 * passed in, sized in device-independent units. The bar length is the largest power of ten
	 * metres whose span fits in at most 150 dp, or a quarter of the map width if smaller. Example:
	 * scale 10 and width 150 gives 1500, so 1000 is chosen and the bar is 1000 / 10 = 100 pixels.
	 */
	public PF_MapRender drawMapScale(PF_Projection projection) {

		// Initialize Paint and overlay metrics
		final DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
		double scale = projection.getScale();

		// Converts 20 dp to its equivalent px
		int distanceInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
		width = Math.min(width, _mapBounds.width() / 4);

		double overlayMapScaleDISTANCE;

		// Auto find scale bar length
		double sValue = scale * width;
		overlayMapScaleDISTANCE = 100000;
		while (overlayMapScaleDISTANCE > sValue) {
			overlayMapScaleDISTANCE = overlayMapScaleDISTANCE / 10;
		}
		// Only used to stop when no whole bar length fits in the span.
		int iterations = (int) Math.floor(sValue / overlayMapScaleDISTANCE);
		if (iterations == 0) {
			return this;
		}

		final int saveCount = _canvas.save();
		try {
			_canvas.clipRect(_mapBounds);
			_canvas.translate(_mapBounds.left, _mapBounds.top);

			updateStatus("Drawing Map Scale");
			// Converts 16 sp to its equivalent px
			int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics);

			// Paint
			final TextPaint paintText = new TextPaint();
			paintText.setColor(Color.BLACK);
			paintText.setTextSize(textSize);
			paintText.setAntiAlias(true);

			// Paint
			final Paint paintLine = new Paint();
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setColor(Color.BLACK);
			paintLine.setStrokeWidth(4);

			String scaleStr = PF_DistanceFormat.localizedUnits(_context, overlayMapScaleDISTANCE);
			Rect textBounds = new Rect();
			paintText.getTextBounds(scaleStr, 0, scaleStr.length(), textBounds);

			// Converts 10 dp to its equivalent px
			int hLineSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
			int scaleBarWidth = (int) (overlayMapScaleDISTANCE / scale);
			// Whichever of the bar and its text is wider sets the block width; the narrower one is
			// centred on the other.
			int scaleBarWidthReal = Math.max(scaleBarWidth, textBounds.width());

			int y_offset = _mapBounds.height() - distanceInPixels;
			// The text baseline sits 20 dp above the map bottom, and its right edge is 20 dp from
			// the map's right edge unless the bar is wider, in which case the text is centred
			// under the bar.
			int x_offset = _mapBounds.width() - distanceInPixels - textBounds.width() - (scaleBarWidthReal - textBounds.width()) / 2;
			_canvas.drawText(scaleStr, x_offset, y_offset, paintText);

			// Moves up one and a half text heights for the bar, then draws two upward end ticks
			// hLineSize tall and the horizontal bar between them.
			y_offset -= textBounds.height() * 1.5;
			x_offset = _mapBounds.width() - distanceInPixels - (scaleBarWidthReal - scaleBarWidth) / 2;
			_canvas.drawLine(x_offset - scaleBarWidth, y_offset - hLineSize, x_offset - scaleBarWidth, y_offset, paintLine);
			_canvas.drawLine(x_offset, y_offset - hLineSize, x_offset, y_offset, paintLine);
			_canvas.drawLine(x_offset - scaleBarWidth, y_offset, x_offset, y_offset, paintLine);

		} catch (Exception e) {
			PF_Log.e(this, e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Names the unit for a distance in metres: 1000 and above is km, anything less m.
	 */
	private String getScaleUnit(int distance) {
		if (distance >= 1000) {
			return "km";
		}
		return "m";
	}

	/**
	 * Writes a UTM zone note in the legend, chosen by comparing the zones of the south-west and
	 * north-east corners. Identical zones get a single-zone note, zones sharing a number get a
	 * note that references stay consistent, and anything else gets a red warning to quote the zone
	 * with every grid reference. It draws nothing if either corner fails to convert.
	 */
	public PF_MapRender drawLegendUTMInfo() {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Initialize UTM
		final PF_UTM utmSw = PF_UTM.Create(_projection.getExtents().getSouthWest());
		final PF_UTM utmNe = PF_UTM.Create(_projection.getExtents().getNorthEast());
		if (utmSw == null) {
			return this;
		}

		if (utmNe == null) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {

			// Single zone
			if (utmSw.getZoneString().equals(utmNe.getZoneString())) {
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(Color.BLACK);
					paintText.setTextSize(6);
					paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					paintText.setAntiAlias(true);

					// Draw name
					String text = "UTM ZONE " + utmNe.getZoneString();
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(Color.BLACK);
					paintText.setTextSize(6);
					paintText.setAntiAlias(true);

					// Draw notes
					String text = "This map only covers " + utmNe.getZoneString() + ". All grid references are from the same zone.";
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_NORMAL, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
			} else if (utmSw.getZoneNumber() == utmNe.getZoneNumber()) {
				// Two zones with the same zone number, eg: 59 / W
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(Color.BLACK);
					paintText.setTextSize(6);
					paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					paintText.setAntiAlias(true);

					// Draw name
					String text = "UTM ZONE " + utmSw.getZoneString() + " & " + utmNe.getZoneString();
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_CENTER, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(Color.BLACK);
					paintText.setTextSize(6);
					paintText.setAntiAlias(true);

					// Draw notes
					String text = "Both UTM Zone " + utmSw.getZoneString() + " and " + utmNe.getZoneString() + " are part of the same projection/band '" + utmNe.getZoneNumber() + "' , so grid references are consistent between zones.";
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_NORMAL, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
			} else {
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(0xFFCC0000);
					paintText.setTextSize(6);
					paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					paintText.setAntiAlias(true);

					// Draw notes
					String text = "MULTIPLE UTM ZONES!!";
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_NORMAL, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
				{
					// Create Text
					final TextPaint paintText = new TextPaint();
					paintText.setColor(0xFFCC0000);
					paintText.setTextSize(6);
					paintText.setAntiAlias(true);

					// Draw notes
					String text = "This map includes multiple UTM Zones including: " + utmNe.getZoneString() + " and " + utmSw.getZoneString() + ".\n\n" + "Grid References are NOT consistent between adjacent UTM zones, so you must include the UTM zone in the grid reference!";
					StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_NORMAL, 1f, 0f, false);
					layout.draw(_canvas);
					legendNextItem(layout.getHeight() + LEGEND_PADDING);
				}
			}
			drawSeparator();
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw utm information", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

	/**
	 * Writes wrapped 6-unit black text at the current legend position and adds a separator; both
	 * the legend flag and the legend bounds are checked before legendCanvas is used.
	 */
	public PF_MapRender drawLegendText(final String text) {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		// Check legend bounds
		if (_legendBounds == null) {
			return this;
		}

		final int saveCount = legendCanvas();
		try {
			// Create Text
			final TextPaint paintText = new TextPaint();
			paintText.setTextSize(6);
			paintText.setColor(Color.BLACK);
			paintText.setAntiAlias(true);

			// Draw text
			final StaticLayout layout = new StaticLayout(text, paintText, LEGEND_WIDTH, Alignment.ALIGN_NORMAL, 1f, 0f, false);
			layout.draw(_canvas);
			legendNextItem(layout.getHeight() + LEGEND_PADDING);

			drawSeparator();
		} catch (Exception e) {
			PF_Log.e(this, "Unable to draw legend text", e);
		}
		_canvas.restoreToCount(saveCount);

		return this;
	}

		/**
		 * Adds a legend line naming the app version and device, through drawLegendText, so it gets
		 * the same wrapping and separator.
		 */
		public PF_MapRender drawLegendAppInfo() {

		// Check legend style
		if (!_showLegend) {
			return this;
		}

		String appInfo = "Generated with '" + PF_Device.getAppVersion(_context) + "' on '" + PF_Device.getDeviceName(_context) + "'";

		drawLegendText(appInfo);

		return this;
	}

	/**
	 * Listener exceptions are caught and logged so a failing progress callback never interrupts
	 * rendering.
	 */
	private void updateStatus(final String message) {
		try {
			if (_listener != null) {
				_listener.onStatus(PF_Status.info(message));
			}
		} catch (Exception e) {
			PF_Log.e(this, e);
		}
	}

	/**
	 * Turns a count into a whole percentage, truncated, e.g. 3 of 8 gives 37.5, reported as 37%.
	 */
	private void updateStatus(final int i, final int total, final String action) {
		updateStatus(action + " " + ((int) (100 * (float) i / (float) total)) + "%");
	}

	/**
	 * Saves the canvas, clips to the legend column and moves the origin to the current legend
	 * position. Callers must pass the returned count to restoreToCount, and need _legendBounds
	 * set, which holds whenever _showLegend is true.
	 */
	private int legendCanvas() {
		final int saveCount = _canvas.save();
		_canvas.clipRect(_legendBounds);
		_canvas.translate(_legendBounds.left, _legendBounds.top + _legendTop);
		return saveCount;
	}

	/**
	 * Advances both the persistent offset, for later legend calls, and the current translation, so
	 * further drawing in the same block lands below the item just drawn.
	 */
	private void legendNextItem(final int height) {
		_legendTop += height;
		_canvas.translate(0, height);
	}


	public PF_MapRender drawLatLngInfo() {


		return this;
	}


}
