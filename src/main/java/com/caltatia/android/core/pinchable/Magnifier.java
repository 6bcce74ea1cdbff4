package com.caltatia.android.core.pinchable;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class Magnifier {
    /** Viewport width, image width without the border, in px */
    final public float viewportWidth;
    /** Viewport height, image height without the border, in px */
    final public float viewportHeight;
    /** Image width, includes the border, in px */
    final public float width;
    /** Image height, includes the border, in px */
    final public float height;
    /** Desired distance, in px, between the component and the magnifier */
    final public float distance;
    /** Magnifier overlay image */
    final public Bitmap overlay;

    public Magnifier(Bitmap overlay, DisplayMetrics displayMetrics, float borderSizePx, float distanceCm) {
        if (overlay == null || displayMetrics == null) throw new NullPointerException();
        this.overlay = overlay;
        this.width = overlay.getWidth();
        this.height = overlay.getHeight();
        // The border is subtracted from both sides.
        this.viewportWidth = this.width - borderSizePx * 2;
        this.viewportHeight = this.height - borderSizePx * 2;
        // Converts centimetres to pixels at the horizontal density. Example: xdpi 254 and 0.4 cm
        // give 40 px.
        this.distance = displayMetrics.xdpi * distanceCm / 2.54f;
    }
}
