/*
 * Runs face detection off the UI thread on each photo passed to execute(). It keeps only faces
 * that correctTooCloseEyes() accepts and sorts them left to right. The list goes to the callback
 * on the UI thread. Cancellation is checked between steps and is also fed into the classifier, so
 * it can stop partway through a photo. A run cut short returns null; if the task was cancelled,
 * AsyncTask calls cancelled() instead of done().
 */
package com.caltatia.android.core.recognition;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Asynchronous task. Calls FaceClassifier to recognize faces on some photos, calls
 * correctTooCloseEyes() on each face, sorts faces and returns it
 */
public class FaceClassifierTask extends AsyncTask<Bitmap, Void, List<Face>> {
	public interface Callback {
		void done(List<Face> faces);
		void cancelled();
	}

	final FaceClassifierProvider faceClassifierProvider;
	/**
	 * Never null: the constructor installs a no-op callback, and the setter rejects null.
	 */
	Callback callback;

	public FaceClassifierTask(FaceClassifierProvider faceClassifierProvider_in) {
		faceClassifierProvider = faceClassifierProvider_in;
		setCallback(new Callback() {
			public void done(List<Face> faces) {
			}
			public void cancelled() {
			}
		});
	}
	
	public void setCallback(Callback callback_in) {
		if(callback_in == null) {
			throw new NullPointerException();
		}
		callback = callback_in;
	}

	@Override
	protected List<Face> doInBackground(Bitmap... photos) {
		List<Face> faces;
		Face[] newFaces;
		Date before = new Date();
		
		if(isCancelled()) {
			return null;
		}
		
		faces = new ArrayList<Face>();
		// May block until the provider has finished building the classifier.
		FaceClassifier faceClassifier = faceClassifierProvider.getFaceClassifier();
		
		// Attach processingController to FaceClassifier.
		faceClassifier.setProcessingController(new FaceClassifier.ProcessingController() {
			public boolean isInterrupted() {
				return isCancelled();
			}
		});

		if(isCancelled()) {
			return null;
		}
		
		// Process
		for(int t = 0; t < photos.length; t++) {
			newFaces = faceClassifier.recognize(photos[t]);
			// Null means the classifier stopped early, so results from earlier photos are dropped
			// too.
			if(isCancelled() || (newFaces == null)) {
				return null;
			}
			
			for(Face foundFace : newFaces) {
				// Correct eyes. If not possible, ignore face.
				if(foundFace.correctTooCloseEyes()) {
					faces.add(foundFace);
				}
			}
		}
		// Faces from all photos are sorted together by face centre x.
		Collections.sort(faces);
		
		long amount = new Date().getTime() - before.getTime();
		Log.i("FaceClassifierTask", "Classification task done in " + ((float) amount / 1000) + "s");
		
		return faces;
	}
	
	@Override
	protected void onPostExecute(List<Face> faces) {
		// faces is null when the classifier stopped without the task being cancelled.
		callback.done(faces);
	}

	@Override
	protected void onCancelled() {
		callback.cancelled();
	}
}
