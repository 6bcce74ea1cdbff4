/*
 * An ImageView in matrix mode that the user drags with one finger and drags and zooms with two.
 * Every change to imgMatrix passes through updateMatrix. It holds the scale between minScale, the
 * scale at which the image just covers the view, and maxScale, and keeps the image edges at or
 * beyond the view edges. It also records the visible area, in image pixels, in currRect. reset
 * rebuilds a covering, centred matrix whenever the layout size or the bitmap changes.
 */
package com.caltatia.android.pinchable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PinchableImageView extends ImageView {

    /**
     * Bounds on the matrix's x scale; maxScale is absolute, while reset recomputes minScale from
     * the image and view sizes.
     */
    float maxScale = 3;
    float minScale;
    Matrix imgMatrix;
    protected float currScale;
    protected final RectF currRect = new RectF();
    /**
     * NaN and null mean no baseline yet; both are cleared whenever the finger count changes, so
     * the next move does not jump.
     */
    float prevTouchDistance=Float.NaN;
    PointF prevTouchPoint=null;
    /**
     * Pointer count of the current gesture, capped at 2.
     */
    int touchCount;

    public PinchableImageView(Context context) {
        super(context);
        init();
    }

    public PinchableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinchableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // minScale depends on the view size, so a size change needs a fresh fit.
        if(changed) reset();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        //recycle current bitmap
        Drawable dr=getDrawable();
        if (dr != null) {
            // Assumes the current drawable is a BitmapDrawable; the old bitmap is recycled before
            // being replaced, unless it is the one being set again.
            Bitmap bmD = ((BitmapDrawable) dr).getBitmap();
            if (bmD != null && bmD != bm) {
                bmD.recycle();
            }
        }
        if(bm==null) {
            dr=getDrawable();
            if(dr!=null) {
                Bitmap bmD = ((BitmapDrawable) dr).getBitmap();
                if(bmD!=null) {
                    bmD.recycle();
                }
            }
        }
        super.setImageBitmap(bm);
        reset();
    }

    /**
     * Takes the larger of the two fill scales so the image covers the view. A 2000x1000 image in a
     * 1000x1000 view has ratio 2 > 1, so it is scaled by 1000/1000 = 1 and overflows sideways. The
     * image centre goes to the origin, is scaled, then moves to the view centre, and that scale
     * becomes minScale.
     */
    public void reset() {
        imgMatrix=new Matrix();
        if(getDrawable()!=null) {
            float imgRatio=getDrawable().getIntrinsicWidth()/(float) getDrawable().getIntrinsicHeight();
            float viewRatio=getWidth()/(float)getHeight();
            float scale;
            if(imgRatio>viewRatio) {
                scale=getHeight()/(float) getDrawable().getIntrinsicHeight();
            } else {
                scale=getWidth()/(float) getDrawable().getIntrinsicWidth();
            }
            imgMatrix.postTranslate(-getDrawable().getIntrinsicWidth()/2.0f, -getDrawable().getIntrinsicHeight()/2.0f);
            imgMatrix.postScale(scale, scale);
            imgMatrix.postTranslate(getWidth()/2, getHeight()/2);

            float[] mv=new float[9];
            imgMatrix.getValues(mv);
            minScale=mv[Matrix.MSCALE_X];
            updateMatrix(imgMatrix, null);
        }
    }

    /**
     * Euclidean distance between the first two pointers; throws when fewer than two are down.
     */
    private static float getTouchDistance(MotionEvent motionEvent) {
        if(motionEvent==null) {
            throw new NullPointerException();
        }
        if (motionEvent.getPointerCount()<2) {
            throw new IllegalArgumentException("Expected dual touch");
        }
        float x0=motionEvent.getX(0);
        float y0=motionEvent.getY(0);
        float x1=motionEvent.getX(1);
        float y1=motionEvent.getY(1);
        x0-=x1;
        y0-=y1;
        x0*=x0;
        y0*=y0;
        return (float)Math.sqrt(x0+y0);
    }

    /**
     * Midpoint of the first two pointers, or the position of the only pointer.
     */
    private static PointF getTouchCenter(MotionEvent motionEvent) {
        PointF ret=new PointF();
        ret.x=motionEvent.getX(0);
        ret.y=motionEvent.getY(0);
        if(motionEvent.getPointerCount()!=1) {
            ret.x+=motionEvent.getX(1);
            ret.y+=motionEvent.getY(1);
            ret.x/=2.0f;
            ret.y/=2.0f;
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action=event.getActionMasked();
        int pointer_count=event.getPointerCount();
        if(pointer_count>2) {
            pointer_count=2;
        }

        // ACTION_UP or a change in finger count resets the baselines, so going from one to two
        // fingers starts a new drag instead of jumping by the offset between the centres.
        if((action==MotionEvent.ACTION_UP)||(touchCount!=pointer_count)) {
            prevTouchDistance=Float.NaN;
            prevTouchPoint =null;
            touchCount=pointer_count;
        }

        // The first move after a reset only stores the centre; later moves translate by the change
        // in centre.
        if(action==MotionEvent.ACTION_MOVE) {
            PointF currentPoint=getTouchCenter(event);
            if(prevTouchPoint==null) {
                prevTouchPoint =currentPoint;
            } else {
                //MOVEMENT
                float dx=currentPoint.x-prevTouchPoint.x;
                float dy=currentPoint.y-prevTouchPoint.y;
                imgMatrix.postTranslate(dx, dy);
                prevTouchPoint =currentPoint;
                if(pointer_count<2) {
                    updateMatrix(imgMatrix, currentPoint);
                } else {
                    //SCALING
                    float currentDistance=getTouchDistance(event);
                    if(Float.isNaN(prevTouchDistance)) {
                        prevTouchDistance = currentDistance;
                    } else {
                        float scaleF = currentDistance / prevTouchDistance;
                        imgMatrix.postScale(scaleF, scaleF, currentPoint.x, currentPoint.y);
                        updateMatrix(imgMatrix, currentPoint);
                        prevTouchDistance = currentDistance;
                    }
                }
            }
        }
        // Every touch event is consumed.
        return true;
    }

    /**
     * Reads and corrects imgMatrix, then shows the matrix argument; every caller shown passes
     * imgMatrix itself. Scale is clamped about currentPoint, or about the view centre when it is
     * null: a scale of 4 is multiplied by 0.75 to reach 3.
     */
    protected void updateMatrix(Matrix matrix, PointF currentPoint) {
        if(matrix==null) {
            throw new NullPointerException();
        }

        // Before an image is set there is nothing to fit.
        if(getDrawable()==null) {
            return;
        }
        float[] mv=new float[9];
        boolean fix=false;
        float w=getWidth();
        float h=getHeight();
        if(currentPoint==null) {
            currentPoint=new PointF(w/2.0f, h/2.0f);
        }

        imgMatrix.getValues(mv);
        float scale=mv[Matrix.MSCALE_X];
        //constrain within the minimum and maximum scaling levels
        if(scale<minScale) {
            float reScale=minScale/scale;
            imgMatrix.postScale(reScale, reScale, currentPoint.x, currentPoint.y);
            fix=true;
        }
        if(scale>maxScale) {
            float reScale=maxScale/scale;
            imgMatrix.postScale(reScale, reScale, currentPoint.x, currentPoint.y);
            fix=true;
        }

        imgMatrix.getValues(mv);
        scale=mv[Matrix.MSCALE_X];

        float iw=getDrawable().getIntrinsicWidth();
        float ih=getDrawable().getIntrinsicHeight();
        float sw=iw*scale;
        float sh=ih*scale;
        // After the clamp the scaled image is at least as large as the view, so these four checks
        // keep it covering the view. With w=1000, sw=1500 and translate x=-600, the right edge
        // would sit at 900, so the translation becomes -500.
        if(mv[Matrix.MTRANS_X]>0) {
            mv[Matrix.MTRANS_X]=0;
            fix=true;
        }
        if(mv[Matrix.MTRANS_Y]>0) {
            mv[Matrix.MTRANS_Y]=0;
            fix=true;
        }
        if(mv[Matrix.MTRANS_X]+sw<w) {
            mv[Matrix.MTRANS_X]=w-sw;
            fix=true;
        }
        if(mv[Matrix.MTRANS_Y]+sh<h) {
            mv[Matrix.MTRANS_Y]=h-sh;
            fix=true;
        }
        if(fix) {
            imgMatrix.setValues(mv);
        }
        setImageMatrix(matrix);

        currScale=scale;

        // aw x ah is the view's size in image pixels. At minScale the image's tighter side fills
        // the view exactly, so at twice minScale only half of that side is visible, and the other
        // side follows the view's aspect. currL and currT are the image point at the view's
        // top-left corner.
        float aw;
        float ah;
        if((iw/ih)<(w/h)) {
            aw=iw*(minScale/ currScale);
            ah=aw/(w/h);
        } else {
            ah=ih*(minScale/ currScale);
            aw=ah*(w/h);
        }
        float currL=-mv[Matrix.MTRANS_X]/currScale;
        float currT=-mv[Matrix.MTRANS_Y]/currScale;
        currRect.left=currL;
        currRect.top=currT;
        currRect.right=currL+aw;
        currRect.bottom=currT+ah;
    }

    /**
     * Returns the live currRect, which the next updateMatrix overwrites; callers must copy it to
     * keep a snapshot.
     */
    public RectF getChoosenRect() {
        return currRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
