/*
 * Turns each map line type into a fixed series of stroke passes, drawn through one PF_LineCanvas
 * with paints from a PF_LineStyles built for the current scale. Callers give the renderer an
 * Android Canvas with setCanvas and may set the scale. They then call drawLine with a point array,
 * a start and end index and three colours. drawLine chooses the pattern for the line type and
 * multiplies every pattern length by the scale. It usually paints with the large paint first and
 * the small paint or fill last, so narrower strokes sit on top. A few types change widths or caps
 * on the shared paints for one pass and set them back before leaving their case, and any exception
 * while drawing is logged instead of thrown.
 */
package com.brivero.pocketfire.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import androidx.core.graphics.ColorUtils;

import com.brivero.firemapper.PF_Log;
import com.brivero.firemapper.R;
import com.brivero.firemapper.component.map.type.PF_MapLineType;

/**
 * One instance owns one line canvas for its whole life but swaps its style set when the scale
 * changes, so the paints fetched during drawLine are built for the same scale that multiplies the
 * pattern lengths.
 */
public class PF_LineRender {

    /**
     * Used here only to load drawable resources for the image-based aerial ignition lines.
     */
    private final Context _context;
    /**
     * Created once and never replaced; setCanvas only retargets it, so every pattern call in this
     * class goes through this one object.
     */
    private final PF_LineCanvas lineCanvas;
    /**
     * Not final because setScale swaps in a new style set; any width or cap change made on the old
     * set's paints is dropped along with it.
     */
    private PF_LineStyles styles;
    /**
     * Multiplier for every length handed to the line canvas, and the value the current styles were
     * built with; both start at 1.
     */
    private float scale;

    /**
     * Starts at scale 1 with a matching style set, so drawLine can run before setScale is ever
     * called.
     */
    public PF_LineRender(Context context) {
        this._context = context;
        this.lineCanvas = new PF_LineCanvas();
        this.styles = new PF_LineStyles(1f);
        this.scale = 1f;
    }

    public void setScale(float scale) {
        // The exact float comparison skips the rebuild on repeated calls with the same value and
        // keeps the existing paints; setScale(2f) twice builds one style set, while 2f then
        // 2.0001f builds two.
        if (this.scale != scale) {
            this.styles = new PF_LineStyles(scale);
            this.scale = scale;
        }

    }

    /**
     * Forwards the target canvas to the single line canvas that every drawing pass in this class
     * goes through; the renderer keeps no canvas of its own.
     */
    public void setCanvas(Canvas canvas) {
        lineCanvas.setCanvas(canvas);
    }

    /**
     * Draws the points between start and end in the style of lineDef. start and end reach every
     * line canvas call unchanged, so their meaning and range checks belong there. The three
     * colours feed the small, medium and large paints or the fill of the chosen pattern, though
     * some types shift them one size or mix in fixed colours. Nothing is returned and failures are
     * only logged.
     */
    public void drawLine(Point[] localPoints, int start, int end, PF_MapLineType lineDef, int colourSmall, int colourMedium, int colourLarge) {

        // A null array returns before the colour fallback or any paint lookup, so nothing is drawn
        // and nothing is logged.
        if (localPoints == null) {
            return;
        }
        // Everything below runs inside this try, including the lineDef lookups. A null lineDef or
        // a failure in any pass is caught at the end and logged, and the method returns normally
        // with no undo of passes already issued.
        try {

            // No explicit colour: use the line type's default
            if (colourSmall == 0) {
                // Only the small colour falls back; medium and large are used exactly as passed.
                // Because 0 is the fallback marker, a fully transparent black small colour (ARGB
                // 0) cannot be requested and becomes the type's own colour instead.
                colourSmall = lineDef.color;
            }

            // Most cases follow one layering rule: the pass with the large paint comes first, then
            // medium, then the small paint or fill. Each narrower stroke is therefore drawn over
            // the wider one beneath it.
            switch (lineDef) {

                // Five types share one dash pattern with all three paint sizes; its lengths 18, 0
                // and 18 are scaled, so at scale 1.5 the call receives 27, 0 and 27.
                case PredictedFireEdge:
                case PredictedFireSpreadNZ:
                case PlannedFireLineUS:
                case Track:
                case PathOfLeastResistance: {
                    lineCanvas.drawDashLine(localPoints, start, end, 18 * scale, 0, 18 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                // Same three-paint dash call with a shorter pattern of 10, 0 and 8 times scale,
                // for example 20, 0 and 16 at scale 2.
                case RoadRepairUS: {
                    lineCanvas.drawDashLine(localPoints, start, end, 10 * scale, 0, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));

                    break;
                }
                // Dash call with 12, 0 and 18 times scale, so the first length is shorter than the
                // last, unlike the 18 and 18 of the fire edge types.
                case FenceLineUS: {

                    lineCanvas.drawDashLine(localPoints, start, end, 12 * scale, 0, 18 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                // The line and the H marks are both outlined with the large paint before either
                // inner pass, so the wide outline of a letter cannot cover the medium and small
                // strokes of the line. The inner letter pass then uses the medium stroke with the
                // small-colour fill. Letters are spaced 30*scale, and the 90 and true arguments
                // are the same for every completed letter type here.
                case CompletedHandLineUS: {
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "H",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "H",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));

                    break;
                }
                // Same four-pass layout as the completed hand line, with R as the mark.
                case CompletedRoadLineUS: {

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "R",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "R",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));

                    break;
                }
                // Draws only marks and no underlying line. The two-character text is placed every
                // 15*scale with the false flag, and all three paints go to one call rather than to
                // separate outline and inner passes.
                case HighlightedGeographicFeatureUS: {

                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 15 * scale, 90, false, "()",
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getFill(colourSmall));
                    break;
                }
                // Paints shift one size down here: colourLarge goes on the medium-width paint and
                // colourMedium on the small one, with the small colour as fill. The pattern
                // lengths are 3*scale and 20*scale.
                case GoingFireEdge:
                case InactiveFireEdge: {

                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 20 * scale,
                            styles.getMediumLine(colourLarge),
                            styles.getSmallLine(colourMedium),
                            styles.getFill(colourSmall));
                    break;
                }
                // The zigzag call takes the scale itself rather than precomputed lengths, so its
                // geometry is derived inside the line canvas.
                case CompletedFuelBreakUS: {

                    lineCanvas.drawZigZagLine(localPoints, start, end, scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                // The outline dotted pass uses 3*scale while the fill pass uses 2*scale, unlike
                // the other planned letter lines where both are 3*scale. The S marks sit every
                // 50*scale, farther apart than the 30*scale of the completed lines.
                case PlannedSecondaryLineUS: {

                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "S",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawDottedLine(localPoints, start, end, 2 * scale, 25 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "S",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));
                    break;
                }
                // Two layers, each a burnout pattern at 16*scale followed by a solid line. The
                // first layer uses the large and medium paints, and the second uses the small
                // paint and fill. It ends with a small black stroke that ignores all three passed
                // colours.
                case ActiveBurnoutUS: {

                    lineCanvas.drawActiveBurnout(localPoints, start, end, 16 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));


                    lineCanvas.drawActiveBurnout(localPoints, start, end, 16 * scale,
                            styles.getSmallLine(colourSmall),
                            styles.getFill(colourSmall));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getSmallLine(Color.BLACK));

                    break;
                }
                // The planned burnout pattern gets 16*scale and all four paints in a single call,
                // so its layering is decided inside the line canvas.
                case PlannedBurnoutUS: {
                    lineCanvas.drawPlannedBurnoutUS(localPoints, start, end, 16 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall),
                            styles.getFill(colourSmall));
                    break;
                }
                // Same single-call form as the planned burnout, with the completed pattern and the
                // same 16*scale length.
                case CompletedBurnoutUS: {

                    lineCanvas.drawCompletedBurnoutUS(localPoints, start, end, 16 * scale,
                            styles.getLargeLine(colourLarge), styles.getMediumLine(colourMedium), styles.getSmallLine(colourSmall), styles.getFill(colourSmall));
                    break;
                }
                // Each tier draws a solid line and then action-point dots with the lengths 6 and 9
                // times scale. The tiers run large first, then medium, then a black and small
                // inner stroke, and finally dots filled in the small colour.
                case ManagementActionPointUS: {
                    lineCanvas.drawSolidLine(localPoints, start, end, styles.getLargeLine(colourLarge));
                    lineCanvas.drawManagementActionPointDots(localPoints, start, end, 6 * scale,
                            9 * scale, styles.getLargeLine(colourLarge));

                    lineCanvas.drawSolidLine(localPoints, start, end, styles.getMediumLine(colourMedium));
                    // These narrow a paint that is shared by colour for the dots, then set it
                    // back to 6*scale for later lines that use the same medium colour.
                    styles.getMediumLine(colourMedium).setStrokeWidth(4 * scale);
                    lineCanvas.drawManagementActionPointDots(localPoints, start, end, 6 * scale,
                            9 * scale, styles.getMediumLine(colourMedium));

                    styles.getMediumLine(colourMedium).setStrokeWidth(6 * scale);
                    // Same narrowing for the black medium paint: it is set to 3*scale for the dark
                    // stroke under the small stroke, then reset to 6*scale after the call.
                    styles.getMediumLine(Color.BLACK).setStrokeWidth(3 * scale);
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(Color.BLACK),
                            styles.getSmallLine(colourSmall));

                    styles.getMediumLine(Color.BLACK).setStrokeWidth(6 * scale);
                    // Only the fill goes on the final dots, so their small-colour centres sit
                    // above every stroke drawn before them.
                    lineCanvas.drawManagementActionPointDots(localPoints, start, end, 6 * scale,
                            9 * scale, styles.getFill(colourSmall));

                    break;
                }

                // The control line and back burn types each delegate to a private helper that
                // forwards their scaled lengths and three paints.
                case ProposedControlLine: {
                    drawProposedControlLine(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                case CompletedControlLine: {

                    drawCompletedControlLine(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                case ProposedBackBurn: {

                    drawProposedBackBurn(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                // Three types share the completed back burn pattern.
                case FireEdgeUS:
                case CompletedBackBurn:
                case UncontrolledFirePerimeterNZ: {

                    drawCompletedBackBurn(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                // The machine track helper uses a single 6*scale length.
                case MachineTrack: {
                    drawMachineTrack(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                // Category 1 and 7 trails use identical four-stroke helpers that move each colour
                // up one paint size; see drawCat1Trail.
                case ImportantCat1Trail:
                case DormantCat1Trail:
                case EssentialCat1Trail: {

                    drawCat1Trail(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                case ImportantCat7Trail:
                case DormantCat7Trail:
                case EssentialCat7Trail: {


                    drawCat7Trail(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                // Category 9 draws three solid strokes and then a dark grey dotted fill where the
                // other trails have a solid grey centre.
                case ImportantCat9Trail:
                case EssentialCat9Trail:
                case DormantCat9Trail: {


                    drawCat9Trail(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;
                }
                // Drop lines stack five strokes. First comes a large dashed band in colourLarge,
                // then solid giant and large strokes, then medium and small dashed bands. A solid
                // medium stroke in colourSmall goes on top. The dash lengths are 32, 0 and 16
                // times scale, and here the innermost dashes are grey; the three drop types differ
                // only in that one colour.
                case FoamDropUS:
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getLargeDropLine(colourLarge));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getGiantLine(colourLarge),
                            styles.getLargeLine(colourMedium));
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getMediumDropLine(colourMedium),
                            styles.getSmallDropLine(Color.GRAY));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourSmall));

                    break;
                // The air tanker foam type is drawn as plain diamonds by drawFoamDropUS, not with
                // the five-stroke drop stack of the case above.
                case AirTankerFoamUS:
                    drawFoamDropUS(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;

                // Identical to FoamDropUS except that the innermost dashes use a fixed opaque ARGB
                // literal instead of grey.
                case RetardantDropUS:
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getLargeDropLine(colourLarge));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getGiantLine(colourLarge),
                            styles.getLargeLine(colourMedium));
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getMediumDropLine(colourMedium),
                            styles.getSmallDropLine(0xFFFF7777));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourSmall));


                    break;

                // Same stack again; only the colour literal of the innermost dashes differs.
                case WaterDropUS:
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getLargeDropLine(colourLarge));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getGiantLine(colourLarge),
                            styles.getLargeLine(colourMedium));
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getMediumDropLine(colourMedium),
                            styles.getSmallDropLine(0xFF00BBFF));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourSmall));

                    break;

                // Drawn as diamonds by drawRetardantDropUS, which puts the small colour on a line
                // paint where the foam helper uses a fill.
                case AirTankerRetardantUS:
                    drawRetardantDropUS(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;


                // The completed plow line reuses the completed letter layout, with P as the mark.
                case CompletedPlowLineUS: {
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "P",
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "P",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));


                    break;
                }
                // The planned dozer helper passes 8*scale and 12*scale; the completed one below
                // passes only 8*scale.
                case PlannedDozerLineUS:

                    drawPlannedDozerUS(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;

                case CompletedDozerLineUS:

                    drawCompletedDozerUS(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);

                    break;

                // Each tier draws diamonds with the arguments 8*scale, 32*scale, 0, 45 and 0
                // before its solid stroke, tier by tier from large to fill and small.
                case EscapeRouteUS:

                    lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 32 * scale, 0, 45, 0,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 32 * scale, 0, 45, 0,
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourMedium));

                    lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 32 * scale, 0, 45, 0,
                            styles.getFill(colourSmall));
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getSmallLine(colourSmall));

                    break;

                // A dotted outline with the large and medium paints and large-outlined H marks
                // every 50*scale come first. The fill dots and the inner H follow, and both dotted
                // passes use 3*scale.
                case PlannedHandLineUS: {

                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "H",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "H",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));
                    break;
                }
                // Two dash passes use the same three paints: first 38, 0 and 18 times scale, then
                // 47, 32 and 9 times scale.
                case OtherUS: {

                    lineCanvas.drawDashLine(localPoints, start, end, 38 * scale, 0,
                            18 * scale, styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));

                    lineCanvas.drawDashLine(localPoints, start, end, 47 * scale,
                            32 * scale, 9 * scale, styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                case TemporaryFlightRestrictionUS: {

                    // Square caps and wider strokes are set on the shared paints only for the
                    // single dash call below, then put back after it.
                    styles.getLargeLine(colourLarge).setStrokeCap(Paint.Cap.SQUARE);
                    styles.getMediumLine(colourMedium).setStrokeCap(Paint.Cap.SQUARE);
                    styles.getSmallLine(colourSmall).setStrokeCap(Paint.Cap.SQUARE);

                    // The widths step down by 4*scale, so at scale 1 the large paint shows 2 units
                    // beyond the medium on each side and the medium 2 units beyond the small.
                    styles.getLargeLine(colourLarge).setStrokeWidth(24 * scale);
                    styles.getMediumLine(colourMedium).setStrokeWidth(20 * scale);
                    styles.getSmallLine(colourSmall).setStrokeWidth(16 * scale);
                    // Dash lengths are 32, 0 and 16 times scale, the same pattern as the drop
                    // lines.
                    lineCanvas.drawDashLine(localPoints, start, end, 32 * scale, 0,
                            16 * scale, styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));

                    // Restore the shared paints to their usual caps and widths
                    styles.getLargeLine(colourLarge).setStrokeCap(Paint.Cap.ROUND);
                    styles.getMediumLine(colourMedium).setStrokeCap(Paint.Cap.ROUND);
                    styles.getSmallLine(colourSmall).setStrokeCap(Paint.Cap.ROUND);

                    styles.getLargeLine(colourLarge).setStrokeWidth(10 * scale);
                    styles.getMediumLine(colourMedium).setStrokeWidth(6 * scale);
                    styles.getSmallLine(colourSmall).setStrokeWidth(2 * scale);

                    break;
                }


                // Same layout as the planned hand line, with R as the mark.
                case PlannedRoadLineUS: {
                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "R",
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "R",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));
                    break;
                }
                // Uses the spacing-offset dotted variant in both the outline and fill passes, with
                // 50*scale spacing and an extra 25*scale argument. The P marks are placed every
                // 50*scale.
                case PlannedPlowLineUS: {
                    lineCanvas.drawDottedLineWithSpacingOffset(localPoints, start, end, 3 * scale, 50 * scale,
                            25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "P",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawDottedLineWithSpacingOffset(localPoints, start, end, 3 * scale, 50 * scale, 25 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "P",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));
                    break;
                }
                // Mixed construction uses M: dotted with marks every 50*scale when planned, solid
                // with marks every 30*scale when completed.
                case PlannedMixedConstructionLineUS: {
                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "M",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 25 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 50 * scale, 90, true, "M",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));
                    break;
                }
                case CompletedMixedConstructionLineUS: {
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "M",
                            styles.getLargeLine(colourLarge));

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 30 * scale, 90, true, "M",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));


                    break;
                }
                // Marks only, no line: the two-character text is placed every 15*scale, outlined
                // in large first and then drawn with the medium stroke and small fill.
                case PlannedFuelBreakUS: {
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 15 * scale, 90, true, "\u0245V",
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawLetterLine(localPoints, start, end, scale, 15 * scale, 90, true, "\u0245V",
                            styles.getMediumLine(colourMedium), styles.getFill(colourSmall));

                    break;
                }

                // Draws dots every 96*scale with all three paints, then two dash passes whose
                // small stroke is always black. The first uses 40, 18 and 8 times scale, the
                // second 88, 42 and 8 times scale. The manmade feature case below is identical.
                case HighlightedFeatureUS: {
                    lineCanvas.drawDottedLine(localPoints, start, end, 6 * scale, 96 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getFill(colourSmall));
                    lineCanvas.drawDashLine(localPoints, start, end, 40 * scale, 18 * scale, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(Color.BLACK));
                    lineCanvas.drawDashLine(localPoints, start, end, 88 * scale, 42 * scale, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(Color.BLACK));
                }
                break;

                case HighlightedManmadeFeatureUS: {
                    lineCanvas.drawDottedLine(localPoints, start, end, 6 * scale, 96 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getFill(colourSmall));
                    lineCanvas.drawDashLine(localPoints, start, end, 40 * scale, 18 * scale, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(Color.BLACK));
                    lineCanvas.drawDashLine(localPoints, start, end, 88 * scale, 42 * scale, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(Color.BLACK));
                }
                break;
                // Diamonds with all three paints in a single call, with no solid line.
                case AviationRouteUS: {

                    lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 32 * scale, 0, 45, 0,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getFill(colourSmall));
                    break;
                }
                // Draws solid large and medium strokes. A black stroke narrowed to 3*scale then
                // goes under the small stroke, so the small colour sits on a narrow black band.
                // The black paint is widened back to 6*scale afterwards.
                case AccessImprovedRoadUS: {
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium));
                    styles.getMediumLine(Color.BLACK).setStrokeWidth(3 * scale);
                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getMediumLine(Color.BLACK),
                            styles.getSmallLine(colourSmall));
                    styles.getMediumLine(Color.BLACK).setStrokeWidth(6 * scale);

                    break;
                }
                case UASLaunchAndRecoveryZoneUS: {

                    // Two staggered rows of diamonds per tier, both spaced 16*scale. The second
                    // row passes 8*scale and -4*scale where the first passes 0 and 4*scale, and
                    // the tiers run large, medium and fill in that order.
                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            0, 45, 4 * scale,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            8 * scale, 45, -4 * scale,
                            styles.getLargeLine(colourLarge));
                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            0, 45, 4 * scale,
                            styles.getMediumLine(colourMedium));
                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            8 * scale, 45, -4 * scale,
                            styles.getMediumLine(colourMedium));

                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            0, 45, 4 * scale,
                            styles.getFill(colourSmall));
                    lineCanvas.drawDiamonds(localPoints, start, end, 6 * scale, 16 * scale,
                            8 * scale, 45, -4 * scale,
                            styles.getFill(colourSmall));
                    break;
                }
                // Each New Zealand break type delegates to a helper with its own scaled lengths.
                case CompletedDozerBreakNZ:
                    drawCompletedDozerBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case PlannedDozerBreakNZ:
                    drawPlannedDozerBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case PlannedHandlineBreakNZ:
                    drawPlannedHandlineBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case PlannedRetardantBreakNZ:
                    drawPlannedRetardantBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case CompletedRetardantBreakNZ:
                    drawCompletedRetardantBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case CompletedHandlineBreakNZ:
                    drawCompletedHandlineBreakNZ(localPoints, start, end, scale, colourSmall, colourMedium, colourLarge);
                    break;
                case SectorLine:
                case DivisionLine: {
                    // colourSmall gets alpha 204 of 255, about 80% opaque, before drawing.
                    // colourMedium is not passed, because the helper puts the small colour on the
                    // medium paint and white on the small one.
                    drawSectorLine(localPoints, start, end, scale, ColorUtils.setAlphaComponent(colourSmall, 204), colourLarge);

                    break;
                }
                case WaterLine: {

                    // Dot-cross pattern with the lengths 8 and 25 times scale and all three
                    // paints.
                    lineCanvas.drawDotCrossLine(localPoints, start, end, 8 * scale, 25 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));


                    break;
                }
                case AreaUnknown:
                case AreaBurntArea: {

                    // Areas are filled in the small colour at alpha 50 of 255, roughly 20% opaque,
                    // and outlined with the small line paint; the medium and large colours are not
                    // used.
                    lineCanvas.drawArea(localPoints, start, end,
                            styles.getFill(ColorUtils.setAlphaComponent(colourSmall, 50)),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                case AerialHazardUS: {

                    // Calls the line canvas directly with 8*scale, not through
                    // drawAerialHazardLineUS, which passes 5*scale.
                    lineCanvas.drawAerialHazardLine(localPoints, start, end, 8 * scale,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
                    break;
                }
                // Aerial ignition types draw repeated images from a drawable resource rather than
                // strokes, so none of the three colours apply.
                case AerialIgnition: {
                    drawImageLine(localPoints, start, end, scale, R.drawable.point7);
                    break;
                }
                case AerialIgnitionUS: {
                    drawImageLine(localPoints, start, end, scale, R.drawable.point102);
                    break;
                }
                case AerialIgnitionPlanned: {

                    drawImageLine(localPoints, start, end, scale, R.drawable.point171);
                    break;
                }
                case ActiveBackburn: {

                    // Active backburn passes 16*scale and the three line paints straight to the
                    // line canvas.
                    lineCanvas.drawActiveBackburn(localPoints, start, end, 16 * scale, styles.getLargeLine(colourLarge), styles.getMediumLine(colourMedium), styles.getSmallLine(colourSmall));
                    break;
                }

                // Any type without its own case gets three solid strokes, from large to small.
                default:

                    lineCanvas.drawSolidLine(localPoints, start, end,
                            styles.getLargeLine(colourLarge),
                            styles.getMediumLine(colourMedium),
                            styles.getSmallLine(colourSmall));
            }


        } catch (Exception em) {
            // The renderer itself is passed as the log source, and the exception is not rethrown.
            PF_Log.e(this, em);
        }

    }






    /**
     * Dash-cross pattern with the lengths 8 and 25 times scale.
     */
    private void drawProposedControlLine(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawDashCrossLine(localPoints, start, end, 8 * scale, 25 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Crosses pattern with the same 8 and 25 times scale as the proposed control line, so only the
     * canvas pattern differs.
     */
    private void drawCompletedControlLine(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCrossesLine(localPoints, start, end, 8 * scale, 25 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Proposed back burn with the lengths 10 and 20 times scale.
     */
    private void drawProposedBackBurn(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawProposedBackburn(localPoints, start, end, 10 * scale, 20 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Completed back burn with a single 16*scale length; drawLine also uses it for FireEdgeUS and
     * UncontrolledFirePerimeterNZ.
     */
    private void drawCompletedBackBurn(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCompletedBackburn(localPoints, start, end, 16 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Machine line with a 6*scale length and the three line paints.
     */
    private void drawMachineTrack(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawMachineLine(localPoints, start, end, 6 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Four solid strokes, each colour moved up one paint size: colourLarge on the giant paint,
     * colourMedium on large and colourSmall on medium. Dark grey goes on the small paint as the
     * centre stroke. Widths come only from the styles, so the scale takes effect through them.
     */
    private void drawCat1Trail(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawSolidLine(localPoints, start, end,
                styles.getGiantLine(colourLarge),
                styles.getLargeLine(colourMedium),
                styles.getMediumLine(colourSmall),
                styles.getSmallLine(Color.DKGRAY));
    }

    /**
     * Same four strokes and colour placement as drawCat1Trail.
     */
    private void drawCat7Trail(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawSolidLine(localPoints, start, end,
                styles.getGiantLine(colourLarge),
                styles.getLargeLine(colourMedium),
                styles.getMediumLine(colourSmall),
                styles.getSmallLine(Color.DKGRAY));
    }

    /**
     * Three solid strokes shifted up one size like the other trails, then a dark grey dotted fill
     * with the lengths 3 and 13 times scale in place of a solid grey centre.
     */
    public void drawCat9Trail(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawSolidLine(localPoints, start, end,
                styles.getGiantLine(colourLarge),
                styles.getLargeLine(colourMedium),
                styles.getMediumLine(colourSmall));

        lineCanvas.drawDottedLine(localPoints, start, end, 3 * scale, 13 * scale,
                styles.getFill(Color.DKGRAY));
    }


    /**
     * Decodes the drawable from the context's resources on each call and hands the bitmap and the
     * scale to the line canvas.
     */
    private void drawImageLine(Point[] localPoints, int start, int end, float scale, int icon) {

        final Bitmap arrowBitmap = BitmapFactory.decodeResource(_context.getResources(), icon);
        lineCanvas.drawImageLine(localPoints, start, end, scale, arrowBitmap);
    }

    /**
     * Diamonds every 16*scale with angle 0 rather than the 45 used by the route types; the last
     * paint is a fill in the small colour.
     */
    private void drawFoamDropUS(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 16 * scale, 0, 0, 0,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getFill(colourSmall));
    }

    /**
     * Same diamonds as drawFoamDropUS, but the small colour goes on a line paint rather than a
     * fill.
     */
    private void drawRetardantDropUS(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawDiamonds(localPoints, start, end, 8 * scale, 16 * scale, 0, 0, 0,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Planned dozer pattern with the lengths 8 and 12 times scale.
     */
    private void drawPlannedDozerUS(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawPlannedDozerUS(localPoints, start, end, 8 * scale, 12 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Completed dozer pattern with a single 8*scale length.
     */
    private void drawCompletedDozerUS(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCompletedDozerUS(localPoints, start, end, 8 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Completed dozer break with the lengths 8 and 16 times scale.
     */
    private void drawCompletedDozerBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCompletedDozerBreakNZ(localPoints, start, end, 8 * scale, 16 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Planned dozer break with the lengths 12 and 16 times scale.
     */
    private void drawPlannedDozerBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawPlannedDozerBreakNZ(localPoints, start, end, 12 * scale, 16 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Planned handline break with a 5*scale length.
     */
    private void drawPlannedHandlineBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawPlannedHandlineBreakNZ(localPoints, start, end, 5 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Planned retardant break with 22*scale; the completed version below uses the same length.
     */
    private void drawPlannedRetardantBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawPlannedRetardantBreakNZ(localPoints, start, end, 22 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Completed retardant break with 22*scale and the three line paints.
     */
    private void drawCompletedRetardantBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCompletedRetardantBreakNZ(localPoints, start, end, 22 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Completed handline break with 5*scale, matching the planned one.
     */
    private void drawCompletedHandlineBreakNZ(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawCompletedHandlineBreakNZ(localPoints, start, end, 5 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Aerial hazard pattern with a 5*scale length and the three line paints.
     */
    private void drawAerialHazardLineUS(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourMedium, int colourLarge) {
        lineCanvas.drawAerialHazardLine(localPoints, start, end, 5 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourMedium),
                styles.getSmallLine(colourSmall));
    }

    /**
     * Dash pattern of 18, 0 and 18 times scale, the same as the fire edge types, but with only two
     * caller colours: colourLarge on the large paint, colourSmall on the medium paint, and white
     * on the small paint.
     */
    private void drawSectorLine(Point[] localPoints, int start, int end, float scale, int colourSmall, int colourLarge) {
        lineCanvas.drawDashLine(localPoints, start, end, 18 * scale, 0, 18 * scale,
                styles.getLargeLine(colourLarge),
                styles.getMediumLine(colourSmall),
                styles.getSmallLine(Color.WHITE));
    }


}
