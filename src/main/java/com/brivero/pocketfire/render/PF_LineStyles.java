/*
 * Hands out Paint objects for stroked lines of seven widths and one solid fill. Each is built
 * lazily and then reused. A getter builds its Paint once, with anti-aliasing, round caps and
 * joins, source-over blending and a width equal to a base width times the scale held at that
 * moment. On every call it only sets the colour and returns the same instance. A returned Paint is
 * therefore shared: a later call to the same getter recolours it, so any two colours needed at the
 * same time must come from different getters.
 */
package com.brivero.pocketfire.render;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class PF_LineStyles {
  private Paint smallLine = null;
  private Paint mediumLine = null;
  private Paint largeLine = null;
  private Paint giantLine = null;
  private Paint smallDropLine = null;
  private Paint mediumDropLine = null;
  private Paint largeDropLine = null;
  private Paint fill = null;

  /**
   * One SRC_OVER transfer mode is shared by every stroke paint, so strokes draw normally over what
   * is already on the canvas.
   */
  private PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

  /**
   * This factor is read only when a paint is first built.
   */
  private float scale;

  public PF_LineStyles(float scale){
    this.scale = scale;
  }

  /**
   * The base width is 2 px. For example, at scale 1.5 the stroke is 3 px.
   */
  public Paint getSmallLine(int colour) {
    if (smallLine == null) {
      smallLine = new Paint();
      smallLine.setAntiAlias(true);
      smallLine.setStrokeWidth(2f*scale);
      smallLine.setStrokeCap(Paint.Cap.ROUND);
      smallLine.setStrokeJoin(Paint.Join.ROUND);
      smallLine.setStyle(Paint.Style.STROKE);
      smallLine.setXfermode(mode);
      smallLine.setTextAlign(Paint.Align.CENTER);
    }
    smallLine.setColor(colour);
    return smallLine;
  }

  /**
   * The base width is 6 px, so it is 12 px at scale 2.
   */
  public Paint getMediumLine(int colour) {
    if (mediumLine == null) {
      mediumLine = new Paint();
      mediumLine.setAntiAlias(true);
      mediumLine.setStrokeWidth(6f*scale);
      mediumLine.setStrokeCap(Paint.Cap.ROUND);
      mediumLine.setStrokeJoin(Paint.Join.ROUND);
      mediumLine.setStyle(Paint.Style.STROKE);
      mediumLine.setXfermode(mode);
      mediumLine.setTextAlign(Paint.Align.CENTER);

     }
    mediumLine.setColor(colour);
    return mediumLine;
  }

  /**
   * The base width is 10 px. PF_AreaRender uses it for outlines on most area types.
   */
  public Paint getLargeLine(int colour) {
    if (largeLine == null) {
      largeLine = new Paint();
      largeLine.setAntiAlias(true);
      largeLine.setStrokeWidth(10f*scale);
      largeLine.setStrokeCap(Paint.Cap.ROUND);
      largeLine.setStrokeJoin(Paint.Join.ROUND);
      largeLine.setStyle(Paint.Style.STROKE);
      largeLine.setXfermode(mode);
      largeLine.setTextAlign(Paint.Align.CENTER);
    }
    largeLine.setColor(colour);
    return largeLine;
  }

  /**
   * The base width is 14 px, the widest of the plain lines. At scale 2 it is 28 px.
   */
  public Paint getGiantLine(int colour) {
    if (giantLine == null) {
      giantLine = new Paint();
      giantLine.setAntiAlias(true);
      giantLine.setStrokeWidth(14f*scale);
      giantLine.setStrokeCap(Paint.Cap.ROUND);
      giantLine.setStrokeJoin(Paint.Join.ROUND);
      giantLine.setStyle(Paint.Style.STROKE);
      giantLine.setXfermode(mode);
      giantLine.setTextAlign(Paint.Align.CENTER);
    }
    giantLine.setColor(colour);
    return giantLine;
  }


  /**
   * Unlike the line getters, this sets no stroke width or transfer mode, so the scale does not
   * affect it. It fills shapes in the given colour.
   */
  public Paint getFill(int colour) {
    if (fill == null) {
      fill = new Paint();
      fill.setStyle(Paint.Style.FILL);
      fill.setAntiAlias(true);
      fill.setTextAlign(Paint.Align.CENTER);
     }
    fill.setColor(colour);
    return fill;
  }


  /**
   * The drop lines are a wider series with base widths of 16, 20 and 24 px. This one is 16 px, or
   * 32 px at scale 2.
   */
  public Paint getSmallDropLine(int colour) {
    if (smallDropLine == null) {
      smallDropLine = new Paint();
      smallDropLine.setAntiAlias(true);
      smallDropLine.setStrokeWidth(16f*scale);
      smallDropLine.setStrokeCap(Paint.Cap.ROUND);
      smallDropLine.setStrokeJoin(Paint.Join.ROUND);
      smallDropLine.setStyle(Paint.Style.STROKE);
      smallDropLine.setXfermode(mode);
      smallDropLine.setTextAlign(Paint.Align.CENTER);
    }
    smallDropLine.setColor(colour);
    return smallDropLine;
  }

  /**
   * The base width is 20 px.
   */
  public Paint getMediumDropLine(int colour) {
    if (mediumDropLine == null) {
      mediumDropLine = new Paint();
      mediumDropLine.setAntiAlias(true);
      mediumDropLine.setStrokeWidth(20f*scale);
      mediumDropLine.setStrokeCap(Paint.Cap.ROUND);
      mediumDropLine.setStrokeJoin(Paint.Join.ROUND);
      mediumDropLine.setStyle(Paint.Style.STROKE);
      mediumDropLine.setXfermode(mode);
      mediumDropLine.setTextAlign(Paint.Align.CENTER);

    }
    mediumDropLine.setColor(colour);
    return mediumDropLine;
  }

  /**
   * The base width is 24 px, the widest paint here.
   */
  public Paint getLargeDropLine(int colour) {
    if (largeDropLine == null) {
      largeDropLine = new Paint();
      largeDropLine.setAntiAlias(true);
      largeDropLine.setStrokeWidth(24f*scale);
      largeDropLine.setStrokeCap(Paint.Cap.ROUND);
      largeDropLine.setStrokeJoin(Paint.Join.ROUND);
      largeDropLine.setStyle(Paint.Style.STROKE);
      largeDropLine.setXfermode(mode);
      largeDropLine.setTextAlign(Paint.Align.CENTER);
    }
    largeDropLine.setColor(colour);
    return largeDropLine;
  }

  /**
   * Only paints not yet built use the new factor. Paints already returned keep their widths.
   * PF_AreaRender builds a new PF_LineStyles instead when its scale changes.
   */
  public void setScale(float scale2) {
    this.scale = scale2;
  }
}
