package com.caltatia.android.core.recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.caltatia.android.core.utils.RectUtilities;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.objdetect.Objdetect;

/**
 * Based on Cascade Classifier class, using several cascades
 * for detection of faces and eyes.
 */
public class FaceClassifier {
	interface ProcessingController {
		public boolean isInterrupted();
	}
	
	final Classifier faceClassifier;
	final Classifier leftEyeClassifier;
	final Classifier rightEyeClassifier;
	/**
	 * The longer side of the photo is scaled down to about this many pixels before face detection.
	 */
	int scaleTo = 300;
	/**
	 * Faces smaller than this many pixels on a side, in the scaled image, are re-cropped from the
	 * full-size photo for eye detection.
	 */
	int minFaceSize = 100;
	
	ProcessingController processingController = new ProcessingController() {
		public boolean isInterrupted() {
			return false;
		}
	};
	
	public FaceClassifier(Context context) { 	
		faceClassifier = new Classifier(context, "face");
		faceClassifier.setMinSize(20, 20);
		faceClassifier.setFlags(Objdetect.CASCADE_DO_CANNY_PRUNING);
		leftEyeClassifier = new Classifier(context, "lefteye");
		leftEyeClassifier.setMinSize(18, 12);
		rightEyeClassifier = new Classifier(context, "righteye");
		rightEyeClassifier.setMinSize(18, 12);
	}
	
	public void setScaleTo(int value) {
		scaleTo = value;
	}
	
	public void setProcessingController(ProcessingController controller) {
		if(controller == null) {
			throw new NullPointerException();
		}
		processingController = controller;
	}

	private static Rect chooseCorrectEye(Rect[] eyes) {
		if(eyes == null) {
			throw new NullPointerException();
		}

		if(eyes.length == 0) {
			return null;
		}
		
		Rect correctEye = eyes[0];
		float radiusSq = RectUtilities.getRadiusSq(eyes[0]);
		
		// An eye is presumed to be the rectangle with the largest radius.
		for(int t = 1; t < eyes.length; t++) {
			float newRadiusSq = RectUtilities.getRadiusSq(eyes[t]);
			// On ties the later rectangle wins, because the comparison uses >=.
			if(newRadiusSq < radiusSq) {
				
			} else {
				radiusSq = newRadiusSq;
				correctEye = eyes[t];
			}
		}
		return correctEye;
	}
	
	public Face[] recognize(final Bitmap photo) {
		// Calculate rectangle for scaled photo to process (for performance).
		Rect dstDim = new Rect(0, 0, photo.getWidth(), photo.getHeight());
		// The returned factor maps coordinates in the scaled image back to the original photo.
		float scale = RectUtilities.scaleRectToDimension(dstDim, scaleTo);
		float faceScale = scale;

		// Check if interrupted
		if(processingController.isInterrupted() || photo.isRecycled()) {
			return null;
		}
		
		// Process
		Bitmap photoScaled = Bitmap.createScaledBitmap(photo, dstDim.width, dstDim.height, false);
		// Check if interrupted
		if(processingController.isInterrupted()) {
			return null;
		}
		
		Mat mat = new Mat();
		Utils.bitmapToMat(photoScaled, mat, true);
		
		Mat matActual;
		
		// Check if interrupted
		if(processingController.isInterrupted()) {
			return null;
		}
		
		Log.i("FaceClassifier", "Detecting faces...");
		Rect[] found = faceClassifier.recognize(mat);
		List<Face> faces = new ArrayList<Face>();
		
		for(Rect faceRect : found) {
			Rect leftEyeDst, rightEyeDst;
			Rect realFaceRect = faceRect;
			
			// If the found photo is too small, rescale it
			if(realFaceRect.width < minFaceSize || realFaceRect.height < minFaceSize) {
				realFaceRect = faceRect.clone();
				RectUtilities.scale(realFaceRect, scale);
				Bitmap realPhoto;
				
				// Re-crop face
				if(photo.isRecycled()) {
					// Finish if the photo was recycled
					return null;
				}
				realPhoto = Bitmap.createBitmap(photo, realFaceRect.x, realFaceRect.y, realFaceRect.width,
						realFaceRect.height);
				realPhoto = Bitmap.createScaledBitmap(realPhoto, minFaceSize, minFaceSize, false);
				
				matActual = new Mat();
				Utils.bitmapToMat(realPhoto, matActual, true);
				
				// Eye coordinates from the 100x100 re-crop map back to the original photo through
				// this factor, below 1 for a face smaller than the re-crop.
				faceScale = (float) realFaceRect.width / (float) minFaceSize;
			} else {
				matActual = mat.submat(faceRect);
				faceScale = scale;
			}
			
			// Check if interrupted
			if(processingController.isInterrupted()) {
				return null;
			}
			
			Log.i("FaceClassifier", "Detecting left eyes...");
			Rect[] leftEye = leftEyeClassifier.recognize(matActual);
			
			// Check if interrupted
			if(processingController.isInterrupted()) {
				return null;
			}
			
			Log.i("FaceClassifier", "Detecting right eyes...");
			Rect[] rightEye = rightEyeClassifier.recognize(matActual);
			Log.i("FaceClassifier", "Got eyes (left=" + leftEye.length + "; right=" + rightEye.length + ")");
			
			leftEyeDst = chooseCorrectEye(leftEye);
			rightEyeDst = chooseCorrectEye(rightEye);
			
			// Recalculate
			RectUtilities.scale(faceRect, scale);
			// If no eye was found, leftEyeDst or rightEyeDst is null here.
			RectUtilities.scale(leftEyeDst, faceScale);
			RectUtilities.translate(leftEyeDst, faceRect);
			RectUtilities.scale(rightEyeDst, faceScale);
			RectUtilities.translate(rightEyeDst, faceRect);
			
			// Add face
			faces.add(new Face(RectUtilities.rectConv(faceRect),
					RectUtilities.rectConv(leftEyeDst),
					RectUtilities.rectConv(rightEyeDst)));
		}
		
		// A photo already at the target size comes back as the same bitmap, which is the caller's.
		if (photoScaled != photo)
			photoScaled.recycle();
		return faces.toArray(new Face[0]);
	}
}
