/*
 * Holds the eye, mouth and skin-sample positions of one face plus a skin color, built from a whole
 * bitmap, from given points, or from detected feature rectangles. Each constructor copies
 * coordinates into its own final Point fields, so later changes to the caller's Points or Rects do
 * not affect it.
 */
package com.caltatia.android.utils;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class FaceConfiguration
{
    public final Point leftEye           = new Point();
    public final Point rightEye          = new Point();
    public final Point mouth             = new Point();
    public final Point skinColorSource   = new Point();

    public int     skinColor        = 0;
    public boolean dontCrop         = false;

    public FaceConfiguration(Bitmap bmp) {
        if (bmp == null)
            throw new NullPointerException();

        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        // Defaults in bitmap proportions, multiplied before dividing: a 1000x800 bitmap gives eyes
        // at (300,240) and (700,240) and the mouth at (500,560); the skin color is read from the
        // center pixel.
        leftEye.set(w*3/10, h*3/10);
        rightEye.set(w*7/10, h*3/10);
        mouth.set(w*5/10, h*7/10);
        skinColorSource.set(w/2,h/2);
        skinColor = bmp.getPixel(w/2, h/2);
    }

    public FaceConfiguration(Point left, Point right, Point mouth, Point colorSrc, int color) {
        this.leftEye.set(left.x, left.y);
        this.rightEye.set(right.x, right.y);
        this.mouth.set(mouth.x, mouth.y);
        this.skinColorSource.set(colorSrc.x, colorSrc.y);
        skinColor = color;
    }

    public FaceConfiguration(Rect face, Rect leftEyeRect, Rect rightEyeRect, Rect mouthRect) 
    {
    	Point left = null;
    	if(leftEyeRect != null) left = center(leftEyeRect);
    	
    	Point right = null;
    	if(rightEyeRect != null) right = center(rightEyeRect);
    	
    	Point mouthC = null;
    	if(mouthRect != null) mouthC = center(mouthRect);
    	
    	// A missing eye is mirrored across the face's vertical center: with face.left 100,
    	// face.right 300 and the right eye at x 240, the left eye goes to x 160 at the same
    	// height. face is read only on these fallback paths.
    	if(left == null && right != null)
    		left = new Point(face.left + (face.right-right.x), right.y);
    	if(right == null && left != null)
    		right = new Point(face.right - (left.x - face.left), left.y);
    	if(left == null)
    		left = new Point(face.left + face.width()*3/10, face.top + face.height() * 3/10);
    	if(right == null)
    		right = new Point(face.left + face.width()*7/10, face.top + face.height()* 3/10);
    	if(mouthC == null)
    		mouthC = new Point(face.left + face.width()*5/10, face.top + face.height()*7/10);

        this.leftEye.set(left.x, left.y);
        this.rightEye.set(right.x, right.y);
        this.mouth.set(mouthC.x, mouthC.y);

        // Skin sample: below the midpoint between the eyes by half the eye distance
        Point v = new Point();
        // With eyes at (100,100) and (200,100) the midpoint is (150,100) and the eye distance 100,
        // so the sample lands at (150,150).
        double x = ( left.x + right.x ) / 2.0F;
        double y = ( left.y + right.y ) / 2.0F;
        final double dist = Math.sqrt(Math.pow(left.x - right.x, 2) + Math.pow(left.y - right.y, 2));
        y += dist / 2;
        v.x = (int) Math.round(x);
        v.y = (int) Math.round(y);
        this.skinColorSource.set(v.x, v.y);

        skinColor = -1;
    }

    private static Point center(Rect rect) {
        return new Point(rect.centerX(), rect.centerY());
    }
}
