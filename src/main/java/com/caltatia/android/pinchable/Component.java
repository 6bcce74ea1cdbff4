/*
 * A draggable marker drawn over the image of a PinchableCompositeView. Its position is kept in
 * image coordinates and mapped to view pixels through the image rectangle currently shown. The
 * view calls draw and drawMagnifier each frame, and it uses matchArea or matchAreaMouth to test
 * touches. While a marker is dragged, the view calls setPosition and commitPosition, and
 * commitPosition passes the position to the AttributeListener. Markers named "left" and "right"
 * record their canvas points in static fields shared by all instances. The "mouth" marker rotates
 * its sprite by the angle between those points, using whatever they last recorded.
 */
package com.caltatia.android.pinchable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

public class Component {
    PinchableCompositeView view;
    /**
     * draw uses sprite2nd in place of sprite while secondaryImage is set, and setPosition switches
     * back to the primary sprite.
     */
    Bitmap sprite, sprite2nd;
    Magnifier magnifier;
    final PointF position = new PointF();
    final PointF canvasPosition = new PointF();
    public String name = "";
    boolean magnifierVisible = false;
    /**
     * These are static and so shared across all components. draw points them at a component's own
     * canvasPosition object, so they follow every later update of that object.
     */
    static PointF leftPos = new PointF();
    static PointF rightPos = new PointF();
    boolean secondaryImage = false;
    public void enableSecondaryBitmap() {
        secondaryImage = true;
    }

    public void enablePrimaryBitmap() {
        secondaryImage = false;
    }

    /**
     * Reused by every drawMagnifier call, so drawing a frame does not allocate them.
     */
    final Matrix magnifierMatrix = new Matrix();
    final float[] magnifierValues = new float[9];
    boolean enabled = true;
    AttributeListener attributeListener = null;

    public void setSprite(Bitmap spr) {
        // The old sprite is recycled only when a different object replaces it, so setting the same
        // bitmap again keeps it usable.
        if (sprite != null && !sprite.equals(spr))
            sprite.recycle();
        sprite = spr;
    }

    /**
     * Enabling reports the current position to the listener. A disabled component is skipped by
     * draw and drawMagnifier, and the view ignores it for touches.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if(true == enabled)
            commitPosition();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPosition(float x, float y) {
        position.x = x;
        position.y = y;
        secondaryImage = false;
    }

    public void setAttributeListener(AttributeListener listener) {
        attributeListener = listener;
    }

    public void setView(PinchableCompositeView view) {
        if (view == null)
            throw new NullPointerException();
        // A component can be bound to only one view, and a second assignment throws.
        if (this.view != null)
            throw new IllegalStateException("View already assigned");
        this.view = view;
    }

    protected PinchableCompositeView getView() {
        return view;
    }

    public PointF getPosition() {
        // Returns a copy, so callers cannot move the marker through it.
        return new PointF(position.x, position.y);
    }

    public void setMagnifierVisible(boolean visible) {
        magnifierVisible = visible;
        if(true == visible) {
            // Showing the magnifier sends msg to the handler. Hiding it sends nothing.
            handler.sendEmptyMessage(msg);
        }
    }

    public void commitPosition() {
        if (attributeListener != null)
            attributeListener.onPositionChanged(position.x, position.y);
    }

    public Component(Bitmap sprite, Bitmap secondaryBitmap, Magnifier magnifier, Handler handler, int msg) {
        this.sprite = sprite;
        this.sprite2nd = secondaryBitmap;
        this.magnifier = magnifier;
        this.handler = handler;
        this.msg = msg;
    }

    /**
     * Maps an image point to view pixels by normalizing it within choosenRect and scaling by the
     * view size. With a rect from 100 to 500, src.x 300 and a view width of 800: (300-100)/400 =
     * 0.5, and 0.5 × 800 = 400.
     */
    protected void getViewPosition(PointF dst, RectF choosenRect,
                                   PointF src) {

        float x = src.x - choosenRect.left;
        float y = src.y - choosenRect.top;

        x /= choosenRect.right - choosenRect.left;
        y /= choosenRect.bottom - choosenRect.top;

        x *= view.getWidth();
        y *= view.getHeight();

        dst.x = x;
        dst.y = y;
    }
    /*
     * Draw the image centered on the position position
     */
    public void draw(Canvas canvas, RectF choosenRect) {
        if (enabled) {
            getViewPosition(canvasPosition, choosenRect, position);
            Bitmap bmp;
            if (secondaryImage && sprite2nd != null)
                bmp = sprite2nd;
            else
                bmp = sprite; // standard bmp

            if (bmp != null) {
                // Stores a reference to canvasPosition, not a copy, so the mouth rotation sees
                // this marker's latest mapped point.
                if (name.equals("left")) leftPos = canvasPosition;
                if (name.equals("right")) rightPos = canvasPosition;

                if (name.equals("mouth")) {
                    Matrix scaleAndRotate = new Matrix();
                    // Drawn at 75% size, which matches the hit box used by matchAreaMouth.
                    scaleAndRotate.postScale(0.75f, 0.75f);

                    //ROTATE
                    double rots = Math.atan2(rightPos.y - leftPos.y, rightPos.x - leftPos.x);
                    float rotDef = (float) Math.toDegrees(rots);
                    scaleAndRotate.postRotate(rotDef);

                    // A new rotated bitmap is built every frame. If createBitmap throws
                    // IllegalArgumentException, the mouth is skipped for that frame.
                    try {
                        Bitmap resizedBitmap = Bitmap.createBitmap(bmp, 0, 0,
                                bmp.getWidth(), bmp.getHeight(), scaleAndRotate, true);
                        canvas.drawBitmap(resizedBitmap, canvasPosition.x
                                        - resizedBitmap.getWidth() / 2.0f,
                                canvasPosition.y - resizedBitmap.getHeight()
                                        / 2.0f, null);
                    }catch (IllegalArgumentException e) {}

                } else {
                    // The sprite is drawn centered on the mapped position.
                    canvas.drawBitmap(bmp, canvasPosition.x - bmp.getWidth()
                            / 2.0f, canvasPosition.y - bmp.getHeight() / 2.0f,
                            null);
                }
            }
        }
    }
    /*
     * Draw the magnifier
     */
    public void drawMagnifier(Canvas canvas, Drawable img, RectF choosenRect) {
        if (magnifierVisible && // only if enabled and visible
                magnifier != null &&
                enabled &&
                sprite != null) { // only if magnifier is given
            getViewPosition(canvasPosition, choosenRect, position);
            final float x = canvasPosition.x;
            final float y = canvasPosition.y;
            // The vertical gap from the marker center to the lens center: the configured distance
            // plus half the lens height plus half the sprite height, which puts the lens above the
            // sprite.
            final float dist = magnifier.distance + magnifier.height/2f +
                    sprite.getHeight()/2f; // distance to the image (dy)
            float dx = 0;
            float dy = -dist;
            float mx = x - magnifier.width / 2.0f + dx; // position of the
            // magnifier (top
            // left corner)
            float my = y - magnifier.height / 2.0f + dy;
            // If the lens would cross the top edge, it is pinned at y 0 and moved sideways so that
            // its center stays dist away from the marker. With dist 100 and my -20: dx =
            // sqrt(4000-400) = 60, the vertical offset becomes -80, and 60² + 80² = 100². The lens
            // moves right for markers on the left half of the view and left for markers on the
            // right half.
            if (my < 0) {
                dx = (float) Math.sqrt(2*-my*dist - Math.pow(my, 2));
                if(x > view.getWidth()/2f)
                    dx *= -1f;
                mx += dx;
                dy -= my;
                my = 0;
            }
            // Clamping to the left and right edges also adjusts dx, so the magnified content and
            // the clip window move together with the frame.
            if (mx < 0) {
                dx -= mx;
                mx = 0;
            }

            if (mx > view.getWidth() - magnifier.width) {
                final float nmx = view.getWidth() - magnifier.width;
                dx -= (mx - nmx);
                mx = nmx;
            }
            // draw the effective magnifier
            magnifierMatrix.reset();
            // Places the image point under the marker at the lens center, scaled to 1.5 view
            // pixels per image pixel whatever the current zoom is.
            magnifierMatrix.preTranslate(-position.x, -position.y); // move drawing position to 0/0
            magnifierMatrix.postScale(1.5f, 1.5f, 0.0f, 0.0f);
            magnifierMatrix.postTranslate(x, y);
            magnifierMatrix.postTranslate(dx, dy);
            // In Android's 3x3 matrix layout, indices 2 and 5 hold the translation and indices 0
            // and 4 hold the x and y scale.
            magnifierMatrix.getValues(magnifierValues);
            img.setBounds((int) magnifierValues[2], (int) magnifierValues[5],
                    (int) (magnifierValues[2] + magnifierValues[0] //x-scale
                            * img.getIntrinsicWidth()),
                    (int) (magnifierValues[5] + magnifierValues[4] //y-scale
                            * img.getIntrinsicHeight()));
            // create a clip path to define drawing area
            float cx = x - magnifier.viewportWidth / 2.0f + dx; // position of
            // the clip
            // path
            // (top-left
            // corner)
            float cy = y - magnifier.viewportHeight / 2.0f + dy;
            // clip path to define the visible area
            canvas.save();
            canvas.clipRect(cx, cy, cx + magnifier.viewportWidth, cy
                    + magnifier.viewportHeight);
            // draw the magnified image
            img.draw(canvas);
            // reset clip path to the saved one
            canvas.restore();
            // The drawable's bounds are restored because the view draws the same drawable with its
            // own bounds.
            img.setBounds(0, 0, img.getIntrinsicWidth(),
                    img.getIntrinsicHeight());
            // draw the magnifier background and frame
            canvas.drawBitmap(magnifier.overlay, mx, my, null);
        }
    }

    /**
     * Return true if the touch event matches the component<br>
     * position/selection.
     *
     * @param event
     * @param choosenRect
     * @param gotOffset
     * @return
     */
    public boolean matchArea(MotionEvent event, RectF choosenRect,
                             PointF gotOffset) {
        if (event == null) {
            throw new NullPointerException();
        }
        getViewPosition(canvasPosition, choosenRect, position);
        if (sprite != null) {
            float spriteX = canvasPosition.x - sprite.getWidth() / 2.0f;
            float spriteY = canvasPosition.y - sprite.getHeight() / 2.0f;

            if (spriteX <= event.getX()
                    && event.getX() <= spriteX + sprite.getWidth()
                    && spriteY <= event.getY()
                    && event.getY() <= spriteY + sprite.getHeight()) {
                gotOffset.x = event.getX() - spriteX - sprite.getWidth() / 2f;
                gotOffset.y = event.getY() - spriteY - sprite.getHeight() / 2f;
                return true;
            }
        }
        return false;
    }


    /**
     * Same test as matchArea, but with a box scaled to 75% to match the drawn mouth. The rotation
     * is ignored.
     */
    public boolean matchAreaMouth(MotionEvent event, RectF choosenRect,
                                  PointF gotOffset) {
        if (event == null) {
            throw new NullPointerException();
        }
        getViewPosition(canvasPosition, choosenRect, position);
        if (sprite != null) {
            float spriteX = canvasPosition.x - sprite.getWidth() * 0.75f / 2.0f;
            float spriteY = canvasPosition.y - sprite.getHeight() * 0.75f / 2.0f;

            if (spriteX <= event.getX()
                    && event.getX() <= spriteX + sprite.getWidth() * 0.75f
                    && spriteY <= event.getY()
                    && event.getY() <= spriteY + sprite.getHeight() * 0.75f) {
                gotOffset.x = event.getX() - spriteX - sprite.getWidth() * 0.75f / 2f;
                gotOffset.y = event.getY() - spriteY - sprite.getHeight() * 0.75f / 2f;
                return true;
            }
        }
        return false;
    }

    /**
     * The handler and message code used by setMagnifierVisible.
     */
    Handler handler;
    int msg;

    interface AttributeListener {
        /*
         * This method is called when the position of the component was changed
         * (committed)
         */
        public void onPositionChanged(float x, float y);
    }


}
