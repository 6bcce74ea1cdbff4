/*
 * Holds a face rectangle with its left and right eye rectangles, and orders faces left to right by
 * the face centre x. correctTooCloseEyes() moves one eye box in place when the two eye detections
 * nearly overlap.
 */
package com.caltatia.android.core.recognition;

import android.graphics.Rect;

public class Face implements Comparable<Face> {
	final public Rect faceRect;
	final public Rect leftEye;
	final public Rect rightEye;
	public Face(Rect faceRect_in, Rect leftEye_in, Rect rightEye_in) {
		faceRect = faceRect_in;
		leftEye = leftEye_in;
		rightEye = rightEye_in;
	}
	
	public boolean correctTooCloseEyes() {
		if((rightEye == null) || (leftEye == null)) {
			// A face missing either eye is rejected.
			return false;
		}

		// The distance between the eye centres, with a threshold of 20 px.
		if(Math.sqrt(Math.pow(leftEye.centerX() - rightEye.centerX(), 2) +
				Math.pow(leftEye.centerY() - rightEye.centerY(), 2)) < 20) {
			// One eye is mirrored across the face centre to place the other, keeping its width.
			// Example: face centre 100 and left eye centre 80, width 30, give diff -20, so the
			// right eye spans 105..135.
			int diff = leftEye.centerX() - faceRect.centerX();
			if(diff < 0) {
				rightEye.left = faceRect.centerX() + Math.abs(diff) - leftEye.width() / 2;
				rightEye.right = faceRect.centerX() + Math.abs(diff) + leftEye.width() / 2;
			} else {
				leftEye.left = faceRect.centerX() - Math.abs(diff) - rightEye.width() / 2;
				leftEye.right = faceRect.centerX() - Math.abs(diff) + rightEye.width() / 2;
			}
		}
		return true;
	}

	public int compareTo(Face another) {
		// A face without a rectangle compares equal to any other.
		if((this.faceRect == null) || (another.faceRect == null)) {
			return 0;
		} else {
			return faceRect.centerX() - another.faceRect.centerX();
		}
	}
}
