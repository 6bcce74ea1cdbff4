/*
 * An image view that draws Component markers over its image and lets a single finger drag them.
 * Touches that do not move a marker go to the superclass. currRect is the image rectangle
 * currently shown, and it maps between image and view coordinates in both directions. Each frame
 * draws every marker first and then every magnifier, so a lens appears above all markers. When the
 * old-marker preference is on, the "mouth" marker and its magnifier are not drawn.
 */
package com.caltatia.android.pinchable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.caltatia.android.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class PinchableCompositeView extends PinchableImageView {

    /**
     * Kept in the order they were added. Later components are drawn on top and win when a touch
     * hits more than one.
     */
    final List<Component> components = new ArrayList<Component>();

    public PinchableCompositeView(Context context) {
        super(context);
    }

    public PinchableCompositeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchableCompositeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addComponent(Component component) {
        if (component == null)
            throw new NullPointerException();
        // The component is added to the list before it is bound, and setView throws for a
        // component that already has a view.
        components.add(component);
        component.setView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw components
        for (Component component : components) {

            // The preference is checked only while PinchableFaceView.context is set.
            if (component.name.equals("mouth") && PinchableFaceView.context != null &&
                    (PrefsUtils.isOldMarkersEnabled(PinchableFaceView.context))) continue;

            component.draw(canvas, currRect);
        }
        // draw component's magnifier
        Drawable d = getDrawable();
        for (Component component : components) {

            if (component.name.equals("mouth") && PinchableFaceView.context != null &&
                    (PrefsUtils.isOldMarkersEnabled(PinchableFaceView.context))) continue;

            component.drawMagnifier(canvas, d, currRect);
        }
    }

    /**
     * The marker being dragged. movedOffset holds the touch offset from its center, recorded when
     * the finger went down.
     */
    Component movedComponent = null;
    final PointF movedOffset = new PointF();

    /**
     * Does nothing when the component is unchanged. Otherwise it hides the old marker's lens and
     * commits its position, shows the new marker's lens, and redraws.
     */
    private void setMovedComponent(Component component) {
        if (movedComponent != component) {
            if (movedComponent != null) {
                movedComponent.setMagnifierVisible(false);
                movedComponent.commitPosition();
            }
            if (component != null)
                component.setMagnifierVisible(true);
            movedComponent = component;
            invalidate();
        }
    }

    /**
     * Positions are truncated to int and compared only against the upper bounds, so a value equal
     * to the image size counts as inside.
     */
    public boolean isComponentOutsidePicture(Context context, int imageWidth, int imageHeight) {
        boolean ret = false;
        int x,y;

        for (Component component : components) {
            x = (int)component.getPosition().x;
            y = (int)component.getPosition().y;

            if(x > imageWidth || y > imageHeight) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();

        // A second finger ends any drag and hands the event to the superclass.
        if (pointerCount != 1) {
            setMovedComponent(null);
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // event starts here, try to choose component
            Component toSetMoved = null;
            // Every enabled marker is tested. The last match in list order is chosen, and its
            // offset is the one left in movedOffset.
            for (Component component : components) {
                if (component.name.equals("mouth")){
                    if (component.isEnabled()
                            && component.matchAreaMouth(event, currRect, movedOffset)) {
                        toSetMoved = component;
                    }
                }else{
                    if (component.isEnabled()
                            && component.matchArea(event, currRect, movedOffset)) {
                        toSetMoved = component;
                    }
                }
            }
            if (toSetMoved != null) {
                setMovedComponent(toSetMoved);
            } else {
                return super.onTouchEvent(event);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (movedComponent != null) {
                // touch ends or is cancelled here, release any moved component
                setMovedComponent(null);
            } else {
                return super.onTouchEvent(event);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (movedComponent != null) {
                // This reverses Component.getViewPosition: subtract the grab offset, normalize by
                // the view size, then map into currRect. With a view width of 800, a rect from 100
                // to 500 and a touch at 400 with no offset: 0.5 × 400 + 100 = 300.
                float x = event.getX() - movedOffset.x;
                float y = event.getY() - movedOffset.y;
                x /= this.getWidth();
                y /= this.getHeight();

                x *= currRect.right - currRect.left;
                x += currRect.left;
                y *= currRect.bottom - currRect.top;
                y += currRect.top;
                // The position is clamped to the drawable's intrinsic size, so a marker cannot be
                // dragged off the image.
                if (y < 0.0f)
                    y = 0.0f;
                if (y > this.getDrawable().getIntrinsicHeight())
                    y = this.getDrawable().getIntrinsicHeight();
                if (x < 0.0f)
                    x = 0.0f;
                if (x > this.getDrawable().getIntrinsicWidth())
                    x = this.getDrawable().getIntrinsicWidth();
                movedComponent.setPosition(x, y);
                // The position is committed on every move, so the listener follows the drag as it
                // happens.
                movedComponent.commitPosition();
                invalidate();
            } else {
                return super.onTouchEvent(event);
            }
        } else {
            return super.onTouchEvent(event);
        }
        // Events used for dragging are consumed here and never reach the superclass.
        return true; // event was eaten
    }
}
