package com.caltatia.android.core.mix;

import android.app.Activity;
import android.graphics.Bitmap;

import com.caltatia.android.core.CaltaTiaServices;
import com.caltatia.android.core.utils.PrefsUtils;

import java.io.FileOutputStream;

public class FinalMixer {

	/**
	 * Returns the saved path, or null if writing fails; the output stream is closed once written.
	 */
	public static String saveCurrentMix(Activity actctx) {
		Bitmap alphatopocup = CaltaTiaServices.getInstance(actctx).getPictTopToMixBmp(actctx);
		Bitmap alphabottomocup = CaltaTiaServices.getInstance(actctx).getPictBottomToMixBmp(actctx);
		Bitmap mask = CaltaTiaServices.getInstance(actctx).getPictTransparencyBmp(actctx);

		Bitmap result = FinalMixer.mixPhotos(alphatopocup,alphabottomocup, mask, 1280);
		String filepath = PrefsUtils.getPictPath(actctx, PrefsUtils.PathEnum.PICT_MIXED_PATH);
		try {
			FileOutputStream out = new FileOutputStream(filepath);
			result.compress(Bitmap.CompressFormat.JPEG, 97, out);
			out.close();
		} catch (Exception e) {
			result.recycle();
			return null;
		}
		result.recycle();
		return filepath;
	}
	
	/**
	 * Mixes two photos using the alpha channel of a square mini-map
	 * centred on the photos.
	 * Transparent means all first image
	 * Opaque means all second image
	 * Any other values leads to a colour mix.
	 * @param photo1
	 * @param photo2
	 * @param alphamap
	 * @param maxSize: max size to keep.
	 * @return the mixed bitmap
	 */
	public static Bitmap mixPhotos(Bitmap photo1, Bitmap photo2, Bitmap alphamap, int maxSize) {
      	int width = photo1.getWidth();
		int height = photo1.getHeight();
		int alphaSize;
		
    	// The alpha map is square, sized to the longer side and centred; alphaX or alphaY is the
    	// inset of the photo inside it.
    	float ratio = (float)width/(float)height;
    	int alphaX = 0;
    	int alphaY = 0;
    	
        if (ratio > 1) {
            if(width > maxSize) {
            	width = maxSize;
            } 
            // Height follows width through the ratio, so photo2 is forced to photo1's size and any
            // different aspect is stretched.
            height = (int)(width/ratio);
        	alphaSize = width;
        	alphaY = (width - height)/2;
        } else {
            if(height>maxSize) {
                height = maxSize;
            }
            width = (int)(height*ratio);
        	alphaSize = height;
            alphaX = (height - width)/2;
        }

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo1, width,height, false);
		// Inputs are recycled, so callers must not reuse photo1 or photo2.
		if (scaledBitmap!=photo1)
			photo1.recycle();
		int [] photo1pix = new int[width*height];
		scaledBitmap.getPixels(photo1pix, 0, width, 0, 0, width, height);
        scaledBitmap.recycle();
        
		scaledBitmap = Bitmap.createScaledBitmap(photo2, width,height, false);
		if (scaledBitmap!=photo2)
			photo2.recycle();
		int [] photo2pix = new int[width*height];
		scaledBitmap.getPixels(photo2pix, 0, width, 0, 0, width, height);
        scaledBitmap.recycle();

		scaledBitmap = Bitmap.createScaledBitmap(alphamap, alphaSize, alphaSize, false);
		int [] alphapix = new int[width*height];
		// Reads only the centred window of the square map that overlaps the photo.
		scaledBitmap.getPixels(alphapix, 0, width, alphaX, alphaY, width, height);
		if (scaledBitmap!=alphamap)
			scaledBitmap.recycle();

		for(int i = 0; i < width*height; i++) {
			int c1 = photo1pix[i];
			int c2 = photo2pix[i];
			int alpha = (alphapix[i] >> 24) & 0xff;

			// Weights over 256 mean alpha 255 still lets 1/256 of photo1 through; output is always
			// opaque.
			int r = (((c2>>16)&0xFF)*alpha + ((256-alpha)*((c1>>16)&0xFF)))/256;
			int g = (((c2>>8)&0xFF)*alpha + ((256-alpha)*((c1>>8)&0xFF)))/256;
			int b = (((c2>>0)&0xFF)*alpha + ((256-alpha)*((c1>>0)&0xFF)))/256;
			int c = 0xff000000 | ((r&0xff)<<16) | ((g&0xff)<<8) | ((b&0xff)<<0);
			photo1pix[i] = c;
		}
		
		return Bitmap.createBitmap(photo1pix, width, height, Bitmap.Config.ARGB_8888);
	}
    
    
}
