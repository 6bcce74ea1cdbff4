package com.caltatia.android.recognition;

import android.content.Context;

/**
 * Builds the FaceClassifier on a background thread as soon as the provider is created.
 */
public class FaceClassifierProvider {
    Context context;
    volatile FaceClassifier faceClassifier = null;
    final InitThread initThread = new InitThread();

    public FaceClassifierProvider(Context context) {
        this.context = context;
        initThread.start();
    }

    /**
     * Blocks until construction finishes. The field is volatile, so a classifier read on the
     * fast path is fully built; join makes the write visible in the else branch.
     */
    public FaceClassifier getFaceClassifier() {
        if (faceClassifier != null) {
            return faceClassifier;
        } else {
            try {
                initThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            return faceClassifier;
        }
    }

    class InitThread extends Thread {
        @Override
        public void run() {
            faceClassifier = new FaceClassifier(context);
            // Drops the context reference once it is no longer needed.
            context = null;
        }
    }
}
