/*
 * Draws a sprite stretched and rotated between two other components, so that two anchor points
 * given in sprite coordinates land on those components' on-screen positions. Each setter stores a
 * component with its anchor and recomputes the anchor spacing. draw() needs both components and
 * both anchors set. The component never claims a touch.
 */
package com.caltatia.android.core.pinchable;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Component which displays a scaled and rotated sprite. It is drawn so the
 * two anchors displayed in the image are located in sticked components position.
 */
public class RulerComponent extends Component {
	final PointF comp1pos = new PointF();
	final PointF comp2pos = new PointF();
	final Matrix matrix = new Matrix();
    
    Component stickyComponent1;
    Component stickyComponent2;
    Point anchor1;
    Point anchor2;
    /**
     * Distance between the anchors in sprite units; NaN until both anchors are set.
     */
    double anchorDist = Double.NaN;
    
	public RulerComponent() {
		super(null, null, null, null, 0);
	}

	public void setStickyComponent1(Component comp, Point anchor) {
		stickyComponent1 = comp;
		anchor1 = anchor;
		calcAnchorDist();
	}
	
	public void setStickyComponent2(Component comp, Point anchor) {
		stickyComponent2 = comp;
		anchor2 = anchor;
		calcAnchorDist();
	}
	
	private void calcAnchorDist() {
		if((anchor1 == null) || (anchor2 == null)) {
			anchorDist = Double.NaN;
		} else {
			anchorDist = Math.sqrt(Math.pow(anchor1.x - anchor2.x, 2) +
					Math.pow(anchor1.y - anchor2.y, 2));
		}
	}
	
	@Override
	public void draw(Canvas canvas, RectF choosenRect) {
		// Get view positions
		getViewPosition(comp1pos, choosenRect, stickyComponent1.getPosition());
		getViewPosition(comp2pos, choosenRect, stickyComponent2.getPosition());
		
		// Calculate translation
		matrix.reset();
		float density = getView().getResources().getDisplayMetrics().density;
		// Anchor coordinates are multiplied by the display density, and anchor 1 is then moved
		// onto component 1's view position.
		matrix.postTranslate(-anchor1.x * density, -anchor1.y * density);
		matrix.postTranslate(comp1pos.x, comp1pos.y);
		
		// Calculate scale
		double compDist = Math.sqrt(Math.pow(comp1pos.x - comp2pos.x, 2) +
				Math.pow(comp1pos.y - comp2pos.y, 2));
		// When the two components coincide, nothing is drawn.
		if(compDist != 0) {
			// Scaling about component 1 by the ratio of the on-screen gap to the anchor gap puts
			// anchor 2 at the right distance. Example: components 300 px apart, with anchors 100
			// units apart at density 1.5, give 300/150 = 2.
			float scale = (float)(compDist / (anchorDist * density));
			matrix.postScale(scale, scale, comp1pos.x, comp1pos.y);
			
			// Calculate rotation, less the angle of the anchor line in the sprite
			float angle = (float) (Math.toDegrees(Math.atan2(comp2pos.y - comp1pos.y, comp2pos.x - comp1pos.x))
					- Math.toDegrees(Math.atan2(anchor2.y - anchor1.y, anchor2.x - anchor1.x)));
			// Turns the sprite's anchor line onto the line between the components, pivoting on
			// component 1.
			matrix.postRotate(angle, comp1pos.x, comp1pos.y);
			
			// Draw
			if(sprite != null) {
				canvas.drawBitmap(sprite, matrix, null);
			}
		}
	}

	@Override
	public boolean matchArea(MotionEvent event, RectF choosenRect, PointF gotOffset) {
		return false;
	}
}
