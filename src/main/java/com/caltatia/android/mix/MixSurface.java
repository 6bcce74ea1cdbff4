/*
 * Hosts a MixRenderer, turns touch drags into mask dabs and forwards editing commands to it.
 * onTouchEvent normalises each touch to 0..1 of the view size and fills gaps between successive
 * touches with dabs every 10 pixels. swapped starts from the FaceMatcher state and flips on each
 * swap. Only the three-argument constructor creates the renderer.
 */
package com.caltatia.android.mix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.caltatia.android.utils.PrefsUtils;

import java.io.FileOutputStream;

public class MixSurface extends GLSurfaceView {

	/**
	 * step is the pixel spacing of filled-in dabs; minDist is compared with squared distances, so
	 * it means 10 pixels.
	 */
	final int step = 10;
	final int minDist = 100;
	Vector2D lastTouch = null;
	boolean swapped = false;
	int radiusPercent = 50;
	private MixRenderer renderer = null;

	public MixSurface(Context context) {
		super(context);
	}

	public MixSurface(Context context, FaceMatcher faceMatcher, Bitmap alpha) {
		super(context);
		swapped = faceMatcher.isSwapped();

		renderer = new MixRenderer(context, faceMatcher);
		if (alpha != null) {
			// A saved mask of the wrong size is rejected by loadAlpha, and the stored masks are
			// then deleted.
			if (!renderer.loadAlpha(alpha)) {
				//discard cached alphaMaps
				PrefsUtils.removeSavedAlpha(context);
			}
		}

		setRenderer(renderer);
	}

	public void saveImages(Activity actctx) {
		renderer.saveImages(actctx, swapped);
	}

	public void saveAlpha() {
		Bitmap alpha = renderer.saveAlpha();
		String path = PrefsUtils.getPictPath(getContext(),
				PrefsUtils.PathEnum.PICT_ALPHA_PATH);
		try {
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless, so the quality argument has no effect.
			alpha.compress(Bitmap.CompressFormat.PNG, 95, out);
			out.close();
		} catch (Exception e) {
			alpha.recycle();
		}
		alpha.recycle();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Clearing lastTouch makes the next press start a new stroke instead of joining the
			// previous one.
			lastTouch = null;
		} else if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE) {
			renderer.setShowingCirclePreview(false);
			Vector2D currTouch = new Vector2D(event.getX(), event.getY());
			RectF bound = new RectF(0, 0, getWidth(), getHeight());
			currTouch.limitBounds(bound);

			// Moves of under 10 pixels since the last dab are consumed without drawing.
			if (lastTouch != null && currTouch.distSq(lastTouch) < minDist)
				return true;

			float rX = 1f / (float) getWidth();
			float rY = 1f / (float) getHeight();

			Vector2D temp = currTouch.clone();
			temp.scale(rX, rY);
			renderer.drawCircleAt(temp);

			// Dabs go every 10 pixels from lastTouch toward currTouch and stop once their squared
			// distance comes within 100 of the full one. From (0,0) to (0,35) the full squared
			// distance is 1225 and the limit 1125. Dabs at 10, 20 and 30 join the one already
			// drawn at 35.
			if (lastTouch != null) {
				Vector2D difference = lastTouch.clone();
				difference.negate();
				difference.add(currTouch);
				difference.unitize();
				difference.scale(step);
				Vector2D diffStep = lastTouch.clone();
				diffStep.add(difference);
				int maxDist = (int) lastTouch.distSq(currTouch) - minDist;
				while ((int) lastTouch.distSq(diffStep) < maxDist) {
					temp = diffStep.clone();
					temp.scale(rX, rY);
					renderer.drawCircleAt(temp);
					diffStep.add(difference);
				}
			}
			lastTouch = currTouch;
		}

		return true;
	}

	public void recycle() {
		if (renderer != null)
			renderer.recycle();
		renderer = null;
	}

	/**
	 * enables/disables eraser mode for brush.
	 */
	public void setEraserMode(boolean enabled) {
		renderer.setEraserMode(enabled);
	}

	public void swap(boolean discardMask, Context ctx) {
		swapped = !swapped;
		renderer.swap(discardMask, ctx);
	}

	public boolean isSwapped() {
		return swapped;
	}

	public void reset() {
		renderer.reset();
	}

	public void colorShift(int fromColor, int toColor, boolean forSecondImage) {
		renderer.colorShift(fromColor, toColor, forSecondImage);
	}

	/**
	 * Brush sizes:
	 * <ul>
	 * <li>radius: 3-10-30px</li>
	 * <li>blur: 1-10-10</li>
	 * </ul>
	 */
	public void setBrushSizePercent(int percent) {
		radiusPercent = percent;
		renderer.setBrushSizePercent(percent);
		// The preview stays visible until the next touch hides it.
		showCirclePreview(true);
	}

	public void showCirclePreview(boolean show) {
		renderer.setShowingCirclePreview(show);
	}

	public Matrix getReverseTopTransformation() {
		Matrix inverted = new Matrix();
		// Null when FaceMatcher has no top transformation or it cannot be inverted; saveCurrentMix
		// then exports the blend untransformed.
		if (renderer.faceMatcher.topPrepare == null
				|| !renderer.faceMatcher.topPrepare.invert(inverted))
			inverted = null;
		return inverted;
	}

}
