/*
 * Layers draggable components over the zoomable image of its superclass and decides, per
 * single-finger touch, whether a component is dragged or the event goes to the superclass. Each
 * frame draws the base image, then every component sprite, then every magnifier, so magnifiers sit
 * above all sprites. A touch down on an enabled component makes it the moved one and shows its
 * magnifier; moves turn the finger position from view coordinates into image coordinates through
 * currRect, clamp it to the drawable's size and commit it; lifting, cancelling or a second finger
 * releases it.
 */
package com.caltatia.android.core.pinchable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The PinchableCompositeView is an advanced image view widget. It can display an
 * image but also can arrange multiple
 * {@link com.caltatia.android.core.pinchable.Component Components} on the view,
 * which can be dragged with a single finger.
 * See also the super class {@link com.caltatia.android.core.pinchable.PinchableImageView}
 * @see com.caltatia.android.core.pinchable.PinchableImageView
 */
public class PinchableCompositeView extends PinchableImageView {
    /**
     * Kept in draw order; later entries are drawn on top and also win the hit test on touch down,
     * because the search keeps the last match.
     */
    final List<Component> components = new ArrayList<Component>();
    /**
     * Component under the finger during a drag, or null when no drag is in progress.
     */
    Component movedComponent = null;
    /**
     * Touch offset from the sprite centre, filled by matchArea on touch down and subtracted on
     * each move so the sprite keeps its place under the finger instead of jumping to centre on it.
     */
    final PointF movedOffset = new PointF();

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
        if (component == null) {
            throw new NullPointerException();
        }
        // setView throws if the component already has a view, before the component is added to
        // the list.
        component.setView(this);
        components.add(component);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Component component : components) component.draw(canvas, currRect);
        Drawable drawable = getDrawable();
        for (Component component : components) component.drawMagnifier(canvas, drawable, currRect);
    }

    private void setMovedComponent(Component component) {
        // Re-selecting the same component does nothing, so the previous one is not re-committed
        // and the handler message is not sent again.
        if (movedComponent != component) {
            if (movedComponent != null) {
                // The component being released hides its magnifier and commits its final position;
                // the new one shows its magnifier, which also posts its handler message.
                movedComponent.setMagnifierVisible(false);
                movedComponent.commitPosition();
            }
            if (component != null) {
                component.setMagnifierVisible(true);
            }
            movedComponent = component;
            invalidate();
        }
    }

    /**
     * return true if a component is outside the area of picture
     */
    public boolean isComponentOutsidePicture(Context ctx, int w,int h)
    {
        boolean out =false;
        for (Component component : components)
        {
            // Positions are truncated to int and only the right and bottom limits are checked, so
            // with w = 100 a component at x = 100.9 counts as inside.
            int x = (int)component.getPosition().x;
            int y = (int)component.getPosition().y;
            if (x>w || y>h ) {
                out = true;
                break;
            }
        }
        return out;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A second finger ends any drag and hands the gesture to the superclass, so pinching
        // always goes to zoom.
        if (motionEvent.getPointerCount() != 1) {
            setMovedComponent(null);
            return super.onTouchEvent(motionEvent);
        }

        boolean result = true;

        int action = motionEvent.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Component componentFound = null;
            for (Component component : components) {
                if (component.isEnabled() && component.matchArea(motionEvent, currRect, movedOffset)) componentFound = component;
            }
            if (componentFound != null) {
                setMovedComponent(componentFound);
                // The down event is consumed so the superclass does not start a pan under the
                // dragged component.
                return result;
            }
        }

        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && movedComponent != null) {
            setMovedComponent(null);
        } else if (action == MotionEvent.ACTION_MOVE && movedComponent != null) {
            // Inverse of Component.getViewPosition: with a view 1000 px wide, currRect from 200 to
            // 700 and a touch at x = 500 with zero offset, tx = 0.5 * 500 + 200 = 450 in image
            // coordinates.
            float tx = (motionEvent.getX() - movedOffset.x) / (float) getWidth();
            float ty = (motionEvent.getY() - movedOffset.y) / (float) getHeight();
            tx *= currRect.right - currRect.left;
            tx += currRect.left;
            ty *= currRect.bottom - currRect.top;
            ty += currRect.top;
            // Clamping to the drawable's intrinsic size keeps the component on the image.
            if (ty < 0)
                ty = 0;
            if (ty > getDrawable().getIntrinsicHeight())
                ty = getDrawable().getIntrinsicHeight();
            if (tx < 0)
                tx = 0;
            if (tx > getDrawable().getIntrinsicWidth())
                tx = getDrawable().getIntrinsicWidth();
            movedComponent.setPosition(tx, ty);
            // Committed on every move step, so attribute listeners are called continuously during
            // the drag, not only on release.
            movedComponent.commitPosition();
            invalidate();
        } else {
            // Everything else, including a down outside all components, goes to the superclass for
            // panning.
            result = super.onTouchEvent(motionEvent);
        }
        return result;
    }
}
