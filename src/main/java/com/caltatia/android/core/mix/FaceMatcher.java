package com.caltatia.android.core.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;

import com.caltatia.android.core.utils.FaceConfiguration;
import com.caltatia.android.core.utils.FileBackedBitmap;
import com.caltatia.android.core.utils.RectUtilities;
import com.caltatia.android.core.utils.Utils;

/**
 * This class uses FaceConfigurations to match two photos
 * it basically rotates and scales faces
 * pictures are cropped as well: cropping honours ratio 3.0/4.0 for faces
 * plus tries to center face vertically at an expected position.
 * The center of the eyes is always at half width
 * 
 * 
 * 
 *         +------------------------+                   
 *         |     picture            |                   
 *         |                        |                   
 *         +------------------------+                   
 *             |  expected region |                   
 *             |  heightExpected  |                   
 *             +------------------+                   
 *                        +                            
 *                        |                            
 *                        |                            
 *            width*expectedEyesPosition * heightExpected                       
 *                        |                            
 *   +------------------- + -----------------------+  
 *   |                 EYES                        |  
 *   |                                             |  
 *   |               width                         |  
 *   +---------------------------------------------+  
 *   |                                             |  
 *   |           EXPECTED REGION                   |  
 *   +---------------------------------------------+  
 *   |                                             |  
 *   |              padding                        |  
 *   +---------------------------------------------+  
 *                        +                        
 *                        |                        
 *          heightExpected * (1-expectedEyesPosition)   
 *                        |   
 *                        + 
 */
public class FaceMatcher  {
	static final Paint clearPaint;
	static {
		clearPaint = new Paint();		
		clearPaint.setARGB(0, 0xff, 0xff, 0xff);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));			
	}
	
	/**
	 * Generated photo format
	 */
	static final float expectedRatio = 3f/4f;
	/**
	 * position of eyes in generated photo format
	 */
	static final float expectedEyesPosition = 0.4f;
	/**
	 * default background. this might be also set as an option
	 */
	static final int bgColor = 0xffffffff;
	/**
	 * image format max. width
	 */
	static final float maxWidth = 960f;
	/**
	 * size increase on cropping
	 */
	static final float minMargin = 1.f;
	/**
	 * ideal size increase on normal cropping
	 */
	static final float preferredMargin = 1.5f;
	
	boolean matched = false;
	Matrix topPrepare;
	Matrix bottomPrepare;
	Matrix topFit;
	Matrix bottomFit;
	FileBackedBitmap topBitmap;
	FileBackedBitmap bottomBitmap;
	
	public FaceMatcher(Context context) {
		this.topBitmap = new FileBackedBitmap(context);
		this.bottomBitmap = new FileBackedBitmap(context);
	}
	
	public void recycle() {
		if (topBitmap != null) {
			topBitmap.recycle();
			topBitmap = null;
		}
		if (bottomBitmap != null) {
			bottomBitmap.recycle();
			bottomBitmap = null;
		}
	}
	

	/**
	 * Swap alpha channel between top and bottom image
	 * @param bmp
	 * @return new bitmap
	 */
	public Bitmap swapAlpha(Bitmap bmp) {
        Matrix m = new Matrix();
	    Matrix bottomUnPrepare = new Matrix();
        
        // Ratios of the cropped sizes decide which axis of the square alpha map is padded.
        float oldRatio = (float)bottomSize.x/(float)bottomSize.y;
        float newRatio = (float)topSize.x/(float)topSize.y;
            
        float oldAlphaX = 0;
        float oldAlphaY = 0;
        float newAlphaX = 0;
        float newAlphaY = 0;
            
        // The alpha map must be square; its side maps onto the longer side of each photo.
        int alphaSize = bmp.getWidth();
        assert alphaSize == bmp.getHeight();
        
        float oldScale;

        if (oldRatio > 1) {
            // Landscape: the square sits centred, so vertical padding is half the size difference,
            // expressed in alpha-map pixels. E.g. 960x720 on a 480 map: padding 120, scale 2,
            // offset 60.
            oldAlphaY = (bottomSize.x - bottomSize.y)/2f;
            oldScale = (float)bottomSize.x/(float)alphaSize;                
            oldAlphaY /= oldScale;
        } else {
            oldAlphaX = (bottomSize.y -bottomSize.x)/2f;
            oldScale = (float)bottomSize.y/(float)alphaSize;
            oldAlphaX /= oldScale;
        }
        
        float newScale;
        
        if (newRatio > 1) {
            newAlphaY = (topSize.x - topSize.y)/2f;
            newScale = (float)topSize.x/(float)alphaSize;
            newAlphaY /= newScale;
        } else {
            newAlphaX = (topSize.y - topSize.x)/2f;
            newScale = (float)topSize.y/(float)alphaSize;
            newAlphaX /= newScale;
        }
    	
		// bottomPrepare must already exist, so match() has to have run before this is called.
		bottomPrepare.invert(bottomUnPrepare);

    	// Chain maps alpha-map pixels into bottom-photo space, undoes its crop, fits onto the top
    	// face, then returns to alpha-map pixels of the top crop.
    	m.postTranslate(-oldAlphaX, -oldAlphaY);
    	m.postScale(oldScale, oldScale, 0, 0);
    	m.postConcat(bottomUnPrepare);
    	
    	m.postConcat(this.bottomFit);
    	m.postScale(1f/newScale, 1f/newScale, 0, 0);
    	m.postTranslate(newAlphaX, newAlphaY);
 	    	
    	
    	Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
    	newBmp.setDensity(Bitmap.DENSITY_NONE);
        Canvas c = new Canvas(newBmp);
        c.drawARGB(255, 0xff, 0xff, 0xff);
        // First pass multiplies with a transparent paint to wipe the white fill where the map
        // lands; the second pass draws the map itself.
        c.drawBitmap(bmp, m, clearPaint);
        c.drawBitmap(bmp, m, null);
        // The input bitmap is recycled, so the caller must not use it afterwards.
        bmp.recycle();
        return newBmp;
	}
	
	/**
	 * Set top image
	 * @param bmp
	 */
	public synchronized void setTopBitmap(Bitmap bmp) {
		if (bmp == null)
			throw new NullPointerException();
		// Inputs are frozen once match() has run, because the cached matrices and sizes depend on
		// them.
		if (matched)
			throw new IllegalStateException();
		topBitmap.set(bmp);
	}
	/**
	 * Set bottom image
	 * @param bmp
	 */
	public synchronized void setBottomBitmap(Bitmap bmp) {
		if (bmp == null)
			throw new NullPointerException();
		if (matched)
			throw new IllegalStateException();
		bottomBitmap.set(bmp);
	}
	
	FaceConfiguration topConfig;
	FaceConfiguration bottomConfig;
	/**
	 * Set top face configuration
	 * @param config
	 */
	public synchronized void setTopConfiguration(FaceConfiguration config) {
		if (config == null)
			throw new NullPointerException();
		if (matched)
			throw new IllegalStateException();
		topConfig = config; 
	}
	/**
	 * Set bottom face configuration
	 * @param config
	 */
	public synchronized void setBottomConfiguration(FaceConfiguration config) {
		if (config == null)
			throw new NullPointerException();
		if (matched)
			throw new IllegalStateException();
		bottomConfig = config; 
	}

	/**
	 * When dontCrop == false we want to crop photo to standard size
	 * This class contains information about the location of eyes
	 */
	static class Eyes {
		final PointF left = new PointF();
		final PointF right = new PointF();
		public static Eyes fromConfiguration(FaceConfiguration conf) {
			Eyes ret = new Eyes();
			ret.left.set(conf.leftEye.x, conf.leftEye.y);
			ret.right.set(conf.rightEye.x, conf.rightEye.y);
			return ret;
		}
	};
	
	/**
	 * Builds a matrix that levels the eyes, crops a 3:4 band around them and caps width at 960;
	 * writes the output size into newWidthHeight and remaps eyes in place.
	 */
	private static Matrix levelPhoto(Point widthHeight, Point newWidthHeight, Eyes eyes) {
		Matrix m = new Matrix();
		//Levelling angle
		float angle = (float) Math.atan2(
			(float)(eyes.right.y - eyes.left.y),
			(float)(eyes.right.x - eyes.left.x)
		);
		//Center of eyes
		PointF faceCenter = new PointF((eyes.left.x + eyes.right.x)/2, (eyes.left.y + eyes.right.y)/2);
		// Negative angle rotates around the eye midpoint so the eye line becomes horizontal.
		m.postRotate((float)-Math.toDegrees(angle), faceCenter.x, faceCenter.y);
		// expected proportion for band around eyes
		float expectedHorizontalMargin = preferredMargin;
		// distance between eyes
		float distEyes = (float)Math.sqrt(Math.pow(eyes.left.x-eyes.right.x,2) + Math.pow(eyes.left.y-eyes.right.y,2));
		// width of largest rectangle containing eyes surrounded by margin
		float width = distEyes + 2.f * expectedHorizontalMargin * distEyes;
		// height given ratio
		float height = width / expectedRatio;
		// initial guess of new crop based on margin
		RectF crop = new RectF();
		crop.left = (float)faceCenter.x - width/2f;
		crop.right = (float)faceCenter.x + width/2f;
		// Eyes sit at 40% of the crop height from its top.
		crop.top = ((float)faceCenter.y) - expectedEyesPosition * height;
		crop.bottom = crop.top + height;
		
		// initial margins for cropping
		PointF cropWidthHeight = new PointF();
		cropWidthHeight.x = crop.width();
		cropWidthHeight.y = crop.height();
		
		// compute max intersection between "crop" and original image
		PointF points[] = RectUtilities.getPoints(crop);
		Matrix unRotate = new Matrix();
		unRotate.postRotate((float)Math.toDegrees(angle), faceCenter.x, faceCenter.y);
		// Crop corners are rotated back into original image coordinates to measure how far they
		// stick out.
		Utils.mapPoints(unRotate, points);
		
		float maxPortionWithoutBodyWidth = 0;
		float maxPortionWithoutBodyTopHeight = 0;
		float maxPortionWithoutBodyBottomHeight = 0;
		for(int i = 0; i < points.length; i++) {
			PointF curPoint = points[i];
			float maxPortionWithoutBodyWidthLocal = Math.max(0, 0 - curPoint.x);
			maxPortionWithoutBodyWidthLocal = Math.max(maxPortionWithoutBodyWidthLocal, curPoint.x - widthHeight.x);
			float maxPortionWithoutBodyTopHeightLocal = Math.max(0, 0 - curPoint.y);
			float maxPortionWithoutBodyBottomHeightLocal = Math.max(0, curPoint.y - widthHeight.y);
			// increase margin accordingly based on cosinus
			float cosinus = (float)Math.cos(angle);
			// Overshoot is divided by cos(angle) to account for the tilt; this grows without bound
			// near 90 degrees.
			maxPortionWithoutBodyTopHeight = Math.max(maxPortionWithoutBodyTopHeight,maxPortionWithoutBodyTopHeightLocal / cosinus);
			maxPortionWithoutBodyBottomHeight = Math.max(maxPortionWithoutBodyBottomHeight,maxPortionWithoutBodyBottomHeightLocal / cosinus);
			maxPortionWithoutBodyWidth = Math.max(maxPortionWithoutBodyWidth, maxPortionWithoutBodyWidthLocal / cosinus);
		}
		cropWidthHeight.x -= 2 * maxPortionWithoutBodyWidth;
		// Top overshoot is scaled by 1/0.4 and bottom by 1/0.6, so shrinking keeps eyes at 40%
		// height.
		cropWidthHeight.y = Math.min(cropWidthHeight.y - maxPortionWithoutBodyTopHeight /expectedEyesPosition,cropWidthHeight.y - maxPortionWithoutBodyBottomHeight /(1-expectedEyesPosition));
		
		float fixedWidth = 0;
		// Keep whichever dimension is the tighter limit while staying at 3:4.
		if (cropWidthHeight.x / cropWidthHeight.y < expectedRatio) {
			// a constraint about width is no longer respected => 
			fixedWidth = cropWidthHeight.x;
		} else {
			fixedWidth = cropWidthHeight.y * expectedRatio;
		}
		
		// ensure to have some margin
		if (fixedWidth < (distEyes + 2.f * minMargin * distEyes))
			fixedWidth = distEyes + 2.f * minMargin * distEyes;
		
		// apply some final margins on crop
		width = fixedWidth;
		height = width / expectedRatio;
		
		// crop is a rectangle embedded within original image
		crop = new RectF();
		crop.left = (float)faceCenter.x - width/2;
		crop.right = (float)faceCenter.x + width/2;
		crop.top = ((float)faceCenter.y) - expectedEyesPosition * height;
		crop.bottom = crop.top + height;
	
		// update output image dimensions
		cropWidthHeight.x = crop.width();
		cropWidthHeight.y = crop.height();
		
		// update rotated rectangle with new coordinates
		points = RectUtilities.getPoints(crop);
		Utils.mapPoints(unRotate, points);
		// verify if this new rotated rectangle is still fully embedded inside image  
		boolean fixupNeeded = false;
		for(int i = 0; i < points.length; i++) {
			if (points[i].x < 0 || points[i].y < 0 || points[i].x > widthHeight.x || points[i].y > widthHeight.y) {
				fixupNeeded = true;
				break;
			}
		}

		// Falls back to an unrotated crop shifted inside the image; the levelling rotation is
		// lost.
		if (fixupNeeded) {
			// image is larger than container image => fix it!!
			// drop the rotation and shift the crop back inside
			// the original image boundaries
			m = new Matrix();
			if (crop.left < 0) {
				float diff = -crop.left;
				crop.right += diff; crop.left = 0;				
			}
			if (crop.top < 0) {
				float diff = -crop.top;
				crop.bottom += diff; crop.top = 0;				
			}
			if (crop.right > widthHeight.x) {
				float diff = crop.right - widthHeight.x;
				crop.left -= diff; crop.right = widthHeight.x;
				if (crop.left < 0) {
					// image has gone out also on top and on bottom
					// => apply some no-matter band on top and on bottom 
					float cropHeight = crop.height();
					// Width hit both sides, so height is reduced to width/0.75, split 40/60 above
					// and below.
					float newHeight = (float)widthHeight.x / expectedRatio;
					float topExtraMargin = (cropHeight - newHeight) * expectedEyesPosition;
					float bottomExtraMargin = (cropHeight - newHeight) * (1 - expectedEyesPosition);
					crop.left = 0;
					crop.top += topExtraMargin;
					crop.bottom -= bottomExtraMargin;
				}
			}
			if (crop.bottom > widthHeight.y) {
				float diff = crop.bottom - widthHeight.y;
				crop.top -= diff; crop.bottom = widthHeight.y;
				// image has gone out also on top and on bottom
				// => apply some no-matter band on left and on right 
				if (crop.top < 0) {
					float cropWidth = crop.width();
					// Height hit both ends, so width becomes height*0.75, trimmed equally from
					// both sides.
					float newWidth = widthHeight.y * expectedRatio;
					float extraMargin = (cropWidth - newWidth) / 2;
					crop.top = 0;
					crop.left += extraMargin;
					crop.right -= extraMargin;
				}
			}
			cropWidthHeight.x = crop.width();
			cropWidthHeight.y = crop.height();
		}
		
		m.postTranslate(-crop.left,-crop.top);
		
		// Output width capped at 960; height is forced to 1280 to keep 3:4.
		if (cropWidthHeight.x > 960) {
			float scale = 960f / (float)cropWidthHeight.x;
			m.postScale(scale, scale, 0, 0);
			cropWidthHeight.x = 960;
			cropWidthHeight.y = 960f / 3f * 4f;
		}
		
		// Eye positions are rewritten into output coordinates for later use by fitPhoto.
		Utils.mapPoint(m, eyes.left);
		Utils.mapPoint(m, eyes.right);
		
		newWidthHeight.set(Math.round(cropWidthHeight.x),Math.round(cropWidthHeight.y));
		return m;
		
	}

	/**
	 * Maps this face onto the other: left eyes coincide, eye distances match, and the eye line
	 * takes the other face's angle.
	 */
	private static Matrix fitPhoto(Eyes thisEyes, Eyes otherEyes) {
		Matrix m = new Matrix();
		PointF leftEyePoint = new PointF(thisEyes.left.x, thisEyes.left.y);
		
		//Match eyes.
		m.postTranslate(-thisEyes.left.x, -thisEyes.left.y);
		m.postTranslate(otherEyes.left.x, otherEyes.left.y);
		Utils.mapPoint(m, leftEyePoint);
		
		//Scale icon depending on eyes size.
		float firstSize = Utils.dist(thisEyes.right, thisEyes.left);
		float secondSize = Utils.dist(otherEyes.right, otherEyes.left);
		// A zero eye distance in this face gives an infinite scale.
		float scale = secondSize / firstSize;
		m.postScale(scale, scale, leftEyePoint.x, leftEyePoint.y);

		//Rotate this icon so to have everything levelled
		float firstDegrees = -(float)Math.toDegrees(
				Math.atan2(thisEyes.right.y - thisEyes.left.y, thisEyes.right.x - thisEyes.left.x)
			);
		
		m.postRotate(firstDegrees, leftEyePoint.x, leftEyePoint.y);

		//Rotate this icon to match the second rotation
		float secondDegrees = (float)Math.toDegrees(
				Math.atan2(otherEyes.right.y - otherEyes.left.y, otherEyes.right.x - otherEyes.left.x)
			);

		m.postRotate(secondDegrees, leftEyePoint.x, leftEyePoint.y);

		return m;
	}	
	boolean skinEnabled = true;
	/**
	 * Perform matching on demand
	 */
	private void match() {
		if ((topBitmap == null) || (bottomBitmap == null) || (topConfig == null) || (bottomConfig == null)) 
			throw new NullPointerException();
		if (matched)
			return;
		matched = true;
		topSize = new Point();
		bottomSize = new Point();
		Eyes topEyes = Eyes.fromConfiguration(topConfig); 
		// dontCrop is dropped for images wider than 960 or taller than 1280, and the config object
		// is changed in place.
		if (topConfig.dontCrop && (topBitmap.getWidth() > maxWidth || topBitmap.getHeight()*expectedRatio > maxWidth)) {
			Log.w("FaceMatcher", "Image (top) with dontCrop flag exceeds maximum dimensions");
			topConfig.dontCrop = false;
		}
  	
		if (!topConfig.dontCrop) {
			topPrepare = levelPhoto(new Point(topBitmap.getWidth(), topBitmap.getHeight()), topSize, topEyes);
		} else {
			topPrepare = new Matrix();
			topSize = new Point(topBitmap.getWidth(), topBitmap.getHeight());
		}
		
		Eyes bottomEyes = Eyes.fromConfiguration(bottomConfig); 
		if (bottomConfig.dontCrop && (bottomBitmap.getWidth() > maxWidth || bottomBitmap.getHeight()*expectedRatio > maxWidth)) {
			Log.w("FaceMatcher", "Image (bottom) with dontCrop flag exceeds maximum dimensions");
			bottomConfig.dontCrop = false;
		}
		
		if (!bottomConfig.dontCrop) {
			bottomPrepare = levelPhoto(new Point(bottomBitmap.getWidth(), bottomBitmap.getHeight()), bottomSize, bottomEyes);
		
		} else {
			bottomPrepare = new Matrix();
			bottomSize = new Point(bottomBitmap.getWidth(), bottomBitmap.getHeight());
		}	
		
		// Eyes are already in cropped coordinates because levelPhoto updated them in place.
		topFit = fitPhoto(
			Eyes.fromConfiguration(topConfig),
			bottomEyes
		);

		
		bottomFit = fitPhoto(			
			Eyes.fromConfiguration(bottomConfig),
			topEyes
		);
		
	}
	
	boolean swapped = false;
	
	public void setSwapped(boolean swapped) {
		if (this.swapped != swapped)
			swap();
	}
	
	public boolean isSwapped() {
		return swapped;
	}
	
	/**
	 * Every paired field is exchanged so top and bottom stay consistent; it is synchronized with
	 * the getters.
	 */
	public synchronized void swap() {
		swapped = !swapped;
		
		FileBackedBitmap tmpBitmap;
		FaceConfiguration tmpConfig;
		Matrix tmpMatrix;
		Point tmpPoint;

		tmpBitmap = topBitmap;
		topBitmap=bottomBitmap;
		bottomBitmap=tmpBitmap;

		tmpConfig = topConfig;
		topConfig=bottomConfig;
		bottomConfig=tmpConfig;

		tmpPoint = topSize;
		topSize=bottomSize;
		bottomSize=tmpPoint;
		tmpMatrix = topFit;
		topFit=bottomFit;
		bottomFit=tmpMatrix;
		
		tmpMatrix = topPrepare;
		topPrepare=bottomPrepare;
		bottomPrepare=tmpMatrix;
	}
	
	
	/**
	 * get top bitmap
	 * @return topBitmap
	 */
	public synchronized Bitmap getTopBitmap() {
		match();
		Bitmap bmp = Bitmap.createBitmap(topSize.x, topSize.y,Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);		
		c.drawColor(bgColor);
		topBitmap.draw(c, topPrepare);		
		return bmp;
	}
	
	public void setSkinEnabled(boolean enabled) {
		this.skinEnabled = enabled;
	}
	
	public synchronized Bitmap getBottomBitmap() {
		match();
		// Sized to the top crop because bottomFit maps the bottom photo onto the top face.
		Bitmap bmp = Bitmap.createBitmap(topSize.x, topSize.y,Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);	
		c.drawColor(bgColor);
		bottomBitmap.draw(c, bottomFit);
		if (skinEnabled)
		  TextureManipulator.colorShift(bmp, bottomConfig.skinColor, topConfig.skinColor);
		return bmp;
	}
	Point topSize;
	Point bottomSize;
}
