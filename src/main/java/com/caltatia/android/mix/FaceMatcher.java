/*
 * Builds two face images that line up with each other, each taken from a photo plus its eye and
 * mouth positions. The bitmaps and configurations are set first. The first getTopBitmap or
 * getBottomBitmap call runs match once. That computes a "prepare" matrix for each photo (level,
 * crop and downscale) and a "fit" matrix for each photo (move, scale and rotate its eyes onto the
 * other face's prepared eyes). After that the setters throw. swap exchanges every top and bottom
 * field, so the two outputs trade places without recomputing anything. swapAlpha reuses the
 * matrices from match to carry a square mask from the bottom output's frame into the top output's
 * frame.
 */
package com.caltatia.android.mix;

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

import com.caltatia.android.MixActivity;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.FileBackedBitmap;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.RectUtilities;
import com.caltatia.android.utils.Utils;

public class FaceMatcher
{
	/**
	 * The margin on each side of the eyes, measured in eye distances, for the first crop guess. It
	 * gives a width of 4 eye distances.
	 */
	static final float preferredMargin = 1.5f;
	/**
	 * The smallest allowed side margin, which keeps the crop at least 3 eye distances wide.
	 */
	static final float minMargin = 1.0f;
	/**
	 * The output width cap in pixels. A taller output is 960 / 0.75 = 1280 pixels high.
	 */
	static final float maxWidth = 960;
	/**
	 * The fraction of the crop height that lies above the eye line.
	 */
	static final float expectedEyesPosition = 0.4f;
	/**
	 * The crop's width divided by its height.
	 */
	static final float expectedRatio = 3f/4;
	
	static final int bgColor = 0xFFFFFFFF;
	/**
	 * This paint is used for the first of the two mask draws in swapAlpha.
	 */
	static final Paint clearPaint = new Paint();
	
	static
	{
		clearPaint.setARGB(0, 0xFF, 0xFF, 0xFF);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}
	
	
	FileBackedBitmap topBitmap, bottomBitmap;
	FaceConfiguration topConfig, bottomConfig;
	Point topSize, bottomSize;
	Matrix topFit, bottomFit;
	Matrix topPrepare, bottomPrepare;
	boolean matched = false;
	boolean skinEnabled = true;
	boolean swapped = false;
	
	public FaceMatcher(Context ctx)
	{
		topBitmap = new FileBackedBitmap(ctx);
		bottomBitmap = new FileBackedBitmap(ctx);
	}
	
	/**
	 * After this, match throws NullPointerException, because it checks that both bitmaps are
	 * present.
	 */
	public void recycle()
	{
		if (topBitmap != null)
		{
			topBitmap.recycle();
			topBitmap = null;
		}
		if (bottomBitmap != null)
		{
			bottomBitmap.recycle();
			bottomBitmap = null;
		}
	}
	

	/**
	 * Needs match to have run already (through getTopBitmap or getBottomBitmap), because it reads
	 * the sizes, bottomPrepare and bottomFit. The mask is square, and each output is centred in it
	 * along its shorter side. For a bottom output of 800x600 and a 400-pixel mask, oldScale is 2
	 * and oldAlphaY is 100/2 = 50. The input bitmap is recycled, so callers must use the returned
	 * one.
	 */
	public Bitmap swapAlpha(Bitmap bmp)
	{
		Matrix m = new Matrix();
		Matrix bottomUnPrepare = new Matrix();
		
		float oldRatio = (float)bottomSize.x / bottomSize.y;
		float newRatio = (float)topSize.x / topSize.y;

		float oldAlphaX = 0;
		float oldAlphaY = 0;
		float newAlphaX = 0;
		float newAlphaY = 0;
		
		float oldScale, newScale;
		final int alphaSize = bmp.getWidth();
		assert alphaSize == bmp.getHeight();
		
		if (oldRatio > 1)
		{
			oldAlphaY = (bottomSize.x - bottomSize.y)/2f;
			oldScale = (float)bottomSize.x / alphaSize;
			oldAlphaY /= oldScale;
		} else
		{
			oldAlphaX = (bottomSize.y - bottomSize.x)/2f;
			oldScale = (float)bottomSize.y / alphaSize;
			oldAlphaX /= oldScale;
		}

		if (newRatio > 1)
		{
			newAlphaY = (topSize.x - topSize.y)/2f;
			newScale = (float)topSize.x / alphaSize;
			newAlphaY /= newScale;
		} else
		{
			newAlphaX = (topSize.y - topSize.x)/2f;
			newScale = (float)topSize.y / alphaSize;
			newAlphaX /= newScale;
		}
		
		/*
		 * We need to convert from old area to new area.
		 * But first we need to *unprepare*. 
		 */
		
		bottomPrepare.invert(bottomUnPrepare);
		
		// Mask pixel → bottom output pixel → raw bottom photo (undoing prepare) → top output
		// through bottomFit → mask pixel for the top layout.
		m.postTranslate(-oldAlphaX, -oldAlphaY);
		m.postScale(oldScale, oldScale, 0, 0);
		m.postConcat(bottomUnPrepare);
		m.postConcat(bottomFit);
		m.postScale(1/newScale, 1/newScale, 0, 0);
		m.postTranslate(newAlphaX, newAlphaY);
		
		Bitmap newBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		newBmp.setDensity(0);
		Canvas canvas = new Canvas(newBmp);
		canvas.drawARGB(0xFF, 0xFF, 0xFF, 0xFF);
		canvas.drawBitmap(bmp, m, clearPaint);
		canvas.drawBitmap(bmp, m, null);
		bmp.recycle();
		return newBmp;
	}
	
	public synchronized void setTopBitmap(Bitmap bmp)
	{
		if (bmp == null) throw new NullPointerException();
		// The inputs are frozen once match has computed the matrices.
		if (matched) throw new IllegalStateException();

		topBitmap.set(bmp);
	}

	public synchronized void setBottomBitmap(Bitmap bmp)
	{
		if (bmp == null) throw new NullPointerException();
		if (matched) throw new IllegalStateException();

		bottomBitmap.set(bmp);
	}

	public synchronized void setTopConfiguration(FaceConfiguration config)
	{
		if (config == null) throw new NullPointerException();
		if (matched) throw new IllegalStateException();

		topConfig = config;
	}

	public synchronized void setBottomConfiguration(FaceConfiguration config)
	{
		if (config == null) throw new NullPointerException();
		if (matched) throw new IllegalStateException();

		bottomConfig = config;
	}
	
	public synchronized Bitmap getTopBitmap()
	{
		match();
		
		// Both outputs use topSize, so the two images have the same dimensions.
		Bitmap bmp = Bitmap.createBitmap(topSize.x, topSize.y, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(bgColor);
		topBitmap.draw(c, topPrepare);

		return bmp;
	}

	public synchronized Bitmap getBottomBitmap()
	{
		match();

		Bitmap bmp = Bitmap.createBitmap(topSize.x, topSize.y, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bmp);
		c.drawColor(bgColor);
		// bottomFit maps the raw bottom photo straight into the top output's coordinates, so
		// bottomPrepare is not applied here.
		bottomBitmap.draw(c, bottomFit);
		
		if (skinEnabled)
		{
			// The colour shift maps the bottom face's skin colour toward the top face's and
			// changes bmp itself.
			TextureManipulator.colorShift(bmp, bottomConfig.skinColor, topConfig.skinColor);
		}
		
		return bmp;
	}
	
	/**
	 * Copies the configured points into its own PointF objects, so levelPhoto can map them without
	 * touching the configuration.
	 */
	static class Eyes
	{
		final PointF left = new PointF();
		final PointF right = new PointF();
		final PointF mouth = new PointF();
		
		public static Eyes fromConfiguration(FaceConfiguration config)
		{
			Eyes ret = new Eyes();
			ret.left.set(config.leftEye.x, config.leftEye.y);
			ret.right.set(config.rightEye.x, config.rightEye.y);
			ret.mouth.set(config.mouth.x, config.mouth.y);
			return ret;
		}
	}
	
	/**
	 * Returns a matrix from the source photo to the cropped output and writes the output size into
	 * dst. First guess: with an eye distance of 100, the crop is 400 wide and 533.3 high, with
	 * 213.3 of it above the eye centre. The points of eyes are mapped through the returned matrix.
	 */
	private static Matrix levelPhoto(Point src, Point dst, Eyes eyes)
	{
		Matrix m = new Matrix();
		
		/* 
		 * Determine the angle between the eyes.
		 */
    	float angle = (float) Math.atan2(eyes.right.y - eyes.left.y, eyes.right.x - eyes.left.x);
    	
    	/*
    	 * Rotate here, with no correction.
    	 */
    	PointF faceCenter = new PointF((eyes.left.x + eyes.right.x)/2,
    								   (eyes.left.y + eyes.right.y)/2);

    	// Rotating by the negative eye angle makes the eye line horizontal in the output.
    	m.postRotate((float) - Math.toDegrees(angle), faceCenter.x, faceCenter.y); /* Negative angle*/
    	    	
    	/*
    	 * Create the rectangle that contains the face, with the correct ratio
    	 */
    	float eyeDist = (float) Math.sqrt(Math.pow(eyes.left.x - eyes.right.x, 2) +
    						  			  Math.pow(eyes.left.y - eyes.right.y, 2));
    	
    	float faceWidth = eyeDist + 2*eyeDist*preferredMargin;
    	float faceHeight = faceWidth / expectedRatio;

    	RectF faceCrop = new RectF();

    	faceCrop.left = faceCenter.x - faceWidth/2;
    	faceCrop.right = faceCenter.x + faceWidth/2;
    	
    	faceCrop.top = faceCenter.y - faceHeight*expectedEyesPosition;
    	faceCrop.bottom = faceCrop.top + faceHeight;
    	
    	/*
    	 * Fit into the image: find how far the rotated crop area
    	 * reaches outside of the image on each side.
    	 */

     	PointF faceSize = new PointF(faceCrop.width(), faceCrop.height());
    	// The crop corners are rotated back into source coordinates to measure how far each one
    	// falls outside the photo.
    	PointF[] facePoints = RectUtilities.getPoints(faceCrop);


    	Matrix unRotate = new Matrix();
    	unRotate.postRotate((float) Math.toDegrees(angle), faceCenter.x, faceCenter.y);
    	Utils.mapPoints(unRotate, facePoints);

    	float maxOutOfWidth = 0;
    	float maxOutOfTop = 0, maxOutOfBottom = 0;

    	
    	for (int i=0; i<facePoints.length; ++i)
    	{
    		PointF p = facePoints[i];
    		
    		/* 
    		 * The correction is to divide by cos(angle)
    		 */
    		
    		float cosAngle = (float) Math.cos(angle);

			// Overflow on each side is measured in source pixels and divided by cos(angle) to
			// approximate the distance along the levelled axes.
			float outLeft = Math.max(0, 0 - p.x);
    		float outRight = Math.max(0, p.x - src.x);

			float outTop = Math.max(0, 0 - p.y);
    		float outBottom = Math.max(0, p.y - src.y);

    		
    		maxOutOfTop = Math.max(maxOutOfTop, outTop / cosAngle);
    		maxOutOfBottom = Math.max(maxOutOfBottom, outBottom / cosAngle);
    		maxOutOfWidth = Math.max(maxOutOfWidth, outLeft / cosAngle);
    		maxOutOfWidth = Math.max(maxOutOfWidth, outRight / cosAngle);

    	}

    	// The crop stays centred on the eyes, so an overflow on one side takes the same amount
    	// from both sides.
    	float newFaceWidth = faceSize.x - 2*maxOutOfWidth;
    	// The eyes sit at 40% of the height, so trimming t pixels above them costs t / 0.4 of
    	// height. An overflow of 40 removes 100.
    	float newFaceHeight = Math.min(faceSize.y - maxOutOfTop / expectedEyesPosition, faceSize.y - maxOutOfBottom / (1-expectedEyesPosition));
    	
    	// Whichever dimension is too large for the 3:4 ratio is shrunk to match the other.
    	if (newFaceWidth / newFaceHeight < expectedRatio)
    	{
    		newFaceHeight = newFaceWidth / expectedRatio;
    	} else
    	{
    		newFaceWidth = newFaceHeight * expectedRatio;
    	}


    	/*
    	 * However, the width may not be smaller than the eyes plus the minimum margins
    	 */
    	
    	float minFaceWidth = eyeDist + 2*eyeDist*minMargin;
    	// This floor can push the crop back outside the photo, which the check below handles.
    	if (newFaceWidth < minFaceWidth) newFaceWidth = minFaceWidth;
    	
    	
    	faceWidth = newFaceWidth;

    	faceHeight = faceWidth / expectedRatio;


    	/*
    	 * Re-calculate faceCrop and face*P
    	 */

    	faceCrop.left = faceCenter.x - faceWidth/2;
    	faceCrop.right = faceCenter.x + faceWidth/2;
    	
    	faceCrop.top = faceCenter.y - faceHeight*expectedEyesPosition;
    	faceCrop.bottom = faceCrop.top + faceHeight;

     	faceSize.x = faceCrop.width();
     	faceSize.y = faceCrop.height();

     	facePoints = RectUtilities.getPoints(faceCrop);    	
    	Utils.mapPoints(unRotate, facePoints);
    	
    	
    	/*
    	 * The crop area shouldn't exceed the margins. if so, fix it.
    	 */
    	boolean outAnywhere = false;
    	for (int i=0; i<facePoints.length; ++i)
    	{
    		PointF p = facePoints[i];
    		if (p.x < 0 || p.y < 0 || p.x > src.x || p.y > src.y)
    		{
    			outAnywhere = true;
    			break;
    		}
    	}
    	
    	
		if (outAnywhere)
		{
			
			// When the levelled crop still does not fit, the rotation is dropped and the crop is
			// moved inside the unrotated photo instead.
			m = new Matrix();
			
			if (faceCrop.left < 0)
			{
				faceCrop.right += -faceCrop.left;
				faceCrop.left = 0;
			}
			
			if (faceCrop.top < 0)
			{
				faceCrop.bottom += -faceCrop.top;
				faceCrop.top = 0;
			}
			
			if (faceCrop.right > src.x)
			{
				faceCrop.left -= faceCrop.right - src.x;
				faceCrop.right = src.x;
				
				if (faceCrop.left < 0)
				{
					/*
					 *  Cut from top/bottom.
					 *  Here we need to consider that the top/bottom of the height is expectedEyes*height.
					 */
					float origHeight = faceCrop.height();
					// The height is trimmed so that it matches a width equal to the photo width.
					// The trim is split 40/60 between top and bottom, which keeps the eyes at the
					// same height fraction.
					float dstHeight = src.x / (expectedRatio);
					
					float cutTop = (origHeight - dstHeight) * expectedEyesPosition;
					float cutBottom = (origHeight - dstHeight) * (1-expectedEyesPosition);
					
					faceCrop.left = 0;
					faceCrop.top += cutTop;
					faceCrop.bottom -= cutBottom;
				}
			}
			
			if (faceCrop.bottom > src.y)
			{
				faceCrop.top -= faceCrop.bottom - src.y;
				faceCrop.bottom = src.y;
				if (faceCrop.top < 0)
				{
					/*
					 * Cut from right/left
					 */
					float origWidth = faceCrop.width();
					// The width is trimmed to a height equal to the photo height, taking equal
					// amounts from left and right.
					float dstWidth = src.y * (expectedRatio);
					
					float cut = (origWidth - dstWidth)/2;
					
					faceCrop.top = 0;
					faceCrop.left += cut;
					faceCrop.right -= cut;
				}
			}
			
			faceSize.x = faceCrop.width();
			faceSize.y = faceCrop.height();
		}

		
		/*
		 * Now that we did all of the above, we need to crop the photo.
		 */
    	
    	m.postTranslate(-faceCrop.left, -faceCrop.top);
    	
    	// Outputs wider than maxWidth are scaled down uniformly and reported as 960x1280.
    	if (faceSize.x > maxWidth)
    	{
    		float scale = maxWidth / faceSize.x;
    		m.postScale(scale,scale, 0, 0);
    		
    		faceSize.x = maxWidth;
    		faceSize.y = maxWidth / expectedRatio;

    	}

    	/*
    	 * We also map the three points.
    	 */
    	
		Utils.mapPoint(m, eyes.left);
		Utils.mapPoint(m, eyes.right);
		Utils.mapPoint(m, eyes.mouth);

		dst.set(Math.round(faceSize.x), Math.round(faceSize.y));
		return m;		
	}
	
	/**
	 * Builds a matrix that moves this face's left eye onto the other's left eye and scales
	 * uniformly by the ratio of eye distances. It then levels the face, optionally stretches it
	 * along the axis perpendicular to the eyes, and turns it to the other face's eye angle. For
	 * eye distances of 50 and 100, scale is 2. For projected eye-to-mouth distances of 40 and 100,
	 * scaleY is 100/40/2 = 1.25.
	 */
	private static Matrix fitPhoto(Eyes thisEyes, Eyes otherEyes)
	{
		Matrix m = new Matrix();
		
		PointF leftEyePoint = new PointF(thisEyes.left.x, thisEyes.left.y);

		/*
		 * Center between both eyes and the projected mouth of each face.
		 */
		PointF betweenEyesThis = new PointF(thisEyes.left.x  + (thisEyes.right.x - thisEyes.left.x)/2,
									    	thisEyes.left.y + (thisEyes.right.y - thisEyes.left.y)/2);
		PointF betweenEyesOther = new PointF(otherEyes.left.x  + (otherEyes.right.x - otherEyes.left.x)/2,
									    	otherEyes.left.y + (otherEyes.right.y - otherEyes.left.y)/2);
		
		
		PointF mouththis = getMouth(thisEyes);
		PointF mouthother = getMouth(otherEyes); 
		
		
		
		float thisSizeY = Utils.dist(betweenEyesThis, mouththis);
		float otherSizeY = Utils.dist(betweenEyesOther, mouthother);		
		

		/*
		 * Move this left eye onto the other left eye
		 */
		m.postTranslate(-thisEyes.left.x, -thisEyes.left.y);
		m.postTranslate(otherEyes.left.x, otherEyes.left.y);
		
		/*
		 * Resize without changing ratio
		 */
		Utils.mapPoint(m, leftEyePoint);
		float thisSize = Utils.dist(thisEyes.right, thisEyes.left);
		float otherSize = Utils.dist(otherEyes.right, otherEyes.left);
		
		float scale = otherSize / thisSize;
		float scaleY = otherSizeY / thisSizeY / scale;
		
		m.postScale(scale, scale, leftEyePoint.x, leftEyePoint.y);

		
		/*
		 * Rotation
		 */
		float thisDegrees = (float) - Math.toDegrees(Math.atan2(thisEyes.right.y - thisEyes.left.y, 
								 							   thisEyes.right.x - thisEyes.left.x));
        m.postRotate(thisDegrees, leftEyePoint.x, leftEyePoint.y);
        
        

        /*
         * Re-scale
         */

        if(MixActivity.context != null)
            if(PrefsUtils.isOldMarkersEnabled(MixActivity.context) == false){
  		  // Applied while the face is level, so the stretch acts along the eye-to-mouth axis. It
  		  // runs only when MixActivity.context is set and the old-markers preference is off.
  		  m.postScale(1, scaleY, leftEyePoint.x, leftEyePoint.y);
        }
        
        
        float otherDegrees = (float) Math.toDegrees(Math.atan2(otherEyes.right.y - otherEyes.left.y, 
				   										  otherEyes.right.x - otherEyes.left.x));
        
        m.postRotate(otherDegrees, leftEyePoint.x, leftEyePoint.y);


		return m;
	}
	
	/**
	 * Projects the mouth onto the line through the eye midpoint that is perpendicular to the eyes.
	 * Each line is written as A*x + B*y + C = 0 and the pair is solved by Cramer's rule. With eyes
	 * at (0,0) and (100,0) and the mouth at (60,80), the lines are x = 50 and y = 80, giving
	 * (50,80).
	 */
	static public PointF getMouth(Eyes eyes) {
		//center between the eyes
		float centerMouthX = eyes.left.x  + (eyes.right.x - eyes.left.x)/2;
		float centerMouthY = eyes.left.y + (eyes.right.y - eyes.left.y)/2;
		
		//line through the eye center, perpendicular to the eyes
		float comp1L1X = centerMouthX - (eyes.right.y - eyes.left.y);
		float comp1L1Y = centerMouthY + (eyes.right.x - eyes.left.x);
		float A1 = comp1L1Y - centerMouthY;
		float B1 = -1 * (comp1L1X - centerMouthX);
		float C1 = ((comp1L1X - centerMouthX) * centerMouthY) - ((comp1L1Y - centerMouthY) * centerMouthX);
		
		//line through the mouth, parallel to the eyes
		float comp3biasedX = eyes.mouth.x  + (eyes.right.x - eyes.left.x);
		float comp3biasedY = eyes.mouth.y + (eyes.right.y - eyes.left.y);
		float A2 = comp3biasedY - eyes.mouth.y;
		float B2 = -1 * (comp3biasedX - eyes.mouth.x);
		float C2 = ((comp3biasedX - eyes.mouth.x) * eyes.mouth.y) - ((comp3biasedY - eyes.mouth.y) * eyes.mouth.x);
		
		
		//intersection of both lines (Cramer's rule)
		float W = (A1 * B2) - (A2 * B1);
		float Wx,Wy;
		
		float newmouthX,newmouthY;
		PointF mouthnew = new PointF();
		// W is zero when the eye direction is zero, for example when both eyes are at the same
		// point. The method then logs the problem and returns (0,0).
		if(W == 0)
			System.out.println("ERROR W=0");
		else
		{
			Wx = (-C1 * B2) + (C2 * B1);
			Wy = (-A1 * C2) + (A2 * C1);
			
			newmouthX = Wx/W;
			newmouthY = Wy/W;
			mouthnew.x = newmouthX;
			mouthnew.y = newmouthY;
		}
		
		return mouthnew;
	}
	
	/**
	 * Throws if either bitmap or configuration is missing. Only the first call does any work,
	 * because the matched flag keeps the results until the object is discarded.
	 */
	private void match()
	{
		if (topBitmap == null ||
			 bottomBitmap == null || 
			 topConfig == null ||
			 bottomConfig == null) throw new NullPointerException();
				
		if (!matched)
		{
			matched = true;

			topSize = new Point();
			bottomSize = new Point();
			
			Eyes topEyes = Eyes.fromConfiguration(topConfig);
			// dontCrop is cleared for photos wider than 960 or taller than 1280, which sends them
			// through levelPhoto. The change is written into the configuration object.
			if (topConfig.dontCrop && (topBitmap.getWidth() > maxWidth || topBitmap.getHeight() * expectedRatio > maxWidth))
			{
				Log.w("FaceMatcher", "Image (top) with dontCrop flag exceeds maximum dimensions");
				topConfig.dontCrop = false;
			}
			if (topConfig.dontCrop)
			{
				topPrepare = new Matrix();
				topSize = new Point(topBitmap.getWidth(), topBitmap.getHeight());
			} else
			{
				topPrepare = levelPhoto(new Point(topBitmap.getWidth(), topBitmap.getHeight()), 
									  topSize,
									  topEyes);
			}
			
			
			Eyes bottomEyes = Eyes.fromConfiguration(bottomConfig);
			if (bottomConfig.dontCrop && (bottomBitmap.getWidth() > maxWidth || bottomBitmap.getHeight() * expectedRatio > maxWidth))
			{
				Log.w("FaceMatcher", "Image (bottom) with dontCrop flag exceeds maximum dimensions");
				bottomConfig.dontCrop = false;
			}
			if (bottomConfig.dontCrop)
			{
				bottomPrepare = new Matrix();
				bottomSize = new Point(bottomBitmap.getWidth(), bottomBitmap.getHeight());
			} else
			{
				bottomPrepare = levelPhoto(new Point(bottomBitmap.getWidth(), bottomBitmap.getHeight()), 
								   		  bottomSize,
								   		  bottomEyes);
			}
			
			// The first argument is a fresh copy from the configuration in raw photo coordinates.
			// The second argument went through levelPhoto, so each fit maps a raw photo onto the
			// other photo's prepared output.
			topFit = fitPhoto(Eyes.fromConfiguration(topConfig), bottomEyes);
			bottomFit = fitPhoto(Eyes.fromConfiguration(bottomConfig), topEyes);
		}
	}
	
	public void setSwapped(boolean value)
	{
		// Calls swap only when the state differs, so repeated calls with the same value do
		// nothing.
		if (swapped != value) swap();
	}
	
	public boolean isSwapped()
	{
		return swapped;
	}

	public synchronized void swap()
	{
		// Every paired field is exchanged, including the computed sizes and matrices, so the
		// results of match stay valid without recomputing.
		swapped = !swapped;
		FileBackedBitmap tmpBitmap = topBitmap;
		topBitmap = bottomBitmap;
		bottomBitmap = tmpBitmap;
		
		FaceConfiguration tmpConfig = topConfig;
		topConfig = bottomConfig;
		bottomConfig = tmpConfig;
		
		Point tmpSize = topSize;
		topSize = bottomSize;
		bottomSize = tmpSize;
		
		Matrix tmpFit = topFit;
		topFit = bottomFit;
		bottomFit = tmpFit;
		Matrix tmpPrepare = topPrepare;
		topPrepare = bottomPrepare;
		bottomPrepare = tmpPrepare;
	}	
	
	public void setSkinEnabled(boolean enabled)
	{
		this.skinEnabled = enabled;
	}
}
