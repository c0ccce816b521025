package com.brivero.firemapper.component.line_editor;

import android.graphics.Point;

import com.brivero.pocketfire.formatter.PF_DistanceFormat;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utilities pertaining to converting coordinates to Geometry
 */
public class PF_GeomUtil {

    /**
     * Reverse the order of the list
     *
     * @param latLngs List of coordinates
     */
    public static void reverse(List<LatLng> latLngs) {
        // Swaps from both ends toward the middle; with an odd size the middle element stays put,
        // and an empty or one-element list is left unchanged.
        int i = 0;
        final int n = latLngs.size();
        final int n2 = n / 2;
        while (i < n2) {
            final LatLng temp = latLngs.get(i);
            latLngs.set(i, latLngs.get(n - i - 1));
            latLngs.set(n - i - 1, temp);
            i++;
        }
    }

    /**
     * Separate a closed geometry from a more complex open geometry
     *
     * @param aLatLngs A list of coordinates
     * @return A list of loops
     */
    public static List<PF_Loop> separateLoops(List<LatLng> aLatLngs) {
        // Only the last segment is tested against earlier ones, so this finds loops closed by the
        // most recently added point; null means no crossing.
        List<PF_Intersection> intercepts = selfIntersections(aLatLngs);
        if (intercepts == null)
            return null;
        List<PF_Loop> result = null;
        List<LatLng> curPoints = aLatLngs;
        for (PF_Intersection intercept : intercepts) {
            LatLng latLng = intercept.interceptLatLng;
            int index = intercept.indexAtOrAfterIntercept;
            // A later intercept is used only if it falls before the end of the previous pre-loop
            // part, since later points were cut away into an earlier loop.
            if (result == null || index < result.get(result.size() - 1).before.size() - 1) {
                List<LatLng> preLoopLatLngs = new ArrayList<>(index + 1);
                preLoopLatLngs.addAll(curPoints.subList(0, index));
                preLoopLatLngs.add(latLng);
                List<LatLng> loopLatLngs;
                // When the intercept sits on the vertex at index, that vertex is not copied again,
                // so the loop does not hold the same point twice in a row.
                if (equals(latLng, curPoints.get(index), 1e-06)) {

                    loopLatLngs = new ArrayList<>(curPoints.size() - index);
                    loopLatLngs.add(latLng);
                    // The last point is excluded because the loop is closed by appending the
                    // intercept itself.
                    loopLatLngs.addAll(curPoints.subList(index + 1, curPoints.size() - 1));
                    loopLatLngs.add(latLng);
                } else {
                    loopLatLngs = new ArrayList<>(curPoints.size() - index + 1);
                    loopLatLngs.add(latLng);
                    loopLatLngs.addAll(curPoints.subList(index, curPoints.size() - 1));
                    loopLatLngs.add(latLng);
                }
                final LatLng lastLatLng = curPoints.get(curPoints.size() - 1);
                List<LatLng> postLoopLatLngs;
                // If the line ends exactly at the crossing, nothing follows the loop except the
                // intercept itself.
                if (equals(latLng, lastLatLng, 1e-06)) {
                    postLoopLatLngs = new ArrayList<>(1);
                    postLoopLatLngs.add(latLng);
                } else {
                    postLoopLatLngs = new ArrayList<>(2);
                    postLoopLatLngs.add(latLng);
                    postLoopLatLngs.add(lastLatLng);
                }
                if (result == null)
                    result = new ArrayList<>();
                result.add(new PF_Loop(preLoopLatLngs, loopLatLngs, postLoopLatLngs));
                // The intercept ends the pre-loop part and starts the post-loop part, so the
                // post-loop copy skips its first point to avoid a duplicate.
                List<LatLng> sub = new ArrayList<>(preLoopLatLngs.size() + postLoopLatLngs.size() - 1);
                sub.addAll(preLoopLatLngs);
                if (postLoopLatLngs.size() > 1)
                    sub.addAll(postLoopLatLngs.subList(1, postLoopLatLngs.size()));
                curPoints = sub;
            }
        }
        return result;
    }

    /**
     * Compare two coordinates based on an "epsilon" or precision.
     *
     * @param c1 Coordinate 1
     * @param c2 Coordinate 2
     * @param p1Epsilon Precision
     * @return true if they're the same, false if they're not
     */
    public static boolean equals(LatLng c1, LatLng c2, double p1Epsilon) {
        // Strict less-than on each axis independently, so this is a box test, not a distance test;
        // an epsilon of zero never matches.
        return Math.abs(c1.latitude - c2.latitude) < p1Epsilon &&
                Math.abs(c1.longitude - c2.longitude) < p1Epsilon;

    }

    /**
     * Detect if the line is a closed shape. Ie. the first and last coordinates are the same.
     *
     * @param points A list of coordinates
     * @return true if they're the same coordinates, false if they aren't
     */
    public static boolean isClosed(List<LatLng> points) {
        // Throws on an empty list because get(0) is called without a size check.
        return equals(points.get(0), points.get(points.size() - 1), 1e-06);
    }

    public static boolean hasDuplicateLatLng(List<LatLng> aPoints) {
        throw new AssertionError("This should only be used by debug builds!");
    }

    /**
     * Remove consecutive duplicate coordinates.
     *
     * @param aPts A list of coordinates
     */
    public static void removeDuplicateLatLng(List<LatLng> aPts) {
        // Only exact equals() duplicates that are adjacent are removed; an empty list throws on
        // get(0).
        int n = aPts.size();
        LatLng p0 = aPts.get(0);
        for (int i = 1; i < n; i++) {
            final LatLng p = aPts.get(i);
            if (p.equals(p0)) {
                aPts.remove(i);
                // Stepping back keeps the index on the element that moved into the removed slot.
                i--;
                n--;
            }
            p0 = p;
        }

    }

    /**
     * Based on the line segment with 3 points in the list detect if the last segment (start and end)
     * intersect.
     *
     * @param latLngs A list of coordinates
     * @return A list of coordinates that intersect, null if none
     */
    public static List<PF_Intersection> selfIntersections(List<LatLng> latLngs) {
        final int n = latLngs.size();

        // Fewer than three points leave no earlier segment that the last segment could cross.
        if (n < 3)
            return null;
        // Passing n - 2 leaves out the segment sharing a point with the last one, since it always
        // touches the last segment at that shared point.
        return intersections(latLngs, n - 2, latLngs.get(n - 2), latLngs.get(n - 1));
    }

    /**
     * Detect if a set of two coordinates intersects any line segment in the list.
     *
     * @param aLatLngs A list of coordinates
     * @param aN Number of leading coordinates to check
     * @param aP1 First coordinate to check
     * @param aP2 Second coordinate to check
     * @return A list of intersections, null if none
     */
    public static List<PF_Intersection> intersections(List<LatLng> aLatLngs, int aN, LatLng aP1, LatLng aP2) {
        // Zero leading points means there is nothing to test against.
        if (aN == 0)
            return null;
        final double maxX1 = Math.max(aP2.longitude, aP1.longitude), minX1 = Math.min(aP2.longitude, aP1.longitude);
        final double maxY1 = Math.max(aP2.latitude, aP1.latitude), minY1 = Math.min(aP2.latitude, aP1.latitude);
        // C = A2*B1 - A1*B2
        final double C1 = aP2.latitude - aP1.latitude;
        final double C2 = aP1.longitude - aP2.longitude;
        final double c1 = C1 * aP1.longitude + C2 * aP1.latitude;

        LatLng d = new LatLng(aP2.latitude - aP1.latitude, aP2.longitude - aP1.longitude);
        List<PF_Intersection> intersections = null;
        // Segment i joins points i - 1 and i, so with aN points only aN - 1 segments are checked.
        for (int i = 1; i < aN; i++) {
            final LatLng p1 = aLatLngs.get(i - 1);
            final LatLng p2 = aLatLngs.get(i);
            final double maxX2 = Math.max(p1.longitude, p2.longitude);
            // Bounding-box rejection skips segments that cannot cross before any division is done.
            if (Math.min(p1.longitude, p2.longitude) > maxX1)
                continue;
            if (Math.max(p1.longitude, p2.longitude) < minX1)
                continue;
            final double maxY2 = Math.max(p1.latitude, p2.latitude);
            if (Math.min(p1.latitude, p2.latitude) > maxY1)
                continue;
            if (Math.max(p1.latitude, p2.latitude) < minY1)
                continue;
            // break apart the C = AB format
            // C = A2*B1 - A1*B2
            final double C3 = (p2.latitude - p1.latitude);
            final double C4 = (p1.longitude - p2.longitude);
            final double Cd3 = C1 * C4 - C3 * C2;
            // A zero determinant means the lines are parallel; only collinear overlaps are kept,
            // reported as their two end parameters along aP1 to aP2.
            if (Cd3 == 0) {
                double d1;
                if (p1.latitude - aP1.latitude != 0) {
                    if (d.latitude == 0)
                        continue;
                    d1 = (p1.latitude - aP1.latitude) / d.latitude;
                    // Exact comparison: a parallel segment slightly off the line is dropped rather
                    // than treated as overlapping.
                    if (aP1.longitude + d.longitude * d1 - p1.longitude != 0)
                        continue;
                } else if (p1.longitude - aP1.longitude != 0) {
                    if (d.longitude == 0)
                        continue;
                    d1 = (p1.longitude - aP1.longitude) / d.longitude;
                    if (aP1.latitude + d.latitude * d1 - p1.latitude != 0)
                        continue;
                } else
                    d1 = 0;
                double d2;
                if (p2.latitude != aP1.latitude)
                    d2 = (p2.latitude - aP1.latitude) / d.latitude;
                else if (p2.longitude != aP1.longitude)
                    d2 = (p2.longitude - aP1.longitude) / d.longitude;
                else
                    d2 = 0;
                final double u = Math.min(d1, d2);
                final double v = Math.max(d1, d2);
                // The overlap interval [u, v] is clamped to [0, 1], so for example u = -0.5 and v
                // = 0.3 give aP1 and the point at 0.3.
                if (v < 0 || u > 1)
                    continue;
                if (intersections == null)
                    intersections = new ArrayList<>();
                if (u < 0)
                    intersections.add(new PF_Intersection(aP1, i));
                else
                    intersections.add(new PF_Intersection(new LatLng(aP1.latitude + d.latitude * u, aP1.longitude + d.longitude * u), i));
                if (v > 1)
                    intersections.add(new PF_Intersection(aP2, i));
                else
                    intersections.add(new PF_Intersection(new LatLng(aP1.latitude + d.latitude * v, aP1.longitude + d.longitude * v), i));
                continue;
            }
            final double C34 = p1.longitude * C3 + p1.latitude * C4;

            // Cramer's rule
            // D = A1*B2 - A2*B1
            final double x = (c1 * C4 - C2 * C34) / Cd3;
            // The 1e-07 tolerance keeps crossings that fall exactly on an endpoint despite
            // rounding.
            if (x > maxX1 + 1e-07)
                continue;
            if (x < minX1 - 1e-07)
                continue;
            if (x > maxX2 + 1e-07)
                continue;
            if (x < Math.min(p1.longitude, p2.longitude) - 1e-07)
                continue;
            final double y = (C1 * C34 - C3 * c1) / Cd3;
            if (y > maxY1 + 1e-07)
                continue;
            if (y < minY1 - 1e-07)
                continue;
            if (y > maxY2 + 1e-07)
                continue;
            if (y < Math.min(p1.latitude, p2.latitude) - 1e-07)
                continue;

            if (intersections == null)
                intersections = new ArrayList<>();
            // LatLng takes latitude first, so y comes before x.
            LatLng pt = new LatLng(y, x);
            intersections.add(new PF_Intersection(pt, i));
        }
        if (intersections == null)
            return null;
        Collections.sort(intersections, new Comparator<PF_Intersection>() {
            @Override
            public int compare(PF_Intersection aIntersection, PF_Intersection aIntersection1) {
                // The cast to int truncates distance differences under one unit, so intersections
                // that close together compare as equal and keep their relative order.
                return (int) (PF_DistanceFormat.getDistance(aIntersection.interceptLatLng, aP1) - PF_DistanceFormat.getDistance(aIntersection1.interceptLatLng, aP1));
            }
        });
        // Removes near-duplicates only between neighbours after sorting.
        for (int i = 1; i < intersections.size(); i++)
            if (equals(intersections.get(i).interceptLatLng, intersections.get(i - 1).interceptLatLng,
                    1e-06)) {
                intersections.remove(i);
                i--;
            }
        // An intercept that lands on the segment's start vertex is moved to that vertex's index,
        // matching the "at or after" meaning of the field.
        for (PF_Intersection intersection : intersections) {
            if (equals(intersection.interceptLatLng,
                    aLatLngs.get(intersection.indexAtOrAfterIntercept - 1),
                    1e-06))
                intersection.indexAtOrAfterIntercept--;
        }
        return intersections;
    }

    /**
     * Calculate the distance between two points.
     *
     * @param p First point
     * @param p1 Second point
     * @return Distance from p to p1
     */
    public static double distanceTo(Point p, Point p1) {
        return Math.sqrt((p.x - p1.x) * (p.x - p1.x) + (p.y - p1.y) * (p.y - p1.y));
    }

    /**
     * Detect the distance from a point p2 to the line through p and p1
     *
     * @param p First point of the line
     * @param p1 Second point of the line
     * @param p2 Coordinate to check
     * @return Distance of p2 to the p-p1 line.
     */
    public static double distanceToLine(Point p, Point p1, Point p2) {
        // Cross product magnitude divided by segment length; p equal to p1 divides by zero.
        return Math.abs((((p1.x - p.x) * (p.y - p2.y)) - ((p1.y - p.y) * (p.x - p2.x)))) / distanceTo(p, p1);
    }

    /**
     * Based on the ray casting algorithm detect if the coordinate is within the given polygon
     *
     * @param p Coordinate to check
     * @param polygon Polygon to use to test
     * @return true if the point is with the polygon, false if it isn't
     */
    public static boolean pointInPolygon(LatLng p, List<LatLng> polygon) {
        double x = p.longitude;
        double y = p.latitude;
        final int n = polygon.size();
        boolean inside = false;
        // NOTE: The following code is written using the following
        // assumptions:
        // X = longitude
        // Y = latitude
        for (int i = 0, l = n - 1; i < n; l = i++) { // l is the previous vertex
            double xi = polygon.get(i).longitude;
            double yi = polygon.get(i).latitude;
            double xl = polygon.get(l).longitude;
            double yl = polygon.get(l).latitude;
            // NOTE: The following tests for an edge intersection.
            // You can think of the edge as the hypotenuse of a right triangle. Note
            // that the point can be on either side of the edge, but it needs to be
            // between the two Y values. From there, we verify that the distance from
            // the point to the edge's x intersection is far enough to the right of
            // it (less than) to the intersection with the hypotenuse (xi).
            boolean intersect = ((yi > y) != (yl > y))
                    && (x < (xl - xi) * (y - yi) / (yl - yi) + xi);
            if (intersect) {
                inside = !inside;
            }
        }
        return inside;
    }
}
