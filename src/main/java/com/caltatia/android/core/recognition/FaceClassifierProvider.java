/*
 * Builds a FaceClassifier on a thread started by the constructor, and hands it out once it is
 * ready, blocking callers until then.
 */
package com.caltatia.android.core.recognition;

import android.content.Context;

public class FaceClassifierProvider {
	FaceClassifier faceClassifier = null;
	final InitThread initThread = new InitThread();
	Context context;
	
	class InitThread extends Thread {
		public void run() {
			faceClassifier = new FaceClassifier(context);
			// Drops the context once it is no longer needed.
			context = null;
		}
	}

	public FaceClassifierProvider(Context context_in) {
		context = context_in;
		initThread.start();
	}

	public FaceClassifier getFaceClassifier() {
		// Return existing object or wait for initialization if was not existing
		if(faceClassifier != null) {
			return faceClassifier;
		} else {
			try {
				// Joining also makes the init thread's write to faceClassifier visible here.
				initThread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return faceClassifier;
		}
	}
}
