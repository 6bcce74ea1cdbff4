/*
 * Loads, scales and saves the app's working pictures and face configurations, and holds the
 * purchase flags that other screens read. Each picture getter goes through getPictBmp, which reads
 * the file at the path PrefsUtils gives for a PathEnum, falls back to a bundled drawable, and
 * scales to a bound usually taken from Const.getSourceImageMaxDim. Each save method writes a JPEG
 * to the path for its PathEnum through savePictBmp. getFaceMatcher combines the top and bottom
 * pictures with their stored configurations, and switchBottomTop swaps both the files and the
 * configurations.
 */
package com.caltatia.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.caltatia.android.mix.FaceMatcher;
import com.caltatia.android.mix.MixRenderer;
import com.caltatia.android.recognition.FaceClassifierProvider;
import com.caltatia.android.utils.Const;
import com.caltatia.android.utils.ErrorReporter;
import com.caltatia.android.utils.FaceConfiguration;
import com.caltatia.android.utils.PrefsUtils;
import com.caltatia.android.utils.PrefsUtils.PathEnum;

import java.io.File;
import java.io.FileOutputStream;

/** Single point of access for pictures and analysis results to be used and exchanged between higher level components */
public class CaltaTiaServices {
	 
	/**
	 * Built on first use by getFaceClassifierProvider and then reused for the life of the
	 * instance.
	 */
	FaceClassifierProvider faceClassifierProvider;
	
	/**
	 * Created eagerly when the class loads; getInstance hands out this one object.
	 */
	private static CaltaTiaServices instance = new CaltaTiaServices();
	
	public static ErrorReporter errorRep;
	
	/**
	 * Purchase flags set through setV and setG and read by screens such as AboutActivity and
	 * Gallery1Fragment; they live only in memory.
	 */
	static boolean vip = false;
	static boolean gallery = false;
	/**
	 * Price text shown next to offers; an empty string means no price is shown.
	 */
	public static String vipPrice = "";
	public static String galleryPrice = "";
	
	public static void setG(boolean game){
		gallery = game;
	}
	public static void setV(boolean vipe){
		vip = vipe;
	}
	public static boolean getG(){
		return gallery;
	}
	public static boolean getV(){
		return vip;
	}
	
	public FaceClassifierProvider getFaceClassifierProvider(Context ctx)
	{
		// The unlocked check returns the cached provider without locking; the second check inside
		// the lock stops two threads that both saw null from each building a provider.
		if (faceClassifierProvider != null)
			return faceClassifierProvider;
		else
		synchronized(this) {
			if (faceClassifierProvider != null)
				return faceClassifierProvider;
			faceClassifierProvider = new FaceClassifierProvider(ctx);			
		}
		return faceClassifierProvider;
	}

	public FaceMatcher getFaceMatcher(Context ctx)
	{
		// true selects the top face and false the bottom one, as in every PrefsUtils
		// face-configuration call here.
		FaceConfiguration topConfig = PrefsUtils.getFaceConfiguration(ctx, true);
		FaceConfiguration bottomConfig = PrefsUtils.getFaceConfiguration(ctx, false);
		
		// A missing configuration is replaced by a Gallery4Fragment preset (index 0 for top, 3 for
		// bottom) and written back, so later reads and switchBottomTop find a stored value.
		if (topConfig == null)
		{
			topConfig = Gallery4Fragment.getFaceConfiguration(0);
			PrefsUtils.setFaceConfiguration(ctx, true, topConfig);
		}
		
		if (bottomConfig == null)
		{
			bottomConfig = Gallery4Fragment.getFaceConfiguration(3);
			PrefsUtils.setFaceConfiguration(ctx, false, bottomConfig);
		}
		
		
		// A new matcher is built on each call from the current pictures and preferences, so
		// changes to the stored pictures show up on the next call.
		FaceMatcher fm = new FaceMatcher(ctx);
		fm.setTopBitmap(getPictTopBmp(ctx));
		fm.setBottomBitmap(getPictBottomBmp(ctx));
		fm.setTopConfiguration(topConfig);
		fm.setBottomConfiguration(bottomConfig);
		fm.setSkinEnabled(PrefsUtils.isSkinEnabled(ctx));
		fm.setSwapped(PrefsUtils.isFacesSwapped(ctx));
		
		return fm;		
	}
	 

	
	public Bitmap getPictTopBmp(Context ctx) {
		Point p = Const.getSourceImageMaxDim(ctx);
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_TOP_PATH, R.drawable.defaultpic01, p.x, p.y, false);
		// DENSITY_NONE stops the system from rescaling the bitmap for the screen density when it
		// is drawn.
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	

	public Bitmap getPictTopToMixBmp(Context ctx) {
		Point p = Const.getSourceImageMaxDim(ctx);
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_TOPTOMIX_PATH, R.drawable.defaultpic01, p.x, p.y, false);
		
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	
	
	
	public Bitmap getPictBottomBmp(Context ctx) {
		Point p = Const.getSourceImageMaxDim(ctx);
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_BOTTOM_PATH, R.drawable.defaultpic04, p.x, p.y, false);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	

	public Bitmap getPictBottomToMixBmp(Context ctx) {
		Point p = Const.getSourceImageMaxDim(ctx);
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_BOTTOMTOMIX_PATH, R.drawable.defaultpic04, p.x, p.y, false);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	

	public Bitmap getPictTransparencyBmp(Context ctx) {
		Const.getSourceImageMaxDim(ctx);
		// Bounded by a square of MixRenderer.alphaSize on each side instead of the source-image
		// maximum.
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_ALPHA_PATH, R.drawable.defaultpic04, MixRenderer.alphaSize, MixRenderer.alphaSize, false);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	
	

	public void switchBottomTop(Context ctx) {
		
		// Writes the default picture to disk if no top file exists, so the renames below always
		// have a file to move.
		if (!(new File(PrefsUtils.getPictPath(ctx, PathEnum.PICT_TOP_PATH))).exists())
		{
			Bitmap top = getPictTopBmp(ctx);
			saveTopPictBmp(ctx, top);
			top.recycle();
			
		}
			
		if (!(new File(PrefsUtils.getPictPath(ctx, PathEnum.PICT_BOTTOM_PATH))).exists())
		{
			Bitmap bottom = getPictBottomBmp(ctx);
			saveBottomPictBmp(ctx, bottom);
			bottom.recycle();
			
		}
			
		
		String fileNameTop = PrefsUtils.getPictPath(ctx,PathEnum.PICT_TOP_PATH);
		String fileNameTopTemp = PrefsUtils.getPictPath(ctx,PathEnum.PICT_TOP_PATH) + "_";
		String fileNameBottom = PrefsUtils.getPictPath(ctx,PathEnum.PICT_BOTTOM_PATH);

		FaceConfiguration topConf = PrefsUtils.getFaceConfiguration(ctx,true);
		FaceConfiguration bottomConf = PrefsUtils.getFaceConfiguration(ctx,false);
		
		// Configurations are swapped crosswise so each one stays with its picture after the files
		// trade places.
		PrefsUtils.setFaceConfiguration(ctx,true,bottomConf);
		PrefsUtils.setFaceConfiguration(ctx,false,topConf);
		
		// A three-step rename through a temp name ending in "_" is used because renaming bottom
		// straight onto top would replace the top file before it was moved.
		new File(fileNameTop).renameTo(new File(fileNameTopTemp));
		new File(fileNameBottom).renameTo(new File(fileNameTop));
		new File(fileNameTopTemp).renameTo(new File(fileNameBottom));
	}
	
	
	
	
	public Bitmap getPictAlphaBmp(Context ctx) {
		// Width -1 skips all scaling, so the picture is decoded at full size with sample size 1.
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_ALPHA_PATH, R.drawable.blank, -1, -1, false);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	
	public Bitmap getPictFinalBitmap(Context ctx) {
		Point p = Const.getSourceImageMaxDim(ctx);
		Bitmap bmp = getPictBmp(ctx, PathEnum.PICT_FINAL_PATH, R.drawable.defaultpic01, p.x, p.y, false);
		bmp.setDensity(Bitmap.DENSITY_NONE);
		return bmp;
	}
	
	public Bitmap getPictFinalBitmap(Context ctx, int width, int height) {
		// hardScale stretches to exactly width by height, ignoring aspect; unlike the other
		// getters, this one leaves the bitmap density unchanged.
		return getPictBmp(ctx, PathEnum.PICT_FINAL_PATH, R.drawable.defaultpic01, width, height, true);
	}
	
	
	public String saveTopPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp, PathEnum.PICT_TOP_PATH);
	}
	
	public String saveBottomPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp, PathEnum.PICT_BOTTOM_PATH);
	}
	

	
	public String saveTopToMixPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp, PathEnum.PICT_TOPTOMIX_PATH);
	}
	
	public String saveBottomToMixPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp, PathEnum.PICT_BOTTOMTOMIX_PATH);
	}
	
	public String saveMixedPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp,  PathEnum.PICT_MIXED_PATH);
	}

	public String saveWatermarkedPictBmp(Context ctx, Bitmap bmp)
	{
		return savePictBmp(ctx, bmp,  PathEnum.PICT_FINAL_WATERMARKED_PATH);
	}
	
	static String savePictBmp(Context ctx, Bitmap bmp, PathEnum prefsPath)
	{
		// The path is assigned before the stream opens, so it is returned even when writing fails;
		// null comes back only if the path lookup throws.
		String filename = null;
		try {
			filename = PrefsUtils.getPictPath(ctx, prefsPath);
			FileOutputStream out = new FileOutputStream(filename);
			// JPEG at quality 97; any exception is printed and not passed on.
			bmp.compress(Bitmap.CompressFormat.JPEG, 97, out);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return filename;
	}

	
	/**
	 * Decodes the stored picture, or the default resource when the file is absent, empty or
	 * undecodable, scaled down to fit within width by height. A negative height is derived from
	 * width and the source aspect, e.g. width 600 on a 1000x1500 image gives height 900. Width or
	 * height of zero or less skips all scaling. With hardScale the result is stretched to exactly
	 * width by height; otherwise the aspect is kept and only shrinking happens. Returns null when
	 * the image cannot be decoded.
	 */
	private static Bitmap getPictBmp(Context ctx, PathEnum prefsPath, int defaultResId, int width, int height, boolean hardScale)
	{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = false;
			
			String fileName = PrefsUtils.getPictPath(ctx, prefsPath);
			if (fileName != null && new File(fileName).exists() && new File(fileName).length()>0)
				BitmapFactory.decodeFile(fileName, options);
			// A stored file that can't be decoded counts as absent, so the default picture is used.
			if (options.outWidth <= 0)
				fileName = null;
			if (fileName == null)
				BitmapFactory.decodeResource(ctx.getResources(), defaultResId, options);
			
			
            // Neither the stored file nor the default resource gave usable bounds.
            if ((options.outHeight <= 0) ||  (options.outWidth <=0))
            	return null;
            
			options.inJustDecodeBounds = false;
			// Sampling starts at 2 so that, after the loop and the decrement below, the smallest
			// value used is 1.
			options.inSampleSize = 2;
			
			if (height < 0)
			{
                double heightFactor = 1.0d*options.outHeight/options.outWidth;
			    height = (int) (1.0d*width*heightFactor);
			}
			
			// The loop stops at the first factor where either side fits. For example, 4000x3000
			// into 1000x750: factor 2 gives 2000x1500, 3 gives 1333x1000, and 4 gives 1000, which
			// is not above 1000, so it stops. The decrement then leaves 3, the largest factor at
			// which both sides still exceed the bound.
			if (width>0 && height>0)
				while (
					(options.outWidth / options.inSampleSize > width)
					&& 
					(options.outHeight / options.inSampleSize > height)
				      ) 
					{
					  options.inSampleSize++;
					}
			
			options.inSampleSize--;
			
			Bitmap bmp;
			// fileName is null here unless the first pass read the stored file's bounds.
			if (fileName != null)
				bmp = BitmapFactory.decodeFile(fileName, options);
			else
			    bmp = BitmapFactory.decodeResource(ctx.getResources(), defaultResId, options);
			
			
			if (bmp == null)
				return null;

			// After decoding, the out fields hold the decoded bitmap's size. Example without
			// hardScale: 2000x1500 into 1080x1920 has ratio 1.333 > 0.5625, so height becomes
			// round(1080/1.333) = 810, giving 1080x810.
			if (width>0 && height>0)
				if (hardScale || (width < options.outWidth || height < options.outHeight))
				{
					if (!hardScale)
					{
						float ratio = (float)options.outWidth/options.outHeight;
						float resratio = (float)width/height;
						if (ratio > resratio)
							height = Math.round(width / ratio);
						else
							width = Math.round(height * ratio);
					}
					Bitmap bitmap = Bitmap.createScaledBitmap(bmp, width, height, false);
					// createScaledBitmap can return the same object when the size is unchanged;
					// recycling it then would destroy the result.
					if (bmp == bitmap)
						return bmp;
					bmp.recycle();
					return bitmap;
				}
			
			return bmp;
	}

	
	public static CaltaTiaServices getInstance(Activity act)
	{
		return instance;
	}
}
