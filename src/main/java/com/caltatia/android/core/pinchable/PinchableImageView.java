/*
 * Shows a drawable through an image matrix that the user pans with one finger and pinch-zooms with
 * two. reset() builds a matrix that fills the view with the image centred, and records that scale
 * as the lower zoom bound; it runs after layout changes and after each new bitmap. Each touch move
 * adds to imgMatrix the shift of the touch centre and, for two pointers, the ratio of finger
 * distances. updateMatrix() then clamps zoom to [minScale, maxScale] and clamps the translation at
 * the view edges. It applies the matrix and stores the visible crop, in drawable coordinates, in
 * currRect.
 */
package com.caltatia.android.core.pinchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Custom Image View class which can be zoomed.
 */
public class PinchableImageView extends ImageView {
	/**
	 * Matrix applied to the drawable; reset() replaces it with a new instance, and touch handling
	 * and updateMatrix() change it in place.
	 */
	Matrix imgMatrix;
	/**
	 * Fill scale computed by reset(); zooming out stops here.
	 */
	float minScale;
	/**
	 * Upper bound for the matrix x-scale, in view pixels per drawable pixel.
	 */
	float maxScale = 3.0f;
	
	protected float currScale;
	/**
	 * Rewritten in place by each updateMatrix() call; getChoosenRect() hands out this same
	 * instance.
	 */
	protected final RectF currRect = new RectF();
	
	/**
	 * Finger distance from the previous two-pointer move; NaN means no baseline yet, so the next
	 * pinch move only records one.
	 */
	float prevTouchDistance = Float.NaN;
	/**
	 * Touch centre from the previous move; null until the first move of the current gesture.
	 */
	PointF prevTouchPoint = null;
	/**
	 * Pointer count, capped at 2, seen on the last event; a change restarts the gesture baselines.
	 */
	int touchCount;

	public PinchableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PinchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PinchableImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// setImageMatrix() only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);		
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);

    	// The fill scale depends on the view size, so a layout change reruns reset().
    	if(changed) {
    		reset();
    	}
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	// Recycle current bitmap
		Drawable dr = getDrawable();
		if(dr != null) {
			// Assumes the current drawable is a BitmapDrawable; any other drawable type fails this
			// cast. A bitmap set again is kept.
			Bitmap bmD = ((BitmapDrawable) dr).getBitmap();
			if(bmD != null && bmD != bm){
				bmD.recycle();
			}
		}
		
		// Set new bitmap
    	if(bm == null) {
    		// Recycle
    		dr = getDrawable();
    		if(dr != null) {
    			Bitmap bmD = ((BitmapDrawable) dr).getBitmap();
    			if(bmD != null) {
    				bmD.recycle();
    			}
    		}
    	}
    	super.setImageBitmap(bm);
    	// Runs after the new drawable is set so that its size drives the fill scale.
    	reset();
    }
    
    public void reset() {    	
		// Every reset discards pan and zoom; with no drawable, this identity matrix is not
		// applied.
		imgMatrix = new Matrix();
		
		if(getDrawable() != null) {
			float drawableWidth = getDrawable().getIntrinsicWidth();
			float drawableHeight = getDrawable().getIntrinsicHeight();
			float drawableRatio = drawableWidth / drawableHeight;
			float viewRatio = (float) getWidth() / (float) getHeight();
			float scale;
			
			// Scales by the relatively shorter side so that the image covers the whole view and
			// overflows on the other axis. Example: a 2000x1000 drawable in a 500x500 view has
			// ratio 2 > 1, so scale = 500/1000 = 0.5, giving 1000x500.
			if(drawableRatio > viewRatio) {
				scale = (float) getHeight() / drawableHeight;
			} else {
				scale = (float) getWidth() / drawableWidth;
			}
			
			// Post-concatenation applies these steps in order: move the drawable centre to the
			// origin, scale, then move it to the view centre.
			imgMatrix.postTranslate(-drawableWidth / 2.0f, -drawableHeight / 2.0f);
			imgMatrix.postScale(scale, scale);
			imgMatrix.postTranslate(getWidth() / 2, getHeight() / 2);
			
			// Extract scale
			float[] matrixValues = new float[9];
			imgMatrix.getValues(matrixValues);
			// Scale is uniform, so the x entry holds the fill scale.
			minScale = matrixValues[Matrix.MSCALE_X];
			
			// Do initial update
			updateMatrix(imgMatrix, null);
		}
    }
    
    /**
     * Get distance between dual touches
     */
    private static float getTouchDistance(MotionEvent event) {
    	if(event == null) {
    		throw new NullPointerException();
    	}
    	
    	if(event.getPointerCount() < 2) {
    		throw new IllegalArgumentException("Expected dual touch");
    	}
    	
    	float ax = event.getX(0);
    	float ay = event.getY(0);
    	float bx = event.getX(1);
    	float by = event.getY(1);
    	ax -= bx;
    	ay -= by;
    	ax *= ax;
    	ay *= ay;
    	return (float) Math.sqrt(ax + ay);
    }

    /**
     * Get center of dual touch
     */
    private static PointF getTouchCenter(MotionEvent event) {
    	PointF ret = new PointF();
    	ret.x = event.getX(0);
    	ret.y = event.getY(0);
    	
    	// With one pointer, the centre is that pointer; with two or more, only the first two are
    	// averaged.
    	if(event.getPointerCount() != 1) {
    		ret.x += event.getX(1);
    		ret.y += event.getY(1);
    		ret.x /= 2.0f;
    		ret.y /= 2.0f;
    	}
    	return ret;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getActionMasked();
    	int pointer_count = event.getPointerCount();
    	
    	// More than two fingers act as a two-finger gesture.
    	if(pointer_count > 2) {
    		pointer_count = 2;
    	}
    	
    	// Lifting a finger or changing the finger count drops the baselines, so the new gesture
    	// does not jump by its offset from the old one.
    	if(action == MotionEvent.ACTION_UP || touchCount != pointer_count) {
    		prevTouchDistance = Float.NaN;
    		prevTouchPoint = null;
    		touchCount = pointer_count;
    	}
    	
    	if(action == MotionEvent.ACTION_MOVE) {
    		PointF currentPoint = getTouchCenter(event);
    		if(prevTouchPoint == null) {
    			prevTouchPoint = currentPoint;
    		} else {
    			float dx = currentPoint.x - prevTouchPoint.x;
    			float dy = currentPoint.y - prevTouchPoint.y;
    			// Panning follows the touch centre for one-finger and two-finger moves alike.
    			imgMatrix.postTranslate(dx, dy);
    			prevTouchPoint = currentPoint;
    			
    			if(pointer_count < 2) {
        			updateMatrix(imgMatrix, currentPoint);
    			} else {
    				float currentDistance = getTouchDistance(event);
    				if(Float.isNaN(prevTouchDistance)) {
    					prevTouchDistance = currentDistance;
    				} else {
    					// Zoom is the ratio of finger distances between consecutive moves, pivoted
    					// on the touch centre. Example: fingers going from 200 to 220 px apart
    					// scale by 1.1.
    					float scale = currentDistance / prevTouchDistance;
    					imgMatrix.postScale(scale, scale, currentPoint.x, currentPoint.y);
        				updateMatrix(imgMatrix, currentPoint);
    					prevTouchDistance = currentDistance;
    				}
    			}
    		}
    	}
    	return true;
    }
    
    /**
     * Update matrix after modifing and assure drawing on screen is not overscrolled
     */
    protected void updateMatrix(Matrix matrix, PointF currentPoint) {
    	if(matrix == null) {
    		throw new NullPointerException();
    	}
    	// Before an image is set there is nothing to fit.
    	if(getDrawable() == null) {
    		return;
    	}
    	
		float[] matrixValues = new float[9];
		boolean valuesChanged = false;
		float reScale;
		float width = (float) getWidth();
		float height = (float) getHeight();
		
		// With no touch point, scale corrections pivot on the view centre.
		if(currentPoint == null) {
			currentPoint = new PointF(width / 2.0f, height / 2.0f);
		}
		
		imgMatrix.getValues(matrixValues);
		float scale = matrixValues[Matrix.MSCALE_X];
		
		// Each correction multiplies by bound/current about the pivot. Example: scale 4.5 with
		// maxScale 3 applies postScale(3/4.5 ≈ 0.667).
		if(scale < minScale) {
			reScale = minScale / scale;
			imgMatrix.postScale(reScale, reScale, currentPoint.x, currentPoint.y);
			valuesChanged = true;
		}
		if(scale > maxScale) {
			reScale = maxScale / scale;
			imgMatrix.postScale(reScale, reScale, currentPoint.x, currentPoint.y);
			valuesChanged = true;
		}
		// Values are read again because a pivoted rescale also moves the translation.
		imgMatrix.getValues(matrixValues);
		scale = matrixValues[Matrix.MSCALE_X];
		
		float originWidth = (float) getDrawable().getIntrinsicWidth();
		float originHeight = (float) getDrawable().getIntrinsicHeight();
		float scaledWidth = originWidth * scale;
		float scaledHeight = originHeight * scale;

		// Left and top edges may not move right of or below the view origin. The right and bottom
		// checks run last, so they decide when the image is narrower or shorter than the view.
		if(matrixValues[Matrix.MTRANS_X] > 0) {
			matrixValues[Matrix.MTRANS_X] = 0;
			valuesChanged = true;
		}
		
		if(matrixValues[Matrix.MTRANS_Y] > 0) {
			matrixValues[Matrix.MTRANS_Y] = 0;
			valuesChanged = true;
		}

		if(matrixValues[Matrix.MTRANS_X] + scaledWidth < width) {
			matrixValues[Matrix.MTRANS_X] = width - scaledWidth;
			valuesChanged = true;
		}
		
		if(matrixValues[Matrix.MTRANS_Y] + scaledHeight < height) {
			matrixValues[Matrix.MTRANS_Y] = height - scaledHeight;
			valuesChanged = true;
		}
		
		if(valuesChanged) {
			imgMatrix.setValues(matrixValues);
		}
    		
		setImageMatrix(matrix);
		currScale = scale;
		
		float originRatio = originWidth / originHeight;
		float viewRatio = width / height;
		float cropWidth;
		float cropHeight;
		// At minScale the crop spans the drawable's relatively shorter side; it shrinks by
		// minScale/scale as zoom grows, and the other side follows the view ratio. Example: a
		// 2000x1000 drawable, a 500x500 view, minScale 0.5 and scale 1 give a 500x500 crop.
		if(originRatio < viewRatio) {
			cropWidth = originWidth * (minScale / scale);
			cropHeight = cropWidth / viewRatio;
		} else {
			cropHeight = originHeight * (minScale / scale);
			cropWidth = cropHeight * viewRatio;
		}
		// Negated translation divided by scale maps the view's top-left corner into drawable
		// coordinates.
		float x = -matrixValues[Matrix.MTRANS_X] / scale;
		float y = -matrixValues[Matrix.MTRANS_Y] / scale;
		currRect.left = x;
		currRect.top = y;
		currRect.right = cropWidth + x;
		currRect.bottom = cropHeight + y;
    }
    
    public RectF getChoosenRect() {
    	return currRect;
    }
}
