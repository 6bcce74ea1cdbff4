/*
 * Holds fixed lens geometry: the overlay size, an inner viewport inset by distancePx on each side,
 * and a gap converted from centimeters using the horizontal dpi. At 320 dpi, 0.5 cm gives about 63
 * px.
 */
package com.caltatia.android.pinchable;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class Magnifier {
    public final Bitmap overlay;
    public final float width, height;
    public final float viewportWidth, viewportHeight;
    public final float distance;
    public Magnifier(Bitmap overlay, DisplayMetrics dm, float distancePx,
                     float distanceCm) {
        if (overlay == null || dm == null) {
            throw new NullPointerException();
        }
        this.overlay = overlay;
        this.width = overlay.getWidth();
        this.height = overlay.getHeight();
        this.viewportWidth = width - 2 * distancePx;
        this.viewportHeight = height - 2 * distancePx;
        this.distance = dm.xdpi * distanceCm / 2.54f;
    }
}
