package com.caltatia.android.recognition;

import android.graphics.Rect;

public class Face implements Comparable<Face> {
    public Rect faceRect;
    public Rect leftEye;
    public Rect rightEye;
    public Rect mouth;
    public boolean mouthRed=false;
    public boolean leftEyeRed=false;
    public boolean rightEyeRed=false;


    public Face(Rect faceRect, Rect leftEye, Rect rightEye, Rect mouth) {
        this.faceRect = faceRect;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
        this.mouth = mouth;
    }

    /**
     * Fills in missing eyes and mouth and moves implausibly placed ones. Needs faceRect non-null,
     * and always returns true.
     */
    public boolean correctTooCloseEyes() {

        // With neither eye found, the left eye comes from fixed fractions of the face box and the
        // right eye is its mirror. Its right edge (0.2 of the width left of centre) lies left of
        // its left edge (0.1), so its width is negative.
        if (leftEye==null){
            leftEye=new Rect();
            if (rightEye!=null){
                int delta=rightEye.centerX()-faceRect.centerX();
                leftEye.left=faceRect.centerX()-Math.abs(delta)-rightEye.width()/2;
                leftEye.right=faceRect.centerX()-Math.abs(delta)+rightEye.width()/2;
                leftEye.top= rightEye.top;
                leftEye.bottom= rightEye.bottom;
            } else {
                leftEye.left=(int)(faceRect.centerX()-faceRect.width()*0.1);
                leftEye.right=(int)(faceRect.centerX()-faceRect.width()*0.2);
                leftEye.top=(int)(faceRect.centerY()-faceRect.height()*0.12);
                leftEye.bottom=(int)(faceRect.centerY()-faceRect.height()*0.06);

                rightEye=new Rect();
                int delta=leftEye.centerX()-faceRect.centerX();
                rightEye.left=faceRect.centerX()+Math.abs(delta)-leftEye.width()/2;
                rightEye.right=faceRect.centerX()+Math.abs(delta)+leftEye.width()/2;
                rightEye.top=leftEye.top;
                rightEye.bottom=leftEye.bottom;
            }
        }

        // By here leftEye is never null, so a missing right eye is always the left eye mirrored
        // about the face centre.
        if (rightEye==null){
            rightEye=new Rect();
            if (leftEye!=null){
                int delta=leftEye.centerX()-faceRect.centerX();
                rightEye.left=faceRect.centerX()+Math.abs(delta)-leftEye.width()/2;
                rightEye.right=faceRect.centerX()+Math.abs(delta)+leftEye.width()/2;
                rightEye.top=leftEye.top;
                rightEye.bottom=leftEye.bottom;
            }
        }

        // The square root is taken of the Manhattan distance, not of a sum of squares. Eyes 60 px
        // apart horizontally give sqrt(60) ≈ 7.7, which is compared with width/6 (integer
        // division).
        double eyesDistance= Math.sqrt(Math.abs(leftEye.centerX() - rightEye.centerX()) + Math.abs(leftEye.centerY() - rightEye.centerY()));

        if (eyesDistance<faceRect.width()/6 || eyesDistance>faceRect.width()*1.1f){
            // Whichever eye lies on the far side of the face centre from the left eye's offset is
            // replaced by a mirror of the other; only the horizontal edges change.
            int delta=leftEye.centerX()-faceRect.centerX();
            if (delta<0) {
                rightEye.left=faceRect.centerX()+Math.abs(delta)-leftEye.width()/2;
                rightEye.right=faceRect.centerX()+Math.abs(delta)+leftEye.width()/2;
            } else {
                leftEye.left=faceRect.centerX()-Math.abs(delta)-rightEye.width()/2;
                leftEye.right=faceRect.centerX()-Math.abs(delta)+rightEye.width()/2;
            }
        }

        if (mouth==null){
            mouthRed=true;
            mouth=new Rect();

            // The mouth centre is the eye midpoint moved 1.1 times the eye vector, turned 90
            // degrees. Eyes at (40,50) and (80,50) give a centre of (60,94).
            float mouth_center_x=leftEye.centerX()+ (rightEye.centerX()-leftEye.centerX())/2f-1.1f*(rightEye.centerY()-leftEye.centerY());
            float mouth_center_y=leftEye.centerY()+ (rightEye.centerY()-leftEye.centerY())/2f+1.1f*(rightEye.centerX()-leftEye.centerX());

            // Estimated mouths are always a 10x10 box around the computed centre.
            mouth.left=(int)(mouth_center_x-5);
            mouth.right=(int)(mouth_center_x+5);
            mouth.top=(int)(mouth_center_y-5);
            mouth.bottom =(int)(mouth_center_y+5);
        }

        // Same root-of-Manhattan measure as for the eyes, compared with fractions of the face
        // height.
        double rightEye2MouthDist= Math.sqrt(Math.abs(mouth.centerX() - rightEye.centerX()) + Math.abs(mouth.centerY() - rightEye.centerY()));
        double leftEye2MouthDist= Math.sqrt(Math.abs(leftEye.centerX() - mouth.centerX()) + Math.abs(leftEye.centerY() - mouth.centerY()));

        if (rightEye2MouthDist<faceRect.height()/5 || leftEye2MouthDist<faceRect.height()/5 ||
                rightEye2MouthDist>faceRect.height() || leftEye2MouthDist>faceRect.height()){


            float mouth_center_x=leftEye.centerX()+ (rightEye.centerX()-leftEye.centerX())/2f-1.1f*(rightEye.centerY()-leftEye.centerY());
            float mouth_center_y=leftEye.centerY()+ (rightEye.centerY()-leftEye.centerY())/2f+1.1f*(rightEye.centerX()-leftEye.centerX());

            mouth.left=(int)(mouth_center_x-5);
            mouth.right=(int)(mouth_center_x+5);
            mouth.top=(int)(mouth_center_y-5);
            mouth.bottom =(int)(mouth_center_y+5);



        }

        return true;
    }


    /**
     * Orders faces from left to right by the horizontal centre of the face rectangle;
     * 0 if either face has no rectangle.
     */
    @Override
    public int compareTo(Face another) {
        if (faceRect!=null && another.faceRect!=null){
            return faceRect.centerX()-another.faceRect.centerX();
        } else {
            return 0;
        }

    }
}
