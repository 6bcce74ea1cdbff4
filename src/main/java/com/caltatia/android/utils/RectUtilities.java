package com.caltatia.android.utils;

import android.graphics.PointF;
import android.graphics.RectF;

import org.opencv.core.Rect;

/**
 * Rectangle helpers for the face matcher and the face classifier. The OpenCV rect methods change
 * the rect in place and do nothing for null.
 */
public class RectUtilities {

	/**
	 * Corners run clockwise on screen (y grows downward): top-left, top-right, bottom-right,
	 * bottom-left.
	 */
	public static PointF[] getPoints(RectF rect) {
		return new PointF[] { new PointF(rect.left, rect.top), new PointF(rect.right, rect.top),
				new PointF(rect.right, rect.bottom), new PointF(rect.left, rect.bottom) };
	}

	/**
	 * Shrinks the rect so that neither side exceeds maxDim and returns the factor that scales it
	 * back to its original size, e.g. 600x800 into 300 gives 225x300 and 800/300.
	 */
	public static float scaleRectToDimension(Rect rect, int maxDim) {
		// A rect already within maxDim keeps its size, and the factor is 1.
		int longer = Math.max(rect.width, rect.height);
		if (longer <= maxDim)
			return 1f;
		float factor = (float) longer / maxDim;
		scale(rect, 1f / factor);
		return factor;
	}

	/**
	 * Each value is truncated toward zero separately, so x + width can end up one pixel short of
	 * the scaled right edge.
	 */
	public static void scale(Rect rect, float factor) {
		if (rect == null)
			return;
		rect.x = (int) (rect.x * factor);
		rect.y = (int) (rect.y * factor);
		rect.width = (int) (rect.width * factor);
		rect.height = (int) (rect.height * factor);
	}

	/**
	 * Only the offset of by is used; its width and height are ignored.
	 */
	public static void translate(Rect rect, Rect by) {
		if (rect == null)
			return;
		rect.x += by.x;
		rect.y += by.y;
	}

	/**
	 * Turns width and height into right and bottom edges, e.g. x 10, y 20, 30x40 gives right 40,
	 * bottom 60.
	 */
	public static android.graphics.Rect rectConv(Rect rect) {
		if (rect == null)
			return null;
		return new android.graphics.Rect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
	}
}
