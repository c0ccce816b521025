/*
 * Draws a bar with an optional icon on the left, up to three centred text blocks stacked in the
 * middle and a grey "X" on the right; when the highlight text is non-empty, it instead shows only
 * that text in white on black. The setters store values and request a new layout or redraw.
 * onMeasure builds the text layouts, the icon and cross boxes and the border and clip paths, and
 * onDraw only paints those cached results. So drawing reflects a text change only after a measure
 * pass has run. A touch listener shades the background while the bar is pressed and calls
 * performClick when the finger lifts inside it.
 */
package com.brivero.firemapper.component.line_editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivero.firemapper.R;
import com.brivero.pocketfire.profile.PF_Profile;

import java.util.Objects;

public class PF_TopBar extends ViewGroup {

    /**
     * Texts start empty because onMeasure and onDraw call length() on them, so every setter needs
     * a non-null string.
     */
    private String _titleText = "";
    private String _infoText = "";
    private String _summaryText = "";
    private String _highlightText = "";

    /**
     * Pixel sizes are converted once from dp in the constructor and never change afterwards.
     */
    private final int _padding;
    private final int _linePadding;
    private final int _iconSize;
    /**
     * Caps the measured width; hitting this cap also switches the border to the rounded-corner
     * shape.
     */
    private final int _maxWidth;

    private final Paint _backgroundPaint = new Paint();
    private final Paint _borderPaint = new Paint();
    private final TextPaint _titlePaint = new TextPaint();
    private final TextPaint _infoPaint = new TextPaint();
    private final TextPaint _summaryPaint = new TextPaint();
    private final TextPaint _crossPaint = new TextPaint();
    private final TextPaint _highlightPaint = new TextPaint();

    /**
     * Rebuilt in onMeasure only for non-empty text, so a layout from earlier text can remain after
     * the text is cleared; onDraw therefore checks the text length as well as null.
     */
    private StaticLayout _titleLayout;
    private StaticLayout _infoLayout;
    private StaticLayout _summaryLayout;
    private StaticLayout _highlightLayout;
    private Drawable _iconDrawable;

    /**
     * Set in onMeasure and read in onDraw; both are emptied in highlight mode.
     */
    private final Rect _iconRect = new Rect();
    private final Rect _crossRect = new Rect();

    /**
     * _isHighlighted tracks whether the highlight text is non-empty and makes the background
     * black; _isSelected tracks whether the bar is currently pressed.
     */
    private boolean _isHighlighted = false;
    private boolean _isSelected = false;

    /**
     * Offsets computed in onMeasure that onDraw uses to translate the canvas before drawing each
     * text layout.
     */
    int _textLeft;
    int _titleTop;
    int _infoTop;
    int _summaryTop;

    /**
     * _borderPath is stroked in grey, while _clipPath is both filled as the background and used as
     * the clip for everything drawn after it.
     */
    private final Path _borderPath;
    private final Path _clipPath;

    public PF_TopBar(Context context) {
        this(context, null);
    }

    public PF_TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PF_TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setId(R.id.top_bar);

        // Large displays get a bigger icon, a wider cap and larger text.
        boolean largeDisplay = PF_Profile.getInstance(context).isLargeDisplay();

        DisplayMetrics dimen = getContext().getResources().getDisplayMetrics();
        // For example, at density 2.0 this gives 16 px, and a 30 dp icon on a normal display
        // becomes 60 px.
        _padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                dimen);
        _linePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                dimen);
        _iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, largeDisplay ? 40 : 30,
                dimen);
        _maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, largeDisplay ? 500 : 400,
                dimen);

        // Text sizes use sp, so they follow the user's font scale as well as the density.
        _titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 22 : 15,
                dimen));
        _titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        _titlePaint.setColor(Color.BLACK);
        _titlePaint.setAntiAlias(true);

        _infoPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 22 : 15,
                dimen));
        _infoPaint.setColor(Color.BLACK);
        _infoPaint.setAntiAlias(true);

        _summaryPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 22 : 15,
                dimen));
        _summaryPaint.setColor(Color.BLACK);
        _summaryPaint.setAntiAlias(true);

        _crossPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 26 : 18,
                dimen));
        _crossPaint.setColor(Color.GRAY);
        _crossPaint.setAntiAlias(true);

        _highlightPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, largeDisplay ? 26 : 18,
                dimen));
        _highlightPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        _highlightPaint.setColor(Color.WHITE);
        _highlightPaint.setAntiAlias(true);
        _borderPath = new Path();
        _clipPath = new Path();

        _backgroundPaint.setStyle(Paint.Style.FILL);
        _backgroundPaint.setColor(Color.WHITE);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setColor(Color.GRAY);
        _borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                dimen));

        // ViewGroup skips onDraw by default; without this call nothing would be painted.
        setWillNotDraw(false);

        // Returning true consumes every event, so the view keeps receiving the MOVE and UP of a
        // gesture that started here; other actions do nothing.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    onTouchStart();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    onTouchEnd(new Point((int) event.getX(), (int) event.getY()));
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    onTouchMove(new Point((int) event.getX(), (int) event.getY()));
                }
                return true;
            }
        });
    }

    /**
     * The icon does not affect size, so a redraw is enough here, unlike the text setters.
     */
    public void setIconDrawable(Drawable drawable) {
        if (Objects.equals(drawable, _iconDrawable)) {
            return;
        }
        _iconDrawable = drawable;
        invalidate();
    }

    /**
     * Text can change the height, so a full measure pass is requested.
     */
    public void setTitleText(String title) {
        if (Objects.equals(title, _titleText)) {
            return;
        }
        _titleText = title;
        requestLayout();
    }

    public void setInfoText(String info) {
        if (Objects.equals(info, _infoText)) {
            return;
        }
        _infoText = info;
        requestLayout();
    }

    public void setSummaryText(String summary) {
        if (Objects.equals(summary, _summaryText)) {
            return;
        }
        _summaryText = summary;
        requestLayout();
    }

    public void setHighlightText(String highlightText) {
        if (Objects.equals(highlightText, _highlightText)) {
            return;
        }
        _highlightText = highlightText;
        // The background colour changes only when highlight mode turns on or off, and the
        // highlight colour overrides any pressed shading.
        boolean isHighlighted = _highlightText.length() > 0;
        if (isHighlighted != _isHighlighted) {
            _isHighlighted = isHighlighted;
            _backgroundPaint.setColor(isHighlighted ? Color.BLACK : Color.WHITE);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // resolveSize(0, spec) returns the spec's size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED; the result is then capped at _maxWidth.
        int width = resolveSize(0, widthMeasureSpec);
        if (width > _maxWidth) {
            width = _maxWidth;
        }
        int y = _padding;

        int height;
        // In highlight mode the height is the padding, plus the highlight text height, plus the
        // padding again, and the icon and cross are not shown.
        if (_highlightText.length() > 0) {
            _highlightLayout = new StaticLayout(_highlightText, _highlightPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
            y += _highlightLayout.getHeight() + _padding;
            height = y;
            _iconRect.setEmpty();
            _crossRect.setEmpty();
        } else {
            _highlightLayout = null;
            // getTextBounds overwrites the rect with the glyph bounds of "X" relative to its
            // baseline; offsetTo then sets the left edge to one extra cross width plus padding in
            // from the right and the top to 0.
            _crossRect.set(0, 0, 100, 100);
            _crossPaint.getTextBounds("X", 0, 1, _crossRect);
            _crossRect.offsetTo(width - _crossRect.width() * 2 - _padding, 0);
            // For example, with width 800, icon 60, cross 20 and padding 16, the text width is
            // 800-60-40-64=636 and _textLeft is 92. The text then ends at 728, just before the
            // cross at 744.
            int textWidth = width - _iconSize - 2 * _crossRect.width() - 4 * _padding;
            _textLeft = _iconSize + 2 * _padding;

            // Blocks stack top to bottom, each followed by _linePadding, which is also added after
            // the last block.
            if (_titleText.length() > 0) {
                _titleLayout = new StaticLayout(_titleText, _titlePaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                _titleTop = y;
                y += _titleLayout.getHeight() + _linePadding;
            }
            if (_infoText.length() > 0) {
                _infoLayout = new StaticLayout(_infoText, _infoPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                _infoTop = y;
                y += _infoLayout.getHeight() + _linePadding;
            }
            if (_summaryText.length() > 0) {
                _summaryLayout = new StaticLayout(_summaryText, _summaryPaint, textWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
                _summaryTop = y;
                y += _summaryLayout.getHeight() + _linePadding;
            }

            // The bar must be tall enough for the icon plus padding, and the icon is centred
            // vertically. For example, with y=100, padding 16 and icon 60, the height is
            // max(100,92)=100 and the icon top is 20.
            height = Math.max(y, _padding * 2 + _iconSize);
            _iconRect.set(_padding, (height - _iconSize) / 2, _padding + _iconSize, (height - _iconSize) / 2 + _iconSize);
            // Moves the cross box down so it is vertically centred; onDraw uses its bottom as the
            // text baseline.
            _crossRect.offset(0, (height - _crossRect.height()) / 2);
        }

        // Rounded bottom corners when capped at the maximum width, a plain bottom line otherwise
        if (width == _maxWidth) {
            // The border is inset by 1 px so the stroke stays inside the view and is left open at
            // the top. Each arcTo draws a quarter circle of radius _padding, joined to the
            // previous point by a straight line.
            _borderPath.rewind();
            _borderPath.moveTo(1, 0);
            _borderPath.arcTo(new RectF(1, height - _padding * 2 - 1, 2 * _padding, height - 1), 180, -90);
            _borderPath.arcTo(new RectF(width - _padding * 2 - 1, height - _padding * 2 - 1, width - 1, height - 1), 90, -90);
            _borderPath.lineTo(width - 1, 0);
            _clipPath.rewind();
            _clipPath.moveTo(0, 0);
            _clipPath.arcTo(new RectF(0, height - _padding * 2, 2 * _padding, height), 180, -90);
            _clipPath.arcTo(new RectF(width - _padding * 2, height - _padding * 2, width, height), 90, -90);
            _clipPath.lineTo(width, 0);
            _clipPath.lineTo(0, 0);
        } else {
            // Below the cap, only a bottom line is stroked and the clip is the full rectangle.
            _borderPath.rewind();
            _borderPath.moveTo(1, height - 1);
            _borderPath.lineTo(width - 1, height - 1);
            _clipPath.rewind();
            _clipPath.moveTo(0, 0);
            _clipPath.lineTo(0, height);
            _clipPath.lineTo(width, height);
            _clipPath.lineTo(width, 0);
            _clipPath.lineTo(0, 0);
        }

        // Only the height is resolved here; the width stays capped even if the parent gave an
        // exact larger size.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));

    }

    /**
     * The bar has no child views, so there is nothing to position.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw the background
        canvas.drawPath(_clipPath, _backgroundPaint);
        // Clipping after filling keeps the text and icon inside the rounded shape.
        canvas.clipPath(_clipPath);
        if (_highlightText.length() > 0 && _highlightLayout != null) {
            canvas.save();
            // The highlight layout was built at the measured width, so this centring offset is
            // normally 0.
            canvas.translate((getMeasuredWidth() - _highlightLayout.getWidth()) / 2f, _padding);
            _highlightLayout.draw(canvas);
            canvas.restore();
        } else {
            canvas.drawPath(_borderPath, _borderPaint);
            // Draw the title
            if (_titleText.length() > 0 && _titleLayout != null) {
                canvas.save();
                canvas.translate(_textLeft, _titleTop);
                _titleLayout.draw(canvas);
                canvas.restore();
            }
            if (_infoText.length() > 0 && _infoLayout != null) {
                canvas.save();
                canvas.translate(_textLeft, _infoTop);
                _infoLayout.draw(canvas);
                canvas.restore();
            }
            // Draw the summary
            if (_summaryText.length() > 0 && _summaryLayout != null) {
                canvas.save();
                canvas.translate(_textLeft, _summaryTop);
                _summaryLayout.draw(canvas);
                canvas.restore();
            }
            if (_iconDrawable != null) {
                // Bounds come from onMeasure and are applied on each draw before painting.
                _iconDrawable.setBounds(_iconRect);
                _iconDrawable.draw(canvas);
            }

            // Draw the cross at the right, vertically centred
            canvas.drawText("X", _crossRect.left, _crossRect.bottom, _crossPaint);
        }
    }

    /**
     * A press shades the bar and gives a 30 ms vibration when a vibrator service is available.
     */
    private void onTouchStart() {
        setIsSelected(true);
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(30);
        }
    }

    private void onTouchMove(Point point) {
        // The bounds check uses view-local coordinates and is inclusive, so sliding out removes
        // the shading and sliding back in restores it.
        if (point.x >= 0 && point.y >= 0 && point.x <= getWidth() && point.y <= getHeight()) {
            setIsSelected(true);
        } else {
            setIsSelected(false);
        }
    }

    private void onTouchEnd(Point point) {
        // The click fires only on a release inside the bar, which lets the user cancel by dragging
        // away.
        setIsSelected(false);
        if (point.x >= 0 && point.y >= 0 && point.x <= getWidth() && point.y <= getHeight()) {
            performClick();
        }
    }

    /**
     * The redraw happens only on an actual change. In highlight mode the black background is kept
     * and press shading is skipped, although the state is still tracked.
     */
    private void setIsSelected(boolean isSelected) {
        if (_isSelected != isSelected) {
            _isSelected = isSelected;
            if (!_isHighlighted) {
                _backgroundPaint.setColor(isSelected ? 0xffeeeeee : Color.WHITE);
                invalidate();
            }
        }
    }
}
