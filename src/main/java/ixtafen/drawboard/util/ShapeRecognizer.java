package ixtafen.drawboard.util;

import android.graphics.RectF;

import ixtafen.drawboard.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShapeRecognizer {
    private static class Candidate {
        public int startIndex, endIndex;
        public float score;
    }

    private static class ConfidenceComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCandidates((Candidate) object1, (Candidate) object2);
        }

        public int compareCandidates(Candidate object1, Candidate object2) {
            return object1.score > object2.score ? -1 : 1;
        }
    }

    /**
     * Orders candidates by their start index.
     */
    private static class XOrderComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareCandidates((Candidate) object1, (Candidate) object2);
        }

        public int compareCandidates(Candidate object1, Candidate object2) {
            return object1.startIndex < object2.startIndex ? -1 : 1;
        }
    }

    /**
     * If a shape was successfully recognized, contains information about that
     * shape.
     */
    public static class ShapeResult {
        /**
         * Angle of rotation; only used for ovals
         */
        public float rotation = 0;

        /**
         * Bounds of new element.
         */
        public RectF bounds = new RectF();

        /**
         * Shape of new element.
         */
        public android.graphics.Path path = new android.graphics.Path();

        public Point center = new Point(0.0f, 0.0f);
    }

    /**
     * Runs the shape recognizer on a series of points
     * 
     * @param points the stroke; duplicate and trimmed points are removed from it
     * @return ShapeResult describing the shape, if successful. Otherwise,
     *         null
     */
    public static ShapeResult recognize(List<Point> points) {

        if (points == null || points.size() < 4) return null;

        // Rectangle that bounds the points
        int minX = points.get(points.size() - 1).getX();
        int minY = points.get(points.size() - 1).getY();
        int maxX = minX;
        int maxY = minY;

        // Strip out consecutive duplicate points while growing the bounds
        int i = points.size() - 2;
        // Walks from the back so that remove(i) never shifts a point not yet visited; the last
        // point seeds the bounds and is never removed.
        while (i >= 0) {
            if ((points.get(i).getX() == points.get(i + 1).getX()) && (points.get(i).getY() == points.get(i + 1).getY()))
                points.remove(i);
            else {
                minX = (minX < points.get(i).getX()) ? minX : points.get(i).getX();
                minY = (minY < points.get(i).getY()) ? minY : points.get(i).getY();
                maxX = (maxX > points.get(i).getX()) ? maxX : points.get(i).getX();
                maxY = (maxY > points.get(i).getY()) ? maxY : points.get(i).getY();
            }
            --i;
        }

        // Find two "most extreme points"
        int mostExtreme1 = 0, mostExtreme2 = 1;
        int v = 0;
        int distance;
        for (int i1 = 0; i1 < points.size(); i1++)
            for (int j = i1 + 1; j < points.size(); j++) {
                distance = squaredDistance(points.get(i1), points.get(j));
                if (distance > v) {
                    v = distance;
                    mostExtreme1 = i1;
                    mostExtreme2 = j;
                }
            }

        if (mostExtreme1 == 0 || mostExtreme2 == points.size() - 1) {
            // With an extreme point at either end of the stroke the outer segments would be empty,
            // so the middle thirds are used instead; for 9 points that is 3 and 6.
            mostExtreme1 = points.size() / 3;
            mostExtreme2 = points.size() * 2 / 3;
        }

        // Find the closest inner points on the outside segments
        int inner1 = 0, inner2 = points.size() - 1;
        int min = Integer.MAX_VALUE;
        for (int i1 = 0; i1 <= mostExtreme1; i1++)
            for (int j = mostExtreme2; j < points.size(); j++) {
                distance = squaredDistance(points.get(i1), points.get(j));
                if (distance < min) {
                    min = distance;
                    inner1 = i1;
                    inner2 = j;
                }
            }

        // Remove points from the outsides
        List<Point> outer1 = new ArrayList<Point>();
        List<Point> outer2 = new ArrayList<Point>();
        for (int i1 = points.size() - 1; i1 > inner2; i1--)
            outer2.add(0, points.remove(i1));
        for (int i1 = inner1 - 1; i1 >= 0; i1--)
            outer1.add(0, points.remove(i1));

        // Find extreme points
        v = 0;
        for (int i1 = 0; i1 < points.size(); i1++)
            for (int j = i1 + 1; j < points.size(); j++) {
                distance = squaredDistance(points.get(i1), points.get(j));
                if (distance > v) {
                    v = distance;
                    mostExtreme1 = i1;
                    mostExtreme2 = j;
                }
            }

        // Area of the bounding box, used to scale the distance thresholds
        int boundingBoxArea = (maxX - minX) * (maxY - minY);

        // Compares squared distance with area, so a closed shape's ends must meet within about a
        // third of the box size; for a 90x90 box, min must be under 900, a gap under 30.
        boolean isSimple = (min < boundingBoxArea / 9);

        List<Candidate> candidates;

        // Reject the stroke if a removed outside part has corners of its own
        if (outer1.size() > 4) {
            // Checked separately so a closed shape with a curled tail is rejected instead of being
            // read as a corner.
            candidates = findCandidates(outer1, boundingBoxArea, -0.9f, 1f, null);
            if (candidates.size() > 0) return null;
        }

        if (outer2.size() > 4) {
            candidates = findCandidates(outer2, boundingBoxArea, -0.9f, 1f, null);
            if (candidates.size() > 0) return null;
        }

        // Turning direction of the corners; 0 while still unknown
        int[] clockwise = {0};

        // Try to detect straight lines
        if (!isSimple) {
            // For an open stroke the trimmed ends are restored, so the line runs from the real
            // first point to the real last point.
            points.addAll(0, outer1);
            points.addAll(outer2);
            // No corners at all means the stroke is a line
            candidates = findCandidates(points, boundingBoxArea, -0.9f, 1f, null);
            if (candidates.size() == 0) {
                ShapeResult result = new ShapeResult();
                result.path.moveTo(points.get(0).getX(), points.get(0).getY());
                result.path.lineTo(points.get(points.size() - 1).getX(), points.get(points.size() - 1).getY());

                minX = points.get(0).getX();
                minY = points.get(0).getY();
                maxX = minX;
                maxY = minY;

                minX = (minX < points.get(points.size() - 1).getX()) ?
                        minX : points.get(points.size() - 1).getX();
                minY = (minY < points.get(points.size() - 1).getY()) ?
                        minY : points.get(points.size() - 1).getY();
                maxX = (maxX > points.get(points.size() - 1).getX()) ?
                        maxX : points.get(points.size() - 1).getX();
                maxY = (maxY > points.get(points.size() - 1).getY()) ?
                        maxY : points.get(points.size() - 1).getY();

                result.bounds.set(minX, minY, maxX, maxY);
                return result;
            } else
                return null;
        }

        // Find corners
        candidates = findCandidates(points, boundingBoxArea, -0.707f, 1f, clockwise);

        float arcAngle = computeArcAngle(points, boundingBoxArea, clockwise);

        if (arcAngle == -2 || candidates == null)
            return null;

        // Cosine above -0.707 means the arc angle at the start is sharper than 135 degrees, so the
        // start point itself counts as a corner.
        if (arcAngle > -.707f) {
            // A candidate at the start of the stroke, scored by the arc angle
            Candidate initial = new Candidate();
            initial.startIndex = 0;
            initial.score = arcAngle;
            candidates.add(initial);
        }

        // Drop candidates that share a start index with their neighbour
        for (int j = candidates.size() - 2; j >= 0; j--)
            if (candidates.get(j).startIndex == candidates.get(j + 1).startIndex) candidates.remove(j);

        int shapeKind;
        // Sorting by score only sets the count used below; the sort by start index afterwards is
        // what gives the path its drawing order.
        Collections.sort(candidates, new ConfidenceComparator());
        switch (candidates.size()) {
            case 0:
                shapeKind = 0;
                break;
            case 1:
                // A single corner with a cosine under 0.5 is wider than 60 degrees and is read as
                // an oval.
                if (candidates.get(0).score < 0.5)
                    shapeKind = 0;
                else
                    shapeKind = 3;
                break;
            case 2:
                if (arcAngle < .707f)
                    shapeKind = 0;
                else
                    shapeKind = 3;
                break;
            case 3:
                shapeKind = 1;
                break; // Triangle
            case 4:
                shapeKind = 2;
                break; // Quadrilateral
            default:
                shapeKind = 3;
                break;
        }

        Collections.sort(candidates, new XOrderComparator());

        switch (shapeKind) {
            case 0: // Oval
                int startX = points.get(mostExtreme1).getX();
                int startY = points.get(mostExtreme1).getY();
                float centerX = (points.get(mostExtreme2).getX() + startX) / 2;
                float centerY = (points.get(mostExtreme2).getY() + startY) / 2;
                double nearestOutsideDistance = Integer.MAX_VALUE;
                double nearestInsideDistance = Integer.MAX_VALUE;
                int nearestOutsideIndex = 0;
                int nearestInsideIndex = 0;
                Point center = new Point(centerX, centerY);

                for (int j = 0; j < points.size(); j++) {
                    distance = squaredDistance(center, points.get(j));
                    if (j >= mostExtreme1 && j <= mostExtreme2) {
                        if (distance < nearestInsideDistance) {
                            nearestInsideDistance = distance;
                            nearestInsideIndex = j;
                        }
                    } else {
                        if (distance < nearestOutsideDistance) {
                            nearestOutsideDistance = distance;
                            nearestOutsideIndex = j;
                        }
                    }
                }
                // Sums the nearest distances to the centre from inside and outside the axis span;
                // this is the second axis length used for the oval.
                double verticalRadius = Math.sqrt(squaredDistance(points.get(nearestOutsideIndex), center))
                        + Math.sqrt(squaredDistance(points.get(nearestInsideIndex), center));
                double horizontalRadius = Math.sqrt(squaredDistance(points.get(mostExtreme1), points.get(mostExtreme2)));

                ShapeResult result = new ShapeResult();

                result.center = center;
                // horizontalRadius is the full axis length, so dividing the vertical difference by
                // it gives the cosine of the axis tilt from vertical.
                result.rotation = (float) (Math.acos(Math.abs(points.get(mostExtreme1).getY() - points.get(mostExtreme2).getY())
                        / horizontalRadius) * 180 / Math.PI);

                RectF oval = new RectF();

                oval.set(center.getX() - (float) verticalRadius / 2, center.getY() - (float) horizontalRadius / 2,
                        center.getX() + (float) verticalRadius / 2, center.getY() + (float) horizontalRadius / 2);

                result.path.addOval(oval, android.graphics.Path.Direction.CW);

                // Mirror the rotation when the axis slopes the other way
                if ((float) (points.get(mostExtreme1).getX() - points.get(mostExtreme2).getX())
                        / (points.get(mostExtreme1).getY() - points.get(mostExtreme2).getY()) > 0)
                    result.rotation *= -1;

                // Bounds are a square on the main axis length, independent of the second axis used
                // for the oval itself.
                result.bounds.set(center.getX() - (float) horizontalRadius / 2, center.getY() - (float) horizontalRadius / 2,
                        center.getX() + (float) horizontalRadius / 2, center.getY() + (float) horizontalRadius / 2);

                return result;
            case 1: // Triangle
                int sumAngle = 0;
                for (int j = 0; j < candidates.size(); j++)
                    sumAngle += Math.acos(candidates.get(j).score) * 180 / Math.PI;

                // If the corner angles fall well short of 360 degrees, search
                // again with a wider angle range and keep the best four
                if (360 - sumAngle > 45) {
                    candidates = findCandidates(points, boundingBoxArea, -0.9f, 1f, null);
                    Candidate c = new Candidate();
                    c.startIndex = 0;
                    c.score = arcAngle;
                    candidates.add(c);
                    for (int j = candidates.size() - 2; j >= 0; j--)
                        if (candidates.get(j).startIndex == candidates.get(j + 1).startIndex) candidates.remove(j);
                    Collections.sort(candidates, new ConfidenceComparator());
                    // Keeps only indices 0 to 3, the four best-scored corners.
                    for (int j = candidates.size() - 1; j > 3; j--)
                        candidates.remove(j);
                    Collections.sort(candidates, new XOrderComparator());
                }
            // The triangle case falls through on purpose, so both shapes are built as a closed
            // polygon through the corner points.
            case 2: // Quadrilateral
                result = new ShapeResult();

                result.bounds.set(minX, minY, maxX, maxY);
                result.path.moveTo(points.get(candidates.get(0).startIndex).getX(),
                        points.get(candidates.get(0).startIndex).getY());
                for (int j = 1; j < candidates.size(); j++)
                    result.path.lineTo(points.get(candidates.get(j).startIndex).getX(),
                            points.get(candidates.get(j).startIndex).getY());
                result.path.close();

                return result;
            default: // Not recognized
                return null;
        }
    }

    /**
     * Finds corner candidates whose cosine lies between minAngle and maxAngle.
     * 
     * @param locations
     *            The points in the string
     * @param clockwise
     *            Turning direction to check the corners against (or null to
     *            ignore)
     * @return the candidates, or null if the corners turn in different
     *         directions
     */
    private static List<Candidate> findCandidates(List<Point> locations, int boundingBoxArea, float minAngle, float maxAngle,
                                                  int[] clockwise) {
        Point start = locations.get(0);
        // Both thresholds are squared distances scaled by area; for a 100x100 box a neighbour must
        // be at least 10 away, and points within 1 of the start are skipped.
        int smallCornerSearch = boundingBoxArea / 100;
        int corner;
        List<Candidate> cnds = new ArrayList<Candidate>();

        Point askew = null;
        Point adjacent = null;

        for (corner = 1; corner < locations.size(); corner++) {
            if (squaredDistance(start, locations.get(corner)) < boundingBoxArea / 10000)
                continue;

            int i = corner - 1;
            // Move backwards
            while (i > 0) {
                if (squaredDistance(locations.get(i), locations.get(corner)) >= smallCornerSearch) {
                    askew = locations.get(i);
                    break;
                }
                i--;
            }
            // Move forwards
            i = corner + 1;
            while (i < locations.size()) {
                if (squaredDistance(locations.get(i), locations.get(corner)) >= smallCornerSearch) {
                    adjacent = locations.get(i);
                    break;
                }
                i++;
            }

            // Points too close to the first point have no neighbour behind them; the forward
            // search result is cleared so it is not reused.
            if (askew == null) {
                adjacent = null;
                continue;
            }
            // Ends the search early since no later point can have a neighbour ahead of it either.
            if (adjacent == null) // No neighbour after the corner
                return cnds;

            // Calculate angle
            float angle = cosineAngle(askew, locations.get(corner), adjacent);
            if (angle > minAngle && angle < maxAngle) {
                // Look at near corners
                Candidate bestCorner = findBestCorner(locations, corner, i, boundingBoxArea);
                // findBestCorner returns null when its best index is 0, so that corner is skipped.
                if (bestCorner == null) continue;

                // Check corner orientation
                if (clockwise != null) {
                    double angleOurStartPoint = angleDegrees(
                            locations.get(corner).getX() - askew.getX(),
                            locations.get(corner).getY() - askew.getY());
                    double angleOurEndPoint = angleDegrees(
                            adjacent.getX() - askew.getX(),
                            adjacent.getY() - askew.getY());
                    // clockwise is the caller's one-element array, so the direction set here
                    // reaches its later computeArcAngle call.
                    if (clockwise[0] == 0)
                        // The first corner decides the direction
                        clockwise[0] = compareAngles(angleOurStartPoint, angleOurEndPoint);
                    else if (clockwise[0] != compareAngles(angleOurStartPoint, angleOurEndPoint))
                        return null; // It is a jagged shape
                }

                cnds.add(bestCorner);
                if (bestCorner.endIndex != 0) {
                    // Continue the search after the end of this corner
                    corner = bestCorner.endIndex + 1;
                    if (corner == locations.size()) return cnds;
                }
            }
            adjacent = null;
            askew = null;
        }
        return cnds;
    }

    /**
     * Finds the sharpest corner in a specified range of points in a string
     * 
     * @param points
     * @param startPos
     * @param endPos
     * @param boundingBoxArea
     * @return null if no corner was found, or a Candidate describing the
     *         sharpest corner.
     */
    private static Candidate findBestCorner(List<Point> points, int startPos, int endPos, int boundingBoxArea) {
        Candidate cornerCandidate = null;
        float bestScore = -1f;
        // A wider range than in findCandidates, a third of the box size, so the cosine measures
        // the larger shape of the corner rather than stroke noise.
        int searchCoefficient = boundingBoxArea / 9;

        Candidate bestCandidate = new Candidate();
        Point askew = null;

        int largestTestedIndex;
        Point start = points.get(0);

        int i = startPos;
        for (i = startPos; i < endPos; i++) {
            if (squaredDistance(start, points.get(i)) < boundingBoxArea / 10000) continue;
            int j = i - 1;
            while (j > 0) { // Move backwards
                if (squaredDistance(points.get(j), points.get(i)) >= searchCoefficient) {
                    askew = points.get(j);
                    break;
                }
                j--;
            }
            j = i + 1; // Move forward
            while (j < points.size()) {
                if (squaredDistance(points.get(j), points.get(i)) >= searchCoefficient) {
                    break;
                }
                j++;
            }
            largestTestedIndex = j;
            if (askew == null)
                continue;
            if (j >= points.size()) // Did not find a point after the corner
                break;
            float score = cosineAngle(askew, points.get(i), points.get(j));
            if (score > bestScore) {
                bestCandidate.startIndex = i;
                bestCandidate.score = score;
                bestCandidate.endIndex = largestTestedIndex;
            } else {
                score = bestScore;
            }
            // Distance from the previous tested point, not the first, decides whether the next
            // point is too close to test.
            start = points.get(i);
            askew = null;
            bestScore = score;
        }
        if (bestCandidate.startIndex != 0) cornerCandidate = bestCandidate;
        return cornerCandidate;
    }

    /**
     * Estimates how curved the string is from the angle at its start point
     * between a point further along the string and the offset of the string's
     * end moved onto the start point
     * 
     * @param locations
     *            The points in the string
     * @param boundingBoxArea
     * @param clockwise
     *            Turning direction to check against (or null to ignore)
     * @return the cosine of that angle, or -2 if it cannot be computed or the
     *         direction does not match.
     */
    private static float computeArcAngle(List<Point> locations, int boundingBoxArea, int[] clockwise) {
        Point arcEndpoint = null;
        Point arcEndpoint2 = null;

        for (int i = 1; i < locations.size(); i++) {
            // The bound is a quarter of the box size, squared; for a 100x100 box, arc points must
            // be at least 25 from the start or end.
            if (squaredDistance(locations.get(0), locations.get(i)) >= (boundingBoxArea) / (4 * 4)) {
                arcEndpoint = locations.get(i);
                break;
            }
        }
        for (int i = locations.size() - 2; i > 0; i--) {
            if (squaredDistance(locations.get(locations.size() - 1), locations.get(i)) < (boundingBoxArea) / (4 * 4))
                continue;

            // Move the offset of this point from the end onto the start point
            arcEndpoint2 = new Point();
            int diffX = locations.get(i).getX() - locations.get(locations.size() - 1).getX();
            arcEndpoint2.setX(locations.get(0).getX() + diffX);
            int diffY = locations.get(i).getY() - locations.get(locations.size() - 1).getY();
            arcEndpoint2.setY(locations.get(0).getY() + diffY);
            break;
        }

        float angle = -2;
        if (arcEndpoint != null && arcEndpoint2 != null) {
            if (clockwise != null) {
                double angleOurStartPoint = angleDegrees(locations.get(0).getX() - arcEndpoint2.getX(),
                        locations.get(0).getY() - arcEndpoint2.getY());
                double angleOurEndPoint = angleDegrees(arcEndpoint.getX() - arcEndpoint2.getX(),
                        arcEndpoint.getY() - arcEndpoint2.getY());
                if (clockwise[0] == 0)
                    clockwise[0] = compareAngles(angleOurStartPoint, angleOurEndPoint);
                else if (clockwise[0] != compareAngles(angleOurStartPoint, angleOurEndPoint))
                    return -2; // It is a jagged shape
            }
            angle = cosineAngle(arcEndpoint2, locations.get(0), arcEndpoint);
        }
        return angle;
    }

    /**
     * Returns the cosine of the angle proposed by a, b, and c, where b is on
     * the vertex of the angle.
     */
    private static float cosineAngle(Point a, Point b, Point c) {
        long ab = squaredDistance(a, b);
        long bc = squaredDistance(b, c);
        long ac = squaredDistance(a, c);
        // Law of cosines: ab+bc-ac equals 2|ab||bc|cos B for squared lengths, so the root below
        // gives |cos B| and the sign is restored from dot.
        long dot = ab + bc - ac;
        return (float) (dot > 0 ? 1 : -1) *
                (float) Math.sqrt((double) (dot * dot) / (4 * ab * bc));
    }

    private static int squaredDistance(Point a, Point b) {
        // Int arithmetic, so coordinate differences above about 46340 overflow.
        return (a.getX() - b.getX()) * (a.getX() - b.getX()) + (a.getY() - b.getY()) * (a.getY() - b.getY());
    }

    private static double angleDegrees(double x, double y) {
        // Arguments are passed as (x, y), so the angle is measured from the y axis, not the x
        // axis.
        double angle = Math.atan2(x, y) * 180d / Math.PI;
        return angle < 0 ? (angle + 360d) : angle; // ATAN2 returns a value from
                                                   // -180 to 180.
    }

    /**
     * 
     * @param firstAngle
     * @param secondAngle
     * @return 1 or 2 for the two turning directions, 0 for equivocal
     */
    private static int compareAngles(double firstAngle, double secondAngle) {
        if (firstAngle > secondAngle) {
            if (firstAngle - secondAngle < 180d)
                return 2;
            if (firstAngle - secondAngle > 180d)
                return 1;
        } else if (secondAngle > firstAngle) {
            if (secondAngle - firstAngle < 180d)
                return 1;
            if (secondAngle - firstAngle > 180d)
                return 2;
        }
        return 0;
    }

}
