/*
 * Holds the face, eye and mouth rectangles in bitmap pixels, with flags marking guessed parts.
 * correctTooCloseEyes mutates these rectangles in place: it first supplies missing eyes, then
 * mirrors an eye across the face centre when the eye spacing is implausible, and only then places
 * or repositions the mouth, because the mouth estimate is built from the two eye centres. The face
 * rectangle must be present for that method. compareTo sorts faces from left to right.
 */
package com.caltatia.android.recognition;

import android.graphics.Rect;

public class Face implements Comparable<Face> {
    public Rect faceRect;
    public Rect leftEye;
    public Rect rightEye;
    public Rect mouth;
    /**
     * Set to true only when correctTooCloseEyes has to create a mouth that was not found.
     */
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
     * Needs faceRect to be non-null. It always returns true.
     */
    public boolean correctTooCloseEyes() {

        // With neither eye found, the left eye comes from fixed fractions of the face box, from 0.2
        // to 0.1 of the width left of centre, and the right eye is its mirror.
        if (leftEye==null){
            leftEye=new Rect();
            if (rightEye!=null){
                // Mirrors the right eye across the face centre, keeping its width and vertical
                // band. Example: a face centre x of 100 and a right eye centred at 130 with width
                // 20 give a left eye spanning 60 to 80.
                int delta=rightEye.centerX()-faceRect.centerX();
                leftEye.left=faceRect.centerX()-Math.abs(delta)-rightEye.width()/2;
                leftEye.right=faceRect.centerX()-Math.abs(delta)+rightEye.width()/2;
                leftEye.top= rightEye.top;
                leftEye.bottom= rightEye.bottom;
            } else {
                leftEye.left=(int)(faceRect.centerX()-faceRect.width()*0.2);
                leftEye.right=(int)(faceRect.centerX()-faceRect.width()*0.1);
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

        // By this point leftEye is never null, so a missing right eye is always mirrored from the
        // left one.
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

        // The distance between the eye centres: eyes 60 px apart horizontally give 60, which is
        // compared with width/6 (integer division).
        double eyesDistance= Math.sqrt(Math.pow(leftEye.centerX() - rightEye.centerX(), 2) + Math.pow(leftEye.centerY() - rightEye.centerY(), 2));

        // Example: a face 300 wide gives bounds of 50 (300/6) and 330. Only horizontal edges move.
        // The mirrored eye reuses the other eye's width, and when the left eye sits right of
        // centre it is itself mirrored to the left.
        if (eyesDistance<faceRect.width()/6 || eyesDistance>faceRect.width()*1.1f){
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

            // The mouth centre is the midpoint between the eyes, offset by 1.1 times the
            // eye-to-eye vector turned 90 degrees. Example: eyes at (100,100) and (160,100) give
            // (130,166) and a 10x10 box spanning 125 to 135 and 161 to 171.
            float mouth_center_x=leftEye.centerX()+ (rightEye.centerX()-leftEye.centerX())/2f-1.1f*(rightEye.centerY()-leftEye.centerY());
            float mouth_center_y=leftEye.centerY()+ (rightEye.centerY()-leftEye.centerY())/2f+1.1f*(rightEye.centerX()-leftEye.centerX());

            mouth.left=(int)(mouth_center_x-5);
            mouth.right=(int)(mouth_center_x+5);
            mouth.top=(int)(mouth_center_y-5);
            mouth.bottom =(int)(mouth_center_y+5);
        }

        // The same distance as for the eyes, compared with fractions of the face height.
        double rightEye2MouthDist= Math.sqrt(Math.pow(mouth.centerX() - rightEye.centerX(), 2) + Math.pow(mouth.centerY() - rightEye.centerY(), 2));
        double leftEye2MouthDist= Math.sqrt(Math.pow(leftEye.centerX() - mouth.centerX(), 2) + Math.pow(leftEye.centerY() - mouth.centerY(), 2));

        // Example: a face 300 high accepts eye-to-mouth distances from 60 to 300. Outside that
        // range, the mouth is re-placed by the same formula, and mouthRed is left unchanged.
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
            // Example: face centres at 120 and 200 give -80, so the first face sorts earlier.
            return faceRect.centerX()-another.faceRect.centerX();
        } else {
            return 0;
        }

    }
}
