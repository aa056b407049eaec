package com.ixvimex.support.sf;

/**
 * A point of a simple-features geometry: x is the longitude and y the latitude, in degrees.
 */
public class Point {

    private final double mX;
    private final double mY;

    public Point(double x, double y) {
        mX = x;
        mY = y;
    }

    public double getX() {
        return mX;
    }

    public double getY() {
        return mY;
    }
}
