/*
 * Wraps an OpenCV cascade classifier whose model is unpacked from a zip asset into the cache
 * directory. The static block loads OpenCV before any instance is made. On a cache miss, the
 * constructor unpacks and loads on a background thread that recognize() joins first. On a cache
 * hit, it loads synchronously. Detection settings are set through setters before recognize() runs.
 */
package com.caltatia.android.core.recognition;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.objdetect.CascadeClassifier;

class Classifier {
	static {
		// Every instance needs the native library, so a failed load fails class initialisation.
		boolean result = OpenCVLoader.initDebug();
		if(result == false ) {
			throw new RuntimeException("Failed loading OpenCV");
		}
	}

	final CascadeClassifier classifier = new CascadeClassifier();

	/**
	 * The image shrinks by 10% between detection passes, and a candidate needs at least 3
	 * neighbouring hits to be kept.
	 */
	float scaleFactor = 1.1f;
	int minNeighbors = 3; 
	int flags = 0;
	/**
	 * A 0x0 minSize and the empty maxSize set no size limit.
	 */
	final Size minSize = new Size(0, 0);
	final Size maxSize = new Size();
	/**
	 * Non-null only when the constructor started an unpack.
	 */
	private Thread loading;
	
	public Classifier(final Context context, final String cascade) {
        final File cascadeFile = new File(context.getCacheDir(), "cascade-" + cascade + ".xml");
        
        // Copy only if file does not exist.
        if(!cascadeFile.exists()) {
        	// On first run, the unzip and load happen asynchronously; recognize() waits for them.
        	loading = new Thread(new Runnable() {
        		public void run() {
        			Log.d("!!!", "start loading " + cascade);
        			try{
        				// Read file and save as cache xml file
        				byte[] buffer = new byte[4096];
        				InputStream is = context.getAssets().open("cascades/" + cascade + ".zip");
        				ZipInputStream zip = new ZipInputStream(is);
        				// Only the first zip entry is copied.
        				zip.getNextEntry();
        				OutputStream os = new FileOutputStream(cascadeFile);
        				
        				int bytesRead;
        				while ((bytesRead = zip.read(buffer)) != -1) {
        					os.write(buffer, 0, bytesRead);
        				}
        				zip.closeEntry();
        				zip.close();
        				os.close();
        				is.close();

        				// Try opening created file
        				classifier.load(cascadeFile.getAbsolutePath());
        			} catch (IOException e) {
        				// Thrown on the loader thread, so the constructor's caller never sees it.
        				throw new RuntimeException("Failed to read cascade", e);
        			}
        			Log.d("!!!", "end loading " + cascade);
        		}
        	});
        	loading.start();
        } else {
        	Log.d("!!!", "loading existing " + cascade);
            try {
				// A cached file that fails to load is deleted, so the next construction unpacks a
				// fresh copy.
				classifier.load(cascadeFile.getAbsolutePath());
			} catch (CvException e) {
				// Delete cached invalid file
				cascadeFile.delete();
			}
        }
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public void setMinSize(double width_in, double height_in) {
		minSize.width = width_in;
		minSize.height = height_in;
	}

	public Rect[] recognize(Mat image) {
		try {
			if (loading != null) {
				// Blocks until a first-run unpack ends; afterwards join returns at once.
				loading.join();
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		MatOfRect objects = new MatOfRect();

		Date before = new Date();
		classifier.detectMultiScale(image, objects, scaleFactor, minNeighbors, flags, minSize, maxSize);
		long amount = new Date().getTime() - before.getTime();
		Log.i("Classifier", "Classified in " + ((float) amount / 1000) + "s");

		// Rectangles are in the pixel coordinates of the given image.
		return objects.toArray();
	}
}
