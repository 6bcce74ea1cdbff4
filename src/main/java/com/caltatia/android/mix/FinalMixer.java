/*
 * Blends two photos through a transparency map into one opaque image and writes it as JPEG files.
 * saveCurrentMix loads the stored bitmaps and passes them to mixPhotos. It can then draw the blend
 * through a matrix onto a copy of a source photo. It hands the result to exportBitmap, which
 * writes the full image twice and a miniature from prepareMixMiniature once. mixPhotos recycles
 * both photos and exportBitmap recycles its bitmap, so callers must not reuse them afterwards.
 */
package com.caltatia.android.mix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.caltatia.android.CaltaTiaServices;
import com.caltatia.android.utils.PrefsUtils;

import java.io.FileOutputStream;

public class FinalMixer {

	/**
	 * Returns the mix path once the files are written; the blend is capped at 1280 pixels on its
	 * longer side.
	 */
	public static String saveCurrentMix(Activity actctx,
			boolean swapped, Matrix topInverted) {
		// prepare full rendered mix
		Bitmap mixPhotos = mixPhotos(CaltaTiaServices
				.getInstance(actctx).getPictTopToMixBmp(actctx), CaltaTiaServices
				.getInstance(actctx).getPictBottomToMixBmp(actctx), CaltaTiaServices
				.getInstance(actctx).getPictTransparencyBmp(actctx), 1280);
		String path = PrefsUtils.getPictPath(actctx,
				PrefsUtils.PathEnum.PICT_MIXED_PATH);

		// check if needs re-transforming
		if (topInverted != null) {
			Bitmap bottom;
			if (swapped)
				bottom = CaltaTiaServices.getInstance(actctx)
						.getPictBottomBmp(actctx);
			else
				bottom = CaltaTiaServices.getInstance(actctx).getPictTopBmp(actctx);
			// A Canvas needs a mutable bitmap, so the chosen photo is copied and its source
			// recycled at once.
			Bitmap mutableMix = bottom.copy(Bitmap.Config.ARGB_8888, true);
			bottom.recycle();
			Canvas canvas = new Canvas(mutableMix);
			// The inverted matrix places the blended image back over the full-size photo.
			canvas.drawBitmap(mixPhotos, topInverted, null);
			mixPhotos.recycle();
			// exportBitmap recycles mutableMix in its finally block.
			exportBitmap(actctx, mutableMix, path);
		} else {
			exportBitmap(actctx, mixPhotos, path);
		}
		// hint the collector to reclaim released bitmaps
		System.gc();

		return path;
	}

	public static void exportBitmap(Activity actctx,
			Bitmap bitmap, String mixPath) {
		// Failures are rethrown unchecked, and the finally block recycles the bitmap either way.
		try {
			String pathgal = PrefsUtils.getPictPath(actctx,
					PrefsUtils.PathEnum.PICT_TO_GALLERY);
			String pathgals = PrefsUtils.getPictPath(actctx,
					PrefsUtils.PathEnum.PICT_TO_GALLERYS);
			FileOutputStream out;
			out = new FileOutputStream(mixPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			out = new FileOutputStream(pathgal);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			Bitmap mixMiniature = prepareMixMiniature(bitmap);
			out = new FileOutputStream(pathgals);
			mixMiniature.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			mixMiniature.recycle();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			bitmap.recycle();
		}
	}

	/**
	 * prepares final mix and returns new bitmap.<br/>
	 * This method assumes that all images have same aspect ratio
	 * 
	 * @return new Bitmap
	 */
	public static Bitmap mixPhotos(Bitmap photo1, Bitmap photo2,
			Bitmap alphaMap, int maxSize) {
		// For 1000x2000 with maxSize 1280, the portrait branch caps height at 1280, and the width
		// is then recomputed from it as 640.
		int width = photo1.getWidth();
		int height = photo1.getHeight();
		Bitmap scaledBitmap;
		float ratio = (float) width / (float) height;
		if (ratio > 1) {
			if (width > maxSize)
				width = maxSize;
			height = (int) (width / ratio);
		} else {
			if (height > maxSize)
				height = maxSize;
		}
		width = (int) (height * ratio);

		scaledBitmap = Bitmap.createScaledBitmap(photo1, width, height, false);
		// The source ends up recycled on both paths, since createScaledBitmap may return it
		// unchanged and then scaledBitmap.recycle() frees it.
		if (scaledBitmap != photo1)
			photo1.recycle();
		int photo1pix[] = new int[width * height];
		scaledBitmap.getPixels(photo1pix, 0, width, 0, 0, width, height);
		scaledBitmap.recycle();

		scaledBitmap = Bitmap.createScaledBitmap(photo2, width, height, false);
		if (scaledBitmap != photo2)
			photo2.recycle();
		int photo2pix[] = new int[width * height];
		scaledBitmap.getPixels(photo2pix, 0, width, 0, 0, width, height);
		scaledBitmap.recycle();
		int alphaX = 0;
		int alphaY = 0;
		int alphaSize;
		// The alpha map is treated as a square scaled to the longer side, and a centered window is
		// read from it: 1280x960 reads rows 160 to 1119 of a 1280x1280 map. alphaMap itself is
		// never recycled here.
		if (ratio > 1) {
			alphaSize = width;
			alphaY = (width - height) / 2;
		} else {
			alphaSize = height;
			alphaX = (height - width) / 2;
		}
		scaledBitmap = Bitmap.createScaledBitmap(alphaMap, alphaSize,
				alphaSize, false);
		int alphapix[] = new int[width * height];
		scaledBitmap.getPixels(alphapix, 0, width, alphaX, alphaY, width,
				height);
		if (scaledBitmap != alphaMap)
			scaledBitmap.recycle();

		for (int i = 0; i < width * height; i++) {
			// Only the map's alpha channel counts: alpha 0 keeps photo1's pixel exactly, while
			// alpha 255 weights photo2 by 255/256. Results overwrite photo1pix to reuse that
			// buffer and are always fully opaque.
			int alpha = (alphapix[i] >> 24) & 0xff;
			final int pix1 = photo1pix[i];
			final int pix2 = photo2pix[i];
			int r = ((256 - alpha) * ((pix1 >> 16) & 0xff) + alpha
					* ((pix2 >> 16) & 0xff))
					/ 256;
			int g = ((256 - alpha) * ((pix1 >> 8) & 0xff) + alpha
					* ((pix2 >> 8) & 0xff))
					/ 256;
			int b = ((256 - alpha) * ((pix1) & 0xff) + alpha * ((pix2) & 0xff))
					/ 256;
			photo1pix[i] = 0xff << 24 | r << 16 | g << 8 | b;
		}
		System.gc();
		return Bitmap.createBitmap(photo1pix, width, height,
				Bitmap.Config.ARGB_8888);
	}

	/**
	 * prepares mix miniature
	 * 
	 * @param mix
	 *            original mix image
	 * @return new Bitmap
	 */
	public static Bitmap prepareMixMiniature(Bitmap mix) {
		// A 1280x720 mix becomes 400x225 under the width cap, then 533x300 after the 300 floor, so
		// wide images can exceed 400 pixels and small ones are scaled up.
		int minSize = 300;
		int maxSize = 400;
		int width = mix.getWidth();
		int height = mix.getHeight();
		float ratio = (float) width / (float) height;
		// set max dimension
		if (ratio > 1) {
			if (width > maxSize)
				width = maxSize;
			height = (int) (width / ratio);
		} else {
			if (height > maxSize)
				height = maxSize;
		}
		// check if not exceeds min dimension
		if (height < minSize) {
			height = minSize;
		}
		width = (int) (height * ratio);
		return Bitmap.createScaledBitmap(mix, width, height, false);
	}
}
