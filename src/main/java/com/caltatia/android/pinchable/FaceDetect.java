/*
 * Finds faces in a bitmap with Android's FaceDetector and turns each into a Face. Each Face is a
 * square around the eye midpoint plus three zero-size rectangles: points half the eye distance to
 * the left and to the right of the midpoint, and a point one eye distance below it. Returns null
 * if detection throws, or a list that can be empty, with any face that fails to convert left out.
 */
package com.caltatia.android.pinchable;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.util.Log;

import com.caltatia.android.recognition.Face;

import java.util.ArrayList;
import java.util.List;

public class FaceDetect {
    /**
     * Limits how many faces are reported, and sets the size of the result array.
     */
    private static final int MAX_FACES = 10;
    private static String TAG = "CALTATIA";

    private Bitmap mFaceBitmap;
    private int mFaceWidth = 200;
    private int mFaceHeight = 200;

    public FaceDetect(Bitmap b)
    {
        // Bitmap must be in 565 format (for now).
        mFaceBitmap = b.copy(Bitmap.Config.RGB_565, true);
        mFaceWidth = mFaceBitmap.getWidth();
        mFaceHeight = mFaceBitmap.getHeight();
    }

    public List<Face> setFace()
    {
        FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];
        PointF eyesMP = new PointF();
        int[] fpx = null;
        int[] fpy = null;
        int count = 0;

        try
        {
            FaceDetector fd = new FaceDetector(mFaceWidth, mFaceHeight,
                    MAX_FACES);
            // count is at most MAX_FACES, and the detector fills faces from index 0.
            count = fd.findFaces(mFaceBitmap, faces);
            System.out.println("COUNT" + count);
        }

        catch (Exception e)
        {
            Log.e(TAG, "setFace(): " + e.toString());
            return null;
        }
        List<Face> lfaces = new ArrayList<Face>();
        // check if we detect any faces
        if (count > 0)
        {
            fpx = new int[count];
            fpy = new int[count];
            for (int i = 0; i < count; i++)
            {
                try
                {
                    // For a midpoint of (120,80) and an eye distance of 40, the square is
                    // (80,40)-(160,120) and the points are (100,80), (140,80) and (120,120).
                    faces[i].getMidPoint(eyesMP);
                    int dist = (int)faces[i].eyesDistance();
                    fpx[i] = (int)eyesMP.x;
                    fpy[i] = (int)eyesMP.y;
                    lfaces.add(new Face(new Rect(fpx[i]-dist, fpy[i]-dist, fpx[i]+dist, fpy[i]+dist),
                            new Rect(fpx[i]-(dist/2), fpy[i], fpx[i]-(dist/2), fpy[i]),
                            new Rect(fpx[i]+(dist/2), fpy[i], fpx[i]+(dist/2), fpy[i]),
                            new Rect(fpx[i], fpy[i]+dist, fpx[i], fpy[i]+dist)));
                }

                catch (Exception e)
                {
                    Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
        }
        return lfaces;
    }
}
