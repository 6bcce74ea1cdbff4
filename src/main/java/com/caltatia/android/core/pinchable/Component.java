package com.caltatia.android.core.pinchable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * A component on the PinchableCompositeView
 */
public class Component {
    final PointF position = new PointF();
    final PointF canvasPosition = new PointF();
    boolean magnifierVisible = false;
    boolean secondaryImage = false;
    final Matrix magnifierMatrix = new Matrix();
    final float[] magnifierValues = new float[9];
    Bitmap sprite;
    Bitmap sprite2nd;
    Magnifier magnifier;
    Handler handler;
    int msg;
    boolean enabled = true;
    AttributeListener attributeListener = null;
    PinchableCompositeView view;

    /**
     * Creates a component
     *
     * @param sprite the image to paint
     * @param sprite2nd the secondary image, painted instead of the sprite when enabled
     * @param magnifier the magnifier, can be null to not render it
     * @param handler the handler to notify the view when event happens
     * @param msg the message to send to the handler
     */
    public Component(Bitmap sprite, Bitmap sprite2nd, Magnifier magnifier, Handler handler, int msg) {
        this.sprite = sprite;
        this.sprite2nd = sprite2nd;
        this.magnifier = magnifier;
        this.handler = handler;
        this.msg = msg;
    }

    public void enableSecondaryBitmap() {
        secondaryImage = true;
    }

    /**
     * Sets the sprite, recycling the previous one if it is a different object
     *
     * @param spr the new sprite
     */
    public void setSprite(Bitmap spr) {
        // equals on Bitmap is identity, so setting the same bitmap again does not recycle it.
        if (sprite != null && !sprite.equals(spr)) sprite.recycle();
        sprite = spr;
    }

    /**
     * Hides the component if enabled is false.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) commitPosition();
    }

    /**
     * @return true if the component is visible
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setPosition(float x, float y) {
        position.x = x;
        position.y = y;
        secondaryImage = false;
    }

    /**
     * Sets the listener to receive component change events. See interface definition for details.
     */
    public void setAttributeListener(AttributeListener listener) {
        this.attributeListener = listener;
    }

    /** NOT intended to be called by the client. */
    public void setView(PinchableCompositeView view) {
        // A component can belong to only one view, and it must be assigned before drawing or hit
        // testing, which read the view size.
        if (view == null) throw new NullPointerException();
        if (this.view != null) throw new IllegalStateException("View already assigned");
        this.view = view;
    }

    protected PinchableCompositeView getView() {
        return view;
    }

    public PointF getPosition() {
        return new PointF(position.x, position.y);
    }

    /**
     * Sets if the magnifier should be rendered on this component
     */
    public void setMagnifierVisible(boolean visible) {
        magnifierVisible = visible;
        // Showing the magnifier also notifies the handler, so the host learns which component was
        // touched.
        if (visible) handler.sendEmptyMessage(msg);
    }

    /**
     * Causes the attribute listener to be notified about the current position.
     */
    public void commitPosition() {
        if (attributeListener != null) {
            attributeListener.onPositionChanged(position.x, position.y);
        }
    }

    /**
     * Maps an image-space point to view pixels through the visible image rectangle. Example: rect
     * left 100, width 200, view width 400 and src.x 150 give (150-100)/200*400 = 100. A zero-width
     * or zero-height rect divides by zero.
     */
    protected void getViewPosition(PointF dst, RectF choosenRect, PointF src) {
        float x = src.x - choosenRect.left;
        float y = src.y - choosenRect.top;
        x /= choosenRect.right - choosenRect.left;
        y /= choosenRect.bottom - choosenRect.top;
        x *= view.getWidth();
        y *= view.getHeight();
        dst.x = x;
        dst.y = y;
    }

    /**
     * Draws the sprite on the canvas
     */
    public void draw(Canvas canvas, RectF choosenRect) {
        if (!enabled) {
            return;
        }

        getViewPosition(canvasPosition, choosenRect, this.position);
        // The secondary image is used only while secondaryImage is set and sprite2nd exists;
        // setPosition clears the flag, so moving a component returns it to the primary sprite.
        Bitmap spr = secondaryImage && this.sprite2nd != null ? this.sprite2nd : this.sprite;
        if (spr != null) {
            // The sprite is centered on the position, not anchored at its top-left corner.
            canvas.drawBitmap(spr, canvasPosition.x - spr.getWidth() / 2f,
                    canvasPosition.y - spr.getHeight() / 2f, null);
        }
    }

    /**
     * Draws the magnifier on the canvas if the magnifier is visible
     */
    public void drawMagnifier(Canvas canvas, Drawable img, RectF choosenRect) {

        // The magnifier offset depends on the sprite height, so nothing is drawn without a sprite.
        if (!magnifierVisible || magnifier == null || !enabled || sprite == null) return;

        getViewPosition(canvasPosition, choosenRect, this.position);
        float x = canvasPosition.x;
        float y = canvasPosition.y;
        // dx and dy assure that the magnifier does not go outside the view bounds
        float dx = 0, dy = -(magnifier.distance + magnifier.height / 2f + sprite.getHeight() / 2f);
        // posX and posY define the position where to draw the magnifier image
        float posX = x - magnifier.width / 2f + dx, posY = y - magnifier.height / 2f + dy;
        // vertical axis
        if (posY < 0) {
            // When the magnifier would leave the top edge, it is pushed sideways along a circle
            // around the component. The circle's radius r is the default vertical offset, and posY
            // < 0 is how far it overflows. The shift is sqrt(2*overflow*r - overflow^2). Example:
            // r 100 and posY -20 give sqrt(4000-400) = 60. An overflow larger than 2r gives NaN.
            dx = (float) Math.sqrt(2 * -posY * (magnifier.distance + magnifier.height / 2f + sprite.getHeight() / 2f)
                            - Math.pow(posY, 2));
            // On the right half of the view the magnifier swings left, toward the middle.
            if (x > view.getWidth() / 2f) {
                dx *= -1f;
            }
            posX += dx;
            dy -= posY;
            posY = 0;
        }
        // horizontal axis
        if (posX < 0) {
            // dx is adjusted together with posX so the zoomed image and the clip window stay
            // aligned with the overlay.
            dx -= posX;
            posX = 0;
        }
        if (posX > view.getWidth() - magnifier.width) {
            float tmp = view.getWidth() - magnifier.width;
            dx -= posX - tmp;
            posX = tmp;
        }
        // this is what's visible in the magnifier
        magnifierMatrix.reset();
        // The image point under the component is moved to the origin, scaled 1.5x, then placed at
        // the component's view position plus the magnifier offset.
        magnifierMatrix.preTranslate(-position.x, -position.y);
        magnifierMatrix.postScale(1.5f, 1.5f, 0, 0);
        magnifierMatrix.postTranslate(x, y);
        magnifierMatrix.postTranslate(dx, dy);
        magnifierMatrix.getValues(magnifierValues);
        // Only the translate and scale entries are read from the matrix, because it contains no
        // rotation or skew.
        img.setBounds(
                (int) magnifierValues[2],
                (int) magnifierValues[5],
                (int) (magnifierValues[2] + magnifierValues[0] * img.getIntrinsicWidth()),
                (int) (magnifierValues[5] + magnifierValues[4] * img.getIntrinsicHeight())
        );
        // clip and draw the image to the magnifier
        float clipX = x - magnifier.viewportWidth / 2f + dx, clipY = y - magnifier.viewportHeight / 2f + dy;
        // The clip keeps the zoomed image inside the overlay's viewport, which excludes the
        // border.
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + magnifier.viewportWidth, clipY + magnifier.viewportHeight);
        img.draw(canvas);
        // remove clip rect, back to the saved clip
        canvas.restore();
        // The bounds are restored because the same drawable is shared with the view's normal
        // drawing.
        img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
        // draw the magnifier overlay
        canvas.drawBitmap(magnifier.overlay, posX, posY, null);
    }

    /**
     * Checks if the motion event is within the component.
     *
     * @param motionEvent the event
     * @param gotSprigOffset the offset of the touch event from the center of the sprite will get
     *        stored here
     * @return true if the point is inside the sprite area
     */
    public boolean matchArea(MotionEvent motionEvent, RectF choosenRect, PointF gotSprigOffset) {
        // Hit testing uses the primary sprite's bounds even while the secondary image is shown.
        if (motionEvent == null) throw new NullPointerException();
        getViewPosition(canvasPosition, choosenRect, this.position);
        if (sprite != null) {
            float x = canvasPosition.x - sprite.getWidth() / 2f;
            float y = canvasPosition.y - sprite.getHeight() / 2f;
            float w = x + sprite.getWidth(), h = y + sprite.getHeight();
            float ex = motionEvent.getX(), ey = motionEvent.getY();
            if (x <= ex && ex <= w && y <= ey && ey <= h) {
                // The offset is measured from the sprite center, so dragging keeps the grab point
                // under the finger.
                gotSprigOffset.x = ex - x - sprite.getWidth() / 2f;
                gotSprigOffset.y = ey - y - sprite.getHeight() / 2f;
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners that receive <code>Component</code> events.
     */
    interface AttributeListener {
        /**
         * Called when the position is committed
         *
         * @param x the x position in image coordinates
         * @param y the y position in image coordinates
         */
        void onPositionChanged(float x, float y);
    }
}
