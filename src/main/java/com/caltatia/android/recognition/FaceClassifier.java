package com.caltatia.android.recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.caltatia.android.utils.RectUtilities;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.objdetect.Objdetect;

/**
 * Runs face detection on a downscaled photo, then eye and mouth detection inside each face, and
 * maps the results back to source-photo coordinates.
 */
public class FaceClassifier {

    /**
     * Static and cleared at the start of every recognize call, so all instances share these lists
     * and they hold only the last call's raw detections.
     */
    public static ArrayList<Rect> faceRectlist = new ArrayList();

    public static ArrayList<Rect> leftEyesRects = new ArrayList();

    public static ArrayList<Rect> rightEyesRects = new ArrayList();

    public static ArrayList<Rect> mouthsRects = new ArrayList();




    int scaleTo=300;

    int minFaceSize=100;

    final Classifier faceClassifier;
    final Classifier leftEyeClassifier;
    final Classifier rightEyeClassifier;
    final Classifier mouthClassifier;

    ProcessingController processingController=new ProcessingController() {
        @Override
        public boolean isInterrupted() {
            return false;
        }
    };

    public FaceClassifier(Context context) {
        faceClassifier = new Classifier(context, "face");
        faceClassifier.setMinSize(20, 25);
        // The second setFlags replaces this one, so only the rough search takes effect.
        faceClassifier.setFlags(Objdetect.CASCADE_DO_CANNY_PRUNING);
        faceClassifier.setFlags(Objdetect.CASCADE_DO_ROUGH_SEARCH);

        leftEyeClassifier = new Classifier(context, "lefteye");
        leftEyeClassifier.setMinSize(5, 5);
        leftEyeClassifier.setFlags(Objdetect.CASCADE_DO_ROUGH_SEARCH);

        rightEyeClassifier = new Classifier(context, "righteye");
        rightEyeClassifier.setMinSize(5, 5);
        rightEyeClassifier.setFlags(Objdetect.CASCADE_DO_ROUGH_SEARCH);

        mouthClassifier = new Classifier(context, "mouth");
        mouthClassifier.setMinSize(5, 5);
        mouthClassifier.setFlags(Objdetect.CASCADE_DO_ROUGH_SEARCH);
    }

    public void setScaleTo(int scaleTo) {
        this.scaleTo = scaleTo;
    }

    public void setProcessingController(ProcessingController processingController) {
        if (processingController == null) {
            throw new NullPointerException();
        }

        this.processingController = processingController;
    }

    public Face[] recognize(Bitmap srcPhoto) {

        faceRectlist.clear();
        leftEyesRects.clear();
        rightEyesRects.clear();
        mouthsRects.clear();


        final Rect srcDim = new Rect(0, 0, srcPhoto.getWidth(), srcPhoto.getHeight());
        // Shrinks srcDim in place to fit scaleTo and returns the factor back to the original size.
        final float scale = RectUtilities.scaleRectToDimension(srcDim, scaleTo);



        // Every null return means interrupted or recycled, and the caller treats it as
        // cancellation.
        if (processingController.isInterrupted() || srcPhoto.isRecycled() ) {
            Log.i("FaceClassifier", "isInterrupted... or isRecycled");

            return null;
        }

        Mat mat;
        Bitmap scaledPhoto = Bitmap.createScaledBitmap(
                srcPhoto, srcDim.width, srcDim.height, false);


        if (processingController.isInterrupted()) {
            Log.i("FaceClassifier", "isInterrupted... 2");

            return null;
        }
        mat = new Mat();
        Utils.bitmapToMat(scaledPhoto, mat, true);


        if (processingController.isInterrupted()) {
            Log.i("FaceClassifier", "isInterrupted... 3");

            return null;
        }
        Log.i("FaceClassifier", "Detecting faces...");
        Rect[] facesRects = faceClassifier.recognize(mat);
        List<Face> faces = new ArrayList<Face>();
        // Face rectangles here are still in scaled-photo coordinates.
        for (Rect faceRect: facesRects){
            faceRectlist.add(faceRect);
        }


        for (Rect faceRect : facesRects) {
            Mat subframe;

            float faceScale;

            // Faces at least minFaceSize in the scaled photo are searched in place. Smaller ones
            // are cut from the full-size photo and resized to minFaceSize square, so the feature
            // cascades get enough pixels.
            if (faceRect.width >= minFaceSize && faceRect.height >= minFaceSize) {
                subframe = mat.submat(faceRect);
                faceScale=scale;

            } else {

                // small faces are cut from the full-size photo and enlarged to minFaceSize
                Rect faceRealRect = faceRect.clone();
                RectUtilities.scale(faceRealRect, scale);



                subframe = new Mat();
                if (srcPhoto.isRecycled()){
                    return null;
                }
                Bitmap faceBitmap = Bitmap.createBitmap(srcPhoto, faceRealRect.x, faceRealRect.y, faceRealRect.width, faceRealRect.height);

                faceBitmap = Bitmap.createScaledBitmap(faceBitmap, minFaceSize, minFaceSize, false);
                Utils.bitmapToMat(faceBitmap, subframe, true);
                // The factor maps the minFaceSize crop back to source pixels. A 250 px wide source
                // face gives 2.5, and an 80 px one 0.8.
                faceScale = (float)faceRealRect.width / (float)minFaceSize;
            }


            if (processingController.isInterrupted()){
                return null;
            }

            Log.i("FaceClassifier", "Detecting left eyes...");
            Rect[] leftEyes0rects = leftEyeClassifier.recognize(subframe);
            for (int i=0; i<leftEyes0rects.length; i++){
                leftEyesRects.add(leftEyes0rects[i]);
            }

            if (processingController.isInterrupted()) {
                return null;
            }
            Log.i("FaceClassifier", "Detecting right eyes...");
            Rect[] rightEyes0rects = rightEyeClassifier.recognize(subframe);
            for (int i=0; i<rightEyes0rects.length; i++){
                rightEyesRects.add(rightEyes0rects[i]);
            }

            Log.i("FaceClassifier", "Got eyes (left=" + leftEyes0rects.length + "; right=" + rightEyes0rects.length  + ")");

            Rect[] mouth0rects = mouthClassifier.recognize(subframe);

            Log.i("FaceClassifier", "Got mouth  ="+mouth0rects.length);

            for (int i=0; i<mouth0rects.length; i++){
                mouthsRects.add(mouth0rects[i]);
            }



            // The chooser methods may return null, and that null is passed to the RectUtilities
            // calls and to Face, which fills in missing parts later. Candidates are in subframe
            // pixels, so they are checked against the face as the subframe holds it.
            Rect subframeRect = new Rect(0, 0, subframe.cols(), subframe.rows());
            Rect leftEye = chooseCorrectLeftEye(leftEyes0rects,subframeRect);
            Rect rightEye = chooseCorrectRightEye(rightEyes0rects,subframeRect);
            Rect mouth = chooseCorrectMouth(mouth0rects,subframeRect);


            // faceRect is changed in place to source coordinates and must be scaled before the
            // feature rectangles are translated by it.
            RectUtilities.scale(faceRect, scale);


            // Feature rectangles are relative to the subframe: scale first, then offset by the
            // face origin.
            RectUtilities.scale(leftEye, faceScale);
            RectUtilities.translate(leftEye, faceRect);

            RectUtilities.scale(rightEye, faceScale);
            RectUtilities.translate(rightEye, faceRect);

            RectUtilities.scale(mouth, faceScale);
            RectUtilities.translate(mouth, faceRect);


            faces.add(new Face(RectUtilities.rectConv(faceRect), RectUtilities.rectConv(leftEye),RectUtilities.rectConv(rightEye),RectUtilities.rectConv(mouth)));

        }

        // Only the scaled copy is recycled here; srcPhoto belongs to the caller, and a photo already
        // at the target size comes back as srcPhoto itself. Early returns leave the scaled copy
        // unrecycled.
        if (scaledPhoto != srcPhoto)
            scaledPhoto.recycle();
        return faces.toArray(new Face[0]);
    }

    /**
     * Returns the first candidate smaller than the face, with its top in the lower half of the
     * face, whose top-left corner is within one face height of the face's top-left corner; null
     * if none.
     */
    private Rect chooseCorrectMouth(Rect[] mouth0rects, Rect faceRect) {
        for (Rect rect : mouth0rects){
            if (rect.width<faceRect.width && rect.height<faceRect.height && rect.y>faceRect.y+faceRect.height/2){
                float delta_x=(rect.x-faceRect.x);
                float delta_y=(rect.y-faceRect.y);
                float dist= (float) Math.sqrt(delta_x*delta_x+delta_y*delta_y);
                if (dist<faceRect.height){
                    return rect;
                }
            }
        }
        return null;
    }

    private Rect chooseCorrectRightEye(Rect[] rightEye0rects, Rect faceRect) {
        for (Rect rect : rightEye0rects){
            // The eye's top must lie in the upper half of the face.
            if (rect.width<faceRect.width && rect.height<faceRect.height && rect.y<faceRect.y+faceRect.height/2){
                float delta_x=(rect.x-faceRect.x);
                float delta_y=(rect.y-faceRect.y);
                float dist= (float) Math.sqrt(delta_x*delta_x+delta_y*delta_y);
                if (dist<faceRect.height){
                    return rect;
                }
            }
        }
        return null;
    }


    private Rect chooseCorrectLeftEye(Rect[] leftEye0rects, Rect faceRect) {
        for (Rect rect : leftEye0rects){
            if (rect.width<faceRect.width && rect.height<faceRect.height && rect.y<faceRect.y+faceRect.height/2){
                float delta_x=(rect.x-faceRect.x);
                float delta_y=(rect.y-faceRect.y);
                float dist= (float) Math.sqrt(delta_x*delta_x+delta_y*delta_y);
                if (dist<faceRect.height){
                    return rect;
                }
            }
        }
        return null;
    }


    interface ProcessingController {
        boolean isInterrupted();
    }
}
