/*
 * Turns one-finger touches on a full-screen overlay into a closed map area, first by free drawing
 * and then by reshaping the perimeter with strokes that cross it. Touch events go through a small
 * state machine (`_state`) to the drawing handlers or the editing handlers; a second finger ends
 * the gesture and ignores input until every finger lifts. Geometry is held twice, as LatLng lists
 * and as screen Point lists kept index-aligned through the listener's `getLatLng`/`getPoint`. Each
 * finished gesture pushes a snapshot for undo, and save builds a `PF_MapArea` for the listener.
 * `setListener` must be called before `openExistingArea` or any drawing touch, because those paths
 * call `_listener` directly.
 */
package com.brivero.firemapper.component.area_editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.brivero.firemapper.PF_ErrorDialog;
import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.line_editor.PF_EditorState;
import com.brivero.firemapper.component.line_editor.PF_GeomUtil;
import com.brivero.firemapper.component.line_editor.PF_Intersection;
import com.brivero.firemapper.component.line_editor.PF_Loop;
import com.brivero.firemapper.component.line_editor.PF_TopBar;
import com.brivero.firemapper.component.map.PF_MapService;
import com.brivero.firemapper.component.map.object.PF_MapArea;
import com.brivero.firemapper.component.map.object.PF_MapAreaBuilder;
import com.brivero.firemapper.component.map.object.PF_MapSet;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;
import com.brivero.firemapper.component.map.type.PF_Source;
import com.brivero.firemapper.component.my_track.PF_MyTrackService;
import com.brivero.firemapper.component.toolbar.PF_ToolbarService;
import com.brivero.pocketfire.formatter.PF_AreaFormat;
import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.brivero.pocketfire.profile.PF_Profile;
import com.brivero.pocketfire.render.PF_AreaRender;
import com.brivero.pocketfire.view.PF_Button;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Draw an edit area
 *
 */
public class PF_AreaEditorView extends ViewGroup {

    /**
     * Fills the feature polygon in `onDraw`; its scale is set at the end of the constructor.
     */
    private final PF_AreaRender _areaRender;
    /**
     * Converts between screen points and LatLng, and receives `onStartDrawing` and `onSave`. Only
     * `onTouchStart` checks it for null, so every other caller needs it set first.
     */
    private PF_AreaEditorListener _listener;

    // Area specific attributes
    private PF_MapAreaType _areaType = PF_MapAreaType.Unknown;
    /**
     * Screen points of the stroke in the current editing gesture, index-aligned with
     * `_drawnLineLatLng` below; `invalidateDrawnLinePoints` rebuilds it from the LatLngs.
     */
    private final List<Point> _drawnLinePoints = new ArrayList<>();
    private final List<LatLng> _drawnLineLatLng = new ArrayList<>();
    /**
     * Part of the stroke that came before its first crossing of the perimeter, kept only to be
     * drawn in gray; later crossings and the end of the gesture clear it.
     */
    private final List<Point> _oldDrawnLinePoints = new ArrayList<>();
    /**
     * Index in the feature line where the current stroke joined the perimeter, or -1 while the
     * stroke has not crossed it yet. `onDraw` uses it to choose gray or outlined dashes and where
     * to put the dot.
     */
    private int _indexOfIntercept = -1;
    /**
     * Index returned by `snapFromLine` when the finger went down near the perimeter, or -1; the
     * first `editingTouchMove` reads it and then resets it.
     */
    private int _possibleSnapFromIndex = -1;
    /**
     * Touch-down point paired with `_possibleSnapFromIndex`; its distance to the snapped vertex is
     * the baseline for deciding whether the stroke starts from that vertex.
     */
    private Point _possibleSnapPoint = null;
    /**
     * None, Drawing, Editing or Moving; picks the handler for move and end events, and Moving
     * makes the touch listener swallow events.
     */
    private PF_EditorState _state = PF_EditorState.None;
    /**
     * Feature-line snapshots, one per gesture that changed the line. The first entry is the
     * baseline: an empty list for a new area, the deduplicated original for an existing one.
     * `onUndo` needs at least two entries.
     */
    private final ArrayList<List<LatLng>> _history = new ArrayList<>();

    // These lists must exist together and always be in sync
    private final ArrayList<Point> _featureLinePoints = new ArrayList<>();
    /**
     * The LatLng list is the model that saving and history use; after changing it, call
     * `invalidateFeatureLinePoints` to regenerate the screen points.
     */
    private final ArrayList<LatLng> _featureLineLatLng = new ArrayList<>();
    /**
     * Minimum pixel spacing between recorded stroke points (15dp). At density 2 this is 30 px, so
     * smaller finger moves are dropped.
     */
    private final int SEGMENT_LENGTH;
    /**
     * Radius of the dot marking the join vertex, 4dp (8 px at density 2).
     */
    private final int INTERCEPT_DOT_RADIUS;
    /**
     * Largest pixel distance (15dp) from the perimeter at which a touch-down can start an edit
     * from the perimeter itself.
     */
    private final int SNAP_FROM_THRESHOLD;
    /**
     * Solid black fill for the join dot.
     */
    private final Paint _interceptDotPaint;
    private final Paint _drawnLineBlackPaint;
    private final Paint _drawnLineGrayPaint;
    /**
     * White stroke twice as wide as the black one; `drawDashLine` draws it first, so it shows as
     * an outline around the black dashes.
     */
    private final Paint _drawnLineShadowPaint;
    /**
     * Only moves the cancel button in `onLayout`: while false the button sits 200 px higher. The
     * first touch and `openExistingArea` set it to true.
     */
    private boolean _toolbarHidden = false;
    /**
     * Non-null while a saved area is being modified; `onSave` then updates it instead of building
     * a new area, and `resetEditor` clears it.
     */
    private PF_MapArea _existingArea = null;
    /**
     * Deduplicated copy of the existing area's points. Comparing the current line with it decides
     * whether save is enabled and which titles are shown.
     */
    private ArrayList<LatLng> _originalArea = null;

    /**
     * Tapping the top bar cancels; it shows the title, instructions, live measurements and a
     * summary.
     */
    private final PF_TopBar _topBar;
    private final PF_Button _saveButton;
    private final PF_Button _cancelButton;
    private final PF_Button _undoButton;
    /**
     * Only created when auto sharing is on, so every use checks it for null.
     */
    private TextView _sharingLabel;

    public PF_AreaEditorView(final Context context) {
        this(context, null);
    }

    public PF_AreaEditorView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds the child widgets, paints and touch handling. Dimensions are converted from dp once
     * here, so a density change needs a new view.
     */
    public PF_AreaEditorView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        _areaRender = new PF_AreaRender(context);
        setId(R.id.area_editor);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // applyDimension multiplies dp by display density and the int cast truncates: 15dp at
        // density 1.5 gives 22.5, stored as 22.
        SEGMENT_LENGTH = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);
        INTERCEPT_DOT_RADIUS = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        SNAP_FROM_THRESHOLD = (int) TypedValue
                        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm);

        _interceptDotPaint = new Paint();
        _interceptDotPaint.setStyle(Paint.Style.FILL);
        _interceptDotPaint.setColor(0xFF000000);

        _drawnLineBlackPaint = new Paint();
        _drawnLineBlackPaint.setStyle(Paint.Style.STROKE);
        _drawnLineBlackPaint.setColor(0xFF000000);
        _drawnLineBlackPaint.setStrokeWidth(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
        _drawnLineBlackPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineBlackPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineBlackPaint.setStyle(Paint.Style.STROKE);

        _drawnLineGrayPaint = new Paint();
        _drawnLineGrayPaint.setStyle(Paint.Style.STROKE);
        _drawnLineGrayPaint.setColor(0xFFCCCCCC);
        _drawnLineGrayPaint.setStrokeWidth(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
        _drawnLineGrayPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineGrayPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineGrayPaint.setStyle(Paint.Style.STROKE);

        _drawnLineShadowPaint = new Paint();
        _drawnLineShadowPaint.setStyle(Paint.Style.STROKE);
        _drawnLineShadowPaint.setColor(0xFFFFFFFF);
        _drawnLineShadowPaint.setStrokeWidth(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 3, dm));
        _drawnLineShadowPaint.setStrokeCap(Paint.Cap.ROUND);
        _drawnLineShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        _drawnLineShadowPaint.setStyle(Paint.Style.STROKE);

        // Tapping the bar does the same as the cancel button.
        _topBar = new PF_TopBar(context);
        _topBar.setTitleText("Add Area");
        _topBar.setOnClickListener(view -> onCancel());
        addView(_topBar);

        ////////////////////////

        _saveButton = new PF_Button(context);
        // Save starts hidden and appears when a gesture ends, or at once for an existing area.
        _saveButton.setId(R.id.save_button);
        _saveButton.setBackgroundDrawable(AppCompatResources.getDrawable(
                        context, R.drawable.save_selector));
        _saveButton.setOnClickListener(view -> onSave(context));
        _saveButton.setVisibility(View.GONE);
        addView(_saveButton);

        _cancelButton = new PF_Button(context);
        _cancelButton.setId(R.id.cancel_button);
        _cancelButton.setBackgroundDrawable(AppCompatResources.getDrawable(
                        context, R.drawable.cancel_selector));
        _cancelButton.setOnClickListener(view -> onCancel());
        addView(_cancelButton);

        _undoButton = new PF_Button(context);
        _undoButton.setId(R.id.undo_button);
        _undoButton.setBackgroundDrawable(AppCompatResources.getDrawable(
                        context, R.drawable.undo_selector));
        _undoButton.setOnClickListener(view -> onUndo());
        addView(_undoButton);

        // The label is only added when auto sharing is on; `onMeasure`, `onLayout` and
        // `onTouchStart` check for its absence.
        if (PF_MapService.getInstance(context).autoSharing()) {
            _sharingLabel = new TextView(context);
            _sharingLabel.setText("Auto Sharing Enabled");
            _sharingLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            addView(_sharingLabel);
        }

        // While Moving, events are consumed until an ACTION_UP with at most one pointer resets the
        // state to None. Otherwise a second pointer first commits the current gesture through
        // `onTouchEnd` and switches to Moving, so the move and end handlers below do nothing for
        // the rest of that gesture.
        setOnTouchListener((view, motionEvent) -> {
            if (_state == PF_EditorState.Moving) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (motionEvent.getPointerCount() <= 1) {
                        _state = PF_EditorState.None;
                    }
                }

                return true;
            }

            if (motionEvent.getPointerCount() > 1) {
                onTouchEnd();
                _state = PF_EditorState.Moving;
            }
            // Touch coordinates are truncated to whole pixels; the handlers compare points for
            // exact equality to drop repeats.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                onTouchStart(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                onTouchEnd();
            } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
                onTouchMove(new Point((int) motionEvent.getX(), (int) motionEvent.getY()));
            }

            return true;
        });

        // Render scale is 2 on large displays and 1.5 otherwise.
        _areaRender.setScale(PF_Profile.getInstance(context).isLargeDisplay() ? 2f : 1.5f);
        // A ViewGroup skips `onDraw` by default; without this the tint, area and stroke would not
        // be painted.
        setWillNotDraw(false);
    }

    /////////////////

    public void drawNewArea(final PF_MapAreaType areaType) {
        // Starts a fresh area of the given type; `resetEditor` clears geometry and history and
        // sets the baseline to an empty snapshot.
        _areaType = areaType;

        _topBar.setIconDrawable(areaType.getDrawable(getContext()));
        _existingArea = null;
        resetEditor();
    }

    /**
     * Loads a saved area for modification: points are deduplicated, mapped to the screen and
     * stored as the undo baseline. Save and undo are shown but disabled until a gesture changes
     * the line.
     */
    public void openExistingArea(final PF_MapArea existingArea) {
        _existingArea = existingArea;
        _areaType = existingArea.type;
        _toolbarHidden = true;
        _originalArea = new ArrayList<>(_existingArea.points);
        // The deduplicated copy is both the baseline and the reference for `_originalArea.equals`
        // checks, so both comparisons see the same list.
        PF_GeomUtil.removeDuplicateLatLng(_originalArea);
        _featureLineLatLng.clear();
        _featureLineLatLng.addAll(_originalArea);
        invalidateFeatureLinePoints();

        _history.clear();
        _history.add(new ArrayList<>(_featureLineLatLng));

        _topBar.setIconDrawable(existingArea.getDrawable(getContext()));
        _topBar.setTitleText("Modify " + _areaType.name);
        _topBar.setInfoText("Drag across the perimeter to add or remove area");
        _topBar.setHighlightText("");

        // Called without a null check, so the listener must already be set.
        _listener.onStartDrawing();
        _saveButton.setVisibility(View.VISIBLE);
        _undoButton.setVisibility(View.VISIBLE);
        _cancelButton.setVisibility(View.VISIBLE);

        _saveButton.setEnabled(false);
        _undoButton.setEnabled(false);

    }

    public void setListener(final PF_AreaEditorListener listener) {
        _listener = listener;
    }

    /**
     * On large displays this is the smaller of one eighth of the shorter screen side and the
     * largeButtonSize dimension. On a 1600x2560 screen that is min(200, largeButtonSize).
     */
    public int buttonSize() {
        if (PF_Profile.getInstance(getContext()).isLargeDisplay()) {
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

            return Math.min(Math.min(dm.widthPixels, dm.heightPixels) / 8,
                            getContext().getResources().getDimensionPixelSize(R.dimen.largeButtonSize));

        }

        return getContext().getResources().getDimensionPixelSize(R.dimen.normalButtonSize);

    }

    /**
     * A quarter of the button size, e.g. 200 px buttons get 50 px padding.
     */
    public int paddingSize() {
        return buttonSize() / 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the top bar and the sharing label are measured; the buttons get explicit bounds in
        // `onLayout` and need no measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The top bar takes the full width and at most half of the height.
        _topBar.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(getMeasuredHeight() / 2, MeasureSpec.AT_MOST));
        if (_sharingLabel != null) {
            _sharingLabel.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Children are placed relative to this view, so `b - t` is its height.
        int size = buttonSize();
        int padding = paddingSize();

        int width = r - l;

        // Save sits bottom-left, undo bottom-centre and cancel bottom-right. With height 1000,
        // size 100 and padding 25, save spans y 875 to 975.
        _saveButton.layout(padding, b - t - padding - size, padding + size, b - t - padding);
        _undoButton.layout(width / 2 - size / 2, b - t - padding - size, width / 2 + size / 2,
                        b - t - padding);

        if (_toolbarHidden) {
            _cancelButton.layout(width - padding - size, b - t - padding - size,
                            width - padding, b - t - padding);
        } else {
            // Before the first touch, cancel is lifted 200 px (to y 675 to 775 in the example
            // above).
            _cancelButton.layout(width - padding - size, b - t - padding - size - 200,
                            width - padding, b - t - padding - 200);
        }

        int topBarWidth = _topBar.getMeasuredWidth();
        int topBarLeft = (width - topBarWidth) / 2;
        // The top bar is centred horizontally, and the sharing label fills the width directly
        // below it.
        _topBar.layout(topBarLeft, 0, topBarLeft + topBarWidth, _topBar.getMeasuredHeight());
        if (_sharingLabel != null) {
            int labelTop = _topBar.getMeasuredHeight();
            _sharingLabel.layout(0, labelTop, width, labelTop + _sharingLabel.getMeasuredHeight());
        }
    }

    //////////////////////////////////////

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The render draws on this frame's canvas, so it must be set before `drawArea`.
        _areaRender.setCanvas(canvas);

        // Tint In
        canvas.drawColor(Color.argb(120, 255, 255, 255));

        // The gray dashes show the stroke segment that led up to the first crossing.
        if (_oldDrawnLinePoints.size() > 1) {
            drawDashLine(_oldDrawnLinePoints, canvas, _drawnLineGrayPaint);
        }

        // At least three points are needed before there is a polygon to fill.
        if (_featureLinePoints.size() > 2) {

            _areaRender.drawArea(_featureLinePoints.toArray(new Point[]{}), 0,
                            _featureLinePoints.size(), _areaType, 0,
                            Color.WHITE, 0);
        }

        // The stroke is gray while it has not met the perimeter. Once joined, it is outlined in
        // white and black, with a dot at the feature vertex at `_indexOfIntercept`.
        if (_drawnLinePoints.size() > 2) {

            if (_indexOfIntercept == -1) {
                drawDashLine(_drawnLinePoints, canvas, _drawnLineGrayPaint);
            } else {
                drawDashLine(_drawnLinePoints, canvas, _drawnLineShadowPaint,
                                _drawnLineBlackPaint);
                Point lastPoint = _featureLinePoints.get(_indexOfIntercept);
                canvas.drawCircle(lastPoint.x, lastPoint.y, INTERCEPT_DOT_RADIUS,
                                _interceptDotPaint);
            }

        }
    }

    /**
     * Draws alternating 9 px dashes and gaps along a polyline, carrying the leftover distance
     * across vertices so the pattern continues around corners. Each dash is drawn once per paint
     * in order, so earlier paints lie underneath. A dash that spans a vertex is drawn as one
     * straight chord. The list must hold at least one point.
     */
    private void drawDashLine(final List<Point> points, final Canvas canvas, final Paint... paints) {

        double n = points.size();
        Point lastPoint = points.get(0);
        float lastPointX = lastPoint.x;
        float lastPointY = lastPoint.y;
        boolean drawLine = true;
        // With a 30 px first segment, marks fall at 9, 18 and 27: dashes 0 to 9 and 18 to 27 are
        // drawn, and 36 - 30 = 6 carries into the next segment.
        double distanceLeft = 9; // Start with some gap.
        for (int i = 1; i < n; i++) {

            Point currentPoint = points.get(i);

            Double dx = (double) (currentPoint.x - lastPoint.x);
            Double dy = (double) (currentPoint.y - lastPoint.y);
            // The atan2 arguments are swapped (dx, dy), so sin gives the x step and cos the y step
            // below.
            Double angle = Math.atan2(dx, dy);
            Double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

            while (distanceLeft < distance) {

                Double x = lastPoint.x + Math.sin(angle) * distanceLeft;
                Double y = lastPoint.y + Math.cos(angle) * distanceLeft;

                // Each mark flips between ending a dash, drawn from the saved start to here, and
                // starting a new one at this mark.
                drawLine = !drawLine;
                if (drawLine) {
                    lastPointX = x.floatValue();
                    lastPointY = y.floatValue();
                } else {

                    for (Paint paint : paints) {
                        canvas.drawLine(lastPointX, lastPointY, x.floatValue(), y.floatValue(), paint);
                    }
                }

                distanceLeft += 9;
            }

            distanceLeft -= distance;

            lastPoint = currentPoint;
        }
    }

    ///////////////////////////////////////

    private PF_MapSet getMapSet() {
        // Any failure is logged and gives null, which `onSave` treats as nothing to save.
        try {
            return PF_MapService.getInstance(getContext()).getMapSet();
        } catch (Exception e) {
            PF_Log.e(this, e);
        }

        return null;
    }

    private void onSave(final Context context) {
        try {
            PF_MapSet mapSet = getMapSet();
            // Three or fewer LatLngs cannot form a closed polygon with its repeated end point,
            // e.g. A, B, A.
            if ((mapSet == null) || (_featureLineLatLng.size() <= 2)) {
                return;
            }

            PF_MapAreaBuilder builder = new PF_MapAreaBuilder();
            builder.source = PF_Source.DrawnLine;
            // An existing area keeps its fields through `update` and only gets new points and
            // track. A new area gets its type, a weak reference to the map set, version 1 and a
            // sync flag from the auto-sharing setting.
            if (_existingArea != null) {
                builder.update(_existingArea);
                builder.points = new ArrayList<>(_featureLineLatLng);
                builder.track(PF_MyTrackService.getInstance(context).getTrack());
            } else {
                builder.type = _areaType;
                builder.points = new ArrayList<>(_featureLineLatLng);
                builder.track(PF_MyTrackService.getInstance(context).getTrack());
                builder.layerInfo = new WeakReference<>(mapSet);
                builder.version = 1;
                builder.syncRequired = PF_MapService.getInstance(context).autoSharing();
            }

            PF_MapArea area = new PF_MapArea(builder);
            _listener.onSave(area);

            // Clearing the toolbar feature type is also all that cancel does; any exception in
            // this method shows an error dialog.
            PF_ToolbarService.getInstance(getContext()).clearMapFeatureType();
        } catch (Exception e) {
            PF_ErrorDialog.show(getContext(), "Unable to save area", e);
        }
    }

    private void onCancel() {
        PF_ToolbarService.getInstance(getContext()).clearMapFeatureType();
    }

    private void onUndo() {
        // The last snapshot is the current state, so undo needs a previous snapshot to go back to.
        if (_history.size() < 2) {
            return;
        }

        _history.remove(_history.size() - 1);
        // With history [[], A, B], undo restores A; undoing again leaves [[]], whose empty entry
        // makes `resetEditor` start over.
        List<LatLng> lastRemembered = _history.get(_history.size() - 1);

        if (lastRemembered.size() == 0) {
            resetEditor();
        } else {
            _featureLineLatLng.clear();
            _featureLineLatLng.addAll(lastRemembered);
            invalidateFeatureLinePoints();

            // Returning an existing area to its original shape disables save and restores the
            // initial instructions.
            if ((_existingArea != null) && (_featureLineLatLng.equals(_originalArea))) {
                _saveButton.setEnabled(false);

                _topBar.setTitleText("Modify " + _areaType.name);
                _topBar.setInfoText("Drag across the perimeter to add or remove area");
            }

            _topBar.setSummaryText(secondaryText());

            // Only the baseline is left, so nothing more can be undone.
            if (_history.size() == 1) {
                _undoButton.setEnabled(false);
            }
        }
    }

    //////////////////////

    private void onTouchStart(final Point where) {
        // The buttons are hidden while a finger is down; `editingTouchEnd` shows them again.
        _saveButton.setVisibility(View.GONE);
        _undoButton.setVisibility(View.GONE);
        _cancelButton.setVisibility(View.GONE);
        if (_sharingLabel != null) {
            _sharingLabel.setVisibility(View.GONE);
        }

        _toolbarHidden = true;

        if (_listener != null) {
            _listener.onStartDrawing();
        }

        // With no perimeter yet, the gesture draws one.
        if (_featureLinePoints.size() == 0) {
            drawingTouchStart(where);
            return;
        }

        // `snapFromLine` may insert a projected vertex into both feature lists before returning.
        // The touch point is remembered so the first move can decide whether to start from the
        // perimeter.
        _possibleSnapFromIndex = snapFromLine(where);
        if (_possibleSnapFromIndex == -1) {
            _possibleSnapPoint = null;
        } else {
            _possibleSnapPoint = where;
        }
        editingTouchStart(where);
    }

    private void onTouchMove(final Point where) {

        // Moves and ends in the None or Moving states are ignored.
        if (_state == PF_EditorState.Drawing) {
            drawingTouchMove(where);
        } else if (_state == PF_EditorState.Editing) {
            editingTouchMove(where);
        }
    }

    private void onTouchEnd() {
        if (_state == PF_EditorState.Drawing) {
            drawingTouchEnd();
        } else if (_state == PF_EditorState.Editing) {
            editingTouchEnd();
        }
    }

    /**
     * A new drawing replaces any previous feature line, starting with this single point.
     */
    private void drawingTouchStart(final Point where) {
        _state = PF_EditorState.Drawing;
        _featureLinePoints.clear();
        _featureLinePoints.add(where);
        _featureLineLatLng.clear();
        _featureLineLatLng.add(_listener.getLatLng(where));

        updateHighlightText();
    }

    /**
     * Exact repeats of the last point are skipped.
     */
    private void drawingTouchMove(final Point where) {
        if (where.equals(_featureLinePoints.get(_featureLinePoints.size() - 1))) {
            return;
        }

        LatLng whereLatLng = _listener.getLatLng(where);

        // The first two points are always taken. After that, a point closer than SEGMENT_LENGTH is
        // dropped unless it lands exactly on the second-to-last point, which removes the last
        // point to step back.
        if (_featureLinePoints.size() < 2) {
            _featureLinePoints.add(where);
            _featureLineLatLng.add(whereLatLng);
        } else if (PF_GeomUtil.distanceTo(_featureLinePoints.get(_featureLinePoints.size() - 1),
                        where) < SEGMENT_LENGTH) {
            if (where.equals(
                            _featureLinePoints.get(_featureLinePoints.size() - 2))) {

                _featureLinePoints.remove(_featureLinePoints.size() - 1);
                _featureLineLatLng.remove(_featureLineLatLng.size() - 1);
            } else {
                return;
            }
        } else {
            _featureLinePoints.add(where);
            _featureLineLatLng.add(whereLatLng);
        }

        // When the stroke crosses itself, a loop of fewer than 6 vertices is treated as noise and
        // cut out. A real loop becomes the whole feature line, and the gesture switches to editing
        // from vertex 0 while replaying the current point; later moves then go to
        // `editingTouchMove`.
        List<PF_Loop> loops = PF_GeomUtil.separateLoops(_featureLineLatLng);
        if ((loops != null) && (loops.size() > 0)) {
            for (PF_Loop thisLoop : loops) {
                if (thisLoop.loop.size() < 6) {
                    // This is just a couple of noisy points which make an invalid loop, lets ignore them
                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(thisLoop.before);
                    _featureLineLatLng.addAll(thisLoop.after.subList(0, thisLoop.after.size() - 2));
                    invalidateFeatureLinePoints();
                    continue;
                }

                // We have created a loop, lets adjust our feature line to just this loop
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(thisLoop.loop);
                invalidateFeatureLinePoints();
                vibrate(20);

                // This is like starting the process again but at this initial index
                editingTouchStartFromIndex(0);
                editingTouchMove(where);

                // We can wrap this up after processing the first loop
                break;
            }
        }

        invalidate();

        updateHighlightText();
    }

    private void drawingTouchEnd() {
        // Feeding the first point back as a move closes the path and can trigger the loop handling
        // above.
        drawingTouchMove(_featureLinePoints.get(0));

        // If the ends still differ by more than 1E-6, the first point is appended to both lists to
        // close the ring.
        if (!PF_GeomUtil.equals(_featureLineLatLng.get(0),
                        _featureLineLatLng.get(_featureLineLatLng.size() - 1), 1E-6)) {

            _featureLineLatLng.add(_featureLineLatLng.get(0));
            _featureLinePoints.add(_featureLinePoints.get(0));
        }

        editingTouchEnd();

        // A bare tap leaves only one or two entries, too few for an area, so the editor resets,
        // which also discards the snapshot just pushed.
        if (_featureLineLatLng.size() < 3) {
            resetEditor();
        }
    }

    /**
     * A stroke starting off the perimeter is not attached until it crosses it.
     */
    private void editingTouchStart(final Point where) {
        editingTouchStartLatLng(where);
        _indexOfIntercept = -1;
    }

    /**
     * Starts the stroke on an existing perimeter vertex and marks it as joined, so the next
     * crossing replaces the section between them.
     */
    private void editingTouchStartFromIndex(final int featureLineIndex) {
        Point featurePoint = _featureLinePoints.get(featureLineIndex);
        editingTouchStartLatLng(featurePoint);
        _indexOfIntercept = featureLineIndex;

    }

    /**
     * Moves to Editing and restarts the stroke at one point in both stroke lists.
     */
    private void editingTouchStartLatLng(final Point point) {
        _state = PF_EditorState.Editing;
        _drawnLinePoints.clear();
        _drawnLineLatLng.clear();

        _drawnLinePoints.add(point);
        _drawnLineLatLng.add(_listener.getLatLng(point));

        updateHighlightText();
    }

    /**
     * Adds a stroke point, removes self-loops from the stroke, and splices the perimeter wherever
     * the newest stroke segment crosses it.
     */
    private void editingTouchMove(final Point where) {
        if (where.equals(_drawnLinePoints.get(_drawnLinePoints.size() - 1))) {
            return;
        }

        // The snap decision is made once: the index is cleared before the recursive call so the
        // replay does not repeat it. Vertex at (100,100), touch-down at (105,100) is 5 px away;
        // moving to (120,100) is 20 px away, so the stroke restarts from that vertex.
        if (_possibleSnapFromIndex != -1) {
            // We are still processing a new Drawing Line
            int possibleDrawnIndex = _possibleSnapFromIndex;
            _possibleSnapFromIndex = -1;
            if (_indexOfIntercept == -1) {
                // Still establishing drawing from featurePoint
                Point featurePoint = _featureLinePoints.get(possibleDrawnIndex);
                if (PF_GeomUtil.distanceTo(featurePoint,
                                where) > PF_GeomUtil.distanceTo(
                                featurePoint,
                                _possibleSnapPoint)) {
                    editingTouchStartFromIndex(possibleDrawnIndex);
                    editingTouchMove(where);

                    return;
                }
            }
        }

        // The spacing filter only applies once the stroke has two points, so the first segment can
        // be short.
        if (_drawnLinePoints.size() >= 2) {
            // Ignore points closer than one segment length to the last drawn point
            Point lastPoint = _drawnLinePoints.get(_drawnLinePoints.size() - 1);

            if (PF_GeomUtil.distanceTo(lastPoint, where) < SEGMENT_LENGTH) {
                return;
            }
        }

        _drawnLinePoints.add(where);
        _drawnLineLatLng.add(_listener.getLatLng(where));

        invalidate();

        // A stroke loop shorter than 50, by the same distance measure as the perimeter text, is
        // cut out of the stroke. A joined stroke whose loop overlaps the feature replaces the
        // feature with the loop and carries on from the points after it. Any other loop is cut out
        // too.
        List<PF_Loop> loops = PF_GeomUtil.separateLoops(_drawnLineLatLng);
        if (!((loops == null) || (loops.size() == 0))) {
            for (PF_Loop thisLoop : loops) {

                if (PF_DistanceFormat.getDistance(thisLoop.loop) < 50) {

                    // Too small a loop, make it as part of drawnLine
                    _drawnLineLatLng.clear();
                    _drawnLineLatLng.addAll(thisLoop.before);
                    _drawnLineLatLng.addAll(thisLoop.after.subList(1, thisLoop.after.size()));

                } else if ((_indexOfIntercept != -1) && (
                                PF_GeomUtil.pointInPolygon(
                                                _featureLineLatLng.get(0), thisLoop.loop)
                                || PF_GeomUtil.pointInPolygon(thisLoop.loop.get(0),
                                _featureLineLatLng))) {

                    // New Loop within same area, combine the 2
                    vibrate(10);
                    _featureLineLatLng.clear();
                    _featureLineLatLng.addAll(thisLoop.loop);
                    invalidateFeatureLinePoints();
                    _indexOfIntercept = 0;

                    // Lets keep processing what is outside of the loop
                    _drawnLineLatLng.clear();
                    _drawnLineLatLng.addAll(thisLoop.after);
                    _oldDrawnLinePoints.clear();

                    // There might be other loops as well, lets continue on with the one we've got.
                    break;
                } else {
                    _drawnLineLatLng.clear();
                    _drawnLineLatLng.addAll(thisLoop.before);
                    _drawnLineLatLng.addAll(thisLoop.after.subList(1, thisLoop.after.size()));
                }
            }

            // Some branches above change only the stroke LatLngs, so the stroke points are rebuilt
            // here.
            invalidateDrawnLinePoints();
        }

        // With fewer than two points there is no segment to test against the perimeter.
        if (_drawnLineLatLng.size() < 2) {
            updateHighlightText();
            return;
        }

        LatLng p1 = _drawnLineLatLng.get(_drawnLineLatLng.size() - 2);
        LatLng p2 = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);

        List<PF_Intersection> intersections = PF_GeomUtil.intersections(_featureLineLatLng,
                        _featureLineLatLng.size(),
                        p1, p2);

        if (intersections != null) {
            vibrate(10);

            while ((intersections != null) && (intersections.size() > 0)) {
                PF_Intersection interception = intersections.get(0);
                intersections.remove(0);

                // After each crossing the stroke restarts at the crossing point, so the next
                // segment begins on the perimeter; a hit at p1 is that same crossing and is
                // skipped.
                if (PF_GeomUtil.equals(interception.interceptLatLng, p1, 1E-6)) {
                    continue;
                }

                LatLng nextLatLng = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);

                // On the first crossing, a vertex is inserted at the crossing unless one already
                // lies within 1E-6, and its index is recorded as the join. The stroke drawn so far
                // moves to the gray list, and the stroke restarts at the crossing.
                if (_indexOfIntercept == -1) {
                    // Oooh, this is the first intersection!

                    if (!PF_GeomUtil.equals(
                                    _featureLineLatLng.get(interception.indexAtOrAfterIntercept),
                                    interception.interceptLatLng, 1E-6)) {
                        // Need to add a new point in at the intercept
                        _featureLineLatLng.add(interception.indexAtOrAfterIntercept,
                                        interception.interceptLatLng);
                        _featureLinePoints.add(interception.indexAtOrAfterIntercept,
                                        _listener.getPoint(interception.interceptLatLng));
                    }

                    // Make a note of this index to fill in between as required
                    _indexOfIntercept = interception.indexAtOrAfterIntercept;

                    if (PF_GeomUtil.equals(interception.interceptLatLng, nextLatLng, 1E-6)) {
                        // We can abandon drawn line
                        _oldDrawnLinePoints.clear();
                        _oldDrawnLinePoints.addAll(_drawnLinePoints);
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();

                        _drawnLineLatLng.add(nextLatLng);
                        _drawnLinePoints.add(_listener.getPoint(nextLatLng));
                    } else {
                        _oldDrawnLinePoints.clear();
                        _oldDrawnLinePoints.addAll(
                                        _drawnLinePoints.subList(0, _drawnLinePoints.size() - 1));
                        _oldDrawnLinePoints
                                        .add(_listener.getPoint(interception.interceptLatLng));
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();
                        _drawnLineLatLng.add(interception.interceptLatLng);
                        _drawnLineLatLng.add(nextLatLng);
                        _drawnLinePoints.add(_listener.getPoint(interception.interceptLatLng));
                        _drawnLinePoints.add(_listener.getPoint(nextLatLng));
                    }
                } else {
                    // We have already intercepted previously
                    replaceSection(interception.interceptLatLng, interception.indexAtOrAfterIntercept);

                    if (PF_GeomUtil.equals(interception.interceptLatLng, nextLatLng, 1E-6)) {
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();
                        _drawnLineLatLng.add(nextLatLng);
                        _drawnLinePoints.add(_listener.getPoint(nextLatLng));
                    } else {
                        _drawnLineLatLng.clear();
                        _drawnLinePoints.clear();
                        _drawnLineLatLng.add(interception.interceptLatLng);
                        _drawnLineLatLng.add(nextLatLng);
                        _drawnLinePoints.add(_listener.getPoint(interception.interceptLatLng));
                        _drawnLinePoints.add(_listener.getPoint(nextLatLng));
                    }

                    _oldDrawnLinePoints.clear();
                }

                // The splice changed the feature indexes, so the same segment is tested again
                // against the new line rather than the remaining stale hits.
                if (intersections.size() > 0) { // We have more crossings on this single lineSection so lets refresh
                    if (_drawnLineLatLng.size() < 2) {
                        break;
                    }
                    p1 = _drawnLineLatLng.get(_drawnLineLatLng.size() - 2);
                    p2 = _drawnLineLatLng.get(_drawnLineLatLng.size() - 1);
                    intersections = PF_GeomUtil.intersections(_featureLineLatLng,
                                    _featureLineLatLng.size(),
                                    p1, p2);
                }
            }
        }

        updateHighlightText();
    }

    /**
     * Ends the gesture: clears the stroke, closes the ring, records a snapshot when the line
     * changed, and restores the buttons. The feature line must be non-empty, because closing reads
     * its first entry.
     */
    private void editingTouchEnd() {
        _state = PF_EditorState.None;

        _indexOfIntercept = -1;
        _drawnLineLatLng.clear();
        _drawnLinePoints.clear();
        _oldDrawnLinePoints.clear();

        if (!PF_GeomUtil.isClosed(_featureLineLatLng)) {
            _featureLineLatLng.add(_featureLineLatLng.get(0));
            _featureLinePoints.add(_featureLinePoints.get(0));
        }

        // The line is compared element by element with the latest snapshot, so a gesture that
        // changed nothing adds no history.
        if (!_featureLineLatLng.equals(_history.get(_history.size() - 1))) {
            ArrayList<LatLng> featureLine = new ArrayList<>(_featureLineLatLng);
            _history.add(featureLine);

            _undoButton.setEnabled(true);
            // When the tenth snapshot arrives, the oldest is dropped, keeping at most nine; the
            // baseline can be lost this way.
            if (_history.size() >= 10) {
                _history.remove(0);
            }
        }
        if (_history.size() >= 2) {
            _undoButton.setEnabled(true);
        }

        _saveButton.setVisibility(View.VISIBLE);
        _cancelButton.setVisibility(View.VISIBLE);
        _undoButton.setVisibility(View.VISIBLE);

        // For a new area save is enabled after any gesture; for an existing area only when the
        // line differs from the original.
        if ((_existingArea == null) || (!_featureLineLatLng.equals(_originalArea))) {
            _saveButton.setEnabled(true);

            _topBar.setTitleText("Modify " + _areaType.name);
            _topBar.setInfoText("Edit area or press tick to save");
        }
        // The live measurements move from the highlight to the summary once the finger lifts.
        _topBar.setHighlightText("");
        _topBar.setSummaryText(secondaryText());
    }

    /**
     * Returns to the empty new-area state: only cancel visible, no geometry, and an empty baseline
     * snapshot that `onUndo` recognises as the start.
     */
    private void resetEditor() {
        _cancelButton.setVisibility(View.VISIBLE);
        _saveButton.setVisibility(View.GONE);
        _undoButton.setVisibility(View.GONE);

        _topBar.setTitleText("Add " + _areaType.name);
        _topBar.setInfoText("Drag on map to draw area");
        _topBar.setSummaryText("");

        _featureLineLatLng.clear();
        _featureLinePoints.clear();

        // Trimming releases the storage left by a large previous drawing.
        _featureLineLatLng.trimToSize();
        _featureLinePoints.trimToSize();

        _existingArea = null;

        _history.clear();
        _history.add(new ArrayList<>());

        _state = PF_EditorState.None;
        invalidate();
    }

    /**
     * Regenerates every screen point from its LatLng so the two lists stay aligned by index; call
     * it after any change made only to `_featureLineLatLng`.
     */
    private void invalidateFeatureLinePoints() {
        _featureLinePoints.clear();
        int n = _featureLineLatLng.size();

        for (int i = 0; i < n; i++) {
            _featureLinePoints.add(_listener.getPoint(_featureLineLatLng.get(i)));
        }

        invalidate();
    }

    /**
     * Same rebuild for the stroke, keeping `_drawnLinePoints` aligned with `_drawnLineLatLng`.
     */
    private void invalidateDrawnLinePoints() {
        _drawnLinePoints.clear();
        int n = _drawnLineLatLng.size();

        for (int i = 0; i < n; i++) {
            _drawnLinePoints.add(_listener.getPoint(_drawnLineLatLng.get(i)));
        }

        invalidate();
    }

    /**
     * Closed in screen space: more than two points, with the first and last on the same pixel.
     */
    private boolean coordsAreClosed() {
        if (_featureLinePoints.size() <= 2) {
            return false;
        }

        return _featureLinePoints.get(0).equals(_featureLinePoints.get(_featureLinePoints.size() - 1));
    }

    /**
     * Splices the stroke between the join vertex `_indexOfIntercept` and the crossing at
     * `interceptIndex`. The stroke must hold at least two LatLngs; its last one lies past the
     * crossing and is replaced by the crossing itself.
     */
    private void replaceSection(final LatLng intercept, int interceptIndex) {
        boolean featureIsClosed = coordsAreClosed();

        // A vertex that exactly matches the crossing is removed, because the stroke copy re-adds
        // it at its end. The join index shifts down if it sat after that vertex.
        if (_featureLineLatLng.get(interceptIndex).equals(intercept)) {
            // This is actually an existing point that we should reuse
            _featureLineLatLng.remove(interceptIndex);
            if (_indexOfIntercept > interceptIndex) {
                _indexOfIntercept--;
            }
        }

        List<LatLng> drawnLineCopy = new ArrayList<>(_drawnLineLatLng.size());
        drawnLineCopy.addAll(_drawnLineLatLng.subList(0, _drawnLineLatLng.size() - 1));

        if (!intercept.equals(drawnLineCopy.get(drawnLineCopy.size() - 1))) {
            drawnLineCopy.add(intercept);
        }

        // On a closed ring there are two candidate polygons, each using the stroke as one side and
        // one of the two perimeter arcs between join and crossing; the longer perimeter wins. With
        // join 2, crossing 5, a 9-entry ring and a 4-point stroke copy, the first candidate is
        // entries 0-1, the stroke and 5-8 (10 entries), and the second is entries 2-4 plus the
        // reversed stroke (7).
        if (featureIsClosed) {
            // We have a closed loop provided and a new line has been drawn
            List<LatLng> newFeatureCopy;
            List<LatLng> oldFeatureCopy;

            if (interceptIndex > _indexOfIntercept) {
                newFeatureCopy = new ArrayList<>(
                                _indexOfIntercept + drawnLineCopy.size()
                                                + _featureLineLatLng.size() - interceptIndex);

                newFeatureCopy
                                .addAll(_featureLineLatLng.subList(0, _indexOfIntercept));
                newFeatureCopy.addAll(drawnLineCopy);
                newFeatureCopy.addAll(_featureLineLatLng.subList(interceptIndex,
                                _featureLineLatLng.size()));

                PF_GeomUtil.reverse(drawnLineCopy);
                oldFeatureCopy = new ArrayList<>(
                                interceptIndex - _indexOfIntercept + drawnLineCopy.size());
                oldFeatureCopy
                                .addAll(_featureLineLatLng.subList(_indexOfIntercept,
                                                interceptIndex));
                oldFeatureCopy.addAll(drawnLineCopy);
            } else {
                newFeatureCopy = new ArrayList<>(
                                drawnLineCopy.size() + _indexOfIntercept - interceptIndex + 1);
                newFeatureCopy.addAll(drawnLineCopy);
                newFeatureCopy
                                .addAll(_featureLineLatLng.subList(interceptIndex,
                                                _indexOfIntercept + 1));

                PF_GeomUtil.reverse(drawnLineCopy);

                oldFeatureCopy = new ArrayList<>(
                                drawnLineCopy.size() + interceptIndex + _featureLineLatLng.size()
                                                - _indexOfIntercept - 1);
                oldFeatureCopy.addAll(_featureLineLatLng.subList(0, interceptIndex));

                oldFeatureCopy.addAll(drawnLineCopy);
                oldFeatureCopy
                                .addAll(_featureLineLatLng.subList(_indexOfIntercept + 1,
                                                _featureLineLatLng.size()));
            }

            double newFeatureDistance = PF_DistanceFormat.getDistance(newFeatureCopy);
            double oldFeatureDistance = PF_DistanceFormat.getDistance(oldFeatureCopy);

            if (newFeatureDistance > oldFeatureDistance) {
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(newFeatureCopy);
            } else {
                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(oldFeatureCopy);
            }
        } else {
            // An open line has no alternative: the stroke replaces the stretch between the two
            // indexes, reversed when the crossing comes first so the order stays consistent.
            if (interceptIndex > _indexOfIntercept) {
                // We need to reuseFeature those points after intersection

                List<LatLng> featureCopy = new ArrayList<>(_featureLineLatLng);

                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(featureCopy.subList(0, _indexOfIntercept));
                _featureLineLatLng.addAll(drawnLineCopy);
                _featureLineLatLng
                                .addAll(featureCopy.subList(interceptIndex, featureCopy.size()));

            } else {
                // We need to reuseFeature those points before the interception, so first lets swap the order of things
                PF_GeomUtil.reverse(drawnLineCopy);
                List<LatLng> featureCopy = new ArrayList<>(_featureLineLatLng);

                _featureLineLatLng.clear();
                _featureLineLatLng.addAll(featureCopy.subList(0, interceptIndex));
                _featureLineLatLng.addAll(drawnLineCopy);
                _featureLineLatLng
                                .addAll(featureCopy.subList(_indexOfIntercept + 1, featureCopy.size()));
            }
        }

        // The crossing becomes the new join (first matching entry), so the next crossing splices
        // from here.
        _indexOfIntercept = _featureLineLatLng.indexOf(intercept);

        invalidateFeatureLinePoints();
    }

    ///////////////////////////////////////////////////

    private void updateHighlightText() {
        // Shows the live perimeter and area while the finger is down.
        _topBar.setHighlightText(secondaryText());
    }

    ///////////

    // Returns the index of the closest line.
    private int snapFromLine(final Point where) {
        // Finds the nearest perimeter segment or vertex within SNAP_FROM_THRESHOLD, keeping only
        // candidates strictly closer than the best so far. A degenerate segment is measured to its
        // point.
        int returnValue = -1;
        double snapDistance = SNAP_FROM_THRESHOLD;
        Point snapPoint = null;

        for (int i = 0; (i < _featureLinePoints.size() - 1); i++) {
            Point p1 = _featureLinePoints.get(i);
            Point p2 = _featureLinePoints.get(i + 1);
            int thisIndex = i;

            double thisDistance;
            if (p1.equals(p2)) {
                thisDistance = PF_GeomUtil.distanceTo(p1, where);
            } else {
                thisDistance = PF_GeomUtil.distanceToLine(p1, p2, where);

                if ((thisDistance > SNAP_FROM_THRESHOLD) || (thisDistance >= snapDistance)) {
                    continue;
                }

                // `a` and `b` are the distances from p1 and p2 to the foot of the perpendicular,
                // by Pythagoras; `c` is the segment length.
                double a = Math.sqrt(
                                Math.pow(PF_GeomUtil.distanceTo(p1, where), 2) - Math.pow(thisDistance,
                                                2));
                double b = Math.sqrt(
                                Math.pow(PF_GeomUtil.distanceTo(p2, where), 2) - Math.pow(thisDistance,
                                                2));
                double c = PF_GeomUtil.distanceTo(p1, p2);

                // A foot beyond p2 (a larger than both b and c) snaps to p2 with index i + 1; a
                // foot before p1 snaps to p1. Otherwise the foot lies on the segment. For p1
                // (0,0), p2 (20,0) and touch (5,3): a = 5, b = 15, c = 20, so the foot (5,0) is
                // recorded.
                if ((a > b) && (a > c)) {
                    thisDistance = PF_GeomUtil.distanceTo(p2, where);
                    thisIndex = i + 1;
                } else if ((b > a) && (b > c)) {
                    thisDistance = PF_GeomUtil.distanceTo(p1, where);
                } else {
                    double x = p1.x + (p2.x - p1.x) * a / c;
                    double y = p1.y + (p2.y - p1.y) * a / c;

                    snapPoint = new Point((int) x, (int) y);
                }
            }

            if ((thisDistance > SNAP_FROM_THRESHOLD) || (thisDistance >= snapDistance)) {
                continue;
            }

            snapDistance = thisDistance;
            returnValue = thisIndex;
        }

        // A recorded projection is inserted after the returned index in both lists, converted to a
        // LatLng. It is skipped when the best distance is zero, meaning the touch is already on
        // the line.
        if ((snapPoint == null) || (snapDistance <= 0)) {
            return returnValue;
        }

        _featureLinePoints.add(returnValue + 1, snapPoint);
        _featureLineLatLng.add(returnValue + 1, _listener.getLatLng(snapPoint));

        return returnValue;
    }

    /**
     * Vibrates for the given number of milliseconds when the device has a vibrator.
     */
    private void vibrate(final int pattern) {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(pattern);
        }
    }

    /**
     * Builds "Perimeter: … Area: …", separated by three spaces, from the feature LatLngs, with
     * each value localized to the user's units.
     */
    private String secondaryText() {
        double meters = PF_DistanceFormat.getDistance(_featureLineLatLng);
        String text = "Perimeter: " + PF_DistanceFormat.localizedUnits(getContext(), meters);

        double areaSqMetres = PF_AreaFormat.getArea(_featureLineLatLng);
        text = text + "   " + "Area: " + PF_AreaFormat.localizedUnits(getContext(), areaSqMetres);

        return text;
    }
}
