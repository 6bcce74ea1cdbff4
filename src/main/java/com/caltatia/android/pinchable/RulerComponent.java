/*
 * Draws a guide sprite, scaled and rotated so that its first two anchor points, given in dp on the
 * sprite, lie on the on-screen positions of the first two sticky components. It has no bitmaps or
 * handler of its own and never claims touches. It draws only when a sprite is set,
 * PinchableFaceView.context is non-null and the old-markers preference is on.
 */
package com.caltatia.android.pinchable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.caltatia.android.utils.PrefsUtils;

public class RulerComponent extends Component {

    Component stickyComponent1;
    Component stickyComponent2;
    Component stickyComponent3;
    Point anchor1;
    Point anchor2;
    Point anchor3;
    final PointF comp1pos=new PointF();
    final PointF comp2pos=new PointF();
    final PointF comp3pos=new PointF();
    final Matrix matrix=new Matrix();

    /**
     * Distance between anchors 1 and 2 in dp, NaN until both are set; the face view's eye anchors
     * (116,247) and (231,247) give 115.
     */
    double anchorDist=Double.NaN;   //in dp

    public RulerComponent() {
        super(null, null, null, null, 0);
    }

    public void setStickyComponent1(Component stickyComponent, Point anchor) {
        this.stickyComponent1 = stickyComponent;
        this.anchor1=anchor;
        calcAnchorDist();
    }
    public void setStickyComponent2(Component stickyComponent, Point anchor) {
        this.stickyComponent2 = stickyComponent;
        this.anchor2=anchor;
        calcAnchorDist();
    }

    public void setStickyComponent3(Component stickyComponent, Point anchor) {
        this.stickyComponent3 = stickyComponent;
        this.anchor3=anchor;
        calcAnchorDist2();
        }

    private void calcAnchorDist() {
        if((anchor1==null)||(anchor2==null)) {
            anchorDist=Double.NaN;
            return;
        }
        anchorDist=Math.sqrt(Math.pow(anchor1.x-anchor2.x, 2.0) + Math.pow(anchor1.y-anchor2.y, 2.0));
    }
    /**
     * Runs after the third anchor is set; it stores the anchor 1 to 2 distance again, or NaN when
     * anchor3 is null.
     */
    private void calcAnchorDist2() {
        if((anchor3==null)) {
            anchorDist=Double.NaN;
            return;
        }
        anchorDist=Math.sqrt(Math.pow(anchor1.x-anchor2.x, 2.0) + Math.pow(anchor1.y-anchor2.y, 2.0));
    }

    /**
     * Places anchor 1 (dp times density) on the first component's view position, scales evenly
     * about that point by the ratio of on-screen component distance to anchor distance, then
     * rotates by the angle of the line between the components. With density 2 and anchorDist 115,
     * components 460 px apart give scale 2; components at (100,200) and (300,400) give 45 degrees.
     */
    @Override
    public void draw(Canvas canvas, RectF choosenRect) {
        getViewPosition(comp1pos, choosenRect, stickyComponent1.getPosition());
        getViewPosition(comp2pos, choosenRect, stickyComponent2.getPosition());
        getViewPosition(comp3pos, choosenRect, stickyComponent3.getPosition());
        matrix.reset();
        float density=getView().getResources().getDisplayMetrics().density;
        matrix.postTranslate(-anchor1.x*density, -anchor1.y*density);
        matrix.postTranslate(comp1pos.x, comp1pos.y);
        double dist=Math.sqrt(Math.pow(comp1pos.x-comp2pos.x, 2) + Math.pow(comp1pos.y-comp2pos.y, 2));
        // Coinciding components would give a zero scale, so nothing is drawn.
        if(dist!=0) {
            float scaleX=(float)(dist/(anchorDist*density));
            float scaleY=1.0f;
            matrix.postScale(scaleX, scaleX*scaleY, comp1pos.x, comp1pos.y);
            float angleDeg=(float)Math.toDegrees(Math.atan2(comp2pos.y-comp1pos.y, comp2pos.x-comp1pos.x));
            matrix.postRotate(angleDeg, comp1pos.x, comp1pos.y);
            if(PinchableFaceView.context!=null) {
                if (PrefsUtils.isOldMarkersEnabled(PinchableFaceView.context)) {
                    if (sprite != null) {
                        canvas.drawBitmap(sprite, matrix, null);
                    }
                }
            }
        }
    }

    @Override
    public boolean matchArea(MotionEvent event, RectF choosenRect, PointF gotOffset) {
        return false;
    }
}
