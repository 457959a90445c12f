package com.nornerix.kshare.helpers;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;

public class MathUtils
{
    /**
     * Converts a MatOfPoint2f to a MatOfPoint. 32-bit floating point coords -> integer coords.
     * @param input MatOfPoint2f
     * @return MatOfPoint
     */
    public static MatOfPoint toMatOfPointInt(MatOfPoint2f input)
    {
        // Coordinates are rounded to the nearest integer, so 1.6 becomes 2 and 1.4 becomes 1.
        MatOfPoint output = new MatOfPoint();
        input.convertTo(output, CvType.CV_32S);
        return output;
    }

    /**
     * Converts a MatOfPoint to a MatOfPoint2f. Integer coords -> 32-bit floating point coords.
     * @param input MatOfPoint
     * @return MatOfPoint2f
     */
    public static MatOfPoint2f toMatOfPointFloat(MatOfPoint input)
    {
        MatOfPoint2f output = new MatOfPoint2f();
        input.convertTo(output, CvType.CV_32FC2);
        return output;
    }

    /**
     * Cosine of the angle at pt0 between the vectors pt0->pt1 and pt0->pt2
     * @param pt1 point 1
     * @param pt2 point 2
     * @param pt0 point 0
     * @return cosine of the angle
     */
    public static double angle(Point pt1,Point pt2, Point pt0)
    {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        // The 1e-10 term keeps the divisor nonzero when a point equals pt0; the result is then 0.
        // Example: pt0 (0,0), pt1 (1,0), pt2 (0,1) gives 0 (right angle), and pt2 (1,1) gives
        // about 0.707.
        return (dx1*dx2 + dy1*dy2)/Math.sqrt((dx1*dx1 + dy1*dy1)*(dx2*dx2 + dy2*dy2) + 1e-10);
    }

    /**
     * Multiplies the coordinates of every point by the given scale.
     */
    public static MatOfPoint2f scaleRectangle(MatOfPoint2f receipt, double scale) {
        // Works for any number of points; with scale 0.5, (200,100) becomes (100,50).
        List<Point> corners = receipt.toList();
        List<Point> scaledCorners = new ArrayList<>();
        for(Point p : corners) {
            scaledCorners.add(new Point(p.x * scale, p.y * scale));
        }
        MatOfPoint2f sr = new MatOfPoint2f();
        sr.fromList(scaledCorners);
        return sr;
    }
}
