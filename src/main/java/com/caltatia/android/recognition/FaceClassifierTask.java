/*
 * An Android AsyncTask that runs the shared FaceClassifier over each given bitmap on a background
 * thread. Every face is passed through correctTooCloseEyes, and the faces from all photos are
 * sorted from left to right. The list is then handed to a Callback on the UI thread. Cancellation
 * reaches into recognition through a ProcessingController that reports isCancelled, so recognize
 * returns null early and the task returns null.
 */
package com.caltatia.android.recognition;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FaceClassifierTask extends AsyncTask<Bitmap, Void, List<Face>> {
    Callback callback;
    final FaceClassifierProvider faceClassifierProvider;

    public FaceClassifierTask(FaceClassifierProvider faceClassifierProvider) {
        this.faceClassifierProvider = faceClassifierProvider;

        // A no-op default means onPostExecute and onCancelled always have a callback; setCallback
        // refuses null.
        setCallback(new Callback() {
            @Override
            public void done(List<Face> result) {
            }

            @Override
            public void cancelled() {
            }
        });
    }

    public void setCallback(Callback callback) {
        if (callback == null) {
            throw new NullPointerException();
        }
        this.callback = callback;
    }

    @Override
    protected List<Face> doInBackground(Bitmap... photos) {
        Date start = new Date();

        if (isCancelled()) {
            return null;
        }

        List<Face> retFaces = new ArrayList<Face>();
        // May block until the provider's init thread has built the classifier.
        FaceClassifier faceClassifier = faceClassifierProvider.getFaceClassifier();
        // The provider hands out one classifier instance, so each task replaces the controller
        // that instance consults.
        faceClassifier.setProcessingController(new FaceClassifier.ProcessingController() {
            @Override
            public boolean isInterrupted() {
                return isCancelled();
            }
        });


        if (isCancelled()) {
            return null;
        }

        for (int j = 0; j < photos.length; j++) {
            Face[] faces = faceClassifier.recognize(photos[j]);
            // A null result, whether from interruption or a recycled bitmap, discards the faces
            // already gathered from earlier photos.
            if (isCancelled() || faces == null) {
                return null;
            }
            for (Face face : faces) {
                if (face.correctTooCloseEyes()){
                    retFaces.add(face);
                }

            }
        }

        Collections.sort(retFaces);

        long amount = new Date().getTime() - start.getTime();
        Log.i("FaceClassifierTask", "Classification task done in " + amount / 1000f + "s");
        return retFaces;
    }

    @Override
    protected void onPostExecute(List<Face> result) {
        // Runs on the UI thread; result can be null when recognize returned null without the task
        // being cancelled.
        callback.done(result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation.
        callback.cancelled();
    }

    public interface Callback {
        public void done(List<Face> result);

        public void cancelled();
    }
}
