/*
 * A mutable 2D vector built on PointF that adds in-place scaling, addition, normalization and
 * clamping to a rectangle, plus distance queries; every method except distSq, dist and clone
 * changes this instance.
 */
package com.caltatia.android.mix;

import android.graphics.PointF;
import android.graphics.RectF;

public class Vector2D extends PointF implements Cloneable {
    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }
    public void scale(float s) {

        x *= s;
        y *= s;
    }
    public void scale(float xs, float ys) {
        x *= xs;
        y *= ys;
    }
    public void add(Vector2D v) {
        x += v.x;
        y += v.y;
    }
    /**
     * Returns the squared distance without a square root, which is enough for comparing distances.
     */
    public float distSq(Vector2D q) {
        float dx = x - q.x;
        float dy = y - q.y;
        return dx * dx + dy * dy;
    }
    public float dist(Vector2D q) {
        return (float) Math.sqrt(distSq(q));
    }
    @Override
    public Vector2D clone() {
        return new Vector2D(x, y);
    }
    /**
     * A zero-length vector becomes NaN in both components, because 1/0f is infinity and 0 times
     * infinity is NaN.
     */
    public void unitize() {
        scale(1.0f / length());
    }
    /**
     * Each axis is clamped on its own, checking the lower bound and then the upper bound.
     */
    public void limitBounds(RectF bounds) {
        if (x < bounds.left)
            x = bounds.left;
        if (x > bounds.right)
            x = bounds.right;

        if (y < bounds.top)
            y = bounds.top;
        if (y > bounds.bottom)
            y = bounds.bottom;
    }
}
