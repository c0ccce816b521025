/*
 * Overlays the map with a touch editor that draws a new polyline, or reshapes an existing one, and
 * then hands the result to a listener for saving. The working line is held twice: as LatLng
 * coordinates, which are the source of truth, and as matching screen points, which are rebuilt
 * from them through the listener after each structural change. Each touch down, move and up passes
 * through a small state machine (None, Drawing, Editing, Extending, Moving) to the matching
 * handler. Each finished gesture that changes the line pushes a coordinate snapshot onto an undo
 * history. setListener must be called before openExistingLine or any touch, because those paths
 * call the listener directly.
 */
package com.brivero.firemapper.component.line_editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapLine;
import com.brivero.firemapper.component.map.object.PF_MapLineBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapLineType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.organisation.PF_OrganisationService;
import com.brivero.firemapper.component.retardant_coverage.PF_RetardantCoverageComponent;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.render.PF_LineRender;
import com.brivero.pocketfire.view.PF_Button;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A ViewGroup that places its own buttons and top bar in onLayout and also paints the line overlay
 * itself in onDraw.
 */
public class PF_LineEditorView extends ViewGroup
{
    /**
     * Stroke being dragged in the Editing state, in screen pixels, kept parallel to
     * _drawnLineLatLng. Once the stroke crosses the feature line it is restarted from the
     * crossing, so its first entry is the current intercept.
     */
    private final List<Point> _drawnLinePoints = new ArrayList<>();
    private final List<LatLng> _drawnLineLatLng = new ArrayList<>();
    /**
     * Gray trail of the stroke as it was before its first crossing. It is cleared once a section
     * is spliced in or the gesture ends.
     */
    private final List<Point> _oldDrawnLinePoints = new ArrayList<>();
    /**
     * Undo stack of coordinate snapshots. For a new line the bottom entry is an empty list; for an
     * opened line it is the original coordinates. Entries are added only in editingTouchEnd.
     */
    private final ArrayList<List<LatLng>> _history;

    /**
     * Screen positions in the same order as _featureLineLatLng. invalidateFeatureLinePoints
     * rebuilds the whole list, and the intercept insertion in editingTouchMove updates both lists
     * at the same index so they stay aligned.
     */
    private final ArrayList<Point> _featureLinePoints;
    private final ArrayList<LatLng> _featureLineLatLng;

    private final PF_LineRender _lineRender;
    /**
     * Pixel sizes taken from dp values at construction: a 20 dp hit radius and ring for open ends,
     * a 10 dp filled end marker, 15 dp minimum spacing between recorded points, a 4 dp intercept
     * dot and a 15 dp snap distance.
     */
    private final int LINE_END_RADIUS_NORMAL;
    private final int LINE_END_RADIUS_SELECTED;
    private final int SEGMENT_LENGTH;
    private final int INTERCEPT_DOT_RADIUS;
    private final int SNAP_FROM_THRESHOLD;

    private final Paint _lineEndNormalPaint;
    private final Paint _lineEndSelectedPaint;
    private final Paint _interceptDotPaint;
    /**
     * The anchored stroke is drawn with the 3 dp white shadow paint first and this 1.5 dp black
     * paint on top. The gray paint is used while the stroke has no anchor and for the old trail.
     */
    private final Paint _drawnLineBlackPaint;
    private final Paint _drawnLineGrayPaint;
    private final Paint _drawnLineShadowPaint;

    private PF_MapLineType _lineType = PF_MapLineType.Unknown;
    private PF_EditorState _state;
    /**
     * Start means the coordinate lists were reversed at touch down so the start became the last
     * element. extendingTouchEnd reverses them back.
     */
    private PF_LineEnd _extendFrom;
    /**
     * Screen position of the end being extended. extendingTouchMove compares against it so that
     * the first new point stays movable inside the end ring.
     */
    private Point _extendFromPoint;
    /**
     * Index in the feature lists of the vertex the stroke is anchored to, or -1 until the stroke
     * first crosses the line or is snapped to a vertex.
     */
    private int _indexOfIntercept;
    private int _possibleSnapFromIndex; // If dragged from line, index of the point
    private Point _possibleSnapPoint;   // Start point where user dragged from line
    private final PF_TopBar _topBar;
    private final PF_Button _saveButton;
    private final PF_Button _cancelButton;
    private final PF_Button _undoButton;
    /**
     * Created only when auto sharing is on at construction, so every use checks for null.
     */
    private @Nullable TextView _sharingLabel;
    /**
     * Read once at construction. secondaryText uses it to choose between retardant loads and the
     * other summaries.
     */
    private final boolean _retardantCalcs;
    private PF_LineEditorListener _listener;

    /**
     * Are the top and bottom bars hidden
     */
    private boolean _toolbarHidden;

    /**
     * The line being modified, or null when drawing a new one. onSave updates it instead of
     * building a fresh line, and resetEditor clears it.
     */
    private PF_MapLine _existingLine;
    /**
     * Copy of the existing line's coordinates used to decide whether anything changed. Save is
     * enabled only while the working line differs from it.
     */
    private @Nullable ArrayList<LatLng> _originalLine;

    public PF_LineEditorView(Context context)
    {
        this(context, null);
    }

    public PF_LineEditorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PF_LineEditorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Nothing is being drawn or dragged, and both the anchor index and the snap index start at
        // -1.
        _state = PF_EditorState.None;
        _possibleSnapFromIndex = -1;
        _possibleSnapPoint = null;
        _extendFrom = PF_LineEnd.None;
        _extendFromPoint = null;
        _indexOfIntercept = -1;
        _history = new ArrayList<>();
        _featureLinePoints = new ArrayList<>();
        _featureLineLatLng = new ArrayList<>();
        _toolbarHidden = false;
        _existingLine = null;
        _originalLine = null;

        _lineRender = new PF_LineRender(context);

        setId(R.id.line_editor);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Converting each dp constant through the display metrics keeps hit areas and spacing the
        // same physical size across screen densities.
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        LINE_END_RADIUS_NORMAL = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics));
        LINE_END_RADIUS_SELECTED = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics));
        SEGMENT_LENGTH = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics));
        INTERCEPT_DOT_RADIUS = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics));
        SNAP_FROM_THRESHOLD = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics));

        _lineEndNormalPaint = new Paint();
        _lineEndNormalPaint.setStyle(Paint.Style.STROKE);
        _lineEndNormalPaint.setColor(Color.BLACK);
        _lineEndNormalPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics));
        // Dashes of 10 px on and 20 px off form the idle ring drawn around each open end.
        _lineEndNormalPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));

        _lineEndSelectedPaint = new Paint();
        _lineEndSelectedPaint.setStyle(Paint.Style.FILL);
        // Translucent fill for the small marker on the end being drawn or extended.
        _lineEndSelectedPaint.setColor(0x33000000);

        _interceptDotPaint = new Paint();
        _interceptDotPaint.setStyle(Paint.Style.FILL);
        _interceptDotPaint.setColor(Color.BLACK);

        _drawnLineBlackPaint = new Paint();
        _drawnLineBlackPaint.setStyle(Paint.Style.STROKE);
        _drawnLineBlackPaint.setColor(Color.BLACK);
        _drawnLineBlackPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics));
        _drawnLineBlackPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineBlackPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineBlackPaint.setStyle(Paint.Style.STROKE);

        _drawnLineGrayPaint = new Paint();
        _drawnLineGrayPaint.setStyle(Paint.Style.STROKE);
        _drawnLineGrayPaint.setColor(Color.LTGRAY);
        _drawnLineGrayPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, displayMetrics));
        _drawnLineGrayPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineGrayPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineGrayPaint.setStyle(Paint.Style.STROKE);

        _drawnLineShadowPaint = new Paint();
        _drawnLineShadowPaint.setStyle(Paint.Style.STROKE);
        _drawnLineShadowPaint.setColor(Color.WHITE);
        _drawnLineShadowPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, displayMetrics));
        _drawnLineShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineShadowPaint.setStyle(Paint.Style.STROKE);

        // Tool bar for screen, top

        _topBar = new PF_TopBar(context);
        // Placeholder title. resetEditor and the gesture handlers replace it with text that uses
        // the line type name.
        _topBar.setTitleText("Add Line");
        // Tapping the top bar cancels, the same as the cancel button.
        _topBar.setOnClickListener(view -> onCancel());
        addView(_topBar);

        // Save button, bottom left
        _saveButton = new PF_Button(context);
        _saveButton.setId(R.id.save_button);
        _saveButton.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.save_selector));
        _saveButton.setOnClickListener(view -> onSave(context));
        // Save stays hidden until a gesture ends; editingTouchEnd makes it visible.
        _saveButton.setVisibility(GONE);
        addView(_saveButton);

        // Cancel button, bottom right
        _cancelButton = new PF_Button(context);
        _cancelButton.setId(R.id.cancel_button);
        _cancelButton.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.cancel_selector));
        _cancelButton.setOnClickListener(view -> onCancel());
        addView(_cancelButton);

        _undoButton = new PF_Button(context);
        _undoButton.setId(R.id.undo_button);
        _undoButton.setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.undo_selector));
        _undoButton.setOnClickListener(view -> onUndo());
        addView(_undoButton);

        // The auto sharing setting is read only here, so the label does not appear or disappear if
        // the setting changes while this view exists.
        if (PF_MapService.getInstance(context).autoSharing())
        {
            _sharingLabel = new TextView(context);
            _sharingLabel.setText("Auto Sharing Enabled");
            _sharingLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            addView(_sharingLabel);
        }

        // Every event is consumed (the listener returns true), and the editor state decides what
        // each down, move and up does.
        setOnTouchListener((view, event) ->
        {
            /*
             * Once touched with multiple pointers interaction is just for moving map
             */
            if ( _state == PF_EditorState.Moving )
            {
                // Moving lasts until the final pointer lifts, and every event in between is
                // consumed without changing the line.
                if ( event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() <= 1 )
                {
                    _state = PF_EditorState.None;
                }
                return true;
            }

            // A second pointer first ends the current gesture, which commits it to history, and
            // then switches to Moving. The rest of this event still reaches the dispatch below,
            // where Moving matches no move or end handler.
            if ( event.getPointerCount() > 1 )
            {
                onTouchEnd();
                _state = PF_EditorState.Moving;
            }

            // Coordinates are truncated to whole pixels, which lets Point.equals detect a repeated
            // position in the move handlers.
            if ( event.getActionMasked() == MotionEvent.ACTION_DOWN )
            {
                onTouchStart(new Point((int) event.getX(), (int) event.getY()));
            }
            else if ( event.getActionMasked() == MotionEvent.ACTION_UP )
            {
                onTouchEnd();
            }
            else if ( event.getActionMasked() == MotionEvent.ACTION_MOVE )
            {
                onTouchMove(new Point((int) event.getX(), (int) event.getY()));
            }
            return true;
        });

        PF_Profile profile = PF_Profile.getInstance(context);
        // The feature line renders at scale 2 on large displays and 1.5 otherwise.
        _lineRender.setScale(profile.isLargeDisplay() ? 2 : 1.5f);

        // ViewGroup skips onDraw by default; clearing this flag lets the overlay paint.
        setWillNotDraw(false);

        _retardantCalcs = PF_OrganisationService.getInstance(context)
                                                .getAppFeatures()
                                                .retardantCalcs();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // super only sets this view's own size, so children are measured by hand. The top bar gets
        // the full width and at most half the height. The buttons are not measured here because
        // onLayout gives them explicit bounds.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        _topBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.AT_MOST));
        if ( _sharingLabel != null )
        {
            _sharingLabel.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom)
    {
        // Top bar layout at top, centered horizontally, need to do here as it's height is measured.
        int buttonSize = buttonSize();
        int padding = paddingSize();
        int width = right - left;
        int height = bottom - top;
        _saveButton.layout(padding, height - padding - buttonSize, padding + buttonSize, height - padding);
        _undoButton.layout(width / 2 - buttonSize / 2, height - padding - buttonSize, width / 2 + buttonSize / 2, height - padding);
        // While the toolbar is not hidden, the cancel button is lifted 200 px; with the numbers
        // above it spans y 1280 to 1376.
        if ( _toolbarHidden )
        {
            _cancelButton.layout(width - padding - buttonSize, height - padding - buttonSize, width - padding, height - padding);
        }
        else
        {
            _cancelButton.layout(width - padding - buttonSize, height - padding - buttonSize - 200, width - padding, height - padding - 200);
        }
        int topBarWidth = _topBar.getMeasuredWidth();
        // Centres the top bar horizontally, using the width measured in onMeasure.
        int topBarLeft = (width - topBarWidth) / 2;
        _topBar.layout(topBarLeft, 0, topBarLeft + topBarWidth, _topBar.getMeasuredHeight());
        if ( _sharingLabel != null )
        {
            // The sharing label sits directly under the top bar and spans the full width.
            int labelTop = _topBar.getMeasuredHeight();
            _sharingLabel.layout(0, labelTop, width, labelTop + _sharingLabel.getMeasuredHeight());
        }
    }

    /**
     * Starts a fresh line of the given type. Clearing _existingLine makes a later save build a new
     * line, and resetEditor sets the empty-state prompts and the empty base history entry.
     */
    public void drawNewLine(PF_MapLineType mapLineType)
    {
        _lineType = mapLineType;
        _topBar.setIconDrawable(mapLineType.getDrawable(getContext()));
        _existingLine = null;
        resetEditor();
    }

    public void openExistingLine(PF_MapLine mapLine)
    {
        _existingLine = mapLine;
        _lineType = mapLine.type;

        /*
         * Top and bottom bars are hidden while editing
         */
        _toolbarHidden = true;

        /*
         * Take a copy of the existing lines coordinates.
         */
        _originalLine = new ArrayList<>(_existingLine.points);
        // Edits change this copy and not the map line's own list, so the original stays available
        // for the change check.
        PF_GeomUtil.removeDuplicateLatLng(_originalLine);

        /*
         * Assign points to edit
         */
        _featureLineLatLng.clear();
        _featureLineLatLng.addAll(_originalLine);
        // Screen points come from the listener's projection, so the listener must already be able
        // to map coordinates.
        invalidateFeatureLinePoints();

        /*
         * Start undo history with the existing line
         */
        _history.clear();
        // The base snapshot is the original line, so undo returns to it and no further, unless the
        // history cap in editingTouchEnd later drops it.
        _history.add(new ArrayList<>(_featureLineLatLng));

        /*
         * Update text and buttons
         */
        _topBar.setIconDrawable(mapLine.getDrawable(getContext()));
        _topBar.setTitleText("Modify " + _lineType.name);
        _topBar.setInfoText("Drag across line or pull from ends to make changes");
        _topBar.setHighlightText("");

        // The listener is called without a check, which makes setListener a precondition for
        // opening a line.
        _listener.onStartDrawing();
        _saveButton.setVisibility(VISIBLE);
        _undoButton.setVisibility(VISIBLE);
        _cancelButton.setVisibility(VISIBLE);

        // Nothing has changed yet. editingTouchEnd enables save once the line differs from
        // _originalLine, and onUndo disables it again if the original is restored.
        _saveButton.setEnabled(false);
        _undoButton.setEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Layers are painted in order: a white wash, the gray old trail, the feature line, the
        // active stroke, and then the end markers on top.
        super.onDraw(canvas);
        _lineRender.setCanvas(canvas);
        // The white wash with alpha 120 dims the map under the editor.
        canvas.drawColor(Color.argb(120, 255, 255, 255));

        if (_oldDrawnLinePoints.size() > 1)
        {
            drawDashLine(_oldDrawnLinePoints, canvas, _drawnLineGrayPaint);
        }

        // The feature line is rendered only once it has at least three points.
        if (_featureLinePoints.size() > 2)
        {
            _lineRender.drawLine(_featureLinePoints.toArray(new Point[0]), 0, _featureLinePoints.size(), _lineType, 0, -1, 0);
        }

        if ( _drawnLinePoints.size() > 2 )
        {
            // An unanchored stroke is gray. An anchored stroke is black over a white shadow, with
            // a dot on the anchor vertex, so _indexOfIntercept must be a valid index into
            // _featureLinePoints here.
            if ( _indexOfIntercept == -1 )
            {
                drawDashLine(_drawnLinePoints, canvas, _drawnLineGrayPaint);
            }
            else
            {
                drawDashLine(_drawnLinePoints, canvas, _drawnLineShadowPaint, _drawnLineBlackPaint);
                Point p = _featureLinePoints.get(_indexOfIntercept);
                canvas.drawCircle(p.x, p.y, INTERCEPT_DOT_RADIUS, _interceptDotPaint);
            }
        }

        // End markers appear only for an open line with more than three points. While drawing, the
        // start ring is hidden. The last point gets the small filled marker while drawing or
        // extending and the dashed ring otherwise.
        if (_featureLinePoints.size() > 3 && !coordsAreClosed())
        {
            if (_state != PF_EditorState.Drawing)
            {
                Point p = _featureLinePoints.get(0);
                canvas.drawCircle(p.x, p.y, LINE_END_RADIUS_NORMAL, _lineEndNormalPaint);
            }

            Point p = _featureLinePoints.get(_featureLinePoints.size() - 1);
            if ( (_state == PF_EditorState.Extending) || (_state == PF_EditorState.Drawing) )
            {
                canvas.drawCircle(p.x, p.y, LINE_END_RADIUS_SELECTED, _lineEndSelectedPaint);
            }
            else
            {
                canvas.drawCircle(p.x, p.y, LINE_END_RADIUS_NORMAL, _lineEndNormalPaint);
            }
        }
    }

    /**
     * Draws a polyline as 9 px dashes and gaps using every given paint in order, so a wider paint
     * passed first appears as an outline. The pattern carries across vertices, and a dash that
     * spans a vertex is drawn as one straight chord. The points list must not be empty; callers
     * pass more than one point.
     */
    private void drawDashLine(final List<Point> points, final Canvas canvas, final Paint... paint)
    {
        final double n = points.size();

        float x1 = points.get(0).x;
        float y1 = points.get(0).y;
        // Distance along the current segment to the next dash boundary; each boundary flips
        // between dash and gap.
        double dashDistance = 9.0;

        boolean gap = true;

        int i = 1;
        Point currentPoint = points.get(0);
        while (i < n)
        {
            Point nextPoint = points.get(i);
            double nextX = nextPoint.x;
            double nextY = nextPoint.y;
            double currX = currentPoint.x;
            double currY = currentPoint.y;
            double x = nextX - currX;
            double y = nextY - currY;
            // The arguments to atan2 are swapped (x, then y), so sin(angle) gives the x step and
            // cos(angle) gives the y step along the segment.
            double angle = Math.atan2(x, y);
            double distanceToNext = Math.sqrt((x * x) + (y * y));
            while (dashDistance < distanceToNext)
            {
                float x2 = (float) (currX + (Math.sin(angle) * dashDistance));
                float y2 = (float) (currY + (Math.cos(angle) * dashDistance));
                // For a 30 px first segment, boundaries fall at 9, 18 and 27. At 9 a dash is drawn
                // from the start to 9, at 18 the next dash start is stored, and at 27 the dash 18
                // to 27 is drawn.
                gap = !gap;
                if (gap)
                {
                    x1 = x2;
                    y1 = y2;
                } else
                {
                    for (Paint p : paint)
                    {
                        canvas.drawLine(x1, y1, x2, y2, p);
                    }
                }
                dashDistance += 9.0;
            }
            // In the 30 px example, dashDistance reaches 36 and the carried remainder of 6 places
            // the first boundary of the next segment 6 px past the vertex.
            dashDistance -= distanceToNext;
            i++;
            currentPoint = nextPoint;
        }
    }

    /*
     * Return the map set to add this line to
     */
    private PF_MapSet getMapSet()
    {
        // Returns null when the map service throws; the error is logged, and onSave treats null as
        // nothing to save.
        try
        {
            PF_MapService mapService = PF_MapService.getInstance(getContext());
            return mapService.getMapSet();
        }
        catch (Exception e)
        {
            PF_Log.e(this, e);
            return null;
        }
    }

    /*
     * Build a line from the current feature line and pass it to the listener to save
     */
    private void onSave(Context context)
    {
        try
        {
            PF_MapSet layer = getMapSet();
            // A missing map set or a line of two or fewer coordinates returns silently, without a
            // message.
            if (layer == null || _featureLineLatLng.size() <= 2)
            {
                return;
            }

            PF_MapLineBuilder lineBuilder = new PF_MapLineBuilder();
            // An existing line keeps its other fields through update and only its points are
            // replaced. A new line gets the type, a weak reference to the map set, version 1, and
            // a sync flag taken from auto sharing.
            if (_existingLine != null)
            {
                lineBuilder = new PF_MapLineBuilder();

                lineBuilder.update(_existingLine);
                lineBuilder.points = _featureLineLatLng;
            }
            else
            {
                lineBuilder = new PF_MapLineBuilder();

                lineBuilder.points = _featureLineLatLng;
                lineBuilder.type = _lineType;
                lineBuilder.layerInfo = new WeakReference<>(layer);
                lineBuilder.version = 1;

                lineBuilder.syncRequired = PF_MapService.getInstance(context).autoSharing();
            }
            // Both paths mark the source as a drawn line and attach the current track before the
            // line is built.
            lineBuilder.source = PF_Source.DrawnLine;
            lineBuilder.track(PF_MyTrackService.getInstance(context).getTrack());

            PF_MapLine newLine = new PF_MapLine(lineBuilder);
            _listener.onSave(newLine);
            // After handing the line to the listener, the toolbar's selected map feature type is
            // cleared, the same call that onCancel makes.
            PF_ToolbarService.getInstance(getContext())
                                           .clearMapFeatureType();
        }
        catch (Exception e)
        {
            // Any exception, including one thrown by the listener, is shown in an error dialog
            // titled "Unable to save line".
            PF_ErrorDialog.show(getContext(), "Unable to save line", e);
        }
    }

    /*
     * Cancel the current line
     */
    private void onCancel()
    {
        // Leaves the editor's own lists and history untouched and only clears the toolbar's
        // selected feature type.
        PF_ToolbarService.getInstance(getContext())
                                       .clearMapFeatureType();
    }

    private void onUndo()
    {
        // The top entry is the current state, so at least two entries are needed to have an
        // earlier one to restore.
        if (_history.size() < 2)
        {
            return;
        }
        _history.remove(_history.size() - 1);

        // History [[], A, B] pops B and restores A. History [[], A] pops A, leaving the empty base
        // entry, which resets the editor to its blank state.
        List<LatLng> latLngList = _history.get(_history.size() - 1);
        if (latLngList.size() == 0)
        {
            resetEditor();
            return;
        }

        _featureLineLatLng.clear();
        _featureLineLatLng.addAll(latLngList);
        invalidateFeatureLinePoints();

        /*
         * Update save button, as can't save if not changed
         */
        if ( _existingLine != null )
        {
            // List.equals compares coordinates element by element, so undoing back to the original
            // disables save and restores the opening prompts.
            if ( _featureLineLatLng.equals(_originalLine) )
            {
                _saveButton.setEnabled(false);

                _topBar.setTitleText("Modify " + _lineType.name);
                _topBar.setInfoText("Drag across line or pull from ends to make changes");
            }
        }

        // The summary is recomputed from the restored line, covering distance plus loads, area or
        // hoses.
        _topBar.setSummaryText(secondaryText());

        // Disable the undo button once only the initial state is left
        if (_history.size() == 1)
        {
            _undoButton.setEnabled(false);
        }
    }

    public void setListener(PF_LineEditorListener listener)
    {
        _listener = listener;
    }

    private void onTouchStart(final Point locationPoint)
    {
        // Controls are hidden while a finger is down; editingTouchEnd shows them again.
        _saveButton.setVisibility(GONE);
        _undoButton.setVisibility(GONE);
        _cancelButton.setVisibility(GONE);
        if ( _sharingLabel != null )
        {
            _sharingLabel.setVisibility(GONE);
        }
        _toolbarHidden = true;

        if ( _listener != null )
        {
            _listener.onStartDrawing();
        }

        // With no line yet, the touch starts drawing a new one.
        if (_featureLinePoints.size() == 0)
        {
            drawingTouchStart(locationPoint);
        }
        else if (!coordsAreClosed() && (PF_GeomUtil.distanceTo(_featureLinePoints.get(0), locationPoint) < LINE_END_RADIUS_NORMAL) )
        {
            // A touch within the 20 dp ring of the start of an open line reverses the coordinates
            // so the start becomes the last element, because the extend code works only on the
            // last element. _extendFromPoint is then the original start. The start is tested
            // before the end, so it wins when both ends lie inside the radius.
            _extendFrom = PF_LineEnd.Start;
            PF_GeomUtil.reverse(_featureLineLatLng);
            invalidateFeatureLinePoints();
            _extendFromPoint = _featureLinePoints.get(_featureLinePoints.size() - 1);
            extendingTouchStart(locationPoint);
        }
        else if ( !coordsAreClosed() && (PF_GeomUtil.distanceTo(_featureLinePoints.get(_featureLinePoints.size() - 1), locationPoint) < LINE_END_RADIUS_NORMAL) )
        {
            // A touch near the end extends from the end without reversing.
            _extendFrom = PF_LineEnd.End;
            _extendFromPoint = _featureLinePoints.get(_featureLinePoints.size() - 1);
            extendingTouchStart(locationPoint);
        }
        else
        {
            // Anywhere else, snapFromLine may report a nearby vertex and may insert a vertex on
            // the line; the touch point is stored so the first move can compare distances against
            // it.
            _possibleSnapFromIndex = snapFromLine(locationPoint);
            if ( _possibleSnapFromIndex == -1 )
            {
                _possibleSnapPoint = null;
            }
            else
            {
                _possibleSnapPoint = locationPoint;
            }

            // Editing starts without an anchor; the first move or the first crossing decides where
            // the stroke attaches.
            editingTouchStart(locationPoint);
        }
    }

    private void onTouchMove(final Point locationPoint)
    {
        // In None or Moving, moves are ignored.
        if (_state == PF_EditorState.Drawing)
        {
            drawingTouchMove(locationPoint);
        }
        else if (_state == PF_EditorState.Editing)
        {
            editingTouchMove(locationPoint);
        }
        else if (_state == PF_EditorState.Extending)
        {
            extendingTouchMove(locationPoint);
        }
    }

    private void onTouchEnd()
    {
        // In None or Moving, ending a touch does nothing, so a Moving gesture adds no history
        // entry.
        if (_state == PF_EditorState.Drawing)
        {
            drawingTouchEnd();
        }
        else if (_state == PF_EditorState.Editing)
        {
            editingTouchEnd();
        }
        else if (_state == PF_EditorState.Extending)
        {
            extendingTouchEnd();
        }
    }


    private void drawingTouchStart(Point point)
    {
        // Discards any previous coordinates and starts the line at the touch point, converted
        // through the listener.
        _state = PF_EditorState.Drawing;
        _featureLinePoints.clear();
        _featureLinePoints.add(point);
        _featureLineLatLng.clear();
        _featureLineLatLng.add(_listener.getLatLng(point));
        updateHighlightText();
    }

    private void drawingTouchMove(Point point)
    {
        // Ignore a repeated point
        if (point.equals(_featureLinePoints.get(_featureLinePoints.size() - 1)))
        {
            return;
        }

        // The coordinate is taken before the spacing check, even when the point is then dropped.
        LatLng latLng = _listener.getLatLng(point);
        // With two or more points, a move closer than SEGMENT_LENGTH to the last point is dropped,
        // unless it lands exactly on the second-to-last point. That case removes the last point,
        // so the finger can back up along the line. With fewer than two points any new position is
        // kept, so the second point may be nearer than SEGMENT_LENGTH.
        if (_featureLinePoints.size() >= 2 &&
                PF_GeomUtil.distanceTo(_featureLinePoints.get(_featureLinePoints.size() - 1), point) < SEGMENT_LENGTH)
        {
            // Allow reverse back on previous, cancels last segment
            if (point.equals(_featureLinePoints.get(_featureLinePoints.size() - 2))) {
                _featureLinePoints.remove(_featureLinePoints.size() - 1);
                _featureLineLatLng.remove(_featureLineLatLng.size() - 1);
            } else {
                return;
            }
        }
        else
        {
            // Line change
            _featureLinePoints.add(point);
            _featureLineLatLng.add(latLng);
        }

        // Handle loops in the line
        List<PF_Loop> separateLoops = PF_GeomUtil.separateLoops(_featureLineLatLng);
        // Loops are checked on the coordinate list after every accepted point.
        if ( (separateLoops != null) && (separateLoops.size() > 0) )
        {
            for (PF_Loop pfLoop : separateLoops)
            {
                // Remove any small loops (fewer than 6 points)
                if (pfLoop.loop.size() < 6)
                {
                    // A loop of fewer than six points is cut out: the line becomes before plus
                    // after without its last two entries.
                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(pfLoop.before);
                    _featureLineLatLng.addAll(pfLoop.after.subList(0, pfLoop.after.size() - 2));
                    invalidateFeatureLinePoints();
                }
                else
                {
                    // A larger loop becomes the whole line. Editing then continues anchored at
                    // vertex 0 and the current point is replayed as an editing move. The break
                    // stops the loop check because the line has been replaced.
                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(pfLoop.loop);
                    invalidateFeatureLinePoints();

                    vibrate(20);

                    editingTouchStartFromIndex(0);

                    // Call touch move again to process drawing line
                    editingTouchMove(point);
                    break;
                }
            }
        }

        // The line is repainted and the live distance text refreshed for every accepted point.
        invalidate();
        updateHighlightText();
    }

    private void drawingTouchEnd()
    {
        // Commits through editingTouchEnd, which pushes history and shows the controls. A line
        // left with fewer than three coordinates is then reset, which also discards that history.
        editingTouchEnd();

        if (_featureLineLatLng.size() < 3)
        {
            resetEditor();
        }
    }

    private void editingTouchStart(Point point)
    {
        editingTouchStartLatLng(point);

        // An unanchored stroke only attaches to the line when its first segment crosses the line.
        _indexOfIntercept = -1;
    }

    private void editingTouchStartFromIndex(int index)
    {
        // Starts the stroke on an existing vertex and anchors it there; the index must be valid in
        // _featureLinePoints.
        editingTouchStartLatLng(_featureLinePoints.get(index));

        _indexOfIntercept = index;
    }

    private void editingTouchStartLatLng(Point point)
    {
        // Clearing _extendFrom keeps a gesture that switched from extending into editing from
        // being reversed again.
        _state = PF_EditorState.Editing;
        _extendFrom = PF_LineEnd.None;

        _drawnLinePoints.clear();
        _drawnLineLatLng.clear();
        _drawnLinePoints.add(point);
        _drawnLineLatLng.add(_listener.getLatLng(point));
        updateHighlightText();
    }

    private void editingTouchMove(final Point locationPoint)
    {
        // Ignore a repeated point
        if (locationPoint.equals(_drawnLinePoints.get(_drawnLinePoints.size() - 1)))
        {
            return;
        }

        /*
         * If the touch started near the line and has moved further from
         * the snapped vertex than where it started, start editing from
         * that vertex instead
         */
        if ( _possibleSnapFromIndex != -1 )
        {
            // The snap is considered only on the first move. For a vertex at (100,100) and a touch
            // at (105,100), a move to (120,100) is 20 px away, more than 5, so the stroke restarts
            // anchored at that vertex. A move to (102,100) keeps it free.
            int snapFromIndex = _possibleSnapFromIndex;
            _possibleSnapFromIndex = -1;
            if ( _indexOfIntercept == -1 )
            {
                Point pointAtIndex = _featureLinePoints.get(snapFromIndex);
                if ( PF_GeomUtil.distanceTo(pointAtIndex, locationPoint) > PF_GeomUtil.distanceTo(pointAtIndex, _possibleSnapPoint))
                {
                    editingTouchStartFromIndex(snapFromIndex);
                    editingTouchMove(locationPoint);
                    return;
                }
            }
        }

        // After two points, new positions closer than SEGMENT_LENGTH to the last stroke point are
        // ignored.
        if (_drawnLinePoints.size() >= 2 && PF_GeomUtil.distanceTo(_drawnLinePoints.get(_drawnLinePoints.size() - 1), locationPoint) < SEGMENT_LENGTH)
        {
            return;
        }
        else
        {
            _drawnLinePoints.add(locationPoint);
            _drawnLineLatLng.add(_listener.getLatLng(locationPoint));
            invalidate();
        }

        // The stroke itself is checked for loops, and each loop is cut out or adopted as described
        // below.
        List<PF_Loop> separateLoops = PF_GeomUtil.separateLoops(_drawnLineLatLng);
        if ( (separateLoops != null) && (separateLoops.size() > 0) )
        {
            for (PF_Loop pfLoop : separateLoops)
            {
                // If loop length is < 50, assume acute, and ignore
                if (PF_DistanceFormat.getDistance(pfLoop.loop) < 50)
                {
                    // A loop whose getDistance is under 50 is cut out, keeping before plus after
                    // without its first entry.
                    _drawnLineLatLng.clear();
                    _drawnLineLatLng.addAll(pfLoop.before);
                    _drawnLineLatLng.addAll(pfLoop.after.subList(1, pfLoop.after.size()));
                }
                else if ( coordsAreClosed()
                            && (_indexOfIntercept != -1) )
                {
                    // If the start of the working set is contained in the loop, or the loop
                    // lies inside the working set, replace the working set with the loop
                    if ( PF_GeomUtil.pointInPolygon(_featureLineLatLng.get(0), pfLoop.loop)
                            || PF_GeomUtil.pointInPolygon(pfLoop.loop.get(0), _featureLineLatLng) )
                    {
                        // When the stroke is anchored on a closed line and the line's first point
                        // lies inside the loop, or the loop's first point lies inside the line,
                        // the loop replaces the line. The anchor becomes 0, the stroke continues
                        // with after, and the gray trail is dropped.
                        vibrate(10);
                        // Replace the line with the loop
                        _featureLineLatLng.clear();
                        _featureLineLatLng.addAll(pfLoop.loop);
                        invalidateFeatureLinePoints();
                        _indexOfIntercept = 0;
                        _drawnLineLatLng.clear();
                        _drawnLineLatLng.addAll(pfLoop.after);
                        _oldDrawnLinePoints.clear();
                        break;
                    }
                    else
                    {
                        // Otherwise the loop is cut out of the stroke in the same way as a short
                        // loop.
                        _drawnLineLatLng.clear();
                        _drawnLineLatLng.addAll(pfLoop.before);
                        _drawnLineLatLng.addAll(pfLoop.after.subList(1, pfLoop.after.size()));
                    }
                }
                else
                {
                    // Remove the loop from the drawn line, keeping what's before and after it
                    _drawnLineLatLng.clear();
                    _drawnLineLatLng.addAll(pfLoop.before);
                    _drawnLineLatLng.addAll(pfLoop.after.subList(1, pfLoop.after.size()));
                }
            }
            // Screen points of the stroke are rebuilt from its coordinates after any loop change.
            invalidateDrawnLinePoints();
        }

        // A stroke with fewer than two coordinates has no segment to test for crossings.
        if ( _drawnLineLatLng.size() < 2 )
        {
            // Update actions
            updateHighlightText();
            return;
        }

        // Only the newest stroke segment is tested, because earlier segments were tested on
        // earlier moves.
        LatLng aLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 2);
        LatLng bLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);

        List<PF_Intersection> inters = PF_GeomUtil.intersections(_featureLineLatLng, _featureLineLatLng.size(), aLatLng, bLatLng);
        if ( inters != null )
        {
            vibrate(10);

            while ( (inters != null) && (inters.size() > 0) )
            {
                PF_Intersection inter = inters.get(0);
                inters.remove(0);

                // A crossing at the segment's start is the intercept the stroke was just rebuilt
                // from, so it is skipped to avoid detecting it again.
                if ( PF_GeomUtil.equals(inter.interceptLatLng, aLatLng, 0.000001) )
                {
                    continue;
                }

                // The finger end of the stroke, which stays the stroke's last point after each
                // rebuild.
                LatLng stationaryLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);

                /*
                 * The replace or insert need to take place at the feature index
                 * of interception
                 */
                if ( _indexOfIntercept == -1 )
                {
                    // On the first crossing, the intercept is inserted as a vertex unless one
                    // already lies there within 0.000001. Both lists are updated at the same index
                    // to stay aligned.
                    if ( !PF_GeomUtil.equals(_featureLineLatLng.get(inter.indexAtOrAfterIntercept), inter.interceptLatLng, 0.000001) )
                    {
                        _featureLineLatLng.add(inter.indexAtOrAfterIntercept, inter.interceptLatLng);
                        _featureLinePoints.add(inter.indexAtOrAfterIntercept, _listener.getPoint(inter.interceptLatLng));
                    }

                    /*
                     * Make intercept point
                     */
                    _indexOfIntercept = inter.indexAtOrAfterIntercept;
                    // If the crossing is exactly at the finger, the stroke restarts as that single
                    // point.
                    if ( PF_GeomUtil.equals(inter.interceptLatLng, stationaryLatLng, 0.000001) )
                    {
                        _oldDrawnLinePoints.clear();
                        _oldDrawnLinePoints.addAll(_drawnLinePoints);
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();

                        _drawnLineLatLng.add(stationaryLatLng);
                        _drawnLinePoints.add(_listener.getPoint(stationaryLatLng));
                    }
                    else
                    {
                        /*
                        * Black line for intercept onwards, gray line for old positions
                        * Remove one coordinate, we have to add the intercept LatLng, ensuring the drawn
                        * line isn't visible from the intercept to the next point.
                        */
                        _oldDrawnLinePoints.clear();
                        // The gray trail keeps the stroke except its newest point and ends at the
                        // intercept. The stroke restarts as intercept then finger, so the black
                        // part begins on the line.
                        _oldDrawnLinePoints.addAll(_drawnLinePoints.subList(0, _drawnLinePoints.size() - 1));

                        // Point to intercept, then from intercept stationary
                        _oldDrawnLinePoints.add(_listener.getPoint(inter.interceptLatLng));

                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();

                        _drawnLineLatLng.add(inter.interceptLatLng);
                        _drawnLineLatLng.add(stationaryLatLng);

                        _drawnLinePoints.add(_listener.getPoint(inter.interceptLatLng));
                        _drawnLinePoints.add(_listener.getPoint(stationaryLatLng));
                    }
                }
                else
                {
                    // When already anchored, the stroke is spliced into the line between the
                    // anchor and this crossing, the anchor moves to the crossing, and the stroke
                    // restarts from there.
                    replaceSection(inter.interceptLatLng, inter.indexAtOrAfterIntercept);
                    if ( PF_GeomUtil.equals(inter.interceptLatLng, stationaryLatLng, 0.000001) )
                    {
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();

                        _drawnLineLatLng.add(stationaryLatLng);
                        _drawnLinePoints.add(_listener.getPoint(stationaryLatLng));
                    }
                    else
                    {
                        /*
                        * Only black intercept onwards
                        * Remove one coordinate, we have to add the intercept LatLng, ensuring the drawn
                        * line isn't visible from the intercept to the next point.
                        */
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();

                        _drawnLineLatLng.add(inter.interceptLatLng);
                        _drawnLineLatLng.add(stationaryLatLng);
                        _drawnLinePoints.add(_listener.getPoint(inter.interceptLatLng));
                        _drawnLinePoints.add(_listener.getPoint(stationaryLatLng));
                    }

                    // Scrap old lines
                    _oldDrawnLinePoints.clear();
                }

                // The crossings are recomputed whenever any remain. The drawn segment
                // has just been rebuilt from the intercept, so the old results no longer match it.
                if (inters.size() > 0)
                {
                    // If the stroke is down to one point there is no segment left to re-test, so
                    // the remaining crossings are abandoned.
                    if (_drawnLineLatLng.size() < 2)
                    {
                        break;
                    }
                    aLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 2);
                    bLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);
                    inters = PF_GeomUtil.intersections(_featureLineLatLng, _featureLineLatLng.size(), aLatLng, bLatLng);
                }
            }
        }

        // Update actions
        updateHighlightText();
    }

    private void editingTouchEnd()
    {
        // Ends the gesture: the stroke, the trail and the anchor are all discarded, and only the
        // feature line carries forward.
        _state = PF_EditorState.None;
        _indexOfIntercept = -1;
        _drawnLineLatLng.clear();
        _drawnLinePoints.clear();
        _oldDrawnLinePoints.clear();

        // A snapshot is pushed only when the line differs from the top entry, so a tap that
        // changes nothing adds no undo step.
        if (!_featureLineLatLng.equals(_history.get(_history.size() - 1)))
        {
            _history.add(new ArrayList<LatLng>(_featureLineLatLng));

            // Enable 'undo' button if disabled
            _undoButton.setEnabled(true);

            // Keep the history to fewer than 10 entries
            if (_history.size() >= 10)
            {
                // When the stack reaches 10 the oldest entry is dropped, leaving 9. Once the base
                // entry is dropped, undo can no longer reach the empty or original state.
                _history.remove(0);
            }
        }

        if (_history.size() >= 2) // the first entry is the starting state
        {
            // Enable 'undo' button if disabled
            _undoButton.setEnabled(true);
        }

        // Show save button
        _saveButton.setVisibility(VISIBLE);
        _cancelButton.setVisibility(VISIBLE);
        _undoButton.setVisibility(VISIBLE);

        // For an existing line, save is enabled only when the line differs from the original. It
        // is not disabled here; onUndo disables it when the original is restored.
        if ( _existingLine != null )
        {
            if ( !_featureLineLatLng.equals(_originalLine) )
            {
                _saveButton.setEnabled(true);

                _topBar.setTitleText("Modify " + _lineType.name);
                _topBar.setInfoText("Edit line or press tick to save");
            }
        }
        else
        {
            // A new line enables save here; drawingTouchEnd may still reset a line that is too
            // short.
            _saveButton.setEnabled(true);

            _topBar.setTitleText("Modify " + _lineType.name);
            _topBar.setInfoText("Edit line or press tick to save");
        }

        // Update actions
        _topBar.setHighlightText("");
        // Highlight text is for live feedback during a gesture; at the end the figures move to the
        // summary.
        _topBar.setSummaryText(secondaryText());
    }

    private void extendingTouchStart(Point point)
    {
        // Enters Extending, gives a short buzz, and handles the touch-down position as a move
        // right away.
        _state = PF_EditorState.Extending;

        vibrate(10);

        extendingTouchMove(point);
    }

    private void extendingTouchMove(Point point)
    {
        // If we're over the start point, lock point to starting point,
        // we'll treat this as complete
        Point startPoint = _featureLinePoints.get(0);
        // A point within 20 dp of the start is replaced by the start point itself. coordsAreClosed
        // compares screen points exactly, so this is what lets extending close the line.
        if ( PF_GeomUtil.distanceTo(startPoint, point) < LINE_END_RADIUS_NORMAL )
        {
            point = startPoint;
        }

        // Ignore a repeated point
        if (point.equals(_featureLinePoints.get(_featureLinePoints.size() - 1)))
        {
            return;
        }

        // While the previous point is still the point extended from,
        // use the line end radius before adding a new point
        int dropDistance = SEGMENT_LENGTH;
        // While the point before the tip is still the end being extended, the tip stays movable
        // until it leaves the 20 dp end ring. After that the normal SEGMENT_LENGTH spacing
        // applies.
        if ( (_featureLinePoints.size() >= 2) && _featureLinePoints.get(_featureLinePoints.size() - 2).equals(_extendFromPoint) )
        {
            dropDistance = LINE_END_RADIUS_NORMAL;
        }

        // For end E and tip T, moves within the drop distance of E only move T, and landing
        // exactly on E removes T. A move farther away appends a new tip and fixes T in place.
        if (_featureLinePoints.size() >= 2 &&
                PF_GeomUtil.distanceTo(_featureLinePoints.get(_featureLinePoints.size() - 2), point) < dropDistance)
        {
            // Reverse back on previous, cancels last segment
            if ( point.equals(_featureLinePoints.get(_featureLinePoints.size() - 2)))
            {
                _featureLinePoints.remove(_featureLinePoints.size() - 1);
                _featureLineLatLng.remove(_featureLineLatLng.size() - 1);
            }
            else
            {
                _featureLinePoints.set(_featureLinePoints.size() - 1, point);
                _featureLineLatLng.set(_featureLineLatLng.size() - 1, _listener.getLatLng(point));
            }
        }
        else
        {
            // Line change
            _featureLinePoints.add(point);
            _featureLineLatLng.add(_listener.getLatLng(point));
        }

        // Handle loops in the line
        List<PF_Loop> separateLoops = PF_GeomUtil.separateLoops(_featureLineLatLng);
        if ( (separateLoops != null) && (separateLoops.size() > 0) )
        {
            for (PF_Loop pfLoop : separateLoops)
            {
                // If the loop's getDistance exceeds twice that of the line before it, the loop
                // becomes the whole line. Editing then continues anchored at the loop's
                // second-to-last vertex, and the point is replayed as an editing move.
                if (PF_DistanceFormat.getDistance(pfLoop.loop) > 2 * PF_DistanceFormat.getDistance(pfLoop.before)) {
                    // The loop is long compared with the line before it,
                    // keep only the loop and continue editing from it

                    vibrate(20);

                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(pfLoop.loop);
                    invalidateFeatureLinePoints();

                    editingTouchStartFromIndex(_featureLinePoints.size() - 2);

                    // Call touch move again to process drawing line
                    editingTouchMove(point);
                    break;
                }
                else
                {
                    // Remove loop, leave a vibration
                    vibrate(10);

                    // A smaller loop is cut out, keeping before plus after without its first
                    // entry.
                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(pfLoop.before);
                    _featureLineLatLng.addAll(pfLoop.after.subList(1, pfLoop.after.size()));
                    invalidateFeatureLinePoints();
                }
            }

        }

        invalidate();

        updateHighlightText();
    }

    private void extendingTouchEnd()
    {
        // Restores the original direction when the extension began at the start, so the saved line
        // keeps its vertex order.
        if ( _extendFrom == PF_LineEnd.Start )
        {
            PF_GeomUtil.reverse(_featureLineLatLng);
            invalidateFeatureLinePoints();
        }
        _extendFrom = PF_LineEnd.None;

        // Commits the extension through the shared end handler, which also pushes history.
        editingTouchEnd();
    }

    private void resetEditor()
    {
        // We haven't added any points yet
        _cancelButton.setVisibility(VISIBLE);
        // Returns to the blank state with only cancel visible and the "Add" prompt shown.
        _saveButton.setVisibility(GONE);
        _undoButton.setVisibility(GONE);
        _topBar.setTitleText("Add " + _lineType.name);
        _topBar.setInfoText("Drag on map to draw line");
        _topBar.setSummaryText("");

        _featureLineLatLng.clear();
        _featureLinePoints.clear();
        // trimToSize releases capacity held from a long previous line.
        _featureLineLatLng.trimToSize();
        _featureLinePoints.trimToSize();

        // Detaching from any existing line means a later save creates a new line.
        _existingLine = null;

        // Clear 'undo' history
        _history.clear();
        // The empty base entry is what lets onUndo detect a return to nothing and reset.
        _history.add(new ArrayList<LatLng>());
        _extendFrom = PF_LineEnd.None;
        _state = PF_EditorState.None;
        invalidate();
    }

    private void invalidateFeatureLinePoints()
    {
        // Rebuilds every screen point from the coordinates through the listener, then repaints. It
        // must run after any coordinate change that shifts indexes.
        _featureLinePoints.clear();
        int size = _featureLineLatLng.size();
        for ( int i = 0; i < size; i++ )
        {
            _featureLinePoints.add(_listener.getPoint(_featureLineLatLng.get(i)));
        }
        invalidate();
    }

    private void invalidateDrawnLinePoints()
    {
        // Same rebuild for the stroke; used after loop removal changed its coordinates.
        _drawnLinePoints.clear();
        int size = _drawnLineLatLng.size();
        for ( int i = 0; i < size; i++ )
        {
            _drawnLinePoints.add(_listener.getPoint(_drawnLineLatLng.get(i)));
        }
        invalidate();
    }

    /*
     * Replace a part of the line from start point (intercept) to end point (intercept)
     * drawnLine is the drawn result, starting and ending at an existing intercept on the working line
     */
    private void replaceSection(LatLng insertAtIntercept, int featureLineLatLngIndex)
    {
        // Splices the stroke into the line between the anchor at _indexOfIntercept and the
        // crossing at the given index. It needs an anchor and a stroke that starts at the anchor.
        // Closedness is captured before any vertex is removed.
        boolean featureIsClosed = coordsAreClosed();
        List<LatLng> between = null;

        /*
         * If the intercept is already a vertex of the line, remove that
         * vertex, the intercept is added back with the drawn section
         */
        if ( _featureLineLatLng.get(featureLineLatLngIndex).equals(insertAtIntercept) )
        {
            // A vertex already sitting on the intercept is removed, because the stroke copy brings
            // the intercept back. An anchor after it shifts down by one.
            _featureLineLatLng.remove(featureLineLatLngIndex);
            if ( _indexOfIntercept > featureLineLatLngIndex )
            {
                _indexOfIntercept--;
            }
        }

        /*
         * Copy the drawn line without its last point, which lies
         * past the intercept
         */
        between = new ArrayList<>(_drawnLineLatLng.size());
        // The stroke without its last point, which lies past the crossing, ends with the intercept
        // appended unless it is already there.
        between.addAll(_drawnLineLatLng.subList(0, _drawnLineLatLng.size() - 1));

        // Don't add intercept to between if it's already the last element
        if (!insertAtIntercept.equals(between.get(between.size() - 1)))
        {
            between.add(insertAtIntercept);
        }

        if ( featureIsClosed )
        {
            // Closed line, build both possible replacements and keep
            // the one enclosing the larger area

            List<LatLng> replacementA;
            List<LatLng> replacementB;

            // On a closed line, option A keeps the outside of the two indexes with the stroke in
            // between, and option B keeps the inside closed by the reversed stroke.
            if ( featureLineLatLngIndex > _indexOfIntercept)
            {
                // First option: keep the line outside the intercept points, with between in the middle
                replacementA = new ArrayList<>(_indexOfIntercept + between.size() + _featureLineLatLng.size() - featureLineLatLngIndex);
                replacementA.addAll(_featureLineLatLng.subList(0, _indexOfIntercept));
                replacementA.addAll(between);
                replacementA.addAll(_featureLineLatLng.subList(featureLineLatLngIndex, _featureLineLatLng.size()));

                // Second option: keep the line between the intercept points, closed by between reversed
                PF_GeomUtil.reverse(between);

                replacementB = new ArrayList<>(featureLineLatLngIndex - _indexOfIntercept + between.size());
                replacementB.addAll(_featureLineLatLng.subList(_indexOfIntercept, featureLineLatLngIndex));
                replacementB.addAll(between);
            }
            else
            {
                // First option: between followed by the line between the intercept points
                replacementA = new ArrayList<>(between.size() + _indexOfIntercept - featureLineLatLngIndex + 1);
                replacementA.addAll(between);
                replacementA.addAll(_featureLineLatLng.subList(featureLineLatLngIndex, _indexOfIntercept + 1));

                // Second option: keep the line outside the intercept points, with between reversed in the middle
                PF_GeomUtil.reverse(between);

                // Going backwards, option A is the stroke followed by the inside run from the
                // crossing to the anchor, and option B is the outside with the reversed stroke.
                replacementB = new ArrayList<>(between.size() + featureLineLatLngIndex + _featureLineLatLng.size() - _indexOfIntercept - 1);
                replacementB.addAll(_featureLineLatLng.subList(0, featureLineLatLngIndex));
                replacementB.addAll(between);
                replacementB.addAll(_featureLineLatLng.subList(_indexOfIntercept + 1, _featureLineLatLng.size()));
            }

            // The candidate enclosing the larger area wins, so a cut across a polygon keeps the
            // bigger part.
            if ( PF_AreaFormat.getArea(replacementA) > PF_AreaFormat.getArea(replacementB) )
            {
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(replacementA);
            }
            else
            {
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(replacementB);
            }
        }
        else
        {
            // Simple line, replace the part between intercept points with
            // the drawn positions, reversed when drawing backwards along the line
            if ( featureLineLatLngIndex > _indexOfIntercept )
            {
                // Forward on an open line: for [P0..P5], anchor 1, crossing X before P4 and stroke
                // [P1,d1,d2], the result is [P0,P1,d1,d2,X,P4,P5].
                List<LatLng> between3 = new ArrayList<>(_featureLineLatLng);
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(between3.subList(0, _indexOfIntercept));
                _featureLineLatLng.addAll(between);
                _featureLineLatLng.addAll(between3.subList(featureLineLatLngIndex, between3.size()));
            }
            else
            {
                // Backward: for anchor 4, crossing X before P2 and stroke [P4,d1], the reversed
                // piece [X,d1,P4] gives [P0,P1,X,d1,P4,P5].
                PF_GeomUtil.reverse(between);
                List<LatLng> between2 = new ArrayList<>(_featureLineLatLng);
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(between2.subList(0, featureLineLatLngIndex));
                _featureLineLatLng.addAll(between);
                _featureLineLatLng.addAll(between2.subList(_indexOfIntercept + 1, between2.size()));
            }
        }

        /*
         * After vertex editing, find the change points for the next touch move
         * or the intercept dot
         */
        _indexOfIntercept = _featureLineLatLng.indexOf(insertAtIntercept);

        // The anchor has just been moved to the first coordinate equal to the intercept, ready for
        // the next crossing. The screen points are then rebuilt.
        invalidateFeatureLinePoints();
    }

    private void updateHighlightText()
    {
        // Live figures shown while a finger is down; editingTouchEnd clears this text.
        _topBar.setHighlightText(secondaryText());
    }

    private boolean coordsAreClosed()
    {
        // Closedness is judged on screen points and needs more than two points with the first
        // equal to the last.
        if ( _featureLinePoints.size() <= 2 )
        {
            return false;
        }
        return( _featureLinePoints.get(0).equals(_featureLinePoints.get(_featureLinePoints.size() - 1)) );
    }

    private int snapFromLine(final Point point)
    {
        // Finds the vertex nearest the touch within SNAP_FROM_THRESHOLD, testing each segment.
        // Returns its index or -1. When a projection onto a segment interior was recorded, that
        // projection is inserted as a new vertex after the returned index.
        Integer index = null;
        double distance = SNAP_FROM_THRESHOLD;
        Point insertPoint = null;

        for ( int a = 0; a < _featureLinePoints.size() - 1; a++ )
        {
            Point a1 = _featureLinePoints.get(a);
            Point b1 = _featureLinePoints.get(a + 1);
            int snapIndex = a;

            double distanceToLine;

            // A zero-length segment is measured as a point.
            if ( a1.equals(b1) )
            {
                distanceToLine = PF_GeomUtil.distanceTo(a1, point);
            }
            else
            {
                // Distance to segment
                distanceToLine = PF_GeomUtil.distanceToLine(a1, b1, point);
                if ( distanceToLine > SNAP_FROM_THRESHOLD )
                {
                    continue;
                }

                if ( distanceToLine < distance )
                {
                    // Distances along the segment direction from each end to the foot of the perpendicular
                    double opposite = distanceToLine;
                    // By Pythagoras, these are the distances from each end to the foot of the
                    // perpendicular. For a1 (0,0), b1 (100,0) and a touch at (40,10): opposite is
                    // 10, adjacentA is 40, adjacentB is 60 and length is 100.
                    double adjacentA = Math.sqrt(Math.pow(PF_GeomUtil.distanceTo(a1, point), 2) - Math.pow(opposite, 2));
                    double adjacentB = Math.sqrt(Math.pow(PF_GeomUtil.distanceTo(b1, point), 2) - Math.pow(opposite, 2));

                    double length = PF_GeomUtil.distanceTo(a1, b1);

                    // A foot beyond b1 snaps to b1 and its index; a foot before a1 snaps to a1.
                    if ( (adjacentA > adjacentB) && (adjacentA > length) )
                    {
                        // Beyond the end point, snap to the end point
                        distanceToLine = PF_GeomUtil.distanceTo(b1, point);
                        snapIndex = a + 1;
                    }
                    else if ( (adjacentB > adjacentA) && (adjacentB > length) )
                    {
                        // Before the start point, snap to the start point
                        distanceToLine = PF_GeomUtil.distanceTo(a1, point);
                    }
                    else
                    {
                        /*
                         * The point is closest to the segment between its ends,
                         * snap to the projected location on the segment
                         */
                        int gradientX = b1.x - a1.x;
                        int gradientY = b1.y - a1.y;

                        // The foot is a1 moved adjacentA/length along the segment; in the example
                        // that gives (40,0).
                        insertPoint = new Point((int) (a1.x + gradientX * adjacentA / length),
                                                (int) (a1.y + gradientY * adjacentA / length));
                    }
                }
            }

            // Endpoint distances can exceed the threshold even when the perpendicular distance did
            // not.
            if ( distanceToLine > SNAP_FROM_THRESHOLD )
            {
                continue;
            }

            if ( distanceToLine < distance )
            {
                index = snapIndex;
                distance = distanceToLine;
            }
        }

        // A touch exactly on the line (distance 0) inserts nothing. Otherwise the projection is
        // inserted in both lists at the same index.
        if ( (insertPoint != null) && (distance > 0) )
        {
            // Insert point after index
            _featureLinePoints.add(index + 1, insertPoint);
            _featureLineLatLng.add(index + 1, _listener.getLatLng(insertPoint));
        }

        if ( index == null )
        {
            return -1;
        }

        return index;
    }

    public int buttonSize()
    {
        // Large displays use an eighth of the shorter screen side, capped at largeButtonSize; for
        // a 1200 px short side that is 150 px before the cap.
        if ( PF_Profile.getInstance(getContext()).isLargeDisplay() )
        {
            final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
            return Math.min(shortSide / 8, getContext().getResources().getDimensionPixelSize(R.dimen.largeButtonSize));
        }

        return getContext().getResources().getDimensionPixelSize(R.dimen.normalButtonSize);
    }

    public int paddingSize()
    {
        // Padding is a quarter of the button size and is used for both edge and bottom spacing.
        return buttonSize() / 4;
    }

    private void vibrate(int duration)
    {
        // Gives a short haptic pulse lasting the given number of milliseconds, skipped when no
        // vibrator service is returned.
        Vibrator vibrationService = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if ( vibrationService != null )
        {
            vibrationService.vibrate(duration);
        }
    }

    /*
     * Distance text, with retardant loads, area or hose lengths
     */
    private String secondaryText()
    {
        // Always includes the distance, then adds one figure: retardant loads when enabled for a
        // retardant type, else area for a closed line, else hose lengths when the distance is
        // under 1500.
        double distance = PF_DistanceFormat.getDistance(_featureLineLatLng);
        String units = PF_DistanceFormat.localizedUnits(getContext(), distance);
        String summary = "Distance: " + units;

        if ( _retardantCalcs && _lineType.isRetardant() )
        {
            // Singular for exactly one: a cl6 of 1 shows "1 load" and a cl6 of 2 shows "2 loads".
            int cl6 = PF_RetardantCoverageComponent.cl6(distance);
            summary += "   CL6: " + cl6 + " load" + (cl6 == 1 ? "" : "s");
        }
        else if ( coordsAreClosed() )
        {
            double areaInSqMetres = PF_AreaFormat.getArea(_featureLineLatLng);
            String areaUnits = PF_AreaFormat.localizedUnits(getContext(), areaInSqMetres);

            summary += "   Area: " + areaUnits;
        }
        else if ( distance < 1500 )
        {
            String hoseLengths = PF_DistanceFormat.hoseLengths(getContext(), distance);
            summary += "   Hoses: " + hoseLengths;
        }
        return summary;
    }
}
