/*
 * Renders styled polylines onto an Android Canvas. Each draw method takes a Point array and an
 * index range in which finishIndex is one past the last point used, walks the consecutive
 * segments, and places strokes, dots, ticks, letters, bitmaps or symbols at fixed distances along
 * them. Most methods keep a running distance that is reduced by each segment's length once its
 * marks are placed, so spacing continues across vertices instead of restarting at each one.
 * Directions come from atan2(dx, dy), so a step of d moves x by d·sin(theta) and y by
 * d·cos(theta), and theta ± PI/2 points to either side of the segment. setCanvas must be called
 * before drawing, and most methods repeat their shapes once per Paint passed in, so several paints
 * layer the same geometry.
 */
package com.brivero.pocketfire.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds the target canvas. Apart from that, each draw method works only from its arguments and
 * keeps nothing between calls.
 */
public class PF_LineCanvas {

    /**
     * Target of every draw call. It stays null until setCanvas runs, so a draw method that reaches
     * the canvas before then throws a NullPointerException.
     */
    private Canvas canvas;
    private PF_LineStyles styles;

    /**
     * Replaces the target canvas, so one instance can be pointed at a different canvas between
     * draws.
     */
    public void setCanvas(Canvas c) {
        canvas = c;
    }

    /**
     * Draws text along one straight path from points[startIndex] to points[finishIndex - 1]. The
     * points in between are not used, so the text does not follow bends. Each paint's text size is
     * set to 24 before drawing, which changes the caller's Paint objects.
     */
    public void drawText(Point[] points, int startIndex, int finishIndex, Paint... paints) {
        String text = "Path Text Path text";

        Path path = new Path();
        path.moveTo(points[startIndex].x, points[startIndex].y);
        path.lineTo(points[finishIndex - 1].x, points[finishIndex - 1].y);
        for (Paint paint : paints) {
            paint.setTextSize(24);
            // The 10 is the distance along the path before the text begins, and the 0 is the
            // vertical offset from the path.
            canvas.drawTextOnPath(text, path, (float) 10.0, (float) 0.0, paint);
        }
    }

    /**
     * Traces the points in range as one path and draws it with each paint. Whether it shows as a
     * filled area or an outline depends on the paint's style; a fill treats the shape as closed
     * back to the start point.
     */
    public void drawArea(Point[] points, int startIndex, int finishIndex, Paint... paints) {

        Path path = new Path();

        path.moveTo(points[startIndex].x, points[startIndex].y);
        // The loop starts at startIndex, so its first lineTo repeats the moveTo point and adds a
        // zero-length edge. The path still ends at points[finishIndex - 1].
        for (int i = startIndex; i < finishIndex; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        for (Paint paint : paints) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Builds the same path as drawArea. A stroke-style paint shows it as a line, while a
     * FILL-style paint would fill the polygon instead.
     */
    public void drawSolidLine(Point[] points, int startIndex, int finishIndex, Paint... paints) {

        Path path = new Path();

        path.moveTo(points[startIndex].x, points[startIndex].y);
        for (int i = startIndex; i < finishIndex; i++) {
            path.lineTo(points[i].x, points[i].y);
        }
        for (Paint paint : paints) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws dashes along the polyline: a first gap of initialSpacing, then dashes of dashWidth
     * separated by gaps of dashSpacing. cur_x/cur_y is the pen position and distToDash the length
     * left in the current dash or gap. Both carry across vertices, so a dash can bend round a
     * corner.
     */
    public void drawDashLine(Point[] points, int startIndex, int finishIndex, float dashSpacing, float initialSpacing, float dashWidth, Paint... paints) {

        for (Paint paint : paints) {
            // The pattern state resets for each paint, so every paint draws identical dashes.
            boolean isDash = false;
            double distToDash = initialSpacing;

            float cur_x = points[startIndex].x;
            float cur_y = points[startIndex].y;
            for (int i = startIndex + 1; i < finishIndex; i++) {

                float dx = points[i].x - cur_x;
                float dy = points[i].y - cur_y;
                double dist = Math.sqrt(dx * dx + dy * dy);

                // Each pass ends the current gap or dash inside this segment. Trace with
                // initialSpacing 5, dashWidth 10 and dashSpacing 4 on a 30-long segment: gap 0–5,
                // dash 5–15, gap 15–19, dash 19–29. The next gap has only 1 of its 4 inside the
                // segment, so 3 carries into the next segment.
                while (dist > distToDash) {
                    dx = points[i].x - cur_x;
                    dy = points[i].y - cur_y;
                    // dist becomes what is left of the segment beyond the new pen point.
                    dist -= distToDash;
                    // The direction is taken again from the pen to the segment end. It equals the
                    // segment's direction, only measured from a nearer point.
                    float theta = (float) Math.atan2(dx, dy);
                    float new_x = (float) (cur_x + distToDash * Math.sin(theta));
                    float new_y = (float) (cur_y + distToDash * Math.cos(theta));
                    // A finished dash is drawn and a finished gap draws nothing. The next length
                    // belongs to the state being entered: ending a dash sets up a gap of
                    // dashSpacing, and ending a gap sets up a dash of dashWidth.
                    if (isDash) {
                        canvas.drawLine(cur_x, cur_y, new_x, new_y, paint);
                        distToDash = dashSpacing;
                    } else {
                        distToDash = dashWidth;
                    }
                    isDash ^= true;
                    cur_x = new_x;
                    cur_y = new_y;
                }
                // A dash still open at the vertex is drawn up to it here. Its remainder continues
                // from the vertex in the next segment, which is how dashes follow corners.
                if (isDash) {
                    canvas.drawLine(cur_x, cur_y, points[i].x, points[i].y, paint);
                }

                // The loop exits with dist no greater than distToDash, so this leaves the
                // non-negative part of the current dash or gap still owed to the next segment.
                distToDash -= dist;
                cur_x = points[i].x;
                cur_y = points[i].y;
            }
        }
    }

    /**
     * Repeats the characters of letters along the polyline, one every letterSpace, each rotated to
     * follow the segment. angle adds a fixed rotation in degrees. An empty letters string makes the
     * modulo below divide by zero as soon as any letter is placed.
     */
    public void drawLetterLine(Point[] points, int startIndex, int finishIndex, float size, float letterSpace, float angle, boolean adjustAlignment, String letters,
                               Paint... paints) {

        int size_of_array = letters.length();
        String[] list = new String[size_of_array];
        for (int i = 0; i < size_of_array; i++) {
            // Splits letters into one-char strings. Characters outside the basic multilingual plane
            // are split into their two surrogate halves.
            list[i] = letters.substring(i, i + 1);
        }

        // Starting at 0 puts the first letter exactly on points[startIndex].
        float distToDash = 0;
        int letterIndex = 0;
        // Both distToDash and letterIndex carry across segments, so letter spacing and the character
        // sequence run on without restarting at each vertex.
        for (int i = startIndex + 1; i < finishIndex; i++) {

            float x_1 = points[i - 1].x;
            float x_2 = points[i].x;
            float y_1 = points[i - 1].y;
            float y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            // Places letters at distToDash, distToDash + letterSpace, and so on, while they lie
            // inside the segment. letterSpace must be positive, or the loop never ends on a
            // segment with length.
            while (distToDash < dist) {

                String letter = list[letterIndex % size_of_array];

                float new_x = (float) (x_1 + distToDash * Math.sin(theta));
                float new_y = (float) (y_1 + distToDash * Math.cos(theta));

                // Converts theta to degrees and subtracts it from angle. For a segment running
                // toward +x, theta is 90, so angle 90 gives rot 0 and the letter is drawn
                // unrotated.
                float rot = angle - (float) (theta * 180.0 / Math.PI);

                // Java's % keeps the sign of its left operand, so the added 360 is what turns
                // small negatives positive; for example, -30 becomes 330.
                rot = (rot + 360) % 360;

                if (adjustAlignment) {
                    // Rotations between a quarter and three quarters of a turn are turned a
                    // further half turn, for example 200 becomes 20, so letters on leftward
                    // segments are not drawn upside down.
                    if (90 < rot && rot < 270) {
                        rot += 180;
                        rot %= 360;
                    }
                }

                // paint the letter to screen - no need to create a new
                // draw cache bitmap
                // draw a new text into the canvas
                canvas.save();
                // Moves the origin to the letter's position and rotates about it. The text drawn
                // next at (0, 3*size) therefore sits 3*size along the rotated y axis from the
                // line, which is below it when rot is 0.
                canvas.translate(new_x, new_y);
                canvas.rotate(rot);
                for (Paint paint : paints) {
                    canvas.drawText(letter, 0, 3 * size, paint);
                }
                // Undoes this letter's translate and rotate to match the save above. Without it
                // the transforms would pile up from letter to letter.
                canvas.restore();

                letterIndex++;
                distToDash += letterSpace;
            }

            // Example: letterSpace 10 on a 25-long segment places letters at 0, 10 and 20 and
            // leaves 5, so the next letter lands 5 into the next segment.
            distToDash -= dist;
        }
    }

    /**
     * Draws a circle of the given radius at points[startIndex] and then every spacing along the
     * polyline, with spacing measured along the path across vertices. Each circle is drawn with
     * every paint before the next one is placed.
     */
    public void drawDottedLine(Point[] points, int startIndex, int finishIndex, float radius, float spacing, Paint... paints) {

        double distToDash = 0;

        for (int i = startIndex + 1; i < finishIndex; i++) {

            double x_1 = points[i - 1].x;
            double x_2 = points[i].x;
            double y_1 = points[i - 1].y;
            double y_2 = points[i].y;
            double dx = x_2 - x_1;
            double dy = y_2 - y_1;
            double theta = Math.atan2(dx, dy);

            double dist = Math.sqrt(dx * dx + dy * dy);

            // The strict < means a dot landing exactly on a vertex is not drawn here. The carry
            // becomes 0 and the next segment draws it at its start. spacing must be positive, or
            // this loop never ends.
            while (distToDash < dist) {

                float new_x = (float) (x_1 + distToDash * Math.sin(theta));
                float new_y = (float) (y_1 + distToDash * Math.cos(theta));

                // Bounding box of a circle of the given radius centred on the dot, since drawOval
                // takes a rectangle.
                RectF rec = new RectF(new_x - radius, new_y - radius, new_x + radius, new_y + radius);
                for (Paint paint : paints) {
                    canvas.drawOval(rec, paint);
                }
                distToDash += spacing;
            }

            // Leaves how far past this segment's end the next dot falls, which becomes its
            // distance into the next segment.
            distToDash -= dist;
        }
    }

    /**
     * Places dots as drawDottedLine does, but the first falls initialSpace along the line and the
     * rest every extraSpacing after it. The position curr_x/curr_y steps forward dot by dot, while
     * dist shrinks to what is left of the segment.
     */
    public void drawDottedLineWithSpacingOffset(Point[] points, int startIndex, int finishIndex, float radius, float extraSpacing, float initialSpace, Paint... paints) {
        float curr_x = points[0].x;
        float curr_y = points[0].y;
        float distToDash = initialSpace;
        for (int i = startIndex + 1; i < finishIndex; i++) {
            float x_2 = points[i].x;
            float y_2 = points[i].y;

            float dist = (float) Math.sqrt(Math.pow(x_2 - curr_x, 2) + Math.pow(y_2 - curr_y, 2));

            // Example: initialSpace 4 and extraSpacing 10 on a 25-long segment give dots at 4, 14
            // and 24. That leaves dist 1, so 9 carries into the next segment.
            while (distToDash < dist) {
                dist -= distToDash;
                // The direction is taken from the current dot to the segment end. It equals the
                // segment's direction, only measured from a nearer point.
                float theta = (float) Math.atan2(x_2 - curr_x, y_2 - curr_y);
                curr_x += distToDash * (float) Math.sin(theta);
                curr_y += distToDash * (float) Math.cos(theta);

                RectF rec = new RectF(curr_x - radius, curr_y - radius, curr_x + radius, curr_y + radius);
                for (Paint paint : paints) {
                    canvas.drawOval(rec, paint);
                }
                distToDash = extraSpacing;
            }

            // The pen then snaps to the vertex, so the carry is measured from the start of the
            // next segment.
            distToDash -= dist;
            curr_x = x_2;
            curr_y = y_2;
        }
    }

    /**
     * Stamps the bitmap, unrotated, along the polyline. Each copy scales the whole bitmap into a
     * square of side 24*size centred on the line, spaced 50*size apart and continuing across
     * vertices. With size 1 that gives a 24-pixel image every 50 pixels, so copies do not overlap.
     */
    public void drawImageLine(Point[] points, int startIndex, int finishIndex, float size, Bitmap bitmap) {

        float distToDash = 0;

        // A fresh default Paint is used, so no caller paint affects the images.
        Paint paint = new Paint();
        // Source rectangle covering the full bitmap, so the whole image is scaled into each
        // destination square.
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        float spacing = 50.0f * size;

        for (int i = startIndex + 1; i < finishIndex; i++) {

            float x_1 = points[i - 1].x;
            float x_2 = points[i].x;
            float y_1 = points[i - 1].y;
            float y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            while (distToDash < dist) {

                float new_x = (float) (x_1 + distToDash * Math.sin(theta));
                float new_y = (float) (y_1 + distToDash * Math.cos(theta));

                // Half the side of each destination square.
                float imageSize = size * 12;

                RectF rec = new RectF(new_x - imageSize, new_y - imageSize, new_x + imageSize, new_y + imageSize);
                canvas.drawBitmap(bitmap, src, rec, paint);

                distToDash += spacing;
            }

            distToDash -= dist;
        }
    }

    /**
     * Draws a zigzag wave along the polyline with a quarter wavelength of 3*size and an amplitude
     * of 8*size, so one full wave spans 12*size. Only whole waves are drawn on each segment. The
     * pen then stays where the last whole wave ended, and the next segment is measured from there.
     */
    public void drawZigZagLine(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        // Holds the four strokes of one wave as start/end pairs for drawLines: up to the first
        // peak, back to the axis, down to the opposite peak, and back to the axis. Some points are
        // stored twice because each stroke needs its own start.
        float[] display_arrayZig = new float[16];
        // create a set of drawing tools for the line

        float distToZig = 3 * size;
        float zig_size = 8 * size;
        float new_x;
        float new_y;
        for (Paint paint : paints) {

            float cur_x = points[0].x;
            float cur_y = points[0].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {

                float x_2 = points[i].x;
                float y_2 = points[i].y;
                float dx = x_2 - cur_x;
                float dy = y_2 - cur_y;
                float theta = (float) Math.atan2(dx, dy);
                new_x = cur_x;
                new_y = cur_y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float distToZag = 0;
                // Adds waves while a whole one fits before the vertex. With size 1 and a 30-long
                // segment, waves start at 0 and 12; a third would end at 36, so the last 6 units
                // are left undrawn and the pen stops 24 along.
                while (distToZig * 4 + distToZag < dist) {
                    float x1 = (float) (cur_x + distToZag * Math.sin(theta));
                    float y1 = (float) (cur_y + distToZag * Math.cos(theta));
                    display_arrayZig[0] = x1;
                    display_arrayZig[1] = y1;
                    float x2 = (float) (cur_x + (distToZag + distToZig) * Math.sin(theta));
                    float y2 = (float) (cur_y + (distToZag + distToZig) * Math.cos(theta));
                    // Peak on the theta + PI/2 side, a quarter wave along.
                    display_arrayZig[2] = x2 + (float) Math.sin(theta + Math.PI / 2) * zig_size;
                    display_arrayZig[3] = y2 + (float) Math.cos(theta + Math.PI / 2) * zig_size;
                    display_arrayZig[4] = display_arrayZig[2];
                    display_arrayZig[5] = display_arrayZig[3];

                    float x3 = (float) (cur_x + (distToZag + distToZig * 2) * Math.sin(theta));
                    float y3 = (float) (cur_y + (distToZag + distToZig * 2) * Math.cos(theta));
                    display_arrayZig[6] = x3;
                    display_arrayZig[7] = y3;
                    display_arrayZig[8] = x3;
                    display_arrayZig[9] = y3;

                    float x4 = (float) (cur_x + (distToZag + distToZig * 3) * Math.sin(theta));
                    float y4 = (float) (cur_y + (distToZag + distToZig * 3) * Math.cos(theta));
                    // Opposite peak on the theta - PI/2 side, three quarters along.
                    display_arrayZig[10] = x4 + (float) Math.sin(theta - Math.PI / 2) * zig_size;
                    display_arrayZig[11] = y4 + (float) Math.cos(theta - Math.PI / 2) * zig_size;
                    display_arrayZig[12] = display_arrayZig[10];
                    display_arrayZig[13] = display_arrayZig[11];

                    // The assignment inside the expression moves distToZag to the end of this wave
                    // before new_y reuses it, so both coordinates are the wave's end point.
                    new_x = (float) (cur_x + (distToZag += distToZig * 4) * Math.sin(theta));
                    new_y = (float) (cur_y + distToZag * Math.cos(theta));

                    display_arrayZig[14] = new_x;
                    display_arrayZig[15] = new_y;

                    canvas.drawLines(display_arrayZig, paint);
                }
                // If no wave fitted, new_x/new_y still hold the old pen, so the pen does not move
                // and the short segment is passed over. The next segment is then drawn from that
                // same pen toward a later point.
                cur_x = new_x;
                cur_y = new_y;
            }
        }
    }

    /**
     * Draws the main polyline with a small flag mark at every size along it. flagTick counts 0..8
     * in a cycle, and a flag is drawn at counts 0 and 3, so flags fall in an uneven rhythm. The
     * count starts at 2, so the first flag is the second tick.
     */
    public void drawAerialHazardLine(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {

        float distToDash;
        int flagTick;

        // One four-float slot per segment for the base line, which is drawn in a single drawLines
        // call after the flags for each paint.
        float[] mainLineDash = new float[(finishIndex - startIndex) * 4];
        float[] displayArrayFlag = new float[8];
        for (Paint paint : paints) {
            distToDash = 0;
            // The flag count and distance restart for each paint. From 2 the count runs 3, 4 … 8,
            // 0, 1, 2, 3, so flags fall at ticks 1, 7, 10, 16, 19 and so on: gaps of 6 and 3
            // ticks, each tick size apart.
            flagTick = 2;

            for (int i = startIndex + 1; i < finishIndex; i++) {

                float x_1 = points[i - 1].x;
                float x_2 = points[i].x;
                float y_1 = points[i - 1].y;
                float y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                while (distToDash < dist) {
                    float new_x = (float) (x_1 + distToDash * Math.sin(theta));
                    float new_y = (float) (y_1 + distToDash * Math.cos(theta));

                    // Each flag is an open triangle of two strokes. The first runs from a point
                    // size away at 45 degrees ahead on the theta - PI/2 side to an apex size away
                    // on the theta + PI/2 side. The second runs from the apex back to a point 45
                    // degrees behind on the first side.
                    if (flagTick == 0 || flagTick == 3) {
                        // create display array

                        displayArrayFlag[0] = new_x + (float) Math.sin(theta - Math.PI / 4) * size;
                        displayArrayFlag[1] = new_y + (float) Math.cos(theta - Math.PI / 4) * size;

                        displayArrayFlag[2] = new_x + (float) Math.sin(theta + Math.PI / 2) * size;
                        displayArrayFlag[3] = new_y + (float) Math.cos(theta + Math.PI / 2) * size;

                        // The apex is repeated as the start of the second stroke, since drawLines
                        // reads separate start/end pairs.
                        displayArrayFlag[4] = displayArrayFlag[2];
                        displayArrayFlag[5] = displayArrayFlag[3];

                        displayArrayFlag[6] = new_x + (float) Math.sin(theta - Math.PI + Math.PI / 4) * size;
                        displayArrayFlag[7] = new_y + (float) Math.cos(theta - Math.PI + Math.PI / 4) * size;

                        canvas.drawLines(displayArrayFlag, paint);
                    }

                    // Cycles the count through 0 to 8, nine ticks per cycle.
                    if (flagTick < 8) {
                        flagTick++;
                    } else {
                        flagTick = 0;
                    }

                    // size is both the flag radius and the tick spacing, so it must be positive
                    // for the loop to end.
                    distToDash += size;
                }

                // Segment i fills slots 4i-4 to 4i-1 as one start/end pair.
                mainLineDash[4 * i - 4] = x_1;
                mainLineDash[4 * i - 3] = y_1;
                mainLineDash[4 * i - 2] = x_2;
                mainLineDash[4 * i - 1] = y_2;

                distToDash -= dist;
            }
            canvas.drawLines(mainLineDash, paint);

        }
    }

    /**
     * For each paint, draws a tick every size along the polyline and then the polyline itself.
     * Each tick runs size long from the line toward the theta - PI/2 side, and the tick spacing
     * carries across vertices.
     */
    public void drawCompletedBackburn(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float[] mainLine = new float[(finishIndex - startIndex) * 4];

        float distToPrev;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        for (Paint paint : paints) {
            distToPrev = 0;
            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_1 = points[i - 1].x;
                x_2 = points[i].x;
                y_1 = points[i - 1].y;
                y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                // Example: size 4 on a 10-long segment puts ticks at 0, 4 and 8, and 2 carries
                // over, so the next tick falls 2 into the next segment.
                while (distToPrev < dist) {
                    cur_x = (float) (x_1 + distToPrev * Math.sin(theta));
                    cur_y = (float) (y_1 + distToPrev * Math.cos(theta));

                    float newX = (float) (cur_x + size * Math.sin(theta - Math.PI / 2));
                    float newY = (float) (cur_y + size * Math.cos(theta - Math.PI / 2));

                    canvas.drawLine(cur_x, cur_y, newX, newY, paint);
                    distToPrev += size;
                }
                mainLine[4 * i - 4] = points[i - 1].x;
                mainLine[4 * i - 3] = points[i - 1].y;
                mainLine[4 * i - 2] = points[i].x;
                mainLine[4 * i - 1] = points[i].y;

                distToPrev -= dist;
            }
            // The base line is drawn after the ticks, so a wide paint covers where the ticks meet
            // the line.
            canvas.drawLines(mainLine, paint);
        }
    }

    /**
     * Draws the same ticks and base line as drawCompletedBackburn, but recolours the last paint:
     * red before its ticks and black before its base line. These setColor calls change the
     * caller's Paint, which is left black afterwards.
     */
    public void drawActiveBackburn(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float[] mainLine;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;

        mainLine = new float[(finishIndex - startIndex) * 4];

        float distToPrev;
        for (Paint paint : paints) {
            // the last paint draws the ticks in red
            if (paints[paints.length - 1] == paint) {
                // The comparison is by identity, so if the same Paint object also appears earlier
                // in the list, it is recoloured on those passes as well.
                paint.setColor(0xffee0000);
            }
            distToPrev = 0;
            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_1 = points[i - 1].x;
                x_2 = points[i].x;
                y_1 = points[i - 1].y;
                y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                while (distToPrev < dist) {
                    cur_x = (float) (x_1 + distToPrev * Math.sin(theta));
                    cur_y = (float) (y_1 + distToPrev * Math.cos(theta));

                    float newX = (float) (cur_x + size * Math.sin(theta - Math.PI / 2));
                    float newY = (float) (cur_y + size * Math.cos(theta - Math.PI / 2));

                    canvas.drawLine(cur_x, cur_y, newX, newY, paint);
                    distToPrev += size;
                }
                mainLine[4 * i - 4] = points[i - 1].x;
                mainLine[4 * i - 3] = points[i - 1].y;
                mainLine[4 * i - 2] = points[i].x;
                mainLine[4 * i - 1] = points[i].y;

                distToPrev -= dist;
            }
            if (paints[paints.length - 1] == paint) {
                // the main line of the last paint is drawn in black
                paint.setColor(Color.BLACK);
            }
            // The black applies only to the base line, because the red ticks have already been
            // drawn.
            canvas.drawLines(mainLine, paint);
        }
    }

    /**
     * Draws a comb of three perpendicular strokes every distBtwnSegments along the polyline, all
     * on the theta - PI/2 side. A centre stroke of size + 2 is flanked, barb before and barb after
     * it, by strokes 2*barb long. The spacing carries across vertices, and nothing is drawn along
     * the line itself.
     */
    public void drawProposedBackburn(Point[] points, int startIndex, int finishIndex, float size, float distBtwnSegments, Paint... paints) {
        float[] display_array = new float[12];
        float distToTri = 0;
        // The paint list must be non-empty. Example: stroke width 3 gives barb 2.8, so the flanks
        // sit ±2.8 from the centre and are 5.6 long. A width of 0.2 gives flanks of zero length,
        // and below that the flanks point to the other side.
        float barb = paints[paints.length - 1].getStrokeWidth() - 0.2f;

        for (int i = startIndex + 1; i < finishIndex; i++) {

            float x_1 = points[i - 1].x;
            float x_2 = points[i].x;
            float y_1 = points[i - 1].y;
            float y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            while (distToTri < dist) {
                // The first flank starts barb behind the mark, so for the first mark it falls just
                // behind points[startIndex].
                display_array[0] = x_1 + (distToTri - barb) * (float) Math.sin(theta);
                display_array[1] = y_1 + (distToTri - barb) * (float) Math.cos(theta);
                display_array[2] = display_array[0] + 2 * barb * (float) Math.sin(theta - Math.PI / 2);
                display_array[3] = display_array[1] + 2 * barb * (float) Math.cos(theta - Math.PI / 2);

                display_array[4] = x_1 + distToTri * (float) Math.sin(theta);
                display_array[5] = y_1 + distToTri * (float) Math.cos(theta);
                display_array[6] = display_array[4] + (size + 2) * (float) Math.sin(theta - Math.PI / 2);
                display_array[7] = display_array[5] + (size + 2) * (float) Math.cos(theta - Math.PI / 2);

                display_array[8] = x_1 + (distToTri + barb) * (float) Math.sin(theta);
                display_array[9] = y_1 + (distToTri + barb) * (float) Math.cos(theta);
                display_array[10] = display_array[8] + 2 * barb * (float) Math.sin(theta - Math.PI / 2);
                display_array[11] = display_array[9] + 2 * barb * (float) Math.cos(theta - Math.PI / 2);

                for (Paint paint : paints) {
                    canvas.drawLines(display_array, paint);
                }
                distToTri += distBtwnSegments;
            }

            distToTri -= dist;
        }
    }

    /**
     * Draws marks every size along the polyline in a repeating four-step cycle. The steps are a
     * tick of length size toward the theta - PI/2 side, a radius-2 circle where that tick would
     * end, nothing, and another circle.
     */
    public void drawActiveBurnout(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        // burn out dots and lines
        float[] mainLineActiveBurnOut;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        float dist;

        float distToDot;
        int countForOval;

        mainLineActiveBurnOut = new float[(finishIndex - startIndex) * 4];

        for (Paint paint : paints) {
            distToDot = 0;
            // The cycle count and distance restart for each paint, so every paint draws the same
            // marks.
            countForOval = 0;
            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_1 = points[i - 1].x;
                x_2 = points[i].x;
                y_1 = points[i - 1].y;
                y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                dist = (float) Math.sqrt(dx * dx + dy * dy);

                while (distToDot < dist) {
                    cur_x = (float) (x_1 + distToDot * Math.sin(theta));
                    cur_y = (float) (y_1 + distToDot * Math.cos(theta));

                    float newX = (float) (cur_x + size * Math.sin(theta - Math.PI / 2));
                    float newY = (float) (cur_y + size * Math.cos(theta - Math.PI / 2));

                    // Counts 0, 4, 8 … draw the tick, odd counts draw the circle, and counts 2, 6
                    // … draw nothing. The count runs on across vertices.
                    if (countForOval % 4 == 0) {
                        canvas.drawLine(cur_x, cur_y, newX, newY, paint);
                    }
                    if (countForOval % 2 == 1) {
                        canvas.drawCircle(newX, newY, 2, paint);
                    }
                    countForOval++;
                    distToDot += size;
                }
                mainLineActiveBurnOut[4 * i - 4] = points[i - 1].x;
                mainLineActiveBurnOut[4 * i - 3] = points[i - 1].y;
                mainLineActiveBurnOut[4 * i - 2] = points[i].x;
                mainLineActiveBurnOut[4 * i - 1] = points[i].y;

                distToDot -= dist;
            }
        }
    }

    /**
     * Draws a marker every 9*size along the polyline. Each marker is a shaft along the direction,
     * from 1.4*size ahead of the marker point to 5*size behind it, crossed by two bars of
     * half-length size: one at the point and one 1*size ahead. With size 2, markers fall every 18,
     * the shaft runs from +2.8 to -10, and the bars are 4 wide at 0 and +2.
     */
    public void drawMachineLine(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float[] displayArray;

        float ratio = size;
        float mili;
        float distToMarker = ratio * 9;
        float markerSize = ratio * 5;
        float markerHeight = ratio * 1.4f;
        float capMarker = size;

        // draws the line for machine track type
        displayArray = new float[12];

        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        float dist;

        float distToDash = 0;

        for (int i = startIndex + 1; i < finishIndex; i++) {
            x_1 = points[i - 1].x;
            x_2 = points[i].x;
            y_1 = points[i - 1].y;
            y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            dist = (float) Math.sqrt(dx * dx + dy * dy);

            while (distToDash < dist) {
                cur_x = (float) (x_1 + distToDash * Math.sin(theta));
                cur_y = (float) (y_1 + distToDash * Math.cos(theta));
                displayArray[0] = cur_x + markerHeight * (float) Math.sin(theta); // FROM
                displayArray[1] = cur_y + markerHeight * (float) Math.cos(theta); // FROM

                displayArray[2] = cur_x + markerSize * (float) Math.sin(theta - Math.PI); // TO
                displayArray[3] = cur_y + markerSize * (float) Math.cos(theta - Math.PI); // TO

                // theta - PI + PI/2 is theta - PI/2, so each bar reaches size to either side of
                // the line.
                displayArray[4] = cur_x + capMarker * (float) Math.sin(theta + Math.PI / 2); // FROM
                displayArray[5] = cur_y + capMarker * (float) Math.cos(theta + Math.PI / 2); // FROM

                displayArray[6] = cur_x + capMarker * (float) Math.sin(theta - Math.PI + Math.PI / 2); // TO
                displayArray[7] = cur_y + capMarker * (float) Math.cos(theta - Math.PI + Math.PI / 2); // TO

                // Moves the point 1*size forward for the second bar. cur_x/cur_y is recomputed
                // from distToDash at the next marker, so this shift does not move later markers.
                mili = ratio * 1.0f;
                cur_x = cur_x + mili * (float) Math.sin(theta);
                cur_y = cur_y + mili * (float) Math.cos(theta);
                displayArray[8] = cur_x + capMarker * (float) Math.sin(theta + Math.PI / 2); // FROM
                displayArray[9] = cur_y + capMarker * (float) Math.cos(theta + Math.PI / 2); // FROM

                displayArray[10] = cur_x + capMarker * (float) Math.sin(theta - Math.PI + Math.PI / 2); // TO
                displayArray[11] = cur_y + capMarker * (float) Math.cos(theta - Math.PI + Math.PI / 2); // TO

                for (Paint paint : paints) {
                    canvas.drawLines(displayArray, paint);
                }
                // Because the shaft extends behind each marker, the first one reaches 5*size back
                // past points[startIndex].
                distToDash += distToMarker;
            }

            distToDash -= dist;
        }

    }

    /**
     * Places marks spacing apart along the polyline. The first is a circle of radius size/4 at
     * points[startIndex], then an X whose arms reach size from the mark, alternating from there.
     * isLine and the spacing carry across vertices, so the alternation does not restart at
     * corners.
     */
    public void drawDotCrossLine(Point[] points, int startIndex, int finishIndex, float size, float spacing, Paint... paints) {
        // Circle cross class type
        float[] displayArrayCircle;

        float distToCircle = spacing;
        float circleSize = size / 4;
        float distToDash = 0;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        double dist;

        boolean isLine = false;

        displayArrayCircle = new float[8];
        RectF rect;
        // alternates dots and crosses along the line
        for (int i = startIndex + 1; i < finishIndex; i++) {
            x_1 = points[i - 1].x;
            x_2 = points[i].x;
            y_1 = points[i - 1].y;
            y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            dist = Math.sqrt(dx * dx + dy * dy);
            while (distToDash < dist) {
                cur_x = (float) (x_1 + distToDash * Math.sin(theta));
                cur_y = (float) (y_1 + distToDash * Math.cos(theta));
                if (isLine) {
                    // The X's two strokes join opposite points: theta + 45 to theta - 135 degrees,
                    // then theta - 45 to theta - 225. Each stroke is therefore 2*size long and
                    // crosses the line at 45 degrees.
                    double rad = theta + (Math.PI / 4);
                    displayArrayCircle[0] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[1] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - Math.PI + (Math.PI / 4);
                    displayArrayCircle[2] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[3] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - (Math.PI / 4);
                    displayArrayCircle[4] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[5] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - Math.PI - (Math.PI / 4);
                    displayArrayCircle[6] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[7] = cur_y + size * (float) Math.cos(rad);

                    for (Paint paint : paints) {
                        canvas.drawLines(displayArrayCircle, paint);
                    }
                } else {
                    // Circle bounds with half-width size/4.
                    rect = new RectF(cur_x - circleSize, cur_y - circleSize, cur_x + circleSize, cur_y + circleSize);
                    for (Paint paint : paints) {
                        canvas.drawOval(rect, paint);
                    }
                }
                isLine = !isLine;
                distToDash += distToCircle;
            }
            distToDash -= dist;
        }
    }

    /**
     * Works like drawDotCrossLine, but alternates a dash with the same 45-degree X. The dash lies
     * along the line, is 2*size long and is centred on the mark. The first mark, at
     * points[startIndex], is a dash.
     */
    public void drawDashCrossLine(Point[] points, int startIndex, int finishIndex, float size, float spacing, Paint... paints) {
        float[] displayArrayCircle;
        float[] displayArrayLine;

        float distToCircle = spacing;
        float distToDash = 0;

        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        double dist;

        boolean isLine = false;

        displayArrayCircle = new float[8];
        displayArrayLine = new float[4];
        for (int i = startIndex + 1; i < finishIndex; i++) {
            x_1 = points[i - 1].x;
            x_2 = points[i].x;
            y_1 = points[i - 1].y;
            y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            dist = Math.sqrt(dx * dx + dy * dy);
            while (distToDash < dist) {
                cur_x = (float) (x_1 + distToDash * Math.sin(theta));
                cur_y = (float) (y_1 + distToDash * Math.cos(theta));
                if (isLine) {
                    double rad = theta + (Math.PI / 4);
                    displayArrayCircle[0] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[1] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - Math.PI + (Math.PI / 4);
                    displayArrayCircle[2] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[3] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - (Math.PI / 4);
                    displayArrayCircle[4] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[5] = cur_y + size * (float) Math.cos(rad);

                    rad = theta - Math.PI - (Math.PI / 4);
                    displayArrayCircle[6] = cur_x + size * (float) Math.sin(rad);
                    displayArrayCircle[7] = cur_y + size * (float) Math.cos(rad);

                    for (Paint paint : paints) {
                        canvas.drawLines(displayArrayCircle, paint);
                    }
                } else {
                    // draws the line for the dash class type
                    displayArrayLine[0] = cur_x + size * (float) Math.sin(theta);
                    displayArrayLine[1] = cur_y + size * (float) Math.cos(theta);

                    // theta - PI points backward, so the dash reaches size behind the mark as well
                    // as size ahead of it.
                    displayArrayLine[2] = cur_x + size * (float) Math.sin(theta - Math.PI);
                    displayArrayLine[3] = cur_y + size * (float) Math.cos(theta - Math.PI);
                    for (Paint paint : paints) {
                        canvas.drawLines(displayArrayLine, paint);
                    }
                }
                isLine = !isLine;
                distToDash += distToCircle;
            }
            distToDash -= dist;
        }
    }

    /**
     * Draws the same 45-degree X at points[startIndex] and every spacing after it along the
     * polyline. The running distance carries across vertices, so spacing stays even around
     * corners.
     */
    public void drawCrossesLine(Point[] points, int startIndex, int finishIndex, float size, float spacing, Paint... paints) {
        float[] displayArrayCircle;

        float distToCircle = spacing;
        float distToDash = 0;

        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        double dist;
        // draws a cross of two lines at each spacing
        displayArrayCircle = new float[8];
        for (int i = startIndex + 1; i < finishIndex; i++) {
            x_1 = points[i - 1].x;
            x_2 = points[i].x;
            y_1 = points[i - 1].y;
            y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            float theta = (float) Math.atan2(dx, dy);

            dist = Math.sqrt(dx * dx + dy * dy);
            // spacing must be positive for this loop to end.
            while (distToDash < dist) {
                cur_x = (float) (x_1 + distToDash * Math.sin(theta));
                cur_y = (float) (y_1 + distToDash * Math.cos(theta));
                double rad = theta + (Math.PI / 4);
                displayArrayCircle[0] = cur_x + size * (float) Math.sin(rad);
                displayArrayCircle[1] = cur_y + size * (float) Math.cos(rad);

                rad = theta - Math.PI + (Math.PI / 4);
                displayArrayCircle[2] = cur_x + size * (float) Math.sin(rad);
                displayArrayCircle[3] = cur_y + size * (float) Math.cos(rad);

                rad = theta - (Math.PI / 4);
                displayArrayCircle[4] = cur_x + size * (float) Math.sin(rad);
                displayArrayCircle[5] = cur_y + size * (float) Math.cos(rad);

                rad = theta - Math.PI - (Math.PI / 4);
                displayArrayCircle[6] = cur_x + size * (float) Math.sin(rad);
                displayArrayCircle[7] = cur_y + size * (float) Math.cos(rad);

                for (Paint paint : paints) {
                    canvas.drawLines(displayArrayCircle, paint);
                }
                distToDash += distToCircle;
            }
            distToDash -= dist;
        }
    }

    /**
     * Collects every diamond into one Path and draws that path once per paint at the end. The
     * first diamond sits initialSpacing along the line and the rest every distanceBetweenDiamonds.
     * Each has four corners size from its centre, turned by angleofDiamond degrees from the line
     * direction and shifted offset toward the theta + PI/2 side.
     */
    public void drawDiamonds(Point[] points, int startIndex, int finishIndex, float size,
                             float distanceBetweenDiamonds, float initialSpacing, float angleofDiamond, float offset,
                             Paint... paints) {

        Path path = new Path();
        float firstDist = initialSpacing;

        // Converts degrees to radians; this is added to theta for each corner.
        float rotation = (float) (angleofDiamond * Math.PI / 180.0);
        float cur_x = points[startIndex].x;
        float cur_y = points[startIndex].y;

        // run through each point and work out angle theta at that points
        for (int i = startIndex + 1; i < finishIndex; i++) {
            float x_2 = points[i].x;
            float y_2 = points[i].y;

            // Work out distance between end points of the line
            float dist = (float) Math.sqrt(Math.pow(x_2 - cur_x, 2) + Math.pow(y_2 - cur_y, 2));

            // Example: initialSpacing 5 and distanceBetweenDiamonds 20 on a 50-long segment give
            // centres at 5, 25 and 45. dist ends at 5, so the carry is 15.
            while (firstDist < dist) {
                dist -= firstDist;
                float theta = (float) Math.atan2(x_2 - cur_x, y_2 - cur_y);

                // work out position
                cur_x += (float) Math.sin(theta) * firstDist;
                cur_y += (float) Math.cos(theta) * firstDist;

                // With angle 0 the corners point ahead, to one side, behind and to the other side,
                // giving a square stood on its corner along the line. Angle 45 turns it so its
                // sides run parallel to the line.
                double direction = theta + rotation;
                float x = cur_x + (float) (size * Math.sin(direction));
                float y = cur_y + (float) (size * Math.cos(direction));

                // moveTo starts a new contour for each diamond, so separate diamonds are not
                // joined by connecting lines.
                path.moveTo(
                        x + (float) (offset * Math.sin(theta + Math.PI / 2)),
                        y + (float) (offset * Math.cos(theta + Math.PI / 2))
                );

                direction = theta + rotation + Math.PI / 2;
                x = cur_x + (float) (size * Math.sin(direction));
                y = cur_y + (float) (size * Math.cos(direction));
                path.lineTo(
                        x + (float) (offset * Math.sin(theta + Math.PI / 2)),
                        y + (float) (offset * Math.cos(theta + Math.PI / 2))
                );

                direction = theta + rotation + Math.PI;
                x = cur_x + (float) (size * Math.sin(direction));
                y = cur_y + (float) (size * Math.cos(direction));
                path.lineTo(
                        x + (float) (offset * Math.sin(theta + Math.PI / 2)),
                        y + (float) (offset * Math.cos(theta + Math.PI / 2))
                );

                direction = theta + rotation - Math.PI / 2;
                x = cur_x + (float) (size * Math.sin(direction));
                y = cur_y + (float) (size * Math.cos(direction));
                path.lineTo(
                        x + (float) (offset * Math.sin(theta + Math.PI / 2)),
                        y + (float) (offset * Math.cos(theta + Math.PI / 2))
                );

                // The fifth point repeats the first corner, which closes the outline with its
                // fourth edge.
                direction = theta + rotation;
                x = cur_x + (float) (size * Math.sin(direction));
                y = cur_y + (float) (size * Math.cos(direction));
                path.lineTo(
                        x + (float) (offset * Math.sin(theta + Math.PI / 2)),
                        y + (float) (offset * Math.cos(theta + Math.PI / 2))
                );

                firstDist = distanceBetweenDiamonds;
            }
            firstDist -= dist;
            cur_x = x_2;
            cur_y = y_2;
        }
        // One draw per paint, however many diamonds the path holds.
        for (Paint paint : paints) {
            canvas.drawPath(path, paint);
        }
    }

    public void drawTemporaryFlightRestriction(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
    }

    /**
     * Draws the dozer line as a braid of three paths weaving side to side along the polyline,
     * split into runs with breaks between them. Steps are 0.8*size apart, and at each step every
     * path moves to the next of six side offsets. After six steps the three paths are drawn, then
     * restarted past a gap of distanceBetweenBreaks.
     */
    public void drawPlannedDozerUS(Point[] points, int startIndex, int finishIndex, float size, float distanceBetweenBreaks, Paint... paints) {

        // pre-allocate 3 paths for the left, right and closing lines of
        // the dozer line
        Path[] path = new Path[]{new Path(), new Path(), new Path()};

        // Current phase of each path in the six-state cycle. Phases 0, 2 and 4 put the paths a
        // third of a cycle apart, so they cross each other instead of overlapping.
        int[] circleStatePattern = new int[]{0, 2, 4};

        float startLength = 0;
        // delta_x is the outer offset (1.5*size) and miniDel_x the inner one (0.5*size). Both are
        // measured toward theta + PI/2, and subtracting them goes to the other side.
        float delta_x = 3 * (size / 2);
        float miniDel_x = size / 2;

        float cur_x = points[0].x;
        float cur_y = points[0].y;
        float x_1 = points[0].x;
        float x_2 = points[1].x;
        float y_1 = points[0].y;
        float y_2 = points[1].y;

        // shift the points along the line a bit so that they start in the right place
        float dx = x_2 - x_1;
        float dy = y_2 - y_1;
        float theta = (float) Math.atan2(dx, dy);
        x_1 += startLength * Math.sin(theta);
        y_1 += startLength * Math.cos(theta);

        //  Start 3 paths for the plow line
        path[0].moveTo(x_1 + delta_x * (float) Math.sin(theta + Math.PI / 2), y_1 + delta_x * (float) Math.cos(theta + Math.PI / 2));
        path[1].moveTo(x_1 - miniDel_x * (float) Math.sin(theta + Math.PI / 2), y_1 - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
        path[2].moveTo(x_1 - miniDel_x * (float) Math.sin(theta + Math.PI / 2), y_1 - miniDel_x * (float) Math.cos(theta + Math.PI / 2));

        float new_x = points[0].x;
        float new_y = points[0].y;
        // 0 places the first step on the start point itself.
        float distBtnDozer = 0;
        int countForLine = 0;
        for (int i = startIndex + 1; i < finishIndex; i++) {
            cur_x = points[i].x;
            cur_y = points[i].y;

            dx = cur_x - new_x;
            dy = cur_y - new_y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            // As in drawDottedLineWithSpacingOffset, the step position new_x/new_y advances by the
            // carried distance, and dist shrinks to what is left of the segment.
            while (dist > distBtnDozer) {
                dist -= distBtnDozer;

                theta = (float) Math.atan2(cur_x - new_x, cur_y - new_y);
                new_x += distBtnDozer * (float) Math.sin(theta);
                new_y += distBtnDozer * (float) Math.cos(theta);
                countForLine++;
                // for each of the 3 paths (plow line)
                for (int j = 0; j < 3; j++) {
                    // Pick the next value from the circleStatePattern
                    // and choose an operation
                    if (circleStatePattern[j] == 0) {
                        // States 0 to 5 give offsets of +1.5, +0.5, -0.5, -1.5, -0.5 and +0.5
                        // times size, one full wave per six steps.
                        path[j].lineTo(new_x + delta_x * (float) Math.sin(theta + Math.PI / 2), new_y + delta_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 1) {
                        path[j].lineTo(new_x + miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y + miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 2) {
                        path[j].lineTo(new_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 3) {
                        path[j].lineTo(new_x - delta_x * (float) Math.sin(theta + Math.PI / 2), new_y - delta_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 4) {
                        path[j].lineTo(new_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else {
                        path[j].lineTo(new_x + miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y + miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    }
                    // Increments the circleStatePattern value with [+1 Remaining 6]
                    circleStatePattern[j] = (circleStatePattern[j] + 1) % 6;
                }
                // Every step after the first is 1.6 * miniDel_x = 0.8*size.
                distBtnDozer = 1.6f * miniDel_x;
                // A run is complete after six steps, when every phase has cycled back to its
                // start. Example with size 10 and distanceBetweenBreaks 20: steps at 0, 8 … 40
                // form one run, and the next run starts at 68 and ends at 108.
                if (countForLine % 6 == 0) {
                    // Paths are drawn only here, so the steps of a run still incomplete when the
                    // polyline ends are discarded.
                    for (Paint paint : paints) {
                        for (int k = 0; k < 3; k++) {
                            canvas.drawPath(path[k], paint);
                        }
                    }
                    // The step to the next run's first point is the normal step plus the break, 8
                    // + 20 = 28 in the example.
                    distBtnDozer += distanceBetweenBreaks;
                    // the new paths start one step ahead; the next step reaches the same point
                    float break_x = new_x + distBtnDozer * (float) Math.sin(theta);
                    float break_y = new_y + distBtnDozer * (float) Math.cos(theta);

                    // Restart the paths
                    path[0] = new Path();
                    path[1] = new Path();
                    path[2] = new Path();

                    path[0].moveTo(break_x + delta_x * (float) Math.sin(theta + Math.PI / 2), break_y + delta_x * (float) Math.cos(theta + Math.PI / 2));
                    path[1].moveTo(break_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), break_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    path[2].moveTo(break_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), break_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                }
            }
            // Leaves the distance still owed to the next step, which carries into the next
            // segment.
            distBtnDozer -= dist;
            new_x = cur_x;
            new_y = cur_y;
        }
    }

    /**
     * Draws the same three-path weave as drawPlannedDozerUS without breaks, building the whole
     * braid first and drawing it once per paint at the end. Each path starts on the line's first
     * point, so the first step links the centre line to that path's first side offset.
     */
    public void drawCompletedDozerUS(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {

        // pre-allocate 3 paths for the left, right and closing lines of
        // the dozer line
        Path[] path = new Path[]{new Path(), new Path(), new Path()};

        //  Start 3 paths for the plow line at the first point
        path[0].moveTo(points[0].x, points[0].y);
        path[1].moveTo(points[0].x, points[0].y);
        path[2].moveTo(points[0].x, points[0].y);

        // Same starting phases and offset cycle as the planned version.
        int[] circleStatePattern = new int[]{0, 2, 4};

        float delta_x = 3 * (size / 2);
        float miniDel_x = size / 2;

        float new_x = points[0].x;
        float new_y = points[0].y;
        float distBtnDozer = 0;
        for (int i = startIndex + 1; i < finishIndex; i++) {
            float cur_x = points[i].x;
            float cur_y = points[i].y;

            float dx = cur_x - new_x;
            float dy = cur_y - new_y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            while (dist > distBtnDozer) {
                dist -= distBtnDozer;

                float theta = (float) Math.atan2(cur_x - new_x, cur_y - new_y);
                new_x += distBtnDozer * (float) Math.sin(theta);
                new_y += distBtnDozer * (float) Math.cos(theta);
                // for each of the 3 paths (plow line)
                for (int j = 0; j < 3; j++) {
                    // Pick the next value from the circleStatePattern
                    // and choose an operation
                    if (circleStatePattern[j] == 0) {
                        path[j].lineTo(new_x + delta_x * (float) Math.sin(theta + Math.PI / 2), new_y + delta_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 1) {
                        path[j].lineTo(new_x + miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y + miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 2) {
                        path[j].lineTo(new_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 3) {
                        path[j].lineTo(new_x - delta_x * (float) Math.sin(theta + Math.PI / 2), new_y - delta_x * (float) Math.cos(theta + Math.PI / 2));
                    } else if (circleStatePattern[j] == 4) {
                        path[j].lineTo(new_x - miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y - miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    } else {
                        path[j].lineTo(new_x + miniDel_x * (float) Math.sin(theta + Math.PI / 2), new_y + miniDel_x * (float) Math.cos(theta + Math.PI / 2));
                    }
                    // Increments the circleStatePattern value with [+1 Remaining 6]
                    circleStatePattern[j] = (circleStatePattern[j] + 1) % 6;
                }
                // Steps are 0.8*size after the first, which lies on the start point.
                distBtnDozer = 1.6f * miniDel_x;
            }
            distBtnDozer -= dist;
            new_x = cur_x;
            new_y = cur_y;
        }
        for (Paint paint : paints) {
            for (int k = 0; k < 3; k++) {
                canvas.drawPath(path[k], paint);
            }
        }
    }

    /**
     * For each paint, draws marks every size along the polyline in a four-step cycle, then the
     * base line. The cycle is a tick of length size toward theta - PI/2, a radius-2 circle at the
     * tick's outer end, and two empty steps.
     */
    public void drawPlannedBurnoutUS(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float[] displayArrayActiveBurnOut;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;

        displayArrayActiveBurnOut = new float[(finishIndex - startIndex) * 4];

        float distToPrev;

        for (Paint paint : paints) {
            distToPrev = 0;
            int countForOval = 0;
            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_1 = points[i - 1].x;
                x_2 = points[i].x;
                y_1 = points[i - 1].y;
                y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                while (distToPrev < dist) {
                    cur_x = (float) (x_1 + distToPrev * Math.sin(theta));
                    cur_y = (float) (y_1 + distToPrev * Math.cos(theta));

                    float newX = cur_x + size * (float) Math.sin(theta - Math.PI / 2);
                    float newY = cur_y + size * (float) Math.cos(theta - Math.PI / 2);

                    // Counts 2 and 3 of each cycle draw nothing, so the pattern repeats every
                    // 4*size. With size 5: a tick at 0, a dot at 5, and the next tick at 20.
                    switch (countForOval % 4) {
                        case 0:
                            canvas.drawLine(cur_x, cur_y, newX, newY, paint);
                            break;
                        case 1:
                            canvas.drawCircle(newX, newY, 2.0f, paint);
                            break;
                    }
                    distToPrev += size;
                    countForOval++;
                }
                displayArrayActiveBurnOut[4 * i - 4] = points[i - 1].x;
                displayArrayActiveBurnOut[4 * i - 3] = points[i - 1].y;
                displayArrayActiveBurnOut[4 * i - 2] = points[i].x;
                displayArrayActiveBurnOut[4 * i - 1] = points[i].y;

                distToPrev -= dist;
            }
            canvas.drawLines(displayArrayActiveBurnOut, paint);
        }
    }

    /**
     * Works like drawPlannedBurnoutUS, but ticks and dots alternate with no empty steps, so the
     * pattern repeats every 2*size.
     */
    public void drawCompletedBurnoutUS(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float[] displayArrayActiveBurnOut;
        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;

        displayArrayActiveBurnOut = new float[(finishIndex - startIndex) * 4];

        float distToPrev;

        for (Paint paint : paints) {
            distToPrev = 0;
            int countForOval = 0;
            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_1 = points[i - 1].x;
                x_2 = points[i].x;
                y_1 = points[i - 1].y;
                y_2 = points[i].y;
                float dx = x_2 - x_1;
                float dy = y_2 - y_1;
                float theta = (float) Math.atan2(dx, dy);

                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                while (distToPrev < dist) {
                    cur_x = (float) (x_1 + distToPrev * Math.sin(theta));
                    cur_y = (float) (y_1 + distToPrev * Math.cos(theta));

                    float newX = cur_x + size * (float) Math.sin(theta - Math.PI / 2);
                    float newY = cur_y + size * (float) Math.cos(theta - Math.PI / 2);

                    switch (countForOval % 2) {
                        case 0:
                            canvas.drawLine(cur_x, cur_y, newX, newY, paint);
                            break;
                        case 1:
                            canvas.drawCircle(newX, newY, 2.0f, paint);
                            break;
                    }
                    distToPrev += size;
                    countForOval++;
                }
                displayArrayActiveBurnOut[4 * i - 4] = points[i - 1].x;
                displayArrayActiveBurnOut[4 * i - 3] = points[i - 1].y;
                displayArrayActiveBurnOut[4 * i - 2] = points[i].x;
                displayArrayActiveBurnOut[4 * i - 1] = points[i].y;

                distToPrev -= dist;
            }
            // The base line is drawn after the marks for each paint.
            canvas.drawLines(displayArrayActiveBurnOut, paint);
        }
    }

    /**
     * Draws at most two dots of radius size: one minSpacing along the line from its first point
     * and one minSpacing back from its last point. Lines shorter than 2*minSpacing get no dots,
     * which keeps the two dots from passing each other.
     */
    public void drawManagementActionPointDots(Point[] points, int startIndex, int finishIndex, float size, float minSpacing, Paint... paints) {
        float line_length = 0;
        for (int i = startIndex + 1; i < finishIndex; i++) {
            float x_1 = points[i - 1].x;
            float x_2 = points[i].x;
            float y_1 = points[i - 1].y;
            float y_2 = points[i].y;
            float dx = x_2 - x_1;
            float dy = y_2 - y_1;
            line_length += (float) Math.sqrt(dx * dx + dy * dy);
        }
        // Example with minSpacing 10: a 15-long line draws nothing, while a 20-long line draws
        // both dots at its midpoint.
        if (line_length < 2 * minSpacing) {
            return;
        }

        float minDistToNearEnd = minSpacing;

        float curr_x = points[0].x;
        float curr_y = points[0].y;

        // found_dot stops the walk at the first segment long enough to hold the dot. Shorter
        // segments only shrink the remaining distance.
        boolean found_dot = false;
        for (int i = 1; i < finishIndex; i++) {
            float x_2 = points[i].x;
            float y_2 = points[i].y;

            float dx = x_2 - curr_x;
            float dy = y_2 - curr_y;
            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            // Example: segments of 3 and 10 with minSpacing 5. The first is too short and leaves 2
            // to go, so the dot lands 2 into the second segment, 5 along the line. If a segment is
            // exactly as long as the remainder, 0 carries on and the dot goes on the next vertex.
            if (dist > minDistToNearEnd) {
                float direction = (float) Math.atan2(dx, dy);
                // move a distance down the line
                dist -= minDistToNearEnd;
                curr_x += minDistToNearEnd * (float) Math.sin(direction);
                curr_y += minDistToNearEnd * (float) Math.cos(direction);
                found_dot = true;
            }
            if (found_dot) {
                RectF rect = new RectF(curr_x - size, curr_y - size, curr_x + size, curr_y + size);
                for (Paint paint : paints) {
                    canvas.drawOval(rect, paint);
                }
                break;
            }
            minDistToNearEnd -= dist;

            curr_x = x_2;
            curr_y = y_2;
        }
        found_dot = false;

        // The second walk goes backwards from the last point toward earlier points.
        curr_x = points[finishIndex - 1].x;
        curr_y = points[finishIndex - 1].y;
        for (int i = 1; i < finishIndex; i++) {
            float x_2 = points[finishIndex - 1 - i].x;
            float y_2 = points[finishIndex - 1 - i].y;

            float dx = x_2 - curr_x;
            float dy = y_2 - curr_y;

            float dist = (float) Math.sqrt(dx * dx + dy * dy);

            if (dist > minSpacing) {
                float direction = (float) Math.atan2(dx, dy);
                // move a distance down the line
                dist -= minSpacing;
                curr_x += minSpacing * (float) Math.sin(direction);
                curr_y += minSpacing * (float) Math.cos(direction);
                found_dot = true;
            }
            if (found_dot) {
                RectF rect = new RectF(curr_x - size, curr_y - size, curr_x + size, curr_y + size);
                for (Paint paint : paints) {
                    canvas.drawOval(rect, paint);
                }
                break;
            }
            // This walk uses minSpacing itself as the remaining distance, so the parameter is
            // consumed here; it is not read again afterwards.
            minSpacing -= dist;

            curr_x = x_2;
            curr_y = y_2;
        }
    }

    /**
     * For each paint, draws the base polyline and then rungs across it. Each rung is 2*size long,
     * centred on the line, perpendicular to it, and spaced spaceLength apart.
     */
    public void drawCompletedDozerBreakNZ(Point[] points, int startIndex, int finishIndex, float size, float spaceLength, Paint... paints) {
        float[] display_array = new float[4];

        int number_of_pts = finishIndex - startIndex;
        for (Paint paint : paints) {

            {
                // The base line is stored as separate start/end pairs, one per segment, and passed
                // to a single drawLines call.
                float[] base_array = new float[number_of_pts * 4];
                for (int i = startIndex; i < finishIndex - 1;) {
                    // j is taken before i advances, so the pair holds points[i] and then points[i
                    // + 1].
                    int j = i * 4;
                    base_array[j] = points[i].x;
                    base_array[j + 1] = points[i].y;
                    ++i;
                    base_array[j + 2] = points[i].x;
                    base_array[j + 3] = points[i].y;
                }
                canvas.drawLines(base_array, paint);
            }


            double prev_x = points[0].x;
            double prev_y = points[0].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {
                double x_2 = points[i].x;
                double y_2 = points[i].y;

                double dx = (x_2 - prev_x);
                double dy = (y_2 - prev_y);
                double direction = Math.atan2(dx, dy);

                double dist = Math.sqrt(dx * dx + dy * dy);
                double new_x = prev_x;
                double new_y = prev_y;
                // rungs are measured from the last rung and stop a full space before the next point
                float distToNextSpace = spaceLength;
                // Example: spaceLength 10 on a 35-long span gives rungs at 10 and 20. A rung at 30
                // is skipped because 30 + 10 is not under 35.
                while (distToNextSpace + spaceLength < dist) {
                    // draw rungs
                    new_x = prev_x + distToNextSpace * Math.sin(direction);
                    new_y = prev_y + distToNextSpace * Math.cos(direction);

                    display_array[0] = (float) (new_x + size * Math.sin(direction - Math.PI / 2));
                    display_array[1] = (float) (new_y + size * Math.cos(direction - Math.PI / 2));

                    display_array[2] = (float) (new_x + size * Math.sin(direction + Math.PI / 2));
                    display_array[3] = (float) (new_y + size * Math.cos(direction + Math.PI / 2));

                    canvas.drawLines(display_array, paint);
                    distToNextSpace += spaceLength;
                }
                // The next segment starts from the last rung, not the vertex, so its first rung is
                // spaceLength past that rung in the new direction. If no rung fitted, the start
                // stays put and the next span is measured from further back.
                prev_x = new_x;
                prev_y = new_y;
            }
        }
    }

    /**
     * Draws the same rungs as drawCompletedDozerBreakNZ without the base line. Each segment is
     * measured from the previous segment's last rung.
     */
    public void drawPlannedDozerBreakNZ(Point[] points, int startIndex, int finishIndex, float size, float spaceLength, Paint... paints) {
        float[] display_array = new float[4];

        for (Paint paint : paints) {
            double prev_x = points[startIndex].x;
            double prev_y = points[startIndex].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {
                double x_2 = points[i].x;
                double y_2 = points[i].y;

                double dx = (x_2 - prev_x);
                double dy = (y_2 - prev_y);
                double dist = Math.sqrt(dx * dx + dy * dy);
                double direction = Math.atan2(dx, dy);

                double new_x = prev_x;
                double new_y = prev_y;
                for (float distToNextSpace = spaceLength; distToNextSpace + spaceLength < dist; distToNextSpace += spaceLength) {
                    // draw rungs
                    new_x = prev_x + distToNextSpace * Math.sin(direction);
                    new_y = prev_y + distToNextSpace * Math.cos(direction);

                    display_array[0] = (float) (new_x + size * Math.sin(direction - Math.PI / 2));
                    display_array[1] = (float) (new_y + size * Math.cos(direction - Math.PI / 2));

                    display_array[2] = (float) (new_x + size * Math.sin(direction + Math.PI / 2));
                    display_array[3] = (float) (new_y + size * Math.cos(direction + Math.PI / 2));

                    canvas.drawLines(display_array, paint);
                }
                prev_x = new_x;
                prev_y = new_y;
            }
        }
    }

    /**
     * For each paint, draws a row of closed triangles along the polyline. Each has a 2*size base
     * on the line and an apex 2*size out to the side, midway along the base, and successive
     * triangles switch sides. Only whole triangles that fit before a vertex are drawn, and the
     * next segment starts from the end of the last one.
     */
    public void drawCompletedHandlineBreakNZ(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float spaceWidth = 2 * size;
        boolean isSpace;
        // Three strokes as start/end pairs: base start to apex, apex to base end, and base end
        // back to base start.
        float[] display_array = new float[12];

        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        float dx;
        float dy;
        float direction;

        for (Paint paint : paints) {
            // For each paint, the first triangle goes on the theta + PI/2 side, and isSpace keeps
            // alternating across segments.
            isSpace = true;
            cur_x = points[startIndex].x;
            cur_y = points[startIndex].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {

                x_2 = points[i].x;
                y_2 = points[i].y;

                dx = (x_2 - cur_x);
                dy = (y_2 - cur_y);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                direction = (float) Math.atan2(dx, dy);

                x_1 = cur_x;
                y_1 = cur_y;

                float distAlong = 0;

                // Example: size 5 on a 25-long segment gives triangles on 0–10 and 10–20. One on
                // 20–30 does not fit, so the pen stops at 20.
                while (distAlong + spaceWidth < dist) {
                    display_array[0] = (float) (x_1 + distAlong * Math.sin(direction));
                    display_array[1] = (float) (y_1 + distAlong * Math.cos(direction));

                    distAlong += size;

                    if (isSpace) {
                        display_array[2] = (float) (x_1 + distAlong * Math.sin(direction) + spaceWidth * Math.sin(direction + Math.PI / 2));
                        display_array[3] = (float) (y_1 + distAlong * Math.cos(direction) + spaceWidth * Math.cos(direction + Math.PI / 2));

                        display_array[4] = display_array[2];
                        display_array[5] = display_array[3];
                    } else {
                        display_array[2] = (float) (x_1 + distAlong * Math.sin(direction) + spaceWidth * Math.sin(direction - Math.PI / 2));
                        display_array[3] = (float) (y_1 + distAlong * Math.cos(direction) + spaceWidth * Math.cos(direction - Math.PI / 2));

                        display_array[4] = display_array[2];
                        display_array[5] = display_array[3];
                    }

                    distAlong += size;
                    isSpace = !isSpace;

                    // cur_x/cur_y tracks the end of the last triangle, which becomes the next
                    // segment's start.
                    cur_x = (float) (x_1 + distAlong * Math.sin(direction));
                    cur_y = (float) (y_1 + distAlong * Math.cos(direction));

                    display_array[6] = cur_x;
                    display_array[7] = cur_y;

                    display_array[8] = cur_x;
                    display_array[9] = cur_y;

                    // Closes the triangle back to where its base began.
                    display_array[10] = display_array[0];
                    display_array[11] = display_array[1];

                    canvas.drawLines(display_array, paint);

                }
            }
        }
    }

    /**
     * Draws the same zigzag as drawCompletedHandlineBreakNZ but without the base stroke, so each
     * mark is an open chevron of two strokes. The chevrons alternate sides and join end to start
     * along the line.
     */
    public void drawPlannedHandlineBreakNZ(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float spaceWidth = 2 * size;
        boolean isSpace;
        // Two strokes: base start to apex, and apex to base end.
        float[] display_array = new float[8];

        float cur_x;
        float cur_y;
        float x_1;
        float x_2;
        float y_1;
        float y_2;
        float dx;
        float dy;
        float direction;

        for (Paint paint : paints) {
            isSpace = true;
            cur_x = points[0].x;
            cur_y = points[0].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {

                x_2 = points[i].x;
                y_2 = points[i].y;

                dx = (x_2 - cur_x);
                dy = (y_2 - cur_y);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                direction = (float) Math.atan2(dx, dy);

                x_1 = cur_x;
                y_1 = cur_y;

                float distAlong = 0;

                while (distAlong + spaceWidth < dist) {
                    display_array[0] = (float) (x_1 + distAlong * Math.sin(direction));
                    display_array[1] = (float) (y_1 + distAlong * Math.cos(direction));

                    distAlong += size;

                    if (isSpace) {
                        display_array[2] = (float) (x_1 + distAlong * Math.sin(direction) + spaceWidth * Math.sin(direction + Math.PI / 2));
                        display_array[3] = (float) (y_1 + distAlong * Math.cos(direction) + spaceWidth * Math.cos(direction + Math.PI / 2));

                        display_array[4] = display_array[2];
                        display_array[5] = display_array[3];
                    } else {
                        display_array[2] = (float) (x_1 + distAlong * Math.sin(direction) + spaceWidth * Math.sin(direction - Math.PI / 2));
                        display_array[3] = (float) (y_1 + distAlong * Math.cos(direction) + spaceWidth * Math.cos(direction - Math.PI / 2));

                        display_array[4] = display_array[2];
                        display_array[5] = display_array[3];
                    }

                    distAlong += size;
                    isSpace = !isSpace;

                    cur_x = (float) (x_1 + distAlong * Math.sin(direction));
                    cur_y = (float) (y_1 + distAlong * Math.cos(direction));

                    display_array[6] = cur_x;
                    display_array[7] = cur_y;

                    canvas.drawLines(display_array, paint);

                }
            }
        }
    }

    /**
     * For each paint, draws circles of diameter size along the polyline, with centres size apart
     * so neighbours touch.
     */
    public void drawPlannedRetardantBreakNZ(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float spaceWidth = 1 * size;
        float distToDash = spaceWidth;

        float cur_x, cur_y, x_1, x_2, y_1, y_2, dx, dy, direction;

        for (Paint paint : paints) {
            cur_x = points[startIndex].x;
            cur_y = points[startIndex].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_2 = points[i].x;
                y_2 = points[i].y;

                dx = (x_2 - cur_x);
                dy = (y_2 - cur_y);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                direction = (float) Math.atan2(dx, dy);

                x_1 = cur_x;
                y_1 = cur_y;

                float distAlong = 0;

                // Example: size 5 on a 25-long segment draws centres at 0, 5, 10 and 15; 20 is
                // skipped because 20 + 5 is not under 25. cur_x/cur_y ends at the last centre
                // drawn and becomes the next segment's start.
                while (distAlong + distToDash < dist) {
                    cur_x = (float) (x_1 + distAlong * Math.sin(direction));
                    cur_y = (float) (y_1 + distAlong * Math.cos(direction));

                    distAlong += size;

                    canvas.drawCircle(cur_x, cur_y, size / 2, paint);

                }
            }
        }
    }

    /**
     * Draws the same circles as drawPlannedRetardantBreakNZ, joined by a line from each centre to
     * the next and, at the end, from the last centre to the final point.
     */
    public void drawCompletedRetardantBreakNZ(Point[] points, int startIndex, int finishIndex, float size, Paint... paints) {
        float spaceWidth = 1 * size;
        float distToDash = spaceWidth;

        float cur_x, cur_y, x_1, x_2, y_1, y_2, dx, dy, direction;

        for (Paint paint : paints) {
            cur_x = points[startIndex].x;
            cur_y = points[startIndex].y;

            for (int i = startIndex + 1; i < finishIndex; i++) {
                x_2 = points[i].x;
                y_2 = points[i].y;

                dx = (x_2 - cur_x);
                dy = (y_2 - cur_y);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);

                direction = (float) Math.atan2(dx, dy);

                x_1 = cur_x;
                y_1 = cur_y;

                float distAlong = 0;

                while (distAlong + distToDash < dist) {
                    float new_cur_x = (float) (x_1 + distAlong * Math.sin(direction));
                    float new_cur_y = (float) (y_1 + distAlong * Math.cos(direction));

                    distAlong += size;
                    canvas.drawCircle(new_cur_x, new_cur_y, size / 2, paint);
                    // Each line starts from the previous centre, and each segment is measured from
                    // the last centre of the one before, so the chain cuts across corners. A
                    // segment's first circle sits on that centre, so its line has zero length.
                    canvas.drawLine(cur_x, cur_y, new_cur_x, new_cur_y, paint);
                    cur_x = new_cur_x;
                    cur_y = new_cur_y;
                }
            }

            // Runs from the last centre to points[finishIndex - 1], covering the stretch left
            // empty at the end.
            canvas.drawLine(cur_x, cur_y, points[finishIndex-1].x, points[finishIndex-1].y, paint);

        }
    }

}
