/*
 * Draws one map area, given as a vertex array, with paints chosen by its area type. Callers set
 * the canvas and scale first. drawArea then takes the outline, line and fill-colour paints from a
 * PF_LineStyles built for the current scale and passes them, with the vertices, to the single
 * PF_LineCanvas that every call shares. Area types that have a fill also get a tiled bitmap
 * pattern loaded from the app's drawables.
 */
package com.brivero.pocketfire.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.component.map.type.PF_MapAreaType;

public class PF_AreaRender {

   private final Context _context;
   /**
    * Replaced by setScale, because a PF_LineStyles fixes each paint's stroke width when that paint
    * is first built.
    */
   private       PF_LineStyles styles;

   /**
    * Kept so that setScale rebuilds the styles only when the value actually changes.
    */
   private float scale;
   private final PF_LineCanvas lineCanvas;

   public PF_AreaRender(Context context) {
      this._context = context;
      this.lineCanvas = new PF_LineCanvas();
      styles = new PF_LineStyles(1);
      scale = 1;
     }

   public void setScale(float scale) {
      if (this.scale != scale) {
         styles = new PF_LineStyles(scale);
         this.scale = scale;
      }
   }

   /**
    * Forwards the canvas to the shared line canvas that every later drawArea call draws through.
    */
   public void setCanvas(Canvas canvas){
      lineCanvas.setCanvas(canvas);
   }


   /**
    * A fill of 0 means the area type's own colour is used. Filled types get a pattern paint plus
    * large outline, medium line and small fill-colour strokes. ProbableSearchArea moves each
    * stroke up one size (giant, large, medium) and gets no pattern. All other types use large,
    * medium and small strokes. Any exception is logged and this area is left undrawn.
    */
   @SuppressWarnings("SuspiciousNameCombination")
   public void drawArea(Point[] vertex, int size, int vertexSize, PF_MapAreaType areaType, int fill, int line, int outline) {

      try {
         if (fill == 0) {
            fill = areaType.color;
         }

         if (areaType.hasFill()) {
            // The drawable name comes from the type's value cast to int, so a value of 3.0 gives
            // "fill3". The bitmap is decoded again on every call.
            String uri = "fill" + (int) areaType.value;
            int imageResource = _context.getResources().getIdentifier(uri, "drawable", _context.getPackageName());
            Bitmap bm = BitmapFactory.decodeResource(_context.getResources(), imageResource);
            Paint fillPaint = new Paint();
            // REPEAT on both axes tiles the image in both directions.
            BitmapShader bitmapShader = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            fillPaint.setShader(bitmapShader);
            lineCanvas.drawArea(vertex, size, vertexSize, fillPaint, styles.getLargeLine(outline), styles.getMediumLine(line), styles.getSmallLine(fill));
         } else if (areaType == PF_MapAreaType.ProbableSearchArea) {
            lineCanvas.drawArea(vertex, size, vertexSize, styles.getGiantLine(outline), styles.getLargeLine(line), styles.getMediumLine(fill));
         } else {
            lineCanvas.drawArea(vertex, size, vertexSize, styles.getLargeLine(outline), styles.getMediumLine(line), styles.getSmallLine(fill));
         }

      } catch (Exception e) {
         PF_Log.e(this, e);
      }
   }
}
